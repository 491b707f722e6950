// Stand-in for com.faizmalkani.floatingactionbutton (FloatingActionButton library), which is not
// served by Maven here: written from the app's calls, only the members that it uses.
package com.faizmalkani.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;

/**
 * A round action button (android:src is its icon, the theme's accent colour its fill) that can
 * slide out of sight below the screen edge and back, by call or by following the scrolling of a
 * list: it hides while the list scrolls down and comes back when it scrolls up.
 */
public class FloatingActionButton extends ImageButton {
    private boolean hidden;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                "background") == null) {
            TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
            int color = a.getColor(0, 0xFFFF4081);
            a.recycle();
            setColor(color);
        }
        setScaleType(ScaleType.CENTER);
    }

    /**
     * Fills the round button with color.
     */
    public void setColor(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        setBackground(circle);
    }

    /**
     * Shows the button; with animate it slides back in.
     */
    public void show(boolean animate) {
        hide(animate, false);
    }

    /**
     * Slides the button out of sight (hide true) or back (hide false).
     */
    public void hide(boolean animate, boolean hide) {
        if (hidden == hide) {
            return;
        }
        hidden = hide;
        float translation = 0;
        if (hide) {
            int margin = 0;
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                margin = ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
            }
            translation = getHeight() + margin;
        } else {
            setVisibility(VISIBLE);
        }
        animate().cancel();
        if (animate) {
            animate().translationY(translation).setDuration(200).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (hidden) {
                        setVisibility(INVISIBLE);
                    }
                }
            }).start();
        } else {
            setTranslationY(translation);
            if (hidden) {
                setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Hides the button while the list scrolls down and shows it when the list scrolls up.
     */
    public void attachToListView(AbsListView listView) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstItem;
            private int lastTop;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                int top = view.getChildCount() == 0 ? 0 : view.getChildAt(0).getTop();
                if (firstVisibleItem == lastFirstItem) {
                    if (top < lastTop) {
                        hide(true, true);
                    } else if (top > lastTop) {
                        hide(true, false);
                    }
                } else if (firstVisibleItem > lastFirstItem) {
                    hide(true, true);
                } else {
                    hide(true, false);
                }
                lastFirstItem = firstVisibleItem;
                lastTop = top;
            }
        });
    }
}
