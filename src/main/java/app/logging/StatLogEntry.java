/*
 * One recorded stat event: its action text, the app's version name and number, the creation time
 * in milliseconds, and a result flag.
 */
package app.logging;

import android.content.Context;

import app.util.AppUtil;

class StatLogEntry {
    String action;

    String versionName;
    int versionCode;

    long time;

    boolean actionResult;

    /**
     * Leaves every field at its default; filled column by column when read from a cursor.
     */
    StatLogEntry() {
    }

    /**
     * Stamps the entry with the running package's version and the current time; the result is
     * always true.
     */
    StatLogEntry(Context context, String action) {
        this.versionCode = AppUtil.getVersionCode(context, context.getPackageName());
        this.versionName = AppUtil.getVersionName(context, context.getPackageName());
        this.time = System.currentTimeMillis();
        this.action = action;
        this.actionResult = true;
    }
}
