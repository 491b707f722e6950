/*
 * Decides whether to prompt for an app update, using values kept in preferences. checkUpdate reads
 * force_update. When it is set, checkAppUpdate compares the stored app id and version with this
 * package and may show UpdateDialogActivity. Otherwise, or when no prompt is needed,
 * fetchLatestVersion starts the update task at most once an hour per instance and never while one
 * is running.
 */
package app.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.quadeno.mms.ui.custom.UpdateDialogActivity;

import app.prefs.PrefUtils;

public class UpdateChecker extends ContextWrapper {

    private app.update.UpdateChecker updateTask;
    /**
     * -1 means never checked, so the first call always passes the one-hour test.
     */
    private long lastCheckTime = -1;

    public UpdateChecker(Context base) {
        super(base);
    }

    private void checkAppUpdate() {
    	try{
	        String appId = PrefUtils.getString(this, "latest_update_app_id", getPackageName());
	        int latestVersion = PrefUtils.getInt(this, "latest_update_app_version", 1);
	
	        String thisPackage = getPackageName();
	
	        if (TextUtils.isEmpty(thisPackage)) {
	            return;
	        }
	
	        int currentVersion = AppUtil.getVersionCode(this, thisPackage);
	
	        // A prompt is shown when the stored id names another package, or when the stored
	        // version is newer. With stored version 5 and installed 4 the dialog opens; with 4 and
	        // 4 it fetches instead.
	        if ((!TextUtils.isEmpty(appId) && !thisPackage.equals(appId)) || (latestVersion > currentVersion)) {
	            String message = PrefUtils.getString(this, "latest_update_message","");
	            UpdateDialogActivity.start(this, appId, message, 1);
	        } else {
	            fetchLatestVersion(true, false);
	        }
        } catch (Exception e){}
    }

    private void fetchLatestVersion(boolean now, boolean force) {
        if (updateTask != null && updateTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        long timeNow = System.currentTimeMillis();
        // 3600000 ms is one hour. force skips the wait, and lastCheckTime is reset only when a
        // task actually starts.
        if (timeNow - lastCheckTime > 3600000 /* 1hour */|| force) {
            lastCheckTime = timeNow;
            updateTask = new app.update.UpdateChecker(this);
            AsyncTaskRunner.executeTask(updateTask);
        }
    }

    public void checkUpdate() {
        int value = PrefUtils.getInt(this, "force_update", 0);
        if (value != 0) {
            // check app update
            checkAppUpdate();
        } else {
            fetchLatestVersion(true, false);
        }
    }
}
