/*
 * Stores reported spam samples (SpamInfo) in one local SQLite table, shared through a single
 * process-wide instance. getInstance builds that instance on first call, and the constructor opens
 * a writable database through the nested helper, which creates the table the first time the file
 * is opened. The contract class turns a SpamInfo into column values for inserts and reads rows
 * back by column position, relying on its own projection order. insert, queryAll, deleteOlder and
 * clear all work on the one handle kept in mDb.
 */
package com.quadeno.callsmsblocker.backend.ws.autoreport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * The DB contains the spam messages that have been reported.
 */
public class SpamReportDb {

  private SQLiteDatabase        mDb;

  public static SpamReportDb sInstance;

  /**
   * Synchronized so that two threads making the first call at once still create only one instance;
   * the application context is kept rather than the caller's context.
   */
  public static synchronized SpamReportDb getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new SpamReportDb(context.getApplicationContext());
    }

    return sInstance;
  }

  private SpamReportDb(Context context) {
    DbOpenHelper helper = new DbOpenHelper(context);
    // Opening the writable database calls onCreate on the first open, so the table exists before
    // any method below runs.
    mDb = helper.getWritableDatabase();
  }

  private static class DbOpenHelper extends SQLiteOpenHelper {

    final static String sDbName    = "reports.db";
    final static int    sDbVersion = 1;

    public DbOpenHelper(Context context) {
      super(context, sDbName, null, sDbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(SpamReportContract.CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
  }

  private static class SpamReportContract implements BaseColumns {
    public final static String NUMBER        = "_number";
    public final static String MESSAGE       = "_message";
    public final static String TIME          = "_time";
    public final static String TABLE         = "SpamReportTbl";
    /**
     * NUMBER and TIME are NOT NULL, so a SpamInfo with a null number cannot be stored; _ID is
     * assigned by SQLite.
     */
    public final static String CREATE        = "CREATE TABLE IF NOT EXISTS "
                                             + TABLE
                                             + " ("
                                             + _ID
                                             + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                             + NUMBER
                                             + " TEXT NOT NULL, "
                                             + MESSAGE
                                             + " TEXT, "
                                             + TIME
                                             + " INTEGER NOT NULL"
                                             + ")";

    public final static String ORDER_BY_TIME_ASC    = TIME + " ASC";

    /**
     * Column order here must match the positions read in populateEntry.
     */
    final static String[]      QUERY_PROJECTIONS = { _ID, NUMBER, MESSAGE, TIME };

    static ContentValues genValues(SpamInfo item) {
      ContentValues values = new ContentValues();

      values.put(NUMBER, item.number);
      values.put(MESSAGE, item.msg);
      values.put(TIME, item.time);

      return values;
    }

    /**
     * Reads columns 1 to 3 by position, skipping _ID at 0; this only works for cursors built with
     * QUERY_PROJECTIONS in its current order.
     */
    public static SpamInfo populateEntry(Cursor cursor) {
      SpamInfo item = new SpamInfo();

      item.number = cursor.getString(1);
      item.msg = cursor.getString(2);
      item.time = cursor.getLong(3);

      return item;
    }
  }

  /**
   * Insert into database a spam message that has been reported
   * 
   * @param smsItem
   * @return the record id of the inserted item
   */
  public long insert(SpamInfo smsItem) {
    Log.e("SPAMDB", "INSERT !!!!!!!!!!!");
    // Returns the new row id, or -1 if SQLite rejects the row, for example when number is null and
    // breaks NOT NULL.
    return mDb.insert(SpamReportContract.TABLE, null, SpamReportContract.genValues(smsItem));
  }

  /**
   *
   * @return all stored items, oldest first
   */
  public List<SpamInfo> queryAll() {
    Cursor rs = mDb.query(SpamReportContract.TABLE, SpamReportContract.QUERY_PROJECTIONS, null, null, null, null, SpamReportContract.ORDER_BY_TIME_ASC);

    List<SpamInfo> itemList = new LinkedList<SpamInfo>();

    // moveToFirst is false on an empty table, so the result is then an empty list, never null.
    if (rs != null && rs.moveToFirst()) {
      do {
        itemList.add(SpamReportContract.populateEntry(rs));

      } while (rs.moveToNext());
    }

    // Cleanup
    if (rs != null) {
      rs.close();
    }

    return itemList;
  }

  /**
   * Delete records whose time is not later than minTime
   * 
   * @param minTime
   * @return the number of deleted rows
   */
  public int deleteOlder(long minTime) {
    // The bound is inclusive: with minTime 1000, rows with time 1000 and earlier are removed, and
    // a row at 1001 stays.
    return mDb.delete(SpamReportContract.TABLE, SpamReportContract.TIME + "<=?", new String[] { String.valueOf(minTime) });
  }
  
  public int clear() {
    return mDb.delete(SpamReportContract.TABLE, null, null);
  }
}
