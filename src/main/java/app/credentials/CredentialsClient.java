/*
 * Google Play services client for the credentials service: it names the service's start action and
 * interface descriptor, passes the API options as extra arguments on the service request, and
 * turns the bound IBinder into a service interface.
 */
package app.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.auth.ApiClientBuilder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class CredentialsClient extends GmsClient<IInterface> {
    private final ApiClientBuilder.ApiOptions apiOptions;

    public CredentialsClient(Context context, Looper looper, ClientSettings clientSettings, ApiClientBuilder.ApiOptions apiOptions, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener)
    {
        super(context, looper, 68, clientSettings, connectionCallbacks, connectionFailedListener);
        this.apiOptions = apiOptions;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs()
    {
        // Without options the request still gets an empty Bundle rather than null.
        if (this.apiOptions == null) {
            return new Bundle();
        }
        return this.apiOptions.toBundle();
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder)
    {
        if (binder == null) {
            return null;
        }
        // queryLocalInterface finds an object only when the service lives in this process;
        // otherwise, or when the object found is not a CredentialsService, calls go through a
        // CredentialsServiceProxy that sends them over the Binder.
        IInterface service = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        if (service instanceof CredentialsService) {
            return (CredentialsService) service;
        }
        return new CredentialsServiceProxy(binder);
    }

    @Override
    protected final String getServiceDescriptor()
    {
        // Same string as the one queried in createServiceInterface.
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String getStartServiceAction()
    {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int getMinApkVersion()
    {
        return 12800000;
    }
}
