/*
 * Routes each phone number helper to the platform PhoneNumberUtils on Lollipop and later, and to
 * LegacyPhoneNumbers on older releases, so callers use one API on every release. The lint
 * suppression covers the platform calls, which each method reaches only behind the version check.
 */
package app.model;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.PhoneNumberUtils;

import app.util.LegacyPhoneNumbers;

@SuppressLint({"NewApi"})
public class PhoneNumberCompat {
    // Read once when the class loads; the running release cannot change, so each call just tests
    // this flag.
    static final boolean usesPlatformPhoneUtils = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    public static String formatNumber(String phoneNumber, String defaultCountryIso) {
        if (usesPlatformPhoneUtils) {
            return PhoneNumberUtils.formatNumber(phoneNumber, defaultCountryIso);
        }
        return LegacyPhoneNumbers.formatNumber(phoneNumber, defaultCountryIso);
    }

    public static String formatNumberWithCountry(String phoneNumber, String phoneNumberE164, String defaultCountryIso)
    {
        if (usesPlatformPhoneUtils) {
            // The platform's three-argument formatNumber takes the E.164 form next to the raw
            // number and the default country ISO code.
            return PhoneNumberUtils.formatNumber(phoneNumber, phoneNumberE164, defaultCountryIso);
        }
        return LegacyPhoneNumbers.formatNumberWithCountry(phoneNumber, phoneNumberE164, defaultCountryIso);
    }

    public static String formatNumberE164(String phoneNumber, String defaultCountryIso)
    {
        if (usesPlatformPhoneUtils) {
            return PhoneNumberUtils.formatNumberToE164(phoneNumber, defaultCountryIso);
        }
        return LegacyPhoneNumbers.formatNumberE164(phoneNumber, defaultCountryIso);
    }

    public static String normalizeNumber(String phoneNumber)
    {
        if (usesPlatformPhoneUtils) {
            return PhoneNumberUtils.normalizeNumber(phoneNumber);
        }
        return LegacyPhoneNumbers.normalizeNumber(phoneNumber);
    }

    public static String replaceUnicodeDigits(String number)
    {
        if (usesPlatformPhoneUtils) {
            return PhoneNumberUtils.replaceUnicodeDigits(number);
        }
        return LegacyPhoneNumbers.replaceUnicodeDigits(number);
    }
}
