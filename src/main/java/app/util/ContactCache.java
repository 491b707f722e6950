/*
 * Starts one minimum-priority thread that reads the participants column of the app's conversations
 * provider and calls Conversation.get(address, false) for each address in it; a runtime failure is
 * logged and the cursor is always closed.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.mms.providers.MmsProviderContract;

import app.model.Conversation;

/**
 * Fills the recipient cache, in the background, with the participants of the app's
 * conversations, so that the conversation list finds their names at once.
 */
public final class ContactCache {

    private ContactCache() {
    }

    public static void preload(Context context) {
        // The thread outlives this call, so it keeps the application context when there is one.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    cursor = appContext.getContentResolver().query(
                            MmsProviderContract.Conversations.conversationsUri,
                            new String[] { "participants" }, null, null, null);
                    // A null cursor ends the loop at once.
                    while (cursor != null && cursor.moveToNext()) {
                        String participants = cursor.getString(0);
                        if (TextUtils.isEmpty(participants)) {
                            continue;
                        }
                        // Participants are ';'-separated; "a;;b" gives "a", "" and "b", and the
                        // empty one is skipped.
                        for (String address : participants.split(";")) {
                            if (!TextUtils.isEmpty(address)) {
                                // The returned value is not used; the call is made for its effect
                                // alone.
                                Conversation.get(address, false);
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // Only runtime failures are caught, and one ends the remaining preload.
                    Log.w("ContactCache", "preload failed", e);
                } finally {
                    IoUtils.closeQuietly(cursor);
                }
            }
        }, "ContactCache.preload");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
