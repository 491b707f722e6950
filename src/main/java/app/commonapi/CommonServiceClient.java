/*
 * Connects to the remote common service and turns the bound IBinder into the CommonService that
 * requests call. createServiceInterface prefers a same-process object registered under the service
 * descriptor and otherwise wraps the binder in CommonServiceProxy. The descriptor and the start
 * action tell the base GmsClient which service to bind.
 */
package app.commonapi;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class CommonServiceClient extends GmsClient
{
    public CommonServiceClient(final Context context, final Looper looper, final ClientSettings clientSettings, final GoogleApiClient.ConnectionCallbacks connectionCallbacks, final GoogleApiClient.OnConnectionFailedListener failedListener) {
        super(context, looper, 39, clientSettings, connectionCallbacks, failedListener);
    }
    
    @Override
    protected final IInterface createServiceInterface(final IBinder binder) {
        IInterface queryLocalInterface = null;
        // A null binder gives a null interface rather than a proxy.
        if (binder != null) {
            queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.ICommonService");
            // A local object that is not a CommonService falls through to the proxy.
            if (queryLocalInterface instanceof CommonService) {
                return (CommonService)queryLocalInterface;
            }
            queryLocalInterface = new CommonServiceProxy(binder);
        }
        return queryLocalInterface;
    }
    
    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.ICommonService";
    }
    
    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.service.START";
    }
}
