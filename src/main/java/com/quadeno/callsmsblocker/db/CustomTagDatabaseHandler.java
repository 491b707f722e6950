/*
 * Keeps a short list of the most recently added custom tag names in custom_tag.db. insert skips a
 * name that is already stored, adds the new one and then lets clipData trim old rows, while getAll
 * reads back only the newest LIMIT_ROWS tags, newest first. exist and clipData work on the
 * connection insert has already opened; clipData opens its own only when none is open, and closes
 * only a connection it opened itself.
 */
package com.quadeno.callsmsblocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.quadeno.callsmsblocker.data.CustomTag;

import java.util.ArrayList;
import java.util.List;

public class CustomTagDatabaseHandler extends AbstractDataHandler<CustomTag> {
	
	public static class Columns implements BaseColumns {
		public static final String[] COLUMNS = new String[] {
            BaseColumns._ID,
            Columns.TAG_NAME
        };
		
		public static final String TAG_NAME = "tag_name";
	}

    public static class CustomTagDatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "custom_tag.db";
        private static final int DATABASE_VERSION = 1;

        public CustomTagDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Columns.TAG_NAME + " TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

	public static final String TABLE = "CustomTagTbl";
	/**
	 * Trimming waits until the table holds LIMIT_ROWS * 2 rows: with 3, rows grow to 6 and the
	 * insert that makes 6 cuts them back to the 3 with the highest _id, so at most 5 remain after
	 * any insert.
	 */
	public static final int LIMIT_ROWS = 3;

    /**
     * Keeps only the LIMIT_ROWS rows with the largest _id, which AUTOINCREMENT makes the newest.
     */
    public static final String CLIP_DATA_SQL_STATEMENT = "DELETE " +
            "FROM "+ TABLE +
            " WHERE "+ Columns._ID +" NOT IN (" +
            "\tSELECT " + Columns._ID +
            " FROM " + TABLE +
            " ORDER BY "+ Columns._ID +" DESC LIMIT " + LIMIT_ROWS + ")";

    public CustomTagDatabaseHandler(Context context) {
        super(context, new CustomTagDatabaseHelper(context));
    }

    private void clipData() {
        // Records whether this call opened the connection, so that when insert calls it the shared
        // connection stays open for insert's own finally block to close.
        boolean autoOpen = false;
        Cursor cursor = null;
        try {
            if (!isOpen()) {
                open(1);
                autoOpen = true;
            }

            // Every row is fetched only so that getCount can be checked.
            cursor = mDatabase.query(TABLE, null, null, null, null, null, null);
            if (cursor.getCount() >= LIMIT_ROWS * 2) {
                mDatabase.execSQL(CLIP_DATA_SQL_STATEMENT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (isOpen() && autoOpen) {
                close();
            }
        }
    }

    /**
     * Runs on mDatabase without opening it, so the caller must already hold an open connection, as
     * insert does; true when any row has exactly this name.
     */
    private boolean exist(String tagName) {
        SQLiteQuery query = new SQLiteQuery.Builder()
                .select(Columns.TAG_NAME)
                .from(TABLE)
                .where(Columns.TAG_NAME + " = ?")
                .whereArgs(tagName)
                .build();
        Cursor cursor = null;
        try {
            cursor = query.execute(mDatabase);
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

	public List<CustomTag> getAll() {
        SQLiteQuery query = new SQLiteQuery.Builder()
                .select(Columns.COLUMNS)
                .from(TABLE)
                .orderBy("_id DESC LIMIT " + LIMIT_ROWS)
                .build();
        return execute(query);
	}

    @Override
	public List<CustomTag> execute(SQLiteQuery query) {
		List<CustomTag> tagList = new ArrayList<>();
		Cursor cursor = null;
		try {
			open(0);
			cursor = query.execute(mDatabase);
			if (cursor != null && cursor.moveToFirst()) {
				// Positions are looked up by name, so the query must select both _id and tag_name.
				int idPos = cursor.getColumnIndex(Columns._ID),
					tagNamePos = cursor.getColumnIndex(Columns.TAG_NAME);
				do {
					tagList.add(CustomTag.newInstance(cursor.getLong(idPos), cursor.getString(tagNamePos)));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// On failure, the tags read so far are returned
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (isOpen()) {
				close();
			}
		}
		return tagList;
	}
	
	public int delete(String tagName) {
		// A null or empty name deletes nothing; otherwise every row with that exact name is
		// removed, and exceptions reach the caller after the connection is closed.
		if (TextUtils.isEmpty(tagName)) {
			return 0;
		}
		
		int rowsDeletedCount = 0;
		try {
			open(1);
			rowsDeletedCount = mDatabase.delete(TABLE, Columns.TAG_NAME + " = ?", new String[] { tagName });
		} finally {
			if(isOpen()) {
				close();
			}
		}
		
		return rowsDeletedCount;
	}

	@Override
	public int update(CustomTag customTag, String whereClause, String[] whereArgs) {
        return 0;
	}

	@Override
	public long insert(CustomTag customTag) {
		if (customTag == null) {
			return -1L;
		}
		
        ContentValues contentValues = new ContentValues();
        contentValues.put(Columns.TAG_NAME, customTag.getTagName());

		long rowId = -1L;
		try {
			open(1);
            // A name already stored leaves the table unchanged and returns -1, the same value as a
            // failed insert; clipping runs only after a successful insert.
            if (!exist(customTag.getTagName())) {
                rowId = mDatabase.insert(TABLE, null, contentValues);
                if (rowId > 0) {
                    clipData();
                }
            }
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
		try {
			open(1);
			return mDatabase.delete(TABLE, selection, selectionArgs);
		} finally {
			if(isOpen()) {
				close();
			}
		}
	}
}
