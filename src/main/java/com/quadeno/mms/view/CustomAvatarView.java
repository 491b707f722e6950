/*
 * Draws a filled circle in a settable color with either a centered bitmap or a centered line of
 * white text on top. setDrawable and setText each clear the other so only one overlay is drawn,
 * and the text bounds measured in setText are what onDraw uses to center the text vertically.
 */
package com.quadeno.mms.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import styleable.Styleables;

public class CustomAvatarView extends View {
    private final Paint circlePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect  textBounds   = new Rect();
    private Bitmap bitmap;
    private String text;
    private int color;

    public CustomAvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, Styleables.CUSTOM_AVATAR_VIEW);
        // Attribute index 1 gives an optional bitmap and index 0 the circle color, white when
        // absent. The drawable must be a BitmapDrawable for the cast to hold.
        Drawable drawable = typedArray.getDrawable(1);
        if (drawable != null) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        }
        color = typedArray.getColor(0, Color.WHITE);
        typedArray.recycle();

        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(color);

        // Converts 22 density-independent pixels to physical pixels, for example 44 on a screen
        // with density 2.
        float textSize = 22 * getResources().getDisplayMetrics().density;
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(NewRobotoTextView.getTypeface(getContext(), "light"));
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is one pixel under half the width, so on a 48 pixel wide view the circle has
        // radius 23 and stays inside the edge.
        canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, (getWidth() >> 1) - 1, circlePaint);
        if (bitmap != null) {
            // The shift binds looser than the subtraction, so each offset is half the leftover
            // space, for example (48 - 24) >> 1 = 12.
            canvas.drawBitmap(bitmap,
                    getWidth() - bitmap.getWidth() >> 1,
                    getHeight() - bitmap.getHeight() >> 1, bitmapPaint);
        }
        else if (!TextUtils.isEmpty(text)) {
            int textHeight = textBounds.bottom - textBounds.top;
            // The baseline sits half a text height below the center: a 48 pixel view and text 16
            // pixels high give (48 + 16 + 1) >> 1 = 32.
            canvas.drawText(text, getWidth() >> 1, getHeight() + textHeight + 1 >> 1, textPaint);
        }
    }

    public void setColor(int color) {
        this.color = color;
        circlePaint.setColor(color);
        invalidate();
    }

    public void setDrawable(Drawable drawable) {
        // Accepts only a BitmapDrawable; any other drawable type fails the cast.
        this.bitmap = ((BitmapDrawable)drawable).getBitmap();
        this.text = null;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        this.bitmap = null;
        // The text must not be null. Its bounds are measured here once, so onDraw can center it
        // without measuring on every frame.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        invalidate();
    }
}
