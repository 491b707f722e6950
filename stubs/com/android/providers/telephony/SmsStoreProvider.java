/*
 * Stand-in for the system SMS provider (content://sms) that Android has and Robolectric lacks; see
 * TelephonyStore. It serves the rows, the boxes (inbox, sent, draft, outbox, failed, queued) and a
 * thread's deletion, as the platform's provider does, and the messages on the SIM (icc), which it keeps
 * in a table of their own.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SmsStoreProvider extends ContentProvider {
    private static final List<String> BOXES = Arrays.asList("all", "inbox", "sent", "draft", "outbox", "failed",
            "queued");

    @Override
    public boolean onCreate() {
        return true;
    }

    private TelephonyStore store() {
        return TelephonyStore.get(getContext());
    }

    /** content://sms/icc lists the SIM's messages; icc/<index_on_icc> is one of them. */
    private static boolean onSim(Uri uri) {
        return !uri.getPathSegments().isEmpty() && "icc".equals(uri.getPathSegments().get(0));
    }

    /** The where clause that a URI adds: a row id, a box's type or a thread. */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String clause = null;
        if (path.size() == 1 && TextUtils.isDigitsOnly(path.get(0))) {
            clause = "_id = " + Long.parseLong(path.get(0));
        } else if (path.size() == 1 && BOXES.indexOf(path.get(0)) > 0) {
            clause = "type = " + BOXES.indexOf(path.get(0));
        } else if (path.size() == 2 && "conversations".equals(path.get(0))) {
            clause = "thread_id = " + Long.parseLong(path.get(1));
        } else if (path.size() == 2 && BOXES.contains(path.get(0))) {
            clause = "_id = " + Long.parseLong(path.get(1));
        }
        if (clause == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? clause : clause + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (onSim(uri)) {
            return store().getReadableDatabase().query("icc", projection, selection, selectionArgs, null, null,
                    sortOrder);
        }
        Cursor c = store().getReadableDatabase().query("sms", projection, where(uri, selection), selectionArgs,
                null, null, sortOrder == null ? "date DESC" : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), TelephonyStore.SMS);
        return c;
    }

    /**
     * No write permission or default SMS app check is made here, so any caller's insert, update or
     * delete is applied; on the platform, writes from an app that is not the default SMS app are
     * not applied.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        if (onSim(uri)) { // a message on the SIM, as a test puts it there
            store().getWritableDatabase().insert("icc", null, initial);
            return uri.buildUpon().appendPath(initial.getAsString("index_on_icc")).build();
        }
        ContentValues values = new ContentValues(initial);
        List<String> path = uri.getPathSegments();
        int box = path.isEmpty() ? 0 : BOXES.indexOf(path.get(0));
        if (box > 0) {
            values.put("type", box);
        } else if (!values.containsKey("type")) {
            values.put("type", 1);
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        Long threadId = values.getAsLong("thread_id");
        if (threadId == null || threadId <= 0) {
            String address = values.getAsString("address");
            values.put("thread_id", store().getOrCreateThreadId(
                    Collections.singletonList(address == null ? "" : address)));
        }
        SQLiteDatabase db = store().getWritableDatabase();
        long id = db.insert("sms", null, values);
        store().updateThreads(false);
        return ContentUris.withAppendedId(TelephonyStore.SMS, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = store().getWritableDatabase().update("sms", values, where(uri, selection), selectionArgs);
        store().updateThreads(false);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (onSim(uri)) {
            return store().getWritableDatabase().delete("icc", "index_on_icc = ?",
                    new String[] {uri.getLastPathSegment()});
        }
        int count = store().getWritableDatabase().delete("sms", where(uri, selection), selectionArgs);
        store().updateThreads(true);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets this directory type here, a single message's URI too, whereas the
        // platform's provider gives an item type for one message.
        return "vnd.android.cursor.dir/sms";
    }
}
