/*
 * Keeps a small soft LRU cache of bitmaps keyed by URI, alongside an ImageCache loader created on
 * first use. clear empties the base state and the cache, and resetLoader drops the loader so the
 * next getLoader call builds a new one.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.quadeno.mms.R;

public class ThumbnailManager extends BaseLoaderManager {

    private static final int THUMBNAIL_CACHE_SIZE = 8;
    private final SoftLruCache<Uri, Bitmap> cache = new SoftLruCache<Uri, Bitmap>(THUMBNAIL_CACHE_SIZE, THUMBNAIL_CACHE_SIZE * 2,
            0.75f, true);
    private ImageCache loader;
    private final Context context;

    public ThumbnailManager(Context context) {
        super(context);

        this.context = context;

        BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_missing_thumbnail_picture);
        BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_missing_thumbnail_video);
    }

    private synchronized ImageCache getLoader() {
        if (loader == null) {
            loader = new ImageCache(context);
        }

        return loader;
    }

    @Override
    public synchronized void clear() {
        super.clear();

        cache.clear();
        resetLoader();
    }

    /**
     * Calls getLoader first, so a loader is created if none exists, then cleared and released.
     */
    public synchronized void resetLoader() {
        getLoader().clear();
        loader = null;
    }

    public void removeThumbnail(Uri uri) {
        cache.remove(uri);
    }

    @Override
    public String getTag() {
        return "ThumbnailManager";
    }
}
