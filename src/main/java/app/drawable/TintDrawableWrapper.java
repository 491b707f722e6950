/*
 * Wraps another drawable and forwards drawing, sizing, state, level, alpha, filters and callbacks
 * to it. On top of that it adds a tint colour list and a Porter-Duff mode, applied to the wrapped
 * drawable as a colour filter. The tint settings and the wrapped drawable's constant state live in
 * a TintState, which getConstantState hands out so that newDrawable can build a fresh wrapper
 * around a fresh copy of the wrapped drawable. Until mutate runs, that state object is shared by
 * every wrapper built from it. Each state or tint change reruns applyTint, which resets the filter
 * only when the resolved colour or mode differs.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.TintAwareDrawable;
import android.support.v4.graphics.drawable.WrappedDrawable;

class TintDrawableWrapper extends Drawable implements Drawable.Callback,
        WrappedDrawable,
        TintAwareDrawable {
    /**
     * Used when no mode is set; with SRC_IN the tint colour replaces the wrapped pixels' colour
     * while their alpha is kept.
     */
    static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    /**
     * Shared with every wrapper created from the same constant state until mutate gives this
     * instance its own copy.
     */
    TintState state;
    Drawable wrappedDrawable;

    /**
     * lastTintColor, lastTintMode and filterApplied cache the last filter set by applyTint, so a
     * repeated state with the same colour does not rebuild the filter.
     */
    private int lastTintColor;
    private PorterDuff.Mode lastTintMode;
    private boolean mutated;
    private boolean filterApplied;

    /**
     * Used by newDrawable: adopts the given state and, when it carries a wrapped constant state,
     * wraps a new drawable made from it; otherwise wrappedDrawable stays null.
     */
    TintDrawableWrapper(TintState state, Resources res) {
        this.state = state;
        initFromState(res);
    }

    private void initFromState(Resources res) {
        final TintState state = this.state;
        if (state != null && state.wrappedState != null) {
            setWrappedDrawable(state.wrappedState.newDrawable(res));
        }
    }

    /**
     * Returns true only when a new filter was set. Example: a list with red for pressed and blue
     * by default, in the pressed state, resolves to red; if red with the same mode is already
     * applied, nothing is changed and false is returned. If the list or the mode is null, any
     * filter is cleared and false is returned.
     */
    private boolean applyTint(int[] state) {
        if (!canApplyTint()) {
            return false;
        }
        final TintState tintState = this.state;
        final ColorStateList tintList = tintState.tintList;
        final PorterDuff.Mode tintMode = tintState.tintMode;
        final boolean changed;
        if (tintList != null && tintMode != null) {
            // The list's default colour is used when no entry matches the given state set.
            int color = tintList.getColorForState(state, tintList.getDefaultColor());
            // filterApplied forces the first application even when the colour equals the initial
            // cached value of 0.
            changed = !filterApplied || color != lastTintColor || tintMode != lastTintMode;
            if (changed) {
                // Drawable's colour-and-mode overload builds a PorterDuffColorFilter and passes it
                // to setColorFilter(ColorFilter), which this class forwards to the wrapped
                // drawable.
                setColorFilter(color, tintMode);
                lastTintColor = color;
                lastTintMode = tintMode;
                filterApplied = true;
                return true;
            }
        } else {
            filterApplied = false;
            clearColorFilter();
        }
        return false;
    }

    @Override
    public final Drawable getWrappedDrawable() {
        return wrappedDrawable;
    }

    @Override
    public final void setWrappedDrawable(Drawable wrapped) {
        // Detaches the old drawable so its invalidation and scheduling requests no longer reach
        // this wrapper.
        if (wrappedDrawable != null) {
            wrappedDrawable.setCallback(null);
        }

        wrappedDrawable = wrapped;

        if (wrapped != null) {
            wrapped.setCallback(this);
            // Copies the new drawable's visibility, state, level and bounds onto the wrapper; the
            // setState call also reapplies the tint for that state.
            setVisible(wrapped.isVisible(), true);
            setState(wrapped.getState());
            setLevel(wrapped.getLevel());
            setBounds(wrapped.getBounds());
            // Records the constant state so getConstantState can later clone the wrapper; a null
            // here makes getConstantState return null.
            if (state != null) {
                state.wrappedState = wrapped.getConstantState();
            }
        }
        invalidateSelf();
    }

    /**
     * Copies the current state, or starts from defaults when there is none; the copy's newDrawable
     * builds a base TintDrawableWrapper.
     */
    TintState createState() {
        return new TintStateImpl(state, null);
    }

    @Override
    public void draw(Canvas canvas) {
        wrappedDrawable.draw(canvas);
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations()
                | (state != null ? state.getChangingConfigurations() : 0)
                | wrappedDrawable.getChangingConfigurations();
    }

    @Override
    public ConstantState getConstantState() {
        // The refreshed configuration mask is stored before the state is returned. Null means the
        // wrapper cannot be cloned because the wrapped drawable gave no constant state.
        if (state != null && state.hasWrappedState()) {
            state.changingConfigurations = getChangingConfigurations();
            return state;
        }
        return null;
    }

    @Override
    public Drawable getCurrent() {
        return wrappedDrawable.getCurrent();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrappedDrawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrappedDrawable.getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return wrappedDrawable.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
        return wrappedDrawable.getMinimumWidth();
    }

    @Override
    public int getOpacity() {
        return wrappedDrawable.getOpacity();
    }

    @Override
    public boolean getPadding(Rect padding) {
        return wrappedDrawable.getPadding(padding);
    }

    @Override
    public int[] getState() {
        return wrappedDrawable.getState();
    }

    @Override
    public Region getTransparentRegion() {
        return wrappedDrawable.getTransparentRegion();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Relays the wrapped drawable's invalidation as this wrapper's own so its host redraws;
        // the scheduling methods below relay in the same way.
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        // A state-dependent tint list makes the wrapper stateful even when the wrapped drawable is
        // not, so the view keeps sending state changes.
        final ColorStateList tintList = (canApplyTint() && state != null) ? state.tintList : null;
        return (tintList != null && tintList.isStateful()) || wrappedDrawable.isStateful();
    }

    @Override
    public void jumpToCurrentState() {
        wrappedDrawable.jumpToCurrentState();
    }

    @Override
    public Drawable mutate() {
        // The mutated flag makes only the first call copy anything. The new state then points at
        // the mutated drawable's constant state, so tint changes stop reaching other wrappers.
        if (!mutated && super.mutate() == this) {
            state = createState();
            if (wrappedDrawable != null) {
                wrappedDrawable.mutate();
            }
            if (state != null) {
                state.wrappedState = wrappedDrawable != null
                        ? wrappedDrawable.getConstantState() : null;
            }
            mutated = true;
        }
        return this;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (wrappedDrawable != null) {
            wrappedDrawable.setBounds(bounds);
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returns whether the wrapped drawable reported a change, which tells the framework
        // whether to redraw.
        return wrappedDrawable.setLevel(level);
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void setAlpha(int alpha) {
        wrappedDrawable.setAlpha(alpha);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        wrappedDrawable.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        wrappedDrawable.setColorFilter(colorFilter);
    }

    @Override
    public void setDither(boolean dither) {
        wrappedDrawable.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        wrappedDrawable.setFilterBitmap(filter);
    }

    @Override
    public boolean setState(int[] stateSet) {
        // The wrapped drawable gets the state first. applyTint is the left operand, so it always
        // runs, and the result is true if either the tint or the wrapped drawable changed.
        final boolean handled = wrappedDrawable.setState(stateSet);
        return applyTint(stateSet) || handled;
    }

    @Override
    public void setTint(int tintColor) {
        // A single colour becomes a list that resolves to that colour for every state.
        setTintList(ColorStateList.valueOf(tintColor));
    }

    @Override
    public void setTintList(ColorStateList tintList) {
        // Writes into the possibly shared state, then reapplies the tint here only; other wrappers
        // sharing the state pick it up on their next state change.
        state.tintList = tintList;
        applyTint(getState());
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        state.tintMode = tintMode;
        applyTint(getState());
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        return super.setVisible(visible, restart) || wrappedDrawable.setVisible(visible, restart);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }

    /**
     * Creates the state before wrapping, so setWrappedDrawable can record the wrapped constant
     * state in it.
     */
    TintDrawableWrapper(Drawable drawable) {
        state = createState();
        setWrappedDrawable(drawable);
    }

    /**
     * Subclasses return false to turn tinting off: applyTint then does nothing and isStateful
     * ignores the tint list.
     */
    protected boolean canApplyTint() {
        return true;
    }

    private static class TintStateImpl extends TintState {
        TintStateImpl(TintState orig, Resources res) {
            super(orig, res);
        }

        @Override
        public Drawable newDrawable(Resources res) {
            return new TintDrawableWrapper(this, res);
        }
    }

    /**
     * Holds the configuration mask, the wrapped constant state, the tint list and the mode; the
     * copy constructor copies the references, so the list object itself is shared.
     */
    protected abstract static class TintState extends ConstantState {

        int changingConfigurations;
        Drawable.ConstantState wrappedState;
        ColorStateList tintList = null;
        PorterDuff.Mode tintMode = DEFAULT_TINT_MODE;

        TintState(TintState orig, Resources res) {
            if (orig != null) {
                changingConfigurations = orig.changingConfigurations;
                wrappedState = orig.wrappedState;
                tintList = orig.tintList;
                tintMode = orig.tintMode;
            }
        }

        boolean hasWrappedState() {
            return wrappedState != null;
        }

        @Override
        public int getChangingConfigurations() {
            // Adds the wrapped state's configuration flags to the stored mask.
            return changingConfigurations
                    | (wrappedState != null ? wrappedState.getChangingConfigurations() : 0);
        }

        @Override
        public Drawable newDrawable() {
            // Builds the drawable with no resources.
            return newDrawable(null);
        }

        @Override
        public abstract Drawable newDrawable(Resources res);
    }
}
