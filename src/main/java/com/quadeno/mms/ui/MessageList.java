package com.quadeno.mms.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.quadeno.mms.R;

import java.util.regex.Pattern;

import app.telephony.SmsSimManager;

/**
 * The list of a conversation's messages: a CursorAdapter over the app's messages table
 * (Messages.messageProjection) that shows each row as a MessageListItem bound to a Message2.
 * Message2 objects are cached by type and id.
 */
public class MessageList extends CursorAdapter {

    /** Told when the list's data changed (pending) and when the store's content changed (ready). */
    public interface ChangeListener {
        void onChangePending(MessageList messageList);

        void onChangeReady(MessageList messageList);
    }

    /** The message list of a search: the same rows, with the query highlighted. */
    public static class SearchAdapter extends MessageList {
        public SearchAdapter(Context context, Cursor cursor, ListView listView, Pattern highlight) {
            super(context, cursor, listView, false, highlight);
        }
    }

    private static final int CACHE_SIZE = 50;

    private final LayoutInflater inflater;
    private final boolean editable;
    private final Pattern highlight;
    private final LruCache<String, Message2> cache = new LruCache<>(CACHE_SIZE);
    private ChangeListener changeListener;
    private Handler handler;
    private boolean showSendStatus = true;

    /**
     * editable false makes the list read-only: its messages are shown but not acted on (as
     * when blocking the sender).
     */
    public MessageList(Context context, Cursor cursor, ListView listView, boolean editable,
            Pattern highlight) {
        super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
        this.inflater = LayoutInflater.from(context);
        this.editable = editable;
        this.highlight = highlight;
    }

    public void setOnChangeListener(ChangeListener listener) {
        changeListener = listener;
    }

    /** The handler that the rows send retry/details requests to. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** Set while a background is shown behind the rows, which are then drawn for it. */
    public void setShowSendStatus(boolean show) {
        if (showSendStatus != show) {
            showSendStatus = show;
            notifyDataSetChanged();
        }
    }

    public boolean isReadOnly() {
        return !editable;
    }

    /** The message of a row: from the cache, or built from the cursor's current row. */
    public Message2 getMessage(String type, long id, Cursor cursor) {
        String key = type + id;
        Message2 message = cache.get(key);
        if (message == null && cursor != null && !cursor.isClosed()) {
            message = new Message2(mContext, type, cursor, highlight);
            cache.put(key, message);
        }
        return message;
    }

    /** The message at a list position, or null when the position has no row. */
    public Message2 get(int position) {
        Cursor cursor = (Cursor) getItem(position);
        if (cursor == null) {
            return null;
        }
        return getMessage("sms", cursor.getLong(0), cursor);
    }

    /** The list cursor moved to the row of the message, or null when it is not in the list. */
    public Cursor findCursor(Message2 message) {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getLong(0) == message.getId()) {
                    return cursor;
                }
            } while (cursor.moveToNext());
        }
        return null;
    }

    /** Drops the cached messages and the cursor. */
    public void release() {
        cache.evictAll();
        changeCursor(null);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.message_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (!(view instanceof MessageListItem)) {
            return;
        }
        MessageListItem item = (MessageListItem) view;
        Message2 message = getMessage("sms", cursor.getLong(0), cursor);
        item.setMsgListItemHandler(handler);
        item.hasBackground = showSendStatus;
        item.bind(message, false, cursor.getPosition(),
                SmsSimManager.getInstance(context).isDualSimReady());
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (changeListener != null) {
            changeListener.onChangePending(this);
        }
    }

    /** The store changed: the cached messages are stale and the owner queries again. */
    @Override
    protected void onContentChanged() {
        cache.evictAll();
        if (getCursor() != null && !getCursor().isClosed() && changeListener != null) {
            changeListener.onChangeReady(this);
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        cache.evictAll();
        return super.swapCursor(newCursor);
    }
}
