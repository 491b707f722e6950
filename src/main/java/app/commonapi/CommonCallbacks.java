/*
 * Binder callback interface through which the service reports one integer status code.
 */
package app.commonapi;

import android.os.IInterface;

public interface CommonCallbacks extends IInterface
{
    void onStatus(final int status);
}
