package com.quadeno.mms.ui.custom;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.MenuItem;
import android.widget.TextView;

import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract.Conversations;
import com.quadeno.mms.ui.ConversationListFragment;

import android.support.v7.view.ActionMode;
import app.logging.ActionLogger;
import app.model.Conversation2;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import app.util.IoUtils;

import java.util.HashSet;

public class ArchiveFragment extends ConversationListFragment {

	private final class ArchiveQueryHandler extends ThreadQueryHandler {
		public ArchiveQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case 1806:
				applyConversationCursor(token, cookie, cursor);
				break;
			case 1811:
				onConfirmQueryComplete(cookie, cursor);
				break;
			case 1810:
				onCountComplete(token, cookie, cursor);
				break;
			case 1808:
				// The result of the 1808 query is passed on under token 1811, the same token this
				// switch sends to handleObsoleteQueryComplete.
				onDeleteQueryComplete(1811, cookie, cursor);
				break;
			default:
				break;
			}
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			switch (token) {
			case 1807:
				onDeleteThreadsComplete(token, cookie, result);
				break;
			default:
				break;
			}
		}

		protected void applyConversationCursor(int token, Object cookie, Cursor cursor) {
			// The empty view shows the loading text from startQuery until this swaps in the
			// archive-empty message.
			adapter.changeCursor(cursor);
			TextView emptyTv = (TextView) listView.getEmptyView().findViewById(R.id.empty);
			emptyTv.setText(getEmptyMessageId());

			MainActivity mainActivity = getMainActivity();
			// The unread count is queried only when the list has rows; an empty list reports 0
			// without a second query.
			if (adapter.getCount() > 0) {
				// start another query to get unread count
				Conversation2.queryUnreadCount(queryHandler, 1810);
			} else {
				// getMainActivity may return null, so every update through it is guarded.
				if (mainActivity != null)
					mainActivity.setArchiveBadge(0);
			}

			if (mainActivity != null) {
				mainActivity.invalidateOptionsMenu();
			}
		}
	}

	protected int getEmptyMessageId() {
		return R.string.no_archive;
	}

	@Override
	protected void onCountLoaded(int count) {
		MainActivity mainActivity = getMainActivity();
		if (mainActivity != null) {
			mainActivity.setArchiveBadge(count);
		}
	}

	@Override
	protected int getQueryToken() {
		return 1808;
	}

	@Override
	protected int getListType() {
		return 2;
	}

	@Override
	public int getActionMenuResId() {
		return R.menu.archive_multi_select_menu;
	}

	@Override
	public void onActionModeFinished() {
		super.onActionModeFinished();
		ActionLogger.log(getActivity(), "1020609");
	}

	@Override
	public boolean onActionItemClicked(ActionMode activeActionModeHandle,
			MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete:
			ActionLogger.log(getActivity(), "1080505");
			return deleteSelectedThreads(activeActionModeHandle);
		case R.id.unarchive:
			ActionLogger.log(getActivity(), "1080506");
			// The selection is copied before unarchiving and before the action mode is finished.
			HashSet<Long> selectedConversations = new HashSet<Long>(adapter.getSelectedIds());
			Conversations.unarchiveConversations(getActivity(), selectedConversations);

			if (activeActionModeHandle != null) {
				activeActionModeHandle.finish();
			}
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	public void startQuery() {
		try {
			TextView emptyTv = (TextView) listView.getEmptyView().findViewById(R.id.empty);
			emptyTv.setText(R.string.loading_conversations);
			Conversation2.queryConversations(queryHandler, 1806);
		} catch (SQLiteException e) {
			SqliteWrapper.checkSQLiteException(MmsApp.getInstance(), e);
		}
	}

	@Override
	protected void stopQuery() {
		if (queryHandler != null) {
			// Only the tokens started by startQuery (1806) and applyConversationCursor (1810) are
			// cancelled.
			queryHandler.cancelOperation(1810);
			queryHandler.cancelOperation(1806);
		}
	}

	@Override
	public void createMenu(SwipeMenu menu) {
		// The order of addMenuItem calls sets the swipe index: delete must stay first (0) and
		// unarchive second (1) to match onMenuItemClick.
		SwipeMenuItem deleteItem = new SwipeMenuItem(MmsApp.getInstance());
		deleteItem.setId(0);
		deleteItem.setBackground(getResources().getDrawable(R.drawable.background_item_delete));
		deleteItem.setWidth(IoUtils.dpToPx(75));
		deleteItem.setIcon(R.drawable.ic_delete_wireframe);
		menu.addMenuItem(deleteItem);

		SwipeMenuItem unarchive = new SwipeMenuItem(MmsApp.getInstance());
		unarchive.setId(1);
		unarchive.setBackground(getResources().getDrawable(R.color.color_blue_laban_sms));
		unarchive.setWidth(IoUtils.dpToPx(75));
		unarchive.setIcon(R.drawable.ic_unarchive_gesture);
		menu.addMenuItem(unarchive);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/* Log swipe item state changes */
		listView.setOnSwipeItemStateChangeListener(new com.baoyz.swipemenulistview.SwipeMenuListView.OnSwipeItemStateChangeListener() {

			@Override
			public void onMenuClose() {
				ActionLogger.log(getActivity(), "1080203");
			}

			@Override
			public void onMenuOpen() {
				ActionLogger.log(getActivity(), "10802");
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so that every query and delete this fragment starts is routed through
		// ArchiveQueryHandler.
		queryHandler = new ArchiveQueryHandler(MmsApp.getInstance().getContentResolver());
	}

	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		Cursor cursor = (Cursor) adapter.getItem(position);
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(BaseColumns._ID);
			if (columnIndex >= 0) {
				try {
					long id = cursor.getLong(columnIndex);
					// Rows without a positive _ID are ignored. Exceptions are only printed, and
					// the click is always reported as handled.
					if (id > 0) {
						if (index == 0) {
							deleteThread(id);
							ActionLogger.log(getActivity(), "1080201");
						} else if (index == 1) {
							Conversations.unarchiveConversation(getActivity(), Conversations.getConversationUri(id));
							ActionLogger.log(getActivity(), "1080202");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
}
