package app.imageloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.squareup.picasso.Request;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Helpers of ResourceRequestHandler: finds the resources and the resource id that a request names
 * (a resource id, or an android.resource URI), and sizes the bitmap decode to the request.
 */
final class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * The app's own resources for a resource id; for a URI, those of the package that its
     * authority names.
     */
    static Resources getResources(Context context, Request request) throws FileNotFoundException {
        if (request.resourceId != 0 || request.uri == null) {
            return context.getResources();
        }
        String pkg = request.uri.getAuthority();
        if (pkg == null) {
            throw new FileNotFoundException("No package provided: " + request.uri);
        }
        try {
            return context.getPackageManager().getResourcesForApplication(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FileNotFoundException("Unable to obtain resources for package: " + request.uri);
        }
    }

    /**
     * The request's resource id, or the one its URI names: android.resource://pkg/id or
     * android.resource://pkg/type/name.
     */
    static int getResourceId(Resources resources, Request request) throws FileNotFoundException {
        if (request.resourceId != 0 || request.uri == null) {
            return request.resourceId;
        }
        Uri uri = request.uri;
        String pkg = uri.getAuthority();
        if (pkg == null) {
            throw new FileNotFoundException("No package provided: " + uri);
        }
        List<String> segments = uri.getPathSegments();
        if (segments == null || segments.isEmpty()) {
            throw new FileNotFoundException("No path segments: " + uri);
        }
        if (segments.size() == 1) {
            try {
                return Integer.parseInt(segments.get(0));
            } catch (NumberFormatException e) {
                throw new FileNotFoundException("Last path segment is not a resource ID: " + uri);
            }
        }
        if (segments.size() == 2) {
            int id = resources.getIdentifier(segments.get(1), segments.get(0), pkg);
            if (id == 0) {
                throw new FileNotFoundException("No resource found for: " + uri);
            }
            return id;
        }
        throw new FileNotFoundException("More than two path segments: " + uri);
    }

    /**
     * Decode options for a request with a target size or a bitmap config; null when it has neither.
     * With a target size the first decode reads only the bounds.
     */
    static BitmapFactory.Options createBitmapOptions(Request request) {
        boolean justBounds = request.hasSize();
        boolean hasConfig = request.config != null;
        if (!justBounds && !hasConfig) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = justBounds;
        if (hasConfig) {
            options.inPreferredConfig = request.config;
        }
        return options;
    }

    static boolean requiresInSampling(BitmapFactory.Options options) {
        return options != null && options.inJustDecodeBounds;
    }

    /**
     * Sets the sample size from the bounds read into options, so that the decoded bitmap is no
     * smaller than the requested size, and turns the bounds-only decode off.
     */
    static void calculateInSampleSize(int reqWidth, int reqHeight, BitmapFactory.Options options,
            Request request) {
        int width = options.outWidth;
        int height = options.outHeight;
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (reqHeight == 0) {
                sampleSize = (int) Math.floor((float) width / (float) reqWidth);
            } else if (reqWidth == 0) {
                sampleSize = (int) Math.floor((float) height / (float) reqHeight);
            } else {
                int heightRatio = (int) Math.floor((float) height / (float) reqHeight);
                int widthRatio = (int) Math.floor((float) width / (float) reqWidth);
                sampleSize = request.centerInside
                        ? Math.max(heightRatio, widthRatio)
                        : Math.min(heightRatio, widthRatio);
            }
        }
        options.inSampleSize = Math.max(sampleSize, 1);
        options.inJustDecodeBounds = false;
    }
}
