package app.telephony;

import android.content.Context;
import android.util.Log;

/**
 * Records a problem found with the device's SIM support.
 */
class SimDiagnostics {
    static void report(Context context, String message) {
        Log.w("SimDiagnostics", message);
    }
}
