/*
 * Backs a conversation list from a cursor and keeps a set of selected thread ids that persists
 * across view recycling. Each row's thread id is read from cursor column 0; bindView uses it to
 * tell the row whether it is selected and whether selection mode is on. The select, deselect,
 * toggle and select-all methods change the set and then call notifyDataSetChanged, so visible rows
 * are bound again with the new state. Taps and long presses on a row's avatar are passed to an
 * OnItemClickListener. Cursor content changes are forwarded to a ContentChangeListener, and rows
 * entering the scrap heap are unbound.
 */
package com.quadeno.mms.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.quadeno.mms.R;

import java.util.HashSet;
import java.util.Set;

import app.model.Conversation2;

public class ConversationListAdapter extends CursorAdapter implements AbsListView.RecyclerListener,
		View.OnClickListener, View.OnLongClickListener {
	private final LayoutInflater inflater;
	private OnItemClickListener itemClickListener;
	private boolean selectionMode = false;

	/**
	 * Thread ids taken from cursor column 0. The set survives rebinds and is cleared only by
	 * exitSelectionMode.
	 */
	private final Set<Long> selectedIds = new HashSet<>();
	private ContentChangeListener contentChangeListener;
	private SelectionChangeListener selectionChangeListener;

	public ConversationListAdapter(Context context, LayoutInflater inflater, Cursor cursor) {
		// The false flag turns off automatic requery. Content changes reach onContentChanged
		// below, which only notifies the listener.
		super(context, cursor, false);
		this.inflater = inflater;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
        boolean isSummary = true;
		// Views that are not ConversationListItem are left unbound.
		if (!(view instanceof ConversationListItem)) {
			return;
		}
		ConversationListItem headerView = (ConversationListItem) view;
		final Conversation2 conversation = Conversation2.from(context, cursor);
		long threadId = cursor.getLong(0);
		headerView.bind(context, conversation, selectionMode,
                selectedIds.contains(threadId), this, cursor.getPosition(), isSummary);
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	public void enterSelectionMode() {
		selectionMode = true;

		// Rebinds every visible row so each one picks up the new mode.
		notifyDataSetChanged();
	}

	public void exitSelectionMode() {
		selectionMode = false;
		selectedIds.clear();

		notifyDataSetChanged();
	}

	public boolean isSelected(Conversation2 conversation) {
		return selectedIds.contains(conversation.getThreadId());
	}

	public boolean isAllSelected() {
		// Only the sizes are compared. The result is correct only while every selected id is also
		// a row in the current cursor; for example, 3 selected ids against 3 rows gives true.
		return selectedIds.size() == getCount();
	}

	public int getSelectedCount() {
		return selectedIds.size();
	}

	public Set<Long> getSelectedIds() {
		// Returns the live set itself, so any change a caller makes also changes what the rows
		// show.
		return selectedIds;
	}

	public void selectAll() {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			// getItem moves the shared cursor to row i and returns it. Unlike select and deselect,
			// this method does not call the selection listener.
			Cursor cursor = (Cursor) getItem(i);
			selectedIds.add(cursor.getLong(0));
		}
		notifyDataSetChanged();
	}

	public void select(long threadId) {
		selectedIds.add(threadId);
		notifyDataSetChanged();
		if (selectionChangeListener != null) {
			selectionChangeListener.onSelectionChanged();
		}
	}

	public void deselect(long threadId) {
		selectedIds.remove(threadId);
		notifyDataSetChanged();
		if (selectionChangeListener != null) {
			selectionChangeListener.onSelectionChanged();
		}
	}

	/**
	 * Flips the row's membership in the set and rebinds. It does not call the selection listener.
	 */
	public void toggleSelection(int position) {
		Cursor cursor = (Cursor) getItem(position);
		long threadId = cursor.getLong(0);
		if (selectedIds.contains(threadId)) {
			selectedIds.remove(threadId);
		} else {
			selectedIds.add(threadId);
		}
		notifyDataSetChanged();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Only the avatar area gets the click and long-click handlers, so taps elsewhere on the
		// row never reach this adapter.
		View v = inflater.inflate(R.layout.conversation_list_item_new, parent, false);
		v.findViewById(R.id.avatar_layout).setOnClickListener(this);
		v.findViewById(R.id.avatar_layout).setOnLongClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.avatar_layout) {

			// The conversation is read from the view's tag. If no tag was set, null is passed to
			// the listener.
			Conversation2 conversation = (Conversation2) v.getTag();

			if (null != itemClickListener) {
				itemClickListener.onConversationClick(this, v, conversation);
			}
		}
	}

	@Override
	protected void onContentChanged() {
		Cursor cursor = getCursor();
		// Skips the listener when the cursor is gone or closed, so no refresh runs against a dead
		// cursor.
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		if (contentChangeListener != null) {
			contentChangeListener.onAdapterContentChanged(this);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.avatar_layout) {
			Conversation2 conversation = (Conversation2) v.getTag();

			if (null != itemClickListener) {
				itemClickListener.onConversationLongClick(this, v, conversation);
			}
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
		return false;
	}

	/**
	 * Releases the list item wrapped in the recycled swipe row.
	 */
	@Override
	public void onMovedToScrapHeap(View view) {
		// Assumes every recycled row is a SwipeMenuLayout that wraps the item; any other view type
		// fails this cast.
		final SwipeMenuLayout item = (SwipeMenuLayout) view;
		ConversationListItem listItem = (ConversationListItem) item.getContentView();
		if (listItem != null) {
			listItem.unbind();
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setSelectionChangeListener(SelectionChangeListener listener) {
		selectionChangeListener = listener;
	}

	public void setContentChangeListener(ContentChangeListener listener) {
		contentChangeListener = listener;
	}

	public interface OnItemClickListener {
		void onConversationClick(ConversationListAdapter adapter, View view, Conversation2 conversation);
		void onConversationLongClick(ConversationListAdapter adapter, View view,
								 Conversation2 conversation);
	}

	public interface SelectionChangeListener {
		void onSelectionChanged();
	}

	public interface ContentChangeListener {
		void onAdapterContentChanged(ConversationListAdapter adapter);
	}
}
