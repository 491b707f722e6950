/*
 * Receives binder transactions under the callbacks descriptor and passes the status code to
 * onStatus, which subclasses implement.
 */
package app.commonapi;

import android.os.Parcel;

import app.credentials.ServiceStub;

public abstract class CommonCallbacksStub extends ServiceStub implements CommonCallbacks
{
    public CommonCallbacksStub() {
        super("com.google.android.gms.common.internal.service.ICommonCallbacks");
    }
    
    // Transaction 1 delivers a status code to onStatus.
    @Override
    protected boolean dispatchTransaction(final int n, final Parcel parcel, final Parcel parcel2, final int n2) {
        if (n != 1) {
            // Any other transaction code is reported as not handled.
            return false;
        }
        this.onStatus(parcel.readInt());
        // Writes the no-exception header that the caller reads back from the reply.
        parcel2.writeNoException();
        return true;
    }
}
