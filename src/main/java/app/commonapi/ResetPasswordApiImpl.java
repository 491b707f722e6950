/*
 * Wraps each reset call in a new ResetPasswordRequest and passes it to the given client's execute,
 * whose PendingResult is returned.
 */
package app.commonapi;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class ResetPasswordApiImpl implements ResetPasswordApi
{
    @Override
    public final com.google.android.gms.common.api.PendingResult<Status> resetPassword(final GoogleApiClient apiClient) {
        return apiClient.execute(new ResetPasswordRequest(this, apiClient));
    }
}
