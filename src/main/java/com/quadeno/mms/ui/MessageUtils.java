package com.quadeno.mms.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.quadeno.mms.R;

import app.model.Conversation2;

/**
 * Dialog and text helpers of the compose screen: the discard-draft question and the message
 * details text.
 */
public class MessageUtils {

    /**
     * Asks whether to discard the draft; "yes" runs the listener, "no" only closes the dialog.
     */
    public static void confirmDiscardDraft(Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.discard)
                .setMessage(R.string.discard_message_reason)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * The details of the SMS at the cursor's row (a row of Messages.messageProjection): type, the
     * other party, the date, the size in kilobytes rounded up and a non-zero error code. The
     * other party is the row's own participant, so the conversation is not needed for it.
     */
    public static String getMessageDetails(Context context, Cursor cursor, int size, Conversation2 conversation) {
        StringBuilder details = new StringBuilder();
        details.append(context.getString(R.string.message_type_label))
                .append(context.getString(R.string.text_message));

        boolean incoming = cursor.getInt(cursor.getColumnIndex("type")) == 1;
        details.append('\n')
                .append(context.getString(incoming ? R.string.from_label : R.string.to_label))
                .append(cursor.getString(cursor.getColumnIndex("participant")));

        long date = cursor.getLong(cursor.getColumnIndex("date"));
        details.append('\n')
                .append(context.getString(incoming ? R.string.received_label : R.string.sent_label))
                .append(DateFormatter.formatMessageTime(context, date, true));

        details.append('\n')
                .append(context.getString(R.string.message_size_label))
                .append((size + 1023) / 1024)
                .append(context.getString(R.string.kilobyte));

        int errorCode = cursor.getInt(cursor.getColumnIndex("error_code"));
        if (errorCode != 0) {
            details.append('\n')
                    .append(context.getString(R.string.error_code_label))
                    .append(errorCode);
        }
        return details.toString();
    }
}
