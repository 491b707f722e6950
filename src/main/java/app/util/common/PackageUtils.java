package app.util.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.packages.PackageHelper;

public class PackageUtils {

    private static final String GMSCORE_PACKAGE = "com.google.android.gms";

    /**
     * Returns true only when the package's flags have FLAG_STOPPED set. A package that is not
     * found gives false.
     */
    public static boolean isPackageStopped(Context context, String packageName) {
        try {
            ApplicationInfo pkgInfo = new PackageHelper(context).getApplicationInfo(packageName, 0 /*flags*/);
            if ((pkgInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // suppress
        }

        return false;
    }

    /**
     * Always returns false.
     */
    public static boolean isSupported() {
        return false;
    }

}
