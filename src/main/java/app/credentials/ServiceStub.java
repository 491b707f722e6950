/*
 * Server-side Binder base: it registers itself under a descriptor so in-process lookups get this
 * object directly, and routes incoming calls to dispatchTransaction.
 */
package app.credentials;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceStub
  extends Binder
  implements IInterface
{
  protected ServiceStub(String descriptor)
  {
    attachInterface(this, descriptor);
  }

  // Subclasses handle their own transaction codes
  protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
  {
    throw null;
  }

  public IBinder asBinder()
  {
    return this;
  }

  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    boolean handled;
    // codes above the last call transaction belong to the system
    if (code > 16777215) {
      handled = super.onTransact(code, data, reply, flags);
    } else {
      // App-level codes must carry the matching interface token, as written by writeInterfaceToken
      // on the calling side; a mismatch throws SecurityException before any dispatch.
      data.enforceInterface(getInterfaceDescriptor());
      handled = false;
    }
    if (handled) {
      return true;
    }
    return dispatchTransaction(code, data, reply, flags);
  }
}
