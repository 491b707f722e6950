package app.commonapi;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public interface ResetPasswordApi {
    j0.c_2<Status> resetPassword(final GoogleApiClient apiClient);
}
