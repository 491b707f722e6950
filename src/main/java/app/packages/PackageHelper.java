/*
 * Wraps the context's PackageManager to look up application info, labels and package info, and
 * checks whether a package name belongs to a uid. On KitKat and later the check asks
 * AppOpsManager.checkPackage, which throws SecurityException when the package and uid don't match.
 * On older versions it scans the package names listed for the uid. NameNotFoundException passes
 * through to callers.
 */
package app.packages;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.util.common.BuildVersion;

public class PackageHelper {
    private final Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Looks up the info with flags 0 before asking for the label, so an unknown package throws
        // NameNotFoundException.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isPackageOfUid(int uid, String callingPackage) {
        if (BuildVersion.isAtLeastKitKat()) {
            // A mismatch shows up only as SecurityException, so returning normally means the
            // package belongs to the uid.
            try {
                ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).checkPackage(uid, callingPackage);
                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else {
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            // A null package name, or a uid with no listed packages, gives false. For a uid with
            // packages {a, b}, callingPackage b returns true.
            if (callingPackage != null && packagesForUid != null) {
                for (int i = 0; i < packagesForUid.length; i++) {
                    if (callingPackage.equals(packagesForUid[i])) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
