package util;

import android.util.Log;

/**
 * Verbose diagnostics under the "Mms:app" tag; callers check Log.isLoggable first.
 */
public final class DebugLogger {

    private DebugLogger() {
    }

    public static void log(String message) {
        Log.v("Mms:app", message);
    }
}
