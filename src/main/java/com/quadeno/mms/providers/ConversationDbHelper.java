/*
 * Builds and maintains the SQLite schema behind the conversation and participant providers, and
 * keeps each conversation row's summary columns in step with its messages. onCreate creates four
 * tables, then the triggers that rewrite date, snippet, direction and the counters in
 * conversations whenever messages rows are inserted or changed, then an index. Deletions are not
 * covered by triggers, so callers run refreshConversations or refreshConversation afterwards. That
 * method also prunes the linked system SMS thread through the content resolver, so the local
 * database and the platform SMS store are reconciled in one pass. One shared instance comes from
 * getInstance.
 */
package com.quadeno.mms.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import telephony.SmsContract;
import telephony.SmsThreadUris;

class ConversationDbHelper extends SQLiteOpenHelper {
    private static final String TAG = ConversationDbHelper.class.getSimpleName();

    // The database name
    private static final String DATABASE_NAME = "labansms.db";

    // Database version
    private static final int DATABASE_VERSION = 1;

    /**
     * Process-wide shared helper, created lazily by getInstance and reused by every caller
     * afterwards.
     */
    private static ConversationDbHelper instance = null;

    /**
     * Package-private so that classes in this package can build a helper directly; getInstance is
     * the path that shares one.
     */
    ConversationDbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads racing on first use cannot create two helpers over the same
     * file; the context from the first call is the one kept.
     */
    static synchronized ConversationDbHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new ConversationDbHelper(context);
        }

        return instance;
    }

    /**
     * Creation order does not matter here because the tables have no foreign keys, but the tables
     * must exist before createTriggers runs, since the triggers name both messages and
     * conversations.
     */
    private void createTables(SQLiteDatabase db) {
        createMessagesTable(db);
        createConversationsTable(db);
        createPrivateParticipantsTable(db);
        createPromoParticipantsTable(db);
    }

    /**
     * Type 3 marks a draft: the triggers and refreshConversation leave drafts out of message_count
     * and keep their text in conversations.draft_text. The _id column has no AUTOINCREMENT, so
     * SQLite may reuse the id of a deleted highest row.
     */
    private void createMessagesTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " +
                "messages(" +
                "_id " +
                "INTEGER " +
                "PRIMARY KEY," +
                "conversation_id " +
                "INTEGER,participant " +
                "TEXT,date " +
                "INTEGER,date_sent " +
                "INTEGER DEFAULT 0,protocol " +
                "INTEGER,read " +
                "INTEGER DEFAULT 0,seen " +
                "INTEGER DEFAULT 0,status " +
                "INTEGER DEFAULT -1,type " +
                "INTEGER,is_scheduled " +
                "INTEGER DEFAULT 0," +
                "is_private " +
                "INTEGER DEFAULT 0,reply_path_present " +
                "INTEGER,body " +
                "TEXT,service_center " +
                "TEXT," +
                "locked " +
                "INTEGER DEFAULT 0," +
                "error_code " +
                "INTEGER DEFAULT 0," +
                "sim_slot " +
                "INTEGER DEFAULT -1," +
                "zalo " +
                "INTEGER DEFAULT 0,sms_msg_id " +
                "INTEGER);");
    }

    /**
     * One row per conversation. date, snippet, direction, message_count, error, unread_count,
     * has_schedule and draft_text are derived from messages, by the triggers or by
     * refreshConversation, rather than written directly. sms_thread_id links to a thread in the
     * system SMS store; 0 means no link.
     */
    private void createConversationsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE conversations(_id " +
                "INTEGER PRIMARY KEY " +
                "AUTOINCREMENT," +
                " date " +
                "INTEGER DEFAULT 0," +
                " message_count " +
                "INTEGER DEFAULT 0," +
                "participants " +
                "TEXT," +
                "snippet " +
                "TEXT," +
                "error " +
                "INTEGER DEFAULT 0," +
                "seen " +
                "INTEGER DEFAULT 1," +
                "direction " +
                "INTEGER," +
                "unread_count " +
                "INTEGER DEFAULT 0," +
                "draft_text " +
                "TEXT,sms_thread_id " +
                "INTEGER,notification_enabled " +
                "INTEGER DEFAULT 1," +
                "notification_sound_uri " +
                "TEXT,notification_vibration " +
                "INTEGER DEFAULT 1," +
                "type " +
                "INTEGER DEFAULT 0, " +
                "has_schedule " +
                "INTEGER DEFAULT 0," +
                "folder " +
                "INTEGER DEFAULT 0," +
                "sms_thread_date " +
                "INTEGER DEFAULT 0" +
                ");");
    }

    /**
     * minmatch is the lookup key used by ParticipantsProvider, so two spellings of the same number
     * map to one row.
     */
    private void createPrivateParticipantsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS private_participants (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "address TEXT,minmatch TEXT)");
    }

    /**
     * Promotion addresses are matched by their exact text, with no minmatch column.
     */
    private void createPromoParticipantsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS promo_participants (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " address TEXT)");
    }

    /**
     * The insert triggers split on new.type: the first one skips drafts (type 3), and the last one
     * handles only drafts, setting draft_text without touching the counters. Both update triggers
     * recount from scratch with subqueries instead of adjusting values step by step. In the unread
     * trigger, rows of types 5 and 6 are never counted as unread. Because no trigger fires on
     * DELETE, removed messages are reflected only after refreshConversation runs.
     */
    private void createTriggers(SQLiteDatabase db) {
        // --------------------------------------
        // messages
        // --------------------------------------

        // update the conversation summary when a non-draft message is inserted
        db.execSQL(" CREATE TRIGGER messages_update_conversations_on_insert  \tAFTER INSERT ON messages    WHEN new.type != 3 BEGIN" +
                "  \tUPDATE conversations SET  \t\tdate = new.date,\t\tsnippet = new.body,\t\tdirection = new.type," +
                " \t\tmessage_count = ( SELECT COUNT(messages._id)\t\t\t\t\t\t  FROM messages  \t\t\t\t\t\t  WHERE messages.conversation_id = new.conversation_id AND messages.type != 3 \t\t\t\t\t\t)," +
                "\t\terror = ( SELECT COUNT(messages._id)\t\t\t\t  FROM messages\t\t\t\t  WHERE messages.conversation_id = new.conversation_id AND messages.type = 5\t\t\t\t)," +
                "       has_schedule = (SELECT COUNT(messages._id)                       FROM messages                       WHERE messages.conversation_id = new.conversation_id AND messages.is_scheduled = 1 and messages.type != 5                      )," +
                " unread_count = ( SELECT COUNT(*)   FROM messages   WHERE messages.read = 0 AND messages.conversation_id = conversations._id AND messages.type NOT IN (5, 6))" +
                " \tWHERE conversations._id = new.conversation_id; END;");

        // refresh the conversation summary when a message's date, body, type or schedule changes
        db.execSQL(
                " CREATE TRIGGER messages_update_conversation_on_update " +
                        " \tAFTER UPDATE OF date, body, type, is_scheduled ON messages  BEGIN " +
                        " \tUPDATE conversations SET " +
                        " \t\tdate = ( SELECT date      \t\t\t FROM (SELECT date, conversation_id FROM messages)      \t\t\t WHERE conversation_id = new.conversation_id ORDER BY date DESC LIMIT 1    \t\t   ), " +
                        "\t\tsnippet = ( SELECT snippet         \t\t\tFROM (SELECT date, body AS snippet, conversation_id FROM messages)         \t\t\tWHERE conversation_id = new.conversation_id ORDER BY date DESC LIMIT 1     \t\t\t  ), " +
                        "\t\tdirection = ( SELECT type           \t\t\t  FROM (SELECT date, type, conversation_id FROM messages)           \t\t\t  WHERE conversation_id = new.conversation_id ORDER BY date DESC LIMIT 1         \t\t\t)," +
                        "\t\tmessage_count = ( SELECT COUNT(messages._id)\t\t\t\t  FROM messages\t\t\t\t  WHERE messages.conversation_id = new.conversation_id AND messages.type != 3\t\t\t\t)," +
                        "\t\terror = ( SELECT COUNT(messages._id)\t\t\t\t  FROM messages\t\t\t\t  WHERE conversation_id = new.conversation_id AND type = 5\t\t\t\t)," +
                        "       has_schedule = (SELECT COUNT(_id)                       FROM messages                       WHERE conversation_id = new.conversation_id AND is_scheduled = 1 and type != 5                      )" +
                        " \tWHERE conversations._id = new.conversation_id;  END;");

        // recount unread messages of the conversation when the read state changes
        db.execSQL(
                " CREATE TRIGGER messages_update_conversation_unread_count_on_update " +
                        " \tAFTER UPDATE OF read ON messages  BEGIN " +
                        " UPDATE conversations SET " +
                        " unread_count = ( SELECT COUNT(*)   FROM messages   " +
                        "WHERE messages.read = 0 AND messages.conversation_id = conversations._id AND messages.type NOT IN " +
                        "(5, 6)) WHERE conversations._id = new.conversation_id; END;"
        );

        // if we insert a draft message
        db.execSQL(" CREATE TRIGGER update_conversation_on_insert_draft    " +
                "AFTER INSERT ON messages    " +
                "WHEN new.type = 3  " +
                "BEGIN    UPDATE conversations SET  " +
                "\t\tdate = new.date,\t" +
                "\tsnippet = new.body,\t" +
                "\tdirection = new.type,        draft_text = new.body  \tWHERE" +
                " conversations._id = new.conversation_id; " +
                "END;");
    }

    /**
     * Refreshes every conversation whose row matches selection, or all conversations when
     * selection is null. The selection is wrapped in parentheses so that OR clauses inside it stay
     * grouped. The whole loop runs in one transaction, and each refreshConversation call opens a
     * nested transaction inside it.
     */
    static void refreshConversations(Context context, SQLiteDatabase database, String selection,
                                     String[] selectionArgs) {
        database.beginTransaction();
        try {
            final StringBuilder sql = new StringBuilder("SELECT _id FROM conversations ");
            if (selection != null) {
                sql.append(" WHERE (");
                sql.append(selection);
                sql.append(")");
            }
            // refresh selected conversations
            Cursor c = database.rawQuery(sql.toString(), selectionArgs);
            // Each id is refreshed while the cursor is still open; the refresh may delete that
            // same conversation row, and the loop simply moves on to the next row.
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        refreshConversation(context, database, c.getLong(0));
                    }
                } finally {
                    c.close();
                }
            }

            // Reached only if no exception escaped, so any failure ends the transaction unmarked
            // and the batch is rolled back.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Handles three cases for one conversation. With no messages left, it deletes the linked SMS
     * thread and the conversation row. Otherwise, when linked, it deletes SMS rows in that thread
     * that no local message refers to through sms_msg_id. If the thread is then empty, it clears
     * the link. In every other case it recomputes the summary columns.
     */
    static void refreshConversation(final Context context, final SQLiteDatabase database,
                                    final long conversationId) {
        // Ids of 0 or below are ignored, which matches the "0 means no link" rule used for
        // sms_thread_id.
        if (conversationId <= 0) {
            return;
        }
        database.beginTransaction();
        try {
            boolean needRefresh = true;
            // This query returns a row only when the conversation exists and no messages row
            // refers to it, which is the signal to delete the whole conversation.
            Cursor c = database.rawQuery("SELECT * FROM conversations WHERE _id=" + conversationId
                    + " AND _id NOT IN (SELECT conversation_id FROM messages)", null);
            if (c != null && c.moveToFirst()) {
                // delete full conversation
                long threadId = c.getLong(c.getColumnIndex("sms_thread_id"));
                c.close();

                // The SMS thread is deleted before the local row so that threadId is still known.
                if (threadId > 0) {
                    Uri delUri = ContentUris.withAppendedId(SmsThreadUris.THREAD_URI, threadId);
                    context.getContentResolver().delete(delUri, null, null);
                }

                // After a successful delete there is no row left to refresh; if nothing was
                // deleted, the summary update below still runs.
                if (database.delete("conversations", "_id=" + conversationId, null) > 0) {
                    needRefresh = false;
                }
            } else {
                if (c != null) {
                    c.close();
                }
                // get sms thread id
                long threadId = 0L;
                // The conversation has messages, or does not exist, so its SMS link is read
                // separately. A missing row leaves threadId at 0 and skips the pruning step.
                c = database.query("conversations", new String[]{"sms_thread_id"},
                        "_id=" + conversationId, null, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            threadId = c.getLong(0);
                        }
                    } finally {
                        c.close();
                    }
                }
                if (threadId > 0) {
                    // check if we need to delete sms thread
                    c = database.query("messages", new String[]{"sms_msg_id"},
                            "conversation_id=" + conversationId, null, null, null, null);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                // Builds a filter for SMS rows to keep. For example, thread 12
                                // with local sms_msg_id values 4 and 7 gives "thread_id=12 AND _id
                                // NOT IN (4, 7)", which deletes every other SMS in thread 12. With
                                // no local messages the cursor is empty and nothing is deleted.
                                StringBuilder delWhere =
                                        new StringBuilder("thread_id");
                                delWhere.append("=");
                                delWhere.append(threadId);
                                delWhere.append(" AND ");
                                delWhere.append("_id");
                                delWhere.append(" NOT IN (");

                                boolean first = true;
                                do {
                                    if (first) {
                                        delWhere.append(c.getLong(0));
                                        first = false;
                                    } else {
                                        delWhere.append(", ");
                                        delWhere.append(c.getLong(0));
                                    }
                                } while (c.moveToNext());
                                delWhere.append(")");

                                context.getContentResolver()
                                        .delete(SmsContract.CONTENT_URI, delWhere.toString(), null);
                            }
                        } finally {
                            c.close();
                        }
                    }

                    // finally check remaining sms message
                    c = context.getContentResolver()
                            .query(SmsContract.CONTENT_URI,
                                    new String[]{"_id"},
                                    "thread_id=" + threadId, null, null);
                    // A thread left with no SMS rows is unlinked by setting sms_thread_id to 0,
                    // and in that branch the summary refresh below is skipped.
                    if (c != null) {
                        try {
                            if (!c.moveToFirst()) {
                                // delete thread id
                                ContentValues cv = new ContentValues();
                                cv.put("sms_thread_id", 0);
                                database.update("conversations", cv,
                                        "_id=" + conversationId, null);
                                needRefresh = false;
                            }
                        } finally {
                            c.close();
                        }
                    }
                }
            }
            if (needRefresh) {
                // Same rules as the triggers, applied to one id. date, snippet and direction come
                // from the newest message by date, drafts included. draft_text is the newest type
                // 3 body, or NULL when there is none. message_count leaves out drafts.
                // unread_count and has_schedule leave out types 5 and 6. error counts type 5. The
                // id is a long, so concatenating it into the SQL string yields only digits.
                final String sSql = " UPDATE conversations SET \tdate = ( SELECT date   \t     FROM (SELECT date, conversation_id FROM messages)       \t   WHERE conversation_id = " + conversationId
                        + " ORDER BY date DESC LIMIT 1          ),  \tsnippet = ( SELECT snippet               FROM (SELECT date, body AS snippet, conversation_id FROM messages)               WHERE conversation_id = " + conversationId
                        + " ORDER BY date DESC LIMIT 1             ),   draft_text = ( SELECT body                  FROM messages                  WHERE (conversation_id = " + conversationId
                        + " AND type = 3) ORDER BY date DESC LIMIT 1                 ),  \tdirection = ( SELECT type                FROM (SELECT date, type, conversation_id FROM messages)                WHERE conversation_id = " + conversationId
                        + " ORDER BY date DESC LIMIT 1              ),  \tunread_count = ( SELECT COUNT(*)                   FROM messages                   WHERE messages.read = 0 AND messages.conversation_id = " + conversationId
                        + " AND messages.type NOT IN (5, 6)                  ),  \tmessage_count = ( SELECT COUNT(messages._id)                    FROM messages LEFT JOIN conversations ON conversations._id = messages.conversation_id                    WHERE messages.conversation_id = " + conversationId
                        + " AND messages.type != 3                  ),   has_schedule = (SELECT COUNT(_id)                    FROM messages                    WHERE messages.conversation_id = " + conversationId
                        + " AND messages.is_scheduled = 1 and messages.type NOT IN (5, 6)                   ), \terror = ( SELECT COUNT(*) \t\t\t FROM messages \t\t\t WHERE type=5 AND messages.conversation_id=" + conversationId
                        + ") WHERE conversations._id = " + conversationId + ";";
                database.execSQL(sSql);
            }

            database.setTransactionSuccessful();

        } catch (
                Exception e) {
            // Errors are logged and the nested transaction ends unmarked, which causes the
            // enclosing transaction from refreshConversations to roll back as well.
            Log.e(TAG, e.toString());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Speeds up the type-and-conversation filters used by the triggers and the refresh. A failure
     * is only logged, so onCreate still completes without the index.
     */
    private void createIndices(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS type_conversation_id_index ON messages (type, conversation_id);");
        } catch (Exception e) {
            Log.e(TAG, "ERROR while creating indices", e);
        }
    }

    /**
     * Order matters: tables first, because the triggers and the index refer to them.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        createTriggers(db);
        createIndices(db);
    }

    /**
     * Upgrades do not migrate data: messages and conversations are dropped and rebuilt empty. The
     * participant tables are not dropped, and their IF NOT EXISTS creates leave them and their
     * rows in place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ".");

        // Dropping a table also drops its triggers and index, so running onCreate again recreates
        // them without name clashes.
        dropTables(db);
        onCreate(db);
    }

    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS conversations");
    }
}
