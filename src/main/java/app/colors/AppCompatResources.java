/*
 * Resolves ColorStateList and Drawable resources in a way that also covers older Android versions.
 * From API 23 colors come straight from the context. Below that, results are cached per context
 * and resource id together with the configuration they were built under, and XML selectors are
 * inflated with the context's theme through ColorStateListInflater. Plain color values and failed
 * inflations fall back to ContextCompat. The cache has weak context keys guarded by one lock, and
 * the TypedValue used for type checks is kept per thread.
 */
package app.colors;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class AppCompatResources {
    /**
     * One TypedValue per thread, reused by isColorResource so a check does not allocate each time.
     */
    private static final ThreadLocal<TypedValue> typedValueHolder = new ThreadLocal();
    /**
     * Weak keys let a context's entries go once the context itself is collected.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> colorStateListCache = new WeakHashMap(0);
    private static final Object cacheLock = new Object();

    private static class CacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        CacheEntry(@NonNull ColorStateList csl, @NonNull Configuration config) {
            this.colorStateList = csl;
            this.configuration = config;
        }
    }

    @NonNull
    public static ColorStateList getColorStateList(@NonNull Context context, @ColorRes int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 Context.getColorStateList resolves themed selectors itself, so no cache
            // is used there.
            return context.getColorStateList(resId);
        }
        ColorStateList csl = getCachedColorStateList(context, resId);
        if (csl != null) {
            return csl;
        }
        csl = inflateColorStateList(context, resId);
        if (csl == null) {
            // Reached for plain color values and failed inflations; these results are not cached.
            return ContextCompat.getColorStateList(context, resId);
        }
        addToCache(context, resId, csl);
        return csl;
    }

    @Nullable
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    private static TypedValue getTypedValue() {
        TypedValue tv = (TypedValue) typedValueHolder.get();
        if (tv != null) {
            return tv;
        }
        tv = new TypedValue();
        typedValueHolder.set(tv);
        return tv;
    }

    private static void addToCache(@NonNull Context context, @ColorRes int resId, @NonNull ColorStateList value) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> entries = (SparseArray) colorStateListCache.get(context);
            if (entries == null) {
                entries = new SparseArray();
                colorStateListCache.put(context, entries);
            }
            // The configuration at insert time is kept so getCachedColorStateList can reject the
            // entry after a change.
            entries.append(resId, new CacheEntry(value, context.getResources().getConfiguration()));
        }
    }

    @Nullable
    private static ColorStateList getCachedColorStateList(@NonNull Context context, @ColorRes int resId) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> entries = (SparseArray) colorStateListCache.get(context);
            if (entries == null || entries.size() <= 0) {
                return null;
            }
            CacheEntry entry = (CacheEntry) entries.get(resId);
            if (entry != null) {
                // A changed configuration, such as a new orientation or night mode, makes the
                // entry stale; it is removed so the caller inflates again.
                if (entry.configuration.equals(context.getResources().getConfiguration())) {
                    return entry.colorStateList;
                }
                entries.remove(resId);
            }
            return null;
        }
    }

    @Nullable
    private static ColorStateList inflateColorStateList(@NonNull Context context, @ColorRes int resId) {
        if (isColorResource(context, resId)) {
            // A plain color value has no XML to parse, so null sends the caller to ContextCompat.
            return null;
        }
        Resources r = context.getResources();
        XmlResourceParser xml = r.getXml(resId);
        try {
            return ColorStateListInflater.inflate(r, xml, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static boolean isColorResource(@NonNull Context context, @ColorRes int resId) {
        Resources r = context.getResources();
        TypedValue value = getTypedValue();
        r.getValue(resId, value, true);
        // 28 to 31 is TypedValue's color-integer range, TYPE_FIRST_COLOR_INT to
        // TYPE_LAST_COLOR_INT; resolveRefs true follows references to the final value first.
        return value.type >= 28 && value.type <= 31;
    }
}
