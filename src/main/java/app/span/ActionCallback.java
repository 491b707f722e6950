/*
 * Callback invoked with a context and the message an action applies to.
 */
package app.span;

import android.content.Context;

import app.backup.SmsMessage2;

public interface ActionCallback {
    void onAction(Context context, SmsMessage2 message);
}
