/*
 * Stand-in for Play services auth's UserRecoverableAuthException, which is not served here: the
 * sign-in failure that a screen (its intent) can resolve. The AuthTokenFetcher stand-in never throws it.
 */
package auth;

import android.content.Intent;

/**
 * A sign-in failure that the user can resolve on the screen of getIntent().
 */
public class AuthIntentException extends Exception {

    private final Intent intent;

    public AuthIntentException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** The screen that resolves the failure. */
    public Intent getIntent() {
        return intent;
    }
}
