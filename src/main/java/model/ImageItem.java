package model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * An image part of a slide; its bitmap is decoded from the part's data at about the size asked.
 */
public class ImageItem extends VisualItem {
    private final Context context;

    public ImageItem(Context context, String key, String contentType, Uri uri, Region region) {
        super(key, contentType, uri, region);
        this.context = context;
    }

    /** The image scaled down by a power of two to about width x height; null when unreadable. */
    public Bitmap getBitmap(int width, int height) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(bounds);
            int sample = 1;
            while (width > 0 && height > 0
                    && (bounds.outWidth / (sample * 2) >= width || bounds.outHeight / (sample * 2) >= height)) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return decode(options);
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws Exception {
        InputStream in = context.getContentResolver().openInputStream(getUri());
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
