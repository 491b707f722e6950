/*
 * Downloads changes to regular expression rules from the backend and applies them to Regex.
 * prepareInfo sends the device id, a hash of it with the current time, the stored token and the
 * last applied regex update id. After update gets a 200 response, onSuccess passes the body to
 * parseJson, which adds or removes each rule and records the highest update id seen in default
 * shared preferences.
 */
package com.quadeno.callsmsblocker.backend.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.callsmsblocker.backend.BackenServerInfo;
import com.quadeno.callsmsblocker.backend.CodeGenerator;
import com.quadeno.callsmsblocker.data.Regex;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegexUpdateService extends AbstractUpdateService<UpdateInfo>{

    private static final String TAG = "RegexUpdateService";
    /**
     * A key separate from the blacklist one, so the two update streams track their progress
     * independently.
     */
    private static final String KEY_LAST_REGEX_UPDATE_ID = "last_regex_updated_id";
    private Context mContext;

    public RegexUpdateService(Context context) {
        mContext = context;
    }

    private String getRegexUpdateUrl() {
        return BackenServerInfo.getHostName() + "/updateregx";
    }

    /**
     * Expects a JSON array of objects with updateId, regx and effect. Rules are applied one by one
     * inside the loop, but the id is saved only after it, so a JSONException part-way leaves the
     * earlier rule changes in place with no id saved, and the next request starts again from the
     * old id.
     */
    private void parseJson(final String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            int length = jsonArray.length();
            int lastUpdateId = 0;

            for (int i = 0; i < length; i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                int updateId = obj.getInt("updateId");

                // Tracks the largest id rather than the last one: for ids 7, 9, 8 the value saved
                // is 9. An entry with an empty regx still counts toward this maximum.
                if (updateId > lastUpdateId) {
                    lastUpdateId = updateId;
                }

                String item = obj.getString("regx");

                if (!TextUtils.isEmpty(item)) {
                    int effect = obj.getInt("effect");

                    // An effect of 1 adds the rule; any other value removes it.
                    if (effect == 1) {
                        Regex.add(item);
                    } else {
                        Regex.remove(item);
                    }
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            int currentId = prefs.getInt(KEY_LAST_REGEX_UPDATE_ID, 0);

            if (lastUpdateId > currentId) {
                prefs.edit().putInt(KEY_LAST_REGEX_UPDATE_ID, lastUpdateId).apply();
            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onSuccess(UpdateInfo resultInfo) {
        try {
            // An empty array or an empty body means no changes, and the stored id stays as it is.
            if ("[]".equals(resultInfo.jsonResult) || TextUtils.isEmpty(resultInfo.jsonResult)) {
                return;
            }

            parseJson(resultInfo.jsonResult);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public UpdateInfo prepareInfo() {
        // A missing token, telephony service or device id each returns null, so update sends no
        // request.
        if (com.quadeno.callsmsblocker.backend.Token.getToken(mContext) <= 0) {
            return null;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int updateId = prefs.getInt(KEY_LAST_REGEX_UPDATE_ID, 0);

        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null) {
            Log.d(TAG, "Can not get TELEPHONY_SERVICE");
            return null;
        }

        String deviceId = manager.getDeviceId();

        if (TextUtils.isEmpty(deviceId)) {
            Log.d(TAG, "Can not get device ID (imei)");
            return null;
        }
        long tmp = System.currentTimeMillis();
        String code = CodeGenerator.toMD5(deviceId, tmp);

        UpdateInfo info = new UpdateInfo();

        info.url = getRegexUpdateUrl();
        info.params = new ArrayList<>();
        info.params.add(new BasicNameValuePair("rqc", code));
        info.params.add(new BasicNameValuePair("imei", deviceId));
        info.params.add(new BasicNameValuePair("tmp", String.valueOf(tmp)));
        info.params.add(new BasicNameValuePair("token", String.valueOf(com.quadeno.callsmsblocker.backend.Token.getToken(prefs))));
        info.params.add(new BasicNameValuePair("lastUpdateId", String.valueOf(updateId)));

        return info;
    }
}
