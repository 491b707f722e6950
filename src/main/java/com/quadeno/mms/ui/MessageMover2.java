/*
 * Deletes a batch of SMS messages on a background task, then updates the app's own tables for
 * every conversation they belonged to, while a dialog that can't be cancelled shows progress.
 * start shows the dialog and builds the mover. The constructor inflates the progress layout and
 * launches the task. The task reads the caller's cursor row by row, deletes each message, and
 * closes the cursor when it ends. Back on the UI thread it refreshes the conversation list and
 * dismisses the dialog.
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

import app.model.Conversation2;

import model.MessageRecord;

import telephony.SmsContract;

import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract.Conversations;
import com.quadeno.mms.providers.MmsProviderContract.Messages;
import com.quadeno.mms.view.MmsDialog;

import java.util.HashSet;
import java.util.Set;

public class MessageMover2 {
	
	private Cursor cursor;
	private MmsDialog progressDialog;
	private TextView progressText;

	private Context context;

	private MessageMover2(Activity activity, MmsDialog dialog, Cursor cursor) {
		
		this.progressDialog = dialog; 
		this.cursor = cursor;
		this.context = activity.getApplicationContext();
		View root = View.inflate(activity, R.layout.progress_dialog, null);
		dialog.setCustomView(root);
		dialog.setCancelable(false);
	    
	    progressText = (TextView) root.findViewById(R.id.tvProgress);
	    // The task starts inside the constructor, so every field it reads is assigned above this
	    // line.
	    new MoveTask().execute();
	}
	
	public static void start(Activity activity, Cursor cursor) {
		
		MmsDialog dialog = new MmsDialog(activity);
		dialog.show();
		new MessageMover2(activity, dialog, cursor);
	}
	
	private class MoveTask extends AsyncTask<Void, Integer, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				ContentResolver cr = context.getContentResolver();
				MessageRecord mr;
				// A set, so a conversation holding many of the deleted messages is updated only
				// once in the loop below.
				Set<Long> threadIds = new HashSet<>();
				ContentValues values;
				int count = 0;
				
				// A do-while reads the current row before moving, so the cursor must already be on
				// its first row when passed in.
				do {
					mr = new MessageRecord(cursor);
					
					threadIds.add(mr.getConversationId());
					cr.delete(SmsContract.CONTENT_URI, "_id=" + mr.getId(), null);
					
					// Reports the running count against the cursor's total; with 10 rows the third
					// delete shows 3 of 10.
					publishProgress(++count, cursor.getCount());
					
				} while (cursor.moveToNext());
				
				// For each conversation, its messages get sms_msg_id 0 and is_private 1, and the
				// conversation gets folder 3 and sms_thread_id 0.
				for (long threadId : threadIds) {
					
					// update messages of this conversation
					values = new ContentValues();
					values.put("sms_msg_id", 0);
					values.put("is_private", 1);
					cr.update(Messages.contentUri, values, "conversation_id = " + threadId, null);

					// update this conversation
					values = new ContentValues();
					values.put("folder", 3);
					values.put("sms_thread_id", 0);
					cr.update(Conversations.getConversationUri(threadId), values, null, null);
				}
				
			} finally {
				
				// Runs even if a delete or update throws, so the cursor is always closed.
				cursor.close();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// Runs on the UI thread after the background work, which makes it the place to refresh
			// the list and close the dialog.
			Conversation2.refresh(MmsApp.getInstance());
			progressDialog.dismiss();
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
			int cur = values[0];
			int total = values[1];
			progressText.setText(context.getString(R.string.moving_msg_progress, cur, total));
			
			super.onProgressUpdate(values);
		}
	}
}
