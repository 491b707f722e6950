/*
 * Stores blocked messages as SpamMessage rows in the spam table of spam.db and implements the
 * AbstractDataHandler operations on them. The database comes from a static SpamDatabaseHelper
 * singleton unless another helper is passed in, and that helper also runs
 * SpamProvider.createTables on the same database. Each operation that reaches the database opens
 * it, runs one statement, prints any exception's stack trace and closes it again. Rows become
 * SpamMessage objects by column position, so the constants below must match the projection used in
 * queries.
 */
package com.quadeno.callsmsblocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quadeno.callsmsblocker.db.external.SupportBackupDatabaseHelper;
import com.quadeno.callsmsblocker.providers.SpamProvider;

import java.util.ArrayList;
import java.util.List;

public class SpamDataHandler extends AbstractDataHandler<SpamMessage> {

	/**
	 * Cursor positions 0 to 8, in the order of Columns.ALL: _ID, IS_MSG, ADDRESS, BODY, DATE,
	 * READ, TYPE, TAG, SEEN.
	 */
	public static final int ID = 0;
	public static final int IS_MSG = ID + 1;
	public static final int ADDRESS = IS_MSG + 1;
	public static final int BODY = ADDRESS + 1;
	public static final int DATE = BODY + 1;
	public static final int READ = DATE + 1;
	public static final int TYPE = READ + 1;
	public static final int TAG = TYPE + 1;
	public static final int SEEN = TAG + 1;

    public static final String TABLE_NAME = "spam";

	public static final class Columns implements BaseColumns {
		public static final String IS_MSG = "_isMsg";
		public static final String ADDRESS = "_address";
		public static final String BODY = "_body";
		public static final String DATE = "_date";
		public static final String READ = "_read";
		public static final String TYPE = "_type";
		public static final String TAG = "_tag";
		public static final String SEEN = "_seen";

        public static final String[] ALL = { _ID, IS_MSG, ADDRESS, BODY, DATE,
                READ, TYPE, TAG, SEEN };
		
		private Columns() {
		}
	}

    public static class SpamDatabaseHelper extends SupportBackupDatabaseHelper {

		private static final int DATABSE_VERSION = 2;

        public static final String DATABASE_NAME = "spam.db";

        /**
         * Created on the first getInstance call from the context passed then. Later contexts are
         * ignored.
         */
        private static SpamDatabaseHelper sInstance;

        public static synchronized SpamDatabaseHelper getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new SpamDatabaseHelper(context);
            }
            return sInstance;
        }

        private SpamDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABSE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The declared column order (_id, _address, _body, _date, _type, _tag, _read, _isMsg,
			// _seen) differs from Columns.ALL. For that reason, execute depends on queries naming
			// Columns.ALL rather than selecting all columns with null. Only _tag and _seen may be
			// null.
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE IF NOT EXISTS ");
			sb.append(TABLE_NAME);
			sb.append("(");
			sb.append(Columns._ID);
			sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			sb.append(",");
			sb.append(Columns.ADDRESS);
			sb.append(" TEXT NOT NULL,");
			sb.append(Columns.BODY);
			sb.append(" TEXT NOT NULL,");
			sb.append(Columns.DATE);
			sb.append(" INTEGER NOT NULL,");
			sb.append(Columns.TYPE);
			sb.append(" INTEGER NOT NULL,");
			sb.append(Columns.TAG);
			sb.append(" TEXT,");
			sb.append(Columns.READ);
			sb.append(" INTEGER NOT NULL,");
			sb.append(Columns.IS_MSG);
			sb.append(" INTEGER NOT NULL,");
			sb.append(Columns.SEEN);
			sb.append(" INTEGER)");
            db.execSQL(sb.toString());
            SpamProvider.createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the spam table is dropped, so its rows are lost. onCreate then calls
			// SpamProvider.createTables on the same database again.
			String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
			db.execSQL(sql);
			this.onCreate(db);
		}

        @Override
        public String getDatabaseName() {
            return DATABASE_NAME;
        }
	}

	public SpamDataHandler(Context context) {
        this(context, SpamDatabaseHelper.getInstance(context));
	}

	/**
	 * Lets a different open helper be supplied in place of the shared singleton.
	 */
	public SpamDataHandler(Context context, SQLiteOpenHelper openHelper) {
		super(context, openHelper);
	}

	@Override
	public int delete(String where, String[] args) {
		int result = 0;

		try {
			open(1);
            result = mDatabase.delete(TABLE_NAME, where, args);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
            if (isOpen()) {
                close();
            }
		}
		return result;
	}

	@Override
	public List<SpamMessage> execute(SQLiteQuery query) {
		List<SpamMessage> messages = new ArrayList<SpamMessage>();
		Cursor cursor = null;
		try {
			open(1);
			cursor = query.execute(mDatabase);
			if (cursor != null) {
				// Columns are read by the positional constants, so IS_MSG at index 1 is skipped
				// and the READ value fills the constructor argument after date. A failure part way
				// through returns the messages built so far.
				while (cursor.moveToNext()) {
					SpamMessage message = new SpamMessage(cursor
							.getLong(SpamDataHandler.ID), cursor
							.getString(SpamDataHandler.ADDRESS), cursor
							.getString(SpamDataHandler.BODY), cursor
							.getLong(SpamDataHandler.DATE), cursor
							.getInt(SpamDataHandler.READ), cursor
							.getInt(SpamDataHandler.TYPE), cursor
							.getString(SpamDataHandler.TAG), cursor
							.getInt(SpamDataHandler.SEEN));
					messages.add(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
            if (isOpen()) {
                close();
            }
		}
		return messages;
	}

	@Override
	public long insert(SpamMessage spamMessage) {
		if (spamMessage == null) {
			return -1;
		}
		long result = -1;
		try {
			open(1);
			// toContentValues supplies the column values, with SEEN added by SpamMessage. The
			// result is the new row id, or -1 when the message is null or the insert fails.
			ContentValues values = spamMessage.toContentValues();
			String table = TABLE_NAME;
			String nullColumnHack = null;
			result = mDatabase.insert(table, nullColumnHack, values);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
            if (isOpen()) {
                close();
            }
		}
		return result;
	}

	@Override
    public int update(SpamMessage spamMessage, String where, String[] args) {
		// A null message returns 0 before the database is opened. Otherwise every row matched by
		// where and args receives all values from toContentValues, and the count of changed rows
		// is returned.
		if (spamMessage == null) {
			return 0;
		}
		int result = 0;
		try {
			open(1);
			ContentValues values = spamMessage.toContentValues();
			result = mDatabase.update(TABLE_NAME, values, where, args);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
            if (isOpen()) {
                close();
            }
		}
		return result;
	}
}
