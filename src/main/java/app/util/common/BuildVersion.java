/*
 * Reports whether the running platform's SDK level is at least the KitKat version code.
 */
package app.util.common;

import android.os.Build;

/**
 * Platform version checks.
 */
public final class BuildVersion {

    private BuildVersion() {
    }

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
