/*
 * Pop-up quick reply window for one conversation, built on the full compose screen. Two static
 * fields are shared across instances: isResumed tracks whether a window is in the foreground, and
 * pendingThreadId keeps the thread from the last createIntentForThread call for the "all messages"
 * action. The options menu is rebuilt on each prepare and its item ids are handled in
 * onOptionsItemSelected. The message query shows unread messages of type 1, plus those dated from
 * mLastMessageDate onward, and leaving through Home closes the window and clears the shared state.
 */
package com.quadeno.mms.ui;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.regex.Pattern;

import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;

import app.util.BlockContactHelper;
import app.logging.ActionLogger;
import app.model.Conversation2;
import statusbar.StatusBarUtils;

public class QuickReplyComposeMessageActivity extends ComposeMessageActivity {

    private Menu optionsMenu;

    /**
     * True only between onResume and the next onPause, onDestroy or onUserLeaveHint; being static,
     * it reflects whichever instance changed it last.
     */
    public static boolean isResumed;

    /**
     * A value of -1 means no thread is pending.
     */
    public static long pendingThreadId = -1;

    public static Intent createIntentForThread(Context context, long threadId) {
        // Recorded before the threadId > 0 check, so even a zero or negative id is kept as the
        // pending thread.
        pendingThreadId = threadId;
        Intent i = new Intent(context, QuickReplyComposeMessageActivity.class);
        if (threadId > 0) {
            Uri uri = Conversation2.getUri(threadId);
            i.setData(uri);
        }
        return i;
    }

    @Override
    public boolean isMainMode() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActionLogger.log(this, "11408");
    }

    @Override
    public int getThemeResource() {
        return R.style.MmsTheme_QuickReply;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the toolbar icon and sets a black title for the quick reply theme.
        getSupportActionBar().setIcon(null);
        mToolbar.setTitleTextColor(getResources().getColor(android.R.color.black));
    }

    @Override
    protected void onDestroy() {
        isResumed = false;
        // Cleared so a later "all messages" action never reuses a closed window's thread; a window
        // recreated (rotated) keeps its thread.
        if (!isChangingConfigurations())
            pendingThreadId = -1;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new message resets the date bound, so the next query returns to the unread-only
        // selection; the open menu and message dialog from the previous message are closed first.
        mLastMessageDate = -1;
        if (optionsMenu != null) {
            optionsMenu.close();
        }
        if (mMessageOptionsDialog != null) {
            mMessageOptionsDialog.dismiss();
        }
        refreshConversation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Ids 33, 34 and 35 match the items added in onPrepareOptionsMenu; 35 is reached from both
        // the submenu entry and the toolbar close icon.
        switch (itemId) {
            case 33:
                dialNumber();
                ActionLogger.log(this, "1140201");
                break;

            case 11:
                // When the app is not the default SMS app, blocking is replaced by a request to
                // become default under request code 1.
                if (StatusBarUtils.isDefaultSmsApp(getApplicationContext())) {
                    BlockContactHelper.showBlockDialog(this, mQueryHandler, getRecipients(), mPrivateMessageList,
                            mConversation);
                    ActionLogger.log(this, "1140202");
                } else {
                    startActivityForResult(StatusBarUtils.getDefaultSmsAppIntent(this), 1);
                }
                break;

            case 34:
                // Opens the full conversation for pendingThreadId rather than mConversation,
                // carrying the typed draft in extra_content_message, then closes this window.
                Intent intent = ComposeMessageActivity.createIntent(getApplicationContext(), pendingThreadId);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("extra_notification", true);
                intent.putExtra("extra_content_message", mTextEditor.getText().toString());
                startActivity(intent);
                finish();
                ActionLogger.log(this, "1140203");
                break;

            case 35:
                finish();
                ActionLogger.log(this, "11401");
                break;

            default:
                break;
        }
        // Returns true for every id, so no item is passed on to the base class.
        return true;
    }

    @Override
    public void onConversationChanged() {
    }

    @Override
    public boolean isPrivateMode() {
        return false;
    }

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // Cleared first because this runs each time the menu is shown; without clearing, every
        // showing would add another copy of each item.
        optionsMenu.clear();
        SubMenu more_option = optionsMenu.addSubMenu(1, 36, 0, R.string.more);
        MenuItem moreOptionMenuItem = more_option.getItem();
        moreOptionMenuItem.setIcon(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha_black);
        moreOptionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        more_option.addSubMenu(1, 33, 0, R.string.menu_call);
        addBlockContactOption(more_option);
        more_option.addSubMenu(1, 34, 0, R.string.all_messages);
        more_option.addSubMenu(1, 35, 0, R.string.close_window);
        optionsMenu.setGroupVisible(1, true);

        optionsMenu.add(1, 35, 0, R.string.close_window)
                .setIcon(R.drawable.ic_close_quick_reply)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected void onResume() {
        isResumed = true;
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        mLastMessageDate = -1;
        pendingThreadId = -1;
        isResumed = false;
        finish();
    }

    @Override
    public void createMessageList(Pattern query) {
        // Both adapters start with no cursor; the two queries in refreshMessageList fill them.
        mMessageList = new MessageList.SearchAdapter(this, null, mMsgListView, query);
        mPrivateMessageList = new MessageList.SearchAdapter(this, null, mMsgListView, query);
    }

    @Override
    public void onMessageSent() {
    }

    @Override
    public void refreshMessageList() {
        // MESSAGE_LIST_QUERY_PRIVATE_TOKEN loads the whole conversation; MESSAGE_LIST_QUERY_TOKEN
        // loads the filtered message set.
        startMessageQuery(MESSAGE_LIST_QUERY_TOKEN);
        startMessageQuery(MESSAGE_LIST_QUERY_PRIVATE_TOKEN);
    }

    @Override
    public void startMessageQuery(int token) {
        Uri conversationUri = mConversation.getUri();
        Log.e("token", "" + token);
        if (conversationUri == null) {
            logDebug("##### startMsgListQuery: conversationUri is null, bail!");
            return;
        }

        final long threadId = mConversation.getThreadId();
        if (Log.isLoggable("Mms:app", Log.VERBOSE)) {
            logDebug("startMsgListQuery for " + conversationUri + ", threadId=" + threadId + " token: " + token + " mConversation: " + mConversation
            );
        }

        // Cancels any pending query with the same token so older results cannot arrive after the
        // new ones.
        mQueryHandler.cancelOperation(token);
        try {
            if (token == MESSAGE_LIST_QUERY_PRIVATE_TOKEN) {
                // The private token uses no selection or sort order, loading the whole
                // conversation.
                mQueryHandler.startQuery(token, threadId, conversationUri, MmsProviderContract.Messages.messageProjection, null, null,
                        null);
            } else {
                String selection;
                // With mLastMessageDate at -1 the selection is "read=0 AND type = 1"; with 1700 it
                // becomes "(date>=1700 OR read=0) AND type = 1", sorted by ascending date.
                if (mLastMessageDate == -1) {
                    selection = "read=0 AND type = 1";
                } else {
                    selection = "(date>=" + mLastMessageDate + " OR read=0) AND type = 1";
                }
                mQueryHandler.startQuery(token, threadId, conversationUri, MmsProviderContract.Messages.messageProjection,
                        selection, null, "date asc");
            }
        } catch (SQLiteException e) {
            // Only SQLiteException is caught here and handed to SqliteWrapper; other exceptions
            // propagate to the caller.
            SqliteWrapper.checkSQLiteException(this, e);
        }
    }
}
