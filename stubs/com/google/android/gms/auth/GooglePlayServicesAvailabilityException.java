/*
 * Stand-in for Play services auth's GooglePlayServicesAvailabilityException, kept with the
 * GoogleAuthUtil stand-in: a sign-in failure caused by Play services themselves, with their status
 * code. That stand-in never throws it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A sign-in failure that Play services' error dialog for getConnectionStatusCode() can resolve.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    /** The Play services status code, as GooglePlayServicesUtil.getErrorDialog takes it. */
    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
