/*
 * Array adapter that renders IconItem label and icon pairs into rows of the icon_list_item layout.
 * getView inflates a new row only when no recycled view is passed in, then fills the row's text
 * and image from the item at that position.
 */
package com.quadeno.mms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadeno.mms.R;

import java.util.List;

public class IconListAdapter extends ArrayAdapter<IconListAdapter.IconItem> {
    protected LayoutInflater inflater;

    public IconListAdapter(Context context, List<IconItem> list) {
        super(context, R.layout.icon_list_item, list);
        // Fetched once so getView does not look up the service for every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Immutable pair of label text and a drawable resource id, which getView passes to
     * setImageResource.
     */
    public static class IconItem {
        private final String text;
        private final int icon;

        public IconItem(String text, int icon) {
            this.icon = icon;
            this.text = text;
        }

        public int getIcon() {
            return icon;
        }

        public String getText() {
            return text;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the right layout, so only its text and icon are overwritten
        // below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.icon_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text1)).setText(getItem(position).getText());
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(getItem(position).getIcon());
        return convertView;
    }
}
