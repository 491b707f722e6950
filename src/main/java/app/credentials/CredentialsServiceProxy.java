package app.credentials;

import android.os.IBinder;

/**
 * Client side of CredentialsService for a binder in another process.
 */
final class CredentialsServiceProxy extends BinderProxyBase implements CredentialsService {
    CredentialsServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    }
}
