/*
 * Background task that posts a signed password-reset form to the server and records any failure
 * through setError. Callers go through sendRequest with four strings, which doInBackground turns
 * into the email, pass, device and lang fields plus a timestamp and a hash. A nonzero error field
 * in the JSON reply, a JSON failure or an I/O failure each set an error. The task returns null in
 * every case.
 */
package app.update;

import android.util.Log;

import com.quadeno.mms.MmsApp;

import app.prefs.ServerPrefs;
import app.task.ErrorAwareTask;
import app.util.HttpUtil;
import app.util.Md5Util;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResetPasswordTask extends ErrorAwareTask<String, Void, Void>
{
    // Request signature: hash of the salt, the hashed parameters and the timestamp.
    private static String signRequest(final String s, final String s2, final String s3, final String s4, final long n) {
        // The values are joined without separators, so the hash depends on their order as well as
        // their text.
        return Md5Util.md5Hex("RESET_PASSWORD_SALT" + Md5Util.md5Hex(s + s2 + s3 + s4) + String.valueOf(n));
    }
    
    @Override
    protected Void doInBackground(final String... array) {
        // Fewer than four values, for example a direct execute call with two strings, stop here
        // with an error before any network call.
        if (array == null || array.length < 4) {
            this.setError(new IllegalArgumentException("THERE IS NOT ENOUGH PARAMETER. SHOULD USE THE SENDREQUEST() FUNCATION"));
            return null;
        }
        // One timestamp is used for both the ts field and the hash, so the two always agree.
        final long currentTimeMillis = System.currentTimeMillis();
        final String s = array[0];
        final String s2 = array[1];
        final String s3 = array[2];
        final String s4 = array[3];
        try {
            final ArrayList list = new ArrayList();
            final HttpPost httpPost = new HttpPost(ServerPrefs.rebase(MmsApp.getInstance(), "https://sapi.example/appserv/reset-sms-password"));
            list.add(new BasicNameValuePair("email", s));
            list.add(new BasicNameValuePair("pass", s2));
            list.add(new BasicNameValuePair("ts", String.valueOf(currentTimeMillis)));
            list.add(new BasicNameValuePair("device", s3));
            list.add(new BasicNameValuePair("lang", s4));
            list.add(new BasicNameValuePair("h", signRequest(s, s2, s3, s4, currentTimeMillis)));
            httpPost.setEntity(new UrlEncodedFormEntity(list));
            final String b = HttpUtil.readBody(HttpUtil.execute(httpPost, 10000));
            final JSONObject jsonObject = new JSONObject(b);
            Log.e("DEVLOG", "RESULT " + b);
            // A missing error key throws JSONException, which is caught below like any other parse
            // failure.
            if (jsonObject.getInt("error") != 0) {
                this.setError(new IOException("There is error. Error code: " + jsonObject.getInt("error")));
                return null;
            }
        }
        catch (JSONException error) {
            this.setError(error);
            return null;
        }
        catch (IOException error2) {
            this.setError(error2);
            return null;
        }
        return null;
    }
    
    public void sendRequest(final String s, final String s2, final String s3, final String s4) {
        // Packs the arguments in the order doInBackground reads them.
        this.execute(new String[] { s, s2, s3, s4 });
    }
}
