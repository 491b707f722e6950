/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which is not served here: the date
 * format of Dropbox's "modified" field, e.g. "Sat, 21 Aug 2010 22:31:20 +0000".
 */
package com.dropbox.client2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the dates of Dropbox entries.
 */
public final class RESTUtility {

    private RESTUtility() {
    }

    private static DateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** The date of a "modified" field; null when it cannot be read. */
    public static Date parseDate(String date) {
        try {
            return format().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    static String formatDate(Date date) {
        return format().format(date);
    }
}
