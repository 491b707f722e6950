/*
 * Stores the phone-number whitelist in a single SQLite table and maps its rows to WhitelistItem
 * objects. Every operation opens the inherited mDatabase through open(mode), runs one statement
 * and closes it in a finally block. Exceptions are logged and turned into a default result instead
 * of being thrown: 0 rows, an empty list or -1. Insert and update first normalise the number
 * through StringUtils and refuse an empty result, and insert also rejects numbers already stored.
 * The nested helper defines the table and inherits backup and restore to external storage.
 */
package com.quadeno.callsmsblocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.callsmsblocker.WhitelistItem;
import com.quadeno.callsmsblocker.db.external.SupportBackupDatabaseHelper;
import com.quadeno.callsmsblocker.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WhitelistDataHandler extends AbstractDataHandler<WhitelistItem> {
	public static final String TABLE_NAME = "WhitelistTable";

	/**
	 * Cursor indexes used to read rows: a query must project _id first and the number second,
	 * matching Columns.ALL and the table definition.
	 */
	public static final int C_ID = 0;
	public static final int C_PHONE_NUMBER = 1;

	private static final String TAG = "WhitelistDataHandler";

	public WhitelistDataHandler(Context context) {
		super(context, new WhitelistDatabaseHelper(context));
	}

	@Override
	public int delete(String whereClause, String[] args) {
		// Stays 0 when opening or deleting throws, so callers cannot tell a failure from "no rows
		// matched".
		int result = 0;
		try {
			// 1 = open for writing
			open(1);
			result = mDatabase.delete(TABLE_NAME, whereClause, args);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			// open may have thrown before the database was opened, so close only runs if it is
			// actually open.
			if(isOpen()) {
				close();
			}
		}
		return result;
	}

	@Override
	public List<WhitelistItem> execute(SQLiteQuery query) {
		List<WhitelistItem> whitelistItems = new ArrayList<WhitelistItem>();
		Cursor cursor = null;
		
		try {
			// 0 = open for reading
			open(0);
			cursor = query.execute(mDatabase);
			if(cursor != null) {
				while(cursor.moveToNext()) {
					whitelistItems.add(new WhitelistItem(cursor.getLong(C_ID), cursor.getString(C_PHONE_NUMBER)));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if(isOpen()) {
				close();
			}
		}
		
		return whitelistItems;
	}
    
    /**
	 * Get a list of all records in the database
	 * @return List of WhitelistItem
	 */
	public List<WhitelistItem> getAll() {
		List<WhitelistItem> whitelistItems = new ArrayList<WhitelistItem>();
		
		// Descending _id gives newest entries first, because AUTOINCREMENT ids only grow.
		SQLiteQuery query = new SQLiteQuery.Builder()
				.select(Columns.ALL)
				.from(TABLE_NAME)
				.orderBy(Columns._ID + " desc").build();
		
		Cursor cursor = null;
		
		try {
			open(0);
			cursor = query.execute(mDatabase);
			if(cursor != null) {
				while(cursor.moveToNext()) {
					whitelistItems.add(new WhitelistItem(cursor.getLong(C_ID), cursor.getString(C_PHONE_NUMBER)));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if(isOpen()) {
				close();
			}
		}
		
		return whitelistItems;
	}

	@Override
	public long insert(WhitelistItem item) {
		// Remains -1 if anything throws, and SQLiteDatabase.insert also returns -1 when the row
		// cannot be inserted.
		long id = -1;

		String phoneNumber = StringUtils.processVietnamesePhoneNumber(item.getNumber());
		if(TextUtils.isEmpty(phoneNumber)) {
			// An empty normalised number is rejected before the database is opened.
			return -1;
		}

		try {
			open(1);

			Cursor cursor = null;
			boolean insertConflict = false;
			try {
				cursor = new SQLiteQuery.Builder()
						.select(Columns.PHONE_NUMBER)
						.from(TABLE_NAME)
						.where(Columns.PHONE_NUMBER + "=" + DatabaseUtils.sqlEscapeString(phoneNumber))
						.build().execute(mDatabase);
				if(cursor != null) {
					// Any matching row makes moveToFirst return true, which marks the number as a
					// duplicate.
					insertConflict = cursor.moveToFirst();
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			} finally {
				if(cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

			// -2 signals that the number is already in the whitelist
			if(insertConflict) {
				// Returning here still runs the outer finally, so the database is closed.
				return -2;
			}

			ContentValues values = new ContentValues();
			values.put(Columns.PHONE_NUMBER, phoneNumber);
			id = mDatabase.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if(isOpen()) {
				close();
			}
		}

		return id;
	}

	@Override
	public int update(WhitelistItem item, String whereClause, String[] args) {
		int result = 0;
		
		String phoneNumber = StringUtils.processVietnamesePhoneNumber(item.getNumber());
		if(TextUtils.isEmpty(phoneNumber)) {
			// -1 separates a rejected number from 0, which means no row matched or the update
			// failed.
			return -1;
		}
		
		try {
			ContentValues values = new ContentValues();
			values.put(Columns.PHONE_NUMBER, phoneNumber);
			
			open(1);
			result = mDatabase.update(TABLE_NAME, values, whereClause, args);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if(isOpen()) {
				close();
			}
		}
		
		return result;
	}

	public static final class Columns implements BaseColumns {
		public static final String PHONE_NUMBER = "number";

		/**
		 * Order must stay _ID then PHONE_NUMBER so the C_ID and C_PHONE_NUMBER indexes line up.
		 */
		public static final String[] ALL = new String[] {
			_ID, PHONE_NUMBER
		};
	}

	public interface BaseColumns {
		String _COUNT = "_count";
		String _ID = "_id";
	}
	
	public static final class WhitelistDatabaseHelper extends SupportBackupDatabaseHelper {
		public static final String DATABASE_NAME = "whitelist.db";
		private static final int DATABASE_VERSION = 1;
		private static final String TAG = "WhitelistDatabaseHelper";

		public WhitelistDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Inner onCreate called");
			// The number column has no UNIQUE constraint; duplicates are kept out only by the
			// lookup in insert.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
					+ "(" + Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Columns.PHONE_NUMBER + " TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Inner onCreate called");
			Log.w(TAG, "Ugrading database from version " + oldVersion + " to version " + newVersion + ", which will destroy all old data");
			// Upgrading drops the table and rebuilds it empty, so all stored numbers are lost.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}

		@Override
		public String getDatabaseName() {
			// Required by SupportBackupDatabaseHelper, which uses this name for both the live file
			// and the backup copy.
			return DATABASE_NAME;
		}
	}
}
