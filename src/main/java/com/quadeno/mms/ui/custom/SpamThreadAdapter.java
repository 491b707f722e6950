/*
 * A CursorAdapter that shows spam threads as SpamThreadListItemView rows and keeps a
 * multi-selection keyed by thread id, not by list position. bindView reads the selected-id set and
 * the selection-mode flag for each row. Every method that changes selection calls
 * notifyDataSetChanged so visible rows rebind with the new state. Cursor content changes are
 * passed to an optional listener, and rows that go to the scrap heap are told to stop listening.
 */
package com.quadeno.mms.ui.custom;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.quadeno.mms.R;
import com.quadeno.mms.view.SpamThreadListItemView;

import java.util.HashSet;
import java.util.Set;

import app.model.SpamThread;

public class SpamThreadAdapter extends CursorAdapter implements AbsListView.RecyclerListener {
    private static final String TAG = SpamThreadAdapter.class.getSimpleName();
    private final LayoutInflater inflater;

    private ContentChangeListener listener;

    private boolean selectionEnabled;
    /**
     * Ids come from the row's SpamThread, so a selection stays with its thread even if cursor rows
     * shift after a requery.
     */
    private final Set<Long> selectedIds = new HashSet<Long>();

    public SpamThreadAdapter(final Context context, final LayoutInflater inflater,
            final Cursor cursor, final boolean autoRequery) {
        super(context, cursor, autoRequery);
        this.inflater = inflater;
    }

    /**
     * Empties the selection and also leaves selection mode, so rows rebind with neither state
     * shown.
     */
    public void clearSelection() {
        selectedIds.clear();
        selectionEnabled = false;
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // Rows normally come from newView's inflated layout; any other view type is logged and
        // left unbound.
        if (!(view instanceof SpamThreadListItemView)) {
            Log.e(TAG, "view is not instance of " + SpamThreadListItemView.class.getSimpleName());
            return;
        }

        // When the cursor row yields no SpamThread, the view is left showing whatever it was last
        // bound to.
        final SpamThread spamThread = SpamThread.fromCursor(cursor);
        if (spamThread == null)
            return;
        
        final SpamThreadListItemView spamThreadView = (SpamThreadListItemView) view;
        final long threadId = spamThread.getId();
        spamThreadView.bindThread(spamThread, isSelected(threadId), selectionEnabled);
    }

    public Set<Long> getSelectedIds() {
        return selectedIds;
    }

    /**
     * getItem returns the adapter's cursor moved to the position, so the position must be valid
     * for the current cursor.
     */
    public long getThreadId(final int position) {
        final Cursor cursor = (Cursor) getItem(position);

        final SpamThread spamThread = SpamThread.fromCursor(cursor);
        return spamThread.getId();
    }

    public boolean isSelected(final long id) {
        return selectedIds.contains(id);
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    /**
     * Adding an id that is already in the set has no effect.
     */
    public void selectItem(final int position, final boolean value) {
        final Cursor cursor = (Cursor) getItem(position);

        final SpamThread spamThread = SpamThread.fromCursor(cursor);
        final long threadId = spamThread.getId();
        selectedIds.add(threadId);

        notifyDataSetChanged();
    }

    public void setListener(final ContentChangeListener listener) {
        this.listener = listener;
    }

    public void enableSelectionMode() {
        selectionEnabled = true;
        notifyDataSetChanged();
    }

    /**
     * Flips membership of the thread at this position; for example, id 42 is removed if present
     * and added if absent.
     */
    public void toggleSelection(final int position) {
        final Cursor cursor = (Cursor) getItem(position);

        final SpamThread spamThread = SpamThread.fromCursor(cursor);
        final long threadId = spamThread.getId();
        if (selectedIds.contains(threadId)) {
            selectedIds.remove(threadId);
        } else {
            selectedIds.add(threadId);
        }
        notifyDataSetChanged();
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return inflater.inflate(R.layout.spam_thread_list_item, parent, false);
    }

    @Override
    protected void onContentChanged() {
        // The superclass handling runs first, and the listener is told only when a cursor is
        // present and still open.
        super.onContentChanged();
        if (listener == null) {
            return;
        }
        final Cursor cursor = getCursor();
        if ((cursor == null) || cursor.isClosed())
            return;

        listener.onAdapterContentChanged(this);
    }

    /**
     * RecyclerListener callback: a row that leaves the screen for reuse stops listening until it
     * is bound again.
     */
    @Override
    public void onMovedToScrapHeap(final View view) {
        if (view instanceof SpamThreadListItemView) {
            final SpamThreadListItemView spamThreadView = (SpamThreadListItemView) view;
            spamThreadView.stopListening();
        }
    }

    public interface ContentChangeListener {
        void onAdapterContentChanged(SpamThreadAdapter adapter);
    }
}
