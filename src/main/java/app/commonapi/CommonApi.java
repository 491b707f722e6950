/*
 * Sets up, once when the class loads, the key, client builder and Api descriptor that tie
 * CommonServiceClient into GoogleApiClient, plus the shared ResetPasswordApi entry point.
 */
package app.commonapi;

import com.google.android.gms.common.api.Api;

public final class CommonApi {
    public static final Api.ClientKey<CommonServiceClient> clientKey;
    public static final ResetPasswordApi resetPasswordApi;
    private static final Api.AbstractClientBuilder<CommonServiceClient, Api.ApiOptions.NoOptions> clientBuilder;
    public static final Api<Api.ApiOptions.NoOptions> commonApi;

    static {
        clientKey = new Api.ClientKey<CommonServiceClient>();
        clientBuilder = new CommonClientBuilder();
        // The key and builder are assigned above this line because the Api descriptor takes both.
        commonApi = new Api<Api.ApiOptions.NoOptions>("Common.API", clientBuilder, clientKey);
        resetPasswordApi = new ResetPasswordApiImpl();
    }
}
