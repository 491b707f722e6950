/*
 * Holds a backup time of day and a set of enabled weekdays, and renders them as styled text for
 * display. Day flags use indices 1 to 7, the same positions as the weekday names from
 * DateFormatSymbols. describeSchedule either joins the enabled names or, when every flag is set,
 * uses a single everyday label. It then appends the time and parses the built HTML with
 * Html.fromHtml.
 */
package app.backup;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.quadeno.mms.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;

public class BackupSchedule {

    private int hour;
    private int minute;
    /**
     * Eight slots so that indices 1 to 7 line up with DateFormatSymbols.getWeekdays(). Slot 0 is
     * not read by hasNoDaysSelected or by the weekday loop in describeSchedule.
     */
    private boolean[] dayFlags = new boolean[8];

    public BackupSchedule() {
        Arrays.fill(dayFlags, true);
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * Scans indices 1 to 7 only, so it returns true when all seven weekdays are off, whatever slot
     * 0 holds.
     */
    public boolean hasNoDaysSelected() {
        boolean firstChecked = dayFlags[1];
        for (int i = 2; i < dayFlags.length; i++) {
            firstChecked |= dayFlags[i];
        }
        return !firstChecked;
    }

    public boolean isDayEnabled(int day) {
        if (day < 0 || day >= dayFlags.length) {
            return false;
        }
        return dayFlags[day];
    }

    public void setDayEnabled(int day, boolean enabled) {
        if (day < 0 || day >= dayFlags.length) {
            return;
        }
        dayFlags[day] = enabled;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public Spanned describeSchedule(Context context) {
        boolean everyday = true;
        for (boolean dayFlag : dayFlags) {
            everyday = everyday && dayFlag;
            if (!everyday) {
                break;
            }
        }
        StringBuilder sb = new StringBuilder();

        if (everyday) {
            sb.append("<b>" + context.getString(R.string.everyday) + "</b>");
        } else {
            sb.append(context.getString(R.string.every) + " <b>");
            DateFormatSymbols symbols = new DateFormatSymbols(context.getResources().getConfiguration().locale);
            String[] dayNames = symbols.getWeekdays();
            boolean firstDay = true;
            for (int i = 1; i < 8; i++) {
                if (dayFlags[i]) {
                    if (firstDay) {
                        firstDay = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(dayNames[i]);
                }
            }
            sb.append("</b>");
        }
        sb.append(" " + context.getString(R.string.at) + " ");
        // Zero-pads both parts without range checks: hour 7, minute 5 gives 07:05.
        sb.append("<b>").append(String.format("%02d:%02d", hour, minute)).append("</b>");
        return Html.fromHtml(sb.toString());
    }
}
