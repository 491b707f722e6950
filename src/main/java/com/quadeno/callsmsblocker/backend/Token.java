/*
 * Keeps an integer token in a static field backed by default SharedPreferences; reads go to
 * storage only while the field is not positive, and non-positive tokens are never stored.
 */
package com.quadeno.callsmsblocker.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Token {

    private static final String KEY_TOKEN = "lbsms-tok";

    private static int sToken = -1;

    public synchronized static int getToken(Context context) {
        return getToken(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public synchronized static int getToken(SharedPreferences prefs) {
        if (sToken <= 0) {
            sToken = prefs.getInt(KEY_TOKEN, -1);
        }
        return sToken;
    }

    /**
     * Checks only the in-memory value, so it is false until getToken or setToken has run in this
     * process.
     */
    public static boolean hasToken() {
        return sToken > 0;
    }

    public synchronized static void setToken(int token, Context context) {
        setToken(token, PreferenceManager.getDefaultSharedPreferences(context));
    }

    public synchronized static void setToken(int token, SharedPreferences prefs) {
        if (token <= 0) return;
        sToken = token;
        // apply writes in the background; the field is set first, so reads in this process see the
        // new token at once.
        prefs.edit().putInt(KEY_TOKEN, sToken).apply();
    }
}
