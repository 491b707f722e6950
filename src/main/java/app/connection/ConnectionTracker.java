package app.connection;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import java.util.Collections;
import java.util.List;

import app.util.common.PackageUtils;

/**
 * Binds and unbinds Android services, refusing to bind to services
 * hosted in stopped packages.
 *
 * <ul>
 *   <li>{@link #getInstance} – singleton accessor</li>
 *   <li>{@link #bindService} – bind a service with the specified connection,
 *       refusing if the target package has been stopped</li>
 *   <li>{@link #unbindService} – counterpart to {@link #bindService}</li>
 * </ul>
 */
public class ConnectionTracker {

    private static final Object lock = new Object();
    private static volatile ConnectionTracker instance;

    private ConnectionTracker() {
        List list = Collections.EMPTY_LIST;
    }

    /** Returns the process-wide singleton instance. */
    public static ConnectionTracker getInstance() {
        // The instance field is volatile so a thread that sees it non-null also sees a fully built
        // object; the second null check inside the lock keeps two racing threads from both
        // constructing one.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Unbind from a service.
     *
     * @param context        the context that originally bound the connection
     * @param serviceConnection the connection to unbind
     */
    @SuppressLint("UntrackedBindService")
    public void unbindService(Context context, ServiceConnection serviceConnection) {
        // The context must be the one used to bind; Android throws IllegalArgumentException for a
        // connection that context does not hold.
        context.unbindService(serviceConnection);
    }

    /**
     * Bind a service unless its package is in the STOPPED state.
     *
     * @return false if the bind was refused, otherwise the result of
     *         {@link Context#bindService}
     */
    public final boolean bindService(Context context,
                                     String airlineMode,
                                     Intent service,
                                     ServiceConnection serviceConnection,
                                     int flags) {
        final ComponentName targetComponent = service.getComponent();
        // Only an intent with an explicit component is checked, and the bind is refused when
        // PackageUtils.isPackageStopped reports true for that component's package. Implicit intents
        // always go straight to bindService.
        if (targetComponent != null
                && PackageUtils.isPackageStopped(context, targetComponent.getPackageName())) {
            Log.w(
                    "ConnectionTracker",
                    "Attempted to bind to a service in a STOPPED package.");
            return false;
        }
        // The flags are passed through unchanged, and false from the platform means the bind did
        // not start.
        return context.bindService(service, serviceConnection, flags);
    }
}
