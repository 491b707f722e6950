/*
 * Inline image span that loads a drawable resource on first request and caches it, sized as a
 * size-by-size square.
 */
package app.span;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

class ResourceDrawableSpan extends DynamicDrawableSpan {

    private final Context context;
    private final int resId;
    private final int size;

    private Drawable cachedDrawable;

    public ResourceDrawableSpan(Context context, int resId, int size) {
        this.context = context;
        this.resId = resId;
        this.size = size;
    }

    @Override
    public Drawable getDrawable() {
        if (cachedDrawable == null) {
            // A failed load leaves cachedDrawable null, so the next call tries again.
            try {
                cachedDrawable = context.getResources().getDrawable(resId);
                // Width and height both equal size, e.g. a size of 48 gives bounds 0, 0, 48, 48.
                cachedDrawable.setBounds(0, 0, size, size);
            } catch (Exception e) {
                // a missing resource leaves the span without a drawable
            }
        }

        return cachedDrawable;
    }
}
