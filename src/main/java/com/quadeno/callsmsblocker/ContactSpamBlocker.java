/*
 * Flags a message as spam when its sender has an ordinary-length number, its body is at least 60
 * characters long and it contains some other phone number. It records that number in SpamReportDb
 * together with the message text and the time. REGEX and REGEX_SUB are built once from fixed
 * prefixes followed by digit groups, and check tries REGEX before REGEX_SUB. A match that
 * PhoneNumberUtils.compare finds equal to the sender is not reported.
 */
package com.quadeno.callsmsblocker;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.quadeno.callsmsblocker.backend.ws.autoreport.SpamInfo;
import com.quadeno.callsmsblocker.backend.ws.autoreport.SpamReportDb;
import com.quadeno.callsmsblocker.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactSpamBlocker {

    private final static Pattern REGEX;
    private static final Pattern REGEX_SUB;

    private static final int MIN_LENGTH_TO_SPAM = 60;
    static {
        // 8-number sub
        REGEX = Pattern
                .compile(
                        "((01\\d)|(09)|(08)|(07)|(05)|(03)|(\\+841\\d)|(\\+849)|(\\+848)|(\\+847)|(\\+845)|(\\+843))"
                                + "(("
                                + getNumberRegex(8)
                                + ")|("
                                + getNumberRegex(2, 2, 3)
                                + ")|("
                                + getNumberRegex(2, 2, 2, 2)
                                + ")|("
                                + getNumberRegex(1, 3, 4)
                                + "))", Pattern.CASE_INSENSITIVE);
        // subscriber
        REGEX_SUB = Pattern.compile("((1900)|(1800))(("
                + getNumberRegex(4) + ")|(" + getNumberRegex(0, 4) + ")|("
                + getNumberRegex(0, 2, 2) + "))", Pattern.CASE_INSENSITIVE);
    }

    public static boolean check(Context context, String number, String body) {
        if (!isNormalNumber(number)) {
            return false;
        }
        if (body.length() < MIN_LENGTH_TO_SPAM) {
            return false;
        }
        final Matcher matcher = REGEX.matcher(body);
        if (matcher.find()) {
            final String s = matcher.group(0);
            // A first-pattern match equal to the sender does not end the check; the second pattern
            // is still tried.
            if (!PhoneNumberUtils.compare(number, s)) {
                SpamInfo spamInfo = new SpamInfo();
                // The stored number is the normalized form, not the text as matched.
                spamInfo.number = StringUtils.processVietnamesePhoneNumber(s);
                spamInfo.msg = body;
                spamInfo.time = System.currentTimeMillis();
                SpamReportDb.getInstance(context).insert(spamInfo);
                return true;
            }
        }
        final Matcher matcher2 = REGEX_SUB.matcher(body);
        if (matcher2.find()) {
            final String s2 = matcher2.group(0);
            if (PhoneNumberUtils.compare(number, s2)) {
                return false;
            }
            SpamInfo spamInfo = new SpamInfo();
            spamInfo.number = StringUtils.processVietnamesePhoneNumber(s2);
            spamInfo.msg = body;
            spamInfo.time = System.currentTimeMillis();
            SpamReportDb.getInstance(context).insert(spamInfo);
            return true;
        }

        return false;
    }

    /**
     * Builds digit groups of at least the given lengths, joined by any single character: (2, 2, 3)
     * gives \d{2,}.\d{2,}.\d{3,}, and a length of 0 allows an empty group.
     */
    private static String getNumberRegex(final int... lens) {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int i : lens) {
            if (first) {
                first = false;
            } else {
                sb.append('.');
            }
            sb.append("\\d{");
            sb.append(i);
            sb.append(",}");
        }
        return sb.toString();
    }

    /**
     * Drops a leading +84 and requires at least 9 remaining characters: +84912345678 leaves
     * 912345678 (9, accepted), while a 5-digit sender is rejected.
     */
    private static boolean isNormalNumber(String number) {
        String s = number;
        if (s.startsWith("+84") && s.length() > 3) {
            s = s.substring(3);
        }
        return s.length() >= 9;
    }

}
