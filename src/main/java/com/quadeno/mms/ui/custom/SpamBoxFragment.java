/*
 * Shows blocked spam threads in a list and lets the user open, delete or move them back to the
 * regular inbox. Loading goes through SpamQueryHandler. showLoadingState queries the thread list
 * with token 1000. A non-empty result starts an unread-count query with token 1001, which sets the
 * activity's spam badge, and deletions use token 1002, whose completion reloads the list and
 * refreshes the badge. A long press starts a support action mode whose menu actions open
 * confirmation dialogs. Moving runs MoveToInboxTask in the background, kept in a static field so
 * that a later fragment instance can reattach its handler, listener and progress dialog in
 * onResume while the task runs.
 */
package com.quadeno.mms.ui.custom;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.SpamList;
import com.quadeno.callsmsblocker.Whitelist;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract.Conversations;
import com.quadeno.mms.providers.MmsProviderContract.Messages;
import com.quadeno.mms.providers.MmsProviderContract.PrivateAddresses;
import com.quadeno.mms.ui.ActionListener;
import com.quadeno.mms.ui.MessagingPreferenceFragment;
import com.quadeno.mms.ui.SelectionCallback;
import com.quadeno.mms.view.MmsDialog;
import com.quadeno.mms.view.SpamThreadListItemView;

import app.logging.ActionLogger;

import app.task.ErrorAwareTask;

import app.util.IoUtils;

import app.backupdialog.BackupLoadingDialog;

import app.spam.SpamNotifier;

import app.model.Conversation;
import app.model.SpamMessage;
import app.model.SpamThread;

import android.support.v7.view.ActionMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Must be attached to MainActivity, which onAttach enforces; the unchecked casts in
 * getMainActivity, showMoveProgress and refreshActivityState rely on that.
 */
public class SpamBoxFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SelectionCallback, ActionListener {
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, so isReady,
     * invalidateActionMode and onCancel use it to tell whether multi-select is active.
     */
    private ActionMode actionMode;
    private SpamThreadAdapter adapter;
    private ListView listView;
    private SpamQueryHandler queryHandler;
    /**
     * Holds the most recent dialog from showMoveProgress; each call replaces the reference, and
     * onRelease, onPause and MarkAllReadTask dismiss whichever one is current.
     */
    private BackupLoadingDialog progressDialog;
    private boolean loadPending;
    /**
     * Has three states: -1 before any long press, the long-pressed position once selection mode
     * starts, and -2 after a tap on a different row has been reported, which silences further
     * reports until the next long press.
     */
    private int selectedPosition = -1;
    private View guideView;

    /**
     * Reloads the thread list whenever the adapter reports that its content changed.
     */
    private SpamThreadAdapter.ContentChangeListener refreshListener = new SpamThreadAdapter.ContentChangeListener() {
        @Override
        public void onAdapterContentChanged(SpamThreadAdapter adapter) {
            showLoadingState();
        }
    };

    /**
     * Static, so it is shared by every instance of this fragment and outlives a recreated
     * fragment; the task clears it only when the field still points to that task.
     */
    private static MoveToInboxTask moveTask;

    /**
     * Example: a long press on row 3 sets selectedPosition to 3; a later tap on row 3 logs the
     * first event, and a tap on row 5 logs the second and sets -2. On the first long press the
     * value is still -1, so nothing is logged until onItemLongClick stores the position.
     */
    private void reportItemSelection(int position) {
        if (selectedPosition > -1) {
            if (position == selectedPosition) {
                ActionLogger.log(getActivity(), "1090301");
            } else if (selectedPosition != -2) {
                ActionLogger.log(getActivity(), "1020602");
                selectedPosition = -2;
            }
        }
    }

    /**
     * Callbacks arrive on the thread that created the handler, which is the main thread from
     * onCreate, so they can touch the adapter and views directly.
     */
    private class SpamQueryHandler extends AsyncQueryHandler {
        public SpamQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            MainActivity activity = getMainActivity();

            switch (token) {
                case 1000:
                    // The adapter takes over the cursor, unlike the 1001 branch, which closes its
                    // cursor itself.
                    adapter.changeCursor(cursor);
                    // The empty text is switched from the loading message set in showLoadingState
                    // to the no-spam message once results are in.
                    final TextView textView = (TextView) listView.getEmptyView().findViewById(
                            R.id.empty);
                    textView.setText(R.string.no_spams);
                    if (adapter.getCount() > 0) {
                        // loadPending is set in onStart and when the page is shown again, so
                        // threads are marked seen at most once per start or showing, only while
                        // the page is shown and only when the list is non-empty.
                        if (loadPending && !isHidden()) {
                            loadPending = false;
                            SpamThread.markAllSeenAsync();
                        }
                        // The unread query is chained here, so the badge only updates after the
                        // list has loaded, and an empty list skips it and sets the badge to 0
                        // directly.
                        SpamMessage.startUnreadQuery(queryHandler, 1001);
                    } else if (activity != null) {
                        activity.setSpamBadge(0);
                    }
                    break;
                case 1001:
                    // Only the row count is needed, so the cursor is closed right away instead of
                    // being kept.
                    if (cursor != null && !cursor.isClosed()) {
                        int count = cursor.getCount();
                        cursor.close();
                        if (activity != null) {
                            activity.setSpamBadge(count);
                        }
                    }
                    break;
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            // Only deletions started by this fragment or by MoveToInboxTask with token 1002 reload
            // the list and the badge.
            if (token == 1002) {
                showLoadingState();
                refreshActivityState();
            }
        }
    }

    public static class SpamMessageHelper {
        /**
         * For each spam thread, fetches its messages and skips the thread when there are none. It
         * then resolves, or creates, the regular conversation for the thread's address, flagged by
         * whether the address is in the private list, and turns every message into a row for that
         * conversation. The output order follows the set's iteration order.
         */
        private static List<ContentValues> buildContentValues(Context context,
                                                              ContentResolver cr,
                                                              Set<Long> spamIds) {
            List<ContentValues> result = new ArrayList<ContentValues>();
            List<SpamMessage> messages = null;
            for (Long id : spamIds) {
                messages = SpamMessage.getMessagesByThreadId(cr, id);
                if (messages != null && !messages.isEmpty()) {
                    final String address = SpamThread.getAddressById(cr, id);
                    final long mmsId = Conversations.getOrCreateConversationIdFromAddresses(
                            context, address, PrivateAddresses.containsAddress(context, address));

                    for (SpamMessage message : messages) {
                        ContentValues rawValues = message.toContentValues(context, mmsId);
                        result.add(rawValues);
                    }
                }
            }
            return result;

        }

        /**
         * For each address, inserts a read, seen placeholder message with that participant into
         * the messages provider and at once deletes the returned row. A failure on one address is
         * passed to logError and the loop goes on with the rest.
         */
        public static void purgeParticipantThreads(Set<String> addresses) {
            Context context = MmsApp.getInstance().getApplicationContext();
            if (context == null || addresses == null || addresses.isEmpty()) {
                return;
            }

            ContentResolver cr = context.getContentResolver();
            if (cr == null) return;

            // One ContentValues is reused across addresses; only the participant value is
            // overwritten on each pass.
            ContentValues values = new ContentValues();
            values.put("body", "System message.");
            values.put("type", 1);
            values.put("read", 1);
            values.put("seen", 1);

            for (String address : addresses) {
                try {
                    values.put("participant", address);
                    Uri mmsUri = cr.insert(Messages.contentUri, values);
                    cr.delete(mmsUri, null, null);
                } catch (Exception e) {
                    logError(e);
                }
            }
        }

        /**
         * Single-address form of purgeParticipantThreads with the same insert-then-delete step; it
         * returns without doing anything on a null or empty address.
         */
        public static void purgeParticipantThread(String address) {
            Context context = MmsApp.getInstance().getApplicationContext();
            if (context == null || address == null || TextUtils.isEmpty(address)) {
                return;
            }

            ContentResolver cr = context.getContentResolver();
            if (cr == null) return;

            ContentValues values = new ContentValues();
            values.put("body", "System message.");
            values.put("type", 1);
            values.put("read", 1);
            values.put("seen", 1);

            try {
                values.put("participant", address);
                Uri mmsUri = cr.insert(Messages.contentUri, values);
                cr.delete(mmsUri, null, null);
            } catch (Exception e) {
                logError(e);
            }
        }

        /**
         * Cuts the list into arrays of 5 in order, with a shorter last array for the leftover.
         * Example: 12 rows give fullGoup 2 and remainder 2, so the arrays are [0,5), [5,10) and
         * [10,12). An empty list gives an empty result.
         */
        public static List<ContentValues[]> splitIntoBatches(List<ContentValues> values) {
            final int BATCH_SIZE = 5;
            List<ContentValues[]> result = new ArrayList<ContentValues[]>();
            int total = values.size();
            ContentValues[] dataArr = new ContentValues[total];
            try {
                values.toArray(dataArr);
                int fullGoup = total / BATCH_SIZE;
                int remainder = total % BATCH_SIZE;
                for (int i = 0; i < fullGoup; i++) {
                    ContentValues[] batch = Arrays.copyOfRange(dataArr,
                            i * BATCH_SIZE,
                            (i + 1) * BATCH_SIZE);
                    if (batch != null && batch.length > 0) {
                        result.add(batch);
                    }
                }

                if (remainder > 0) {
                    ContentValues[] remaining = Arrays.copyOfRange(dataArr,
                            total - remainder,
                            total);
                    if (remaining != null && remaining.length > 0) {
                        result.add(remaining);
                    }
                }
            } catch (Exception e) {
                logError(e);
            }
            return result;
        }

        /**
         * Inserts one spam message into the conversation for its thread's address, creating that
         * conversation if needed, and returns the inserted row's Uri, or null when message is
         * null.
         */
        public static Uri insertMessage(Context context, ContentResolver cr, SpamMessage message) {
            if (message == null) return null;
            final String address = SpamThread.getAddressById(cr, message.getThreadId());
            final long mmsId = Conversations.getOrCreateConversationIdFromAddresses(
                    context, address, PrivateAddresses.containsAddress(context, address));
            return cr.insert(Messages.contentUri, message.toContentValues(context, mmsId));
        }

        /**
         * Lists of up to 5 rows go in one bulkInsert; longer lists go through splitIntoBatches,
         * one bulkInsert per array. Example: 7 rows are written as 5 and then 2. Any failure is
         * rethrown as RuntimeException, so batches already written stay and the caller sees an
         * error.
         */
        public static int bulkInsertMessages(Context context,
                                             ContentResolver cr,
                                             Set<Long> spamIds) {
            List<ContentValues> cvList = buildContentValues(context, cr, spamIds);
            if (cvList == null || cvList.isEmpty()) {
                return 0;
            }
            if (cvList.size() <= 5) {
                try {
                    ContentValues[] values = new ContentValues[cvList.size()];
                    cvList.toArray(values);
                    cr.bulkInsert(Messages.contentUri, values);
                } catch (Exception e) {
                    logError(e);
                    throw new RuntimeException(e);
                }
            } else {
                List<ContentValues[]> groups = splitIntoBatches(cvList);
                try {
                    for (ContentValues[] batch : groups) {
                        cr.bulkInsert(Messages.contentUri, batch);
                    }
                } catch (Exception e) {
                    logError(e);
                    throw new RuntimeException(e);
                }
            }
            // Returns the number of rows built; a failed bulkInsert throws instead.
            return cvList.size();
        }
    }

    /**
     * Moves the given spam threads back to the inbox on a background thread, reports the start and
     * end to an ActionListener, and deletes the spam threads through the given handler and token
     * when it finishes its work.
     */
    public static class MoveToInboxTask extends ErrorAwareTask<Void, Long, Void> {
        private Context appContext;
        private Set<Long> threadIds;
        private int movedCount;
        private AsyncQueryHandler queryHandler;
        private int token;
        ActionListener callback;

        public MoveToInboxTask(ActionListener listener,
                               Set<Long> threadIds,
                               AsyncQueryHandler queryHandler,
                               int token) {
            // The application context is used for the resolver, resources and toasts, so the task
            // keeps working after the fragment's activity is gone.
            this.appContext = MmsApp.getInstance().getApplicationContext();
            this.threadIds = threadIds;
            this.movedCount = 0;
            this.queryHandler = queryHandler;
            this.token = token;
            this.callback = listener;
        }

        /**
         * Takes the address off the blacklist and puts it on the whitelist, unless it is already
         * there or its conversation is private.
         */
        private void updateListsForAddress(String address) {
            if (Blacklist.contains(address)) {
                Blacklist.remove(appContext, address);
            }

            if (!Whitelist.contains(address)) {
                final Conversation conv = Conversation.get(address, false);
                if (!conv.isPrivate()) {
                    Whitelist.add(address);
                }
            }
        }

        /**
         * Reads each thread's address before anything is deleted, drops empty ones, and
         * de-duplicates through the set, so the list updates run once per address. The returned
         * set feeds purgeParticipantThreads.
         */
        private Set<String> collectAddresses(ContentResolver cr) {
            final Set<String> addresses = new HashSet<String>();
            String address = null;
            for (Long id : threadIds) {
                address = SpamThread.getAddressById(cr, id);
                logDebug("threadId " + id + " - address " + address);
                if (!TextUtils.isEmpty(address)) {
                    addresses.add(address);
                }
            }
            if (addresses.isEmpty()) {
                return addresses;
            }

            for (String addr : addresses) {
                updateListsForAddress(addr);
            }

            return addresses;
        }

        /**
         * Deletes the spam threads with the task's token; with the fragment's handler and 1002 the
         * completion reloads the list and the badge.
         */
        private void startDeleteQuery() {
            if (queryHandler != null && threadIds != null && !threadIds.isEmpty()) {
                SpamThread.deleteThreads(queryHandler, token, threadIds);
            }
        }

        private void showToast(String message) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A null or empty set finishes without work; movedCount stays 0, so onSuccess shows no
            // toast.
            if (threadIds == null || threadIds.isEmpty()) {
                logDebug("Nothing to move.");
                return null;
            }

            try {
                ContentResolver cr = appContext.getContentResolver();
                if (cr != null) {
                    // The order matters: addresses and messages are read from the spam threads,
                    // the messages are copied into the inbox, and only then are the spam threads
                    // deleted. Deleting first would leave nothing to read or copy.
                    Set<String> addresses = collectAddresses(cr);
                    movedCount = SpamMessageHelper.bulkInsertMessages(appContext, cr, threadIds);
                    SpamMessageHelper.purgeParticipantThreads(addresses);
                    startDeleteQuery();
                }
            } catch (Exception ex) {
                // Any failure, including the RuntimeException from bulkInsertMessages, is recorded
                // with setError; a failure before startDeleteQuery leaves the spam threads in
                // place.
                setError(ex);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the work starts; the fragment's onPrepare shows the
            // progress dialog.
            if (callback != null) callback.onPrepare();
        }

        @Override
        public void onSuccess(Void result) {
            // Clears the static reference only when it still points to this task, so a newer
            // task's reference is never dropped.
            if (moveTask == this) moveTask = null;
            if (callback != null) callback.onRelease();
            // The toast uses movedCount, the number of message rows copied, not the number of
            // threads, and is shown only when at least one row was moved.
            if (movedCount > 0) {
                final Resources res = appContext.getResources();
                showToast(res.getQuantityString(R.plurals.move_spam_message_to_inbox,
                        movedCount,
                        movedCount));
            }
        }

        @Override
        public void onError(Throwable error) {
            // Releases the listener and shows the failure toast whether or not any batch was
            // written before the error.
            if (moveTask == this) moveTask = null;
            if (callback != null) callback.onRelease();
            showToast(appContext.getString(R.string.move_to_inbox_fail_notif));
            logDebug(error.getMessage());
        }

        public void setProgressDialog(BackupLoadingDialog progressDialog) {
        }

        /**
         * Null arguments are ignored here and in setCallback, so the previous handler or listener
         * is kept.
         */
        public void setQueryHandler(AsyncQueryHandler queryHandler) {
            if (queryHandler != null) {
                this.queryHandler = queryHandler;
            }
        }

        public void setCallback(ActionListener listener) {
            if (listener != null) {
                callback = listener;
            }
        }

        /**
         * Lets a new fragment instance take over a running task: its handler then receives the
         * delete completion and its onRelease dismisses its own dialog.
         */
        public void reattach(ActionListener listener,
                             BackupLoadingDialog progressDialog,
                             AsyncQueryHandler queryHandler) {
            setProgressDialog(progressDialog);
            setQueryHandler(queryHandler);
            setCallback(listener);
        }
    }

    /**
     * Both buttons end the action mode before dismissing the dialog, and only OK deletes. The id
     * set was copied by the caller, so it stays intact after the mode ends and clears the
     * selection.
     */
    private void confirmDeleteSpam(final Set<Long> spamIds,
                                   final ActionMode actionModeHandle) {
        if (spamIds == null || spamIds.isEmpty()) return;
        final MmsDialog dialog = new MmsDialog(getActivity());
        dialog.show();
        dialog.setTitleText(R.string.confirm_delete_spam_title);
        dialog.setCancelable(true);
        dialog.setOkText(android.R.string.ok);
        dialog.setCancelText(R.string.no);
        // The message is pluralized by the number of selected threads, which is passed both as the
        // quantity and as the format argument.
        dialog.setMessage(getResources().getQuantityString(
                R.plurals.delete_spam_thread_confirm_message, spamIds.size(), spamIds.size()));

        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionModeHandle != null) {
                    actionModeHandle.finish();
                }
                dialog.dismiss();
                deleteThreads(spamIds);
            }
        });

        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionModeHandle != null) {
                    actionModeHandle.finish();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Works like confirmDeleteSpam, except that OK starts MoveToInboxTask instead of a direct
     * delete.
     */
    private void confirmMoveToInbox(final Set<Long> threadIds,
                                    final ActionMode actionModeHandle) {
        if (threadIds == null || threadIds.isEmpty()) return;
        final MmsDialog dialog = new MmsDialog(getActivity());
        dialog.show();
        dialog.setTitleText(R.string.confirm_move_to_inbox_title);
        dialog.setCancelable(true);
        dialog.setOkText(android.R.string.ok);
        dialog.setCancelText(R.string.no);
        dialog.setMessage(getResources().getQuantityString(
                R.plurals.move_to_inbox_conversation_confirm_message,
                threadIds.size(), threadIds.size()));

        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionModeHandle != null) {
                    actionModeHandle.finish();
                }
                dialog.dismiss();
                moveThreadsToInbox(threadIds);
            }
        });

        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionModeHandle != null) {
                    actionModeHandle.finish();
                }
                dialog.dismiss();
            }
        });
    }

    private boolean isMoveTaskRunning() {
        // Only RUNNING counts; a task still PENDING or already FINISHED is not reattached in
        // resumeMoveTask.
        return (moveTask != null && moveTask.getStatus() == AsyncTask.Status.RUNNING);
    }

    /**
     * Shows the dialog only when the activity's current page is 3. Otherwise progressDialog keeps
     * its previous value. Exceptions, such as a failed cast, go to logError.
     */
    private void showMoveProgress() {
        try {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null && activity.getCurrentPage() == 3) {
                progressDialog = BackupLoadingDialog.showWithMessage(getActivity(),
                        getString(R.string.dialog_move_to_inbox_content));
                progressDialog.setWheelColor(
                        getResources().getColor(R.color.color_spam));
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Starts the chain that ends in SpamQueryHandler: a 1000 result fills the list, and when the
     * list is non-empty it goes on to the 1001 unread count.
     */
    private void showLoadingState() {
        final TextView textView = ((TextView) listView.getEmptyView().findViewById(R.id.empty));
        textView.setText(R.string.loading_spam);

        SpamThread.startAllThreadsQuery(queryHandler, 1000);
    }

    /**
     * Completion comes back as token 1002, which reloads the list and refreshes the badge.
     */
    private void deleteThreads(Set<Long> threadIds) {
        SpamThread.deleteThreads(queryHandler, 1002, threadIds);
    }

    private void moveThreadsToInbox(Set<Long> threadIds) {
        // The fragment is both the listener and the owner of the handler, and token 1002 makes the
        // final delete refresh this list.
        moveTask = new MoveToInboxTask(this,
                threadIds,
                queryHandler,
                1002);
        moveTask.execute();
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Deselecting the last item ends the action mode; otherwise invalidating it makes
     * onPrepareActionMode redraw the count and the title.
     */
    private void toggleItemSelection(int position) {
        adapter.toggleSelection(position);

        if (adapter.getSelectedCount() == 0) {
            onCancel();
        } else {
            invalidateActionMode();
        }
    }

    private void refreshActivityState() {
        try {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.refreshSpamBadge();
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * The guide is visible only when the preference reports it shown and the app is the default
     * SMS app. Tapping got-it hides it, resets the preference, gives the action bar its elevation
     * back and logs the tap.
     */
    private void updateGuideVisibility(Context context) {
        boolean guideShown = MessagingPreferenceFragment.isTurnOffBlockedGuideShown(context);
        boolean guideNotSeen = guideShown && getMainActivity().isDefaultSmsAppActive();
        guideView.setVisibility(guideNotSeen ? View.VISIBLE : View.GONE);
        if (guideNotSeen) {
            guideView.findViewById(R.id.got_it_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            guideView.setVisibility(View.GONE);
                            MessagingPreferenceFragment.resetTurnOffBlockedGuide(getActivity());
                            getMainActivity().getSupportActionBar().setElevation(
                                    getResources().getDimensionPixelSize(R.dimen.elevation));
                            ActionLogger.log(getActivity(), "10901");
                        }
                    });
        }
    }

    /**
     * Called from onResume: shows a fresh dialog first so that reattach passes the new dialog,
     * handler and this fragment to the task that is still running.
     */
    public void resumeMoveTask() {
        if (isMoveTaskRunning()) {
            showMoveProgress();
            moveTask.reattach(this, progressDialog, queryHandler);
        }
    }

    public void confirmDeleteAll() {
        final MmsDialog dialog = new MmsDialog(getActivity());
        dialog.show();
        dialog.setTitleText(R.string.confirm_delete_all_spam_title);
        dialog.setCancelable(true);
        dialog.setOkText(android.R.string.ok);
        dialog.setCancelText(R.string.no);
        dialog.setMessage(R.string.confirm_delete_all_spam_msg);

        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the thread ids from every row the adapter currently holds, so threads not
                // loaded yet are not included; with no rows, no delete is started.
                int size = adapter.getCount();
                Set<Long> threadIds = new HashSet<Long>();
                for (int i = 0; i < size; i++) {
                    threadIds.add(adapter.getThreadId(i));
                }
                if (!threadIds.isEmpty()) {
                    deleteThreads(threadIds);
                }
                dialog.dismiss();
                ActionLogger.log(getActivity(), "1090401");
            }
        });

        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActionLogger.log(getActivity(), "1090402");
            }
        });
    }

    public void invalidateActionMode() {
        if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    public void markAllRead() {
        // Shows progress before starting, then dismisses it and refreshes the options menu in
        // MarkAllReadTask's callbacks.
        new MarkAllReadTask().execute();
    }

    public void startActionMode() {
        ((AppCompatActivity) getActivity()).startSupportActionMode(new SpamActionModeCallback());
    }

    @Override
    public void onCancel() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * With null, every visible thread view stops listening; otherwise only the views whose thread
     * id is in selectedIds do. Only views currently on screen are reached.
     */
    protected void resetItemViews(Collection<Long> selectedIds) {
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = listView.getChildAt(i);
            if (view instanceof SpamThreadListItemView) {
                SpamThreadListItemView item = (SpamThreadListItemView) view;
                if (selectedIds == null) {
                    item.stopListening();
                } else {
                    long id = item.getThreadId();
                    if (selectedIds.contains(id)) {
                        item.stopListening();
                    }
                }
            }
        }
    }

    // Intentionally a no-op.
    private static void logDebug(String text) {
    }

    // Intentionally a no-op.
    private static void logError(Exception ex) {
    }

    /**
     * Marks every spam thread read through SpamList on a background thread; any Throwable is
     * recorded with setError.
     */
    private class MarkAllReadTask extends ErrorAwareTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                SpamList.markAllThreadAsRead(MmsApp.getInstance().getContentResolver());
            } catch (Throwable ex) {
                setError(ex);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread, so the dialog is up before the background work starts.
            showMoveProgress();
        }

        @Override
        public void onSuccess(Void result) {
            IoUtils.dismissQuietly(progressDialog);
            if (getActivity() != null) getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onError(Throwable error) {
            error.printStackTrace();
            // onRelease dismisses the progress dialog just like the success path, and then the
            // menu is refreshed.
            SpamBoxFragment.this.onRelease();
            if (getActivity() != null) getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public boolean isReady() {
        return (actionMode != null);
    }

    @Override
    public void onPrepare() {
        showMoveProgress();
    }

    @Override
    public void onRelease() {
        IoUtils.dismissQuietly(progressDialog);
    }

    /**
     * Manages the multi-select action bar: creation turns on selection in the adapter, preparation
     * redraws the count, and destruction clears the selection and the fragment's actionMode
     * reference.
     */
    private class SpamActionModeCallback implements ActionMode.Callback {
        private View actionBarView;
        private TextView selectedCountView;
        private TextView titleView;

        @Override
        public boolean onCreateActionMode(ActionMode actionModeHandle, Menu menu) {
            actionMode = actionModeHandle;
            adapter.enableSelectionMode();

            Activity activity = getActivity();
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.spam_multi_select_menu, menu);
            final MenuItem unblockItem = menu.findItem(R.id.move_to_inbox);
            // Move to inbox is offered only while the app is the default SMS app, the same
            // condition under which onItemLongClick starts selection.
            boolean blockingEnabled = getMainActivity().isDefaultSmsAppActive();
            unblockItem.setVisible(blockingEnabled);
            // The custom bar view is inflated once per callback instance and reused if the mode is
            // created again.
            if (actionBarView == null) {
                LayoutInflater inflater1 = LayoutInflater.from(activity);
                actionBarView = inflater1.inflate(
                        R.layout.conversation_list_multi_select_actionbar, null);
                selectedCountView = (TextView) actionBarView.findViewById(R.id.selected_conv_count);
            }

            actionModeHandle.setCustomView(actionBarView);
            titleView = (TextView) actionBarView.findViewById(R.id.title);
            titleView.setTextColor(getResources().getColor(android.R.color.white));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionModeHandle, Menu menu) {
            int selected = adapter.getSelectedCount();
            // Zero selected ends the mode instead of showing a count of 0.
            if (selected == 0) {
                actionModeHandle.finish();
            } else {
                selectedCountView.setText(Integer.toString(selected));
                titleView.setText(
                        getResources().getQuantityString(R.plurals.selected_conversations,
                                selected));
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionModeHandle) {
            adapter.clearSelection();
            actionMode = null;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionModeHandle, MenuItem item) {
            Set<Long> ids = null;
            switch (item.getItemId()) {
                case R.id.delete:
                    // Copies the selected ids into a new set, because finishing the mode from the
                    // dialog runs onDestroyActionMode, which clears the adapter's selection before
                    // the delete or move uses the ids.
                    ids = new HashSet<Long>(adapter.getSelectedIds());
                    confirmDeleteSpam(ids, actionModeHandle);
                    ActionLogger.log(getActivity(), "1090303");
                    break;
                case R.id.move_to_inbox:
                    ids = new HashSet<Long>(adapter.getSelectedIds());
                    confirmMoveToInbox(ids, actionModeHandle);
                    ActionLogger.log(getActivity(), "1090304");
                    break;
            }
            return true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejects any other host early, so the later MainActivity casts cannot fail on a wrong
        // activity type.
        if (!(activity instanceof MainActivity)) {
            throw new IllegalArgumentException("MUST ATTACH TO MAINACTIVITY!!!!!!!");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance from the application's resolver, so it survives view
        // recreation and is the handler passed to MoveToInboxTask.
        queryHandler = new SpamQueryHandler(MmsApp.getInstance().getContentResolver());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.spam_fragment, container, false);
        guideView = rootView.findViewById(R.id.spam_notification_settings_guide);
        adapter = new SpamThreadAdapter(getActivity(), inflater, null, false);
        // Content changes in the adapter trigger a full reload through showLoadingState.
        adapter.setListener(refreshListener);

        listView = (ListView) rootView.findViewById(R.id.spam_list);
        listView.setEmptyView(rootView.findViewById(R.id.layout_empty));
        listView.setAdapter(adapter);
        listView.setRecyclerListener(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In selection mode a tap toggles the row; otherwise it opens the details screen with the
        // id and address read from the row's cursor.
        if (adapter.isSelectionEnabled()) {
            reportItemSelection(position);
            toggleItemSelection(position);
        } else {
            SpamThread thread = SpamThread.fromCursor((Cursor) adapter.getItem(position));

            Intent spamDetailsIntent = SpamDetailsActivity
                    .createIntent(getActivity(), thread.getId(), thread.getAddress());
            getActivity().startActivity(spamDetailsIntent);

            ActionLogger.log(getActivity(), "10902");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity mainActivity = getMainActivity();
        // Returning false leaves the long press unconsumed, so selection is impossible unless the
        // app is the default SMS app.
        if (!mainActivity.isDefaultSmsAppActive()) {
            return false;
        }
        reportItemSelection(position);
        if (adapter.isSelectionEnabled()) {
            toggleItemSelection(position);
            ActionLogger.log(getActivity(), "1090302");
        } else {
            // Starting a selection marks the pressed row first, so onPrepareActionMode sees a
            // count of 1 rather than 0, which would end the mode.
            adapter.selectItem(position, true);
            startActionMode();
            selectedPosition = position;
            ActionLogger.log(getActivity(), "10903");
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadPending = true;
        // Starting the page cancels any spam notification and reloads; loadPending makes the first
        // non-empty result mark threads seen.
        SpamNotifier.cancel(MmsApp.getInstance());
        showLoadingState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shown again: the next thread-list result marks threads seen, as after onStart.
        if (!hidden) {
            loadPending = true;
            showLoadingState();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the thread list and any selection while the fragment is not visible, and stops
        // listening in every visible row view.
        adapter.changeCursor(null);
        adapter.clearSelection();
        resetItemViews(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A thread list that arrives after onStop is closed here.
        adapter.changeCursor(null);
    }

    @Override
    public void onPause() {
        // The dialog is dismissed before pausing; a task that is still running gets a new dialog
        // from resumeMoveTask in onResume.
        IoUtils.dismissQuietly(progressDialog);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guide check runs before resumeMoveTask, and both need the activity that onResume
        // provides.
        updateGuideVisibility(getActivity());
        resumeMoveTask();
    }
}
