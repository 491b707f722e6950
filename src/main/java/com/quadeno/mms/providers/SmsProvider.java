/*
 * Serves a local message store through a ContentProvider. A static UriMatcher turns each URI under
 * one authority into an integer code, and query, insert, update, delete and getType switch on that
 * code to read or write the messages and conversations tables of the database reached through
 * dbHelper. Message writes are mirrored into the system SMS store: inserts create a system thread
 * and message and record their ids on the local row, updates copy changed values across, and most
 * delete paths remove the linked system rows before the local ones. After local messages change,
 * the affected conversation rows are recomputed through ConversationDbHelper, and observers of the
 * message, conversation and authority URIs are notified. onCreate must run first, because every
 * path reads dbHelper.
 */
package com.quadeno.mms.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import model.SmsThread;

import app.phone.PhoneNumbers;
import app.util.ElapsedTimer;
import app.util.SmsUtils;
import app.util.ThreadUtils;

import model.MessageRecord;

import com.quadeno.callsmsblocker.util.StringUtils;
import com.quadeno.mms.providers.MmsProviderContract.Conversations;
import com.quadeno.mms.providers.MmsProviderContract.Messages;

import telephony.SmsContract;
import telephony.SmsThreadUris;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A ContentProvider implementation that utilizes a SQLite backend.
 */
public class SmsProvider extends ContentProvider {
    /**
     * Log tag shared by every error and timing message in this provider.
     */
    private static final String tag = SmsProvider.class.getSimpleName();

    /**
     * Used both to register the URI patterns below and to build the MIME types that getType
     * returns.
     */
    private static final String AUTHORITY = "com.quadeno.mms.providers";

    /**
     * Codes returned by uriMatcher. Each one is a switch key in query, insert, update, delete and
     * getType, so the values must stay distinct.
     */
    private static final int URI_MESSAGES = 0;
    private static final int URI_MESSAGE = 1;
    private static final int URI_INBOX = 2;
    private static final int URI_SENT = 3;
    private static final int URI_OUTBOX = 4;
    private static final int URI_FAILED = 5;
    private static final int URI_QUEUED = 6;
    private static final int URI_UNDELIVERED = 7;
    private static final int URI_SCHEDULED = 8;
    private static final int URI_MESSAGES_PROMOTION = 9;
    private static final int URI_MESSAGES_PRIVATE = 10;
    private static final int URI_CONVERSATIONS = 11;
    private static final int URI_CONVERSATION = 12;
    private static final int URI_CONVERSATION_MESSAGES = 13;
    private static final int URI_GETORCREATECONVERSATION = 14;
    private static final int URI_PROMOTION = 15;
    private static final int URI_DRAFTS = 16;
    private static final int URI_UNREAD_INBOX_COUNT = 17;
    private static final int URI_UNREAD_ARCHIVE_COUNT = 18;
    private static final int URI_UNREAD_PRIVATE_COUNT = 19;
    private static final int URI_CONVERSATIONS_OBSOLETE = 20;
    private static final int URI_PRIVATE = 21;
    private static final int URI_PRIVATES = 22;
    private static final int URI_CONVERSATIONS_MESSAGES = 23;
    private static final int URI_UNREAD = 24;

    /**
     * Unknown paths match as NO_MATCH, which falls to the default branch of every switch: query
     * and update log and return null or 0, delete throws, and getType returns null.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set once in onCreate to the shared ConversationDbHelper instance. Each call then opens a
     * readable or writable database from it.
     */
    private SQLiteOpenHelper dbHelper;

    static {
        // A "#" segment matches only digits and "*" matches any single segment. Word segments such
        // as "inbox" or "getOrCreate" therefore never match "messages/#" or "conversations/#".
        uriMatcher.addURI(AUTHORITY, "messages", URI_MESSAGES);
        uriMatcher.addURI(AUTHORITY, "messages/#", URI_MESSAGE);
        uriMatcher.addURI(AUTHORITY, "messages/inbox", URI_INBOX);
        uriMatcher.addURI(AUTHORITY, "messages/sent", URI_SENT);
        uriMatcher.addURI(AUTHORITY, "messages/outbox", URI_OUTBOX);
        uriMatcher.addURI(AUTHORITY, "messages/failed", URI_FAILED);
        uriMatcher.addURI(AUTHORITY, "messages/queued", URI_QUEUED);
        uriMatcher.addURI(AUTHORITY, "messages/scheduled", URI_SCHEDULED);
        uriMatcher.addURI(AUTHORITY, "messages/promotion", URI_MESSAGES_PROMOTION);
        uriMatcher.addURI(AUTHORITY, "messages/private", URI_MESSAGES_PRIVATE);
        uriMatcher.addURI(AUTHORITY, "messages/undelivered", URI_UNDELIVERED);
        uriMatcher.addURI(AUTHORITY, "conversations", URI_CONVERSATIONS);
        uriMatcher.addURI(AUTHORITY, "conversations/#", URI_CONVERSATION);
        uriMatcher.addURI(AUTHORITY, "conversations/#/messages", URI_CONVERSATION_MESSAGES);
        uriMatcher.addURI(AUTHORITY, "conversations/getOrCreate", URI_GETORCREATECONVERSATION);
        uriMatcher.addURI(AUTHORITY, "conversations/promotion", URI_PROMOTION);
        uriMatcher.addURI(AUTHORITY, "conversations/private", URI_PRIVATE);
        uriMatcher.addURI(AUTHORITY, "conversations/private/*", URI_PRIVATES);
        uriMatcher.addURI(AUTHORITY, "conversations/draft", URI_DRAFTS);
        uriMatcher.addURI(AUTHORITY, "conversations/unreadInboxCount", URI_UNREAD_INBOX_COUNT);
        uriMatcher.addURI(AUTHORITY, "conversations/unreadArchiveCount", URI_UNREAD_ARCHIVE_COUNT);
        uriMatcher.addURI(AUTHORITY, "conversations/unreadPrivateCount", URI_UNREAD_PRIVATE_COUNT);
        uriMatcher.addURI(AUTHORITY, "conversations/obsolete", URI_CONVERSATIONS_OBSOLETE);
        uriMatcher.addURI(AUTHORITY, "conversations/conversationsMessages", URI_CONVERSATIONS_MESSAGES);
        uriMatcher.addURI(AUTHORITY, "conversations/unread", URI_UNREAD);
    }

    /**
     * Filters messages by a message type. A type of '0' matches all messages.
     */
    private void filterByType(SQLiteQueryBuilder builder, int type) {
        // Type 0 is what URI_MESSAGES passes, and it leaves the table unfiltered. Any appended
        // clause is ANDed with the caller's selection when the builder runs the query.
        builder.setTables("messages");

        if (type != 0)
            builder.appendWhere("type=" + type);
    }

    /**
     * Filters messages by that of the status: scheduled
     */
    private void filterScheduled(SQLiteQueryBuilder builder) {
        builder.setTables("messages");
        // Shares the builder and table setup with filterByType, but filters on the is_scheduled
        // flag that insertMessage sets for URI_SCHEDULED.
        builder.appendWhere("is_scheduled=1");
    }

    /**
     * Filters messages by having a status of: FAILED, OUTBOX or QUEUED.
     */
    private void filterUndelivered(SQLiteQueryBuilder builder) {
        builder.setTables("messages");
        // These are the type values that insertMessage assigns to the failed (5), outbox (4) and
        // queued (6) URIs.
        builder.appendWhere("type=5 OR type=4 OR type=6");

    }

    /**
     * Creates a record for a new conversation with the given participants.
     */
    private void createConversation(List<String> phoneNumbers, boolean inPrivateFolder) {
        // A conversation needs at least one participant. This runs before any database access, so
        // an empty list writes nothing.
        if (phoneNumbers == null || phoneNumbers.isEmpty())
            throw new IllegalArgumentException("participants must not be null or empty.");

        // A single number gives type 0; two or more give type 1.
        int conversationCount = phoneNumbers.size();
        // 1 = group conversation, 0 = one-on-one
        int conversationType = (conversationCount > 1)
                ? 1
                : 0;

        // The joined participant string is the lookup key that queryConversationId later matches
        // with participants=?, so both sides must join the numbers the same way.
        ContentValues values = new ContentValues(3);
        values.put("date", System.currentTimeMillis());
        values.put("participants", PhoneNumbers.joinNumbers(phoneNumbers));
        values.put("type", conversationType);

        // Only one-on-one conversations get a folder here, and promotion wins over private. For
        // example, a single number listed in promo_participants goes to folder 2 even when
        // inPrivateFolder is true. Group conversations get no folder value.
        if (conversationType == 0) {
            if (isPromotion(phoneNumbers.get(0)))
                values.put("folder", 2);
            else
            if (inPrivateFolder)
                values.put("folder", 3);
        }

        // insert returns -1 on failure. Observers are notified only on success. A failure is only
        // logged, so the re-query in queryConversationId then finds no row.
        if (dbHelper.getWritableDatabase().insert("conversations", null, values) > 0) {
            getContext().getContentResolver().notifyChange(Conversations.conversationsUri, null);
        } else
            Log.e(tag, "Failed to create new conversation!");
    }

    /**
     * Deletes a conversation and it's messages from the local storage.
     */
    private int deleteConversation(SQLiteDatabase db, String conversationId) {
        // Stays 0 when the id fails to parse. The NumberFormatException is caught below and 0 is
        // returned.
        int noOfMessagesDeleted = 0;

        try {
            // Parsing checks the path segment before it is used in any query.
            long id = Long.parseLong(conversationId);
            Cursor cursor = null;

            try {
                // The linked system thread id is read before anything is removed, so
                // deleteMmsMessage can drop the system thread first.
                cursor = db.rawQuery("SELECT sms_thread_id FROM conversations WHERE _id=?",
                        new String[]{ conversationId });

                if (cursor != null &&  cursor.moveToFirst())
                    deleteMmsMessage(cursor.getLong(0));
            } catch (Exception error) {
                // A failed lookup is only logged, and the local messages are still deleted below.
                Log.e(tag, error.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Bound as an argument. The count is used below to choose between refreshing the
            // conversation and removing its row.
            noOfMessagesDeleted = db.delete("messages",
                    "conversation_id=?", new String[]{conversationId});

            // If messages were removed, the conversation row is kept and refreshed; only a
            // conversation that had no messages has its row deleted. The id was parsed above, so
            // the inlined "_id=" clause holds only a number. The return value counts the deleted
            // messages, or the conversation row when it had none.
            if (noOfMessagesDeleted > 0)
                // Refresh the related conversation
                ConversationDbHelper.refreshConversation(getContext(), db, id);
            else
                noOfMessagesDeleted = db.delete("conversations", "_id=" + conversationId, null);

        } catch (NumberFormatException error) {
            Log.e(tag, "Conversation ID must be a long.");
        }

        return noOfMessagesDeleted;
    }

    /**
     * Deletes the messages of a conversation.
     * @return The number of row affected.
     */
    private int deleteConversationMessages(SQLiteDatabase db, String conversationId, String where, String[] whereArgs) {
        // The caller's where is ANDed with the conversation filter, so whereArgs must fill only
        // the caller's own placeholders; the id is written into the clause as a parsed number.
        int affected = 0;

        try {
            // A non-numeric id throws here. The catch below logs it and 0 is returned without
            // deleting anything.
            long id = Long.parseLong(conversationId);

            affected = db.delete("messages",
                    DatabaseUtils.concatenateWhere(where, "conversation_id=" + id),
                    whereArgs);
            // The conversation row is recomputed only when messages were actually removed.
            if (affected > 0)
                ConversationDbHelper.refreshConversation(getContext(), db, id);
        } catch (Exception error) {
            Log.e(tag, error.toString());
        }

        return affected;
    }

    /**
     * Deletes a message based on it's ID.
     */
    private int deleteMessage(SQLiteDatabase db, String id) {
        // Stays 0 on any failure, including an id that is not a number.
        int affected = 0;

        try {
            // The parsed value is discarded. The call only rejects non-numeric ids by throwing
            // into the outer catch.
            Long.parseLong(id);
            Cursor cursor = null;
            // Stays 0 when the message row is not found, and isValidId then skips the conversation
            // refresh below.
            long conversationId = 0;

            try {
                // Get the data before deleting, so that it can be used to refresh the related
                // conversation entry.
                cursor = db.rawQuery("SELECT conversation_id, sms_msg_id FROM messages WHERE _id=?",
                                     new String[]{ id });

                // At most one row can match the id, so only the first row is read.
                if (cursor != null && cursor.moveToNext()) {
                    conversationId = cursor.getLong(0);

                    // The system message is removed before the local row, while its id is still
                    // readable.
                    deleteSmsMessage(cursor.getLong(1));
                }
            } catch (Exception error) {
                // A failed lookup is logged. The local delete below still runs.
                Log.e(tag, error.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Delete the message
            affected = db.delete("messages", "_id=?", new String[]{ id });

            // A conversation is refreshed only when a row was removed and its conversation id was
            // found.
            if (affected > 0 && isValidId(conversationId))
                // Refresh the related conversation
                ConversationDbHelper.refreshConversation(getContext(), db, conversationId);
        } catch (Exception error) {
            Log.e(tag, error.toString());
        }

        return affected;
    }

    /**
     * Deletes a list of messages.
     */
    private int deleteMessages(SQLiteDatabase db, String where, String whereArgs[]) {
        // One entry per matched message. Several messages in the same conversation add duplicate
        // ids, which just repeat in the IN list below.
        List<String> conversationIds = new ArrayList<>();
        Cursor cursor = null;

        // The same where and whereArgs are used for this read and for the delete below, so both
        // see the same rows.
        try {
            // Get the data before deleting, so that it can be used to refresh related
            // conversation entries.
            cursor = db.query("messages", Messages.messageProjection, where, whereArgs, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Indexes 1 and 12 of Messages.messageProjection are read as the conversation
                    // id and the system message id. They must stay in step with that projection.
                    conversationIds.add(cursor.getString(1));

                    deleteSmsMessage(cursor.getLong(12));
                }
            }
        } catch (Exception error) {
            // A failed read is logged. The delete below still runs, but with fewer or no collected
            // conversation ids.
            Log.e(tag, error.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Returns how many local rows were removed; the system deletions above are not counted.
        int affected = db.delete("messages", where, whereArgs);

        // Builds one placeholder per collected id. For example, three ids give "_id IN (?, ?, ?)"
        // with a three-element argument array.
        if (affected > 0) {
            // Refresh all related conversations
            int total = conversationIds.size();
            StringBuilder idsWhere = new StringBuilder();
            idsWhere.append("_id").append(" IN (?");

            for (int idx = 1; idx < total; idx++)
                idsWhere.append(", ?");

            idsWhere.append(")");

            // Convert the list to array
            String[] selectionArgs = new String[total];
            // toArray fills the pre-sized array in place, keeping list order so each argument
            // lines up with its placeholder.
            conversationIds.toArray(selectionArgs);

            ConversationDbHelper.refreshConversations(getContext(), db, idsWhere.toString(), selectionArgs);
        }

        return affected;
    }

    /**
     * Deletes a list of conversations for any filtered results.
     */
    private int deleteConversations(SQLiteDatabase db, Uri uri, String where, String whereArgs[]) {
        // Counts deleted messages, not conversations. The matched conversation rows are kept and
        // refreshed.
        int affected = 0;
        Cursor cursor = null;
        // Decides both the folder filter and whether system threads are removed.
        int uriId = uriMatcher.match(uri);

        // URI_PROMOTION narrows the caller's where to folder 2, the folder that promotion
        // conversations are stored in. URI_CONVERSATIONS uses the caller's where unchanged.
        String selection = (uriId == URI_PROMOTION)
            ? DatabaseUtils.concatenateWhere(where, "folder=2")
            : where;

        try {
            cursor = db.query("conversations", Conversations.conversationProjection,
                    selection, whereArgs, null, null, null);

            // The finally block still runs on this early return, but the cursor is null so there
            // is nothing to close.
            if (null == cursor) {
                return 0;
            } else {
                // Delete all the messages
                StringBuilder msgWhere = new StringBuilder();
                StringBuilder resultWhere = new StringBuilder();

                long conversationId;

                while (cursor.moveToNext()) {
                    conversationId = cursor.getLong(0);

                    if (cursor.isFirst()) {
                        resultWhere.append("_id").append(" IN (").append(conversationId);
                        msgWhere.append("conversation_id").append("=")
                                .append(conversationId);
                    } else {
                        resultWhere.append(", ").append(conversationId);
                        msgWhere.append(" OR ").append("conversation_id").append("=")
                                .append(conversationId);
                    }

                    // Only the plain conversations URI deletes the linked system thread, read from
                    // index 10 of the conversation projection. Promotion deletes touch only local
                    // rows.
                    if (uriId == URI_CONVERSATIONS)
                        deleteMmsMessage(cursor.getLong(10));
                }

                // The closing bracket is added even when no row matched. That clause is only used
                // when messages were deleted, which needs at least one match.
                resultWhere.append(")");

                // Without any matched conversation there are no messages to delete
                if (msgWhere.length() > 0)
                    affected = db.delete("messages", msgWhere.toString(), null);

                if (affected > 0) {
                    // Refresh all the conversations
                    ConversationDbHelper.refreshConversations(getContext(), db, resultWhere.toString(), null);
                }
            }
        } catch (Exception error) {
            // Any failure is logged, and the count reached so far is returned.
            Log.e(tag, error.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return affected;
    }

    /**
     * Deletes orphaned conversations and messages that are no longer
     * associated to each other.
     */
    private int deleteObsoleteConversations(SQLiteDatabase db) {
        // Selects conversations that no message row refers to, together with their system thread
        // ids.
        String sql = "SELECT _id, sms_thread_id FROM conversations"
                   + " WHERE _id NOT IN (SELECT DISTINCT messages.conversation_id FROM messages)";

        Cursor cursor = db.rawQuery(sql, null);
        int affected = 0;

        if (cursor != null) {
            try { 
                if (cursor.moveToFirst()) {
                    do {
                        long conversationId = cursor.getLong(0);

                        long threadId = cursor.getLong(1);

                        // Ids of 0 or below are skipped. The system thread is deleted through the
                        // content resolver, not this database.
                        if (threadId > 0) {
                            Uri uri = ContentUris.withAppendedId(SmsThreadUris.THREAD_URI, threadId);
                            getContext().getContentResolver().delete(uri, null, null);
                        }

                        // Each removed conversation row adds to the returned count.
                        if (conversationId > 0)
                            affected += db.delete("conversations", "_id = " + conversationId, null);
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closed even if a resolver or database call throws. The exception still leaves
                // this method.
                cursor.close();
            }
        }

        // A second sweep removes messages whose conversation row no longer exists. These rows are
        // not counted, so with 2 empty conversations and 5 such messages the method returns 2.
        db.delete("messages",
              "conversation_id NOT IN (SELECT _id FROM conversations)", null);

        return affected;
    }

    /**
     * Deletes a system SMS message.
     */
    private void deleteSmsMessage(long id) {
       // Null and non-positive ids mean there is no linked system message. A failed delete is only
       // logged, so callers go on to delete the local row.
       if (isValidId(id)) {
            Uri uri = ContentUris.withAppendedId(SmsContract.CONTENT_URI, id);
            try {
                getContext().getContentResolver().delete(uri, null, null);
            } catch (Exception error) {
                Log.e(tag, error.toString());
            }
        }
    }

    /**
     * Deletes a system SMS thread.
     */
    private void deleteMmsMessage(long id) {
        // Deletes the system thread row for the given thread id, using the same skip and log rules
        // as deleteSmsMessage.
        if (isValidId(id)) {
            Uri uri = ContentUris.withAppendedId(SmsThreadUris.THREAD_URI, id);
            try {
                getContext().getContentResolver().delete(uri, null, null);
            } catch (Exception error) {
                Log.e(tag, error.toString());
            }
        }
    }

    /**
     * Returns an existing or creates a new Conversation's ID based on a list of
     * recipient Telephone number.
     */
    private Cursor queryConversationId(List<String> telephoneNumbers, boolean inPrivateFolder) {
        // The lookups use the readable database, while createConversation writes through the
        // writable one from the same helper.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = null;

        try {
            // The same joined string that createConversation stores as participants.
            String phoneNumber = PhoneNumbers.joinNumbers(telephoneNumbers);
            // A one-on-one promotion address is always stored in folder 2, so it uses the plain
            // lookup.
            if (telephoneNumbers.size() == 1 && isPromotion(telephoneNumbers.get(0)))
                inPrivateFolder = false;
            // The private lookup must also match folder 3; the plain lookup matches any folder.
            String sql = inPrivateFolder
                ? "SELECT _id FROM conversations WHERE participants=? AND folder = 3"
                : "SELECT _id FROM conversations WHERE participants=?";

            cursor = db.rawQuery(sql, new String[]{ phoneNumber });

            // An empty result is closed, a conversation is created, and the same query runs again.
            // The returned cursor holds the _id column and is empty only if the insert failed.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null)
                    cursor.close();

                createConversation(telephoneNumbers, inPrivateFolder);

                sql = inPrivateFolder
                        ? "SELECT _id FROM conversations WHERE participants=? AND folder = 3"
                        : "SELECT _id FROM conversations WHERE participants=?";

                cursor = db.rawQuery(sql, new String[] { phoneNumber });
            }
        } catch (Exception error) {
            // Exceptions are logged and whatever cursor was obtained so far is returned, possibly
            // null. The caller owns and must close it.
            Log.e(tag, "getConversationId() - " + error.toString());
        }

        return cursor;
    }

    /**
     * Returns the messages of one conversation, defaulting the projection, the selection and the
     * sort order, or null when the id is not a number.
     */
    private Cursor getConversationMessages(String conversationId, String[] projection,
                                                    String selection, String[] selectionArgs, String sortOrder) {
        try {
            // Parsing checks the id before it is written into the clause below.
            Long.parseLong(conversationId);
        } catch (NumberFormatException error) {
            Log.e(tag, "getConversationMessages() - Thread ID must be a Long.");
            return null;
        }

        // A caller selection replaces the default "type!= 3" filter; either way the conversation
        // filter is ANDed on. For example, selection "read=0" and id "7" give "(read=0) AND
        // (conversation_id=7)".
        String query = DatabaseUtils.concatenateWhere(
                TextUtils.isEmpty(selection)
                        ? "type!= 3"
                        : selection,
                "conversation_id=" + conversationId);

        // A null or empty projection falls back to the full message projection.
        String[] projectionIn = (projection == null || projection.length == 0)
                ? Messages.messageProjection
                : projection;

        // Without a sort order, messages come newest first.
        String sortIn = (TextUtils.isEmpty(sortOrder))
                ? "date DESC"
                : sortOrder;

        return dbHelper.getReadableDatabase().query("messages", projectionIn, query,
                selectionArgs, null, null, sortIn);
    }

    /**
     * Returns the message thread id for a conversation
     */
    private long getOrCreateThreadId(SQLiteDatabase db, long conversationId) {
        // Reads the stored system thread id and the participant list in one query.
        Cursor cursor = db.query("conversations",
                new String[] { "sms_thread_id",
                               "participants" },
            "_id=" + conversationId, null, null, null, null);

        // -1 is kept when the conversation row does not exist, which forces the create path below.
        long threadId = -1;
        String participants = "";

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                threadId = cursor.getLong(0);
                participants = cursor.getString(1);
            }

            cursor.close();
        }

        // Any value below 1 means no thread is linked. A thread is then looked up or created for
        // the participants split on ";", with duplicates collapsed by the set.
        if (threadId < 1) {
            // Create a thread
            String[] arrayParticipants = participants.split(";");
            Set<String> recipients = new HashSet<>();

            for (String participant : arrayParticipants)
                recipients.add(participant);

            threadId = SmsThreadUris.getOrCreateThreadId(getContext(), recipients);
            // The thread id is stored on the conversation so later inserts reuse it. That update
            // only happens when the system thread can be read back.
            updateConversationThreadId(db, conversationId, threadId);
        }

        return threadId;
    }

    /**
     * Returns a message type from ContentValues
     */
    private int getTypeFromValues(ContentValues values) {
        // A missing type gives 0, which callers treat as unset.
        Integer type = values.getAsInteger("type");
        return (type == null)
                ? 0
                : type;
    }

    /**
     * Inserts a message into the messages table.
     */
    private Uri insertMessage(Uri uri, ContentValues values) {
        // The URI decides the message type. Only the listed message URIs accept inserts; any other
        // URI logs and returns null.
        int id = uriMatcher.match(uri), type;
        boolean isScheduled = false;

        switch (id) {
            case URI_INBOX:
                type = 1;
                break;
            case URI_FAILED:
                type = 5;
                break;
            case URI_QUEUED:
                type = 6;
                break;
            case URI_SENT:
                type = 2;
                break;
            case URI_OUTBOX:
                type = 4;
                break;
            case URI_SCHEDULED:
                type = getTypeFromValues(values);
                // A scheduled insert without a type defaults to 2, the type the sent URI assigns.
                // is_scheduled is put into the caller's values before the copy below, so the copy
                // carries it too.
                type = (type == 0) ? 2 : type;
                values.put("is_scheduled", 1);   // 1 = true
                isScheduled = true;
                break;
            case URI_MESSAGES:
                // The plain messages URI trusts the type in values, which may be 0 when absent.
                type = getTypeFromValues(values);
                break;
            default:
                Log.e(tag, "Invalid URI: insert " + uri);
                return null;
        }

        // Make sure type is set in values
        ContentValues additionalValues = new ContentValues(values);
        additionalValues.put("type", type);

        // Ensure other values are set properly
        if (!additionalValues.containsKey("date"))
            additionalValues.put("date", System.currentTimeMillis());

        // Every type other than 1 is stored as already read and seen. For example, a type 2
        // message gets read=1 and seen=1, while a type 1 message keeps the caller's flags.
        if (type != 1) {
            additionalValues.put("read", 1);
            additionalValues.put("seen", 1);
        }

        // The participant drives both the private lookup and, when no conversation id is given,
        // the conversation lookup.
        String participant = additionalValues.getAsString("participant");
        boolean isPrivate = false;

        // check private
        if (additionalValues.containsKey("is_private") && additionalValues.getAsInteger("is_private") == 1) {
            isPrivate = true;
        }
        else
        if (MmsProviderContract.PrivateAddresses.containsAddress(getContext(), participant)) {
            additionalValues.put("is_private", 1);
            isPrivate = true;
        }

        // ensure a conversation id is set
        Long conversationId = additionalValues.getAsLong("conversation_id");
        if (!isValidId(conversationId)) {
            if (TextUtils.isEmpty(participant))
                throw new IllegalArgumentException("Failed to insert message! Missing participant in values: "
                        + additionalValues.toString());

            conversationId = Conversations.getOrCreateConversationIdFromAddresses(getContext(), participant, isPrivate);

            additionalValues.put("conversation_id", conversationId);
        }

        // Finally, insert into the database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Only messages that are not scheduled, not private and not of type 3 get a system thread
        // and a system message.
        if (!isScheduled && !isPrivate && type != 3) {
            // Get or create a thread id
            long threadId = -1;

            // A positive sms_thread_id from the caller is used as given. Otherwise the
            // conversation's stored thread is used or a new one is created.
            if (additionalValues.containsKey("sms_thread_id"))
                threadId = additionalValues.getAsLong("sms_thread_id");

            if (!isValidId(threadId))
                threadId = getOrCreateThreadId(db, conversationId);

            // Get or create a system SMS message
            Long telephonyId = additionalValues.getAsLong("sms_msg_id");

            ContentResolver resolver = getContext().getContentResolver();

            // An sms_msg_id already present is kept. Otherwise SmsUtils inserts the system
            // message, and its id is what gets stored on the local row.
            telephonyId = (!isValidId(telephonyId))
                         ? SmsUtils.insertFromValues(getContext(), resolver, additionalValues, threadId)
                         : telephonyId;

            // Set the telephony message id
            additionalValues.put("sms_msg_id", telephonyId);
        }

        // Removed so the value only chooses the system thread and is not written into the messages
        // row.
        additionalValues.remove("sms_thread_id");
        // Returns -1 on failure, which isValidId rejects.
        long insertId = db.insert("messages", null, additionalValues);

        // On success the new row is returned under Messages.contentUri, whatever URI was used. For
        // example, an insert through messages/inbox that gets id 42 returns the contentUri with 42
        // appended.
        if  (isValidId(insertId)) {
            notifyChanges(uri);
            return ContentUris.withAppendedId(MmsProviderContract.Messages.contentUri, insertId);
        } else {
            Log.e(tag, "Failed to insert message with uri " + uri + " and values "
                    + additionalValues.toString());
        }

        return null;
    }

    /**
     * True only when the address has a row in promo_participants. A query error is logged and
     * counts as false.
     */
    private boolean isPromotion(String address) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        boolean result = false;

        try {
            String sql = "SELECT _id FROM promo_participants WHERE address=?";

            cursor = db.rawQuery(sql, new String[] { address });

            if (cursor != null  &&  cursor.moveToFirst())
                result = true;
        } catch (Exception error) {
            Log.e(tag, "isPromotion() - " + error.toString());
        } finally {
            if (cursor != null  &&  !cursor.isClosed())
                cursor.close();
        }

        return result;
    }

    /**
     * Null, zero and negative ids all count as unset. long arguments are boxed to Long.
     */
    private boolean isValidId(Long id) {
        return id != null && id > 0;
    }

    /**
     * Produces lines such as "query: 11 - <error>", where the number is the matched URI code.
     */
    private void logQueryError(String queryMethod, int queryKey, String errorMessage) {
        Log.e(tag, String.format("%s: %d - %s", queryMethod, queryKey, errorMessage));
    }

    /**
     * Notifies Observer's about data changes.
     */
    private void notifyChanges(Uri uri) {
        // The given URI is notified first when present. The authority and conversations URIs are
        // then notified every time, so list and detail observers both refresh.
        ContentResolver resolver = getContext().getContentResolver();

        if (uri != null)
            resolver.notifyChange(uri, null, true);

        resolver.notifyChange(MmsProviderContract.authorityUri, null, true);
        resolver.notifyChange(Conversations.conversationsUri, null,true);
    }

    /**
     * Updates a conversation with a related telephony thread_id.
     */
    private void updateConversationThreadId(SQLiteDatabase db, long conversationId, long threadId) {
        // The system thread is read to copy its date. If it cannot be found, nothing is stored and
        // the conversation stays without a thread id.
        SmsThread thread = ThreadUtils.getThread(getContext().getContentResolver(), threadId);

        if (thread != null) {
            ContentValues values = new ContentValues(2);
            values.put("sms_thread_id", threadId);
            values.put("sms_thread_date", thread.getDate());

            try {
                // A failed update is only logged. The caller already holds the thread id and
                // returns it either way.
                db.update("conversations", values, "_id=?",
                        new String[] { String.valueOf(conversationId) });
            } catch (Exception error) {
                Log.e(tag, "updateConversationByThreadId() - " + error.toString());
            }
        }
    }

    /**
     * Applies any values updated to each message ready to be persisted
     * to the external provider content.
     */
    private void applyUpdateToMessages(String selection, String[] selectionArgs, ContentValues values) {
        // Must run against the rows as they are before the update. Reads use the readable
        // database; id write-backs below use the writable one.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("messages", Messages.messageProjection, selection, selectionArgs, null, null, null);

        // With no cursor or no matching rows there is nothing to mirror.
        if (cursor == null)
            return;

        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        // Set update types
        int messageType = getTypeFromValues(values);

        ContentResolver resolver = getContext().getContentResolver();

        do {
            // Rows with a positive value at projection index 17 may get a new system message. All
            // other rows have their existing system message, whose id is at index 12, updated
            // instead.
            if (cursor.getInt(17) > 0) {
                // Insert a system SMS message
                if (cursor.getInt(19) == 0
                        && (values.containsKey("is_scheduled")
                            && values.getAsInteger("is_scheduled") < 1
                            || messageType == 2)) {
                    // The message is built from the current cursor row, then given the new type,
                    // so the system copy reflects the update.
                    MessageRecord message = new MessageRecord(cursor);
                    message.setType(messageType);

                    // Reuses or creates the conversation's system thread, which may also store its
                    // id on the conversation row.
                    long threadId = getOrCreateThreadId(db, message.getConversationId());
                    long telephonyId = 0;

                    telephonyId = SmsUtils.insertFromMessage(getContext(), resolver,
                            message, threadId);

                    // The new system id is written back by the row's _id. A failed insert, with an
                    // id of 0 or below, leaves the row unchanged.
                    if (telephonyId > 0) {
                        ContentValues idValues = new ContentValues(1);
                        idValues.put("sms_msg_id", telephonyId);
                        dbHelper.getWritableDatabase().update("messages", idValues, "_id=?",
                                new String[] { cursor.getString(cursor.getColumnIndexOrThrow("_id")) });
                    }
                }
            } else {
                // Update a system database message
                long telephonyId  = cursor.getLong(12);

                // Only values that SmsUtils maps to system columns are copied across. When none
                // map, the system message is left alone.
                ContentValues telephonyValues = SmsUtils.toTelephonyValues(values);

                if (!telephonyValues.keySet().isEmpty())
                    SmsUtils.updateSms(resolver, SmsUtils.getMessageUri(telephonyId),
                            telephonyValues, null, null);
            }
        } while (cursor.moveToNext());

        // Closed only after the loop. An exception from a SmsUtils call leaves this method before
        // this line.
        cursor.close();
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // One writable database is shared by every helper this switch calls.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int match = uriMatcher.match(uri), affected = 0;

        // Based on URI, perform delete
        switch (match) {
            case URI_CONVERSATION:
                // The id is checked inside deleteConversation, which returns 0 for a non-numeric
                // segment.
                String conversationId = uri.getLastPathSegment();
                affected = deleteConversation(db, conversationId);
                break;
            case URI_CONVERSATION_MESSAGES:
                // Segment 1 of conversations/#/messages is the conversation id.
                conversationId = uri.getPathSegments().get(1);
                affected = deleteConversationMessages(db, conversationId, where, whereArgs);
                break;
            case URI_CONVERSATIONS:
            // Both codes use deleteConversations, which adds the folder filter for promotion.
            case URI_PROMOTION:
                affected = deleteConversations(db, uri, where, whereArgs);
                break;
            case URI_MESSAGE:
                affected = deleteMessage(db, uri.getLastPathSegment());
                break;
            case URI_MESSAGES:
                affected = deleteMessages(db, where, whereArgs);
                break;
            case URI_CONVERSATIONS_OBSOLETE:
                // The caller's where and whereArgs are ignored here.
                affected = deleteObsoleteConversations(db);
                break;
            default:
                // Unlike query and update, an unknown URI is an error here.
                throw new IllegalArgumentException("Unknown URI " + uri.toString());
        }

        // Passing null notifies only the authority and conversations URIs, which covers every path
        // under this authority.
        if (affected > 0) {
            // UI CursorLoaders need to be notified about data changes.
            notifyChanges(null);
        }

        return affected;
    }

    @Override
    public String getType(Uri uri) {
        // URI_PRIVATES and the id paths return the single-item type; every other matched code
        // returns the directory type.
        switch (uriMatcher.match(uri)) {
            case URI_CONVERSATIONS:
            case URI_PROMOTION:
            case URI_PRIVATE:
            case URI_CONVERSATIONS_MESSAGES:
            case URI_CONVERSATIONS_OBSOLETE:
            case URI_FAILED:
            case URI_INBOX:
            case URI_SCHEDULED:
            case URI_QUEUED:
            case URI_SENT:
            case URI_OUTBOX:
            case URI_UNDELIVERED:
            case URI_MESSAGES:
            case URI_MESSAGES_PROMOTION:
            case URI_MESSAGES_PRIVATE:
            case URI_UNREAD:
            case URI_DRAFTS:
            case URI_UNREAD_INBOX_COUNT:
            case URI_UNREAD_ARCHIVE_COUNT:
            case URI_UNREAD_PRIVATE_COUNT:
            case URI_GETORCREATECONVERSATION:
            case URI_CONVERSATION_MESSAGES:
                return "vnd.android.cursor.dir/" + AUTHORITY;
            case URI_CONVERSATION:
            case URI_PRIVATES:
            case URI_MESSAGE:
                return "vnd.android.cursor.item/" + AUTHORITY;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;

        // The insert may write to the system SMS store. Clearing the calling identity makes those
        // calls run as this process instead of the caller.
        long token = Binder.clearCallingIdentity();
        ElapsedTimer timer = ElapsedTimer.start();

        // The finally block logs the elapsed time and restores the caller's identity, even when
        // insertMessage throws.
        try {
            result = insertMessage(uri, values);
        } finally {
            timer.logElapsed("INSERT MESSAGE");
            Binder.restoreCallingIdentity(token);
        }

        return result;
    }

    @Override
    public boolean onCreate() {
        // Returns true so the platform treats the provider as ready. The database itself is opened
        // lazily on first use.
        dbHelper = ConversationDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Only cases that break out of the switch use this builder. Cases that return run their
        // own queries.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Changed only by the conversation cases; the common tail below reads the builder's table,
        // not this variable.
        String queryTable = "messages";
        int uriId = uriMatcher.match(uri);

        // Based on URI, prepare a query
        switch (uriId) {
            // Returns conversations with direction 3 and ignores the caller's selection, arguments
            // and sort order.
            case URI_DRAFTS:
                return dbHelper.getReadableDatabase().query("conversations", projection, "direction=3",
                        null, null, null, null);
            case URI_INBOX:
                filterByType(queryBuilder, 1);
                break;
            case URI_SCHEDULED:
                filterScheduled(queryBuilder);
                break;
            case URI_OUTBOX:
                filterByType(queryBuilder, 4);
                break;
            case URI_FAILED:
                filterByType(queryBuilder, 5);
                break;
            case URI_QUEUED:
                filterByType(queryBuilder, 6);
                break;
            case URI_UNDELIVERED:
                filterUndelivered(queryBuilder);
                break;
            case URI_SENT:
                filterByType(queryBuilder, 2);
                break;
            case URI_MESSAGES:
                filterByType(queryBuilder, 0);
                break;
            case URI_MESSAGE:
                // The table must be set on the builder; the tail below compares it to pick a
                // default projection.
                queryBuilder.setTables("messages");
                queryBuilder.appendWhere("(_id=" + uri.getLastPathSegment() + ")");
                break;
            case URI_CONVERSATIONS:
            case URI_PROMOTION:
            // The conversation list paths default the projection and the sort order. Promotion and
            // private are limited to folders 2 and 3, and results observe the conversations URI.
            case URI_PRIVATE: {
                queryTable = "conversations";
                String[] projectionIn = (projection == null || projection.length == 0)
                        ? Conversations.conversationProjection
                        : projection;

                String sortIn = (TextUtils.isEmpty(sortOrder))
                        ? "date DESC"
                        : sortOrder;

                queryBuilder.setTables(queryTable);

                if (uriId == URI_PROMOTION)
                    queryBuilder.appendWhere("folder=2");
                else
                if (uriId == URI_PRIVATE)
                    queryBuilder.appendWhere("folder=3");

                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = null;

                try {
                    cursor = queryBuilder.query(db, projectionIn, selection,
                            selectionArgs, null, null, sortIn);

                    if (cursor != null)
                        cursor.setNotificationUri(getContext().getContentResolver(), Conversations.conversationsUri);
                } catch (Exception error) {
                    // A query error is logged and null is returned.
                    logQueryError("query", uriId, error.toString());
                }

                return cursor;
            }
            // Falls through to the common tail. Because the table is conversations, a null
            // projection defaults to the conversation projection there.
            case URI_CONVERSATION:
                queryTable = "conversations";
                queryBuilder.setTables(queryTable);
                queryBuilder.appendWhere("(_id=" + uri.getLastPathSegment() + ")");
                break;
            case URI_CONVERSATION_MESSAGES: {
                // Segment 1 of conversations/#/messages is the conversation id.
                String threadId = uri.getPathSegments().get(1);

                try {
                    // A non-numeric id throws here and is logged, and null is returned.
                    Long.parseLong(threadId);

                    Cursor result = getConversationMessages(threadId, projection, selection, selectionArgs, sortOrder);

                    if (result != null)
                        result.setNotificationUri(getContext().getContentResolver(), Conversations.conversationsUri);

                    return result;
                } catch (Exception error) {
                    logQueryError("query", uriId, error.toString());
                }

                return null;
            }
            case URI_GETORCREATECONVERSATION: {
                // Participants come from repeated query parameters, for example
                // getOrCreate?participant=A&participant=B&isPrivate=true. isPrivate counts only
                // when it is exactly "true".
                List<String> lsPhoneNumbers = uri.getQueryParameters("participant");
                if (lsPhoneNumbers != null && !lsPhoneNumbers.isEmpty()) {
                    boolean inPrivateFolder = "true".equals(uri.getQueryParameter("isPrivate"));

                    Cursor result = queryConversationId(lsPhoneNumbers, inPrivateFolder);

                    if (result != null)
                        result.setNotificationUri(getContext().getContentResolver(), Conversations.conversationsUri);

                    return result;
                }
                // Without any participant parameter no lookup is made.
                return null;
            }
            case URI_UNREAD:
                // Each unread path returns a one-row cursor holding a sum. SQL sum over no rows
                // yields NULL rather than 0.
                return dbHelper.getReadableDatabase().rawQuery("select sum(unread_count) from conversations", null);
            case URI_UNREAD_INBOX_COUNT:
                // Sums only folder 0.
                return dbHelper.getReadableDatabase().rawQuery("select sum(unread_count) from conversations where folder = 0", null);
            case URI_UNREAD_ARCHIVE_COUNT:
                // Sums only folder 1.
                return dbHelper.getReadableDatabase().rawQuery("select sum(unread_count) from conversations where folder = 1", null);
            case URI_UNREAD_PRIVATE_COUNT:
                // Sums only folder 3, the folder private conversations use.
                return dbHelper.getReadableDatabase().rawQuery("select sum(unread_count) from conversations where folder = 3", null);

            case URI_PRIVATES: {
                // Segment 2 of conversations/private/<address> is the address.
                String address = uri.getPathSegments().get(2);
                if (!TextUtils.isEmpty(address)) {
                    // Only a null projection falls back; an empty array is passed on as given.
                    String[] ps = (projection == null) ? Conversations.conversationProjection : projection;
                    // The address is normalized before matching, so the stored participants must
                    // use the same form.
                    address = StringUtils.processVietnamesePhoneNumber(address);
                    // The address clause comes first so its placeholder lines up with the first
                    // argument. For example, selection "unread_count>?" becomes "(participants=?
                    // AND folder=3) AND (unread_count>?)" with arguments [address, x].
                    selection = DatabaseUtils.concatenateWhere("participants=? AND folder=3", selection);
                    // The address is bound as an argument ahead of the caller's arguments
                    String[] args = (selectionArgs == null)
                            ? new String[] { address }
                            : DatabaseUtils.appendSelectionArgs(new String[] { address }, selectionArgs);
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    return db.query("conversations", ps, selection, args, null, null, sortOrder);
                }
                return null;
            }
            case URI_CONVERSATIONS_MESSAGES: {
                // Works in two steps: it finds conversations whose participants equal any given
                // value, then queries their messages.
                List<String> addressColumns = uri.getQueryParameters("participant");
                if (addressColumns != null && !addressColumns.isEmpty()) {
                    int count = addressColumns.size();
                    StringBuilder sqlAddress = new StringBuilder("participants IN (");
                    String[] addressArgs = new String[count];
                    // One placeholder per participant. For example, two participants give
                    // "participants IN (?, ?)".
                    for (int i = 0; i < count; i ++) {
                        addressArgs[i] = addressColumns.get(i);
                        if (i == 0) {
                            sqlAddress.append("?");
                        } else {
                            sqlAddress.append(", ?");
                        }
                    }
                    sqlAddress.append(")");
                    // Participants must equal the stored joined string exactly. A group only
                    // matches if one parameter holds the whole joined value.
                    Cursor conversation = dbHelper.getReadableDatabase().query("conversations", new String[] { "_id" }, sqlAddress.toString(), addressArgs, null, null, null);
                    if (conversation != null && conversation.moveToFirst()) {
                        // The matched ids are written into the clause. For example, conversations
                        // 3 and 8 give "conversation_id IN (3, 8)".
                        StringBuilder sqlId = new StringBuilder("conversation_id IN (");
                        boolean first = true;
                        try {
                            do {
                                if (first) {
                                    sqlId.append(conversation.getLong(0));
                                    first = false;
                                } else {
                                    sqlId.append(", ").append(conversation.getLong(0));
                                }
                            } while(conversation.moveToNext());
                        } finally {
                            // Closed in finally, even if reading an id throws.
                            conversation.close();
                        }



                        sqlId.append(")");
                        // The id filter comes first, so the caller's selectionArgs still fill only
                        // the caller's own placeholders.
                        selection = DatabaseUtils.concatenateWhere(sqlId.toString(), selection);
                        String[] mes = (projection == null)? MmsProviderContract.Messages.messageProjection: projection;
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        // No sort order is applied and no notification URI is set on this cursor.
                        return db.query("messages", mes, selection, selectionArgs, null, null, null);
                    }
                    else if (conversation != null) {
                        conversation.close();
                    }
                }
                return null;
            }

            default:
                Log.e(tag, "Invalid request: query " + uri);
                return null;
        }

        // The table that the case set on the builder decides the default projection.
        boolean usingMessageTable = queryBuilder.getTables().equals("messages");

        String[] projectionIn = (projection == null)
                ? usingMessageTable ? Messages.messageProjection : Conversations.conversationProjection
                : projection;

        // Same default as the other listing paths: newest first.
        String sortIn = (TextUtils.isEmpty(sortOrder))
                ? "date DESC"
                : sortOrder;

        Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(), projectionIn, selection,
                selectionArgs, null, null, sortIn);

        if (cursor != null) {
            // Every builder-based result, including the single conversation case, observes
            // Messages.contentUri.
            cursor.setNotificationUri(getContext().getContentResolver(), Messages.contentUri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
       SQLiteDatabase db = dbHelper.getWritableDatabase();
       int uriId = uriMatcher.match(uri), affected = 0;
       // Set by each case and read after the switch to choose which URI to notify.
       String table;

        switch (uriId) {
            case URI_MESSAGES:
                table = "messages";
                // applyUpdateToMessages must run before db.update. It selects rows by their old
                // column values, so an update that changes type or is_scheduled would no longer
                // match them afterwards. It also stores any new system message id on the row it
                // was inserted for.
                applyUpdateToMessages(where, whereArgs, values);
                affected = db.update(table, values, where, whereArgs);
                break;
            case URI_MESSAGE:
                table = "messages";
                // Parsing checks the segment before it is written into the clause. A failure is
                // logged and affected stays 0.
                String id = uri.getLastPathSegment();
                try {
                    Long.parseLong(id);
                    where = DatabaseUtils.concatenateWhere(where, "_id=" + id);

                    applyUpdateToMessages(where, whereArgs, values);
                    affected = db.update(table, values, where, whereArgs);
                } catch (Exception error) {
                    logQueryError("update", uriId, error.toString());
                }

                break;
            case URI_CONVERSATION_MESSAGES:
                table = "messages";

                try {
                    // Segment 1 of conversations/#/messages is the conversation id, ANDed with the
                    // caller's where.
                    String conversationId = uri.getPathSegments().get(1);
                    where = DatabaseUtils.concatenateWhere(where,
                                                    "conversation_id=" + conversationId);

                    applyUpdateToMessages(where, whereArgs, values);
                    affected = db.update(table, values, where, whereArgs);
                } catch (Exception error) {
                    logQueryError("update", uriId, error.toString());
                }

                break;
            case URI_INBOX:
                // The caller's where is ANDed with type = 1, so only inbox rows are mirrored and
                // updated.
                table = "messages";

                where = DatabaseUtils.concatenateWhere(where, "type = 1");

                try {
                    // This keeps the same order as for URI_MESSAGES. Rows are mirrored while they
                    // still match "type = 1", and any new system message id is stored on its own
                    // row.
                    applyUpdateToMessages(where, whereArgs, values);
                    affected = db.update(table, values, where, whereArgs);
                } catch (Exception error) {
                    logQueryError("update", uriId, error.toString());
                }

                break;
            // Conversation updates go straight to the table. No system rows are touched and no
            // message rows are refreshed.
            case URI_PROMOTION:
            case URI_CONVERSATIONS:
                table = "conversations";

                try {
                    affected = db.update(table, values, where, whereArgs);
                } catch (Exception error) {
                    logQueryError("update", uriId, error.toString());
                }

                break;
            case URI_CONVERSATION:
                table = "conversations";

                // The id is parsed before being written into the clause. A non-numeric id is
                // logged and nothing is updated.
                try {
                    String conversationId = uri.getLastPathSegment();
                    Long.parseLong(conversationId);

                    where = DatabaseUtils.concatenateWhere(where, "_id=" + conversationId);

                    affected = db.update(table, values, where, whereArgs);
                } catch (Exception error) {
                    logQueryError("update", uriId, error.toString());
                }

                break;
            default:
                Log.e(tag, "Invalid request: update " + uri);
                return 0;
        }

        // Notifies the table's own URI when it changed, and notifyChanges also covers the
        // authority and conversations URIs.
        if (affected > 0) {
            Uri contentUri = ("messages".equals(table))
                    ? MmsProviderContract.Messages.contentUri
                    : Conversations.conversationsUri;

            notifyChanges(contentUri);
        }

        return affected;
    }
}
