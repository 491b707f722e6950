package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import java.io.Closeable;
import java.util.Calendar;

/**
 * Small shared helpers: quiet closing of streams and cursors, reading a cursor's column by name,
 * dialog dismissal, flag tests, dp conversion, date formatting and e-mail validation.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /** Closes a stream, cursor or channel, ignoring null and any failure. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /** The column's value at the cursor's row; 0 when the cursor has no such column or it is null. */
    public static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    /** The column's text at the cursor's row; null when the cursor has no such column. */
    public static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    /** Dismisses a dialog if it is showing, ignoring null and a window that is already gone. */
    public static void dismissQuietly(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /** Whether every bit of mask is set in flags. */
    public static boolean hasFlag(int flags, int mask) {
        return (flags & mask) == mask;
    }

    /** Density-independent pixels to pixels on this device's screen. */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Date and time of a timestamp in the user's locale and 12/24-hour setting. */
    public static String formatTimestamp(Context context, long timeMillis) {
        return DateUtils.formatDateTime(context, timeMillis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /** The locale's first day of the week as an index from 0 (Sunday) to 6 (Saturday). */
    public static int getFirstDayOfWeekIndex() {
        return Calendar.getInstance().getFirstDayOfWeek() - Calendar.SUNDAY;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
