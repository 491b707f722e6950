package com.quadeno.mms.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab row over a ViewPager (com.astuetz's strip) with two additions: the tabs that are not
 * selected can be drawn in their own, dimmer text colour (setDeactivateTextColor), and tapping a
 * tab to switch to its page can be turned on or off (setTabSwitch; on by default).
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    private ViewPager pager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean hasDeactivateTextColor;
    private int deactivateTextColor;
    private boolean tabSwitch = true;

    /**
     * The strip hands page changes to its delegate; this one restyles the tabs and passes them on
     * to the listener set through setOnPageChangeListener.
     */
    private final ViewPager.OnPageChangeListener tabStyleListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            applyTabStyles();
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public PagerSlidingTabStrip(Context context) {
        super(context);
        super.setOnPageChangeListener(tabStyleListener);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPageChangeListener(tabStyleListener);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnPageChangeListener(tabStyleListener);
    }

    /**
     * Text colour of the tabs other than the selected one, which keeps the strip's text colour.
     */
    public void setDeactivateTextColor(int color) {
        deactivateTextColor = color;
        hasDeactivateTextColor = true;
        applyTabStyles();
    }

    /**
     * Whether a tap on a tab switches the pager to that tab's page.
     */
    public void setTabSwitch(boolean enabled) {
        tabSwitch = enabled;
        applyTabStyles();
    }

    @Override
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        super.setViewPager(pager);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        applyTabStyles();
    }

    @Override
    public void setTextSize(int textSizePx) {
        super.setTextSize(textSizePx);
        applyTabStyles();
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
        super.setTypeface(typeface, style);
        applyTabStyles();
    }

    /**
     * The strip restyles every tab in its own text colour whenever its text settings change, so
     * the colours and the tap setting are applied again after each of those.
     */
    private void applyTabStyles() {
        if (getChildCount() == 0 || !(getChildAt(0) instanceof LinearLayout)) {
            return;
        }
        final LinearLayout tabsContainer = (LinearLayout) getChildAt(0);
        final int selected = pager != null ? pager.getCurrentItem() : 0;
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            final View tab = tabsContainer.getChildAt(i);
            tab.setClickable(tabSwitch);
            if (hasDeactivateTextColor && tab instanceof TextView) {
                ((TextView) tab).setTextColor(i == selected ? getTextColor() : deactivateTextColor);
            }
        }
    }
}
