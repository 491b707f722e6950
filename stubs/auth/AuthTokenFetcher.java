/*
 * Stand-in for the Google sign-in call of Play services auth (GoogleAuthUtil.getToken), which is not
 * served here. It signs the chosen account in at once: each token it returns names the account and is
 * new on each call (so a refused token can be replaced), and the Drive stand-in (standin.DriveServer)
 * accepts it as a bearer token.
 */
package auth;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Fetches an OAuth token for an account and a scope.
 */
public final class AuthTokenFetcher {

    private AuthTokenFetcher() {
    }

    private static final AtomicLong issued = new AtomicLong();

    /** A fresh token for the account; the scope and the extras change nothing here. */
    public static String getToken(Context context, String accountName, String scope, Bundle extras) {
        return "standin-token-" + accountName + "-" + issued.incrementAndGet();
    }
}
