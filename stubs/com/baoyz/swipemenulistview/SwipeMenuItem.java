// Stand-in for com.baoyz.swipemenulistview (SwipeMenuListView library), which is not served by
// Maven here: written from the app's calls, only the members that it uses.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: its id, background, width and icon.
 */
public class SwipeMenuItem {
    private final Context context;
    private int id;
    private Drawable background;
    private int width;
    private Drawable icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(int resId) {
        this.icon = resId == 0 ? null : context.getResources().getDrawable(resId);
    }
}
