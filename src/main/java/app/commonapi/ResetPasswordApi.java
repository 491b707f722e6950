/*
 * Public entry point for the reset call, returning a PendingResult that completes with the
 * service's Status.
 */
package app.commonapi;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public interface ResetPasswordApi {
    com.google.android.gms.common.api.PendingResult<Status> resetPassword(final GoogleApiClient apiClient);
}
