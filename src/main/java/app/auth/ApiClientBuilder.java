package app.auth;

import android.os.Bundle;

import com.google.android.gms.common.api.Api;

/**
 * Options of the credentials API, handed to CredentialsClient.
 */
public final class ApiClientBuilder {
    private ApiClientBuilder() {
    }

    /**
     * The options that CredentialsClient sends with its service request.
     */
    public static class ApiOptions implements Api.ApiOptions.Optional {
        /**
         * The extra arguments of the service request; no option is set, so the bundle is empty.
         */
        public Bundle toBundle() {
            return new Bundle();
        }
    }
}
