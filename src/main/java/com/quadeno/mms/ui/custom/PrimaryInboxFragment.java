/*
 * Shows the main conversation list and keeps the inbox badge up to date. startQuery starts an
 * async load of all conversations with token 1701 on InboxQueryHandler, and onQueryComplete routes
 * each reply by its token. A loaded list replaces the adapter cursor and, if it has rows, starts
 * the unread count query with token 1805. Delete queries chain from 1802 to 1806 through the
 * base-class helpers. refreshPending, set in onStart, makes the first non-empty load after a start
 * also refresh conversations and post the obsolete-data cleanup. Swipe and action-mode menus offer
 * delete and archive, and each is logged through ActionLogger.
 */
package com.quadeno.mms.ui.custom;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.TextView;

import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.ui.ConversationListFragment;

import android.support.v7.view.ActionMode;
import app.logging.ActionLogger;
import app.model.Conversation2;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import app.util.IoUtils;

import java.util.HashSet;

public class PrimaryInboxFragment extends ConversationListFragment {


    /**
     * True from onStart until the first conversation load completes; that load, when it has rows,
     * then triggers a refresh and an obsolete-data cleanup.
     */
    private boolean refreshPending;

    @Override
    protected void onCountLoaded(int count) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.setInboxBadge(count);
        }
    }

    @Override
    public void onActionModeFinished() {
        super.onActionModeFinished();
        ActionLogger.log(getActivity(), "1020609");
    }

    @Override
    protected int getListType() {
        return 0;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int actionId = item.getItemId();

        if (actionId == R.id.delete) {

            ActionLogger.log(getActivity(), "1020605");
            return deleteSelectedThreads(mode);

        } else if (actionId == R.id.archive) {

            HashSet<Long> checked = new HashSet<Long>(adapter.getSelectedIds());
            MmsProviderContract.Conversations.archiveConversations(getActivity(), checked);
            ActionLogger.log(getActivity(), "1020606");
            if (mode != null) mode.finish();
            return true;
        }

        return false;
    }

    @Override
    protected int getQueryToken() {
        return 1802;
    }


    @Override
    public int getActionMenuResId() {
        return R.menu.conversation_multi_select_menu;
    }

    protected int getEmptyTextResId() {
        return R.string.no_conversations;
    }

    @Override
    public void startQuery() {

        try {
            TextView emptyView = (TextView) listView.getEmptyView().findViewById(R.id.empty);
            emptyView.setText(R.string.loading_conversations);
            Conversation2.startQueryForAll(queryHandler, 1701);
        } catch (SQLiteException e) {
            SqliteWrapper.checkSQLiteException(MmsApp.getInstance(), e);
        }
    }

    @Override
    protected void stopQuery() {
        if (queryHandler != null) {
            queryHandler.cancelOperation(1701);
            queryHandler.cancelOperation(1805);
        }
    }

    @Override
    public void createMenu(SwipeMenu menu) {
        SwipeMenuItem openItem = new SwipeMenuItem(getActivity());
        openItem.setId(0);
        openItem.setBackground(getResources().getDrawable(R.drawable.background_item_delete));
        openItem.setWidth(IoUtils.dpToPx(75));
        openItem.setIcon(R.drawable.ic_delete_wireframe);
        menu.addMenuItem(openItem);

        // create "archive" item
        SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
        deleteItem.setId(1);
        deleteItem.setBackground(getResources().getDrawable(R.drawable.background_item_archive));
        deleteItem.setWidth(IoUtils.dpToPx(75));
        deleteItem.setIcon(R.drawable.ic_archived_gesture);
        menu.addMenuItem(deleteItem);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs each opening and closing of a row's swipe menu.
        listView.setOnSwipeItemStateChangeListener(new com.baoyz.swipemenulistview.SwipeMenuListView.OnSwipeItemStateChangeListener() {

            @Override
            public void onMenuClose() {
                ActionLogger.log(getActivity(), "1020203");
            }

            @Override
            public void onMenuOpen() {
                ActionLogger.log(getActivity(), "10202");
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is built on the application's ContentResolver.
        queryHandler = new InboxQueryHandler(MmsApp.getInstance().getContentResolver());
    }

    @Override
    public void onStart() {

        // Set before super.onStart, so any load reply arriving after this point finds it true.
        refreshPending = true;
        super.onStart();

    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

        Cursor cursor = (Cursor) adapter.getItem(position);

        if (cursor != null) {
            int columnId = cursor.getColumnIndex("_id");

            if (columnId >= 0) {
                try {
                    long conversationId = cursor.getLong(columnId);
                    if (conversationId <= 0)
                        return true;

                    if (index == 0) {
                        // delete
                        deleteThread(conversationId);
                        ActionLogger.log(getActivity(), "1020201");
                    } else if (index == 1) {
                        // archive
                        MmsProviderContract.Conversations.archiveConversation(getActivity(), MmsProviderContract.Conversations.getConversationUri(conversationId));
                        ActionLogger.log(getActivity(), "1020202");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }


    private final class InboxQueryHandler extends ThreadQueryHandler {

        public InboxQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case 1701:
                    onConversationsLoaded(token, cookie, cursor);
                    break;

                case 1805:
                    onCountComplete(token, cookie, cursor);
                    break;

                case 1802:
                    onDeleteQueryComplete(1806, cookie, cursor);
                    break;

                case 1806:
                    onConfirmQueryComplete(cookie, cursor);
                    break;
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            // Calls the parent handler first, then passes token 1801 to onDeleteThreadsComplete.
            super.onDeleteComplete(token, cookie, result);
            switch (token) {
                case 1801:
                    onDeleteThreadsComplete(token, cookie, result);
                    break;

            }
        }

        protected void onConversationsLoaded(int token, Object cookie, Cursor cursor) {


            // The new cursor takes the place of the adapter's old one before the count check below
            // reads the adapter.
            adapter.changeCursor(cursor);

            TextView emptyView = (TextView) listView.getEmptyView().findViewById(R.id.empty);
            emptyView.setText(getEmptyTextResId());


            MainActivity activity = getMainActivity();

            // An empty list reports zero directly instead of querying the unread count. It also
            // clears refreshPending, so the refresh and cleanup below run only when the first load
            // has rows: an empty one may come while the first sync still fills the store, whose
            // conversation rows get their messages only after they are inserted.
            if (adapter.getCount() == 0) {
                if (activity != null)
                    activity.setInboxBadge(0);

                refreshPending = false;
            } else {
                // The unread count reply (1805) arrives later through onCountComplete.
                Conversation2.startQueryUnreadCount(queryHandler, 1805);
            }

            // first load after onStart
            if (refreshPending) {
                refreshPending = false;

                Conversation2.refresh(MmsApp.getInstance());
                // Queues deleteObsoleteRunnable to run after this callback returns instead of
                // running it inline.
                new Handler().post(deleteObsoleteRunnable);
            }


            // Lets the activity rebuild its options menu for the new list.
            if (activity != null)
                activity.invalidateOptionsMenu();


        }


    }

}
