/*
 * Routes each URI through UriMatcher to plain reads or to writes that keep the derived thread
 * columns in step with the messages. An insert finds or creates the thread in getOrCreateThreadId
 * and recounts that thread, all in one transaction. Message updates and deletes recount every
 * thread with UPDATE_THREADS, and deletes first drop empty threads with DELETE_EMPTY_THREADS.
 * After a committed change, notifyChange signals both content URIs. The tables exist only if the
 * database helper calls createTables.
 */
package com.quadeno.callsmsblocker.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.quadeno.callsmsblocker.db.SpamDataHandler.SpamDatabaseHelper;
import com.quadeno.callsmsblocker.providers.SpamMetadata.Messages;
import com.quadeno.callsmsblocker.providers.SpamMetadata.Threads;
import com.quadeno.callsmsblocker.util.StringUtils;

/**
 * Serves the spam store of SpamMetadata from spam.db (SpamDatabaseHelper). A message is filed under
 * the thread of its normalized address, and each thread keeps the date and snippet of its newest
 * message and the count of its unread ones. A thread goes away with its last message.
 */
public class SpamProvider extends ContentProvider {

    /**
     * Match codes for UriMatcher; they only need to differ from each other and from NO_MATCH.
     */
    private static final int URI_MESSAGES = 0;
    private static final int URI_MESSAGE = 1;
    private static final int URI_THREADS = 2;
    private static final int URI_THREAD_ADDRESSES = 3;

    /**
     * An unmatched URI makes query, insert, update and delete throw, while getType returns null
     * for it.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(SpamMetadata.AUTHORITY, "messages", URI_MESSAGES);
        // The '#' wildcard matches only a numeric segment, so messages/abc matches nothing.
        uriMatcher.addURI(SpamMetadata.AUTHORITY, "messages/#", URI_MESSAGE);
        uriMatcher.addURI(SpamMetadata.AUTHORITY, "threads", URI_THREADS);
        uriMatcher.addURI(SpamMetadata.AUTHORITY, "threads/addresses", URI_THREAD_ADDRESSES);
    }

    /**
     * Recomputes date, snippet and unread of the threads from their messages.
     */
    private static final String UPDATE_THREADS = "UPDATE " + Threads.TABLE_NAME + " SET"
            + " date=(SELECT MAX(date) FROM " + Messages.TABLE_NAME
            + " WHERE thread_id=" + Threads.TABLE_NAME + "._id),"
            + " snippet=(SELECT body FROM " + Messages.TABLE_NAME
            + " WHERE thread_id=" + Threads.TABLE_NAME + "._id ORDER BY date DESC, _id DESC LIMIT 1),"
            + " unread=(SELECT COUNT(*) FROM " + Messages.TABLE_NAME
            + " WHERE thread_id=" + Threads.TABLE_NAME + "._id AND read=0)";

    /**
     * Removes each thread that no message points to. Because thread_id is NOT NULL, the NOT IN
     * subquery never holds a NULL that would make it match nothing.
     */
    private static final String DELETE_EMPTY_THREADS = "DELETE FROM " + Threads.TABLE_NAME
            + " WHERE _id NOT IN (SELECT thread_id FROM " + Messages.TABLE_NAME + ")";

    /**
     * Shared helper obtained in onCreate; every operation gets its database through it.
     */
    private SpamDatabaseHelper dbHelper;

    /**
     * Called from SpamDatabaseHelper.onCreate, so the store lives in spam.db beside its old table.
     */
    public static void createTables(SQLiteDatabase db) {
        // IF NOT EXISTS lets the call repeat harmlessly. No unique index covers address, so insert
        // relies on getOrCreateThreadId's lookup, not on a constraint, to reuse one thread per
        // address.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Threads.TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "address TEXT NOT NULL,"
                + "date INTEGER NOT NULL DEFAULT 0,"
                + "snippet TEXT,"
                + "unread INTEGER NOT NULL DEFAULT 0,"
                + "seen INTEGER NOT NULL DEFAULT 0)");
        // thread_id holds a spam_threads _id, but no foreign key ties the tables, so this
        // provider's own statements keep them in step.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Messages.TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "thread_id INTEGER NOT NULL,"
                + "address TEXT,"
                + "body TEXT,"
                + "date INTEGER NOT NULL DEFAULT 0,"
                + "sim_id INTEGER,"
                + "imsi TEXT,"
                + "read INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public boolean onCreate() {
        // The database itself is first requested by the first query or write, not here.
        dbHelper = SpamDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Both thread routes read the same table, so they share one directory type.
        switch (uriMatcher.match(uri)) {
            case URI_MESSAGES:
                return "vnd.android.cursor.dir/vnd.quadeno.spam-message";
            case URI_MESSAGE:
                return "vnd.android.cursor.item/vnd.quadeno.spam-message";
            case URI_THREADS:
            case URI_THREAD_ADDRESSES:
                return "vnd.android.cursor.dir/vnd.quadeno.spam-thread";
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        Uri notifyUri;
        switch (uriMatcher.match(uri)) {
            case URI_MESSAGES:
                cursor = db.query(Messages.TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                notifyUri = Messages.CONTENT_URI;
                break;
            case URI_MESSAGE:
                // concatenateWhere joins the id clause and the caller's clause as (_id=?) AND
                // (selection). For example, messages/7 with selection read=0 reads row 7 only if
                // it is unread, with args [7].
                cursor = db.query(Messages.TABLE_NAME, projection,
                        DatabaseUtils.concatenateWhere("_id=?", selection),
                        idArgs(uri, selectionArgs),
                        null, null, sortOrder);
                notifyUri = Messages.CONTENT_URI;
                break;
            case URI_THREADS:
            case URI_THREAD_ADDRESSES:
                // The addresses route runs the same query on spam_threads; callers choose address
                // columns or sums through projection and selection.
                cursor = db.query(Threads.TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                // Both thread routes register on Threads.CONTENT_URI, which every notifyChange
                // signals.
                notifyUri = Threads.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Without this registration, loaders holding this cursor would not see later writes.
        cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);
        return cursor;
    }

    /**
     * Only messages are inserted. The thread of the message's address is found or created, takes
     * the newest date and snippet, recounts its unread messages, and becomes unseen when the new
     * message is unread.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only the messages collection accepts inserts; threads come into being only as a side
        // effect of a message insert.
        if (uriMatcher.match(uri) != URI_MESSAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The provider works on a copy, and a supplied _id is dropped so that AUTOINCREMENT
        // assigns it.
        ContentValues values = new ContentValues(initialValues);
        values.remove("_id");
        Integer read = values.getAsInteger("read");
        // A missing read value counts as unread, which matches the column default of 0.
        boolean unread = read == null || read == 0;
        // The thread is keyed by the normalized address, while the message row keeps the address
        // as given.
        String address = StringUtils.processVietnamesePhoneNumber(values.getAsString("address"));

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long messageId;
        // Thread lookup or creation, the message insert and the recount commit together; an
        // exception in any step rolls back all of them.
        db.beginTransaction();
        try {
            long threadId = getOrCreateThreadId(db, address);
            values.put("thread_id", threadId);
            // db.insert returns -1 instead of throwing, so messageId is checked after the
            // transaction.
            messageId = db.insert(Messages.TABLE_NAME, null, values);
            String[] threadArgs = new String[] { Long.toString(threadId) };
            // Only this thread is recounted. For example, with messages dated 100 and 200, it gets
            // date 200 and the body of the 200 message; equal dates fall to the higher _id, so the
            // new message wins a tie.
            db.execSQL(UPDATE_THREADS + " WHERE _id=?", threadArgs);
            if (unread) {
                // An already-read insert leaves seen as it was, and a new thread starts at seen=1.
                db.execSQL("UPDATE " + Threads.TABLE_NAME + " SET seen=0 WHERE _id=?", threadArgs);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // A row that was not stored gets no notification and no URI.
        if (messageId < 0) {
            return null;
        }
        // This runs after endTransaction, so observers that query again see the committed rows.
        notifyChange();
        return ContentUris.withAppendedId(Messages.CONTENT_URI, messageId);
    }

    /**
     * Runs inside the caller's transaction and returns the first thread with this address, or a
     * newly inserted one.
     */
    private long getOrCreateThreadId(SQLiteDatabase db, String address) {
        Cursor cursor = db.query(Threads.TABLE_NAME, new String[] { "_id" }, "address=?",
                new String[] { address }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        // date, snippet and unread keep their column defaults until the caller's UPDATE_THREADS
        // fills them.
        values.put("seen", 1);
        return db.insert(Threads.TABLE_NAME, null, values);
    }

    /**
     * Messages take read changes and thread counts follow; threads take seen changes.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case URI_MESSAGES:
                count = updateMessages(db, values, selection, selectionArgs);
                break;
            case URI_MESSAGE:
                // Uses the same id-first form as query, so a single-message change also triggers
                // the thread recount.
                count = updateMessages(db, values, DatabaseUtils.concatenateWhere("_id=?", selection),
                        idArgs(uri, selectionArgs));
                break;
            case URI_THREADS:
                // Thread rows are written directly with no recount. UPDATE_THREADS never touches
                // seen, so a seen change made here survives later recounts. The addresses route
                // falls to the default case and throws.
                count = db.update(Threads.TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are signalled only when some row changed.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private int updateMessages(SQLiteDatabase db, ContentValues values, String selection,
                               String[] selectionArgs) {
        int count;
        db.beginTransaction();
        try {
            count = db.update(Messages.TABLE_NAME, values, selection, selectionArgs);
            if (count > 0) {
                // Recounts every thread, not only the touched ones, because the selection can span
                // threads; this is skipped when nothing matched.
                db.execSQL(UPDATE_THREADS);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * On the threads URI the selection names messages' thread_id (as SpamList builds it) and a null
     * selection empties the store; the count is then the number of threads removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            switch (uriMatcher.match(uri)) {
                case URI_MESSAGES:
                    count = db.delete(Messages.TABLE_NAME, selection, selectionArgs);
                    break;
                case URI_MESSAGE:
                    count = db.delete(Messages.TABLE_NAME,
                            DatabaseUtils.concatenateWhere("_id=?", selection),
                            idArgs(uri, selectionArgs));
                    break;
                case URI_THREADS:
                    // The count is of threads, not messages. For example, with 5 threads, deleting
                    // all messages of two leaves 3, so 2 is returned.
                    long before = DatabaseUtils.queryNumEntries(db, Threads.TABLE_NAME);
                    // The selection is applied to spam_messages, so it must name message columns
                    // such as thread_id; a null selection deletes every message.
                    db.delete(Messages.TABLE_NAME, selection, selectionArgs);
                    // This must run before the second count; the shared cleanup below would come
                    // too late to be counted.
                    db.execSQL(DELETE_EMPTY_THREADS);
                    count = (int) (before - DatabaseUtils.queryNumEntries(db, Threads.TABLE_NAME));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // Empty threads go first, because for a thread with no messages the date subquery
            // yields NULL, which the NOT NULL date column would refuse.
            db.execSQL(DELETE_EMPTY_THREADS);
            // Every remaining thread is then recounted; for example, deleting a thread's newest
            // message moves its date and snippet back to the next newest.
            db.execSQL(UPDATE_THREADS);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /**
     * The id of a "messages/#" URI followed by the caller's selection arguments.
     */
    private static String[] idArgs(Uri uri, String[] selectionArgs) {
        // For messages/42 this gives ["42"] followed by the caller's args, matching the _id=? that
        // concatenateWhere places first.
        String[] id = new String[] { uri.getLastPathSegment() };
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    private void notifyChange() {
        ContentResolver resolver = getContext().getContentResolver();
        // Both URIs are signalled, because a message write also changes its thread's derived
        // columns.
        resolver.notifyChange(Messages.CONTENT_URI, null);
        resolver.notifyChange(Threads.CONTENT_URI, null);
    }
}
