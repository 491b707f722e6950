/*
 * Static, synchronized accessors for the sync flags. SYNC_DONE goes through PrefUtils, while
 * is_first_sync and first_sync_running live in the default SharedPreferences, defaulting to true
 * and false. Setters use apply(), so new values are readable at once while the disk write happens
 * asynchronously.
 */
package com.quadeno.mms.providers;

import android.content.Context;
import android.preference.PreferenceManager;

import app.prefs.PrefUtils;

public class SyncPreferences {

    public static synchronized boolean isSyncDone(Context context) {
        return PrefUtils.getBoolean(context, "com.quadeno.mms.SYNC_DONE", false);
    }

    public static synchronized boolean isFirstSync(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                          getBoolean("is_first_sync", true);
    }

    public static synchronized boolean isFirstSyncRunning(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("first_sync_running", false);
    }

    public static synchronized void setSyncDone(Context context, boolean done) {
        PrefUtils.putBoolean(context, "com.quadeno.mms.SYNC_DONE", done);
    }

    public static synchronized void setFirstSync(Context context, boolean firstSync) {
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().putBoolean("is_first_sync", firstSync).apply();
    }

    /**
     * Package-private, so only classes in this package can change the running flag.
     */
    static synchronized void setFirstSyncRunning(Context context, boolean firstSync) {
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().putBoolean("first_sync_running", firstSync).apply();
    }
}
