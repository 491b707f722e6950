/*
 * Runs Dropbox OAuth2 across two onResume passes. The first pass builds a session and leaves for
 * the external sign-in. The pass after the user returns checks that same session and stores the
 * access token and DROPBOX in preferences. authStarted tells the passes apart, so a recreated
 * activity starts a new session.
 */
package com.quadeno.mms.backup.sms;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dropbox.client2.session.AppKeyPair;

import app.prefs.PrefUtils;

import com.dropbox.client2.DropboxAPI;

public class DropboxAuthActivity extends AppCompatActivity {

    /**
     * Kept between the two onResume passes, so the second pass reads the session the first one
     * started.
     */
    private DropboxAPI<com.dropbox.client2.android.AndroidAuthSession> sessionHolder;
    private boolean authStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!authStarted) {
            AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
            com.dropbox.client2.android.AndroidAuthSession mDBApi = new com.dropbox.client2.android.AndroidAuthSession(appKeys);
            sessionHolder = new DropboxAPI<com.dropbox.client2.android.AndroidAuthSession>(mDBApi);
            // Leaves this activity for the sign-in, and onResume runs again when the user comes
            // back.
            sessionHolder.getSession().startOAuth2Authentication(this);
            authStarted = true;
        } else {
            // On success the session's auth info and DROPBOX are stored and RESULT_OK is set. On
            // failure, including an IllegalStateException, the screen finishes with no result.
            if (sessionHolder.getSession().authenticationSuccessful()) {
                logStatus("Authen success");
                try {
                    // Completes the session before its access token is read and saved.
                    sessionHolder.getSession().finishAuthentication();
                    PrefUtils.putString(this, "KEY_AUTH_INFO", sessionHolder.getSession().getOAuth2AccessToken());
                    PrefUtils.putString(this, "KEY_CLOUD_SETUP", "DROPBOX");
                    setResult(RESULT_OK);
                    finish();
                } catch (IllegalStateException e) {
                    Log.e("DbAuthLog", "Error authenticating", e);
                    finish();
                }
            } else {
                logStatus("Authen fail.");
                finish();
            }
        }
    }

    private static void logStatus(String message) {
    }
}
