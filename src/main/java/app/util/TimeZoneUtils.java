/*
 * Shifts a GMT epoch-millisecond value by the default time zone's offset at that instant. The zone
 * is captured once, when the class loads.
 */
package app.util;

import java.util.TimeZone;

public class TimeZoneUtils {
    // The GMT time zone.
    private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT+0");
    private static final TimeZone DEFAULT_ZONE = TimeZone.getDefault();

    public static long gmtToLocal(long gmt) {
        // In a zone at UTC+2, gmt 0 gives 0 + (7200000 - 0) = 7200000.
        return gmt + (DEFAULT_ZONE.getOffset(gmt) - GMT_ZONE.getOffset(gmt));
    }
}
