/*
 * Process-wide singleton around one SQLite file holding two tables of identical shape, one for
 * action entries and one for stat entries. The loggers write entries, queries read them back in
 * ascending time order, and the uploaders delete them by a time cut-off after posting. The helper
 * creates both tables on a fresh install and adds the stat table when upgrading from version 1.
 * The column order in the shared projection fixes the cursor indexes each fromCursor reads.
 */
package app.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.format.DateUtils;

import app.util.IoUtils;

import java.util.LinkedList;
import java.util.List;

class LogDatabase {

    private static LogDatabase instance;
    private SQLiteDatabase database;

    private LogDatabase(Context context) {
        LogDbHelper helper = new LogDbHelper(context);
        database = helper.getWritableDatabase();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the helper is given the
     * application context, not the caller's context.
     */
    public static synchronized LogDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LogDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The cut-off is inclusive: a time of 1000 deletes rows stamped 1000 and earlier. Returns the
     * number of rows removed; the stat delete below works the same way.
     */
    public int deleteActionLogsBefore(long time) {
        return database.delete(ActionLogTable.TABLE_NAME, ActionLogTable._TIME + "<=?", new String[]{String.valueOf(time)});
    }

    public int deleteStatLogsBefore(long time) {
        return database.delete(StatLogTable.TABLE_NAME, StatLogTable._TIME + "<=?", new String[]{String.valueOf(time)});
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 on failure, for example when a NOT NULL
     * column receives null.
     */
    public long insertActionLog(ActionLogEntry entry) {
        return database.insert(ActionLogTable.TABLE_NAME, null, ActionLogTable.toContentValues(entry));
    }

    public long insertStatLog(StatLogEntry entry) {
        return database.insert(StatLogTable.TABLE_NAME, null, StatLogTable.toContentValues(entry));
    }

    public List<ActionLogEntry> getRecentActionLogs() {
        // The comparison is strict: only rows newer than now minus 259,200,000 ms (three days) are
        // returned.
        return queryActionLogs(ActionLogTable._TIME + ">?", new String[]{String.valueOf(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS * 3)});
    }

    public List<ActionLogEntry> queryActionLogs(String selection, String[] selectionArgs) {
        // Ascending time order, which the uploaders rely on to pair neighbours and to pick their
        // cut-off.
        Cursor cursor = database.query(ActionLogTable.TABLE_NAME, ActionLogTable.PROJECTION, selection, selectionArgs, null, null, ActionLogTable._TIME + " ASC");
        List<ActionLogEntry> results = new LinkedList<>();
        // moveToFirst fails on an empty result, which leaves the list empty.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ActionLogEntry actionLogEntry = ActionLogTable.fromCursor(cursor);
                results.add(actionLogEntry);
            } while (cursor.moveToNext());
        }
        IoUtils.closeQuietly(cursor);
        return results;
    }

    public List<StatLogEntry> getAllStatLogs() {
        Cursor cursor = database.query(StatLogTable.TABLE_NAME, StatLogTable.PROJECTION, null, null, null, null, StatLogTable._TIME + " ASC");
        List<StatLogEntry> results = new LinkedList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                StatLogEntry actionLogEntry = StatLogTable.fromCursor(cursor);
                results.add(actionLogEntry);
            } while (cursor.moveToNext());
        }
        IoUtils.closeQuietly(cursor);
        return results;
    }


    private static class LogDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "logs.db";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the old number on
         * existing installs.
         */
        private static final int DATABASE_VERSION = 2;

        public LogDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(ActionLogTable.CREATE_TABLE_SQL);
            db.execSQL(StatLogTable.CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 needs work; CREATE TABLE IF NOT EXISTS keeps the statement harmless
            // if the table already exists.
            switch (oldVersion) {
                case 1:
                    db.execSQL(StatLogTable.CREATE_TABLE_SQL);
                    break;
            }
        }
    }

    private static class LogColumns implements BaseColumns {
        static final String ID = _ID;
        static final String _ACTION_CODE = "_actionCode";
        static final String _VERSION_NAME = "_versionName";
        static final String _VERSION_CODE = "_versionCode";
        static final String _TIME = "_time";
        static final String _ACTION_RESULT = "_actionResult";
        /**
         * This order defines cursor columns 0 to 5 as read by both fromCursor methods.
         */
        static final String[] PROJECTION = new String[]{
                ID,
                _ACTION_CODE,
                _VERSION_NAME,
                _VERSION_CODE,
                _TIME,
                _ACTION_RESULT,
        };
    }

    private static class ActionLogTable extends LogColumns {

        static final String TABLE_NAME = "actionLogTbl";

        /**
         * Every column except the id is NOT NULL, so an entry with a null code or version name is
         * not stored.
         */
        static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + _ACTION_CODE + " TEXT NOT NULL, " + _VERSION_NAME + " TEXT NOT NULL, " + _VERSION_CODE + " INTEGER NOT NULL, " + _TIME + " INTEGER NOT NULL, " + _ACTION_RESULT + " INTEGER NOT NULL" + ")";

        static ContentValues toContentValues(ActionLogEntry actionLogEntry) {
            ContentValues values = new ContentValues();
            values.put(_ACTION_CODE, actionLogEntry.actionCode);
            values.put(_VERSION_CODE, actionLogEntry.versionCode);
            values.put(_VERSION_NAME, actionLogEntry.versionName);
            values.put(_TIME, actionLogEntry.time);
            // The boolean is stored as 1 or 0 and read back as true only for 1.
            values.put(_ACTION_RESULT, actionLogEntry.actionResult ? 1 : 0);
            return values;
        }

        public static ActionLogEntry fromCursor(Cursor cursor) {
            ActionLogEntry actionLogEntry = new ActionLogEntry();
            // Column 0 holds the row id; it is read and discarded because entries carry no id.
            cursor.getLong(0);
            actionLogEntry.actionCode = cursor.getString(1);
            actionLogEntry.versionName = cursor.getString(2);
            actionLogEntry.versionCode = cursor.getInt(3);
            actionLogEntry.time = cursor.getLong(4);
            actionLogEntry.actionResult = cursor.getInt(5) == 1;
            return actionLogEntry;
        }
    }

    private static class StatLogTable extends LogColumns {

        static final String TABLE_NAME = "statLogTbl";

        /**
         * Same schema as the action table; only the table name differs.
         */
        static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + _ACTION_CODE + " TEXT NOT NULL, " + _VERSION_NAME + " TEXT NOT NULL, " + _VERSION_CODE + " INTEGER NOT NULL, " + _TIME + " INTEGER NOT NULL, " + _ACTION_RESULT + " INTEGER NOT NULL" + ")";

        static ContentValues toContentValues(StatLogEntry statLogEntry) {
            ContentValues values = new ContentValues();
            values.put(_ACTION_CODE, statLogEntry.action);
            values.put(_VERSION_CODE, statLogEntry.versionCode);
            values.put(_VERSION_NAME, statLogEntry.versionName);
            values.put(_TIME, statLogEntry.time);
            values.put(_ACTION_RESULT, statLogEntry.actionResult ? 1 : 0);
            return values;
        }

        public static StatLogEntry fromCursor(Cursor cursor) {
            StatLogEntry actionLogEntry = new StatLogEntry();
            cursor.getLong(0);
            actionLogEntry.action = cursor.getString(1);
            actionLogEntry.versionName = cursor.getString(2);
            actionLogEntry.versionCode = cursor.getInt(3);
            actionLogEntry.time = cursor.getLong(4);
            actionLogEntry.actionResult = cursor.getInt(5) == 1;
            return actionLogEntry;
        }
    }
}
