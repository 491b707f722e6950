package app.commonapi;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class ResetPasswordApiImpl implements ResetPasswordApi
{
    @Override
    public final j0.c_2<Status> resetPassword(final GoogleApiClient apiClient) {
        return apiClient.j(new ResetPasswordRequest(this, apiClient));
    }
}
