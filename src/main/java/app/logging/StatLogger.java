/*
 * Writes stat entries to the log database: any action through log, or action "0" through
 * logDailyOpen at most once per calendar day. The day is tracked with a stored timestamp
 * preference.
 */
package app.logging;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;

import app.prefs.PrefUtils;

public class StatLogger {

    public static void log(Context context, String action) {
        Log.e("ActionLog", "STATLOG: " + action);
        LogDatabase logDatabase = LogDatabase.getInstance(context);
        logDatabase.insertStatLog(new StatLogEntry(context, action));
    }

    /**
     * Records action "0" when the calendar day differs from that of the last recorded open.
     */
    public static void logDailyOpen(Context context) {
        Calendar today = Calendar.getInstance();
        Calendar lastOpen = Calendar.getInstance();
        // A missing preference defaults to 0, the epoch, which never matches today, so the first
        // open is always recorded.
        lastOpen.setTimeInMillis(PrefUtils.getLong(context, "ActionLogger.LAST_TIME_OPEN_APP", 0));
        // The year is compared too, because the same day-of-year in different years is a different
        // day.
        if (today.get(Calendar.YEAR) != lastOpen.get(Calendar.YEAR)
                || today.get(Calendar.DAY_OF_YEAR) != lastOpen.get(Calendar.DAY_OF_YEAR)) {
            LogDatabase logDatabase = LogDatabase.getInstance(context);
            logDatabase.insertStatLog(new StatLogEntry(context, "0"));
            // Stored only after the insert, so today's date is saved once the entry is written.
            PrefUtils.putLong(context, "ActionLogger.LAST_TIME_OPEN_APP", today.getTimeInMillis());
        }
    }

}
