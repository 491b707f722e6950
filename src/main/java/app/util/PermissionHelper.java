package app.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import app.prefs.PrefUtils;

/**
 * Runtime permission checks: tells the caller whether a permission is granted, should be asked
 * for (first time), asked for again (after a plain denial), or can only be granted in the
 * settings (denied with "don't ask again").
 */
public final class PermissionHelper {
    private static final String KEY_ASKED_PREFIX = "PERMISSION_ASKED_";

    private PermissionHelper() {
    }

    /** What the caller does for each state of the permission. */
    public interface PermissionCallback {
        void onGranted();

        /** Denied for good; only the app's settings page can grant it now. */
        void onDenied();

        /** Never asked yet. */
        void onNeedsRequest();

        /** Denied before, but the system still lets the app ask. */
        void onRetry();
    }

    /** Runtime permissions exist from Android 6.0 on. */
    public static boolean shouldShowPermissionRequest() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static void checkPermission(Activity activity, String permission, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            callback.onRetry();
        } else if (!PrefUtils.getBoolean(activity, KEY_ASKED_PREFIX + permission, false)) {
            PrefUtils.putBoolean(activity, KEY_ASKED_PREFIX + permission, true);
            callback.onNeedsRequest();
        } else {
            callback.onDenied();
        }
    }
}
