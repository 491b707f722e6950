/*
 * Static helpers that read device facts from Build, TelephonyManager and WindowManager, plus one
 * that wakes the screen. No method keeps state or depends on another, apart from isKitKatOrLater
 * reading getSdkVersion.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.Locale;

public class DeviceUtils {

    public static String getDeviceId(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns whatever TelephonyManager.getDeviceId gives, which can be null when the device
        // has no such id.
        return manager.getDeviceId();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        String model = Build.MODEL;
        String man = Build.MANUFACTURER;
        // Avoids repeating the brand, comparing in lower case with Locale.US rules. Manufacturer
        // "Acme" and model "Acme X1" give "Acme X1", while model "X1" gives "Acme X1" too.
        if (model.toLowerCase(Locale.US).contains(man.toLowerCase(Locale.US)))
            return model;
        else
            return man + " " + model;
    }

    /**
     * Returns {width, height} in pixels of the default display in its current orientation, so the
     * two swap when the device rotates.
     */
    @SuppressWarnings("deprecation")
    public static int[] getScreenSize(Context context) {
        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        return new int[] { defaultDisplay.getWidth(), defaultDisplay.getHeight() };
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static boolean isKitKatOrLater() {
        // API level 19 is KitKat.
        return getSdkVersion() >= 19;
    }

    @SuppressLint("NewApi")
    public static void wakeUpScreen(Context context) {
        PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = false;
        // isInteractive exists from API 20 (KITKAT_WATCH); older releases fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pw.isInteractive();
        } else {
            isScreenOn = pw.isScreenOn();
        }

        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. ON_AFTER_RELEASE keeps
        // it lit for a while after the immediate release, so no lock outlives this method. Nothing
        // happens when the screen is already on.
        if (!isScreenOn) {
            PowerManager.WakeLock wl = pw.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "FULL WAKE LOCK");
            wl.acquire();
            wl.release();
        }
    }
}
