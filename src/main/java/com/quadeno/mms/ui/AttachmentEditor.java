/*
 * Holds a send button whose enabled and focusable state follows the canSend flag. setCanSend
 * refreshes the button only when the flag actually changes, and updateButtonState does nothing
 * while sendButton is null.
 */
package com.quadeno.mms.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * This view contains the attachment editor.
 */
public class AttachmentEditor extends LinearLayout {

    private Button sendButton;
    private boolean canSend;

    public AttachmentEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHandler(Handler handler) {
    }

    private void updateButtonState() {
        if (sendButton != null) {
            sendButton.setEnabled(canSend);
            sendButton.setFocusable(canSend);
        }
    }

    public void setCanSend(boolean canSend) {
        if (this.canSend != canSend) {
            this.canSend = canSend;
            this.updateButtonState();
        }
    }
}
