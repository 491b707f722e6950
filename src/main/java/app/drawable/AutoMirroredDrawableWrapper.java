/*
 * Extends the tint wrapper so auto-mirroring is read from and set on the wrapped drawable. Its
 * constant state rebuilds this subclass rather than the base wrapper, so drawables cloned from it
 * keep passing mirroring through.
 */
package app.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

class AutoMirroredDrawableWrapper extends TintDrawableWrapper {

    AutoMirroredDrawableWrapper(Drawable drawable) {
        super(drawable);
    }

    @Override
    TintState createState() {
        // Copies the current tint state into the mirrored state type, so both mutate and the
        // constructor get state whose newDrawable yields this class.
        return new AutoMirroredState(state, null);
    }

    @Override
    public boolean isAutoMirrored() {
        return wrappedDrawable.isAutoMirrored();
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        wrappedDrawable.setAutoMirrored(mirrored);
    }

    private static class AutoMirroredState extends TintState {

        AutoMirroredState(TintState orig, Resources res) {
            super(orig, res);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new AutoMirroredDrawableWrapper(this, res);
        }
    }

    AutoMirroredDrawableWrapper(TintState state, Resources res) {
        super(state, res);
    }

}
