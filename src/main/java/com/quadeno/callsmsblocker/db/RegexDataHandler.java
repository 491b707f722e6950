/*
 * Keeps a list of regular-expression strings in a separate SQLite database and serves them through
 * the AbstractDataHandler contract. Its helper extends SQLiteOpenHelper directly and creates one
 * table with a single text column and no _id column, so rows are matched only by their value in a
 * where clause. Each operation that reaches the database opens it, runs one statement, logs any
 * exception and closes it again. Strings are stored exactly as given, with no check beyond
 * rejecting empty input and no duplicate check.
 */
package com.quadeno.callsmsblocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class RegexDataHandler extends AbstractDataHandler<String> {

	private static final String TAG = RegexDataHandler.class.getSimpleName();
    public static final String TABLE_NAME = "regex";

	/**
	 * Table columns
	 */
	public static final class Column {

		/**
		 * Regex
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String REGEX = "regex";
	}

	public static final class RegexDatabaseOpenHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "regex.db";

		private static final int DATABASE_VERSION = 1;

		private static final String TAG = RegexDataHandler.RegexDatabaseOpenHelper.class
				.getSimpleName();

		public RegexDatabaseOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Inner onCreate called");
			StringBuilder sb = new StringBuilder();
			// No IF NOT EXISTS here. onCreate runs only on a new database, and onUpgrade drops the
			// table before calling it.
			sb.append("CREATE TABLE");
			sb.append(" ");
			sb.append(TABLE_NAME);
			sb.append("(");
			sb.append(Column.REGEX);
			sb.append(" TEXT");
			sb.append(" NOT NULL)");
			db.execSQL(sb.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Inner onCreate called");
			Log.w(TAG,
					"Ugrading database from version " + oldVersion + " to version " + newVersion
							+ ", which will destroy all old data");
			// A version change discards every stored expression.
			String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
			db.execSQL(sql);
			onCreate(db);
		}

	}

	public RegexDataHandler(Context context) {
		super(context, new RegexDatabaseOpenHelper(context));
	}

	@Override
	public int delete(String where, String[] args) {
		int result = 0;

		try {
			open(1);
			// A null where deletes all rows. 0 is returned when nothing matched or an exception
			// was logged.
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
		List<String> strings = new ArrayList<String>();
		Cursor cursor = null;
		try {
			open(0);
			cursor = query.execute(mDatabase);
			if (cursor != null) {
				// The column is read by name, so the query has to include the regex column. On an
				// exception the strings collected so far are returned.
				int iRegex = cursor.getColumnIndex(Column.REGEX);
				while (cursor.moveToNext()) {
					strings.add(cursor.getString(iRegex));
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
		return strings;
	}

	@Override
	public long insert(String regex) {
		// Null or empty input returns -1 without opening the database. Otherwise the result is the
		// new row id, or -1 on failure.
		if (TextUtils.isEmpty(regex)) {
			return -1;
		}
		long result = -1;
		try {
			ContentValues values = new ContentValues();
			values.put(Column.REGEX, regex);
			open(1);
			result = mDatabase.insert(TABLE_NAME, null, values);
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
	public int update(String regex, String where, String[] args) {
		// Unlike GlobalWhiteListDataHandler.update, empty input here returns 0, the same value as
		// a failed or non-matching update.
		if (TextUtils.isEmpty(regex)) {
			return 0;
		}
		int result = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(Column.REGEX, regex);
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
