/*
 * Turns SIM-full and SMS-rejected telephony broadcasts into user notifications, and forwards
 * message-status broadcasts to MessageStatusService. onReceive picks the path from the intent
 * action; both notification paths first require the device to be provisioned. The SIM-full
 * notification opens ManageSimMessages, while the rejected notification opens MainActivity and
 * chooses its text by the "result" extra. The two notifications use separate ids, so each replaces
 * only its own earlier copy.
 */
package com.quadeno.mms.transaction;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;

import com.quadeno.mms.R;
import com.quadeno.mms.ui.ManageSimMessages;
import com.quadeno.mms.ui.custom.MainActivity;

public class SimStateReceiver extends BroadcastReceiver {

    private void startMessageStatusService(Context context, Intent intent) {
        // The incoming intent is retargeted rather than copied, so its action and extras reach the
        // service unchanged.
        intent.setClass(context, MessageStatusService.class);
        context.startService(intent);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void notifySmsRejected(Context context, Intent intent) {
        ContentResolver cr = context.getContentResolver();
        // A missing setting reads as 0, so the notification is skipped unless the device reports
        // exactly 1.
        int provisioned = Settings.Secure.getInt(cr, Settings.Secure.DEVICE_PROVISIONED, 0);
        if (provisioned != 1) {
            // Device not provisioned
            return;
        }
        // Out-of-memory shows the SMS-full text; any other result, or none (-1),
        // shows the rejected text.
        boolean smsFull = (intent.getIntExtra("result", -1) == Telephony.Sms.Intents.RESULT_SMS_OUT_OF_MEMORY);

        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Create a pending intent that will bring up the conversation list if the SMS notification
        // is tapped.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with no flags lets Android return an existing matching PendingIntent
        // instead of creating a new one.
        PendingIntent pending = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        int titleId;
        int bodyId;
        int defaults;
        Notification n = new Notification();
        n.icon = R.drawable.stat_sys_no_sim;
        if (smsFull) {
            titleId = R.string.sms_full_title;
            bodyId = R.string.sms_full_body;
        } else {
            titleId = R.string.sms_rejected_title;
            bodyId = R.string.sms_rejected_body;
        }
        n.tickerText = context.getString(titleId);
        defaults = Notification.DEFAULT_ALL;
        n.defaults = defaults;

        // A fixed id means a second rejected-SMS event replaces the earlier notification instead
        // of stacking.
        final int NOTIFICATION_ID = 239;
        Notification.Builder noti = new Notification.Builder(context);
        n = noti
                .setContentIntent(pending)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(titleId))
                .setContentText((context.getString(bodyId)))
                .build();
        nm.notify(NOTIFICATION_ID, n);
    }

    public void notifySimFull(Context context, Intent intent) {
        ContentResolver cr = context.getContentResolver();
        // Same provisioning rule as notifySmsRejected: only a value of exactly 1 lets the
        // notification through.
        int provisioned = Settings.Secure.getInt(cr, Settings.Secure.DEVICE_PROVISIONED, 0);
        if (provisioned != 1) {
            // Device not provisioned
            return;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Create a pending intent that will bring up the manage sim messages if the no sim notification
        // is tapped.
        Intent notificationIntent = new Intent(context, ManageSimMessages.class);
        notificationIntent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is set because the activity is started from a notification outside any existing
        // task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pending = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Notification n = new Notification();
        n.icon = R.drawable.stat_sys_no_sim;
        n.tickerText = context.getString(R.string.sim_full_title);
        int defaults = Notification.DEFAULT_ALL;
        n.defaults = defaults;

        // This id differs from the rejected-SMS id 239, so a SIM-full notice and a rejected notice
        // can be shown at the same time.
        final int NOTIFICATION_ID = 234;
        Notification.Builder noti = new Notification.Builder(context);
        n = noti
                .setContentIntent(pending)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.sim_full_title))
                .setContentText((context.getString(R.string.sim_full_body)))
                .build();
        nm.notify(NOTIFICATION_ID, n);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparing with the constant on the left keeps a null action from throwing, and unknown
        // actions are ignored.
        if ("android.provider.Telephony.SIM_FULL".equals(action)) {
            notifySimFull(context, intent);
        } else if ("android.provider.Telephony.SMS_REJECTED".equals(action)) {
            notifySmsRejected(context, intent);
        } else if ("com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED".equals(action)) {
            startMessageStatusService(context, intent);
        }
    }
}
