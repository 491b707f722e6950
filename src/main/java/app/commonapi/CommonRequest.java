package app.commonapi;

import com.google.android.gms.common.api.GoogleApiClient;

abstract class CommonRequest<R extends j0.f_2> extends com.google.android.gms.common.api.internal.c_2<R, CommonServiceClient>
{
    public CommonRequest(final GoogleApiClient apiClient) {
        super(CommonApi.commonApi, apiClient);
    }
}
