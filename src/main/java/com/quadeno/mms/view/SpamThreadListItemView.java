package com.quadeno.mms.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.quadeno.mms.MmsApp;
import com.quadeno.mms.R;
import com.quadeno.mms.ui.DateFormatter;

import app.model.Conversation;
import app.model.SpamThread;

public class SpamThreadListItemView extends LinearLayout implements Conversation.ConversationListener {
    /**
     * Created with no looper argument, so it is bound to the thread that first loads this class.
     * All instances share it.
     */
    private static final Handler handler = new Handler();
    /**
     * Resolved once at class load through the application instance, so MmsApp must be initialized
     * before this view class is first used.
     */
    private static int selectedColor = MmsApp.getInstance().getResources().getColor(R.color.color_white_selected);

    private SpamThread thread;
    private ImageView checkIcon;
    private NewRobotoTextView fromView;
    private NewRobotoTextView unreadCountView;
    private NewRobotoTextView dateView;
    private EmojiconTextView subjectView;

    public SpamThreadListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
    }

    public SpamThreadListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(false);
    }

    @SuppressWarnings("deprecation")
    private void updateCheck(boolean isSelected, boolean on) {
        checkIcon.setVisibility(on ? View.VISIBLE : View.GONE);
        if (isSelected) {
            checkIcon.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
            checkIcon.setColorFilter(getResources().getColor(R.color.color_blue_laban_sms));
            setBackgroundColor(selectedColor);
        } else {
            checkIcon.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
            checkIcon.setColorFilter(0xFFAAAAAA);
            setBackgroundResource(R.drawable.selector_conv_list_item);
        }
    }

    private void updateDate() {
        // A date of 0 or below falls back to the current time, so an undated thread shows as just
        // now.
        long date = thread.getDate() > 0L ? thread.getDate() : System.currentTimeMillis();
        dateView.setText(DateFormatter.formatDate(getContext(), date));
    }

    private void updateFrom() {
        Conversation conversation = Conversation.get(thread.getAddress(), false);
        fromView.setText(conversation.getDisplayName());
    }

    private void updateSubject() {
        String snippet = thread.getSnippet();
        // An empty snippet leaves the previous text in place rather than clearing it.
        if(!TextUtils.isEmpty(snippet))
            subjectView.setText(snippet);
    }

    private void updateUnreadCount() {
        if (thread.hasUnread()) {
            unreadCountView.setText(String.valueOf(thread.getUnread()));
            unreadCountView.setVisibility(View.VISIBLE);
        } else
            unreadCountView.setVisibility(View.GONE);
    }

    public void bindThread(SpamThread thread, boolean isSelected, boolean checkMode) {
        this.thread = thread;

        updateCheck(isSelected, checkMode);

        updateFrom();
        updateUnreadCount();
        updateDate();
        updateSubject();

        // Stays registered after binding until stopListening is called, so callers own that
        // cleanup.
        Conversation.addListener(this);
    }

    public void stopListening() {
        Conversation.removeListener(this);
    }

    /**
     * Returns 0 before the first bindThread.
     */
    public long getThreadId() {
        if (thread == null)
            return 0;
        return thread.getId();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Initialize the rest of the item view
        checkIcon = (ImageView) findViewById(R.id.check);
        fromView = (NewRobotoTextView) findViewById(R.id.from);
        unreadCountView = (NewRobotoTextView) findViewById(R.id.unread_count);
        dateView = (NewRobotoTextView) findViewById(R.id.date);
        subjectView = (EmojiconTextView) findViewById(R.id.subject);

        setBackgroundResource(R.drawable.selector_conv_list_item);
    }

    @Override
    public void onConversationChanged(Conversation conv) {
        // Posts to the shared handler instead of updating directly, so the name refresh runs on
        // that handler's thread whichever thread reports the change.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateFrom();
            }
        });
    }
}
