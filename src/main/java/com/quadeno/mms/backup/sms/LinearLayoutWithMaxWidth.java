/*
 * Before each measure pass, gives WeekButton.setSuggestedWidth one seventh of the width this
 * layout is offered, rounded down, so 703 px gives 100.
 */
package com.quadeno.mms.backup.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutWithMaxWidth extends LinearLayout {
    public LinearLayoutWithMaxWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        WeekButton.setSuggestedWidth(widthSize / 7);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
