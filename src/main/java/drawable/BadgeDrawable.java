/*
 * Renders a numeric badge whose size follows its text. setCount turns the count into text,
 * measures its glyph bounds once into textBounds and invalidates; getIntrinsicWidth and draw both
 * reuse those bounds, so the width reflects the digits only after setCount has run. Until then the
 * text is empty and the badge is a plain height-by-height circle.
 */
package drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.quadeno.mms.R;

/**
 * A count in white on a rounded red badge, drawn at the end of a drawer entry (MainActivity's
 * setNavBadge). The badge is at least as wide as it is tall and widens with the digits.
 */
public class BadgeDrawable extends Drawable {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private final RectF badgeBounds = new RectF();
    /**
     * Both in pixels, converted from dp once at construction.
     */
    private final int height;
    private final int padding;
    private String text = "";

    public BadgeDrawable(Context context) {
        backgroundPaint.setColor(context.getResources().getColor(R.color.color_red_unread));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
        height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics()));
        padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics()));
    }

    public void setCount(int count) {
        text = String.valueOf(count);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        // Text width plus 6dp padding on each side, never below the 20dp height. At density 2,
        // height is 40px and padding 12px, so a one-digit glyph 14px wide gives max(40, 38) = 40
        // and a 40px-wide "123" gives 64.
        return Math.max(height, textBounds.width() + 2 * padding);
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        badgeBounds.set(bounds);
        // Half the height as corner radius turns the ends into semicircles, so square bounds draw
        // a circle.
        final float radius = bounds.height() / 2f;
        canvas.drawRoundRect(badgeBounds, radius, radius, backgroundPaint);
        // The text is centred on its glyph bounds, so digits sit in the middle of the badge.
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Anti-aliased rounded corners leave partly transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
