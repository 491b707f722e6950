/*
 * Shows the private conversation list with its own query tokens. startQuery loads private
 * conversations with token 1906, and PrivateQueryHandler routes each reply by token. A non-empty
 * load starts the private count query (1810), and an empty one sets the private box badge to 0.
 * Delete queries chain from 1908 to 1811. Conversations open in PrivateComposeMessagesActivity,
 * and delete is the only action-mode and swipe action.
 */
package com.quadeno.mms.ui.custom;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.ui.ConversationListFragment;
import com.quadeno.mms.ui.PrivateComposeMessagesActivity;

import android.support.v7.view.ActionMode;
import app.logging.ActionLogger;
import app.model.Conversation2;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import app.util.IoUtils;

public class PrivateBoxFragment extends ConversationListFragment {


    @Override
    protected int getListType() {
        return 1;
    }

    @Override
    protected void onCountLoaded(int count) {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.setPrivateBoxBadge(count);
        }
    }

    @Override
    protected int getQueryToken() {
        return 1908;
    }

    @Override
    public void onActionModeFinished() {
        super.onActionModeFinished();
        ActionLogger.log(getActivity(),"1020609");
    }

    @Override
    public int getActionMenuResId() {
        return R.menu.private_multi_select_menu;
    }

    protected int getEmptyTextResId() {
        return R.string.no_private;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int actionId = item.getItemId();

        if (actionId == R.id.delete) {

            ActionLogger.log(getActivity(), "1070905");
            return deleteSelectedThreads(mode);

        }


        return false;
    }

    @Override
    protected void openConversation(long threadId) {

        Activity activity = getActivity();
        Intent reply = PrivateComposeMessagesActivity.createIntentForThread(activity, threadId);
        activity.startActivityForResult(reply, 9000);

    }

    @Override
    public void startQuery() {

        try {
            TextView emptyView = (TextView) listView.getEmptyView().findViewById(R.id.empty);
            emptyView.setText(R.string.loading_conversations);
            Conversation2.startQueryForPrivate(queryHandler, 1906);
        } catch (SQLiteException e) {
            SqliteWrapper.checkSQLiteException(MmsApp.getInstance(), e);
        }
    }

    @Override
    protected void stopQuery() {
        if (queryHandler != null) {
            queryHandler.cancelOperation(1810);
            queryHandler.cancelOperation(1906);
        }
    }

    @Override
    public void createMenu(SwipeMenu menu) {
        SwipeMenuItem openItem = new SwipeMenuItem(MmsApp.getInstance());
        openItem.setId(0);
        openItem.setBackground(getResources().getDrawable(R.drawable.background_item_delete));
        openItem.setWidth(IoUtils.dpToPx(75));
        openItem.setIcon(R.drawable.ic_delete_wireframe);
        menu.addMenuItem(openItem);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logs each opening and closing of a row's swipe menu.
        listView.setOnSwipeItemStateChangeListener(new com.baoyz.swipemenulistview.SwipeMenuListView.OnSwipeItemStateChangeListener() {

            @Override
            public void onMenuClose() {
                ActionLogger.log(getActivity(), "1070602");
            }

            @Override
            public void onMenuOpen() {
                ActionLogger.log(getActivity(), "10706");
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is built on the application's ContentResolver.
        queryHandler = new PrivateQueryHandler(MmsApp.getInstance().getContentResolver());
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

        Cursor cursor = (Cursor) adapter.getItem(position);

        if (cursor != null) {
            int columnId = cursor.getColumnIndex("_id");

            if (columnId >= 0) {
                try {
                    long conversationId = cursor.getLong(columnId);

                    // the only swipe action here is delete
                    if (conversationId > 0 && index == 0) {
                        deleteThread(conversationId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ActionLogger.log(getActivity(), "1070601");
        return true;
    }

    private final class PrivateQueryHandler extends ThreadQueryHandler {

        public PrivateQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case 1906:
                    onConversationsLoaded(token, cookie, cursor);
                    break;

                case 1810:
                    onCountComplete(token, cookie, cursor);
                    break;

                case 1908:
                    onDeleteQueryComplete(1811, cookie, cursor);
                    break;

                case 1811:
                    onConfirmQueryComplete(cookie, cursor);
                    break;
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            switch (token) {
                case 1907:
                    onDeleteThreadsComplete(token, cookie, result);
                    break;
            }
        }


        protected void onConversationsLoaded(int token, Object cookie, Cursor cursor) {

            adapter.changeCursor(cursor);

            TextView emptyView = (TextView) listView.getEmptyView().findViewById(R.id.empty);
            emptyView.setText(getEmptyTextResId());

            MainActivity activity = getMainActivity();

            if (adapter.getCount() > 0) {
                Conversation2.startQueryPrivateCount(queryHandler, 1810);
            } else {
                if (activity != null) activity.setPrivateBoxBadge(0);
            }


            // Lets the activity rebuild its options menu for the new list.
            if (activity != null)
                activity.invalidateOptionsMenu();

        }


    }

}
