/*
 * Stores archived thread ids in a one-table SQLite database and gives Archive single and bulk
 * insert, delete and lookup. Every method follows the same cycle: open the shared helper, run one
 * statement or transaction, then close in a finally block. Exceptions are logged, not thrown, so
 * failure shows only as a sentinel return value: -1, -2, false or an empty list.
 */
package com.quadeno.callsmsblocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.quadeno.callsmsblocker.db.external.SupportBackupDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class ArchiveDataHandler extends AbstractDataHandler<Long> {

    public static class ArchiveDbOpenHelper extends SupportBackupDatabaseHelper {

        public ArchiveDbOpenHelper(Context context) {
            super(context, DATA_NAME, null, DATA_VERSION);
        }

        @Override
        public String getDatabaseName() {
            return DATA_NAME;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
             // Schema: an autoincrement _id plus a threadId column with no unique constraint.
             // Duplicate prevention is left to exists checks in this class and in Archive.
             db.execSQL("CREATE TABLE IF NOT EXISTS " + ARCHIVE_TABLE + " (" + ID
             + " INTEGER PRIMARY KEY AUTOINCREMENT, " + THREAD_ID + " INTEGER)");
        }

        /**
         * The version is 1 and the body is empty, so a version bump would keep the existing table
         * unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         }

    }

    public static final String DATA_NAME = "archive.db";
    private static final String ARCHIVE_TABLE = "archive";

    private static final String ID = "_id";
    private static final String THREAD_ID = "threadId";
    private static final int DATA_VERSION = 1;

    private static final String TAG = "LabanSMS ArchiveDataHandler";

    /**
     * Builds the row for insert and update; only threadId is set, and _id is left to
     * autoincrement.
     */
    private static ContentValues genContenValues(Long threadId) {
        ContentValues values = new ContentValues();
        values.put(THREAD_ID, threadId);
        return values;
    }

    public ArchiveDataHandler(Context context) {
        super(context, new ArchiveDbOpenHelper(context));
    }

    @Override
    public int delete(String where, String[] args) {
        // Stays -1 if opening or deleting throws. Otherwise it holds the row count reported by
        // SQLiteDatabase.delete.
        int numOfRowsAffected = -1;
        try {
            open(WRITE);
            numOfRowsAffected = mDatabase.delete(ARCHIVE_TABLE, where, args);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (isOpen()) {
                close();
            }
        }
        return numOfRowsAffected;
    }

    public int deleteAll() {
        // Removes only rows whose threadId is positive. A row holding 0 or a negative id survives
        // and is still counted out of the result.
        return delete("threadId > 0", new String[] {});
    }

    @Override
    public List<Long> execute(SQLiteQuery query) {
        List<Long> ret = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            open(READ);
            cursor = query.execute(mDatabase);
            // moveToFirst returns false on an empty result, which skips the do/while and returns
            // an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ret.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (isOpen()) {
                close();
            }
        }
        return ret;
    }

    /**
     * Any matching row counts, since threadId is not unique. A query failure is logged and
     * reported as false.
     */
    public boolean exists(Long threadId) {
        boolean exist = false;
        try {
            open(READ);
            Cursor cursor = mDatabase.query(ARCHIVE_TABLE,
                    new String[] { ID }, THREAD_ID + "=?",
                    new String[] { String.valueOf(threadId) }, null,
                    null, null);
            if (cursor == null) {
                return exist;
            }
            try {
                if (cursor.moveToFirst()) {
                    exist = true;
                }
            } finally {
                cursor.close();
            }
            
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (isOpen()) {
                close();
            }
        }
        return exist;

    }

    public List<Long> getAll() {
        return execute(new SQLiteQuery.Builder().select(THREAD_ID)
                .from(ARCHIVE_TABLE).build());
    }

    /**
     * Returns -2 for an id already stored and -1 on failure. Otherwise it returns the new row id
     * from SQLiteDatabase.insert. exists opens and closes on its own, so the count drops back
     * before the write open.
     */
    @Override
    public long insert(Long data) {
        long rowId = -1;
        if (exists(data)) {
            return -2;
        }
        try {
            open(WRITE);
            rowId = mDatabase.insert(ARCHIVE_TABLE, null,
                    genContenValues(data));
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            if (isOpen()) {
                close();
            }
        }
        return rowId;
    }

    /**
     * Rewrites threadId on every row matched by where/args to the given value. It returns -1 on
     * failure.
     */
    @Override
    @Deprecated
    public int update(Long threadId, String where, String[] args) {
        int numOfRowsAffected = -1;
        try {
            open(WRITE);
            numOfRowsAffected = mDatabase.update(ARCHIVE_TABLE,
                    genContenValues(threadId), where, args);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (isOpen()) {
                close();
            }
        }
        return numOfRowsAffected;
    }

    public int delete(Long threadId) {
        return delete(THREAD_ID + "=?",
                new String[] { String.valueOf(threadId) });
    }

    /**
     * For ids [5, 9, 12], builds "threadId IN (?,?,?)" with bindings {"5","9","12"}. The database
     * runs one statement, and the count of deleted rows is returned. An exception gives -1; a null
     * or empty list gives 0 without opening.
     */
    public int delete(List<Long> ids) {
        int numOfRowsAffected = 0;
        if (ids == null || ids.isEmpty()) {
            return numOfRowsAffected;
        }
        try {
            open(WRITE);
            final int numOfIds = ids.size();
            final StringBuilder queryBuilder = new StringBuilder(THREAD_ID);
            queryBuilder.append(" IN ").append('(');
            final String[] bindings = new String[numOfIds];
            for (int i = 0; i < ids.size(); i++) {
                if (i < (ids.size() - 1)) {
                    queryBuilder.append("?,");
                } else {
                    queryBuilder.append("?");
                }
                bindings[i] = String.valueOf(ids.get(i));
            }
            queryBuilder.append(')');
            final String where = queryBuilder.toString();
            numOfRowsAffected = mDatabase.delete(ARCHIVE_TABLE, where,
                    bindings);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            numOfRowsAffected = -1;

        } finally {
            if (isOpen()) {
                close();
            }
        }
        return numOfRowsAffected;
    }

    /**
     * Inserts every id in one transaction, using a single compiled INSERT that is rebound per id.
     * No exists check is made here, so repeated ids produce repeated rows.
     */
    public boolean insert(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return false;
        }
        try {
            open(WRITE);
            mDatabase.beginTransaction();
            SQLiteStatement insertQ = null;
            try {
                // Create query string
                final StringBuilder queryBuilder = new StringBuilder("INSERT INTO ")
                        .append(ARCHIVE_TABLE).append('(').append(THREAD_ID)
                        .append(')');
                queryBuilder.append(" VALUES ").append('(').append("?)");
                insertQ = mDatabase
                        .compileStatement(queryBuilder.toString());

                for (Long data : ids) {
                    insertQ.bindLong(1, data);
                    insertQ.execute();

                    insertQ.clearBindings();
                }
                // Marked successful only after every execute has returned. If any execute throws,
                // endTransaction rolls back all rows inserted so far.
                mDatabase.setTransactionSuccessful();
            } finally {
                if (insertQ != null) {
                    insertQ.close();
                }
                mDatabase.endTransaction();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            // The return value is true only when the transaction was committed. Any exception,
            // including one from open, yields false.
            return false;
        } finally {
            if (isOpen()) {
                close();
            }
        }
        return true;
    }

}
