/*
 * Request that asks the service for an SMS password reset and passes itself as the result holder
 * that the callback fills.
 */
package app.commonapi;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class ResetPasswordRequest extends CommonStatusRequest
{
    ResetPasswordRequest(final ResetPasswordApiImpl resetPasswordApiImpl, final GoogleApiClient apiClient) {
        super(apiClient);
    }
    
    /**
     * The client handed in is the CommonServiceClient built for commonApi, so both casts hold.
     */
    @Override
    protected final void doExecute(final Api.AnyClient client) throws RemoteException {
        ((CommonService)((CommonServiceClient)client).getService()).resetSmsPassword(new ResetPasswordCallback(this));
    }
}
