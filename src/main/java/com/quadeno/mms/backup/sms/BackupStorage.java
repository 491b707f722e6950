/*
 * Locates the external-storage folder that backups go into and keeps the automatic-backup settings
 * in the app's default shared preferences. getBackupDirectory throws an IOException when removable
 * external storage is not mounted; otherwise it returns a "LabanSms" folder under the storage
 * root, creating it if it is absent. SchedulePrefs is a process-wide singleton. Its getters fall
 * back to defaults when a key is missing, and each setter commits its own editor synchronously.
 */
package com.quadeno.mms.backup.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.quadeno.mms.R;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import app.backup.BackupSchedule;

public class BackupStorage {

  /**
   * Built-in (non-removable) storage is used without checking its state. Only removable storage
   * must report MEDIA_MOUNTED; otherwise the localized error message is thrown.
   */
  public static File getBackupDirectory(Context context) throws IOException {
    if (Environment.isExternalStorageRemovable()
        && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      throw new IOException(context.getString(R.string.err_external_storage_not_avail));
    }

    File backupDir = new File(Environment.getExternalStorageDirectory(), "LabanSms");

    if (!backupDir.exists()) {
      backupDir.mkdirs();
    }

    return backupDir;
  }

  public static class SchedulePrefs {

    /**
     * Created by the first getInstance call using that call's Context; the Context passed to later
     * calls is ignored.
     */
    private static SchedulePrefs instance;
    private SharedPreferences prefs;

    private SchedulePrefs(Context context) {
      prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The null check and the creation both run under the class lock, so concurrent first calls
     * build only one instance.
     */
    public static SchedulePrefs getInstance(Context context) {
      synchronized (SchedulePrefs.class) {
        if (instance == null) {
          instance = new SchedulePrefs(context);
        }
      }

      return instance;
    }

    /**
     * Returns 0 when no run has been recorded yet.
     */
    public long getLastScheduleRuntime() {
      return prefs.getLong("KEY_LAST_SCHEDULE_RUNTIME", 0);
    }

    /**
     * When keys are missing, the result is 00:00 with every weekday enabled. The key names must
     * match those written by setSchedule.
     */
    public BackupSchedule getSchedule() {
      BackupSchedule schedule = new BackupSchedule();
      schedule.setHour(prefs.getInt("KEY_SCHEDULE_HOUR", 0));
      schedule.setMinute(prefs.getInt("KEY_SCHEDULE_MINUTE", 0));
      schedule.setDayEnabled(Calendar.MONDAY,
          prefs.getBoolean("KEY_SCHEDULE_ON_MON", true));
      schedule.setDayEnabled(Calendar.TUESDAY,
          prefs.getBoolean("KEY_SCHEDULE_ON_TUE", true));
      schedule.setDayEnabled(Calendar.WEDNESDAY,
          prefs.getBoolean("KEY_SCHEDULE_ON_WED", true));
      schedule.setDayEnabled(Calendar.THURSDAY,
          prefs.getBoolean("KEY_SCHEDULE_ON_THU", true));
      schedule.setDayEnabled(Calendar.FRIDAY,
          prefs.getBoolean("KEY_SCHEDULE_ON_FRI", true));
      schedule.setDayEnabled(Calendar.SATURDAY,
          prefs.getBoolean("KEY_SCHEDULE_ON_SAT", true));
      schedule.setDayEnabled(Calendar.SUNDAY,
          prefs.getBoolean("KEY_SCHEDULE_ON_SUN", true));

      return schedule;
    }

    /**
     * Defaults to off until setScheduleOn has stored a value.
     */
    public boolean isScheduleOn() {
      return prefs.getBoolean("KEY_SCHEDULE_ON", false);
    }

    public void markScheduleSmsSent() {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("KEY_SCHEDULE_SMSES", true);
      editor.commit();
    }

    public void setLastScheduleRuntime(long time) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("KEY_LAST_SCHEDULE_RUNTIME", time);
      editor.commit();
    }

    /**
     * markScheduleSmsSent commits its own editor first, so KEY_SCHEDULE_SMSES is written before
     * KEY_SCHEDULE_ON, in a separate commit.
     */
    public void setScheduleOn(boolean value) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("KEY_SCHEDULE_ON", value);
      markScheduleSmsSent();
      editor.commit();
    }

    /**
     * Writes the same keys that getSchedule reads, so a round trip keeps the hour, the minute and
     * all seven day flags, all stored in one commit.
     */
    public void setSchedule(BackupSchedule schedule) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("KEY_SCHEDULE_HOUR", schedule.getHour());
      editor.putInt("KEY_SCHEDULE_MINUTE", schedule.getMinute());
      editor.putBoolean("KEY_SCHEDULE_ON_MON", schedule.isDayEnabled(Calendar.MONDAY));
      editor.putBoolean("KEY_SCHEDULE_ON_TUE",
          schedule.isDayEnabled(Calendar.TUESDAY));
      editor.putBoolean("KEY_SCHEDULE_ON_WED",
          schedule.isDayEnabled(Calendar.WEDNESDAY));
      editor.putBoolean("KEY_SCHEDULE_ON_THU",
          schedule.isDayEnabled(Calendar.THURSDAY));
      editor.putBoolean("KEY_SCHEDULE_ON_FRI", schedule.isDayEnabled(Calendar.FRIDAY));
      editor.putBoolean("KEY_SCHEDULE_ON_SAT",
          schedule.isDayEnabled(Calendar.SATURDAY));
      editor.putBoolean("KEY_SCHEDULE_ON_SUN", schedule.isDayEnabled(Calendar.SUNDAY));
      editor.commit();
    }

    public void setUploadBackupToCloud(boolean value) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("KEY_UPLOAD_BACKUP_TO_CLOUD", value);
      editor.commit();
    }
  }
}
