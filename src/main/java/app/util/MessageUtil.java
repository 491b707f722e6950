/*
 * Static helpers for the scheduled-messages content provider: counting rows, detecting duplicates
 * and collecting the dates that fall in today's window, plus local-time day and hour boundaries, a
 * signature-tag parser and an airplane-mode check. Each query helper opens a cursor on the same
 * scheduled URI and closes it in a finally block. When the resolver returns null, the helper
 * returns 0, false or an empty set. The date windows come from startOfTodayMillis and
 * startOfTomorrowMillis, so they follow the device's default time zone.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.TextUtils;

import com.quadeno.mms.providers.MmsProviderContract;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class MessageUtil {

    public static int getMessageCount(Context context) {
        return queryCount(context, null, null);
    }

    /**
     * Projects only the _ID column because just the row count is needed; a null where clause
     * counts every scheduled row.
     */
    private static int queryCount(Context context, String whereClause, String[] whereArguments) {
        Cursor cursor = context.getContentResolver()
                .query(MmsProviderContract.Messages.scheduledUri, new String[] { BaseColumns._ID }, whereClause,
                        whereArguments, null);
        if (cursor != null) {
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * The body is bound as a selection argument, so quotes in message text cannot break the SQL,
     * while the numeric values are inlined. Rows with type 3 are excluded, and any single match
     * returns true.
     */
    public static boolean hasMessage(Context context, String body, long dateMillis, long conversationId) {
        Cursor cursor = context.getContentResolver()
                .query(MmsProviderContract.Messages.scheduledUri, new String[] { BaseColumns._ID },
                        "conversation_id" + "=" + conversationId + " AND " + "body" + " = ? AND "
                                + "date" + "=" + dateMillis + " AND "
                                + "type" + " != " + 3,
                        new String[] { body }, null);
        if (cursor != null) {
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns the text before the first tag, or an empty string when there is no tag; for example
     * "Hi#lbss#42#" gives "Hi". A null text throws.
     */
    public static String extractPrefix(String text) {
        // find signature
        int sigIdIdx = text.indexOf("#lbss#");
        return sigIdIdx < 0 ? "" : text.substring(0, sigIdIdx);
    }

    /**
     * @return the current time plus one hour, with seconds and milliseconds cleared
     */
    public static long nextHourMillis() {
        Calendar cal = Calendar.getInstance();
        // Adding to HOUR_OF_DAY rolls over into the next day when needed. Minutes are kept, so
        // 10:37:15.500 becomes 11:37:00.000.
        cal.add(Calendar.HOUR_OF_DAY, 1);// go to the next hour
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    public static Set<Long> getUpcomingDates(Context context) {
        // The window runs from this instant, inclusive, to local midnight. The HashSet merges
        // equal timestamps and drops the ascending order the query asked for.
        long todayNow = System.currentTimeMillis();
        long startOfTomorrow = startOfTomorrowMillis();
        Cursor cursor = context.getContentResolver()
                .query(MmsProviderContract.Messages.scheduledUri, new String[] { "date" },
                        "date" + ">=" + todayNow + " AND "
                        + "date" + " < " + startOfTomorrow,
                        null, "date" + " asc");
        Set<Long> result = new HashSet<Long>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        result.add(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public static Set<Long> getTodayDates(Context context) {
        // Same window as getUpcomingDates, but it starts at local midnight, so messages already
        // due earlier today are included.
        long startOfToday = startOfTodayMillis();
        long startOfTomorrow = startOfTomorrowMillis();
        Cursor cursor = context.getContentResolver()
                .query(MmsProviderContract.Messages.scheduledUri, new String[] { "date" }
                , "date" + ">=" + startOfToday + " AND " + "date" + " < " + startOfTomorrow, null, "date" + " asc");
        Set<Long> result = new HashSet<Long>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        result.add(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public static long startOfTodayMillis() {
        Calendar cal = Calendar.getInstance();
        // Clears the time fields of the current instant in the default zone, giving local midnight
        // of today.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    public static long startOfTomorrowMillis() {
        // Moves to the next calendar day, so days of 23 or 25 hours are handled.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startOfTodayMillis());
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    @SuppressLint("NewApi")
    public static boolean isAirplaneModeOn(Context context) {

        // Below API 17 the flag is read from Settings.System, otherwise from Settings.Global; a
        // missing setting counts as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return Settings.System
                        .getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) == 1;
            } catch (Settings.SettingNotFoundException e) {
                return false;
            }
        } else {
            try {
                return Settings.Global
                        .getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) == 1;
            } catch (Settings.SettingNotFoundException e) {
                return false;
            }
        }
    }

    public static boolean isValidLbssTag(String body) {
        if (TextUtils.isEmpty(body)) {
            return false;
        }

        // check signature id
        if (!body.contains("#lbss#")) {
            return false;
        }

        // Everything from the first tag onward, with every "#lbss#" and every "#" removed, must
        // parse as a long. "Hi#lbss#42#" leaves "42" and is valid, while "Hi#lbss#" leaves "" and
        // fails.
        int firstBracket = body.indexOf("#lbss#");
        String id = body.substring(firstBracket).replace("#lbss#", "").replace("#", "");
        try {
            Long.parseLong(id);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public static boolean isUpcoming(long dateMillis) {
        // Both bounds are strict, so a date equal to the current millisecond is not upcoming,
        // whereas getUpcomingDates includes it with >=.
        return dateMillis > System.currentTimeMillis() && dateMillis < startOfTomorrowMillis();
    }
}
