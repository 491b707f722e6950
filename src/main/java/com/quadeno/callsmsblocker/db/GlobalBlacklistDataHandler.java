/*
 * Keeps a local table of reported phone numbers, each with a caller id and a report count, in
 * server_blacklist.db. execute maps query rows to GlobalBlacklistItem objects by column name, and
 * getAll and exist build SQLiteQuery objects to read through it or run them directly. insert
 * refuses a number that is already stored, and update writes only when its where clause matches a
 * row. Each method opens the inherited connection and closes it, along with any cursor, in
 * finally; none of them catches exceptions, so failures reach the caller.
 */
package com.quadeno.callsmsblocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quadeno.callsmsblocker.data.GlobalBlacklistItem;

import java.util.LinkedList;
import java.util.List;

public class GlobalBlacklistDataHandler extends AbstractDataHandler<GlobalBlacklistItem> {
    public static final String TAG = "GlobalBlacklistDataHandler";

    public static final String TABLE = "GlobalBlacklistTbl";

    public static final class Columns implements BaseColumns {
        /**
         * Lists the three data columns but not _id, so getAll yields items without their row ids.
         */
        public static final String[] COLUMNS = new String[] {
                Columns.PHONE_NUMBER, Columns.CALL_ID, Columns.REPORTED_COUNT
        };

        public static final String PHONE_NUMBER = "phone_number";
        public static final String CALL_ID = "caller_id";
        public static final String REPORTED_COUNT = "reported_count";
    }

    public GlobalBlacklistDataHandler(Context context) {
        super(context, new GlobalBlacklistDatabaseHelper(context));
    }

    @Override
    public List<GlobalBlacklistItem> execute(SQLiteQuery query) {
        List<GlobalBlacklistItem> blockedLists = new LinkedList<>();
        Cursor cursor = null;
        try {
            open(0);
            cursor = query.execute(mDatabase);
            if (cursor != null && cursor.moveToFirst()) {
                // Positions come from getColumnIndex, so a query passed in must select all three
                // of these columns, in any order.
                int phoneNumberPos = cursor.getColumnIndex(Columns.PHONE_NUMBER),
                        callerIdPos = cursor.getColumnIndex(Columns.CALL_ID),
                        reportedCountPos = cursor.getColumnIndex(Columns.REPORTED_COUNT);
                do {
                    blockedLists.add(new GlobalBlacklistItem(
                            cursor.getString(phoneNumberPos),
                            cursor.getString(callerIdPos),
                            cursor.getInt(reportedCountPos)
                    ));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (isOpen()) {
                close();
            }
        }
        return blockedLists;
    }

    /**
     * Opens and closes its own connection; returns true when at least one row has exactly this
     * number.
     */
    public boolean exist(String phoneNumber) {
        SQLiteQuery getQuery = new SQLiteQuery.Builder()
                .select(Columns.PHONE_NUMBER)
                .from(TABLE)
                .where(Columns.PHONE_NUMBER + " = ?")
                .whereArgs(phoneNumber)
                .build();
        Cursor cursor = null;
        try {
            open(0);
            cursor = getQuery.execute(mDatabase);
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (isOpen()) {
                close();
            }
        }
        return false;
    }

    public List<GlobalBlacklistItem> getAll() {
        SQLiteQuery query = new SQLiteQuery.Builder()
                .select(Columns.COLUMNS)
                .from(TABLE)
                .build();

        return execute(query);
    }

    @Override
    public long insert(GlobalBlacklistItem blockInfo) {
        // blockInfo must not be null, since getPhoneNumber runs before the connection opens. The
        // table has no UNIQUE constraint, so this lookup is the only thing that keeps phone
        // numbers from repeating.
        SQLiteQuery getQuery = new SQLiteQuery.Builder()
                .select(Columns.PHONE_NUMBER)
                .from(TABLE)
                .where(Columns.PHONE_NUMBER + " = ?")
                .whereArgs(blockInfo.getPhoneNumber())
                .build();
        Cursor cursor = null;
        try {
            open(1);
            cursor = getQuery.execute(mDatabase);
            long rowId = -1L;
            // -2 marks a phone number that is already stored
            if (cursor != null && cursor.moveToFirst()) {
                rowId = -2;
            }
            if (cursor != null)
                cursor.close();
            // Only a new number is written; a duplicate returns -2 untouched, while
            // SQLiteDatabase.insert gives -1 on a failed write, so callers can tell the two apart.
            if (rowId != -2) {
                ContentValues values = new ContentValues();
                values.put(Columns.PHONE_NUMBER, blockInfo.getPhoneNumber());
                values.put(Columns.CALL_ID, blockInfo.getCallerId());
                values.put(Columns.REPORTED_COUNT, blockInfo.getReportCount());
                rowId = mDatabase.insert(TABLE, null, values);
            }
            return rowId;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (isOpen()) {
                close();
            }
        }
    }

    @Override
    public int update(GlobalBlacklistItem blockInfo, String whereClause, String[] whereArgs) {
        SQLiteQuery getQuery = new SQLiteQuery.Builder()
                .select(Columns.PHONE_NUMBER)
                .from(TABLE)
                .where(whereClause)
                .whereArgs(whereArgs)
                .build();
        Cursor cursor = null;
        try {
            open(1);
            cursor = getQuery.execute(mDatabase);
            // When nothing matches, 0 is returned without calling update; when rows match, all
            // three fields, phone number included, are overwritten on every one of them. The same
            // whereClause and whereArgs drive both the check and the write.
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put(Columns.REPORTED_COUNT, blockInfo.getReportCount());
                values.put(Columns.PHONE_NUMBER, blockInfo.getPhoneNumber());
                values.put(Columns.CALL_ID, blockInfo.getCallerId());
                return mDatabase.update(
                        TABLE,
                        values,
                        whereClause,
                        whereArgs
                );
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if(isOpen()) {
                close();
            }
        }

        return 0;
    }

    @Override
    public int delete(String whereClause, String[] selectionArgs) {
        try {
            open(1);
            // A null whereClause deletes every row, as SQLiteDatabase.delete does.
            return mDatabase.delete(TABLE, whereClause, selectionArgs);
        } finally {
            if(isOpen()) {
                close();
            }
        }
    }

    public static class GlobalBlacklistDatabaseHelper extends SQLiteOpenHelper {
        public static final int DATABASE_VERSION = 1;
        public static final String DATABASE_NAME = "server_blacklist.db";

        public GlobalBlacklistDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only phone_number is required; caller_id and reported_count may be left null.
            StringBuilder createTable = new StringBuilder()
                    .append("CREATE TABLE ")
                    .append(TABLE).append("(")
                    .append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                    .append(Columns.PHONE_NUMBER).append(" TEXT NOT NULL, ")
                    .append(Columns.CALL_ID).append(" TEXT, ")
                    .append(Columns.REPORTED_COUNT).append(" INTEGER")
                    .append(")");
            db.execSQL(createTable.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change drops the table, so every stored number is lost until it is written
            // again.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
