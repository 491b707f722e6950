package app.util;

import android.telephony.PhoneNumberUtils;

import java.text.Normalizer;

/**
 * Single-character helpers: accent removal (Vietnamese included), letter tests for contact
 * sections and avatars, and the test for characters that cannot be part of a phone number.
 */
public final class CharUtils {

    private CharUtils() {
    }

    /** The base letter of an accented one, keeping its case; e.g. 'ệ' gives 'e', 'Đ' gives 'D'. */
    public static char removeAccent(char c) {
        if (c < 0x80) {
            return c;
        }
        if (c == '\u0111') {
            return 'd';
        }
        if (c == '\u0110') {
            return 'D';
        }
        String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        return decomposed.isEmpty() ? c : decomposed.charAt(0);
    }

    public static char toUpperCase(char c) {
        return Character.toUpperCase(c);
    }

    /** Whether c is a Latin letter A-Z, either case. */
    public static boolean isAlphabetic(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    /** The letter shown on a contact's text avatar: the upper-case, unaccented first letter. */
    public static char getRepresentedLetter(char c) {
        return toUpperCase(removeAccent(c));
    }

    /**
     * True for a character that cannot be part of a phone number, such as a letter: neither a dial
     * character (digits, '+', '*', '#') nor a formatting character (white space, '-', '(', ')',
     * '.', '/').
     */
    public static boolean isPhoneChar(char c) {
        return !(PhoneNumberUtils.isReallyDialable(c) || Character.isWhitespace(c) || "-()./".indexOf(c) >= 0);
    }
}
