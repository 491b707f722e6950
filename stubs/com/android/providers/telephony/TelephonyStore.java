/*
 * Stand-in for the system telephony store that Android has and Robolectric lacks: the SQLite database
 * behind content://sms and content://mms-sms (SMS rows, threads and canonical addresses, and the
 * messages on the SIM). The start command and the tests register SmsStoreProvider and
 * MmsSmsStoreProvider on those authorities.
 */
package com.android.providers.telephony;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** One database for both authorities; it keeps each thread's date, count, snippet and read state. */
public class TelephonyStore extends SQLiteOpenHelper {
    static final Uri SMS = Uri.parse("content://sms");
    static final Uri MMS_SMS = Uri.parse("content://mms-sms");
    private static TelephonyStore sInstance;
    private final Context context;

    private TelephonyStore(Context context) {
        super(context, "telephony.db", null, 1);
        this.context = context;
    }

    /** One store for the application; a new application (as each test has) gets a new one. */
    static synchronized TelephonyStore get(Context context) {
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new TelephonyStore(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER,"
                + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
                + " subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0,"
                + " error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, creator TEXT)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                + " read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0,"
                + " error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        db.execSQL("CREATE TABLE icc (_id INTEGER PRIMARY KEY AUTOINCREMENT, index_on_icc INTEGER, address TEXT,"
                + " body TEXT, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The thread whose recipients are exactly these addresses, created when there is none. */
    long getOrCreateThreadId(List<String> addresses) {
        SQLiteDatabase db = getWritableDatabase();
        List<Long> ids = new ArrayList<>();
        for (String address : addresses) {
            ids.add(getOrCreateAddressId(db, address));
        }
        java.util.Collections.sort(ids);
        String recipients = TextUtils.join(" ", ids);
        try (Cursor c = db.query("threads", new String[] {"_id"}, "recipient_ids = ?",
                new String[] {recipients}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipients);
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }

    private long getOrCreateAddressId(SQLiteDatabase db, String address) {
        try (Cursor c = db.query("canonical_addresses", new String[] {"_id"}, "address = ?",
                new String[] {address}, null, null, null)) {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        return db.insert("canonical_addresses", null, values);
    }

    /** Recomputes every thread's summary from its messages; after a delete, drops threads left empty. */
    void updateThreads(boolean dropEmpty) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE threads SET message_count = (SELECT COUNT(*) FROM sms WHERE sms.thread_id = threads._id),"
                + " date = COALESCE((SELECT MAX(date) FROM sms WHERE sms.thread_id = threads._id), date),"
                + " snippet = (SELECT body FROM sms WHERE sms.thread_id = threads._id ORDER BY date DESC, _id DESC LIMIT 1),"
                + " read = (SELECT COUNT(*) = 0 FROM sms WHERE sms.thread_id = threads._id AND read = 0)");
        if (dropEmpty) {
            db.execSQL("DELETE FROM threads WHERE message_count = 0");
        }
        context.getContentResolver().notifyChange(SMS, null);
        context.getContentResolver().notifyChange(MMS_SMS, null);
    }
}
