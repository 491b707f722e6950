/*
 * Holds a shared Vietnamese Locale constant for use across the app.
 */
package com.quadeno.callsmsblocker.util;

import java.util.Locale;

public class Commons {
    public static final Locale LOCALE_VI = new Locale("vi");
}
