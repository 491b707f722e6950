package util;

import android.net.Uri;
import android.provider.Telephony;

/**
 * Address checks for recipients and the system MMS store URI.
 */
public final class AddressUtils {

    /** content://mms */
    public static final Uri mmsUri = Telephony.Mms.CONTENT_URI;

    private AddressUtils() {
    }

    /** Whether the address is an e-mail address rather than a phone number. */
    public static boolean isEmailAddress(String address) {
        return Telephony.Mms.isEmailAddress(address);
    }
}
