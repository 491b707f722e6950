/*
 * Lets the user choose a chat background, either for a single conversation (when the intent
 * carries "extras_address") or as the global default wall. Wallpapers the user adds are picked,
 * scaled or cropped, saved as JPEGs under ImageFiles.imageDir and stored through
 * WallpaperDataHandler, and they are listed in a grid ahead of the built-in defaults. Tapping an
 * item writes the choice to ConversationSettings or to MessagingPreferenceFragment and reports
 * through the result whether it differs from the background present at start. Long-pressing a user
 * wallpaper offers to delete it and falls back to the default when it was in use.
 */
package com.quadeno.mms.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.view.MmsDialog;

import app.logging.ActionLogger;
import app.groups.ContactColors;
import app.model.Conversation;
import app.util.DeviceUtils;
import app.util.ImageFiles;
import statusbar.StatusBarUtils;
import data.theme.BackgroundAdapter;
import data.theme.PersonalDataHandler;
import data.theme.Wallpaper;
import data.theme.WallpaperDataHandler;
import data.theme.ConversationSettings;

import java.io.File;
import java.util.ArrayList;

public class BackgroundActivity extends BaseTransitionActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private PersonalDataHandler backgroundStore;
    private WallpaperDataHandler wallpaperDao;

    /**
     * Ordered with user wallpapers from the database first and built-in defaults after them; new
     * additions are inserted at the front.
     */
    private ArrayList<Wallpaper> wallpapers = new ArrayList<>();
    private BackgroundAdapter adapter;
    private GridView gridView;
    private ConversationSettings conversation;
    private FloatingActionButton addButton;
    private String address;

    /**
     * True when no address extra was passed; choices then go to the app-wide default wall instead
     * of a conversation's settings.
     */
    private boolean globalMode;
    private ArrayList<String> addresses;
    /**
     * Background in effect when the screen opened; onItemClick compares each pick against it to
     * decide backgroundChanged.
     */
    private String currentBackground = null;
    private boolean backgroundChanged = false;

    /**
     * Decodes the file at path downsampled to roughly fit widthFit x heightFit, as an RGB_565
     * copy. Any failure, including a path that cannot be decoded (null bitmap, then a
     * NullPointerException on copy) or running out of memory, is caught and yields null.
     */
    static Bitmap decodeScaledBitmap(Context context, String path, int widthFit, int heightFit) {
        Bitmap scaledBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth/outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;

            Bitmap tempBitmap = BitmapFactory.decodeFile(path, options);

            int imageHeight;
            int imageWidth;

            imageHeight = options.outHeight;
            imageWidth = options.outWidth;

            // calculate downsampling factor
            int inSampleSize = 1;
            // The smaller of the two ratios is used, so the result still covers the target.
            // Example: 4000x3000 image, fit 1080x1920, gives widthSample round(3.70)=4,
            // heightSample round(1.56)=2, and inSampleSize 2; the decoder rounds this to a power
            // of two.
            if (imageHeight > heightFit || imageWidth > widthFit) {
                int heightSample = Math.round((float) imageHeight / (float) heightFit);
                int widthSample = Math.round((float) imageWidth / (float) widthFit);

                inSampleSize = Math.min(heightSample, widthSample);
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            tempBitmap = BitmapFactory.decodeFile(path, options);
            // The copy is mutable and uses 2 bytes per pixel instead of the default 4.
            scaledBitmap = tempBitmap.copy(Bitmap.Config.RGB_565, true);
        } catch (OutOfMemoryError | Exception exception) {
        }
        return scaledBitmap;
    }

    /**
     * Marks the image as user-added (local 1), stores it to get its database id, and shows it
     * first in the grid. The logged event code depends on the mode.
     */
    private void addWallpaper(String path) {
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.setLocal(1);
        wallpaper.setBackground(path);
        long id = wallpaperDao.insert(wallpaper);

        wallpaper.setId((int) id);
        wallpapers.add(0, wallpaper);
        adapter.notifyDataSetChanged();

        if (globalMode) {
            ActionLogger.log(this, "1120902");
        } else {
            ActionLogger.log(this, "1030807");
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 116 is the crop step: the cropped bitmap arrives in the "data" extra and is
        // saved under a timestamped name before being added.
        if (requestCode == 116) {
            if (resultCode == RESULT_OK && data != null) {
                Bitmap bmp = (Bitmap) data.getExtras().getParcelable("data");
                if (bmp != null) {
                    String fileName = System.currentTimeMillis() + ".jpg";
                    File file = new File(ImageFiles.imageDir, fileName);
                    if (ImageFiles.saveBitmap(bmp, file)) {
                        addWallpaper(file.getAbsolutePath());
                    }
                }
            }
        } else if (requestCode == 115) {
            // Request 115 is the image picker. The image at the fixed temp path is decoded scaled
            // to the screen; if that succeeds, it is saved directly as a new wallpaper.
            if (resultCode == RESULT_OK && data != null) {
                final File file = ImageFiles.getTempFile();
                String tempPath = Environment.getExternalStorageDirectory() + "/labansms_wall_tmp";

                int[] size = DeviceUtils.getScreenSize(this);
                Bitmap bitmap = decodeScaledBitmap(getApplicationContext(), tempPath, size[0], size[1]);

                if (bitmap != null) {
                    File resFile = new File(ImageFiles.imageDir, System.currentTimeMillis() + ".jpg");
                    if (ImageFiles.saveBitmap(bitmap, resFile)) {
                        addWallpaper(resFile.getAbsolutePath());
                    }
                } else {
                    // When nothing could be decoded from the temp path, the returned URIs (a
                    // single data URI, or else every ClipData item) are collected instead.
                    ArrayList<Uri> images = new ArrayList<>();

                    if (data.getData() != null) {
                        Uri uri = data.getData();
                        images.add(uri);
                    } else {
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            int total = clipData.getItemCount();
                            for (int i = 0; i < total; i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                images.add(uri);
                            }
                        }
                    }

                    if (!images.isEmpty()) {
                        // Only the first picked image is cropped; its result comes back through
                        // request 116 above.
                        ImageFiles.startCrop(images.get(0), this, 116);
                    }
                }
                // The ImageFiles temp file is removed on every successful pick, whichever branch
                // ran.
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        ActionLogger.log(this, "1120903");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addWall) {
            ImageFiles.pickImage(this, 115);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wallpapers_activity);
        StatusBarUtils.setupStatusBar(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        backgroundStore = PersonalDataHandler.getInstance(this);
        wallpaperDao = new WallpaperDataHandler(this);

        addButton = (FloatingActionButton) findViewById(R.id.addWall);

        addButton.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.gridWalls);
        addButton.attachToListView(gridView);

        Intent intent = getIntent();
        if (intent != null) {
            // Per-conversation mode. Settings are loaded only when exactly one address is given,
            // using the normalized number as the key.
            if (intent.hasExtra("extras_address")) {
                globalMode = false;
                addresses = intent.getExtras().getStringArrayList("extras_address");

                if (addresses.size() == 1) {
                    address = Conversation.get(addresses.get(0), false).getNormalizedNumber();

                    conversation = backgroundStore.getSettings(address);
                    if (conversation != null) {
                        // A local background whose file has vanished is reset to the global
                        // default wall (local 0) and saved, so the conversation never points at a
                        // missing file.
                        if (conversation.getLocal() == 1) {
                            File file = new File(conversation.getBackground());
                            if (!file.exists()) {
                                conversation.setBackground(MessagingPreferenceFragment.getDefaultWall(this));
                                conversation.setLocal(0);
                                backgroundStore.save(conversation);
                            }
                        }
                    }

                }

                // No stored settings (or several addresses): a fresh settings object is used,
                // coloured with the contact's avatar colour.
                if (conversation == null) {
                    conversation = new ConversationSettings();

                    int accentColor = ContactColors.getAvatarColor(this, address);
                    conversation.setAddress(address);
                    conversation.setColor(accentColor);
                }
            } else {
                globalMode = true;

                // Global mode. A missing local default wall file resets the wall type to 0 and the
                // wall to "0".
                if (MessagingPreferenceFragment.getWallType(getApplicationContext()) == 1) {
                    File file = new File(MessagingPreferenceFragment.getDefaultWall(getApplicationContext()));
                    if (!file.exists()) {
                        MessagingPreferenceFragment.setWallType(getApplicationContext(), 0);
                        MessagingPreferenceFragment.setDefaultWall(getApplicationContext(), "0");
                    }
                }
            }
        }


        // Database wallpapers are added before the defaults so user images appear first.
        wallpapers.addAll(wallpaperDao.loadAll());
        wallpapers.addAll(Wallpaper.createDefaults());

        adapter = new BackgroundAdapter(getApplicationContext(), wallpapers, conversation, globalMode);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        if (globalMode) {
            currentBackground = MessagingPreferenceFragment.getDefaultWall(this);
        } else {
            if (conversation != null) {
                currentBackground = conversation.getBackground();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Wallpaper wallpaper = adapter.getItem(position);
        if (wallpaper != null) {
            // In conversation mode the wallpaper's local flag and path are copied into the
            // settings and saved immediately; in global mode they go to the preferences.
            if (!globalMode) {
                if (wallpaper.getLocal() == 0) {
                    conversation.setLocal(0);
                } else {
                    conversation.setLocal(1);
                }
                conversation.setBackground(wallpaper.getBackground());
                backgroundStore.save(conversation);
            } else {
                MessagingPreferenceFragment.setWallType(getApplicationContext(), wallpaper.getLocal());
                MessagingPreferenceFragment.setDefaultWall(getApplicationContext(), wallpaper.getBackground());
            }

            // Example: opened with "a.jpg"; tapping "b.jpg" sets true, then tapping "a.jpg" again
            // sets false. An empty starting background always counts as changed.
            if (!TextUtils.isEmpty(currentBackground) && currentBackground.equals(wallpaper.getBackground())) {
                backgroundChanged = false;
            } else {
                backgroundChanged = true;
            }

            adapter.notifyDataSetChanged();
        }
        // The result is set on every tap, so the last tap decides what the caller receives.
        Intent intent = new Intent();
        intent.putExtra("BackgroundActivity.EXTRA_BACKGROUND_CHANGED", backgroundChanged);
        setResult(RESULT_OK, intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Wallpaper wallpaper = adapter.getItem(position);
        if (wallpaper != null) {
            // Only user-added wallpapers can be deleted. Returning true consumes the long press;
            // defaults return false and get no dialog.
            if (wallpaper.getLocal() == 1) {
                final MmsDialog dialog = new MmsDialog(this);
                dialog.show();
                dialog.setMessage(R.string.delete_background);
                dialog.setOkListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        File file = new File(wallpaper.getBackground());
                        if (file.exists()) file.delete();
                        //remove from db
                        wallpaperDao.deleteById(wallpaper.getId());

                        // If the deleted image was the active background, the conversation falls
                        // back to the global default wall, or in global mode the wall type and
                        // wall are reset to 0 and "0".
                        if (!globalMode) {
                            if (wallpaper.getBackground().equals(conversation.getBackground())) {
                                conversation.setBackground(MessagingPreferenceFragment.getDefaultWall(MmsApp.getInstance().getApplicationContext()));
                                conversation.setLocal(0);
                                backgroundStore.save(conversation);
                            }
                        } else {
                            if (wallpaper.getBackground().equals(MessagingPreferenceFragment.getDefaultWall(getApplicationContext()))) {
                                MessagingPreferenceFragment.setWallType(getApplicationContext(), 0);
                                MessagingPreferenceFragment.setDefaultWall(getApplicationContext(), "0");
                            }
                        }

                        adapter.remove(wallpaper);
                        adapter.notifyDataSetChanged();
                    }
                });
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button logs the same event as the back key before the base class finishes the
        // activity.
        if (item.getItemId() == android.R.id.home) {
            ActionLogger.log(this, "1120903");
        }
        return super.onOptionsItemSelected(item);
    }
}
