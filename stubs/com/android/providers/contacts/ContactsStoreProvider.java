/*
 * Stand-in for the system contacts store (authority com.android.contacts) that Android has and
 * Robolectric lacks: people, their phone numbers, favourites, groups and group members, and the phone
 * lookup, over one SQLite database. The start command and the tests register it. Rows are inserted on
 * contacts (display_name, starred), data (contact_id, mimetype, data1, data2, data3) and groups (title,
 * account_name, account_type).
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.util.List;

public class ContactsStoreProvider extends ContentProvider {
    private static final String PHONES = "SELECT data._id AS _id, contact_id, mimetype, data1, data1 AS number,"
            + " data2, data2 AS type, data3, data3 AS label, display_name, starred FROM data JOIN contacts"
            + " ON contacts._id = data.contact_id";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " starred INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, system_id TEXT,"
                        + " account_name TEXT, account_type TEXT, auto_add INTEGER DEFAULT 0,"
                        + " favorites INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table or view behind a URI's path. */
    private static String source(List<String> path) {
        String first = path.isEmpty() ? "" : path.get(0);
        if ("contacts".equals(first)) {
            return "contacts";
        } else if ("data".equals(first) && path.size() > 1 && "phones".equals(path.get(1))) {
            return "(" + PHONES + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')";
        } else if ("data".equals(first)) {
            return "(" + PHONES + ")";
        } else if ("groups".equals(first)) {
            return "groups";
        } else if ("groups_summary".equals(first)) {
            return "(SELECT groups.*, (SELECT COUNT(DISTINCT m.contact_id) FROM data m JOIN data p"
                    + " ON p.contact_id = m.contact_id AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'"
                    + " WHERE m.mimetype = '" + GroupMembership.CONTENT_ITEM_TYPE + "'"
                    + " AND m.data1 = groups._id) AS summ_phones FROM groups)";
        }
        throw new IllegalArgumentException("Unknown URI " + path);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        SQLiteDatabase db = helper.getReadableDatabase();
        if (!path.isEmpty() && "phone_lookup".equals(path.get(0))) {
            return lookup(db, projection, path.get(1));
        }
        if (path.size() == 3 && "contacts".equals(path.get(0)) && "photo".equals(path.get(2))) {
            // contacts/<id>/photo (Contacts.openContactPhotoInputStream): no one here has a photo
            return new MatrixCursor(projection);
        }
        return db.query(source(path), projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** The people with a number equal to this one, as the platform's PHONE_NUMBERS_EQUAL compares them. */
    private Cursor lookup(SQLiteDatabase db, String[] projection, String number) {
        // With a null projection this stub gives only these three columns, unlike the platform's
        // phone lookup, which then gives all its columns.
        String[] columns = projection != null ? projection : new String[] {"_id", "display_name", "number"};
        MatrixCursor result = new MatrixCursor(columns);
        try (Cursor c = db.rawQuery("SELECT contact_id AS _id, display_name, number, type, label FROM ("
                + PHONES + " WHERE mimetype = ?)", new String[] {Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(2))) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        int index = c.getColumnIndex(columns[i]);
                        row[i] = index < 0 ? null : c.getString(index);
                    }
                    result.addRow(row);
                }
            }
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        long id = helper.getWritableDatabase().insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Sends no change notification in this stub, unlike the platform's contacts provider, so
        // observers of the URI hear nothing of the update.
        return helper.getWritableDatabase().update(uri.getPathSegments().get(0), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // As with update, this stub sends no change notification after deleting, unlike the
        // platform's contacts provider.
        return helper.getWritableDatabase().delete(uri.getPathSegments().get(0), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, unlike the platform's contacts provider, which
        // reports a MIME type for the URIs it serves.
        return null;
    }
}
