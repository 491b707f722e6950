/*
 * Stand-in for Play services auth's UserRecoverableAuthException, kept with the GoogleAuthUtil
 * stand-in: the sign-in failure that a screen (its intent) can resolve. That stand-in never throws it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A sign-in failure that the user can resolve on the screen of getIntent().
 */
public class UserRecoverableAuthException extends Exception {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The screen that resolves the failure. */
    public Intent getIntent() {
        return intent;
    }
}
