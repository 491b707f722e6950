/*
 * A ListView for message rows that hides its vertical scrollbar. The C key shortcut copies the
 * selected row's text message to the clipboard. Size changes are passed on to an optional
 * listener, and the list reports that it has no focusable descendants.
 */
package com.quadeno.mms.ui;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

public final class MessageListView extends ListView {

    public MessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        final MessageListItem view;
        switch (keyCode) {
            case KeyEvent.KEYCODE_C:
                // The cast requires every row to be a MessageListItem; the result is null when no
                // row is selected.
                view = (MessageListItem) getSelectedView();
                if (view != null) {
                    Message2 msg = view.getMessageItem();
                    // Only text messages are copied, and their plain body is copied without any
                    // subject.
                    if (msg != null && msg.isTextMessage()) {
                        ClipboardManager cb = (ClipboardManager) getContext()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        cb.setText(msg.mBody);
                        return true;
                    }
                }
                break;
        }
        // Other keys, and C when nothing can be copied, fall to the default shortcut handling.
        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            // The listener runs after super, so it sees the list at its new size.
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    void setOnSizeChangedListener(OnSizeChangedListener l) {
        sizeChangedListener = l;
    }

    private OnSizeChangedListener sizeChangedListener;

    public interface OnSizeChangedListener {
        public void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    // Never reports focusable children, which keeps focus off the list.
    @Override
    public boolean hasFocusable() {
        return false;
    }
}
