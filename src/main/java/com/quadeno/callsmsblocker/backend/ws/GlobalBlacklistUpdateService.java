/*
 * Fetches global trust list and blacklist changes from the backend and applies them on the device.
 * prepareInfo builds the request from the device id, a hash of it with the current time, the
 * stored token and the last applied update id; AbstractUpdateService.update posts it and passes
 * the body to onSuccess. onSuccess has parseJsonData split the JSON into four lists (trust
 * additions and removals, blacklist additions and removals), applies them to GlobalTrustlist and
 * GlobalBlacklist, then saves the returned update id so the next request asks only for later
 * changes.
 */
package com.quadeno.callsmsblocker.backend.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.callsmsblocker.GlobalBlacklist;
import com.quadeno.callsmsblocker.GlobalTrustlist;
import com.quadeno.callsmsblocker.backend.BackenServerInfo;
import com.quadeno.callsmsblocker.backend.CodeGenerator;
import com.quadeno.callsmsblocker.data.BlacklistItem;
import com.quadeno.callsmsblocker.data.GlobalBlacklistItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies global trust list and blacklist changes made after the update id stored on this device.
 */
public class GlobalBlacklistUpdateService extends AbstractUpdateService<UpdateInfo> {

    private static final String TAG = GlobalBlacklistUpdateService.class.getSimpleName();
    /**
     * Read by prepareInfo to fill the lastId parameter and raised by onSuccess; both read it from
     * default shared preferences with 0 as the default.
     */
    private static final String KEY_LAST_BLACK_LIST_UPDATE_ID = "last_glpn_updated_id";
    private Context mContext;

    public GlobalBlacklistUpdateService(Context context) {
        mContext = context;
    }

    private String getUpdateUrl() {
        return BackenServerInfo.getHostName() + "/update/glpn";
    }

    /**
     * Appends one GlobalBlacklistItem per element, taking phoneNumber, cId and rpc; rpc arrives as
     * a string and is parsed to an int, so a non-numeric value throws NumberFormatException, which
     * parseJsonData catches together with JSON errors.
     */
    public void getBlockItem(JSONArray jsonArr, List<GlobalBlacklistItem> blacklistItems) throws JSONException {
        int len = jsonArr.length();

        if (len <= 0) {
            return;
        }

        for (int i = 0; i < len; i++) {
            JSONObject obj = jsonArr.getJSONObject(i);
            GlobalBlacklistItem item = new GlobalBlacklistItem(obj.getString("phoneNumber"), obj.getString("cId"),
                    Integer.valueOf(obj.getString("rpc")));
            blacklistItems.add(item);
        }
    }

    /**
     * Builds items that carry only the phone number from the JSON, with the other constructor
     * arguments fixed; used for trust list additions and removals and for blacklist removals.
     */
    public void getSimpleItem(JSONArray jsonArr, List<BlacklistItem> whitelistItems) throws JSONException {
        int len = jsonArr.length();

        if (len <= 0) {
            return;
        }

        for (int i = 0; i < len; i++) {
            JSONObject obj = jsonArr.getJSONObject(i);
            BlacklistItem item = new BlacklistItem(0, obj.getString("phoneNumber"), "", 2, 3, 1);
            whitelistItems.add(item);
        }
    }

    @Override
    public void onSuccess(UpdateInfo resultInfo) {
        try {
            // An empty body or an empty JSON object means there is nothing to apply, and the
            // stored id stays unchanged.
            if ("{}".equals(resultInfo.jsonResult) || TextUtils.isEmpty(resultInfo.jsonResult)) {
                return;
            }

            final List<BlacklistItem> wlAdding = new ArrayList<>();
            final List<BlacklistItem> wlRemoving = new ArrayList<>();
            final List<GlobalBlacklistItem> blAdding = new ArrayList<>();
            final List<BlacklistItem> blRemoving = new ArrayList<>();

            // If parsing fails part-way, the lists keep whatever was filled before the failure and
            // updateId is 0, so those entries are still applied below but no id is saved.
            int updateId = parseJsonData(wlAdding, wlRemoving, blAdding, blRemoving, resultInfo.jsonResult);

            int blAddingSize = blAdding.size();
            int wlAddingSize = wlAdding.size();
            int blRemovingSize = blRemoving.size();
            int wlRemovingSize = wlRemoving.size();


            // Trust list removals run before additions, so a number that appears in both arrays
            // ends up trusted.
            if (wlRemovingSize> 0) {
                for (int i = 0; i < wlRemovingSize; i++) {
                    GlobalTrustlist.remove(wlRemoving.get(i).getRule());
                }
            }

            if (wlAddingSize > 0) {
                for(int i = 0; i < wlAddingSize; i++) {
                    GlobalTrustlist.add(wlAdding.get(i).getRule());
                }
            }

            // The blacklist likewise: removals first, then each added entry is stored, or updated
            // (report count, caller id) when its number is already listed.
            GlobalBlacklist globalBlacklist = GlobalBlacklist.getInstance(mContext);
            for (int i = 0; i < blRemovingSize; i++) {
                globalBlacklist.remove(blRemoving.get(i).getRule());
            }
            for (int i = 0; i < blAddingSize; i++) {
                if (globalBlacklist.exist(blAdding.get(i).getPhoneNumber())) {
                    globalBlacklist.update(blAdding.get(i));
                } else {
                    globalBlacklist.add(blAdding.get(i));
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            int lastUpdatedId = prefs.getInt(KEY_LAST_BLACK_LIST_UPDATE_ID, 0);

            // The id only moves forward: with 40 stored, a response id of 45 is saved and the next
            // request sends lastId=45, while a response id of 30, or 0 from a failed parse, leaves
            // 40 in place.
            if (lastUpdatedId < updateId) {
                prefs.edit().putInt(KEY_LAST_BLACK_LIST_UPDATE_ID, updateId).apply();
            }
        } catch (Exception e) {
            // An exception while applying changes stops the remaining ones and skips saving the
            // id, so the next request asks again from the old id.
            Log.e(TAG, e.toString());
        }
    }

    public int parseJsonData(final List<BlacklistItem> whiteListAdding,
                             final List<BlacklistItem> whiteListRemoving,
                             final List<GlobalBlacklistItem> blackListAdding,
                             final List<BlacklistItem> blackListRemoving,
                             final String result) {
        int updateId = 0;

        try {
            JSONObject json = new JSONObject(result);

            String s = json.getString("updateId");
            // An empty updateId string counts as 0; a non-numeric one throws and sends control to
            // the catch, so 0 is returned.
            int parsedId = !TextUtils.isEmpty(s) ? Integer.valueOf(s) : 0;

            JSONObject wlJson = json.getJSONObject("wl");

            JSONArray wlUpdateArray = wlJson.getJSONArray("uDt");
            JSONArray wlRemoveArray = wlJson.getJSONArray("rmDt");

            JSONObject blJson = json.getJSONObject("bl");
            JSONArray blUpdateArray = blJson.getJSONArray("uDt");
            JSONArray blRemoveArray = blJson.getJSONArray("rmDt");

            if (wlUpdateArray != null) {
                getSimpleItem(wlUpdateArray, whiteListAdding);
            }

            if (wlRemoveArray != null) {
                getSimpleItem(wlRemoveArray, whiteListRemoving);
            }

            if (blUpdateArray != null) {
                getBlockItem(blUpdateArray, blackListAdding);
            }

            if (blRemoveArray != null) {
                getSimpleItem(blRemoveArray, blackListRemoving);
            }

            // Only report the update id once the whole response has been parsed
            updateId = parsedId;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return updateId;
    }

    @Override
    public UpdateInfo prepareInfo() {
        // Each null return below means update sends no request: no telephony service, no positive
        // stored token, or no device id.
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null) {
            Log.d(TAG, "Can not get TELEPHONY_SERVICE");
            return null;
        }

        String deviceId = manager.getDeviceId();

        if (com.quadeno.callsmsblocker.backend.Token.getToken(mContext) <= 0 || TextUtils.isEmpty(deviceId)) {
            return null;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int lastUpdatedId = prefs.getInt(KEY_LAST_BLACK_LIST_UPDATE_ID, 0);

        long tmp = System.currentTimeMillis();
        // The same timestamp is hashed into rqc and sent as tmp, so both parameters come from one
        // value.
        String code = CodeGenerator.toMD5(deviceId, tmp);

        UpdateInfo info = new UpdateInfo();

        info.url = getUpdateUrl();
        info.params = new ArrayList<>();
        info.params.add(new BasicNameValuePair("rqc", code));
        info.params.add(new BasicNameValuePair("imei", deviceId));
        info.params.add(new BasicNameValuePair("tmp", String.valueOf(tmp)));
        info.params.add(new BasicNameValuePair("token", String.valueOf(com.quadeno.callsmsblocker.backend.Token.getToken(prefs))));
        info.params.add(new BasicNameValuePair("lastId", String.valueOf(lastUpdatedId)));

        return info;
    }
}
