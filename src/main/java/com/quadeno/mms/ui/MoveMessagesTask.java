/*
 * Moves all messages with one phone number into the app's private store, behind a modal progress
 * dialog that cannot be cancelled. start shows the dialog, and the private constructor fills it
 * with a progress view and starts the background task straight away. The task finds the
 * conversation whose participants match the normalized number. It deletes each of that
 * conversation's messages from the system SMS provider by id, reporting progress as it goes. It
 * then flags the app's own rows as private and detaches them from the SMS ids and thread. It
 * always ends by adding the number to the private addresses, then dismisses the dialog and calls
 * the listener on the UI thread.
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
import com.quadeno.mms.ui.MessageMover.MoveListener;
import com.quadeno.mms.view.MmsDialog;

import model.MessageRecord;
import telephony.SmsContract;
import app.util.IoUtils;

public class MoveMessagesTask {
	private MmsDialog dialog;
	private MoveListener callback;
	private String phoneNumber;
	private android.content.Context context;
	private TextView progressText;

	private MoveMessagesTask(Activity activity, MmsDialog dialog, String phoneNumber,
							 MoveListener callback) {
		this.dialog = dialog;
		this.callback = callback;
		this.phoneNumber = phoneNumber;
		context = activity.getApplicationContext();

		View content = View.inflate(activity, R.layout.progress_dialog, null);
		this.dialog.setCustomView(content);
		progressText = (TextView) content.findViewById(R.id.tvProgress);

		this.dialog.setCancelable(false);
		new MoveTask().execute();
	}

	public static void start(Activity activity, String phoneNumber, MoveListener listener) {
		MmsDialog dialog = new MmsDialog(activity);
		dialog.show();

		new MoveMessagesTask(activity, dialog, phoneNumber, listener);
	}

	private class MoveTask extends AsyncTask<Void, Integer, Void> {
		private int movedCount;

		@Override
		protected Void doInBackground(Void... params) {
			final ContentResolver resolver = context.getContentResolver();
			// Stays 0 when no conversation matches. The check below treats any value below 1 as
			// "not found".
			long threadId = 0;
			Cursor cursor = resolver.query(Conversations.conversationsUri, new String[] {
					"_id"
			}, "participants = ?",
					new String[] {
							StringUtils.processVietnamesePhoneNumber(phoneNumber)
					}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					threadId = cursor.getLong(0);
				}
				cursor.close();
			}

			// With no conversation, the number is only registered as private and no messages are
			// touched.
			if (threadId < 1) {
				PrivateAddresses.addAddress(context, phoneNumber);
				return null;
			}

			Cursor messageCursor = resolver.query(Conversations.getMessagesUri(threadId),
					Messages.messageProjection, null, null, "date DESC");
			if (messageCursor != null && messageCursor.moveToFirst()) {
				// The total used in the progress text. It stays 0 when the conversation has no
				// messages.
				movedCount = messageCursor.getCount();

				try {
					// Shows "0 of N" before the first deletion.
					publishProgress(0);
					int count = 0;
					do {
						MessageRecord record = new MessageRecord(messageCursor);
						// Deletes the copy held by the system SMS provider, using the id from the
						// app's message record.
						resolver.delete(SmsContract.CONTENT_URI,
								"_id=" + record.getId(), null);
						publishProgress(++count);
					} while (messageCursor.moveToNext());
				} finally {
					messageCursor.close();
				}
			}

			// Marks every message of the conversation as private and clears its link to an SMS id.
			// This runs even when no messages were found.
			ContentValues values = new ContentValues();
			values.put("sms_msg_id", 0);
			values.put("is_private", 1);
			resolver.update(Messages.contentUri, values,
					"conversation_id = " + threadId, null);

			values = new ContentValues();
			// Moves the conversation to folder 3 and unlinks it from its SMS thread.
			values.put("folder", 3);
			values.put("sms_thread_id", 0);
			resolver.update(Conversations.getConversationUri(threadId), values, null, null);


			PrivateAddresses.addAddress(context, phoneNumber);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int index = values[0];
			// Shows progress as a count against the total. For example, after the second of 5
			// deletions the text is filled with 2 and 5.
			progressText.setText(context.getString(R.string.moving_msg_progress, index, movedCount));
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			IoUtils.dismissQuietly(dialog);
			if (callback != null) {
				callback.onDone();
			}
		}
	}
}
