/*
 * Static helpers that reduce phone numbers to dialable characters, to comparable suffixes and to
 * semicolon-joined recipient strings. joinNumbers passes each address through appendNumber, which
 * either keeps it whole or strips it with keepDialDigits.
 */
package app.phone;

import android.text.TextUtils;

import app.util.CharUtils;

import java.util.List;

public class PhoneNumbers {
    /**
     * Addresses with any character CharUtils.isPhoneChar accepts are kept verbatim. Others are
     * stripped to '+' and digits, and are skipped if nothing remains.
     */
    private static void appendNumber(String address, StringBuilder out) {
        if (!TextUtils.isEmpty(address)) {
            if (hasPhoneChar(address)) {
                out.append(address);
            } else {
                String number = keepDialDigits(address);
                if (!TextUtils.isEmpty(number)) {
                    out.append(number);
                }
            }
        }
    }

    /**
     * Strings of ten or more characters keep only their last nine, e.g. "0123456789" becomes
     * "123456789"; shorter strings come back unchanged.
     */
    public static String lastNineDigits(String therenumber) {
        int len = therenumber.length();
        return len >= 10 ? therenumber.substring(len - 9) : therenumber;
    }

    public static String normalizedSuffix(String number) {
        String dialDigits = keepDialDigits(number);
        // Null input, empty input or input with no '+' or digits yields "" and never reaches
        // lastNineDigits.
        return !TextUtils.isEmpty(dialDigits) ? lastNineDigits(dialDigits) : "";
    }

    public static boolean hasPhoneChar(String number) {
        if (!TextUtils.isEmpty(number)) {
            int len = number.length();
            for (int i = 0; i < len; i++) {
                if (CharUtils.isPhoneChar(number.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String joinNumbers(List<String> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        appendNumber(addresses.get(0), result);
        int N = addresses.size();
        for (int i = 1; i < N; i++) {
            String uri = addresses.get(i);
            // The separator is written even when appendNumber adds nothing, so an empty address
            // still keeps its slot, e.g. ["1", "", "2"] gives "1;;2".
            result.append(";");
            appendNumber(uri, result);
        }
        return result.toString();
    }

    public static String keepDialDigits(String param) {
        // Removes every character except '+' and the digits 0-9; null or empty input gives "".
        return !TextUtils.isEmpty(param) ? param.replaceAll("[^\\+0123456789]", "") : "";
    }
}
