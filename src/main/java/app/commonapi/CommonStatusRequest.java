/*
 * Base for requests whose result is a plain Status: on failure the failing Status itself becomes
 * the result, so no wrapper type is needed.
 */
package app.commonapi;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

abstract class CommonStatusRequest extends CommonRequest
{
    public CommonStatusRequest(final GoogleApiClient apiClient) {
        super(apiClient);
    }
    
    @Override
    public com.google.android.gms.common.api.Result createFailedResult(final Status status) {
        return status;
    }
}
