/*
 * Reacts to system broadcasts by re-arming work. After boot, it schedules the backup task again,
 * but only when the saved schedule preference is on. When the Wi-Fi network state reports a
 * connected network, it starts WorkerService with the scheduled-work action. Connectivity-action
 * broadcasts are matched and then deliberately do nothing.
 */
package com.quadeno.mms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.quadeno.mms.backend.WorkerService;
import com.quadeno.mms.backup.sms.BackupStorage;

import app.task.ScheduledBackupTask;

public class SystemBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            handleBootCompleted(context, intent);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Connectivity changes are ignored.
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            handleWifiStateChanged(context, intent);
        }
    }

    private void handleBootCompleted(Context context, Intent intent) {
        // Alarms set before a reboot are gone after it, so the backup must be scheduled again
        // using the stored schedule.
        if (BackupStorage.SchedulePrefs.getInstance(context).isScheduleOn()) {
            ScheduledBackupTask.scheduleBackup(context, BackupStorage.SchedulePrefs.getInstance(context).getSchedule());
        }
    }

    private void handleWifiStateChanged(Context context, Intent intent) {
        // The extra may be absent; a null value counts as not connected, so no service is started.
        NetworkInfo itemNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        boolean isWifiConnected = itemNetworkInfo != null && itemNetworkInfo.isConnected();
        if (isWifiConnected) {
            context.startService(new Intent(context, WorkerService.class).setAction("WorkerService.ACTION_DO_SCHEDULED_WORK"));
        }
    }
}
