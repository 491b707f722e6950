/*
 * Blocks a conversation's first recipient after the user confirms in a dialog. It can also store
 * that conversation's spam messages in the spam list. showBlockDialog checks that there are
 * recipients and that the app is the default SMS app, then shows the dialog. The OK handler adds
 * the address to the blacklist and copies the loaded messages under the list's lock. When the box
 * is checked, it hands the copies to reportSpamAsync. That task inserts the spam rows and backs up
 * the database on a pool thread. Back on the main thread, it asks for the thread to be deleted and
 * saves the unread count.
 */
package app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.SpamList;
import com.quadeno.callsmsblocker.backend.ws.autoreport.SpamInfo;
import com.quadeno.callsmsblocker.data.BlacklistItem;
import com.quadeno.callsmsblocker.util.DatabaseManager;
import com.quadeno.mms.R;
import com.quadeno.mms.ui.ComposeMessageActivity;
import com.quadeno.mms.ui.Message2;
import com.quadeno.mms.ui.MessageList;
import com.quadeno.mms.ui.QuickReplyComposeMessageActivity;
import com.quadeno.mms.view.MmsDialog;

import statusbar.StatusBarUtils;
import app.logging.ActionLogger;
import app.model.AddressList;
import app.model.Conversation;
import app.model.Conversation2;
import app.spam.DrawerController;

import java.util.ArrayList;
import java.util.List;

public class BlockContactHelper {

    /**
     * The background step inserts the messages. The post-execute step then runs on the main
     * thread. showBlockDialog passes copies made with Message2.copy, so the pool thread never
     * reads the adapter's live list.
     */
    public static void reportSpamAsync(final Context context, final List<Message2> messageList,
            final Conversation2.ConversationListener conversationListener, final Conversation2 conversation) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                insertSpamMessages(context, messageList);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A null conversation, or a thread id of zero or below, skips the delete request;
                // the unread count is still saved.
                if (conversation != null && conversation.getThreadId() > 0) {
                    Conversation2.startDeleteConversation(conversationListener, 1801, true,
                            conversation.getThreadId());
                }
                DrawerController.saveUnreadCount(context);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Maps address, body and date onto the SpamInfo fields number, msg and time.
     */
    private static SpamInfo toSpamInfo(Message2 message) {
        SpamInfo spam = new SpamInfo();
        spam.number = message.getAddress();
        spam.msg = message.getBody();
        spam.time = message.getDate();
        return spam;
    }

    /**
     * Builds the row stored in the spam list. read is forced to 1, and sim_id and imsi keep which
     * SIM the message came in on.
     */
    private static synchronized ContentValues toContentValues(Message2 message) {
        ContentValues values = new ContentValues();
        values.put("address", message.getAddress());
        values.put("body", message.getBody());
        values.put("date", message.getDate());
        values.put("read", 1);
        values.put("sim_id", message.getSimId());
        values.put("imsi", message.getImsi());
        return values;
    }

    /**
     * A null or empty list returns at once, with no inserts and no backup. Only messages whose
     * isSpam() is true are inserted. A list of three with one spam message gives one insert.
     */
    private static void insertSpamMessages(Context context, List<Message2> messageList) {
        if (messageList == null || messageList.isEmpty())
            return;

        ContentResolver resolver = context.getContentResolver();

        for (Message2 message : messageList) {
            if (message.isSpam()) {
                ContentValues values = toContentValues(message);
                SpamList.insertMessage(resolver, values);
            }
        }

        // Runs once after the loop, so a batch of several spam messages triggers a single backup.
        DatabaseManager.backupDatabase(context, 4);
    }

    /**
     * Nothing is blocked when the address list is null or empty; a toast is shown instead.
     */
    public static void showBlockDialog(final Activity activity,
            final Conversation2.ConversationListener conversationListener,
            AddressList configurator, final MessageList messageList, final Conversation2 conversation) {
        if (configurator == null || configurator.isEmpty()) {
            Toast.makeText(activity, R.string.empty_recipients, Toast.LENGTH_SHORT).show();
            return;
        }

        // Blocking requires being the default SMS app
        if (!StatusBarUtils.isDefaultSmsApp(activity)) {
            // The result returns to the activity under request code 1. This call ends without
            // showing the block dialog.
            Intent intent = StatusBarUtils.getDefaultSmsAppIntent(activity);
            activity.startActivityForResult(intent, 1);
            return;
        }

        // Only the first recipient is blocked, even when the list holds several; the emptiness
        // check above keeps index 0 in range.
        final Conversation contact = configurator.get(0);

        View customView = activity.getLayoutInflater().inflate(R.layout.simple_checkbox_dialog_layout, null);

        TextView checkboxContentTv = customView.findViewById(R.id.checkbox_content);
        checkboxContentTv.setText(R.string.block_checkbox_content);

        final CheckBox checkBox = (CheckBox) customView.findViewById(R.id.check);

        TextView contentTv = customView.findViewById(R.id.message);
        contentTv.setText(activity.getString(R.string.block_contact_content, contact.getAddress()));

        TextView noteTv = customView.findViewById(R.id.note_content);
        noteTv.setText(R.string.block_checkbox_note);

        View selectView = customView.findViewById(R.id.selectableView);
        // With no messages or a read-only list, the row holding the box is hidden and the box is
        // forced off. The OK handler then never reports spam.
        if (messageList == null || messageList.isEmpty()) {
            checkBox.setChecked(false);
            selectView.setVisibility(View.GONE);
        } else if (messageList.isReadOnly()) {
            checkBox.setChecked(false);
            selectView.setVisibility(View.GONE);
        } else {
            // A tap anywhere on the row toggles the box.
            selectView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        }

        final MmsDialog dialog = new MmsDialog(activity);
        dialog.show();
        dialog.setTitleText(R.string.block_contact_dialog_title);
        dialog.setCancelText(android.R.string.cancel);
        dialog.setOkText(android.R.string.ok);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCustomView(customView);
        // Cancel only dismisses the dialog and logs an action when shown from one of the two
        // compose screens.
        dialog.setCancelListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (activity instanceof ComposeMessageActivity) {
                    ActionLogger.log(activity, "1030903");
                } else if (activity instanceof QuickReplyComposeMessageActivity) {
                    ActionLogger.log(activity, "1140303");
                }
            }
        });
        dialog.setOkListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                final String number = contact.getAddress();
                // Blacklist.add's result decides the toast. When it returns false, the address is
                // not confirmed to the user.
                boolean inserted = addToBlacklist(activity, number, 1, 2);
                if (inserted) {
                    // A contact with no display name is shown by its number.
                    String name = TextUtils.isEmpty(contact.getDisplayName()) ? number : contact.getDisplayName();
                    String content = activity.getString(R.string.add_new_block_success_content, name);
                    Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
                }

                // Messages are reported only when the box is checked. The box also decides
                // which action is logged.
                if (messageList != null && !messageList.isReadOnly()) {

                    List<SpamInfo> spamList = new ArrayList<>();
                    List<Message2> messageList2 = new ArrayList<>();
                    // Holding the list's lock keeps size and items consistent while they are read.
                    // Null entries are skipped, and each remaining message is copied so later
                    // changes to the list do not reach the report.
                    synchronized (messageList) {
                        int size = messageList.getCount();
                        Message2 message;
                        if (messageList != null) {
                            for (int i = 0; i < size; i++) {
                                message = messageList.get(i);
                                if (message != null) {
                                    messageList2.add(Message2.copy(message));
                                    spamList.add(toSpamInfo(message));
                                }
                            }
                        }
                    }

                    // Reporting happens only with the box checked. An action is logged only when
                    // it is unchecked, and only from the two compose screens.
                    if (checkBox.isChecked()) {
                        reportSpamAsync(activity, messageList2, conversationListener, conversation);
                    }

                    if (!checkBox.isChecked()) {
                        if (activity instanceof ComposeMessageActivity) {
                            ActionLogger.log(activity, "1030902");
                        } else if (activity instanceof QuickReplyComposeMessageActivity) {
                            ActionLogger.log(activity, "1140302");
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the number itself as the rule, with an empty tag and the given options and type.
     * Returns whatever Blacklist.add returns.
     */
    private static boolean addToBlacklist(Context context, String number, int options, int type) {
        BlacklistItem item = new BlacklistItem();
        item.setOptions(options);
        item.setRule(number);
        item.setTag("");
        item.setType(type);
        return Blacklist.add(context, item);
    }
}
