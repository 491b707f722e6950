package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Resolves the canonical recipient ids of system SMS threads
 * (content://mms-sms/canonical-addresses) into addresses.
 */
public class RecipientUtils {
    private static final Uri CANONICAL_ADDRESSES_URI =
            Uri.parse("content://mms-sms/canonical-addresses");

    private static final Map<Long, String> addresses = new HashMap<>();

    /** Loads every canonical address of the system store, replacing what was loaded before. */
    public static synchronized void initialize(Context context) {
        addresses.clear();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CANONICAL_ADDRESSES_URI,
                    new String[] {"_id", "address"}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    addresses.put(cursor.getLong(0), cursor.getString(1));
                }
            }
        } catch (Exception e) {
            android.util.Log.e("RecipientUtils", "initialize - " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The addresses of a space-separated list of recipient ids, in their order, each once. Ids
     * that are unknown or not numbers are skipped.
     */
    public static synchronized Set<String> getAddresses(String recipientIds) {
        Set<String> result = new LinkedHashSet<>();
        if (TextUtils.isEmpty(recipientIds)) {
            return result;
        }
        for (String id : recipientIds.trim().split(" +")) {
            try {
                String address = addresses.get(Long.parseLong(id));
                if (!TextUtils.isEmpty(address)) {
                    result.add(address);
                }
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        return result;
    }
}
