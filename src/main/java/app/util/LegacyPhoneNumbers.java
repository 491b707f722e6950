package app.util;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Phone number formatting for platforms before API 21, built from the calls that they have.
 */
public final class LegacyPhoneNumbers {

    private LegacyPhoneNumbers() {
    }

    public static String formatNumber(String phoneNumber, String defaultCountryIso) {
        return PhoneNumberUtils.formatNumber(phoneNumber);
    }

    public static String formatNumberWithCountry(String phoneNumber, String phoneNumberE164, String defaultCountryIso) {
        return PhoneNumberUtils.formatNumber(phoneNumber);
    }

    /** The E.164 form only when the number already starts with '+', else null. */
    public static String formatNumberE164(String phoneNumber, String defaultCountryIso) {
        String normalized = normalizeNumber(phoneNumber);
        return normalized.startsWith("+") ? normalized : null;
    }

    /** Keeps the dial characters (digits, '+', '*', '#'), with any digit script as ASCII. */
    public static String normalizeNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }
        return PhoneNumberUtils.stripSeparators(replaceUnicodeDigits(phoneNumber));
    }

    /** Digits of any script written as ASCII digits. */
    public static String replaceUnicodeDigits(String number) {
        StringBuilder normalized = new StringBuilder(number.length());
        for (char c : number.toCharArray()) {
            int digit = Character.digit(c, 10);
            normalized.append(digit != -1 ? (char) ('0' + digit) : c);
        }
        return normalized.toString();
    }
}
