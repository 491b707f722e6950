/*
 * Deletes the messages of a set of conversations on a background AsyncTask while a non-cancelable
 * progress dialog shows how many are done. The static start method only builds an instance, and
 * its constructor shows the dialog and executes the task at once, so callers never hold a
 * reference. Before the background work, the task calls the listener's onStart and sets the first
 * progress text. It then deletes each conversation's messages through the ContentResolver,
 * invalidates the recipients and publishes a running count. On completion it dismisses the dialog
 * and calls onDone.
 */
package com.quadeno.mms.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract.Conversations;
import com.quadeno.mms.view.MmsDialog;

import app.model.Conversation;
import app.model.Conversation2;

import java.util.Collection;

public class ConversationDeleter {
    /**
     * Read on the worker thread to drive the deletions and on the UI thread for its size in the
     * progress text.
     */
    private Collection<Long> conversationIds;
    /**
     * True removes every message; false keeps locked and scheduled messages through the where
     * clause built in doInBackground.
     */
    private boolean deleteAll;
    private MmsDialog progressDialog;
    private TextView progressText;
    private DeleteListener listener;
    private Activity activity;

    public interface DeleteListener {
        void onStart();

        void onDone();
    }

    private ConversationDeleter(Activity activity, Collection<Long> conversationIds, boolean deleteAll, DeleteListener listener) {
        this.activity = activity;
        this.conversationIds = conversationIds;
        this.deleteAll = deleteAll;
        this.listener = listener;
        progressDialog = new MmsDialog(this.activity);
        progressDialog.show();
        // Turning off cancel keeps the dialog up until onPostExecute dismisses it, so the user
        // waits for the whole batch.
        progressDialog.setCancelable(false);
        View view = View.inflate(this.activity, R.layout.progress_dialog, null);
        progressDialog.setContentView(view);
        progressText = (TextView) view.findViewById(R.id.tvProgress);

        // The running task refers to the outer fields, which keeps this otherwise unreferenced
        // instance alive until it finishes.
        new DeleteTask().execute();
    }

    public static void start(Activity activity, Collection<Long> conversationIds, boolean deleteAll, DeleteListener listener) {
        new ConversationDeleter(activity, conversationIds, deleteAll, listener);
    }

    private class DeleteTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ContentResolver resolver = activity.getContentResolver();

            int processedConversations = 0;
            // unless everything is deleted, locked and scheduled messages are kept
            String where = deleteAll ? null : "locked = 0 AND is_scheduled = 0";
            for (long id : conversationIds) {
                resolver.delete(Conversations.getMessagesUri(id), where, null);

                // When the lookup returns null, recipient invalidation is skipped but the deletion
                // above has already happened.
                Conversation2 c = Conversation2.get(MmsApp.getInstance(), id, false);
                if (c != null) {
                    for (Conversation temp : c.getRecipients()) {
                        temp.invalidate();
                    }
                }

                // Pre-increment publishes a count starting at 1: with 3 ids, the first finished
                // conversation shows 1 of 3.
                publishProgress(++processedConversations);
            }
            return null;
        }

        private void updateProgress(int processedConversations) {
            // A single conversation gets a fixed message rather than a counter; with 3 ids and 2
            // done, the format receives 2 and 3.
            if (conversationIds.size() == 1) {
                progressText.setText(R.string.deleting_conv);
            } else {
                progressText.setText(activity.getString(R.string.delete_conv_progress, processedConversations, conversationIds.size()));
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onStart();
            }
            // onPreExecute runs on the UI thread before doInBackground, so a batch of N starts at
            // 0 of N.
            updateProgress(0);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed before onDone so the listener runs with it already gone.
            progressDialog.dismiss();
            if (listener != null) {
                listener.onDone();
            }
            super.onPostExecute(result);
        }

    }
}
