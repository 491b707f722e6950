/*
 * Declares a binder interface that adds nothing to IInterface, plus a Stub that turns an IBinder
 * into an IObjectWrapper. Stub and Proxy both pass the same interface descriptor string to their
 * base classes.
 */
package app.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import app.credentials.BinderProxyBase;
import app.credentials.ServiceStub;

abstract public interface IObjectWrapper extends IInterface {
   public static class Stub extends ServiceStub implements IObjectWrapper {
      public Stub() {
         super("com.google.android.gms.dynamic.IObjectWrapper");
      }

      public static IObjectWrapper asInterface(IBinder binder) {
         // A null binder yields null rather than a proxy.
         if(binder == null) {
            return null;
         } else {
            // A binder from the same process returns its own implementation directly; any other
            // binder is wrapped in a Proxy.
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if(localInterface instanceof IObjectWrapper) {
               return (IObjectWrapper)localInterface;
            } else {
               IObjectWrapper.Stub.Proxy proxy = new IObjectWrapper.Stub.Proxy(binder);
               return proxy;
            }
         }
      }

      public static final class Proxy extends BinderProxyBase implements IObjectWrapper {
         Proxy(IBinder binder) {
            super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
         }
      }
   }
}
