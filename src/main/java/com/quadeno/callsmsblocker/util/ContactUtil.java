/*
 * Checks whether a phone number matches any entry in the device contacts through a PhoneLookup
 * query.
 */
package com.quadeno.callsmsblocker.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactUtil {
	
	public static boolean isPhoneContact(Context context, String phone) {
	    String[] projection = new String[] {
	            ContactsContract.PhoneLookup.NUMBER
	    };

	    // The number is URI-encoded so characters such as + or # stay inside one path segment.
	    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	            Uri.encode(phone));

	    Cursor cursor = null;
	    try {
	        cursor = context.getContentResolver().query(
	                contactUri, projection, null, null, null);
	        // A null cursor and an empty result both count as not a contact; the finally block
	        // also closes the cursor on the early true return.
	        if (cursor != null && cursor.moveToFirst()) {
	            return true;
	        }
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }

	    return false;
	}

}
