/*
 * Reads and writes text messages in the app's messages provider for backup and restore. Reads
 * select rows that are not scheduled, map each row into an SmsMessage2 by column position, and
 * pass it through expandMessage. That step looks up the conversation's recipients to fill the
 * number of a single-recipient message, or gives each recipient of a type 3 message its own copy.
 * Writes go through buildContentValues, which maps a message back onto provider columns and
 * resolves the SIM slot on multi-SIM devices. All methods are static and keep no state.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import app.model.AddressList;
import app.model.Conversation2;
import app.telephony.SimHelperBase;
import app.telephony.SmsSimManager;
import app.util.IoUtils;

import com.quadeno.mms.providers.MmsProviderContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageDao {

    private static final Uri messagesUri = MmsProviderContract.Messages.contentUri;

    /**
     * queryMessagesWhere reads these columns by index 0 to 8, so changing their order changes
     * which field each value lands in.
     */
    private static final String[] messageColumns = new String[]{
        "participant",
        "body",
        "date",
        "type",
        "read",
        "conversation_id",
        "locked",
        "is_private",
        "sim_slot"
    };

    /**
     * Makes one copy of msg for each recipient with a non-empty address, spaces removed; null and
     * empty entries are skipped. Recipients "12 34", null and "56" give two copies numbered "1234"
     * and "56". No usable address gives an empty list.
     */
    private static List<SmsMessage2> splitRecipients(SmsMessage2 msg, AddressList recipients) {
        ArrayList<String> senderList = new ArrayList<>();
        ArrayList<SmsMessage2> result = new ArrayList<>();

        for (int i = 0; i < recipients.size(); i++) {
            if (recipients.get(i) != null) {
                String address = recipients.get(i).getAddress();
                if (!TextUtils.isEmpty(address)) {
                    senderList.add(address.replaceAll(" ", ""));
                }
            }
        }

        if (!senderList.isEmpty()) {
            for (int i = 0; i < senderList.size(); i++) {
                SmsMessage2 _msg = new SmsMessage2(msg);
                _msg.setNumber(senderList.get(i));
                result.add(_msg);
            }
        }
        return result;
    }

    /**
     * Only fills a missing number, taking the first recipient's address; the one caller passes a
     * list with exactly one entry.
     */
    private static void fillParticipant(AddressList recipients, SmsMessage2 msg) {
        if (TextUtils.isEmpty(msg.getNumber())) {
            String address = recipients.get(0).getAddress();
            if (!TextUtils.isEmpty(address)) {
                msg.setNumber(address);
            }
        }
    }

    /**
     * Returns an empty list when the conversation or its recipients cannot be found, or when there
     * are none. One recipient gives the prepared single message, or nothing if no number is found.
     * Several recipients give one copy per address for type 3 and the unchanged message otherwise.
     */
    private static List<SmsMessage2> expandMessage(Context context, SmsMessage2 msg) {
        Conversation2 conv = Conversation2.get(context, msg.getThreadId(), true);
        List<SmsMessage2> result = new ArrayList<>();

        if (conv != null) {
            AddressList recipients = conv.getRecipients();
            if (recipients != null) {
                if (recipients.size() == 1) {
                    SmsMessage2 processedMsg = prepareSingleMessage(msg, recipients);
                    if (processedMsg != null) {
                        result.add(processedMsg);
                    }
                } else if (recipients.size() > 1) {
                    //check type of message
                    if (msg.getMsgType() == 3) {
                        result = splitRecipients(msg, recipients);
                    } else {
                        result.add(msg);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Deletes through the conversations URI with no selection, so every conversation row is
     * targeted; any exception goes to logError and is not rethrown.
     */
    public static void deleteAllMessages(Context context) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.delete(
                    MmsProviderContract.Conversations.conversationsUri,
                    null,
                    null);
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Counts distinct conversation ids among matching message rows by collecting them in a set; a
     * null or empty cursor gives 0.
     */
    public static int countConversations(Context context) {
        Cursor tmpCursor = context.getContentResolver().query(
                MmsProviderContract.Messages.contentUri,
                new String[]{"conversation_id"},
                "is_scheduled = 0 AND (type = 1 OR type = 2 OR type = 5)",
                null,
                null);

        try {
            if (tmpCursor != null && tmpCursor.moveToFirst()) {
                Set<Integer> convIdSet = new HashSet<>(30);
                do {
                    convIdSet.add(tmpCursor.getInt(0));
                } while (tmpCursor.moveToNext());

                return convIdSet.size();
            }
        } finally {
            IoUtils.closeQuietly(tmpCursor);
        }
        return 0;
    }

    public static int countMessages(Context context) {
        Cursor tmpCursor = context.getContentResolver().query(
                messagesUri,
                new String[]{"_id"},
                "is_scheduled = 0 AND (type = 1 OR type = 2 OR type = 5)",
                null,
                null);
        try {
            if (tmpCursor != null && tmpCursor.moveToFirst()) {
                return tmpCursor.getCount();
            }
        } finally {
            IoUtils.closeQuietly(tmpCursor);
        }
        return 0;
    }

    public static List<SmsMessage2> getAllMessages(Context context) {
        return queryMessages(context, messagesUri);
    }

    private static List<SmsMessage2> queryMessages(Context context, Uri itemsUri) {
        String selection = "is_scheduled = 0 AND (type = 1 OR type = 2 OR type = 5)";
        String sortOrder = "date DESC";

        return queryMessagesWhere(context, itemsUri, messageColumns, selection, null, sortOrder);
    }

    /**
     * Joins the ids straight into the SQL text: ["4", "9"] gives conversation_id IN (4,9). Unlike
     * queryMessages there is no type filter, so rows of any type, type 3 included, can come back.
     * Null or empty input returns an empty list without querying.
     */
    public static List<SmsMessage2> getMessagesByThreadIds(Context context, List<String> threadIds) {

        if (threadIds == null || threadIds.isEmpty()) {
            logMessage("Thread id list is null or empty.");
            return new ArrayList<>();
        }
        String selection;
        String arrValues = "(" + TextUtils.join(",", threadIds.toArray(new String[threadIds.size()])) + ")";
        selection = "conversation_id IN " + arrValues;

        String sortOrder = "date DESC";

        return queryMessagesWhere(context, messagesUri, messageColumns, selection, null, sortOrder);
    }

    /**
     * Builds the insert row: read and locked become 1 or 0, and seen is always 1. conversation_id
     * is set only for a non-zero thread id, and sms_thread_id only for a positive db id, which
     * RestoreTask fills with the system thread id.
     */
    private static ContentValues buildContentValues(Context context, SmsMessage2 msg) {
        final ContentValues values = new ContentValues();
        // common part
        values.put("participant", msg.getNumber());
        values.put("type", msg.getMsgType());
        values.put("date", msg.getTime());
        values.put("body", msg.getBody());
        values.put("read", msg.isRead() ? 1 : 0);
        values.put("locked", msg.isLocked() ? 1 : 0);
        values.put("seen", 1);

        // On multi-SIM devices an IMSI matching slot 0 or slot 1 chooses that slot, and a
        // non-matching IMSI leaves sim_slot unset. An empty IMSI falls back to the stored slot. On
        // single-SIM devices sim_slot is never written.
        if (SmsSimManager.getInstance(context).isMultiSim()) {
            SimHelperBase simHelper = SmsSimManager.getInstance(context).getSimHelper();
            try {
                String imsi = msg.getSimImsi();
                if (!TextUtils.isEmpty(imsi)) {
                    if (imsi.equals(simHelper.getSimImsi(0))) {
                        values.put("sim_slot", 0);
                    } else if (imsi.equals(simHelper.getSimImsi(1))) {
                        values.put("sim_slot", 1);
                    }
                } else {
                    values.put("sim_slot", msg.getSimSlot());
                }
            } catch (Exception e) {
                logError(e);
            }
        }

        if (msg.getThreadId() != 0) {
            values.put("conversation_id", msg.getThreadId());
        }

        if (msg.getDbId() > 0) {
            values.put("sms_thread_id", msg.getDbId());
        }
        return values;
    }

    /**
     * Gives null when no number is available after fillParticipant. Resetting the thread id to 0
     * keeps conversation_id out of buildContentValues and sends the message to RestoreTask's
     * single-recipient list.
     */
    private static SmsMessage2 prepareSingleMessage(SmsMessage2 message, AddressList recipients) {
        fillParticipant(recipients, message);
        if (message.getNumber() == null) {
            return null;
        }
        message.setThreadId(0);
        message.setNumber(message.getNumber().replaceAll(" ", ""));
        return message;
    }

    private static List<SmsMessage2> queryMessagesWhere(Context context, Uri messageUri, String[] projection, String originalSelection, String[] selectionArgs, String sortOrder) {
        List<SmsMessage2> res = new ArrayList<>();

        StringBuilder selection = new StringBuilder();
        //check scheduled message
        String requestedSelection = DatabaseUtils.concatenateWhere(originalSelection, "is_scheduled=0");
        selection.append(requestedSelection);

        Cursor msgCursor = null;
        try {
            msgCursor = context.getContentResolver().query(messagesUri, projection, selection.toString(), selectionArgs, sortOrder);
            if (msgCursor != null && msgCursor.moveToFirst()) {
                do {
                    SmsMessage2 msg = new SmsMessage2();
                    msg.setNumber(msgCursor.getString(0));
                    msg.setTime(msgCursor.getLong(2));
                    msg.setMsgType(msgCursor.getInt(3));
                    msg.setBody(msgCursor.getString(1));
                    msg.setRead(msgCursor.getInt(4) == 1);
                    msg.setThreadId(msgCursor.getInt(5));
                    msg.setLocked(msgCursor.getInt(6) == 1);
                    msg.setPrivate(msgCursor.getInt(7) == 1);
                    msg.setSimSlot(msgCursor.getInt(8));

                    List<SmsMessage2> msgList = expandMessage(context, msg);
                    if (!msgList.isEmpty()) {
                        // Only the first expanded message is checked. If it is type 3 and an
                        // earlier result is type 3 with the same thread id and body, the whole
                        // expansion is dropped. Two type 3 rows in thread 7 that both read "hi"
                        // therefore yield copies only from the first row.
                        SmsMessage2 processedMsg = msgList.get(0);

                        boolean shouldAdd = true;
                        if (processedMsg.getMsgType() == 3) {
                            //deal with message duplicate
                            for (int pos = 0; pos < res.size(); pos++) {
                                SmsMessage2 item = res.get(pos);
                                if (item == null) {
                                    continue;
                                }
                                if (item.getMsgType() == 3
                                        && item.getThreadId() == processedMsg.getThreadId()
                                        && TextUtils.equals(item.getBody(), processedMsg.getBody())) {
                                    shouldAdd = false;
                                    break;
                                }
                            }
                        }
                        if (shouldAdd) {
                            res.addAll(msgList);
                        }
                    }
                } while (msgCursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure mid-read stops the loop, but the messages gathered so far are still
            // returned.
            logError(e);
        } finally {
            IoUtils.closeQuietly(msgCursor);
        }
        return res;
    }

    /**
     * Inserts a row built from the message and deletes it at once through the returned uri, so no
     * new row stays. A failure in either call, a null uri included, is caught. RestoreTask runs
     * this once per number in its refresh step.
     */
    public static void reinsertMessage(Context context, ContentResolver cR, SmsMessage2 tempMessage) {
        if (cR == null || tempMessage == null) {
            return;
        }

        try {
            final ContentValues values = buildContentValues(context, tempMessage);
            Uri uri = cR.insert(messagesUri, values);

            // delete inserted message right away
            cR.delete(uri, null, null);
        } catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Unlike reinsertMessage, provider exceptions are not caught here and reach the caller.
     */
    public static void insertMessage(Context context, ContentResolver cR, SmsMessage2 tempMessage) {
        if (cR == null || tempMessage == null) {
            return;
        }
        final ContentValues values = buildContentValues(context, tempMessage);
        cR.insert(messagesUri, values);
    }

    private static void logMessage(String message) {
    }

    private static void logError(Exception ex) {
    }

}
