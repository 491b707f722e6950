// Stand-in for com.baoyz.swipemenulistview (SwipeMenuListView library), which is not served by
// Maven here: written from the app's calls, only the members that it uses.
package com.baoyz.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * One row of a SwipeMenuListView: the adapter's row view over its swipe menu. Sliding the row view
 * to the left uncovers the menu buttons at the right edge.
 */
public class SwipeMenuLayout extends FrameLayout {
    private final SwipeMenuListView listView;
    private final SwipeMenu menu;
    private final LinearLayout menuView;
    private final int menuWidth;
    private View contentView;
    private int position;
    private int offset;

    SwipeMenuLayout(View contentView, SwipeMenu menu, SwipeMenuListView listView) {
        super(listView.getContext());
        this.listView = listView;
        this.menu = menu;
        menuView = new LinearLayout(getContext());
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        int width = 0;
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            width += addButton(items.get(i), i);
        }
        menuWidth = width;
        menuView.setVisibility(INVISIBLE);
        addView(menuView, new FrameLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT));
        setContentView(contentView);
    }

    private int addButton(SwipeMenuItem item, final int index) {
        ImageView button = new ImageView(getContext());
        button.setId(item.getId());
        button.setBackground(item.getBackground());
        button.setImageDrawable(item.getIcon());
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.onMenuButtonClick(SwipeMenuLayout.this, index);
            }
        });
        menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
                ViewGroup.LayoutParams.MATCH_PARENT));
        return item.getWidth();
    }

    /**
     * The adapter's row view that this layout wraps.
     */
    public View getContentView() {
        return contentView;
    }

    void setContentView(View view) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        // Added after the menu, so the row view lies over it.
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setTranslationX(offset);
    }

    SwipeMenu getMenu() {
        return menu;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    int getMenuWidth() {
        return menuWidth;
    }

    int getOffset() {
        return offset;
    }

    boolean isOpen() {
        return menuWidth > 0 && offset == -menuWidth;
    }

    /**
     * Slides the row view to offset (0 closed, -menuWidth open); the menu can be touched only while
     * some of it shows.
     */
    void setOffset(int newOffset) {
        offset = Math.max(-menuWidth, Math.min(0, newOffset));
        contentView.setTranslationX(offset);
        menuView.setVisibility(offset == 0 ? INVISIBLE : VISIBLE);
    }

    void openMenu() {
        setOffset(-menuWidth);
    }

    void closeMenu() {
        setOffset(0);
    }

    /**
     * The menu takes the row view's height, however the list measures the row.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? contentView.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int height = contentView.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        contentView.layout(0, 0, width, contentView.getMeasuredHeight());
        menuView.layout(width - menuWidth, 0, width, menuView.getMeasuredHeight());
    }
}
