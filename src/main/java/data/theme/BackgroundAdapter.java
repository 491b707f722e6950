/*
 * Binds a list of Wallpaper entries to square thumbnail tiles and marks the one that is currently
 * chosen. getView inflates item_background once per recycled view and keeps its ImageView in a
 * ViewHolder stored as the view's tag. It then loads either a bundled pattern image or an image
 * file through Picasso, cropped to itemSize on each side. The selection overlay compares each
 * entry's background string with either the conversation's ConversationSettings or the app-wide
 * default wallpaper, depending on useGlobal.
 */
package data.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quadeno.mms.R;
import com.quadeno.mms.ui.MessagingPreferenceFragment;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class BackgroundAdapter extends ArrayAdapter<Wallpaper> {

    private final LayoutInflater inflater;
    private final Drawable selectedDrawable;
    private final int itemSize;
    private final ConversationSettings settings;
    /**
     * Picks the reference for the highlight: true compares against
     * MessagingPreferenceFragment.getDefaultWall, false against settings.getBackground().
     */
    private final boolean useGlobal;

    public BackgroundAdapter(Context context, ArrayList<Wallpaper> objects, ConversationSettings settings, boolean useGlobal) {
        super(context, R.layout.item_background, objects);
        inflater = LayoutInflater.from(context);
        this.settings = settings;
        this.useGlobal = useGlobal;
        itemSize = context.getResources().getDimensionPixelSize(R.dimen.background_item_size);
        selectedDrawable = getContext().getResources().getDrawable(R.drawable.pattern_selected);
    }

    private class ViewHolder {
        ImageView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout item;
        ViewHolder holder;
        // Recycled rows already carry their ViewHolder in the tag, so findViewById runs only when
        // a new row is inflated.
        if (convertView == null) {
            item = (FrameLayout) inflater.inflate(R.layout.item_background, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) item.findViewById(R.id.background);
            item.setTag(holder);
        } else {
            item = (FrameLayout) convertView;
            holder = (ViewHolder) item.getTag();
        }
        final Wallpaper wallpaper = getItem(position);
        if (wallpaper != null) {
            // A local value of 0 means the background string holds a pattern index as a decimal
            // number; any other value treats it as a file path. parseInt throws
            // NumberFormatException if a local-0 entry holds non-numeric text.
            if (wallpaper.getLocal() == 0) {
                final int patternIndex = Integer.parseInt(wallpaper.getBackground());
                if (patternIndex == 0) {
                    // A recycled ImageView may still have a pending Picasso load for an earlier
                    // row, and that load would overwrite the plain color, so it is cancelled
                    // first.
                    Picasso.with(getContext()).cancelRequest(holder.image);
                    holder.image.setImageResource(R.color.color_background_compose);
                } else {
                    // Index to resource, for example background "3" gives patternImages.get(3),
                    // which is R.drawable.pattern2.
                    Picasso.with(getContext())
                            .load(Wallpaper.patternImages.get(patternIndex))
                            .resize(itemSize, itemSize).centerCrop().into(holder.image);
                }
            } else {
                Picasso.with(getContext())
                        .load(new File(wallpaper.getBackground()))
                        .resize(itemSize, itemSize).centerCrop().into(holder.image);
            }
            // Both branches set the foreground to null on a mismatch, so a recycled tile does not
            // keep an earlier row's highlight.
            if (!useGlobal) {
                if (wallpaper.getBackground().equals(settings.getBackground())) {
                    item.setForeground(selectedDrawable);
                } else {
                    item.setForeground(null);
                }
            } else {
                if (wallpaper.getBackground().equals(MessagingPreferenceFragment.getDefaultWall(getContext()))) {
                    item.setForeground(selectedDrawable);
                } else {
                    item.setForeground(null);
                }
            }
        }
        return item;
    }
}
