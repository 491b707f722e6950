/*
 * Remote service interface with one call, which reports its outcome through CommonCallbacks.
 */
package app.commonapi;

import android.os.IInterface;
import android.os.RemoteException;

public interface CommonService extends IInterface
{
    void resetSmsPassword(final CommonCallbacks callbacks) throws RemoteException;
}
