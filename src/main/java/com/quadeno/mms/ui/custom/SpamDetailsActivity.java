/*
 * Shows the spam messages of one thread and lets the user delete them or move them to the inbox,
 * either one message or the whole thread at a time. The thread id and address come from the
 * launching intent. SpamQueryHandler does all the loading: onStart starts the thread query,
 * onQueryComplete puts the cursor into the adapter and marks the thread read, and each finished
 * delete starts the query again, so the list reloads after every change. Moving a whole thread
 * runs as a MoveToInboxTask kept in a static field; onPrepare and onRelease show and clear its
 * progress dialog, and onResume reattaches a task that is still running.
 */
package com.quadeno.mms.ui.custom;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.callsmsblocker.util.DatabaseManager;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.ui.ActionListener;
import com.quadeno.mms.ui.BaseTransitionActivity;
import com.quadeno.mms.view.MmsDialog;

import app.backupdialog.BackupLoadingDialog;
import app.logging.ActionLogger;
import app.model.Conversation;
import app.model.Conversation2;
import app.model.SpamMessage;
import app.model.SpamThread;
import app.spam.DrawerController;
import app.spam.SpamMessageCursorAdapter;
import app.spam.SpamNotifier;
import statusbar.StatusBarUtils;

import java.util.HashSet;
import java.util.Set;

public class SpamDetailsActivity extends BaseTransitionActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, Conversation.ConversationListener, ActionListener {
    /**
     * When the launching intent carries this extra, back and up navigation open MainActivity
     * before finishing instead of only finishing.
     */
    private static final String EXTRA_NOTIFICATION = "extra_notification";

    // Arbitrary constants to be used for token param of AsyncQueryHandler.startQuery/Insert/Update/Delete
    private static final int TOKEN_READ_SPAM_INFO = 9000;

    /**
     * Passed as the token for single-message deletes; onDeleteComplete does not read the token, so
     * each completed delete reloads the list.
     */
    private static final int TOKEN_INSERT_MESSAGE = 9001;
    /**
     * Used for whole-thread deletes and handed to MoveToInboxTask together with queryHandler.
     */
    private static final int TOKEN_DELETE_THREADS = 1002;

    /**
     * Extra keys written by createIntent and read back in handleIntent.
     */
    private static final String THREAD_ID = "thread_id";
    private static final String ADDRESS = "address";

    /**
     * Set from the intent in handleIntent; a value of zero or less makes handleIntent finish the
     * activity.
     */
    private long threadId;
    private String address;
    private ListView listView;
    private ActionBar actionBar;
    private SpamMessageCursorAdapter adapter;
    private SpamQueryHandler queryHandler;
    private BackupLoadingDialog progressDialog;

    /**
     * Static, so a task started by one instance can be found by the next one, for example after a
     * configuration change; onRelease sets it back to null.
     */
    private static SpamBoxFragment.MoveToInboxTask moveTask;

    // a running move task is kept in a static field and reattached on resume
    private void resumeMoveTask() {
        // Only a task in the RUNNING state is reattached; one that ended while the activity was
        // paused is left alone.
        if (isMoveTaskRunning()) {
            showMoveProgress();
            // The task receives this instance's new progress dialog and query handler, replacing
            // those of the instance that started it.
            moveTask.reattach(this, progressDialog, queryHandler);
        }
    }

    /**
     * Asks before deleting the whole thread; the count in the message is the number of rows in the
     * current cursor, so 3 loaded messages select the plural form for 3. Nothing is shown while no
     * cursor is loaded or it is empty.
     */
    private void showDeleteAllConfirm() {
        final Cursor cursor = adapter.getCursor();
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }
        final Set<Long> threadIds = new HashSet<Long>();
        threadIds.add(threadId);

        // prepare dialog
        final MmsDialog dialog = new MmsDialog(this);
        // The dialog is shown first and filled in afterwards, the same order every dialog in this
        // class uses.
        dialog.show();
        dialog.setTitleText(R.string.confirm_delete_spam_title);
        dialog.setCancelable(true);
        dialog.setOkText(android.R.string.ok);
        dialog.setCancelText(R.string.no);
        dialog.setMessage(getResources().getQuantityString(R.plurals.delete_spam_confirm_message, cursor.getCount(), cursor.getCount()));
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete runs through queryHandler, so onDeleteComplete reloads the list; the
                // reload finds no rows and finishes the activity.
                SpamThread.deleteThreads(queryHandler, TOKEN_DELETE_THREADS, threadIds);
                dialog.dismiss();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks before deleting one message; a null message shows nothing.
     */
    private void showDeleteConfirm(final SpamMessage message) {
        if (message == null) {
            return;
        }

        // prepare dialog
        final MmsDialog dialog = new MmsDialog(this);
        dialog.show();
        dialog.setTitleText(R.string.confirm_delete_spam_title);
        dialog.setCancelable(true);
        dialog.setOkText(android.R.string.ok);
        dialog.setCancelText(R.string.no);
        dialog.setMessage(getResources().getQuantityString(R.plurals.delete_spam_confirm_message, 1, 1));
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the same reload path as the thread delete, so deleting the last
                // message closes the screen.
                SpamMessage.deleteMessage(queryHandler, TOKEN_INSERT_MESSAGE, message.getId());
                dialog.dismiss();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks before moving every message of this thread to the inbox; the dialog text counts the
     * rows of the current cursor.
     */
    private void showMoveAllConfirm() {
        if (threadId < 0) {
            return;
        }
        final Set<Long> threads = new HashSet<Long>();
        threads.add(threadId);

        // prepare dialog
        final MmsDialog dialog = new MmsDialog(this);
        dialog.show();
        dialog.setTitleText(R.string.confirm_move_to_inbox_title);
        dialog.setCancelable(true);
        dialog.setOkText(android.R.string.ok);
        dialog.setCancelText(R.string.no);
        final Cursor cursor = adapter.getCursor();
        int count = cursor.getCount();
        dialog.setMessage(getResources().getQuantityString(R.plurals.move_to_inbox_confirm_message, count, count));
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The confirm dialog closes before the task starts, so it is gone before any
                // progress dialog appears.
                startMoveTask(threads);
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Moves one message: on OK the message is first inserted into the inbox through
     * SpamMessageHelper on the UI thread, and only when that insert returns a uri is a toast
     * shown, the spam copy deleted and the participant thread purged. A null uri leaves the spam
     * message where it was and just closes the dialog.
     */
    private void showMoveToInboxConfirm(final SpamMessage message) {
        if (message == null) {
            return;
        }

        // prepare dialog
        final MmsDialog dialog = new MmsDialog(this);
        dialog.show();
        dialog.setTitleText(R.string.confirm_move_to_inbox_title);
        dialog.setCancelable(true);
        dialog.setOkText(android.R.string.ok);
        dialog.setCancelText(R.string.no);
        dialog.setMessage(getResources().getQuantityString(R.plurals.move_to_inbox_confirm_message, 1, 1));
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Context context = MmsApp.getInstance().getApplicationContext();
                ContentResolver resolver = context.getContentResolver();
                Uri uri = SpamBoxFragment.SpamMessageHelper.insertMessage(context, resolver, message);
                if (uri != null) {
                    Toast.makeText(SpamDetailsActivity.this,
                            getResources().getQuantityString(R.plurals.move_spam_message_to_inbox, 1, 1),
                            Toast.LENGTH_SHORT).show();
                    SpamMessage.deleteMessage(queryHandler, TOKEN_INSERT_MESSAGE, message.getId());
                    SpamBoxFragment.SpamMessageHelper.purgeParticipantThread(message.getAddress());
                }

                dialog.dismiss();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds the launch intent; handleIntent accepts it only with a positive thread id and a
     * non-empty address.
     */
    public static Intent createIntent(Context context, long threadId, String address) {
        Intent intent = new Intent(context, SpamDetailsActivity.class);
        intent.putExtra(ADDRESS, address);
        intent.putExtra(THREAD_ID, threadId);
        return intent;
    }

    private void dismissProgress() {
        // A null or hidden dialog is skipped.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reads the thread id and address; Bundle.getLong returns 0 for a missing key, so an intent
     * without a thread id finishes the activity. For a valid intent the title is set, SpamNotifier
     * is given this thread id (onPause sets it back to 0), and its notification is cancelled.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        threadId = bundle.getLong(THREAD_ID);
        address = bundle.getString(ADDRESS);
        if (threadId <= 0 || address == null || TextUtils.isEmpty(address)) {
            finish();
        } else {
            updateTitle();
            SpamNotifier.setLastThreadId(threadId);
            SpamNotifier.cancel(this);
        }
    }

    /**
     * Opens the per-message options dialog for a list row. The message is read from the cursor
     * when an option is clicked, not when the dialog opens, and the position is checked against
     * the adapter count again because a reload may have replaced the cursor in the meantime. Any
     * click closes the dialog.
     */
    private void showItemMenu(final int position) {
        ActionLogger.log(this, "1090203");
        final View view = getLayoutInflater().inflate(R.layout.spam_details_item_context_menu, null);
        View.OnClickListener clickListener;

        // prepare dialog
        final MmsDialog dialog = new MmsDialog(this);
        dialog.show();
        dialog.setTitleText(getResources().getString(R.string.spam_options_title));
        dialog.setCancelable(true);
        dialog.setCustomView(view);

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position < adapter.getCount()) {
                    Cursor cursor = adapter.getCursor();
                    if (cursor != null) {
                        try {
                            if (cursor.moveToPosition(position)) {
                                SpamMessage message = SpamMessage.fromCursor(cursor);
                                switch (view.getId()) {
                                    case R.id.move_to_inbox:
                                        ActionLogger.log(SpamDetailsActivity.this, "1090204");
                                        showMoveToInboxConfirm(message);
                                        break;
                                    case R.id.delete:
                                        ActionLogger.log(SpamDetailsActivity.this, "1090205");
                                        showDeleteConfirm(message);
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            logException(e);
                        }
                    }
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };
        View moveView = view.findViewById(R.id.move_to_inbox);
        View deleteView = view.findViewById(R.id.delete);
        // Moving to the inbox writes to the SMS provider, which Android only lets the default SMS
        // app do, so the option is hidden otherwise.
        if (StatusBarUtils.isDefaultSmsApp(MmsApp.getInstance())) {
            moveView.setOnClickListener(clickListener);
        } else {
            moveView.setVisibility(View.GONE);
        }
        deleteView.setOnClickListener(clickListener);
    }

    private static void logException(Exception e) {
    }

    /**
     * Gives the status bar and action bar the spam color and enables the up arrow, which
     * onOptionsItemSelected handles as android.R.id.home.
     */
    private void setupActionBar() {
        StatusBarUtils.setStatusBarColor(this, getResources().getColor(R.color.color_spam));
        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.color_spam));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The adapter starts with no cursor; the empty view shows the loading text until
     * onQueryComplete supplies rows.
     */
    private void setupListView() {
        adapter = new SpamMessageCursorAdapter(this, null, false);
        listView = (ListView) findViewById(R.id.spam_list);
        listView.setEmptyView(findViewById(R.id.layout_empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setSelector(getResources().getDrawable(android.R.color.transparent));
    }

    private boolean isMoveTaskRunning() {
        return moveTask != null && moveTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private void markThreadRead() {
        SpamThread.markAsRead(getContentResolver(), threadId);
    }

    /**
     * Sets the text inside the empty view that setupListView attached to the list.
     */
    private void setEmptyText(int id) {
        TextView emptyText = (TextView) listView.getEmptyView().findViewById(R.id.empty);
        emptyText.setText(id);
    }

    /**
     * Replaces the progressDialog reference, so dismissProgress always acts on the dialog shown
     * most recently.
     */
    private void showMoveProgress() {
        String msg = getString(R.string.dialog_move_to_inbox_content);
        progressDialog = BackupLoadingDialog.showWithMessage(this, msg);
        progressDialog.setWheelColor(getResources().getColor(R.color.color_spam));
    }

    /**
     * Shows the loading text and starts the thread query; the result arrives in onQueryComplete
     * under TOKEN_READ_SPAM_INFO.
     */
    private void startLoading() {
        setEmptyText(R.string.loading_spam);
        SpamMessage.startThreadQuery(queryHandler, TOKEN_READ_SPAM_INFO, threadId);
    }

    /**
     * Replaces the static task with a new one, which then reports back through onPrepare and
     * onRelease.
     */
    private void startMoveTask(Set<Long> threads) {
        moveTask = new SpamBoxFragment.MoveToInboxTask(this, threads, queryHandler, TOKEN_DELETE_THREADS);
        moveTask.execute();
    }

    /**
     * Compares the current unread spam count with the count DrawerController saved, and saves
     * again only when the two differ.
     */
    private void syncSmsState() {
        int unreadCount = SpamThread.getUnreadCount(this);
        int saved = DrawerController.getSavedUnreadCount(getApplicationContext());
        if (unreadCount != saved) {
            DrawerController.saveUnreadCount(getApplicationContext());
        }
    }

    /**
     * Uses the contact display name for the address as the title; it is called from handleIntent,
     * onResume and conversation changes, and needs actionBar to be set.
     */
    private void updateTitle() {
        final Conversation conversation = Conversation.get(address, false);
        String displayName = conversation.getDisplayName();
        actionBar.setTitle(displayName);
    }

    /**
     * When opened from a notification, brings MainActivity to the front with content_frame 3 and
     * no transition; in every case this activity then finishes.
     */
    public void goHomeFromNotification(Context context) {
        if (getIntent().hasExtra(EXTRA_NOTIFICATION)) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("content_frame", 3);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupActionBar must come before handleIntent, because handleIntent calls updateTitle,
        // which writes to actionBar.
        setupActionBar();
        handleIntent(getIntent());
        setContentView(R.layout.activity_spam_details);
        setupListView();
        queryHandler = new SpamQueryHandler(getContentResolver());
        // Registers for conversation changes so the title follows contact updates; onDestroy
        // unregisters.
        Conversation.addListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sms_spam_details_menu, menu);

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showItemMenu(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        showItemMenu(position);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            // Back works like goHomeFromNotification, except that it does not reorder MainActivity
            // to the front or override the transition.
            case KeyEvent.KEYCODE_BACK: {
                ActionLogger.log(this, "1090206");
                if (getIntent().hasExtra(EXTRA_NOTIFICATION)) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("content_frame", 3);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete: {
                ActionLogger.log(this, "1090201");
                showDeleteAllConfirm();
                return true;
            }
            case R.id.move_to_inbox: {
                ActionLogger.log(this, "1090202");
                showMoveAllConfirm();
                return true;
            }
            case android.R.id.home: {
                goHomeFromNotification(this);
                ActionLogger.log(this, "1090206");
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Hides the progress dialog without stopping the task, since onResume shows it again; it
        // also clears the thread id set in handleIntent.
        dismissProgress();
        DatabaseManager.backupDatabase(getApplicationContext(), 4);
        SpamNotifier.setLastThreadId(0L);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both actions are hidden while the list is empty, and the move action also needs this app
        // to be the default SMS app.
        boolean enabled = adapter.getCount() > 0;
        menu.findItem(R.id.delete).setVisible(enabled);
        menu.findItem(R.id.move_to_inbox).setVisible(enabled && StatusBarUtils.isDefaultSmsApp(this));
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTitle();
        resumeMoveTask();
    }

    @Override
    protected void onStart() {
        // Loads conversations if they are not loaded yet so titles can resolve, then queries again
        // each time the screen becomes visible, because onStop dropped the cursor.
        super.onStart();
        if (!Conversation2.isLoaded()) {
            Conversation.loadAll();
        }
        startLoading();
        syncSmsState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the cursor while the screen is hidden; CursorAdapter.changeCursor closes the
        // old cursor.
        adapter.changeCursor(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Conversation.removeListener(this);
        adapter.changeCursor(null);
    }

    /****************************/
    /*   Conversation Changes   */
    /****************************/
    @Override
    public void onConversationChanged(Conversation conversation) {
        // The title is updated on the UI thread because it writes to the action bar.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTitle();
            }
        });
    }

    /************************/
    /*   Task Listeners     */
    /************************/
    @Override
    public void onPrepare() {
        // Called when a move task starts, to show its progress dialog.
        showMoveProgress();
    }

    @Override
    public void onRelease() {
        // Called when a move task ends; clearing the static field makes isMoveTaskRunning false,
        // so onResume does not reattach a finished task.
        moveTask = null;
        dismissProgress();
    }

    /*****************************/
    /*   Query Handler Class     */
    /*****************************/
    private class SpamQueryHandler extends AsyncQueryHandler {

        public SpamQueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * Every completed delete (one message, the whole thread, or one made by the move task with
         * this handler) reloads the list and the unread count.
         */
        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            startLoading();
            syncSmsState();
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            // Only the thread query is handled; results with any other token are ignored.
            if (token == TOKEN_READ_SPAM_INFO) {
                adapter.changeCursor(cursor);
                // An empty result closes the screen, for example once the last message has been
                // deleted or moved.
                if (adapter.getCount() <= 0) {
                    setEmptyText(R.string.no_spams);
                    finish();
                } else {
                    markThreadRead();
                }
                // Scrolls to the newest row: with 5 rows, position 4 is selected.
                listView.setSelection(adapter.getCount() - 1);
                syncSmsState();
            }
        }
    }
}
