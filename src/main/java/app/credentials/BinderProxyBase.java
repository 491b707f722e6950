/*
 * Base for client-side proxies of a remote Binder interface: a subclass gets a request parcel
 * stamped with the descriptor, writes its arguments, and sends it with transactChecked, which
 * rethrows exceptions reported by the remote side.
 */
package app.credentials;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxyBase
  implements IInterface
{
  private final IBinder binder;

  private final String descriptor;

  protected BinderProxyBase(IBinder binder, String descriptor)
  {
    this.binder = binder;
    this.descriptor = descriptor;
  }

  public IBinder asBinder()
  {
    return this.binder;
  }

  protected final Parcel obtainRequestParcel()
  {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(this.descriptor);
    return data;
  }

  /**
   * Both parcels are recycled even on failure, so callers must not touch data afterwards; flags 0
   * makes the call wait for the reply.
   */
  protected final void transactChecked(int code, Parcel data)
    throws RemoteException
  {
    Parcel reply = Parcel.obtain();
    try
    {
      this.binder.transact(code, data, reply, 0);
      reply.readException();
      return;
    }
    finally
    {
      data.recycle();
      reply.recycle();
    }
  }
}
