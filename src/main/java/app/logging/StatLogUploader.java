/*
 * Time-based worker that runs only on Wi-Fi and posts every stored stat entry, whatever its age,
 * as one JSON object per entry tagged with the device id. All the objects are sent as a single
 * form field named "data". After a successful post, entries up to the newest one's time are
 * deleted.
 */
package app.logging;

import android.content.Context;
import android.text.format.DateUtils;

import com.quadeno.callsmsblocker.ConditionalWorker;
import com.quadeno.callsmsblocker.backend.NetworkUtils;

import app.prefs.ServerPrefs;
import app.util.DeviceUtils;
import app.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatLogUploader extends ConditionalWorker.TimeConditionalWorker {

    @Override
    protected String getLastRunPrefKey() {
        return "LAST_TIME_PUSH_STAT_LOG";
    }

    @Override
    protected long getFrequency() {
        // Six hours, i.e. 21,600,000 milliseconds, reported to the base class.
        return 6 * DateUtils.HOUR_IN_MILLIS;
    }
    @Override
    public boolean shouldRun(Context context) {
        return super.shouldRun(context) && NetworkUtils.isWifiConnected(context);
    }

    private static JSONObject buildStatJson(StatLogEntry logEntry) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version_name", logEntry.versionName);
        jsonObject.put("version_code", logEntry.versionCode);
        jsonObject.put("action", logEntry.action);
        jsonObject.put("time", logEntry.time);
        jsonObject.put("action_result", logEntry.actionResult);
        return jsonObject;
    }

    @Override
    public boolean run(Context context) {
        LogDatabase logDatabase = LogDatabase.getInstance(context);
        List<StatLogEntry> stats = logDatabase.getAllStatLogs();
        if (stats.isEmpty()) {
            return true;
        }

        // The list is in ascending time order, so the last entry gives the newest time; the
        // inclusive delete then removes every entry that was sent.
        long endTime = stats.get(stats.size() - 1).time;

        List<BasicNameValuePair> logs = new ArrayList<>(1);
        String uid = DeviceUtils.getDeviceId(context);
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < stats.size(); i++) {
                JSONObject jsonObject = buildStatJson(stats.get(i));
                jsonObject.put("uid", uid);
                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            // Returns false with no rows deleted, so the upload is retried on a later run.
            return false;
        }
        logs.add(new BasicNameValuePair("data", jsonArray.toString()));

        try {
            HttpUtil.post(ServerPrefs.rebase(context, "https://logs.example/log/smsstats"), logs, null, 30000);
            logDatabase.deleteStatLogsBefore(endTime);
            return true;
        } catch (Exception ex) {
            // On any failure the entries stay in the table and are sent again next time.
            ex.printStackTrace();
            return false;
        }
    }
}
