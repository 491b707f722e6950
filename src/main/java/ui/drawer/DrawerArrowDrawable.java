/*
 * Draws the three-bar menu icon and morphs it into a back arrow as progress goes from 0 to 1. The
 * constructor reads the sizes from dimension resources. Each draw interpolates bar lengths,
 * offsets and the head angle, builds a path centred on the origin, then rotates and translates the
 * canvas to the bounds' centre. Subclasses decide right-to-left layout through isRtl. setProgress
 * and setUnread both trigger a redraw, and the unread flag adds a red dot.
 */
package ui.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.quadeno.mms.R;

public abstract class DrawerArrowDrawable extends Drawable {
    /**
     * The 45-degree tilt of the arrow heads, in radians so it can be passed straight to Math.cos
     * and Math.sin.
     */
    private static final float ARROW_ANGLE = (float) Math.toRadians(45.0);
    protected final Paint paint = new Paint();
    protected final Path path = new Path();
    protected Context context;
    /**
     * Sign applied to the canvas spin: 1 or -1.
     */
    protected float direction = 1f;
    /**
     * Intended range is 0 to 1. interpolate does not clamp, so values outside that range
     * extrapolate.
     */
    protected float progress;
    protected float topBottomArrowSize;
    protected float barSize;
    protected float thickness;
    protected float gap;
    protected float middleArrowSize;
    protected int size;
    private boolean unread = false;

    public DrawerArrowDrawable(Context context) {
        this.context = context;
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        size = context.getResources().getDimensionPixelSize(
                R.dimen.ldrawer_drawableSize);
        barSize = context.getResources().getDimensionPixelSize(
                R.dimen.ldrawer_barSize);
        topBottomArrowSize = context.getResources().getDimensionPixelSize(
                R.dimen.ldrawer_topBottomBarArrowSize);
        thickness = context.getResources().getDimensionPixelSize(
                R.dimen.ldrawer_thickness);
        gap = context.getResources().getDimensionPixelSize(
                R.dimen.ldrawer_gapBetweenBars);
        middleArrowSize = context.getResources().getDimensionPixelSize(
                R.dimen.ldrawer_middleBarArrowSize);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(thickness);
    }

    public boolean isUnread() {
        return unread;
    }

    public abstract boolean isRtl();

    /**
     * A linear blend: t=0 gives a and t=1 gives b. For example, interpolate(0, 180, 0.5) gives 90.
     */
    protected float interpolate(float a, float b, float t) {
        return a + t * (b - a);
    }

    /**
     * Set the drawable's progression between the drawer and back arrow.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();

        final float arrowSize = interpolate(barSize, topBottomArrowSize, progress);
        final float middleBarSize = interpolate(barSize, middleArrowSize, progress);
        // Grows to half the stroke width at progress 1, which shortens the middle bar from its
        // left end.
        final float middleBarCut = interpolate(0f, thickness / 2f, progress);

        final float rotation = interpolate(0f, ARROW_ANGLE, progress);

        final float canvasRotate = interpolate(0f, 180f, progress);
        // At 0 the outer bars sit gap+thickness above and below the middle bar; at 1 they start on
        // the middle line and form the arrow tip.
        final float topBottomBarOffset = interpolate(gap + thickness, 0f, progress);

        // Draw middle bar
        path.rewind();

        // The path is built around the origin, and the later translate moves it to the centre of
        // the bounds.
        final float arrowEdge = -middleBarSize / 2f;
        path.moveTo(arrowEdge + middleBarCut, 0f);
        path.rLineTo(middleBarSize - middleBarCut, 0f);

        // The top and bottom arrow points, rotated
        final float arrowWidth = Math.round(arrowSize * Math.cos(rotation));
        final float arrowHeight = Math.round(arrowSize * Math.sin(rotation));

        path.moveTo(arrowEdge, topBottomBarOffset);
        path.rLineTo(arrowWidth, arrowHeight);


        path.moveTo(arrowEdge, -topBottomBarOffset);
        path.rLineTo(arrowWidth, -arrowHeight);

        // And close
        path.moveTo(0f, 0f);
        path.close();

        canvas.save();

        // With direction 1 at progress 1, left-to-right layout turns 180+180=360 degrees and
        // leaves the heads on the left. Right-to-left turns only 180 degrees, so the heads end up
        // on the right.
        if (!isRtl()) {
            canvas.rotate(180, bounds.centerX(), bounds.centerY());
        }

        // Rotate the whole canvas if spinning.
        canvas.rotate(canvasRotate * direction, bounds.centerX(), bounds.centerY());
        // The rotations pivot on the bounds' centre; this translate then puts the path's origin
        // there.
        canvas.translate(bounds.centerX(), bounds.centerY());
        canvas.drawPath(path, paint);
        // The dot's Paint and resource values are created fresh on every draw while unread is set.
        if (isUnread()) {
            final int unreadCircleMargin = context.getResources().getDimensionPixelSize(R.dimen.circle_unread_margin);
            final Paint mUnreadCircle = new Paint();
            mUnreadCircle.setDither(true);
            mUnreadCircle.setAntiAlias(true);
            mUnreadCircle.setColor(context.getResources().getColor(R.color.color_red_unread));
            canvas.drawCircle((-(size - arrowWidth) / 2) + unreadCircleMargin, (barSize / 2 + unreadCircleMargin), context.getResources().getDimensionPixelSize(R.dimen.radias_circle_unread), mUnreadCircle);
        }
        canvas.restore();
    }

    /**
     * Calls invalidateSelf so the dot appears or disappears on the next frame.
     */
    public void setUnread(boolean unread) {
        this.unread = unread;
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter apply only to the bar paint; the unread dot uses its own
        // Paint and is unaffected.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    /**
     * @param verticalMirror true to spin the canvas in the positive direction, false to spin it the other way
     */
    @SuppressWarnings("unused")
    public void setDirection(boolean verticalMirror) {
        direction = verticalMirror ? 1f : -1f;
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the strokes cover only part of the bounds.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        // The icon is square, so both intrinsic dimensions return size.
        return size;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }
}
