/*
 * Obtains this device's token from the backend. register checks for a network, a device id and a
 * request code, then posts the device id, the current time, a hash of both and an initial token
 * decrypted from an embedded value, with ten-second timeouts. A 200 response whose body parses as
 * an integer is stored through Token.setToken in default shared preferences; the update services
 * check that stored token before they send any request. Each failure is logged or returned from
 * quietly, and setToken is not called.
 */
package com.quadeno.callsmsblocker.backend.ws;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.callsmsblocker.backend.CodeGenerator;
import com.quadeno.callsmsblocker.backend.NetworkUtils;
import com.quadeno.callsmsblocker.backend.ServerConst;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RegisterService {

    private static final String TAG = "RegisterService";
    /**
     * Created once per instance, so repeated register calls on the same object share this client.
     */
    private HttpClient mHttpClient;
    private Context mContext;

    public RegisterService(Context context) {
        mHttpClient = new DefaultHttpClient();
        mContext = context;
    }

    /**
     * Decrypts a fixed embedded value with the password supplied by Crypto; the result is sent as
     * the token parameter of the registration request.
     */
    private String getInitalToken() {
        com.quadeno.callsmsblocker.backend.Crypto c = new com.quadeno.callsmsblocker.backend.Crypto();
        String token = c.decrypt(com.quadeno.callsmsblocker.backend.Crypto.getTokenDecryptPassword(), "14BF0633640A54F22AA8CEE04908F8FB");
        return token;
    }

    private ArrayList<NameValuePair> getPostParams(String code, String deviceId, long tmp) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("rqc", code));
        params.add(new BasicNameValuePair("imei", deviceId));
        params.add(new BasicNameValuePair("tmp", String.valueOf(tmp)));
        params.add(new BasicNameValuePair("token", getInitalToken()));
        return params;
    }

    public void register() {
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            Log.d(TAG, "Network not available, can not register. Job finished.");
            return;
        }

        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null) {
            Log.d(TAG, "Can not get TELEPHONY_SERVICE. Job finished.");
            return;
        }

        String deviceId = manager.getDeviceId();

        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        long tmp = System.currentTimeMillis();
        String code = CodeGenerator.toMD5(deviceId, tmp);

        // An empty code ends registration before any request is made.
        if (TextUtils.isEmpty(code)) {
            Log.d(TAG, "Failed to generate request code. Job finished.");
            return;
        }

        HttpParams httpParameters = new BasicHttpParams();

        // The same ten-second values as the defaults in AbstractUpdateService, set here directly
        // because this class does not extend it.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, 10000);

        HttpPost post = new HttpPost(ServerConst.Token.getRequestTokenURL());
        post.setParams(httpParameters);

        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(getPostParams(code, deviceId, tmp));
            post.setEntity(entity);

            HttpResponse response = mHttpClient.execute(post);

            // A non-200 response has its body consumed before returning, which releases the
            // client's connection.
            if (response.getStatusLine().getStatusCode() != 200) {
                EntityUtils.consume(response.getEntity());
                return;
            }

            HttpEntity responseEntity = response.getEntity();

            // Only an explicit length of 0 stops here; HttpEntity reports -1 for an unknown
            // length, and that case goes on to read the body.
            if (responseEntity.getContentLength() == 0) {
                Log.d(TAG, "Content length = 0. Job finished.");
                return;
            }

            BufferedReader bufferedReader = null;
            try {
                StringBuilder stringBuilder = new StringBuilder();

                bufferedReader = new BufferedReader(
                        new InputStreamReader(responseEntity.getContent()), 1024);

                String line;
                // Lines are joined without separators, so a body of "123" followed by a newline
                // becomes "123"; any other text, such as surrounding spaces, makes Integer.valueOf
                // throw, and the token is not stored.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                int token = Integer.valueOf(stringBuilder.toString());
                com.quadeno.callsmsblocker.backend.Token.setToken(token, PreferenceManager.getDefaultSharedPreferences(mContext));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            } finally {
                // Closing the reader also closes the entity's content stream; a failure to close
                // is only logged.
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
