/*
 * Stores blacklist rules (rule text, type, options, tag and report status) in one SQLite table and
 * maps its rows to BlacklistItem. Each method opens the shared helper, runs its statement, and
 * closes it in a finally block. Exceptions are logged and reported as 0, -1 or an empty list.
 * Rules of type 2 are rewritten by StringUtils.processVietnamesePhoneNumber before both insert and
 * update, and the passed item is changed as well.
 */
package com.quadeno.callsmsblocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.quadeno.callsmsblocker.data.BlacklistItem;
import com.quadeno.callsmsblocker.db.external.SupportBackupDatabaseHelper;
import com.quadeno.callsmsblocker.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BlacklistDataHandler extends AbstractDataHandler<BlacklistItem> {

	public static final class Columns implements BaseColumns {
		private Columns() {
		}

		public static final String RULE = "rule";

		public static final String TYPE = "type";

		public static final String TAG = "tag";

		public static final String OPTS = "options";
		
		public static final String REPORT_STATUS = "rpt_stt";

		/**
		 * The column order here matches the C_ indices below. A query selecting ALL therefore
		 * yields cursors that execute can read by index.
		 */
		public static final String[] ALL = new String[] { _ID, RULE, TYPE,
				OPTS, TAG, REPORT_STATUS };
	}

	public static final String TABLE_NAME = "BlacklistTable";

	public static final String DEFAULT_SORT_ORDER = Columns._ID + " DESC";

	/**
	 * These are cursor positions, valid only when a query selects columns in Columns.ALL order.
	 * Any other projection makes execute read the wrong columns or throw.
	 */
	public static final int C_ID = 0;
	public static final int C_RULE = 1;
	public static final int C_TYPE = 2;
	public static final int C_OPTS = 3;
	public static final int C_TAG = 4;
	public static final int C_REPORT_STATUS = 5;

	private static final String TAG = "BlacklistDataHandler";

	public static final class BlacklistDatabaseOpenHelper extends SupportBackupDatabaseHelper {

		public static final String DATABASE_NAME = "blacklist.db";
		private static final int DATABASE_VERSION = 1;

		private static final String TAG = "BlacklistDatabaseOpenHelper";

		public BlacklistDatabaseOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Inner onCreate called");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
					+ Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Columns.RULE + " TEXT NOT NULL," + Columns.TAG
					+ " TEXT NOT NULL," + Columns.TYPE + " INTEGER NOT NULL,"
					+ Columns.OPTS + " INTEGER NOT NULL," + Columns.REPORT_STATUS + " INTEGER NOT NULL)");
		}

		/**
		 * Any version change drops the table and recreates it empty, so every stored rule is lost.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Inner onCreate called");
			Log.w(TAG, "Ugrading database from version " + oldVersion
					+ " to version " + newVersion + ", which will destroy all "
					+ "old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}

		@Override
		public String getDatabaseName() {
			return DATABASE_NAME;
		}
	}

	public BlacklistDataHandler(Context context) {
		super(context, new BlacklistDatabaseOpenHelper(context));
	}

	@Override
	public int delete(String where, String[] args) {
		// Unlike the archive handler, a failure here yields 0 rather than -1, so callers cannot
		// tell it apart from "nothing matched".
		int effectedRows = 0;
		try {
			this.open(WRITE);
			effectedRows = mDatabase.delete(TABLE_NAME, where, args);
		} catch (Exception e) {
			Log.e(TAG, e.toString());

		} finally {
			if (this.isOpen()) {
				this.close();
			}
		}
		return effectedRows;
	}

	@Override
	public List<BlacklistItem> execute(SQLiteQuery query) {
		List<BlacklistItem> ret = new ArrayList<BlacklistItem>();
		Cursor cursor = null;
		try {
			this.open(READ);
			cursor = query.execute(mDatabase);
			if (cursor != null) {
				// moveToNext on a fresh cursor moves to the first row, so no separate moveToFirst
				// is needed. An empty result gives an empty list.
				while (cursor.moveToNext()) {
					BlacklistItem data = new BlacklistItem(
							cursor.getLong(C_ID), cursor.getString(C_RULE),
							cursor.getString(C_TAG), cursor.getInt(C_OPTS),
							cursor.getInt(C_TYPE),
							cursor.getInt(C_REPORT_STATUS));
					ret.add(data);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (this.isOpen()) {
				this.close();
			}
		}
		return ret;
	}

	@Override
	public long insert(BlacklistItem data) {
		if (data == null) {
			return -1;
		}
		String rule = data.getRule();

		// The rewrite happens before the duplicate lookup, so the check compares the stored form
		// with the rewritten rule.
		if (data.getType() == 2) {
			rule = StringUtils.processVietnamesePhoneNumber(rule);
			data.setRule(rule);
		}
		long rowId = -1;
		boolean exist = false;
		Cursor cursor = null;
		try {
			this.open(WRITE);
			// a failed lookup is logged and treated as "not present"
			try {
				// A rule counts as a duplicate only if both rule text and type match. The same
				// text with another type is inserted as a new row.
				cursor = new SQLiteQuery.Builder().select(Columns.RULE)
						.from(TABLE_NAME).where(Columns.RULE + "=? AND "+Columns.TYPE+"=?")
						.whereArgs(rule,data.getType()+"").build()
						.execute(mDatabase);

				if (cursor != null) {
					exist = cursor.moveToFirst();
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			// Returns -2 for a duplicate and -1 for null input or a failed open or insert.
			// Otherwise it returns the new row id.
			if (exist) {
				rowId = -2;
			} else {
				ContentValues cv = data.toContentValues();
				rowId = mDatabase.insert(TABLE_NAME, null, cv);
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (this.isOpen()) {
				this.close();
			}
		}

		return rowId;
	}

	/**
	 * Writes all of the item's content values onto every row matched by where/args, with no
	 * duplicate check. It returns 0 for null input or on failure.
	 */
	@Override
	public int update(BlacklistItem data, String where, String[] args) {
		if (data == null) {
			return 0;
		}
		String rule = data.getRule();

		if (data.getType() == 2) {
			rule = StringUtils.processVietnamesePhoneNumber(rule);
			data.setRule(rule);
		}
		int numOfRowsAffected = 0;
		try {
			this.open(WRITE);
			numOfRowsAffected = mDatabase.update(TABLE_NAME,
					data.toContentValues(), where, args);

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		} finally {
			if (this.isOpen()) {
				this.close();
			}
		}
		return numOfRowsAffected;
	}

}
