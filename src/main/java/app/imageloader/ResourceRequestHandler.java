/*
 * Serves Picasso requests for Android resources, decoding them into bitmaps sized for the request.
 * A request is accepted when it carries a nonzero resource id or an android.resource URI. load
 * resolves the Resources and the id through ResourceUtils, decodes the bitmap, and reports it as
 * loaded from disk.
 */
package app.imageloader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.FileNotFoundException;

import static app.imageloader.ResourceUtils.calculateInSampleSize;
import static app.imageloader.ResourceUtils.createBitmapOptions;
import static app.imageloader.ResourceUtils.requiresInSampling;

class ResourceRequestHandler extends RequestHandler {
    private final Context context;
    ResourceRequestHandler(Context context) {
        this.context = context;
    }

    @Override public boolean canHandleRequest(Request request) {
        if (request.resourceId != 0) {
            return true;
        }
        return ContentResolver.SCHEME_ANDROID_RESOURCE.equals(request.uri.getScheme());
    }

    @Override public Result load(Request request, int networkPolicy) throws FileNotFoundException {
        Resources res = ResourceUtils.getResources(context, request);
        int id = ResourceUtils.getResourceId(res, request);
        return new Result(decodeSampled(res, id, request), Picasso.LoadedFrom.DISK);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private static Bitmap decodeSampled(Resources res, int id, Request data) {
        BitmapFactory.Options options = createBitmapOptions(data);
        // When requiresInSampling holds, a first decode pass runs with the options, and then
        // calculateInSampleSize adjusts them from the target width and height. The second decode
        // builds the returned bitmap with those options.
        if (requiresInSampling(options)) {
            BitmapFactory.decodeResource(res, id, options);
            calculateInSampleSize(data.targetWidth, data.targetHeight, options, data);
        }
        return BitmapFactory.decodeResource(res, id, options);
    }
}
