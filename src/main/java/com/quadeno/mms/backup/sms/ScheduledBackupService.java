/*
 * Runs one scheduled local backup of all messages when started with the schedule-backup action on
 * a day the stored schedule enables, then stops itself. On success it records the finish time in
 * the schedule preferences. On error, a null intent, another action, a disabled day or unavailable
 * storage, it stops without recording a run.
 */
package com.quadeno.mms.backup.sms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.backup.BackupStore;
import app.backup4.SmsBackupStorage;
import app.task.ErrorAwareTask;
import app.task.ScheduledBackupTask;

import java.io.IOException;
import java.util.Calendar;

public class ScheduledBackupService extends Service {
    /**
     * Loaded once in onCreate; it supplies the enabled days and stores the last run time.
     */
    private BackupStorage.SchedulePrefs store;

    private static void logMessage(String str) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // no use binding
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        store = BackupStorage.SchedulePrefs.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent the service stops and returns START_NOT_STICKY, so the system does
        // not restart it.
        if (intent == null) {
            this.stopSelf();
            return Service.START_NOT_STICKY;
        }
        if ("com.labansms.backup.ACTION_SCHEDULE_BACKUP".equals(intent.getAction())) {
            logMessage("LabanSMS - Run backup schedule.");

            // create a calendar and get the information
            Calendar calendar = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday in the default time
            // zone, and the value is passed to isDayEnabled as it is.
            if (store.getSchedule().isDayEnabled(calendar.get(Calendar.DAY_OF_WEEK))) {
                // The code 2 matches the all-messages code that the backup screen uses.
                ErrorAwareTask<BackupStore, String, Void> task = new ScheduledBackupTask(this.getApplicationContext(), 2) {

                    @Override
                    public void onSuccess(Void v) {
                        store.setLastScheduleRuntime(System.currentTimeMillis());
                        ScheduledBackupService.this.stopSelf();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ScheduledBackupService.this.stopSelf();
                    }
                };
                BackupStore bs = null;
                try {
                    bs = new SmsBackupStorage(this);
                } catch (IOException ioException) {
                    bs = null;
                    logMessage("LabanSMS - Backup storage unavailable: " + ioException);
                    this.stopSelf();
                    return Service.START_NOT_STICKY;
                }
                task.start(new BackupStore[]{bs});
                // START_STICKY keeps the service eligible for restart while the task runs. A
                // restart after the service is killed arrives with a null intent, which the first
                // check turns into an immediate stop.
                return Service.START_STICKY;
            }
        }
        this.stopSelf();
        return Service.START_NOT_STICKY;
    }

}
