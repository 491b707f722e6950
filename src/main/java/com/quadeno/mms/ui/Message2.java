package com.quadeno.mms.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quadeno.mms.providers.MmsProviderContract;

import java.util.regex.Pattern;

/**
 * One message of a conversation as the message list shows it, read from a row of the app's
 * messages table (MmsProviderContract.Messages.messageProjection).
 */
public class Message2 {

    /** What the status indicator of the row shows. */
    public enum MessageStatus {
        NONE, RECEIVED, FAILED, INFO
    }

    /** "sms" or "mms". */
    public String mType;
    public String mBody;
    public String mSubject;
    public boolean mLocked;
    public Uri mUri;
    public MessageStatus status = MessageStatus.NONE;
    /** True when the row has a delivery report to show. */
    public boolean hasDetails;
    /** The sender's name shown with the text; not filled for SMS. */
    public String sender;
    public String dateText;
    public Pattern highlight;
    public String contentType = "text/plain";
    /** Size in bytes of the message. */
    public int messageSize;
    /** The PDU message type of an MMS (130 = a notification not yet downloaded); 0 for SMS. */
    public int messageKind;

    private long id;
    private long conversationId;
    private String address;
    private long date;
    private int boxType;
    private int errorCode;
    private int deliveryStatus;
    private int simSlot;
    private boolean scheduled;
    private CharSequence cachedText;
    private String errorText;

    private Message2() {
    }

    /** The message of the cursor's current row. */
    public Message2(Context context, String type, Cursor cursor, Pattern highlight) {
        mType = type;
        id = cursor.getLong(0);
        conversationId = cursor.getLong(1);
        date = cursor.getLong(2);
        errorCode = cursor.getInt(4);
        mLocked = cursor.getInt(5) != 0;
        address = cursor.getString(6);
        simSlot = cursor.getInt(11);
        deliveryStatus = cursor.getInt(13);
        boxType = cursor.getInt(14);
        mBody = cursor.getString(16);
        scheduled = cursor.getInt(17) != 0;
        this.highlight = highlight;
        mUri = MmsProviderContract.Messages.getMessageUri(id);
        messageSize = mBody == null ? 0 : mBody.getBytes().length;
        dateText = DateFormatter.formatMessageTime(context, date, false);
        if (boxType == 5) {
            status = MessageStatus.FAILED;
        } else if (MmsProviderContract.Messages.isOutgoingType(boxType) && deliveryStatus == 0) {
            // status 0 is a completed delivery report
            status = MessageStatus.RECEIVED;
        } else if (deliveryStatus >= 32) {
            // pending (32) or failed (64) delivery report
            status = MessageStatus.INFO;
        }
        hasDetails = deliveryStatus >= 0 && MmsProviderContract.Messages.isOutgoingType(boxType);
    }

    /** A copy detached from the list, for work in the background. */
    public static Message2 copy(Message2 message) {
        Message2 copy = new Message2();
        copy.mType = message.mType;
        copy.mBody = message.mBody;
        copy.mSubject = message.mSubject;
        copy.mLocked = message.mLocked;
        copy.mUri = message.mUri;
        copy.status = message.status;
        copy.hasDetails = message.hasDetails;
        copy.sender = message.sender;
        copy.dateText = message.dateText;
        copy.highlight = message.highlight;
        copy.contentType = message.contentType;
        copy.messageSize = message.messageSize;
        copy.messageKind = message.messageKind;
        copy.id = message.id;
        copy.conversationId = message.conversationId;
        copy.address = message.address;
        copy.date = message.date;
        copy.boxType = message.boxType;
        copy.errorCode = message.errorCode;
        copy.deliveryStatus = message.deliveryStatus;
        copy.simSlot = message.simSlot;
        copy.scheduled = message.scheduled;
        return copy;
    }

    /** The message's row id in the app's store. */
    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return mBody;
    }

    /** The message time as stored (the send time for a scheduled message). */
    public long getDate() {
        return date;
    }

    /** The box type: 1 inbox, 2 sent, 3 draft, 4 outbox, 5 failed, 6 queued. */
    public int getMessageType() {
        return boxType;
    }

    public Uri getUri() {
        return mUri;
    }

    /** The SIM slot the message came in on or went out through; -1 when unknown. */
    public int getSimId() {
        return simSlot;
    }

    /** The IMSI of the message's SIM; the app's store keeps none, so null. */
    public String getImsi() {
        return null;
    }

    public boolean isSms() {
        return "sms".equals(mType);
    }

    public boolean isMms() {
        return "mms".equals(mType);
    }

    public boolean isTextMessage() {
        return isSms();
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public boolean isFailed() {
        return boxType == 5;
    }

    /** An outgoing message still on its way (outbox or queued) that is not waiting on a schedule. */
    public boolean isSending() {
        return !scheduled && (boxType == 4 || boxType == 6);
    }

    public boolean hasError() {
        return boxType == 5 || errorCode != 0;
    }

    /** A failed message can be sent again. */
    public boolean isRetryable() {
        return boxType == 5;
    }

    /** A received message: what blocking its sender moves to the spam box. */
    public boolean isSpam() {
        return boxType == 1;
    }

    public CharSequence getCachedText() {
        return cachedText;
    }

    public void setCachedText(CharSequence cachedText) {
        this.cachedText = cachedText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
