/*
 * Stand-in for the Dropbox Android SDK v1 (com.dropbox.client2), which is not served here: the app's
 * key and secret that a session is built with.
 */
package com.dropbox.client2.session;

/**
 * The key and secret that identify the app to Dropbox.
 */
public class AppKeyPair {

    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
