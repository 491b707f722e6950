/*
 * Factory that the Api descriptor in CommonApi calls to create a CommonServiceClient. The options
 * argument is not used, since the API takes no options.
 */
package app.commonapi;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

final class CommonClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(final Context context, final Looper looper, final ClientSettings clientSettings, final Object o, final GoogleApiClient.ConnectionCallbacks connectionCallbacks, final GoogleApiClient.OnConnectionFailedListener failedListener) {
        // The looper, settings and both listeners pass straight through to the client.
        return new CommonServiceClient(context, looper, clientSettings, connectionCallbacks, failedListener);
    }
}
