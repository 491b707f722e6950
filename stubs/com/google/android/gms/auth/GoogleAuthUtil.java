/*
 * Stand-in for Play services auth's GoogleAuthUtil (play-services-auth-base), whose getToken needs
 * Google Play services on the phone, which the host does not have. It signs the chosen account in at
 * once: each token it returns names the account and is new on each call (so a refused token can be
 * replaced), and the Drive stand-in (standin.DriveServer) accepts it as a bearer token.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Fetches an OAuth token for an account and a scope.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    private static final AtomicLong issued = new AtomicLong();

    /** A fresh token for the account; the scope and the extras change nothing here. */
    public static String getToken(Context context, String accountName, String scope, Bundle extras) {
        return "standin-token-" + accountName + "-" + issued.incrementAndGet();
    }
}
