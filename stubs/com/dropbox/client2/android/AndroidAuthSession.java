/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which is not served here: the
 * session that holds the OAuth 2 access token. Its sign-in completes at once, without a browser:
 * startOAuth2Authentication makes a token for the app key, and finishAuthentication takes it on.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

/**
 * A Dropbox session: the app's keys and, once signed in, the access token.
 */
public class AndroidAuthSession {

    private final AppKeyPair appKeyPair;
    private String accessToken;
    private String pendingToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    /** Takes a token kept from an earlier sign-in; null leaves the session signed out. */
    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    /** Signs in at once: the token is ready for finishAuthentication. */
    public void startOAuth2Authentication(Context context) {
        pendingToken = "standin-dropbox-" + appKeyPair.key + "-" + System.currentTimeMillis();
    }

    /** True once a sign-in has been started and not yet finished. */
    public boolean authenticationSuccessful() {
        return pendingToken != null;
    }

    /** Takes on the token of the sign-in; IllegalStateException when none was started. */
    public void finishAuthentication() {
        if (pendingToken == null) {
            throw new IllegalStateException("No sign-in to finish");
        }
        accessToken = pendingToken;
        pendingToken = null;
    }

    /** True while the session holds a token. */
    public boolean isLinked() {
        return accessToken != null;
    }
}
