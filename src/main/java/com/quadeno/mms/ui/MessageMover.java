/*
 * Moves the private conversation for one phone number back into the regular SMS store, on a
 * background AsyncTask behind a non-cancelable progress dialog. start shows the dialog first and
 * hands it to the constructor, which sets a custom view and launches the task. The task finds the
 * conversation by the processed number and copies each message into the SMS table under one thread
 * for that number. It marks each message as not private, sets the conversation's folder to 0 with
 * a link to that thread, then removes the number from the private addresses. When no conversation
 * matches, only the address is removed; afterwards the dialog is dismissed and the listener
 * called.
 */
package com.quadeno.mms.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.quadeno.callsmsblocker.util.StringUtils;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract.Conversations;
import com.quadeno.mms.providers.MmsProviderContract.Messages;
import com.quadeno.mms.providers.MmsProviderContract.PrivateAddresses;
import com.quadeno.mms.view.MmsDialog;

import app.util.IoUtils;
import app.util.SmsUtils;

import telephony.SmsThreadUris;
import model.MessageRecord;

public class MessageMover {
    private Context context;
    private String phoneNumber;
    private MmsDialog progressDialog;
    private TextView progressText;
    private MoveListener listener;

    public interface MoveListener {
        void onDone();
    }

    private MessageMover(Activity activity, MmsDialog progressDialog, String phoneNumber, MoveListener listener) {
        this.progressDialog = progressDialog;
        this.listener = listener;
        this.phoneNumber = phoneNumber;

        // The task uses the application context for resolver calls and string formatting.
        context = activity.getApplicationContext();

        View view = View.inflate(activity, R.layout.progress_dialog, null);
        progressDialog.setCustomView(view);
        progressDialog.setCancelable(false);
        progressText = (TextView) view.findViewById(R.id.tvProgress);

        new MoveTask().execute();
    }

    public static void start(Activity activity, String phoneNumber, MoveListener listener) {
        MmsDialog progressDialog = new MmsDialog(activity);
        progressDialog.show();

        new MessageMover(activity, progressDialog, phoneNumber, listener);
    }

    private class MoveTask extends AsyncTask<Void, Integer, Void> {
        private int messageCount;

        @Override
        protected Void doInBackground(Void... params) {
            ContentResolver resolver = context.getContentResolver();

            // Stays 0 when the cursor is null or empty, and the check below treats any id under 1
            // as no conversation.
            long conversationId = 0;
            // Matching uses the number after StringUtils.processVietnamesePhoneNumber, and only
            // the first matching row's id is kept.
            Cursor c = resolver.query(Conversations.conversationsUri, new String[]{"_id"}, "participants = ?",
                    new String[]{StringUtils.processVietnamesePhoneNumber(phoneNumber)}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    conversationId = c.getLong(0);
                }
                c.close();
            }

            if (conversationId < 1) {
                // no data, just remove phone number from private contacts
                PrivateAddresses.deleteAddress(context, phoneNumber);
                return null;
            } else {
                // Resolved once before the loop so every inserted SMS row goes into the same
                // thread.
                long threadId = SmsThreadUris.getOrCreateThreadId(context, phoneNumber);
                Cursor cursor = resolver.query(Conversations.getMessagesUri(conversationId), Messages.messageProjection, null,
                        null, "date ASC");

                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        // Stored in a field because onProgressUpdate on the UI thread reads it as
                        // the total.
                        messageCount = cursor.getCount();
                        int processedMessages = 0;
                        // Publishing 0 first shows 0 of N before any message is handled.
                        publishProgress(processedMessages);
                        do {
                            MessageRecord m = new MessageRecord(cursor);

                            // insert message to SMS table if it is not pending or error
                            long smsId = 0;
                            // Pending or failed messages skip the insert and keep smsId 0, yet
                            // still get the update below.
                            if (!m.isPending() && !m.isError()) {
                                smsId = SmsUtils.insertFromMessage(context, resolver, m, threadId);
                            }

                            // link the message to its SMS row and mark it as not private
                            ContentValues values = new ContentValues();
                            values.put("sms_msg_id", smsId);
                            values.put("is_private", 0);
                            resolver.update(Messages.getMessageUri(m.getMessageId()), values, null, null);

                            // With 5 messages the text goes from 0 of 5 through 5 of 5, one step
                            // per row.
                            publishProgress(++processedMessages);
                        } while (cursor.moveToNext());
                    } finally {
                        cursor.close();
                    }
                } else if (cursor != null) {
                    cursor.close();
                }

                ContentValues values = new ContentValues();

                values.put("folder", 0);
                values.put("sms_thread_id", threadId);
                // This runs even when the conversation had no messages, so an empty conversation
                // is also moved.
                resolver.update(Conversations.getConversationUri(conversationId), values, null, null);


                // The private address is removed only after all message and conversation updates.
                PrivateAddresses.deleteAddress(context, phoneNumber);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int processedMessages = values[0];
            // When there are no messages nothing is published, so this never runs and the dialog
            // keeps its initial empty text.
            progressText.setText(context.getString(R.string.moving_msg_progress, processedMessages, messageCount));
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed quietly before the listener is notified.
            IoUtils.dismissQuietly(progressDialog);
            if (listener != null) {
                listener.onDone();
            }
        }
    }
}
