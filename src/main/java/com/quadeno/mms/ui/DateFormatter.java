package com.quadeno.mms.ui;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.text.format.DateUtils;

/**
 * Formats message and thread times for the lists, normalizes numbers for comparison, and reads
 * the sender and text out of a received-SMS intent.
 */
public class DateFormatter {

    /** Sender and full text of a received SMS (its parts joined). */
    public static class SmsInfo {
        public String address;
        public String body;
    }

    private static boolean use24Hour;

    /** Reads the time format (12/24 hour) of the current locale and settings again. */
    public static synchronized void refresh(Context context) {
        use24Hour = android.text.format.DateFormat.is24HourFormat(context);
    }

    /**
     * A time for a list: the time of day for today, the date within this year, otherwise the
     * date with the year.
     */
    public static String formatDate(Context context, long when) {
        return formatMessageTime(context, when, false);
    }

    /** Like formatDate; with fullFormat the date and the time of day are both shown. */
    public static String formatMessageTime(Context context, long when, boolean fullFormat) {
        int flags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_CAP_AMPM;
        if (use24Hour) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        long now = System.currentTimeMillis();
        if (fullFormat) {
            flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        } else if (DateUtils.isToday(when)) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        } else {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        }
        if (!isSameYear(when, now)) {
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        return DateUtils.formatDateTime(context, when, flags);
    }

    private static boolean isSameYear(long a, long b) {
        java.util.Calendar ca = java.util.Calendar.getInstance();
        ca.setTimeInMillis(a);
        java.util.Calendar cb = java.util.Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(java.util.Calendar.YEAR) == cb.get(java.util.Calendar.YEAR);
    }

    /**
     * A phone number reduced to its dialable characters (digits, + * #) so that numbers written
     * differently compare equal; addresses that are not phone numbers are returned as given.
     */
    public static String normalizeNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        String stripped = PhoneNumberUtils.stripSeparators(number);
        if (TextUtils.isEmpty(stripped) || !PhoneNumberUtils.isGlobalPhoneNumber(stripped)) {
            return number;
        }
        return stripped;
    }

    /**
     * The sender and text of an SMS_DELIVER / SMS_RECEIVED intent, or null when it holds no
     * message.
     */
    public static SmsInfo extractSmsInfo(Context context, Intent intent) {
        SmsMessage[] messages;
        try {
            messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } catch (Exception e) {
            return null;
        }
        if (messages == null || messages.length == 0 || messages[0] == null) {
            return null;
        }
        SmsInfo info = new SmsInfo();
        info.address = messages[0].getDisplayOriginatingAddress();
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getDisplayMessageBody() != null) {
                body.append(message.getDisplayMessageBody());
            }
        }
        info.body = body.toString();
        return info;
    }
}
