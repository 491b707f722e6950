/*
 * Shows a dialog where the user picks the weekdays and the time of day for a backup schedule. show
 * inflates the layout, builds the instance and wires OK and Cancel; the constructor labels and
 * checks one toggle per weekday and loads the time into the picker. onCheckedChanged writes day
 * toggles straight into the BackupSchedule passed in and disables OK when no day is left. The time
 * is copied from the picker only when OK is pressed, and then the same schedule object goes to the
 * listener.
 */
package com.quadeno.mms.backup.sms;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.view.MmsDialog;

import app.util.IoUtils;

import java.text.DateFormatSymbols;

import app.backup.BackupSchedule;

public class RecurrencePickerDialog implements CompoundButton.OnCheckedChangeListener {

  private BackupSchedule recurrence;
  private TimePicker timePicker;
  private Dialog dialog;

  private RecurrencePickerDialog(Activity context, Dialog dialog, BackupSchedule repeat, View v) {
    recurrence = repeat;
    this.dialog = dialog;
    DateFormatSymbols dfs = new DateFormatSymbols(context.getResources().getConfiguration().locale);
    // Indexed by Calendar day constants, 1 (SUNDAY) to 7 (SATURDAY); index 0 holds no day.
    String weekDays[] = dfs.getShortWeekdays();
    LinearLayout layoutWeeks = (LinearLayout) v.findViewById(R.id.weekGroup);
    LinearLayout layoutWeeks2 = (LinearLayout) v.findViewById(R.id.weekGroup2);
    int j;
    int numRow1 = 4;
    int numRow2 = 3;
    // fDay[j] is j + 1, turning the 0-based position j into the Calendar day constant used for
    // labels, tags and schedule lookups.
    int fDay[] = {
        1, 2, 3, 4, 5, 6, 7
    };

    // Sets the position the week starts from. For example, a value of 1 makes the first button
    // fDay[1] = 2 (Calendar.MONDAY), and the run later wraps from Saturday to Sunday.
    j = IoUtils.getFirstDayOfWeekIndex();

    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Width in dp. For example, 1080 px at density 2.625 is about 411 dp, which takes the two-row
    // branch.
    float dpWidth = metrics.widthPixels / metrics.density;

    // Wide screens put all seven days on the first row and hide the second row. Narrower screens
    // split the days 4 + 3, and the second row's fourth child is made invisible rather than gone,
    // so it still takes up space.
    if (dpWidth > 450f) {
      layoutWeeks2.setVisibility(View.GONE);
      layoutWeeks2.getChildAt(3).setVisibility(View.GONE);
      numRow1 = 7;
      numRow2 = 0;
    } else {
      layoutWeeks2.setVisibility(View.VISIBLE);
      layoutWeeks2.getChildAt(3).setVisibility(View.INVISIBLE);
    }

    // first row: up to seven days
    for (int i = 0; i < 7; i++) {
      // Buttons past the row's quota are hidden. j advances only for buttons that are shown, so
      // the two rows together cover each of the seven days exactly once.
      if (i >= numRow1) {
        layoutWeeks.getChildAt(i).setVisibility(View.GONE);
        continue;
      }
      ToggleButton tb1 = (ToggleButton) layoutWeeks.getChildAt(i);
      tb1.setTextOff(weekDays[fDay[j]]);
      tb1.setTextOn(weekDays[fDay[j]]);
      tb1.setTag(fDay[j]);
      tb1.setChecked(repeat.isDayEnabled(fDay[j]));
      tb1.setOnCheckedChangeListener(this);
      j++;
      // Wraps after Saturday's position, so a week that starts mid-week continues with Sunday.
      if (j >= 7) {
        j = 0;
      }
    }

    // second row: up to three days
    for (int i = 0; i < 3; i++) {
      if (i >= numRow2) {
        layoutWeeks2.getChildAt(i).setVisibility(View.GONE);
        continue;
      }
      ToggleButton tb1 = (ToggleButton) layoutWeeks2.getChildAt(i);
      tb1.setTextOff(weekDays[fDay[j]]);
      tb1.setTextOn(weekDays[fDay[j]]);
      tb1.setTag(fDay[j]);
      tb1.setChecked(repeat.isDayEnabled(fDay[j]));
      tb1.setOnCheckedChangeListener(this);
      j++;
      if (j >= 7) {
        j = 0;
      }
    }

    timePicker = (TimePicker) v.findViewById(R.id.timepicker);
    timePicker.setCurrentHour(recurrence.getHour());
    timePicker.setCurrentMinute(recurrence.getMinute());
  }

  /**
   * Called only from the OK handler, so turning the picker alone never changes the schedule's
   * time.
   */
  private void saveTime() {
    recurrence.setHour(timePicker.getCurrentHour());
    recurrence.setMinute(timePicker.getCurrentMinute());
  }

  public static void show(final Activity context, final BackupSchedule repeat,
      final OnRecurrencePickedListener listener) {
    LayoutInflater inflater = context.getLayoutInflater();
    final ScrollView v = (ScrollView) inflater.inflate(R.layout.dialog_recurrence_picker, null);
    final MmsDialog dialog = new MmsDialog(context);
    final RecurrencePickerDialog instance = new RecurrencePickerDialog(context, dialog, repeat, v);

    dialog.show();
    dialog.setCustomView(v);
    dialog.setTitleText(R.string.schedule);
    dialog.setContentLayout(context.getResources().getColor(R.color.color_backup_restore));
    dialog.setOkListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        instance.saveTime();
        // The listener receives the same object the caller passed in, which already carries the
        // day toggles.
        listener.onRecurrencePicked(instance.recurrence);
      }
    });

    dialog.setCancelListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dismissing does not undo day toggles already written into the caller's schedule.
        dialog.dismiss();
      }
    });

    // scroll the view to the top
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        // Runs from the Runnable posted to the main thread's queue, after show() has returned, so
        // the scroll applies to the content already set in the dialog.
        v.scrollTo(0, 0);
      }
    });
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The tag holds the Calendar day constant set in the constructor.
    int j = (Integer) buttonView.getTag();
    recurrence.setDayEnabled(j, isChecked);
    // With no day chosen, OK is disabled and drawn in the primary text color instead of the accent
    // color, so an empty schedule cannot be confirmed. Each branch looks the button up in the
    // dialog and changes it only if it was found.
    if (recurrence.hasNoDaysSelected()) {
      Button btOk = (Button) dialog.findViewById(R.id.btnOk);

      if (btOk != null) {
        btOk.setEnabled(false);
        btOk.setTextColor(MmsApp.getInstance().getResources()
            .getColor(R.color.text_color_primary));
      }
    } else {
      Button btOk = (Button) dialog.findViewById(R.id.btnOk);

      if (btOk != null) {
        btOk.setEnabled(true);
        btOk.setTextColor(MmsApp.getInstance().getResources()
            .getColor(R.color.color_backup_restore));
      }
    }
  }

  /**
   * Called with the edited schedule when OK is pressed; Cancel never calls it.
   */
  public interface OnRecurrencePickedListener {

    public void onRecurrencePicked(BackupSchedule repeat);
  }

}
