/*
 * Converts phone numbers between the leading "0" form and the "+84" form, and removes formatting
 * or quote characters. processVietnamesePhoneNumber remembers its results in a static map shared
 * by every caller.
 */
package com.quadeno.callsmsblocker.util;

import android.text.TextUtils;

import java.util.HashMap;

public class StringUtils {
    private static HashMap<String, String> sCache = new HashMap<String, String>();

    /**
     * Trims first, then swaps one leading "0" for "+84": " 0912 " becomes "+84912". A null or
     * empty input gives "".
     */
    public static String convertToPlus84Prefix(final String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        final String newNumber = number.trim();
        if (newNumber.startsWith("0")) {
            return "+84" + newNumber.substring(1);
        }
        return newNumber;
    }

    /**
     * The reverse of convertToPlus84Prefix: "+84912" becomes "0912". Numbers without that prefix
     * come back trimmed.
     */
    public static String convertToZeroPrefix(final String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        final String newNumber = number.trim();
        if (newNumber.startsWith("+84")) {
            return "0" + newNumber.substring(3);
        }
        return newNumber;
    }

    /**
     * Removes spaces, parentheses, dashes and dots. "091 234" becomes "091234" and is cached under
     * the original key. "(+84) 912" becomes "+84912", is returned as "0912" and is not cached.
     */
    public static String processVietnamesePhoneNumber(final String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }

        if (sCache.containsKey(number)) {
            return sCache.get(number);
        }

        final int length = number.length();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            final char c = number.charAt(i);
            if (c == ' ' || c == '(' || c == ')' || c == '-' || c == '.') {
                continue;
            } else {
                sb.append(c);
            }
        }

        final String processedNumber = sb.toString();

        if (processedNumber.startsWith("+84")) {
            return "0" + processedNumber.substring(3);
        }
        sCache.put(number, processedNumber);
        return processedNumber;
    }

    /**
     * content must not be null. Removes newlines, carriage returns and both kinds of quote mark.
     */
    public static String removeSpecCharsInMsgContent(final String content) {
        return content.replace("\n", "").replace("\"", "").replace("'", "").replace("\r", "");
    }

}
