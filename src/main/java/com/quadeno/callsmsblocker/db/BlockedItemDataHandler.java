/*
 * Stores blocked SMS messages and blocked calls in one SQLite table, telling them apart by the
 * _isMsg flag column. execute runs a SQLiteQuery against mDatabase and turns each row into a
 * BlockedSms or a BlockedCall, while insert, update, delete and markAllAsRead write through the
 * same inherited connection. Each operation opens that connection, does its work and closes it
 * again, so no call depends on another having left it open. getInstance hands out one shared
 * handler, but the public constructors can still create more.
 */
package com.quadeno.callsmsblocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quadeno.callsmsblocker.data.BlockedCall;
import com.quadeno.callsmsblocker.data.BlockedItem;
import com.quadeno.callsmsblocker.data.BlockedSms;
import com.quadeno.callsmsblocker.db.external.SupportBackupDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class BlockedItemDataHandler extends AbstractDataHandler<BlockedItem> {
	public static final String TABLE_NAME = "blocked_sms";

	public static final String DEFAULT_SORT_ORDER = "date DESC";

    /**
     * Cursor positions read by execute; they follow the order of Columns.ALL, not the table's
     * creation order, so a query given to execute must project Columns.ALL in that order (with
     * SELECT *, IS_MSG at index 1 would read _address).
     */
    public static final int ID = 0;
    public static final int IS_MSG = 1;
	public static final int ADDRESS = 2;
	public static final int BODY = 3;
	public static final int DATE = 4;
	public static final int READ = 5;
	public static final int TYPE = 6;
    public static final int TAG = 7;

	public static final class Columns implements BaseColumns {
        private Columns() {}

		public static final String[] ALL = {
                _ID, Columns.IS_MSG, Columns.ADDRESS, Columns.BODY, Columns.DATE, Columns.READ, Columns.TYPE, Columns.TAG
        };
		
		public static final String ADDRESS = "_address";
		public static final String BODY = "_body";
		public static final String DATE = "_date";
		public static final String READ = "_read";
		public static final String TYPE = "_type";
        public static final String TAG = "_tag";
        public static final String IS_MSG = "_isMsg";
	}

    public static class BlockedSmsDatabaseHelper extends SupportBackupDatabaseHelper {
		public static final int DATABSE_VERSION = 1;
        public static final String DATABASE_NAME = "blocked.db";

		public BlockedSmsDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABSE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every column except _id and _tag is NOT NULL, so SQLite rejects a row that lacks any
			// of them and insert then reports -1.
			db.execSQL("CREATE TABLE IF NOT EXISTS " +
				TABLE_NAME + '(' +
				Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				Columns.ADDRESS + " TEXT NOT NULL," +
				Columns.BODY + " TEXT NOT NULL," +
				Columns.DATE + " INTEGER NOT NULL," +
				Columns.TYPE + " INTEGER NOT NULL," +
                Columns.TAG + " TEXT," +
				Columns.READ + " INTEGER NOT NULL," +
                Columns.IS_MSG + " INTEGER NOT NULL" +
		')');
		}

		/**
		 * Any version change drops the table and rebuilds it empty, so every stored message and
		 * call is lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}

        @Override
        public String getDatabaseName() {
            return DATABASE_NAME;
        }
    }

    private static BlockedItemDataHandler sInstance;
    /**
     * synchronized so two threads calling this first cannot both create an instance; the Context
     * from the first call is the one used.
     */
    public static synchronized BlockedItemDataHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BlockedItemDataHandler(context);
        }
        return sInstance;
    }

	public BlockedItemDataHandler(Context context) {
		super(context, new BlockedSmsDatabaseHelper(context));
	}

	public BlockedItemDataHandler(Context context, SQLiteOpenHelper dbHelper) {
		super(context, dbHelper);
	}

	@Override
	public List<BlockedItem> execute(SQLiteQuery query) {
		List<BlockedItem> blockedSmsList = new ArrayList<>();
		Cursor cursor = null;
		try {
			open(1);
			cursor = query.execute(mDatabase);
			if (cursor != null) {
				while (cursor.moveToNext()) {
                    // Only the value 1 marks a message; 0 or any other value is read as a call,
                    // which has no body, so BODY is skipped.
                    boolean isMsg = cursor.getInt(IS_MSG) == 1;
					if (isMsg) {
                        blockedSmsList.add(new BlockedSms(
                                cursor.getLong(ID),
                                cursor.getString(ADDRESS),
                                cursor.getString(BODY),
                                cursor.getLong(DATE),
                                cursor.getInt(READ),
                                cursor.getInt(TYPE),
                                cursor.getString(TAG)
                        ));
                    } else {
                        blockedSmsList.add(new BlockedCall(
                                cursor.getLong(ID),
                                cursor.getString(ADDRESS),
                                cursor.getLong(DATE),
                                cursor.getInt(READ),
                                cursor.getInt(TYPE),
                                cursor.getString(TAG)
                        ));
                    }
				}
			}
		} catch (Exception e) {
			// Errors are only printed, and the caller gets the items built before the failure,
			// which may be an empty list.
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			if(isOpen()) {
				close();
			}
		}
		
		return blockedSmsList;
	}

	@Override
	public int update(BlockedItem blockedSms, String whereClause, String[] whereArgs) {
		if (blockedSms == null) {
			return 0;
		}
		
		int rowsChangeCount = 0;
		try {
			open(1);
			// A null whereClause updates every row, as SQLiteDatabase.update does; a null item or
			// a failure reports 0 rows.
			rowsChangeCount = mDatabase.update(TABLE_NAME, blockedSms.toContentValues(), whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(isOpen()) {
				close();
			}
		}

		return rowsChangeCount;
	}

	@Override
	public long insert(BlockedItem blockedSms) {
		if (blockedSms == null) {
			return -1L;
		}
		
		long rowId = -1L;
		try {
			open(1);
			// -1 comes back both for a null item and when SQLite rejects the row.
			rowId = mDatabase.insert(TABLE_NAME, null, blockedSms.toContentValues());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(isOpen()) {
				close();
			}
		}

		return rowId;
	}

	@Override
	public int delete(String selection, String[] selectionArgs) {
		int rowsDeletedCount = 0;
		try {
			open(1);
			// A null selection deletes every row, as SQLiteDatabase.delete does; errors are
			// printed and reported as 0.
			rowsDeletedCount = mDatabase.delete(TABLE_NAME, selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(isOpen()) {
				close();
			}
		}

		return rowsDeletedCount;
	}

    /**
     * Sets _read to 1 on every row where it is 0 and returns true only if at least one row
     * changed, so false means nothing was unread. Unlike the other writes, exceptions reach the
     * caller, and because open sits outside the try, a failing open skips close.
     */
    public boolean markAllAsRead() {
        open(5);
        try {
            ContentValues values = new ContentValues();
            values.put(Columns.READ, 1);
            int rowsCount = mDatabase.update(TABLE_NAME, values, Columns.READ + "=0", null);
            return rowsCount > 0;
        } finally {
            close();
        }
    }
}
