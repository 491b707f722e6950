package util;

import android.util.Log;

/**
 * Logging under the app's "Mms:app" tag.
 */
public final class LogUtil {
    private static final String TAG = "Mms:app";

    private LogUtil() {
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /** Logs a warning, naming the object that reports it. */
    public static void warn(String message, Object source) {
        Log.w(TAG, "[" + source + "] " + message);
    }
}
