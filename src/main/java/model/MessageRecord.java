package model;

import android.database.Cursor;

import com.quadeno.mms.providers.MmsProviderContract;

/**
 * One row of the app's own messages table, read from a cursor queried with
 * MmsProviderContract.Messages.messageProjection. getId() is the linked system SMS id
 * (sms_msg_id) and getMessageId() the row's own _id.
 */
public class MessageRecord {
    /** The column order the constructor reads. */
    public static final String[] PROJECTION = MmsProviderContract.Messages.messageProjection;

    private final long messageId;
    private final long conversationId;
    private final long date;
    private final int error;
    private final boolean locked;
    private final String address;
    private final int read;
    private final int simSlot;
    private final long smsId;
    private final int status;
    private int type;
    private final String body;
    private final boolean scheduled;
    private final int seen;

    public MessageRecord(Cursor cursor) {
        messageId = cursor.getLong(0);
        conversationId = cursor.getLong(1);
        date = cursor.getLong(2);
        error = cursor.getInt(4);
        locked = cursor.getInt(5) != 0;
        address = cursor.getString(6);
        read = cursor.getInt(8);
        simSlot = cursor.getInt(11);
        smsId = cursor.getLong(12);
        status = cursor.getInt(13);
        type = cursor.getInt(14);
        body = cursor.getString(16);
        scheduled = cursor.getInt(17) != 0;
        seen = cursor.getInt(18);
    }

    /** The id of the linked system SMS (sms_msg_id), 0 when none. */
    public long getId() {
        return smsId;
    }

    /** The row's own _id in the messages table. */
    public long getMessageId() {
        return messageId;
    }

    public long getConversationId() {
        return conversationId;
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

    /** A scheduled message is stored with its send time as its date. */
    public long getScheduledTime() {
        return date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public int getRead() {
        return read;
    }

    public int getSeen() {
        return seen;
    }

    public int getError() {
        return error;
    }

    public int getSimSlot() {
        return simSlot;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    /** Outbox and queued messages are still being sent. */
    public boolean isPending() {
        return type == 4 || type == 6;
    }

    /** A failed message, or one carrying an error code. */
    public boolean isError() {
        return type == 5 || error != 0;
    }
}
