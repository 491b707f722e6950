/*
 * Shows a modal date-and-time chooser whose five number pickers write into the year, month, day,
 * hour and minute fields, and onValueChange recombines these into scheduledTime. A static
 * currentDialog keeps one picker dialog reachable: show dismisses the previous one before creating
 * the next. refreshWarning enables the OK button only while the chosen time lies in the future,
 * and the OK handler hands scheduledTime to a TimeSelectionListener. The constructor builds the
 * view and seeds the pickers, so the dialog must exist before construction, because seeding
 * already toggles its OK button.
 */
package app.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quadeno.mms.R;
import com.quadeno.mms.view.MmsDialog;

import app.logging.ActionLogger;

import app.util.IoUtils;
import app.util.MessageUtil;

import java.util.Calendar;

public class DateTimePicker implements NumberPicker.OnValueChangeListener {
    /**
     * Shared by every show call; dismissCurrent and the dialog's own button handlers all act on
     * whichever dialog was shown last.
     */
    private static MmsDialog currentDialog;
    protected View view;
    protected MmsDialog dialog;
    protected NumberPicker yearPicker;
    protected NumberPicker monthPicker;
    protected NumberPicker dayPicker;
    protected NumberPicker hourPicker;
    protected NumberPicker minutePicker;
    protected EditText contentField;
    protected TextView warningView;

    protected int year;
    protected int month;
    protected int day;
    protected int hour;
    protected int minute;
    /**
     * Epoch milliseconds of the current selection, and the value handed to the listener on OK.
     */
    protected long scheduledTime;
    protected Context appContext;

    protected DateTimePicker(Activity activity, MmsDialog dialog, long scheduledTime) {
        this.dialog = dialog;
        view = activity.getLayoutInflater().inflate(R.layout.dialog_schedule_datetime_picker, null);
        yearPicker = (NumberPicker) view.findViewById(R.id.numPkrYear);
        monthPicker = (NumberPicker) view.findViewById(R.id.numPkrMonth);
        dayPicker = (NumberPicker) view.findViewById(R.id.numPkrDayOfMonth);
        hourPicker = (NumberPicker) view.findViewById(R.id.numPkrHour);
        minutePicker = (NumberPicker) view.findViewById(R.id.numPkrMin);

        contentField = (EditText) view.findViewById(R.id.edt_text_content);
        warningView = (TextView) view.findViewById(R.id.tvWarning);

        // Must be stored before initPickers, which reads it and may replace a non-positive value.
        this.scheduledTime = scheduledTime;

        initPickers(activity);

        // Every picker reports to onValueChange, which tells them apart by object identity.
        yearPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangedListener(this);
        dayPicker.setOnValueChangedListener(this);
        hourPicker.setOnValueChangedListener(this);
        minutePicker.setOnValueChangedListener(this);

        appContext = activity.getApplicationContext();
    }

    public static void dismissCurrent() {
        IoUtils.dismissQuietly(currentDialog);
    }

    public static void show(final Activity activity,
                            final TimeSelectionListener listener, long inputTime) {
        // Any earlier picker dialog is closed before currentDialog is replaced, so only the newest
        // one stays reachable.
        dismissCurrent();

        currentDialog = new MmsDialog(activity);
        currentDialog.show();
        final DateTimePicker picker = new DateTimePicker(activity, currentDialog, inputTime);
        currentDialog.setCustomView(picker.view);
        currentDialog.setCancelText(android.R.string.cancel);
        currentDialog.setOkText(R.string.done);
        currentDialog.setTitleText(R.string.pick_time_sms);
        currentDialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IoUtils.dismissQuietly(currentDialog);
                if (listener != null) {
                    listener.onTimeSelected(picker.scheduledTime);
                }
                ActionLogger.log(activity, "1050306");
            }
        });
        currentDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IoUtils.dismissQuietly(currentDialog);
                ActionLogger.log(activity, "1050307");
            }
        });
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Forwarded on any dismissal of this dialog, so a listener may receive onDismiss
                // in addition to onTimeSelected.
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    protected void refreshWarning() {
        // A time equal to the current instant counts as past, so OK stays disabled until the
        // selection is strictly later.
        if (scheduledTime > System.currentTimeMillis()) {
            setTimeWarning(false);
        } else {
            setTimeWarning(true);
        }
    }

    protected void initPickers(Context context) {
        final Calendar c = Calendar.getInstance();
        // Zero or a negative value means no time was chosen yet, and the next hour from
        // MessageUtil is used instead.
        if (scheduledTime <= 0) {
            scheduledTime = MessageUtil.nextHourMillis();
        }
        c.setTimeInMillis(scheduledTime);

        final Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        year = c.get(Calendar.YEAR);
        // The lower bound drops to the scheduled year when that year is in the past, so an old
        // time can still be shown. The upper bound is twenty years ahead, e.g. current year Y and
        // scheduled year Y-1 give a range of Y-1 to Y+20.
        int minY = currentYear;
        if (minY > year) {
            minY = year;
        }

        yearPicker.setMinValue(minY);
        yearPicker.setMaxValue(currentYear + 20);
        yearPicker.setValue(year);

        // months are zero-based
        month = c.get(Calendar.MONTH);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        // The months array supplies the labels shown for indices 0 to 11.
        String[] values = context.getResources().getStringArray(R.array.months);
        monthPicker.setDisplayedValues(values);
        monthPicker.setValue(month);

        //day
        day = c.get(Calendar.DAY_OF_MONTH);
        dayPicker.setMinValue(1);
        // The range stays 1 to 31 whatever month is selected.
        dayPicker.setMaxValue(31);
        dayPicker.setValue(day);

        //hour
        hour = c.get(Calendar.HOUR_OF_DAY);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);

        hourPicker.setValue(hour);

        //min
        minute = c.get(Calendar.MINUTE);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(minute);

        // Sets the initial warning and OK state for the seeded time.
        refreshWarning();
    }

    protected void setTimeWarning(boolean isWarning) {
        if (isWarning) {
            warningView.setVisibility(View.VISIBLE);
            warningView.setText(R.string.schedule_time_warning);
            // OK is disabled while the warning shows, so a past time cannot be confirmed.
            dialog.setOkEnabled(false);
        } else {
            warningView.setVisibility(View.GONE);
            dialog.setOkEnabled(true);
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (picker == yearPicker) {
            year = newVal;
            // Logging happens only while the content field is hidden, which is the plain picker;
            // the subclass makes the field visible.
            if (contentField.getVisibility() == View.GONE) {
                ActionLogger.log(appContext, "1050305");
            }
        } else if (picker == monthPicker) {
            month = newVal;
            if (contentField.getVisibility() == View.GONE) {
                ActionLogger.log(appContext, "1050304");
            }
        } else if (picker == dayPicker) {
            day = newVal;
            if (contentField.getVisibility() == View.GONE) {
                ActionLogger.log(appContext, "1050303");
            }
        } else if (picker == hourPicker) {
            hour = newVal;
            if (contentField.getVisibility() == View.GONE) {
                ActionLogger.log(appContext, "1050301");
            }
        } else if (picker == minutePicker) {
            minute = newVal;
            if (contentField.getVisibility() == View.GONE) {
                ActionLogger.log(appContext, "1050302");
            }
        }

        // Starts from the current moment and then overwrites every date and time field below, so
        // only the picker values decide the result.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so the time falls exactly on the chosen minute, e.g.
        // picking 14:30 yields 14:30:00.000.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        scheduledTime = c.getTimeInMillis();

        // Re-evaluated on every change, so moving any picker can enable or disable OK.
        refreshWarning();
    }

    /**
     * Receives the confirmed time in epoch milliseconds, and a separate notice when the dialog
     * goes away.
     */
    public interface TimeSelectionListener {
        void onTimeSelected(long time);

        void onDismiss();
    }
}
