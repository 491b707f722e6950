/*
 * Model of a message held in the spam store, built from a cursor row, with static helpers that
 * load or delete messages through SpamList and start asynchronous queries on an AsyncQueryHandler.
 * toContentValues turns a message into a row for a given conversation, matching its SIM by IMSI on
 * multi-SIM devices.
 */
package app.model;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quadeno.callsmsblocker.SpamList;
import com.quadeno.callsmsblocker.providers.SpamMetadata;

import java.util.ArrayList;
import java.util.List;

import app.telephony.SimHelperBase;
import app.telephony.SmsSimManager;

public class SpamMessage {
    public static final Uri CONTENT_URI = SpamMetadata.Messages.CONTENT_URI;
    /**
     * fillFromCursor reads columns by position in this order, so any cursor handed to the
     * constructor must list these columns in the same order.
     */
    public static final String[] PROJECTION = {"_id", "thread_id", "address", "body", "date", "sim_id", "imsi", "read"};

    private long id;
    private long threadId;
    private long date;
    private int read;
    private int simId;
    private String imsi;
    private String address;
    private String body;

    public SpamMessage(Cursor cursor) {
        fillFromCursor(this, cursor);
    }

    private static void fillFromCursor(SpamMessage message, Cursor cursor) {
        message.id = cursor.getLong(0);
        message.threadId = cursor.getLong(1);
        message.address = cursor.getString(2);
        message.body = cursor.getString(3);
        message.date = cursor.getLong(4);
        message.read = cursor.getInt(7);
        message.simId = cursor.getInt(5);
        message.imsi = cursor.getString(6);
    }

    public static SpamMessage fromCursor(Cursor cursor) {
        return new SpamMessage(cursor);
    }

    /**
     * Collects every row into a list; any exception is printed and the rows read so far are
     * returned, and the cursor is closed on every path. An empty or null cursor gives an empty
     * list.
     */
    public static List<SpamMessage> getMessagesByThreadId(ContentResolver resolver, long threadId) {
        List<SpamMessage> messageList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = SpamList.getMessagesByThreadId(resolver, threadId);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    SpamMessage message = SpamMessage.fromCursor(cursor);
                    if (message != null) {
                        messageList.add(message);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return messageList;
    }

    public static void deleteMessage(AsyncQueryHandler handler, int token, long messageId) {
        SpamList.startDeleteSingleMessage(handler, token, messageId);
    }

    public static void startThreadQuery(AsyncQueryHandler handler, int token, long threadId) {
        // Cancelling first drops a still-pending query with the same token, so an older result
        // cannot arrive after the new one; the thread id goes as the cookie to onQueryComplete,
        // and rows come oldest first.
        handler.cancelOperation(token);
        Uri uri = CONTENT_URI;
        String[] selectionArgs = new String[]{Long.toString(threadId)};
        handler.startQuery(token, threadId, uri, PROJECTION, "thread_id = ?", selectionArgs, "date asc");
    }

    public static void startUnreadQuery(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);
        // A null projection asks for all columns, so these rows are not bound to follow
        // PROJECTION's order.
        handler.startQuery(token, null, CONTENT_URI, null, "read = 0", null, null);
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    public long getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public String getImsi() {
        return imsi;
    }

    public int getRead() {
        return read;
    }

    public int getSimId() {
        return simId;
    }

    public long getThreadId() {
        return threadId;
    }

    /**
     * The threadId argument, not the message's own thread id, fills conversation_id; type and seen
     * are fixed at 1.
     */
    public ContentValues toContentValues(Context context, long threadId) {
        ContentValues values = new ContentValues();
        values.put("participant", getAddress());
        values.put("body", getBody());
        values.put("date", getDate());
        values.put("type", 1);
        values.put("seen", 1);
        values.put("read", getRead());

        if (SmsSimManager.getInstance(context).isMultiSim()) {
            final SimHelperBase simHelper = SmsSimManager.getInstance(context).getSimHelper();
            String imsi = getImsi();
            // A known IMSI is matched against slot 0 and then slot 1, so the second SIM's IMSI
            // gives sim_slot 1; an IMSI matching neither leaves sim_slot unset, and an empty one
            // falls back to the stored sim id.
            if(!TextUtils.isEmpty(imsi)) {
                if(imsi.equals(simHelper.getSimImsi(0))) {
                    values.put("sim_slot", 0);
                } else if(imsi.equals(simHelper.getSimImsi(1))) {
                    values.put("sim_slot", 1);
                }
            } else {
                values.put("sim_slot", getSimId());
            }
        }
        values.put("conversation_id", threadId);
        return values;
    }
}
