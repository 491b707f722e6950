/*
 * Icon list of two choices, top text and bottom text, built from string and drawable resources.
 */
package com.quadeno.mms.ui;

import android.content.Context;

import com.quadeno.mms.R;

import java.util.ArrayList;
import java.util.List;

public class TextPositionAdapter extends IconListAdapter {

    public TextPositionAdapter(Context context) {
        // buildItems is static because it has to run inside the super call, before the instance
        // exists.
        super(context, buildItems(context));
    }

    protected static void addItem(List<IconItem> items, String text, int resId) {
        IconItem item = new IconItem(text, resId);
        items.add(item);
    }

    protected static List<IconItem> buildItems(Context context) {
        // Top is added first, so position 0 is the top choice and position 1 the bottom one.
        List<IconItem> items = new ArrayList<IconItem>(2);
        addItem(items, context.getString(R.string.select_top_text), R.drawable.ic_mms_text_top);
        addItem(items, context.getString(R.string.select_bottom_text), R.drawable.ic_mms_text_bottom);

        return items;
    }
}
