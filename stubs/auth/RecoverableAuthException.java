/*
 * Stand-in for Play services auth's GooglePlayServicesAvailabilityException, which is not served
 * here: a sign-in failure caused by Play services themselves, with their error code. The
 * AuthTokenFetcher stand-in never throws it.
 */
package auth;

import android.content.Intent;

/**
 * A sign-in failure that Play services' error dialog for getErrorCode() can resolve.
 */
public class RecoverableAuthException extends AuthIntentException {

    private final int errorCode;

    public RecoverableAuthException(int errorCode, String message, Intent intent) {
        super(message, intent);
        this.errorCode = errorCode;
    }

    /** The Play services status code, as GooglePlayServicesUtil.getErrorDialog takes it. */
    public int getErrorCode() {
        return errorCode;
    }
}
