/*
 * One recorded action: its code, the app's version name and number, the creation time in
 * milliseconds, and a result flag.
 */
package app.logging;

import android.content.Context;

import app.util.AppUtil;

class ActionLogEntry {
    String actionCode;

    String versionName;
    int versionCode;

    long time;

    boolean actionResult;

    /**
     * Leaves every field at its default; used when reading rows, where each field is filled from
     * the cursor.
     */
    ActionLogEntry() {
    }

    /**
     * Stamps the entry with the running package's version and the current time; the result is
     * always true.
     */
    ActionLogEntry(Context context, String actionCode) {
        this.versionCode = AppUtil.getVersionCode(context, context.getPackageName());
        this.versionName = AppUtil.getVersionName(context, context.getPackageName());
        this.time = System.currentTimeMillis();
        this.actionCode = actionCode;
        this.actionResult = true;
    }
}
