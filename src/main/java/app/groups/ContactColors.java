/*
 * Picks avatar colors for contact names and gathers the set of phone numbers stored in the device
 * contacts. getAvatarColor checks a static cache first. On a miss it asks PersonalDataHandler for
 * a per-name custom color, and only if there is none does it pick a palette slot from
 * computeNameHash. The result is cached in both cases, so clearColorCache must be called before a
 * later custom-color change can show. getContactPhoneNumbers does not depend on the color logic.
 */
package app.groups;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.quadeno.callsmsblocker.util.StringUtils;

import data.theme.PersonalDataHandler;

import java.util.HashSet;

public class ContactColors {

    public static final int[] palette = {
            -1158577, -1360007, -6609233, -10077770, -12693324,
            -14841884, -16729133, -16738937, -11817393, -7683511,
            -6448093, -880640, -43487, -8037041, -10519414, -11309703
    };


    /**
     * Keyed by display name and shared by every caller in the process; entries are removed only by
     * clearColorCache.
     */
    private static ArrayMap<String, Integer> colorCache = new ArrayMap<>();

    public static void clearColorCache() {
        colorCache.clear();
    }

    public static int getAvatarColor(Context context, String displayName) {
        Integer color = colorCache.get(displayName);

        if (color == null) {
            //Firstly get custom background color
            int customColor = PersonalDataHandler.getInstance(context).getColor(displayName);
            // -1 is the value treated as no custom color.
            if (customColor != -1) {
                color = customColor;
            } else {
                int hash = computeNameHash(displayName);
                // Example: a hash of 35 gives 35 % 16 = 3, the fourth palette entry; because the
                // hash is non-negative, the index stays within 0..15.
                color = palette[hash % palette.length];
            }
            colorCache.put(displayName, color);
        }

        return color;
    }

    /**
     * Returns processed numbers. Duplicates collapse in the set, and numbers that come out empty
     * after processing are dropped. Any exception is printed and the numbers collected so far are
     * returned, and the cursor is closed in every case.
     */
    public static HashSet<String> getContactPhoneNumbers(Context context) {
        HashSet<String> set = new HashSet<>();
        Cursor cursor = null;
        try {
            Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projections = {ContactsContract.CommonDataKinds.Phone.NUMBER};
            cursor = context.getContentResolver().query(phoneUri, projections, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(0);
                    String processNumber = StringUtils.processVietnamesePhoneNumber(number);

                    if (!TextUtils.isEmpty(processNumber)) {
                        set.add(processNumber);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return set;
    }


    //Hash of the processed name plus the hash of its last three characters
    private static int computeNameHash(String name) {
        // Null, empty and whitespace-only names all hash to 0, which selects palette[0].
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
            return 0;
        }
        String processedName = StringUtils.processVietnamesePhoneNumber(name);
        final int length = processedName.length();
        int hash = Math.abs(processedName.hashCode());
        if (length > 3) {
            // Adding the tail hash to the full hash can overflow past Integer.MAX_VALUE.
            hash += Math.abs(processedName.substring(length - 3, length).hashCode());
        }
        // Masking off the sign bit keeps the result non-negative, so the caller's modulo gives a
        // valid palette index.
        return hash & Integer.MAX_VALUE;
    }
}
