/*
 * Holds one SMS row copied out of a cursor when it is built, so its values stay readable after the
 * cursor moves on or is closed. Every field except the SIM slot is final and has a getter; the
 * slot starts unknown and is filled in later through setSimSlot.
 */
package app.data;

import static app.util.IoUtils.getLong;
import static app.util.IoUtils.getString;

import android.database.Cursor;
import android.provider.Telephony.Sms;

/**
 * One row of the system SMS store (content://sms). Without multi-SIM the cursor holds
 * SmsUtils.SMS_COLUMNS and is read by position; with multi-SIM it holds the SIM helper's
 * projection and is read by column name, absent columns giving 0 or null.
 */
public class MessageData {
    private final long id;
    private final String address;
    private final long date;
    private final long dateSent;
    private final int protocol;
    private final int read;
    private final int status;
    private final int type;
    private final int replyPathPresent;
    private final String body;
    private final String serviceCenter;
    private final int locked;
    private final int errorCode;
    private final int seen;
    /**
     * Stays -1 until setSimSlot is called, because the constructor never reads a SIM column in
     * either branch; callers that know the slot must set it after construction.
     */
    private int simSlot = -1;

    public MessageData(Cursor cursor, boolean multiSim) {
        if (!multiSim) {
            // Positional reads use indexes 0 and 2 through 14, skipping 1, so the cursor's
            // projection must list its columns in exactly the order these reads assume, or values
            // land in the wrong fields without any error.
            id = cursor.getLong(0);
            address = cursor.getString(2);
            date = cursor.getLong(3);
            dateSent = cursor.getLong(4);
            protocol = cursor.getInt(5);
            read = cursor.getInt(6);
            status = cursor.getInt(7);
            type = cursor.getInt(8);
            replyPathPresent = cursor.getInt(9);
            body = cursor.getString(10);
            serviceCenter = cursor.getString(11);
            locked = cursor.getInt(12);
            errorCode = cursor.getInt(13);
            seen = cursor.getInt(14);
        } else {
            // Here each value is found by column name through IoUtils, so the helper's projection
            // may list columns in any order and may include extra ones.
            id = getLong(cursor, Sms._ID);
            address = getString(cursor, Sms.ADDRESS);
            date = getLong(cursor, Sms.DATE);
            dateSent = getLong(cursor, Sms.DATE_SENT);
            // Integer fields are read through the long getter and then cast, so only the low 32
            // bits of each stored value are kept.
            protocol = (int) getLong(cursor, Sms.PROTOCOL);
            read = (int) getLong(cursor, Sms.READ);
            status = (int) getLong(cursor, Sms.STATUS);
            type = (int) getLong(cursor, Sms.TYPE);
            replyPathPresent = (int) getLong(cursor, Sms.REPLY_PATH_PRESENT);
            body = getString(cursor, Sms.BODY);
            serviceCenter = getString(cursor, Sms.SERVICE_CENTER);
            locked = (int) getLong(cursor, Sms.LOCKED);
            errorCode = (int) getLong(cursor, Sms.ERROR_CODE);
            seen = (int) getLong(cursor, Sms.SEEN);
        }
    }

    /** The system SMS _id. */
    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public long getDate() {
        return date;
    }

    public long getDateSent() {
        return dateSent;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getRead() {
        return read;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public int getReplyPathPresent() {
        return replyPathPresent;
    }

    public String getBody() {
        return body;
    }

    public String getServiceCenter() {
        return serviceCenter;
    }

    public int getLocked() {
        return locked;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSeen() {
        return seen;
    }

    public int getSimSlot() {
        return simSlot;
    }

    public void setSimSlot(int simSlot) {
        // Can be called more than once, and the last value set is the one getSimSlot returns.
        this.simSlot = simSlot;
    }
}
