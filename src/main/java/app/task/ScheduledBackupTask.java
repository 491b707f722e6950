/*
 * Schedules, cancels and runs the daily automatic backup. scheduleAt computes the delay to the
 * next occurrence of the given hour and minute and sets a repeating daily wake-up alarm that
 * starts ScheduledBackupService. cancelBackup builds a matching PendingIntent to remove that
 * alarm. As a background task, doInBackground gathers messages chosen by flags plus all private
 * addresses into one BackupBundle. It writes the bundle to each given BackupStore in turn and
 * records the sync time after a full backup.
 */
package app.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quadeno.mms.R;
import com.quadeno.mms.backup.sms.ScheduledBackupService;
import com.quadeno.mms.providers.MmsProviderContract;

import app.backup.BackupBundle;
import app.backup.BackupSchedule;
import app.backup.BackupStore;
import app.backup.MessageDao;
import app.backup4.SmsBackupStorage;
import app.util.IoUtils;
import app.prefs.PrefUtils;

import java.util.Calendar;
import java.util.List;

public class ScheduledBackupTask extends ErrorAwareTask<BackupStore, String, Void> {

    private final Context context;
    private final int flags;
    /**
     * Only set by the three-argument constructor; with the two-argument one it stays null and the
     * thread-id query returns an empty list.
     */
    private List<String> threadIds;

    public ScheduledBackupTask(Context context, int flags) {
        this.context = context;
        this.flags = flags;
    }

    /**
     * Works on time of day in milliseconds. At 22:30:00.000 a target of 07:15 is already past, so
     * the result is 25200000 + 86400000 + 900000 - 81000000 = 31500000 ms, which is 8 h 45 min.
     * The same hour and minute gives 0 even when seconds have passed.
     */
    private static long computeDelayMillis(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();

        final int now_hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int now_minute = calendar.get(Calendar.MINUTE);
        final int now_second = calendar.get(Calendar.SECOND);
        final int now_millisecond = calendar.get(Calendar.MILLISECOND);

        long now = (now_hour * 3600000L) + (now_minute * 60000L) + (now_second * 1000L) + now_millisecond;

        if (hour == now_hour && minute == now_minute) {
            return 0L;

        } else if (hour > now_hour || (hour == now_hour && minute > now_minute)) {
            return (hour * 3600000L) + (minute * 60000L) - now;

        } else {
            return (hour * 3600000L) + AlarmManager.INTERVAL_DAY + (minute * 60000L) - now;
        }
    }

    /**
     * Uses the same action and request code 0 as cancelBackup, so both produce a matching
     * PendingIntent, and cancelling it first leaves a single alarm. From API 19 on, setRepeating
     * alarms are inexact, so the daily run may drift.
     */
    public static void scheduleAt(Context context, int hour, int minute) {
        if (context == null) {
            return;
        }

        logMessage("Create schedule backup at: " + hour + "h" + minute + "'");

        Intent intent = new Intent(context, ScheduledBackupService.class);
        intent.setAction("com.labansms.backup.ACTION_SCHEDULE_BACKUP");

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        final long now = System.currentTimeMillis();
        final long millisecondsFromNow = computeDelayMillis(hour, minute);
        final long firstTime = now + millisecondsFromNow;

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Registers the application for automatic SMS backups.
     * <p/>
     * This method schedules an alarm to trigger the {@link ScheduledBackupService} at
     * the specified time.
     *
     * @param context The context to use for accessing system services.
     */
    public static void scheduleBackup(Context context, BackupSchedule backupSchedule) {
        if (context == null || backupSchedule == null) {
            return;
        }

        scheduleAt(context, backupSchedule.getHour(), backupSchedule.getMinute());
    }

    /**
     * Unlike scheduleAt, this does not check for a null context.
     */
    public static void cancelBackup(Context context) {
        Intent intent = new Intent(context, ScheduledBackupService.class);
        intent.setAction("com.labansms.backup.ACTION_SCHEDULE_BACKUP");

        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    protected Void doInBackground(BackupStore... params) {
        BackupBundle backupData = new BackupBundle();

        publishProgress(context.getString(R.string.fetching_messages));

        // Flag 2 adds every message and flag 5 adds those of threadIds. The two checks are
        // independent, so both lists go into the bundle when both pass.
        if (IoUtils.hasFlag(flags, 2)) {
            backupData.addMessages(MessageDao.getAllMessages(context));
        }

        if (IoUtils.hasFlag(flags, 5)) {
            backupData.addMessages(MessageDao.getMessagesByThreadIds(context, threadIds));
        }

        // Private addresses are always added, but they alone never make a backup, because the
        // empty check below looks only at messages.
        backupData.addPrivates(MmsProviderContract.PrivateAddresses.getAllAddresses(context));

        // Stop backup on a null or empty message list
        if (backupData.getMessages() == null || backupData.getMessages().isEmpty()) {
            logMessage("BackupSchedule - Stop backup because of empty message list.");

            // Notify error
            setError(new Throwable("Empty inbox - stop backing up."));
            return null;
        }

        try {
            // Stores are written in order, and a null store is skipped. The first failure skips
            // the remaining stores and the sync timestamp.
            for (BackupStore s : params) {
                if (s != null) {
                    if (s instanceof SmsBackupStorage) {
                        publishProgress(context.getString(R.string.backing_up_data));
                    } else {
                        publishProgress(context.getString(R.string.backing_up_data_to_cloud));
                    }

                    s.create(backupData);
                }
            }
        } catch (Throwable e) {
            setError(e);
            return null;
        }

        long syncTs = System.currentTimeMillis();
        // The last sync time is stored only under flag 2, not when only flag 5 holds.
        if (IoUtils.hasFlag(flags, 2)) {
            PrefUtils.putLong(context, "KEY_LAST_SYNC_MESSAGE", syncTs);
        }
        return null;
    }

    public Context getContext() {
        return context;
    }

    public boolean isContextMissing() {
        return getContext() == null;
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onSuccess(Void result) {
    }

    public ScheduledBackupTask(Context context, int flags, List<String> threadIds) {
        this.context = context;
        this.flags = flags;
        this.threadIds = threadIds;
    }

    private static void logMessage(String message) {
    }
}
