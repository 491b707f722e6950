package com.quadeno.mms.transaction;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.callsmsblocker.SpamList;
import com.quadeno.mms.providers.MmsProviderContract;

import app.model.SpamThread;
import app.spam.SpamNotifier;
import app.telephony.SimHelperBase;
import app.telephony.SmsSimManager;

import java.util.ArrayList;

/**
 * Sends the queued messages of the app's store when it receives SEND_MESSAGE, and stores the SMS
 * that PrivilegedSmsReceiver hands on: in the inbox, or in the spam store when it was blocked or
 * judged spam.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsReceiver";

    public static final String ACTION_SEND_MESSAGE = "com.android.mms.transaction.SEND_MESSAGE";

    /** The delivery report of a sent message goes to SimStateReceiver under this action. */
    public static final String ACTION_MESSAGE_STATUS_RECEIVED =
            "com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

    private static final String[] QUEUED_PROJECTION = {
            "_id", "participant", "body", "sim_slot", "is_scheduled"
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        handleReceivedSms(context, intent, false, false, false);
    }

    /**
     * The common handling of both receivers. privileged is true when the intent came through
     * PrivilegedSmsReceiver, the receiver that the system delivers SMS to; an incoming SMS that
     * reaches this class any other way is ignored.
     */
    protected void handleReceivedSms(Context context, Intent intent, boolean privileged,
                                     boolean isBlocked, boolean isSpam) {
        String action = intent.getAction();
        if (ACTION_SEND_MESSAGE.equals(action)) {
            sendQueuedMessages(context);
        } else if (privileged && (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)
                || Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action))) {
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages == null || messages.length == 0 || messages[0] == null) {
                return;
            }
            if (isBlocked || isSpam) {
                storeSpam(context, intent, messages);
            } else {
                storeInbox(context, intent, messages);
            }
        }
    }

    /** The body of a message that arrived in several parts. */
    private static String getBody(SmsMessage[] messages) {
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getDisplayMessageBody() != null) {
                body.append(message.getDisplayMessageBody());
            }
        }
        return body.toString();
    }

    /**
     * Stores the SMS in the inbox of the app's store. The provider puts a message from a private
     * number into the private box, and copies the others into the system store.
     */
    private void storeInbox(Context context, Intent intent, SmsMessage[] messages) {
        SmsMessage sms = messages[0];
        ContentValues values = new ContentValues();
        values.put("participant", sms.getDisplayOriginatingAddress());
        values.put("body", getBody(messages));
        values.put("date", System.currentTimeMillis());
        values.put("date_sent", sms.getTimestampMillis());
        values.put("protocol", sms.getProtocolIdentifier());
        values.put("read", 0);
        values.put("seen", 0);
        values.put("reply_path_present", sms.isReplyPathPresent() ? 1 : 0);
        values.put("service_center", sms.getServiceCenterAddress());
        SmsSimManager simManager = SmsSimManager.getInstance(context);
        if (simManager.isMultiSim()) {
            values.put("sim_slot", simManager.getSimHelper().getSlotFromIntent(intent));
        }

        Uri uri = SqliteWrapper.insert(context, context.getContentResolver(),
                MmsProviderContract.Messages.inboxUri, values);
        if (uri == null) {
            Log.e(TAG, "Failed to store the received message");
            return;
        }
        long threadId = MessagingNotification.getThreadIdForUri(context, uri);
        MessagingNotification.updateNotifications(context, threadId, false);
    }

    /** Stores a blocked or spam SMS in the spam store and updates the spam notification. */
    private void storeSpam(Context context, Intent intent, SmsMessage[] messages) {
        String address = messages[0].getDisplayOriginatingAddress();
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", getBody(messages));
        values.put("date", System.currentTimeMillis());
        values.put("read", 0);
        SmsSimManager simManager = SmsSimManager.getInstance(context);
        if (simManager.isMultiSim()) {
            SimHelperBase simHelper = simManager.getSimHelper();
            int slot = simHelper.getSlotFromIntent(intent);
            values.put("sim_id", slot);
            String imsi = simHelper.getSimImsi(slot);
            if (imsi != null) {
                values.put("imsi", imsi);
            }
        }

        ContentResolver cr = context.getContentResolver();
        SpamList.insertMessage(cr, values);
        long tid = SpamThread.getIdByAddress(cr, address);
        SpamNotifier.update(context, tid);
    }

    /**
     * Sends every queued (type 6) message of the app's store, oldest first. A message that is
     * handed to the radio becomes sent (type 2, no longer scheduled); one that cannot be handed
     * over becomes failed (type 5).
     */
    private void sendQueuedMessages(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = SqliteWrapper.query(context, resolver, MmsProviderContract.Messages.queuedUri,
                QUEUED_PROJECTION, null, null, "date ASC");
        if (cursor == null) {
            return;
        }
        boolean failedNow = false;
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String address = cursor.getString(1);
                String body = cursor.getString(2);
                int simSlot = cursor.isNull(3) ? -1 : cursor.getInt(3);
                boolean scheduled = cursor.getInt(4) > 0;
                Uri uri = MmsProviderContract.Messages.getMessageUri(id);

                boolean sent = sendSms(context, uri, address, body, simSlot);
                if (sent) {
                    // One update, so that the provider copies a scheduled message into the system
                    // store once. 32: a delivery report is pending.
                    ContentValues values = new ContentValues(5);
                    values.put("type", 2);
                    values.put("is_scheduled", 0);
                    values.put("read", 1);
                    values.put("error_code", 0);
                    values.put("status", 32);
                    SqliteWrapper.update(context, resolver, uri, values, null, null);
                } else {
                    MmsProviderContract.Messages.updateMessageTypeAndError(context, uri, 5, 1);
                    if (!scheduled) {
                        failedNow = true;
                    }
                }
                // Counts towards the scheduled-send notification while ScheduleSmsService has a
                // pending count; otherwise it is ignored.
                MessagingNotification.queueNewMessage(context, uri, sent);
            }
        } finally {
            cursor.close();
        }
        if (failedNow) {
            MessagingNotification.notifySendFailedAlertWithSound(context, true);
        }
    }

    /**
     * Hands one message to SmsManager, in several parts when it is too long for one SMS, on the
     * message's SIM when the device has several. The last part asks for a delivery report.
     */
    private boolean sendSms(Context context, Uri uri, String address, String body, int simSlot) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        if (body == null) {
            body = "";
        }
        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts;
            // calculateLength()[0] is the number of SMS that the text takes
            if (SmsMessage.calculateLength(body, false)[0] > 1) {
                parts = smsManager.divideMessage(body);
            } else {
                parts = new ArrayList<>();
                parts.add(body);
            }
            ArrayList<PendingIntent> deliveryIntents = new ArrayList<>(parts.size());
            for (int i = 0; i < parts.size(); i++) {
                deliveryIntents.add(i == parts.size() - 1 ? getDeliveryIntent(context, uri) : null);
            }

            SmsSimManager simManager = SmsSimManager.getInstance(context);
            if (simManager.isMultiSim() && simSlot >= 0) {
                simManager.getSimHelper().sendMultipartMessage(address, null, parts, null,
                        deliveryIntents, simSlot);
            } else if (parts.size() > 1) {
                smsManager.sendMultipartTextMessage(address, null, parts, null, deliveryIntents);
            } else {
                smsManager.sendTextMessage(address, null, parts.get(0), null, deliveryIntents.get(0));
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to send message " + uri, e);
            return false;
        }
    }

    private static PendingIntent getDeliveryIntent(Context context, Uri uri) {
        Intent intent = new Intent(ACTION_MESSAGE_STATUS_RECEIVED, uri, context, SimStateReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
