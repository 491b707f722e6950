/*
 * Time-based worker that runs only on Wi-Fi and posts the last three days of action entries as
 * consecutive pairs. Each pair becomes one JSON object holding the source and next action codes,
 * the first entry's version, time and result, and the device id. All the objects are sent as a
 * single form field named "data". After a successful post, entries up to the second-to-last
 * entry's time are deleted, so the newest stays behind to pair with later ones.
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

public class ActionLogUploader extends ConditionalWorker.TimeConditionalWorker {

    @Override
    protected String getLastRunPrefKey() {
        return "LAST_TIME_PUSH_ACTION_LOG";
    }

    @Override
    protected long getFrequency() {
        // Six hours, i.e. 21,600,000 milliseconds, reported to the base class.
        return 6 * DateUtils.HOUR_IN_MILLIS;
    }
    @Override
    public boolean shouldRun(Context context) {
        // Adds a Wi-Fi requirement on top of the base class's time check.
        return super.shouldRun(context) && NetworkUtils.isWifiConnected(context);
    }
    /**
     * Version, time and result come from the first entry; only the action code is taken from the
     * second.
     */
    private static JSONObject buildActionJson(ActionLogEntry logEntry1, ActionLogEntry logEntry2) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version_name", logEntry1.versionName);
        jsonObject.put("version_code", logEntry1.versionCode);
        jsonObject.put("action_code_src", logEntry1.actionCode);
        jsonObject.put("action_code_dst", logEntry2.actionCode);
        jsonObject.put("time", logEntry1.time);
        jsonObject.put("action_result", logEntry1.actionResult);
        return jsonObject;
    }

    @Override
    public boolean run(Context context) {
        LogDatabase logDatabase = LogDatabase.getInstance(context);
        List<ActionLogEntry> actionLogs = logDatabase.getRecentActionLogs();
        if (actionLogs.size() < 2) {
            // each entry is sent together with the one after it, so at least two are needed
            return true;
        }
        // Example: entries at times 100, 200 and 300 give pairs (100,200) and (200,300); the
        // inclusive delete at 200 leaves the entry at 300.
        long startTime = actionLogs.get(actionLogs.size() - 2).time;
        List<BasicNameValuePair> logs = new ArrayList<>(1);

        String uid = DeviceUtils.getDeviceId(context);

        JSONArray jsonArray = new JSONArray();
        try {

            // Stops one short of the end because each entry is paired with the next.
            for (int i = 0; i < actionLogs.size() - 1; i++) {
                ActionLogEntry logEntry1 = actionLogs.get(i);
                ActionLogEntry logEntry2 = actionLogs.get(i + 1);

                // skip an entry followed by the same code when that code is one of these two actions
                if (!(logEntry1.actionCode.equals(logEntry2.actionCode) && ("10402".equals(logEntry1.actionCode) || "1040301".equals(logEntry1.actionCode)))) {
                    JSONObject jsonObject = buildActionJson(logEntry1, logEntry2);
                    jsonObject.put("uid", uid);
                    jsonArray.put(jsonObject);
                }
            }
        } catch (JSONException e) {
            // Returns false without deleting anything, so the rows stay for the next run.
            return false;
        }
        logs.add(new BasicNameValuePair("data", jsonArray.toString()));
        try {
            // Any exception from the post skips the delete, so the same entries are sent again
            // later; pairs skipped above are still deleted on success.
            HttpUtil.post(ServerPrefs.rebase(context, "https://logs.example/log/sms"), logs, null, 30000);
            logDatabase.deleteActionLogsBefore(startTime);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
