package app.commonapi;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

abstract class CommonStatusRequest extends CommonRequest
{
    public CommonStatusRequest(final GoogleApiClient apiClient) {
        super(apiClient);
    }
    
    @Override
    public j0.f_2 g(final Status status) {
        return status;
    }
}
