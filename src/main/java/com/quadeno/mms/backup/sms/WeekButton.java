package com.quadeno.mms.backup.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * Toggle button that is squared off when its height is not fixed.
 */
public class WeekButton extends ToggleButton {

    public WeekButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int height = measuredHeight;
        int width = measuredWidth;
        // A zero dimension is passed through unchanged.
        if (measuredHeight > 0 && measuredWidth > 0) {
            if (measuredHeight > measuredWidth) {
                // This is a tricky part, the height of the whole view is based
                // on measuredHeight only.
                // So we can not let the view keep the width=height.
                // We had to change it to height=width so that there is enough
                // padding at top-bottom.

                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    width = measuredWidth;
                    height = measuredHeight;
                } else {
                    // If the view is taller than wide, it becomes a square of the width. For
                    // example, 40x60 becomes 40x40.
                    height = width = measuredWidth;
                }
            } else if (measuredHeight < measuredWidth && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                // measuredHeight < measuredWidth AND not EXACTLY
                width = measuredHeight;
                // If the view is wider than tall, it becomes a square of the height. For example,
                // 80x50 becomes 50x50.
                height = measuredHeight;
            } else {
                // measuredHeight == measuredWidth OR measuredHeight <
                // measuredWidth AND EXACTLY
                width = measuredWidth;
                height = measuredHeight;
            }
        }
        // This line is very important.
        setMeasuredDimension(width, height);
    }

    public WeekButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void setSuggestedWidth(int width) {
    }

}
