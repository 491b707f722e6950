package app.commonapi;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.credentials.BinderProxyBase;

/**
 * Client side of CommonService for a binder in another process: sends each call as a transaction.
 */
final class CommonServiceProxy extends BinderProxyBase implements CommonService {
    CommonServiceProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.ICommonService");
    }

    @Override
    public void resetSmsPassword(final CommonCallbacks callbacks) throws RemoteException {
        Parcel data = obtainRequestParcel();
        data.writeStrongBinder(callbacks == null ? null : callbacks.asBinder());
        transactChecked(1, data);
    }
}
