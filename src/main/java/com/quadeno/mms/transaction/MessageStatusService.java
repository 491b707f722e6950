package com.quadeno.mms.transaction;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Handles the delivery report of a sent SMS (MESSAGE_STATUS_RECEIVED, passed on by
 * SimStateReceiver): the status that the report names is written to the message of the intent's
 * uri, and for a delivered one the delivery toast is shown through MessagingNotification.
 */
public class MessageStatusService extends IntentService {
    private static final String TAG = "MessageStatusService";

    public MessageStatusService() {
        super(MessageStatusService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !SmsReceiver.ACTION_MESSAGE_STATUS_RECEIVED.equals(intent.getAction())) {
            return;
        }
        Uri messageUri = intent.getData();
        byte[] pdu = intent.getByteArrayExtra("pdu");
        String format = intent.getStringExtra("format");
        if (messageUri == null || pdu == null) {
            return;
        }

        SmsMessage message = SmsMessage.createFromPdu(pdu, format);
        if (message == null) {
            Log.w(TAG, "Unreadable delivery report for " + messageUri);
            return;
        }
        boolean isStatusReport = message.isStatusReportMessage();
        if (isStatusReport) {
            // 0 delivered, 32 and up still pending, 64 and up failed
            ContentValues values = new ContentValues(1);
            values.put("status", message.getStatus());
            SqliteWrapper.update(this, getContentResolver(), messageUri, values, null, null);
        }
        MessagingNotification.updateNotifications(this, -2L, isStatusReport && message.getStatus() == 0);
    }
}
