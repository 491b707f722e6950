/*
 * Checks in the background for a newer app release. doInBackground downloads a JSON version record
 * when the network is up and the last successful fetch is a day or more old, parses it into
 * VersionInfo and stores its fields in preferences. onPostExecute then decides on the UI thread
 * whether to open UpdateDialogActivity. A record naming another package shows its replacement
 * message on every run that returns it. A record for this package shows the update message only
 * when its version code is higher than the installed one and the remind interval has passed.
 * Failures are swallowed and give no result.
 */
package app.update;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.callsmsblocker.backend.NetworkUtils;
import com.quadeno.mms.ui.custom.UpdateDialogActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import app.prefs.PrefUtils;
import app.prefs.ServerPrefs;

import app.util.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker extends AsyncTask<Void, Void, UpdateChecker.VersionInfo>
{
    /**
     * Used for preferences, network state and starting the dialog, both in the background step and
     * on the UI thread.
     */
    private Context context;
    
    public UpdateChecker(final Context context) {
        this.context = context;
    }
    
    /**
     * n is the current time. It is stored as the last check time only when the download is
     * non-empty, so a failed or empty fetch is tried again on the next run.
     */
    private VersionInfo checkVersion(final long n) {
        try {
            final String download = download(ServerPrefs.rebase(this.context, "https://dl.example/app-version.info"));
            if (!TextUtils.isEmpty(download)) {
                PrefUtils.putLong(this.context, "last_time_check_version", n);
                final VersionInfo parse = VersionInfo.parse(download);
                // Unparsable content still counts as a completed check, because the timestamp was
                // already stored.
                if (parse != null) {
                    this.saveUpdateInfo(parse);
                }
                return parse;
            }
        }
        catch (Exception ex) {
            logError(ex);
        }
        return null;
    }
    
    /**
     * Reads the whole response at the URL into a string in 1024-character chunks. Any failure
     * returns null, and an opened reader is closed in every case.
     */
    public static String download(final String s) {
        BufferedReader bufferedReader = null;
        try {
            final URL url = new URL(s);
            bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
            final StringBuffer sb = new StringBuffer();
            final char[] cbuf = new char[1024];
            while (true) {
                final int read = bufferedReader.read(cbuf);
                if (read == -1) {
                    break;
                }
                sb.append(cbuf, 0, read);
            }
            return sb.toString();
        }
        catch (Exception ex) {
            logError(ex);
            return null;
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (IOException ex2) {
                    logError(ex2);
                }
            }
        }
    }
    
    private void saveUpdateInfo(final VersionInfo versionInfo) {
        if (versionInfo == null) {
            return;
        }
        PrefUtils.putString(this.context, "latest_update_app_id", versionInfo.appId);
        PrefUtils.putInt(this.context, "latest_update_app_version", versionInfo.versionCode);
        PrefUtils.putInt(this.context, "force_update", versionInfo.forceUpdate);
        // A record for another package stores replaceMsg as the message and one for this package
        // stores updateMsg, the same choice onPostExecute makes.
        if (!versionInfo.appId.equals(this.context.getPackageName())) {
            PrefUtils.putString(this.context, "latest_update_message", versionInfo.replaceMsg);
            return;
        }
        PrefUtils.putString(this.context, "latest_update_message", versionInfo.updateMsg);
    }
    
    // Checks the server at most once a day.
    @Override
    protected VersionInfo doInBackground(final Void... array) {
        if (NetworkUtils.isNetworkConnected(this.context)) {
            final long currentTimeMillis = System.currentTimeMillis();
            // With no stored time the default is now, so n is 0 and the first run checks at once.
            // Example: a check stored 25 hours ago gives n = 90,000,000, which is above
            // 86,400,000, so it checks. One stored 2 hours ago gives 7,200,000 and skips. A stored
            // time in the future makes n negative and also skips.
            final long n = currentTimeMillis - PrefUtils.getLong(this.context, "last_time_check_version", currentTimeMillis);
            if (n == 0L || n >= 86400000L) {
                return this.checkVersion(currentTimeMillis);
            }
        }
        return null;
    }
    
    @Override
    protected void onPostExecute(final VersionInfo versionInfo) {
        // Null covers no network, a recent check, a failed or empty download, or an unparsable
        // record.
        if (versionInfo == null) {
            return;
        }
        Log.e("DEVLOG", "onPostExecute: " + versionInfo.appId + " <> " + this.context.getPackageName());
        // A different package skips both the version comparison and the remind interval.
        if (!versionInfo.appId.equals(this.context.getPackageName())) {
            UpdateDialogActivity.start(this.context, versionInfo.appId, versionInfo.replaceMsg, versionInfo.forceUpdate);
            return;
        }
        if (versionInfo.versionCode > AppUtil.getVersionCode(this.context, this.context.getPackageName())) {
            final long currentTimeMillis = System.currentTimeMillis();
            // The first-time rule is the same as for the daily check: with no stored time n is 0
            // and the dialog shows. Example: remindDays 3 needs n of at least 259,200,000 ms,
            // while remindDays 0 or less shows the dialog on every run.
            final long n = currentTimeMillis - PrefUtils.getLong(this.context, "last_time_show_dialog_update", currentTimeMillis);
            if (n == 0L || n >= versionInfo.remindDays * 86400000L) {
                // The show time is stored before the dialog starts, so the interval counts from
                // this showing.
                PrefUtils.putLong(this.context, "last_time_show_dialog_update", currentTimeMillis);
                UpdateDialogActivity.start(this.context, versionInfo.appId, versionInfo.updateMsg, versionInfo.forceUpdate);
            }
        }
    }
    
    // Errors are deliberately ignored.
    private static void logError(final Exception ex) {
    }
    
    /**
     * Fields read from the server's version record. All keys except ForceUpdate are required.
     */
    public static class VersionInfo
    {
        public String appId;
        public int forceUpdate;
        public String replaceMsg;
        public int remindDays;
        public String updateMsg;
        public int versionCode;
        
        /**
         * Returns null when the text is not JSON or a required key is missing or cannot be read as
         * the needed type. A missing or unreadable ForceUpdate falls back to 0 instead.
         */
        public static VersionInfo parse(final String s) {
            try {
                final JSONObject jsonObject = new JSONObject(s);
                final VersionInfo versionInfo = new VersionInfo();
                versionInfo.appId = jsonObject.getString("AppId");
                versionInfo.versionCode = jsonObject.getInt("VersionCode");
                // VersionName must be present, although its value is not kept.
                jsonObject.getString("VersionName");
                versionInfo.remindDays = jsonObject.getInt("RemindDays");
                versionInfo.updateMsg = jsonObject.getString("UpdateMsg");
                versionInfo.replaceMsg = jsonObject.getString("ReplaceMsg");
                try {
                    versionInfo.forceUpdate = jsonObject.getInt("ForceUpdate");
                    return versionInfo;
                }
                catch (Exception ex) {
                    versionInfo.forceUpdate = 0;
                    return versionInfo;
                }
            }
            catch (JSONException ex2) {
                logError(ex2);
                return null;
            }
        }
    }
}
