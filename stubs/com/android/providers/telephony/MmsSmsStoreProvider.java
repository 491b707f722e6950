/*
 * Stand-in for the system content://mms-sms provider that Android has and Robolectric lacks; see
 * TelephonyStore. It serves threadID (get or create a thread for its recipients), conversations (the
 * threads, and a thread's deletion) and canonical-addresses, as the platform's provider does.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

public class MmsSmsStoreProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    private TelephonyStore store() {
        return TelephonyStore.get(getContext());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        Cursor c;
        if ("threadID".equals(first)) {
            MatrixCursor result = new MatrixCursor(new String[] {"_id"});
            result.addRow(new Object[] {store().getOrCreateThreadId(uri.getQueryParameters("recipient"))});
            return result;
        } else if ("conversations".equals(first) && path.size() == 1) {
            c = store().getReadableDatabase().query("threads", projection, selection, selectionArgs, null, null,
                    sortOrder == null ? "date DESC" : sortOrder);
        } else if ("conversations".equals(first)) {
            String where = "thread_id = " + Long.parseLong(path.get(1))
                    + (selection == null ? "" : " AND (" + selection + ")");
            // Only the sms table is read here; the platform's provider also lists the thread's MMS
            // messages for this URI.
            c = store().getReadableDatabase().query("sms", projection, where, selectionArgs, null, null, sortOrder);
        } else if ("canonical-addresses".equals(first)) {
            c = store().getReadableDatabase().query("canonical_addresses", projection, selection, selectionArgs,
                    null, null, sortOrder);
        } else if ("canonical-address".equals(first)) {
            c = store().getReadableDatabase().query("canonical_addresses", projection,
                    "_id = " + Long.parseLong(path.get(1)), null, null, null, sortOrder);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        c.setNotificationUri(getContext().getContentResolver(), TelephonyStore.MMS_SMS);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || !"conversations".equals(path.get(0))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String where = path.size() > 1 ? "thread_id = " + Long.parseLong(path.get(1))
                + (selection == null ? "" : " AND (" + selection + ")") : selection;
        // Only SMS rows are deleted here; the platform's provider also deletes the thread's MMS
        // messages.
        int count = store().getWritableDatabase().delete("sms", where, selectionArgs);
        store().updateThreads(true);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android-dir/mms-sms";
    }
}
