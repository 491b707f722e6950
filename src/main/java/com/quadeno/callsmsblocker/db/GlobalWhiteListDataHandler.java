/*
 * Stores whitelisted phone numbers in their own SQLite database and offers delete, query, insert
 * and update on them through the AbstractDataHandler contract. The nested helper creates the
 * single table. Each operation that reaches the database opens it, runs one statement on the
 * inherited mDatabase, logs any exception and closes it in a finally block. Numbers pass through
 * StringUtils.processVietnamesePhoneNumber before insert and update, and insert first looks up the
 * normalized number so that a duplicate is refused.
 */
package com.quadeno.callsmsblocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.callsmsblocker.db.external.SupportBackupDatabaseHelper;
import com.quadeno.callsmsblocker.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class GlobalWhiteListDataHandler extends	AbstractDataHandler<String> {

	private static final String TAG = GlobalWhiteListDataHandler.class.getSimpleName();
    public static final String TABLE_NAME = "GlobalWhitelistTable";

	/**
	 * Positions of _ID and PHONE_NUMBER within Columns.ALL, for reading a cursor built from that
	 * projection by index.
	 */
	public static final int C_ID = 0;

	public static final int C_PHONE_NUMBER = 1;


	public static final class Columns implements BaseColumns {

		/**
		 * Phone number
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String PHONE_NUMBER = "number";
		public static final String[] ALL = { _ID, PHONE_NUMBER };
	}

	public static class GlobalWhitelistDatabaseHelper extends SupportBackupDatabaseHelper {

		public static final String DATABASE_NAME = "server_whitelist.db";

		private static final String TAG = GlobalWhitelistDatabaseHelper.class
				.getSimpleName();

		private static final int DATABASE_VERSION = 1;

        public GlobalWhitelistDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Inner onCreate called");
			StringBuilder sb = new StringBuilder();
			// Builds GlobalWhitelistTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT NOT
			// NULL). The number column has no UNIQUE constraint, so only the lookup in insert
			// keeps numbers distinct, and update does no such lookup.
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(TABLE_NAME);
			sb.append("(");
			sb.append(Columns._ID);
			sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			sb.append(",");
			sb.append(Columns.PHONE_NUMBER);
			sb.append(" TEXT NOT NULL)");
			db.execSQL(sb.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Inner onCreate called");
			Log.w(TAG,
					"Ugrading database from version " + oldVersion + " to version " + newVersion
							+ ", which will destroy all old data");
			// Dropping and recreating the table discards every stored number on any version
			// change.
			String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
			db.execSQL(sql);
			onCreate(db);
		}

        @Override
        public String getDatabaseName() {
            return DATABASE_NAME;
        }
    }
	
	public GlobalWhiteListDataHandler(Context context) {
		super(context, new GlobalWhitelistDatabaseHelper(context));
	}

	@Override
	public int delete(String where, String[] args) {
		int result = 0;
		try {
			// A null where removes every row. The result is the count deleted, or 0 if anything
			// throws.
			open(1);
			result = mDatabase.delete(TABLE_NAME, where, args);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		} finally {
            if (isOpen()) {
                close();
            }
		}
		return result;
	}

	@Override
	public List<String> execute(SQLiteQuery query) {
		List<String> listPhones = new ArrayList<String>();
		Cursor cursor = null;
		try {
			open(0);
			cursor = query.execute(mDatabase);
			if (cursor != null) {
				// The column is found by name, so the query must select PHONE_NUMBER. On any
				// exception the rows gathered so far are returned, which may be an empty list.
				int iPhoneNumber = cursor.getColumnIndex(Columns.PHONE_NUMBER);
				while (cursor.moveToNext()) {
					listPhones.add(cursor.getString(iPhoneNumber));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
            if (isOpen()) {
                close();
            }
		}
		return listPhones;
	}

	@Override
	public long insert(String phoneNumber) {
		String normalizedPhone = StringUtils
				.processVietnamesePhoneNumber(phoneNumber);
		// A null or empty normalized number is rejected with -1 before the database is opened.
		if (TextUtils.isEmpty(normalizedPhone)) {
			return -1;
		}
		
		long result = -1;
		Cursor cursor = null;
		try {
			open(1);
			SQLiteQuery query = new SQLiteQuery.Builder()
					.select(Columns.PHONE_NUMBER)
					.from(TABLE_NAME)
					.where(Columns.PHONE_NUMBER + "=?")
					.whereArgs(normalizedPhone)
					.build();

			boolean isExisted = false;
			// A failing lookup is only logged and counts as not found, so the insert still goes
			// ahead. The cursor is nulled after closing so the outer finally skips it.
			try {
				cursor = query.execute(mDatabase);
				if (cursor != null)
				isExisted = cursor.moveToFirst();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
					cursor = null;
				}
			}

			// -2 tells the caller the number is already whitelisted
			if (isExisted) {
				result = -2;
				// Returning here still runs the outer finally, which closes the database.
				return result;
			}

			ContentValues values = new ContentValues();
			values.put(Columns.PHONE_NUMBER, normalizedPhone);

			// SQLiteDatabase.insert gives the new row id, or -1 on error, so callers see -1, -2 or
			// a row id.
			result = mDatabase.insert(TABLE_NAME, null, values);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
            if (isOpen()) {
                close();
            }
		}
		return result;
	}

	@Override
	public int update(String phoneNumber, String where, String[] args) {
		String normalizedPhone = StringUtils
				.processVietnamesePhoneNumber(phoneNumber);
		// An empty normalized number returns -1 rather than a row count. Otherwise the result is
		// the number of rows matched by where and args, or 0 on failure.
		if (TextUtils.isEmpty(normalizedPhone)) {
			return -1;
		}

		int result = 0;

		try {
			ContentValues values = new ContentValues();
			values.put(Columns.PHONE_NUMBER, normalizedPhone);

			open(1);
			result = mDatabase.update(TABLE_NAME, values, where, args);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		} finally {
            if (isOpen()) {
                close();
            }
		}

		return result;
	}

}
