/*
 * Exposes the private-participant and promotion-participant tables of the shared conversation
 * database as a content provider under the "participants" authority. A static UriMatcher maps each
 * path to a table, and optionally to one row by id. Private participants can also be looked up by
 * phone through the minmatch column, which insert fills in. Inserts reuse an existing row with the
 * same key instead of duplicating it. Queries register their cursor for change notification on the
 * collection URI, and inserts and deletes that change something notify that URI, so open cursors
 * reload.
 */
package com.quadeno.mms.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.mms.providers.MmsProviderContract.PrivateAddresses;
import com.quadeno.mms.providers.MmsProviderContract.Promotions;

import app.phone.PhoneNumbers;

public class ParticipantsProvider extends ContentProvider {
    private static final String TAG = ParticipantsProvider.class.getSimpleName();

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static private final int PRIVATE_PARTICIPANTS = 0;
    static private final int PRIVATE_PARTICIPANT = 1;
    static private final int PROMO_PARTICIPANTS = 2;
    static private final int PROMO_PARTICIPANT = 3;
    static private final int PRIVATE_PARTICIPANT_PHONE = 4;

    static {
        URI_MATCHER.addURI("participants", "private", PRIVATE_PARTICIPANTS);
        URI_MATCHER.addURI("participants", "private/#", PRIVATE_PARTICIPANT);
        URI_MATCHER.addURI("participants", "promotion", PROMO_PARTICIPANTS);
        URI_MATCHER.addURI("participants", "promotion/#", PROMO_PARTICIPANT);
        URI_MATCHER.addURI("participants", "private/byPhone/*", PRIVATE_PARTICIPANT_PHONE);
    }

    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Uses the process-wide ConversationDbHelper, so this provider and the conversation code
        // share one database and one helper.
        dbHelper = ConversationDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final String table;
        final String[] columns;
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        Uri resolvedUri = null;

        // Each branch picks the table, the default projection (used when projection is null or
        // empty) and the URI to notify on; the shared query code below the switch runs the query.
        switch (URI_MATCHER.match(uri)) {
            case PRIVATE_PARTICIPANT_PHONE:
                // The phone branch queries and returns on its own: the caller's selection and
                // selectionArgs are ignored, and only the minmatch built from the last path
                // segment is matched. An empty segment returns null.
                String phoneNumber = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(phoneNumber)){
                    phoneNumber = PhoneNumbers.keepDialDigits(phoneNumber);
                    // The key is derived the same way as in insertPrivateParticipant's normalizing
                    // branch, so a lookup matches rows inserted through that branch.
                    String minMatch = PhoneNumbers.lastNineDigits(phoneNumber);
                    resolvedUri = PrivateAddresses.privateAddressUri;
                    columns = (projection == null || projection.length == 0) ? PrivateAddresses.addressProjection : projection;
                    String selectArg[] = {minMatch};
                    table = "private_participants";
                    builder.setTables(table);

                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                   Cursor c = builder.query(db, columns, "minmatch=?", selectArg, null, null, sortOrder);

                           // Make sure we are listening to URI changes
                           if (c != null) {
                               c.setNotificationUri(getContext().getContentResolver(), resolvedUri);
                           }

                           return c;
                }
                return null;
            case PRIVATE_PARTICIPANTS:
                resolvedUri = PrivateAddresses.privateAddressUri;
                table = "private_participants";
               columns = (projection == null || projection.length == 0) ? PrivateAddresses.addressProjection : projection;
                break;
            case PRIVATE_PARTICIPANT:
                resolvedUri = PrivateAddresses.privateAddressUri;
                table = "private_participants";
                // SQLiteQueryBuilder ANDs this clause with any caller selection, so the caller can
                // narrow the result but never reach rows with a different id.
                builder.appendWhere("(_id=" + uri.getLastPathSegment() + ")");
                columns = (projection == null || projection.length == 0) ? PrivateAddresses.addressProjection : projection;
                break;
            case PROMO_PARTICIPANTS:
                resolvedUri = Promotions.promotionUri;
                table = "promo_participants";

                columns = (projection == null || projection.length == 0) ? Promotions.promotionProjection : projection;
                break;
            case PROMO_PARTICIPANT:
                resolvedUri = Promotions.promotionUri;
                table = "promo_participants";
                builder.appendWhere("(_id=" + uri.getLastPathSegment() + ")");
                columns = (projection == null || projection.length == 0) ? Promotions.promotionProjection : projection;
                break;
            default:
                Log.e(TAG, "Invalid request: " + uri);
                return null;
        }

        builder.setTables(table);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = builder.query(db, columns, selection, selectionArgs, null, null, sortOrder);

        // Make sure we are listening to URI changes
        if (cursor != null) {
            // Notifications go to the collection URI even for single-row queries, which matches
            // the URIs used by insert and delete.
            cursor.setNotificationUri(getContext().getContentResolver(), resolvedUri);
        }

        return cursor;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Clears the caller's binder identity so that the work runs as this app; the finally block
        // restores it even when dispatchInsert throws.
        final long callingToken = Binder.clearCallingIdentity();
        try {
            return dispatchInsert(uri, values);
        }
        finally {
            Binder.restoreCallingIdentity(callingToken);
        }
    }

    /**
     * Only collection URIs accept inserts; an id, phone or unknown URI throws
     * IllegalArgumentException.
     */
    private Uri dispatchInsert(final Uri uri, final ContentValues values) {
        switch(URI_MATCHER.match(uri)) {
            case PRIVATE_PARTICIPANTS:
                return insertPrivateParticipant(uri, values);
            case PROMO_PARTICIPANTS:
                return insertPromoParticipant(uri, values);
            default:
                throw new IllegalArgumentException("Invalid URI request " + uri);
        }
    }

    /**
     * Returns the URI of an existing row whose minmatch equals the new key, or of a newly inserted
     * row. For example, inserting the same number twice yields the same row id both times. Returns
     * null when db.insert fails, since it then returns -1.
     */
    private Uri insertPrivateParticipant(final Uri uri, final ContentValues values) {
        String address = values.getAsString("address");
        String minMatch;
        // Addresses for which hasPhoneChar is false are normalized and keyed by lastNineDigits;
        // other addresses are stored with the raw text as their own key.
        if (!PhoneNumbers.hasPhoneChar(address)) {
            address = PhoneNumbers.keepDialDigits(address);
            minMatch = PhoneNumbers.lastNineDigits(address);
        } else {
            minMatch = address;
        }

        // This check runs after normalization, so an address that normalizes to an empty string is
        // rejected too.
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("address is not allow null or empty!");
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = 0;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT _id FROM private_participants WHERE minmatch=?", new String[]{minMatch});
            if (c != null && c.moveToFirst()) {
                rowId = c.getLong(0);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (rowId == 0) {
            final ContentValues cv = new ContentValues(2);
            cv.put("address", address);
            cv.put("minmatch", minMatch);
            rowId = db.insert("private_participants", null, cv);
        }

        if (rowId > 0) {
            // Notifies even when an existing row was returned and nothing was written.
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(PrivateAddresses.privateAddressUri, rowId);
        }

        return null;
    }

    /**
     * Deduplicates on the exact address text: the same string twice returns one row, while
     * different spellings become separate rows.
     */
    private Uri insertPromoParticipant(final Uri uri, final ContentValues values) {
        final String address = values.getAsString("address");
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("address is not allow null or empty!");
        }

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = 0;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT _id FROM promo_participants WHERE address=?", new String[]{address});
            if (c != null && c.moveToFirst()) {
                rowId = c.getLong(0);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (rowId == 0) {
            final ContentValues cv = new ContentValues(1);
            cv.put("address", address);
            rowId = db.insert("promo_participants", null, cv);
        }

        if (rowId > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(Promotions.promotionUri, rowId);
        }

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are not applied: every call reports zero rows changed and leaves the database
        // untouched.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Starts from the promotion table, so the two PROMO cases only need to adjust the
        // selection; unknown URIs throw before any delete.
        String table = "promo_participants";
        switch (URI_MATCHER.match(uri)) {
            case PRIVATE_PARTICIPANTS:
                table = "private_participants";
                break;
            case PRIVATE_PARTICIPANT:
                // concatenateWhere ANDs the id clause with the caller's selection, so a single-row
                // delete can never reach other rows.
                selection = DatabaseUtils.concatenateWhere(selection,
                        ("_id=" + uri.getLastPathSegment()));
                table = "private_participants";
                break;
            case PROMO_PARTICIPANTS:
                break;
            case PROMO_PARTICIPANT:
                selection = DatabaseUtils.concatenateWhere(selection,
                        ("_id=" + uri.getLastPathSegment()));
                break;
            default:
                throw new IllegalArgumentException("Invalid uri request: " + uri);
        }

        final SQLiteDatabase localDB = dbHelper.getWritableDatabase();
        // With a null selection on a collection URI, every row of the table is deleted.
        int deletedCount = localDB.delete(table, selection, selectionArgs);

        // Notifies only when rows were actually removed, and on the collection URI that matching
        // query cursors watch.
        if (deletedCount > 0) {
            Uri notifyUri = table.equals("private_participants")
                    ? PrivateAddresses.privateAddressUri : Promotions.promotionUri;
            getContext().getContentResolver().notifyChange(notifyUri, null);
        }
        return deletedCount;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case PRIVATE_PARTICIPANTS:
            case PROMO_PARTICIPANTS:
                return "vnd.android.cursor.dir/participants";
            case PRIVATE_PARTICIPANT:
            case PROMO_PARTICIPANT:
            case PRIVATE_PARTICIPANT_PHONE:
                return "vnd.android.cursor.item/participants";
            default:
                break;
        }
        return null;
    }
}
