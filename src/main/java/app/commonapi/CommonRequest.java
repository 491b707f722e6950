/*
 * Base for calls on the common API: each request is bound to CommonApi.commonApi so the
 * GoogleApiClient routes it to a CommonServiceClient.
 */
package app.commonapi;

import com.google.android.gms.common.api.GoogleApiClient;

abstract class CommonRequest<R extends com.google.android.gms.common.api.Result> extends com.google.android.gms.common.api.internal.BaseImplementation.ApiMethodImpl<R, CommonServiceClient>
{
    public CommonRequest(final GoogleApiClient apiClient) {
        super(CommonApi.commonApi, apiClient);
    }
}
