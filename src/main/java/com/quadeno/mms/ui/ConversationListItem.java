/*
 * Shows one conversation row and keeps it current. bind stores the Conversation2 and the selection
 * state, registers the row with Conversation's listeners, and calls refresh, which fills the
 * names, snippet, date, unread count and avatar. When a contact changes, onConversationChanged
 * redraws the row only if that contact is one of its recipients. unbind removes the listener and
 * clears the conversation, after which refresh and the change callbacks do nothing. The child
 * views are found in onFinishInflate, so bind and refresh need the layout to have been inflated
 * first.
 */
package com.quadeno.mms.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadeno.mms.R;
import com.quadeno.mms.view.AvatarView;

import app.model.Conversation;
import app.model.Conversation2;

/**
 * One row of a conversation list (layout conversation_list_item_new): the recipients' avatar and
 * names, the date, the snippet (or draft) and the unread count. The row's Conversation2 is kept in
 * the avatar's tag for the adapter's avatar clicks.
 */
public class ConversationListItem extends LinearLayout implements Conversation.ConversationListener {
    /**
     * These stay null until onFinishInflate finds them in the inflated layout.
     */
    private AvatarView avatarView;
    private TextView fromView;
    private TextView dateView;
    private TextView subjectView;
    private TextView unreadCountView;

    /**
     * Null before the first bind and after unbind; refresh and the change callback both check it.
     */
    private Conversation2 conversation;
    private boolean selectionMode;
    private boolean selected;

    public ConversationListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatarView = (AvatarView) findViewById(R.id.avatar_layout);
        fromView = (TextView) findViewById(R.id.from);
        dateView = (TextView) findViewById(R.id.date);
        subjectView = (TextView) findViewById(R.id.subject);
        unreadCountView = (TextView) findViewById(R.id.unread_count);
    }

    public Conversation2 getConversation() {
        return conversation;
    }

    /**
     * Shows a conversation. In selection mode a selected row shows the selection avatar instead
     * of the recipients'.
     */
    public void bind(Context context, Conversation2 conversation, boolean selectionMode,
            boolean selected, ConversationListAdapter adapter, int position, boolean isSummary) {
        this.conversation = conversation;
        this.selectionMode = selectionMode;
        this.selected = selected;
        avatarView.setTag(conversation);
        Conversation.addListener(this);
        refresh();
    }

    /** Stops following contact changes for the row that was shown. */
    public void unbind() {
        Conversation.removeListener(this);
        conversation = null;
    }

    /** Shows the bound conversation again (names, avatar, counts). */
    public void refresh() {
        // An unbound row is left as it was rather than cleared.
        if (conversation == null) {
            return;
        }
        Context context = getContext();
        String names = recipientNames();
        fromView.setText(names);

        String snippet = conversation.getSnippet();
        subjectView.setText(snippet == null ? "" : snippet);

        // A date of 0 or less shows blank instead of a formatted time.
        dateView.setText(conversation.getDate() > 0
                ? DateFormatter.formatDate(context, conversation.getDate()) : "");

        int unread = conversation.getUnreadCount();
        boolean hasUnread = unread > 0;
        unreadCountView.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
        // The count is set even when the view is hidden, so 5 unread shows "5" with bold names and
        // snippet, while 0 hides the view and sets normal type.
        unreadCountView.setText(String.valueOf(unread));
        fromView.setTypeface(null, hasUnread ? Typeface.BOLD : Typeface.NORMAL);
        subjectView.setTypeface(null, hasUnread ? Typeface.BOLD : Typeface.NORMAL);

        if (selectionMode && selected) {
            avatarView.showMultiSelectAvatar();
        } else {
            avatarView.setContacts(conversation.getRecipients());
        }
        // The activated state follows the selection avatar, so outside selection mode no row is
        // activated, even one flagged as selected.
        setActivated(selectionMode && selected);
    }

    private String recipientNames() {
        StringBuilder names = new StringBuilder();
        for (Conversation recipient : conversation.getRecipients()) {
            // The separator goes only between names, e.g. "Ann, Bob"; with no recipients the text
            // is "".
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(recipient.getDisplayName());
        }
        return TextUtils.isEmpty(names) ? "" : names.toString();
    }

    @Override
    public void onConversationChanged(final Conversation changed) {
        // post runs the check later on the view's UI thread, so it tests the conversation bound at
        // that time, not the one bound when the change was reported.
        post(new Runnable() {
            @Override
            public void run() {
                if (conversation != null && conversation.getRecipients().contains(changed)) {
                    refresh();
                }
            }
        });
    }
}
