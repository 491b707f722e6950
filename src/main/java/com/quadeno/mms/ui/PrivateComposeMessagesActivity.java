/*
 * Compose screen for private conversations that stays locked until the password is entered. Static
 * factories resolve an address or thread id into an intent for this activity. While locked, back
 * presses are ignored and unlocking goes through PasswordActivity; arriving from a notification
 * always resets the screen to locked. An extra menu entry moves the conversation back to the inbox
 * and closes the screen when the move finishes.
 */
package com.quadeno.mms.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.quadeno.mms.R;
import com.quadeno.mms.providers.MmsProviderContract;
import com.quadeno.mms.view.MmsDialog;

import app.logging.ActionLogger;

public class PrivateComposeMessagesActivity extends ComposeMessageActivity {

    public static Intent createIntentForAddress(Context context, String address) {
        // Resolves the address to a thread id through the provider contract, then builds the
        // intent for that thread.
        long threadId = MmsProviderContract.Conversations.getOrCreateConversationIdFromAddresses(context, address, true);
        return createIntentForThread(context, threadId);
    }

    public static Intent createIntentForThread(Context context, long threadId) {
        Intent i = new Intent(context, PrivateComposeMessagesActivity.class);
        // A thread id of zero or below leaves the intent without a data Uri.
        if (threadId > 0) {
            Uri uri = MmsProviderContract.Conversations.getMessagesUri(threadId);
            i.setData(uri);
        }
        return i;
    }

    @Override
    public void requirePasswordUnlock() {
        Intent intent = new Intent(this, PasswordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Passes finish_on_back on to the password screen only when this activity was itself
        // started with it.
        if (getIntent().getBooleanExtra("finish_on_back", false)) {
            intent.putExtra("finish_on_back", true);
        }
        // The unlock result returns under REQUEST_PRIVATE_MESSAGE; the zero transitions switch
        // screens without animation.
        startActivityForResult(intent, REQUEST_PRIVATE_MESSAGE);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // While locked, back does nothing, so the screen can only be left after unlocking.
        if (!unlocked) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void addPrivateOption(Menu menu) {
        // Item id 14 must match the check in handleMenuItem.
        menu.add(0, 14, 0, R.string.remove_contact_out_of_private);
    }
    
    @Override
    protected void handleMenuItem(MenuItem item) {
        if (item.getItemId() == 14) {
            final MmsDialog dialog = new MmsDialog(PrivateComposeMessagesActivity.this);
            dialog.show();
            dialog.setTitleText(R.string.remove_contact_out_of_private);
            dialog.setMessage(R.string.move_conv_to_inbox);
            dialog.setOkText(R.string.ok);
            dialog.setCancelText(R.string.no);
            dialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Only the first recipient's address is passed to the mover, so the
                    // conversation must have at least one recipient; the screen finishes once the
                    // move reports done.
                    MessageMover.start(PrivateComposeMessagesActivity.this, mConversation.getRecipients().get(0).getAddress(), new MessageMover.MoveListener() {
                        @Override
                        public void onDone() {
                            finish();
                        }
                    });
                }
            });
            // Logged when the confirmation dialog opens, whether or not the user confirms.
            ActionLogger.log(this, "1030709");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Opening from a notification clears any unlocked state, so the password is always
        // requested on that path.
        if (fromNotification) {
            unlocked = false;
        }
    }

    @Override
    protected boolean isPasswordProtected() {
        return true;
    }

}
