package com.quadeno.mms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame that AvatarView builds on: it stacks the contact photo and the letter avatar.
 */
public class NumberBadgeFrameLayout extends FrameLayout {

    public NumberBadgeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberBadgeFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
