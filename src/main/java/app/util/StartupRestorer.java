package app.util;

import android.content.Context;

import com.quadeno.mms.backup.sms.BackupStorage;

import app.task.ScheduledBackupTask;

/**
 * Registers again, at app start, the scheduled-backup alarm that an update or a force stop may
 * have cleared, as the boot receiver does after a reboot.
 */
public final class StartupRestorer {

    private StartupRestorer() {
    }

    public static void restore(Context context) {
        BackupStorage.SchedulePrefs prefs = BackupStorage.SchedulePrefs.getInstance(context);
        if (prefs.isScheduleOn()) {
            ScheduledBackupTask.scheduleBackup(context, prefs.getSchedule());
        }
    }
}
