/*
 * Moves SMS data between provider rows, an app-side ContentValues form and the message models. The
 * app-side form uses its own keys, such as participant and sms_msg_id. Rows are read into that
 * form by column position or by name, and toTelephonyValues maps it back to provider columns for
 * updateSms. Both insert methods end in insertSms, which picks a folder URI from the message type
 * and goes through the SIM helper on dual-SIM devices. Query, insert and update catch exceptions
 * and then return null, 0 and 0.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;

import telephony.SmsContract;
import app.data.MessageData;
import model.MessageRecord;
import app.telephony.SimHelperBase;
import app.telephony.SmsSimManager;

/**
 * sms message utils
 *
 */
public class SmsUtils {
    /**
     * Order matters: cursorToValues reads by position, so _ID is 0, ADDRESS 2, BODY 10 and SEEN
     * 14. Reordering or inserting entries here changes what it reads.
     */
    public static final String[] SMS_COLUMNS = { Sms._ID, Sms.THREAD_ID, Sms.ADDRESS, Sms.DATE,
            Sms.DATE_SENT, Sms.PROTOCOL, Sms.READ, Sms.STATUS, Sms.TYPE, Sms.REPLY_PATH_PRESENT,
            Sms.BODY, Sms.SERVICE_CENTER, Sms.LOCKED, Sms.ERROR_CODE, Sms.SEEN, };

    /**
     * Builds the content URI of one row, for example id 42 gives SmsContract.CONTENT_URI followed by
     * /42.
     */
    public static Uri getMessageUri(long messageId) {
        return ContentUris.withAppendedId(SmsContract.CONTENT_URI, messageId);
    }

    /**
     * The thread id is written into the selection string. A query that throws returns null, so
     * callers must check for null and close the cursor they get.
     */
    public static Cursor queryThreadMessages(ContentResolver contentResolver, long threadId, String[] projection,
            String sortOrder) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(SmsContract.CONTENT_URI, projection, Sms.THREAD_ID + "=" + threadId, null,
                    sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public static long insertFromValues(Context context, ContentResolver contentResolver, ContentValues values,
            long threadId) {
        // date and read must be present, since unboxing a missing one throws. type, sim_slot and
        // seen default to 0, 0 and false. sending is true only when status equals STATUS_PENDING,
        // and a missing status counts as not sending.
        String address = values.getAsString("participant");
        String text = values.getAsString("body");
        boolean sending = values.containsKey("status")
                ? values.getAsInteger("status").intValue() == Sms.STATUS_PENDING : false;
        long timestamp = values.getAsLong("date").longValue();
        boolean read = values.getAsInteger("read").intValue() > 0;
        int type = 0;
        if (values.containsKey("type")) {
            type = values.getAsInteger("type").intValue();
        }

        int simSlot = 0;
        if (values.containsKey("sim_slot")) {
            simSlot = values.getAsInteger("sim_slot").intValue();
        }

        boolean isSeen = false;
        if (values.containsKey("seen")) {
            isSeen = values.getAsInteger("seen") > 0;
        }

        long messageId = insertSms(context, contentResolver, address, text, type, timestamp, read, sending, threadId,
                simSlot, isSeen);
        return messageId;
    }

    /**
     * Same mapping as insertFromValues, but every field comes from the record's getters, so there
     * are no defaults.
     */
    public static long insertFromMessage(Context context, ContentResolver contentResolver, MessageRecord message,
            long threadId) {
        String address = message.getAddress();
        String text = message.getBody();
        boolean sending = message.getStatus() == Sms.STATUS_PENDING;
        long timestamp = message.getDate();
        boolean read = message.getRead() > 0;
        int type = message.getType();
        int simSlot = message.getSimSlot();
        boolean isSeen = message.getSeen() > 0;

        long messageId = insertSms(context, contentResolver, address, text, type, timestamp, read, sending, threadId,
                simSlot, isSeen);
        return messageId;
    }

    private static long insertSms(Context context, ContentResolver contentResolver, String address, String text,
            int type, long timestamp, boolean read, boolean sending, long threadId, int simSlot, boolean isSeen) {
        Uri uri = SmsContract.CONTENT_URI;
        // Types inbox, sent, draft and outbox map to their folder URIs, and failed and queued to
        // paths under CONTENT_URI. Any other value, including 0, keeps the base URI.
        switch (type) {
        case Sms.MESSAGE_TYPE_INBOX:
            uri = SmsContract.InboxUris.uri;
            break;
        case Sms.MESSAGE_TYPE_SENT:
            uri = SmsContract.SentUris.uri;
            break;
        case Sms.MESSAGE_TYPE_DRAFT:
            uri = SmsContract.DraftUris.uri;
            break;
        case Sms.MESSAGE_TYPE_OUTBOX:
            uri = SmsContract.OutboxUris.uri;
            break;
        case Sms.MESSAGE_TYPE_FAILED:
            uri = Uri.withAppendedPath(SmsContract.CONTENT_URI, "failed");
            break;
        case Sms.MESSAGE_TYPE_QUEUED:
            uri = Uri.withAppendedPath(SmsContract.CONTENT_URI, "queued");
            break;
        }

        long messageId = 0;
        try {
            SimHelperBase simHeper = SmsSimManager.getInstance(context).getSimHelper();
            Uri messageUri = null;
            // The dual-SIM path passes simSlot but not isSeen. The single-SIM path passes isSeen
            // but not simSlot.
            if ((simHeper != null) && simHeper.isMultiSimEnabled() && simHeper.hasDualSim()) {
                messageUri = simHeper.queryMessages(contentResolver, uri, address, text, null, timestamp, read,
                        sending, threadId, simSlot);
            } else {
                messageUri = SmsContract.insert(contentResolver, uri, address, text, null, timestamp, read, isSeen,
                        sending, threadId);
            }

            // The id is the last path segment: a returned URI ending in /57 gives 57. A null URI
            // or a non-numeric segment throws, is caught, and leaves 0.
            messageId = Long.parseLong(messageUri.getLastPathSegment());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return messageId;
    }

    /**
     * The cursor must use the SMS_COLUMNS projection. A body with a valid Lbss tag is replaced by
     * its extracted prefix and marked is_scheduled = 1; other rows get no is_scheduled key.
     */
    public static ContentValues cursorToValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("date", cursor.getLong(3));
        values.put("date_sent", cursor.getLong(4));
        values.put("error_code", cursor.getInt(13));
        values.put("locked", cursor.getInt(12));
        values.put("participant", cursor.getString(2));
        values.put("protocol", cursor.getInt(5));
        values.put("read", cursor.getInt(6));
        values.put("reply_path_present", cursor.getInt(9));
        values.put("service_center", cursor.getString(11));
        values.put("sms_msg_id", cursor.getLong(0));
        values.put("status", cursor.getInt(7));
        values.put("type", cursor.getInt(8));

        String body = cursor.getString(10);
        if (MessageUtil.isValidLbssTag(body)) {
            body = MessageUtil.extractPrefix(body);
            values.put("is_scheduled", 1);
        }
        values.put("body", body);
        values.put("seen", cursor.getInt(14));
        return values;
    }

    /**
     * Produces the same keys as cursorToValues except is_scheduled, and copies the body unchanged.
     */
    public static ContentValues messageToValues(MessageData message) {
        ContentValues values = new ContentValues();
        values.put("date", message.getDate());
        values.put("date_sent", message.getDateSent());
        values.put("error_code", message.getErrorCode());
        values.put("locked", message.getLocked());
        values.put("participant", message.getAddress());
        values.put("protocol", message.getProtocol());
        values.put("read", message.getRead());
        values.put("reply_path_present", message.getReplyPathPresent());
        values.put("service_center", message.getServiceCenter());
        values.put("sms_msg_id", message.getId());
        values.put("status", message.getStatus());
        values.put("type", message.getType());
        values.put("body", message.getBody());
        values.put("seen", message.getSeen());
        return values;
    }

    /**
     * Works with any projection that holds these columns. Each must be present, because
     * getColumnIndex returns -1 for a missing one.
     */
    public static ContentValues cursorToValuesByName(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("date", cursor.getLong(cursor.getColumnIndex(Sms.DATE)));
        values.put("date_sent", cursor.getLong(cursor.getColumnIndex(Sms.DATE_SENT)));
        values.put("error_code", cursor.getInt(cursor.getColumnIndex(Sms.ERROR_CODE)));
        values.put("locked", cursor.getInt(cursor.getColumnIndex(Sms.LOCKED)));
        values.put("participant", cursor.getString(cursor.getColumnIndex(Sms.ADDRESS)));
        values.put("protocol", cursor.getInt(cursor.getColumnIndex(Sms.PROTOCOL)));
        values.put("read", cursor.getInt(cursor.getColumnIndex(Sms.READ)));
        values.put("reply_path_present", cursor.getInt(cursor.getColumnIndex(Sms.REPLY_PATH_PRESENT)));
        values.put("service_center", cursor.getString(cursor.getColumnIndex(Sms.SERVICE_CENTER)));
        values.put("sms_msg_id", cursor.getLong(cursor.getColumnIndex(Sms._ID)));
        values.put("status", cursor.getInt(cursor.getColumnIndex(Sms.STATUS)));
        values.put("type", cursor.getInt(cursor.getColumnIndex(Sms.TYPE)));

        String body = cursor.getString(cursor.getColumnIndex(Sms.BODY));
        if (MessageUtil.isValidLbssTag(body)) {
            body = MessageUtil.extractPrefix(body);
            values.put("is_scheduled", 1);
        }
        values.put("body", body);
        values.put("seen", cursor.getInt(cursor.getColumnIndex("seen")));
        return values;
    }

    /**
     * Copies only the keys present, so an update touches only those columns. sms_msg_id and
     * is_scheduled have no provider column here and are dropped. Numeric fields are put as Long.
     */
    public static ContentValues toTelephonyValues(ContentValues values) {
        ContentValues telv = new ContentValues();
        if (values.containsKey("participant")) {
            telv.put(Sms.ADDRESS, values.getAsString("participant"));
        }
        if (values.containsKey("body")) {
            telv.put(Sms.BODY, values.getAsString("body"));
        }
        if (values.containsKey("date")) {
            telv.put(Sms.DATE, values.getAsLong("date"));
        }
        if (values.containsKey("date_sent")) {
            telv.put(Sms.DATE_SENT, values.getAsLong("date_sent"));
        }
        if (values.containsKey("protocol")) {
            telv.put(Sms.PROTOCOL, values.getAsLong("protocol"));
        }
        if (values.containsKey("status")) {
            telv.put(Sms.STATUS, values.getAsLong("status"));
        }
        if (values.containsKey("type")) {
            telv.put(Sms.TYPE, values.getAsLong("type"));
        }
        if (values.containsKey("locked")) {
            telv.put(Sms.LOCKED, values.getAsLong("locked"));
        }
        if (values.containsKey("read")) {
            telv.put(Sms.READ, values.getAsLong("read"));
        }
        if (values.containsKey("reply_path_present")) {
            telv.put(Sms.REPLY_PATH_PRESENT, values.getAsLong("reply_path_present"));
        }
        if (values.containsKey("service_center")) {
            telv.put(Sms.SERVICE_CENTER, values.getAsString("service_center"));
        }
        if (values.containsKey("seen")) {
            telv.put(Sms.SEEN, values.getAsLong("seen"));
        }
        return telv;
    }

    public static int updateSms(ContentResolver contentResolver, Uri uri, ContentValues values, String where,
            String[] selectionArgs) {

        // With a null uri the update targets the whole SMS table, so where alone limits the rows
        // changed. Returns the row count, or 0 if the update throws.
        if (uri == null) {
            uri = SmsContract.CONTENT_URI;
        }

        int updatedRows = 0;
        try {
            updatedRows = contentResolver.update(uri, values, where, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updatedRows;
    }

    public static boolean isDraftType(int messageType) {
        return messageType == Sms.MESSAGE_TYPE_DRAFT;
    }
}
