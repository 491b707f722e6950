/*
 * Mirrors the system SMS provider's threads and messages into this app's own conversations and
 * messages tables. startSync hands the work to a background thread that calls runSync. runSync
 * either copies every thread on the first run (performFirstSync) or diffs threads against stored
 * conversations by getKey() (syncIncremental), then updates the sync flags, broadcasts and
 * notifies observers. New threads go through syncThread, which either moves a private
 * single-address thread into a private conversation or inserts a conversation with its messages;
 * matched pairs go through syncMessages, which diffs messages by SMS id. One instance per process
 * holds the application context and the database helper.
 */
package com.quadeno.mms.providers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.text.TextUtils;

import b2.ConversationRecord;
import app.data.MessageData;
import model.MessageRecord;
import model.SmsThread;

import com.quadeno.callsmsblocker.db.Archive;

import app.util.RecipientUtils;
import app.util.SmsUtils;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telephony.SmsContract;

import app.telephony.SimHelperBase;
import app.telephony.SmsSimManager;

public class ConversationSyncer {

    private static final String TAG = "d";

    /**
     * Created lazily under the class lock by getInstance and kept for the life of the process.
     */
    private static ConversationSyncer instance;

    private Context context;
    private SQLiteOpenHelper dbHelper;

    /**
     * Set true for the whole of runSync and reset in its finally block, so startSync drops
     * requests that arrive while a run is in progress.
     */
    private boolean syncing;

    /**
     * Keeps the application context rather than the caller's, so the singleton never holds on to
     * an Activity; later calls ignore their context argument.
     */
    public static synchronized ConversationSyncer getInstance (Context context) {
        if (instance == null) {
            instance = new ConversationSyncer(context.getApplicationContext());
        }
        return instance;
    }

    private ConversationSyncer(Context context) {
        this.context = context;
        dbHelper = ConversationDbHelper.getInstance(context);
    }

    /**
     * Returns at once; the work runs on a new thread at maximum priority, and a request made while
     * syncing is set is dropped rather than queued.
     */
    public void startSync() {
        if (syncing) {
            android.util.Log.e(TAG, "There is a previous sync() was called! " +
                    "Do nothing until the previous sync finish it job.");
            return;
        }

        android.util.Log.e(TAG, "background sync");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runSync();
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Synchronized, so direct callers run one after another. After either sync path, the
     * first-sync-running flag is cleared, the broadcast is sent, sync-done is set and observers of
     * messages and conversations are notified; an exception skips all of these steps, but syncing
     * is still reset.
     */
    public synchronized void runSync() {
        syncing = true;
        try {
            RecipientUtils.initialize(context);
            // isFirstSync defaults to true, so a fresh install takes the full copy;
            // performFirstSync turns the flag off before copying, so a run that fails midway falls
            // back to the incremental path next time.
            if (SyncPreferences.isFirstSync(context)) {
                performFirstSync();
                Archive.clear();
            } else {
                syncIncremental();
            }
            SyncPreferences.setFirstSyncRunning(context, false);
            broadcastFirstSyncDone();
            SyncPreferences.setSyncDone(context, true);
            ContentResolver resolver = context.getContentResolver();
            resolver.notifyChange(MmsProviderContract.Messages.contentUri, null);
            resolver.notifyChange(MmsProviderContract.Conversations.conversationsUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            syncing = false;
        }
    }

    /**
     * Both flags are written before any thread is read, so isFirstSyncRunning reports true while
     * the copy is in progress.
     */
    private void performFirstSync() {
        SyncPreferences.setFirstSyncRunning(context, true);
        SyncPreferences.setFirstSync(context, false);

        // Threads are read oldest first, so conversation rows are inserted in ascending thread
        // date order.
        List<SmsThread> threads = ThreadUtils.getThreads(context, "date ASC");
        // With no threads the running flag is cleared here and the method returns without deleting
        // marked messages.
        if (threads == null || threads.isEmpty()) {
            android.util.Log.e(TAG, "No threads to sync, do nothing!");
            SyncPreferences.setFirstSyncRunning(context, false);
            return;
        }

        for (SmsThread thread : threads) {
            syncThread(thread);
        }
        threads.clear();

        // delete marked messages and drafts from the SMS provider after the first sync
        deleteMarkedMessages();
    }

    private void broadcastFirstSyncDone() {
        Intent intent = new Intent("com.quadeno.mms.FIRST_SYNC_DONE");
        context.sendBroadcast(intent);
    }

    /**
     * Three cases: no threads in the provider deletes local conversations (keeping the ones
     * deleteAllConversations spares); no local conversations imports every thread; otherwise
     * threads and conversations are matched by getKey().
     */
    private void syncIncremental() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        List<SmsThread> threads = ThreadUtils.getThreads(context, "date ASC");
        if (threads == null || threads.isEmpty()) {
            deleteAllConversations(db);
            return;
        }

        List<ConversationRecord> conversations = queryAllConversations(db, "date ASC");
        if (conversations == null || conversations.isEmpty()) {
            for (SmsThread thread : threads) {
                syncThread(thread);
            }
            threads.clear();
            return;
        }

        // If two threads share a key, the later one in date order wins; the same holds for
        // conversations below.
        Map<String, SmsThread> threadsMap = new HashMap<>();
        for (SmsThread thread : threads) {
            threadsMap.put(thread.getKey(), thread);
        }

        Map<String, ConversationRecord> conversationsMap = new HashMap<>();
        for (ConversationRecord conversation : conversations) {
            conversationsMap.put(conversation.getKey(), conversation);
        }

        Set<String> syncKeys = threadsMap.keySet();
        // Threads with no matching conversation are imported as new conversations.
        for (String key : syncKeys) {
            if (!conversationsMap.containsKey(key)) {
                syncThread(threadsMap.get(key));
            }
        }

        Set<String> updateKeys = conversationsMap.keySet();
        for (String key : updateKeys) {
            // A conversation whose thread has gone is deleted unless it is archived, private or
            // promo; those are kept without a thread.
            if (!threadsMap.containsKey(key)) {
                ConversationRecord conversation = conversationsMap.get(key);
                if (!conversation.isArchived() && !conversation.isPrivate()
                        && !conversation.isPromo()) {
                    deleteConversationById(db, conversation.getId());
                }
            }
        }

        // Only keys present on both sides reach updateConversation; conversations just created
        // above are not in conversationsMap, so they are not synced twice.
        for (String key : syncKeys) {
            ConversationRecord conversation = conversationsMap.get(key);
            if (conversation != null) {
                updateConversation(db, conversation, threadsMap.get(key));
            }
        }

        threads.clear();
        conversations.clear();
        conversationsMap.clear();
        threadsMap.clear();
    }

    /**
     * Fills in sms_thread_id when the stored value is 0, so the row is linked to the matched
     * thread, then reconciles its messages.
     */
    private void updateConversation(SQLiteDatabase db, ConversationRecord conversation, SmsThread thread) {
        if (conversation.getSmsThreadId() == 0) {
            ContentValues values = new ContentValues();
            values.put("sms_thread_id", thread.getThreadId());
            db.update("conversations", values, "_id=" + conversation.getId(), null);
        }

        syncMessages(db, conversation.getId(), thread.getThreadId());
    }

    /**
     * Diffs provider messages against stored rows by SMS id. For example, provider ids {5, 6, 7}
     * against stored {5, 6, 8}: 7 is inserted, 8 is deleted unless it is locked or of type 3, and
     * 5 and 6 are rewritten only if hasChanged reports a difference.
     */
    private void syncMessages(SQLiteDatabase db, long conversationId, long threadId) {
        boolean isMultiSim = SmsSimManager.getInstance(context).isMultiSim();

        List<MessageData> messages = loadSmsMessages(threadId);
        Map<Long, MessageData> messageMap = new HashMap<>();
        for (MessageData message : messages) {
            messageMap.put(message.getId(), message);
        }

        Map<Long, MessageRecord> messageRecordMap = getConversationMessageMap(db, conversationId);

        // With no stored rows, the bulk path is used, which also deletes the conversation if the
        // thread turns out to have no messages.
        if (messageRecordMap == null || messageRecordMap.isEmpty()) {
            insertThreadMessages(db, threadId, conversationId);
        } else {
            Set<Long> updateKeys = new HashSet<>();
            Set<Long> insertKeys = messageMap.keySet();
            for (Long key : insertKeys) {
                MessageData md = messageMap.get(key);
                // Provider drafts are skipped here and in the update loop, so they are never
                // inserted or overwritten in the local table.
                if (SmsUtils.isDraftType(md.getType())) {
                    continue;
                }
                if (messageRecordMap.containsKey(key)) {
                    updateKeys.add(key);
                } else {
                    ContentValues values = SmsUtils.messageToValues(md);
                    // sim_slot is written only on inserts in multi-SIM mode; updates below leave
                    // the stored slot untouched.
                    if (isMultiSim) {
                        values.put("sim_slot", md.getSimSlot());
                    }
                    values.put("conversation_id", conversationId);
                    insertMessage(db, values);
                }
            }

            Set<Long> deleteKeys = messageRecordMap.keySet();
            for (Long key : deleteKeys) {
                if (!messageMap.containsKey(key)) {
                    MessageRecord message = messageRecordMap.get(key);
                    if (!message.isLocked() && message.getType() != 3) {
                        int count = deleteMessageById(db, message.getMessageId());
                        if (count > 0) {
                            // The conversation summary is refreshed after every single delete that
                            // removed a row.
                            ConversationDbHelper.refreshConversation(context, db, conversationId);
                        }
                    }
                }
            }

            for (Long key : updateKeys) {
                MessageData md = messageMap.get(key);
                if (SmsUtils.isDraftType(md.getType())) {
                    continue;
                }
                MessageRecord mr = messageRecordMap.get(key);
                if (hasChanged(md, mr)) {
                    ContentValues values = SmsUtils.messageToValues(md);
                    values.put("conversation_id", conversationId);
                    updateMessage(db, mr.getMessageId(), values);
                }
            }

            updateKeys.clear();
            messageRecordMap.clear();
        }

        messageMap.clear();
        messages.clear();
    }

    /**
     * Keyed by the SMS id of each stored row. A query error is logged and whatever was read so far
     * is returned, so a failure yields an empty or partial map rather than null.
     */
    private Map<Long, MessageRecord> getConversationMessageMap(SQLiteDatabase db, long conversationId) {
        Map<Long, MessageRecord> map = new HashMap<>();

        Cursor cursor = null;
        try {
            cursor = db.query("messages", MessageRecord.PROJECTION, "conversation_id=" + conversationId,
                    null, null, null, "date ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MessageRecord message = new MessageRecord(cursor);
                    // Rows not linked to a system SMS (scheduled or queued, sms_msg_id 0) have no
                    // key to match, so they are neither updated nor deleted by the sync.
                    if (message.getId() > 0) {
                        map.put(message.getId(), message);
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "getConversationMessageMap - " + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return map;
    }

    /**
     * Returns the number of rows removed, or 0 if the delete threw.
     */
    private int deleteMessageById(SQLiteDatabase db, long id) {
        int count = 0;

        try {
            count = db.delete("messages", "_id=" + id, null);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Falied to delete message with id: " + id);
        }

        return count;
    }

    /**
     * A failed insert (id -1) is logged and not thrown, so callers carry on with the remaining
     * messages.
     */
    private void insertMessage(SQLiteDatabase db, ContentValues values) {
        long id = db.insert("messages", null, values);
        if (id == -1) {
            android.util.Log.e(TAG, "Falied to insert message with values: " + values.toString());
        }
    }

    private void updateMessage(SQLiteDatabase db, long messageId, ContentValues values) {
        try {
            db.update("messages", values, "_id=" + messageId, null);
        } catch (Exception e) {
            android.util.Log.e(TAG, "tryUpdateMessage - " + e.toString());
        }
    }

    /**
     * Compares only type, status, date, read, seen and error code, so a change in body or address
     * alone does not trigger an update.
     */
    private boolean hasChanged(MessageData src, MessageRecord dst) {
        return src.getType() != dst.getType() ||
                src.getStatus() != dst.getStatus() ||
                src.getDate() != dst.getDate() ||
                src.getRead() != dst.getRead() ||
                src.getSeen() != dst.getSeen() ||
                src.getErrorCode() != dst.getError() ||
                src.getType() != dst.getType();
    }

    /**
     * Reads a thread's messages in ascending date order, using the SIM helper's projection only
     * when multi-SIM is on and a SIM column is reported.
     */
    private List<MessageData> loadSmsMessages(long threadId) {
        List<MessageData> list = new ArrayList<>();

        boolean isMultiSim = SmsSimManager.getInstance(context).isMultiSim();
        SimHelperBase baseHelper = SmsSimManager.getInstance(context).getSimHelper();
        Cursor cursor = null;
        if (isMultiSim && !TextUtils.isEmpty(baseHelper.getSimColumn())) {
            cursor = SmsUtils.queryThreadMessages(context.getContentResolver(),
                    threadId, baseHelper.getProjection(), "date ASC");
        } else {
            cursor = SmsUtils.queryThreadMessages(context.getContentResolver(),
                    threadId, SmsUtils.SMS_COLUMNS, "date ASC");
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MessageData data = new MessageData(cursor, isMultiSim);
                if (isMultiSim) {
                    // Slot resolution: an empty IMSI maps the cursor's SIM id through
                    // toSlotIndex2; an IMSI equal to slot 0 or slot 1 sets that slot; any other
                    // IMSI leaves the slot as MessageData set it.
                    String imsi = baseHelper.getImsiFromCursor(cursor);
                    if (TextUtils.isEmpty(imsi)) {
                        data.setSimSlot(baseHelper.toSlotIndex2(baseHelper.getSimIdFromCursor(cursor)));
                    } else if (imsi.equals(baseHelper.getSimImsi(0))) {
                        data.setSimSlot(0);
                    } else if (imsi.equals(baseHelper.getSimImsi(1))) {
                        data.setSimSlot(1);
                    }
                }
                list.add(data);
            }
            cursor.close();
        } else {
            android.util.Log.e(TAG, "query all sms message for thread id: " + threadId + " return null cursor!");
        }

        return list;
    }

    /**
     * conversationId stays -1 unless a non-private conversation row is inserted, which decides
     * what the catch block cleans up.
     */
    private void syncThread(SmsThread thread) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long conversationId = -1;
        try {
            Set<String> addresses = RecipientUtils.getAddresses(thread.getRecipients());
            String[] addressArray = new String[addresses.size()];
            addresses.toArray(addressArray);
            // Only threads with exactly one distinct address that is on the private list take this
            // branch; group threads always get a normal conversation.
            if (addresses.size() == 1 && MmsProviderContract.PrivateAddresses.containsAddress(context, addressArray[0])) {
                // move the thread's messages into the private conversation and drop the thread from the SMS provider
                long privateConversationId = MmsProviderContract.Conversations.getOrCreateConversationIdFromAddresses(context,
                        addressArray[0], true);
                List<ContentValues> messageValues = loadMessageValues(db, thread.getThreadId(), privateConversationId);
                for (ContentValues values : messageValues) {
                    // A message is inserted only when no row in the messages content URI has the
                    // same date, so two messages sharing a timestamp end with the second one
                    // skipped.
                    long date = values.getAsLong("date");
                    values.put("is_private", 1);
                    Cursor cursor = context.getContentResolver().query(MmsProviderContract.Messages.contentUri,
                            new String[]{"_id"}, "date=" + date, null, null);
                    if (cursor == null || !cursor.moveToFirst()) {
                        insertMessage(db, values);
                    }
                    if (cursor != null) cursor.close();
                }
                // The thread is removed from the system provider after its messages are copied.
                context.getContentResolver().delete(ContentUris.withAppendedId(
                        Uri.withAppendedPath(SmsContract.CONTENT_URI, "conversations"), thread.getThreadId()),
                        null, null);
            } else {
                ContentValues values = ThreadUtils.toContentValues(thread);
                // insert returns the new row id, or -1 on failure, in which case no messages are
                // copied.
                conversationId = db.insert("conversations", null, values);
                if (conversationId > 0) {
                    insertThreadMessages(db, thread.getThreadId(), conversationId);
                } else {
                    android.util.Log.e(TAG, "Failed to create conversation for thread Id: " + thread.getThreadId());
                }
            }
        } catch (Exception e) {
            // Once a non-private conversation row has been inserted, any exception removes that
            // conversation's messages and its row. Private conversations are kept.
            if (conversationId > 0) {
                deleteConversationById(db, conversationId);
            }
        }
    }

    /**
     * All inserts share one transaction. Since insertMessage logs failures instead of throwing, a
     * failed row does not roll back the others; only an exception leaves noSms true, so the
     * conversation is then removed.
     */
    private void insertThreadMessages(SQLiteDatabase db, long threadId, long conversationId) {
        db.beginTransaction();
        boolean noSms = true;
        try {
            List<ContentValues> messageValues = loadMessageValues(db, threadId, conversationId);
            boolean empty = messageValues.isEmpty();
            for (ContentValues values : messageValues) {
                insertMessage(db, values);
            }
            db.setTransactionSuccessful();
            noSms = empty;
        } catch (Exception ignore) { /* do nothing */
        } finally {
            db.endTransaction();
        }
        // if the thread has no messages or the sync failed,
        // remove the thread from conversation table
        if (noSms) {
            deleteConversationById(db, conversationId);
        }
    }

    /**
     * Builds one ContentValues per provider message with conversation_id set; in multi-SIM mode,
     * sim_slot follows the same IMSI rules as loadSmsMessages.
     */
    private List<ContentValues> loadMessageValues(SQLiteDatabase db,long threadId, long conversationId) {
        List<ContentValues> list = new ArrayList<>();

        boolean isMultiSim = SmsSimManager.getInstance(context).isMultiSim();
        SimHelperBase baseHelper = SmsSimManager.getInstance(context).getSimHelper();
        Cursor cursor = null;
        if (isMultiSim && !TextUtils.isEmpty(baseHelper.getSimColumn())) {
            cursor = SmsUtils.queryThreadMessages(context.getContentResolver(),
                    threadId, baseHelper.getProjection(), "date ASC");
        } else {
            cursor = SmsUtils.queryThreadMessages(context.getContentResolver(),
                    threadId, SmsUtils.SMS_COLUMNS, "date ASC");
        }
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContentValues values;
                    if (isMultiSim) {
                        values = SmsUtils.cursorToValuesByName(cursor);
                        String imsi = baseHelper.getImsiFromCursor(cursor);
                        if (TextUtils.isEmpty(imsi)) {
                            values.put("sim_slot",
                                    baseHelper.toSlotIndex2(baseHelper.getSimIdFromCursor(cursor)));
                        } else if (imsi.equals(baseHelper.getSimImsi(0))) {
                            values.put("sim_slot", 0);
                        } else if (imsi.equals(baseHelper.getSimImsi(1))) {
                            values.put("sim_slot", 1);
                        }
                    } else {
                        values = SmsUtils.cursorToValues(cursor);
                    }
                    values.put("conversation_id", conversationId);
                    list.add(values);
                }
            } finally {
                // Closed in finally, so a conversion error still releases the cursor and
                // propagates to the caller.
                cursor.close();
            }
        } else {
            android.util.Log.e(TAG, "query all sms message for thread id: " + threadId + " return null cursor!");
        }

        return list;
    }

    /**
     * Returns an empty list, never null, when the query fails.
     */
    private List<ConversationRecord> queryAllConversations(SQLiteDatabase db, String sortOrder) {
        List<ConversationRecord> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = db.query("conversations", ConversationRecord.PROJECTION,
                    null, null, null, null, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(new ConversationRecord(cursor));
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "queryAllConversations - " + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Keeps conversations with folder 3 and draft-only ones, deleting all others with their
     * messages.
     */
    private void deleteAllConversations(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT _id, message_count, draft_text FROM conversations WHERE folder != 3", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int messageCount = cursor.getInt(1);
                    String draftText = cursor.getString(2);
                    // For example, a row with message_count 0 and draft text "hi" is kept, while
                    // one with count 0 and no draft is deleted.
                    if (messageCount == 0 && !TextUtils.isEmpty(draftText)) {
                        continue;
                    }
                    deleteConversationById(db, cursor.getLong(0));
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "deleteAllConversations - " + e.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Messages and conversation row are deleted in one transaction.
     */
    private void deleteConversationById(SQLiteDatabase db, long id) {
        // If either delete throws, the transaction is not marked successful, so both are rolled
        // back together.
        db.beginTransaction();
        try {
            db.delete("messages", "conversation_id=" + id, null);
            db.delete("conversations", "_id=" + id, null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            android.util.Log.e(TAG, "deleteConversationById - " + e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes rows in the system SMS provider whose body matches the LIKE pattern argument or
     * whose type is 3.
     */
    private void deleteMarkedMessages() {
        SqliteWrapper.delete(context, context.getContentResolver(),
                Uri.parse("content://sms/"), "body like ? or type = 3",
                new String[]{"%#lbss#%#"});
    }
}
