/*
 * Edits one contact's conversation settings: notification on or off, notification sound,
 * vibration, chat background and avatar colour. onCreate accepts exactly one address from the
 * "extras_address" extra, loads the stored ConversationSettings for it, or builds defaults, and
 * then fills every row from that object. Each tap changes the object, saves it through
 * PersonalDataHandler at once and redraws the affected row. The ringtone picker and
 * BackgroundActivity report back through onActivityResult with request codes 101 and 100.
 */
package com.quadeno.mms.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.mms.R;
import com.quadeno.mms.view.MmsDialog;

import data.theme.ConversationSettings;
import data.theme.PersonalDataHandler;
import data.theme.Wallpaper;
import app.model.Conversation;
import com.squareup.picasso.Picasso;
import app.groups.ContactColors;
import app.logging.ActionLogger;
import app.util.IoUtils;
import statusbar.StatusBarUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

public class PersonalActivity extends BaseTransitionActivity implements View.OnClickListener {
    /**
     * Addresses from the intent extra; after onCreate the list holds exactly one entry.
     */
    private ArrayList<String> addresses = null;
    /**
     * Number from Conversation, used for colour lookups and as the address of newly built
     * settings.
     */
    private String normalizedNumber;
    /**
     * Settings being edited; every change is saved through settingStore straight away.
     */
    private ConversationSettings contactSetting;
    private PersonalDataHandler settingStore;
    private View notificationView, soundView, vibrateView, backgroundView, colorView;
    private View generalView, customizeView;
    private SwitchCompat notificationSwitch, vibrateSwitch;


    /**
     * Concatenates with no separator, so ["123", "456"] becomes "123456", which is then used as
     * the lookup key for several addresses.
     */
    private String joinAddresses(ArrayList<String> addresses) {
        String adds = "";
        for (String address : addresses) {
            adds += address;
        }
        return adds;
    }

    /**
     * Runs once from onCreate after contactSetting is non-null, because each update method below
     * reads it.
     */
    private void initViews() {
        generalView = findViewById(R.id.general);
        customizeView = findViewById(R.id.customize);
        ((TextView) generalView.findViewById(R.id.title))
                .setText(getString(R.string.general));
        ((TextView) customizeView.findViewById(R.id.title))
                .setText(getString(R.string.customize));

        notificationView = findViewById(R.id.notification);
        soundView = findViewById(R.id.sound);
        vibrateView = findViewById(R.id.vibrate);
        backgroundView = findViewById(R.id.background);
        colorView = findViewById(R.id.color);
        notificationSwitch = (SwitchCompat) notificationView.findViewById(R.id.check);
        vibrateSwitch = (SwitchCompat) vibrateView.findViewById(R.id.check);

        notificationView.setOnClickListener(this);
        soundView.setOnClickListener(this);
        vibrateView.setOnClickListener(this);
        backgroundView.setOnClickListener(this);
        colorView.setOnClickListener(this);

        setItemTitle(notificationView, getString(R.string.notification));
        setItemTitle(soundView, getString(R.string.sound));
        setItemTitle(vibrateView, getString(R.string.vibrate));
        setItemTitle(backgroundView, getString(R.string.set_background));
        setItemTitle(colorView, getString(R.string.contact_color));

        setSummary(backgroundView, getString(R.string.tap_to_change_background));
        setSummary(colorView, getString(R.string.tap_to_change_color));

        updateSoundSummary();
        updateBackground();
        updateColor();
        updateNotificationState();
        updateVibrateState();
    }

    /**
     * Replaces the in-memory settings with a fresh read from the store, since BackgroundActivity
     * may have changed them.
     */
    private void reloadSetting() {
        contactSetting = settingStore.getSettings(normalizedNumber);
    }

    /**
     * Passes the current sound as the existing URI so the picker preselects it; an empty value
     * becomes null. The pick comes back under request code 101.
     */
    private void pickRingtone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.sound));

        String uri = contactSetting.getSound();
        String defaultRingtone = !TextUtils.isEmpty(uri) ? uri : null;
        Uri defaultRingtoneUri = defaultRingtone == null ? null : Uri.parse(defaultRingtone);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultRingtoneUri);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        startActivityForResult(intent, 101);
    }

    private void updateNotificationState() {
        // A value of 1 enables the sound and vibrate rows. Any other value disables them without
        // changing the stored vibrate flag.
        if (contactSetting.getNotification() == 1) {
            notificationSwitch.setChecked(true);
            setItemEnabled(soundView, true);
            setItemEnabled(vibrateView, true);
            vibrateSwitch.setEnabled(true);
        } else {
            notificationSwitch.setChecked(false);
            setItemEnabled(soundView, false);
            setItemEnabled(vibrateView, false);
            vibrateSwitch.setEnabled(false);
        }
    }

    private void updateVibrateState() {
        if (contactSetting.getVibrate() == 1) {
            vibrateSwitch.setChecked(true);
        } else {
            vibrateSwitch.setChecked(false);
        }
    }

    private void updateBackground() {
        CircleImageView imageAvatar = (CircleImageView) backgroundView
                .findViewById(R.id.image);
        imageAvatar.setVisibility(View.VISIBLE);
        // With local == 0, background holds an index into Wallpaper.patternDrawables, parsed as an
        // int. Otherwise it is a file path, loaded by Picasso and cropped to a square of the icon
        // size.
        if (contactSetting.getLocal() == 0) {
            imageAvatar.setImageResource(Wallpaper.patternDrawables.get(Integer
                    .parseInt(contactSetting.getBackground())));
        } else {
            int size = getResources().getDimensionPixelSize(R.dimen.size_icon_preferences);
            Picasso.with(getApplicationContext())
                    .load(new File(contactSetting.getBackground())).resize(size, size)
                    .centerCrop().into(imageAvatar);
        }
    }

    private void updateColor() {
        CircleImageView imageColor = (CircleImageView) colorView.findViewById(R.id.image);
        imageColor.setVisibility(View.VISIBLE);
        // The swatch reads ContactColors for the number, not contactSetting.getColor().
        imageColor.setImageDrawable(new ColorDrawable(ContactColors.getAvatarColor(this,
                normalizedNumber)));
    }

    private void updateSoundSummary() {
        TextView soundSummary = (TextView) soundView.findViewById(R.id.sum);
        soundSummary.setVisibility(View.VISIBLE);
        String uriString = contactSetting.getSound();
        // An empty URI or a ringtone that cannot be resolved shows "silent". A ringtone with an
        // empty title leaves the earlier text in place.
        if (TextUtils.isEmpty(uriString)) {
            soundSummary.setText(getString(R.string.silent));
        } else {
            Uri ringtoneUri = !TextUtils.isEmpty(uriString) ? Uri.parse(uriString) : null;
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
            if (ringtone != null) {
                String summary = ringtone.getTitle(getApplicationContext());
                if (!TextUtils.isEmpty(summary))
                    soundSummary.setText(summary);
            } else {
                soundSummary.setText(getString(R.string.silent));
            }
        }
    }

    private void setSummary(View item, String summary) {
        TextView titleSummary = (TextView) item.findViewById(R.id.sum);
        // A null or empty summary hides the summary line.
        if (!TextUtils.isEmpty(summary)) {
            titleSummary.setVisibility(View.VISIBLE);
            titleSummary.setText(summary);
        } else {
            titleSummary.setVisibility(View.GONE);
        }
    }

    private void setItemTitle(View item, String title) {
        TextView titleTxt = (TextView) item.findViewById(R.id.title);
        titleTxt.setText(title);
    }

    /**
     * Dims the row and its title and summary text together.
     */
    private void setItemEnabled(View item, boolean state) {
        item.setEnabled(state);
        ((TextView) item.findViewById(R.id.title)).setEnabled(state);
        ((TextView) item.findViewById(R.id.sum)).setEnabled(state);
    }

    /**
     * Grid adapter for the palette; the check mark appears on the swatch matching the contact's
     * current avatar colour.
     */
    private class ColorAdapter extends ArrayAdapter<Integer> {

        /**
         * Reassigned on every getView call and used only within that call.
         */
        private ViewHolder holder;

        private class ViewHolder {
            ImageView colorImage;
            ImageView checkImage;
        }

        public ColorAdapter(Context context, ArrayList<Integer> data) {
            super(context, R.layout.item_contact_color, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                convertView = getLayoutInflater().inflate(R.layout.item_contact_color, parent,
                        false);

                holder = new ViewHolder();
                holder.colorImage = (ImageView) convertView.findViewById(R.id.imageColor);
                holder.checkImage = (ImageView) convertView.findViewById(R.id.imageCheck);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int color = getItem(position);
            Drawable colorDrawable = holder.colorImage.getBackground();
            // SRC_IN tints the view's background drawable, keeping its shape and replacing its
            // colour.
            colorDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            if (ContactColors.getAvatarColor(getContext(), normalizedNumber) == color) {
                holder.checkImage.setVisibility(View.VISIBLE);
            } else {
                holder.checkImage.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Shows the palette in a four-column grid with 10 dp padding and spacing and no OK button;
     * tapping a swatch applies it and closes the dialog.
     */
    private void showColorPicker() {
        final MmsDialog dialog = new MmsDialog(this);
        dialog.show();
        GridView gridView = new GridView(this);
        gridView.setColumnWidth(getResources().getDimensionPixelSize(
                R.dimen.item_contact_color));
        gridView.setSelector(android.R.color.transparent);
        gridView.setNumColumns(4);
        int padding = IoUtils.dpToPx(10);
        gridView.setPadding(padding, padding, padding, padding);
        gridView.setVerticalSpacing(padding);
        gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        ArrayList<Integer> colors = new ArrayList<>();
        for (int i = 0; i < ContactColors.palette.length; i++) {
            colors.add(ContactColors.palette[i]);
        }
        final ColorAdapter adapter = new ColorAdapter(getApplicationContext(), colors);
        gridView.setAdapter(adapter);
        dialog.setCustomView(gridView);
        dialog.setTitleText(R.string.contact_color);

        dialog.hideOkButton();
        dialog.setCancelText(android.R.string.cancel);
        dialog.setCancelListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                int color = adapter.getItem(position);
                // Saves and logs only on a real change; tapping the current colour just closes the
                // dialog.
                if (color != contactSetting.getColor()) {
                    contactSetting.setColor(color);
                    settingStore.save(contactSetting);
                    updateColor();

                    ActionLogger.log(getApplicationContext(), "1030808");
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 comes from BackgroundActivity. The settings are reread from the store before
        // the background row is redrawn.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                reloadSetting();
                updateBackground();

                if (data != null
                        && data.getBooleanExtra("BackgroundActivity.EXTRA_BACKGROUND_CHANGED", false)) {
                    ActionLogger.log(this, "1030806");
                }

            }
        } else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // A null pick, meaning silent, is kept as "". Comparing it with the stored sound
                // skips the save when the same tone is picked again.
                Uri ringtoneUri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                String oldRingtone = ringtoneUri == null ? "" : ringtoneUri.toString();
                if (!oldRingtone.equals(contactSetting.getSound())) {
                    contactSetting.setSound(ringtoneUri == null ? "" : ringtoneUri.toString());
                    settingStore.save(contactSetting);
                    updateSoundSummary();
                    ActionLogger.log(this, "1030803");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backgroundView) {
            // BackgroundActivity receives the whole address list under the same extra key.
            if (addresses.size() > 0) {
                Intent intent1 = new Intent(PersonalActivity.this, BackgroundActivity.class);
                intent1.putExtra("extras_address", addresses);
                startActivityForResult(intent1, 100);
            }
        } else if (v == colorView) {
            showColorPicker();
        } else if (v == soundView) {
            pickRingtone();
        } else if (v == notificationView) {
            // Toggles 1 to 0 and any other value to 1, then redraws the rows before saving.
            if (contactSetting.getNotification() == 1) {
                contactSetting.setNotification(0);
                ActionLogger.log(this, "1030801");
            } else {
                contactSetting.setNotification(1);
                ActionLogger.log(this, "1030802");
            }
            updateNotificationState();
            settingStore.save(contactSetting);
        } else if (v == vibrateView) {
            if (contactSetting.getVibrate() == 1) {
                contactSetting.setVibrate(0);
                ActionLogger.log(this, "1030804");
            } else {
                contactSetting.setVibrate(1);
                ActionLogger.log(this, "1030805");
            }
            updateVibrateState();
            settingStore.save(contactSetting);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_activity);
        StatusBarUtils.setupStatusBar(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settingStore = PersonalDataHandler.getInstance(this);
        Bundle bundle = null;
        Intent intent = getIntent();
        // A single address is normalized before lookup; several are joined into one key.
        if (intent != null && intent.hasExtra("extras_address")) {
            bundle = intent.getExtras();
            addresses = bundle.getStringArrayList("extras_address");
            if (addresses.size() == 1)
                contactSetting = settingStore.getSettings(Conversation.normalizeAddress(addresses.get(0)));
            else if (addresses.size() > 1)
                contactSetting = settingStore.getSettings(joinAddresses(addresses));
        }

        // Any count other than one finishes with a toast. The return keeps the rest of onCreate
        // from running.
        if (addresses == null || addresses.size() == 0 || addresses.size() > 1) {
            finish();
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_number),
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            Conversation conversation = Conversation.get(addresses.get(0), false);
            normalizedNumber = conversation.getNormalizedNumber();
        }
        // With nothing stored, defaults take the number and its current avatar colour; nothing is
        // saved until the user changes a setting.
        if (contactSetting == null) {
            contactSetting = new ConversationSettings();
            int color = ContactColors.getAvatarColor(this, normalizedNumber);
            contactSetting.setAddress(normalizedNumber);
            contactSetting.setColor(color);
        }
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Home finishes the activity and then still falls through to the superclass handler.
        case android.R.id.home:
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
