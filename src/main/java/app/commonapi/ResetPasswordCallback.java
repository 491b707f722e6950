/*
 * Links the binder callback to the pending request: the service's status code becomes a Status set
 * on the holder, which completes the PendingResult.
 */
package app.commonapi;

import com.google.android.gms.common.api.Status;

final class ResetPasswordCallback extends ServiceCallbacks
{
    private final com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder<Status> holder;
    
    public ResetPasswordCallback(final com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder<Status> holder) {
        this.holder = holder;
    }
    
    @Override
    public final void onStatus(final int n) {
        this.holder.setResult(new Status(n));
    }
}
