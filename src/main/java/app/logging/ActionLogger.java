/*
 * Records an action by inserting a time-stamped entry into the log database and echoing the code
 * to the error log.
 */
package app.logging;

import android.content.Context;
import android.util.Log;

public class ActionLogger {
    public static void log(Context context, String actionCode) {
        LogDatabase logDatabase = LogDatabase.getInstance(context);
        logDatabase.insertActionLog(new ActionLogEntry(context, actionCode));
        Log.e("ActionLog", actionCode);
    }
}
