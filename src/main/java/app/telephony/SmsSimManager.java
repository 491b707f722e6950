package app.telephony;

import android.content.Context;

/**
 * Picks the SIM helper of the device once per process: the MSim reflection helper where the
 * platform has android.telephony.MSimTelephonyManager, otherwise the SubscriptionManager one.
 */
public class SmsSimManager {
    private static SmsSimManager instance;

    private final SimHelperBase simHelper;

    private SmsSimManager(Context context) {
        SimHelperBase helper;
        try {
            Class.forName("android.telephony.MSimTelephonyManager");
            helper = new MultiSimSupport(context);
        } catch (ClassNotFoundException e) {
            helper = new ConfigurableSimHelper(context);
        }
        simHelper = helper;
    }

    public static synchronized SmsSimManager getInstance(Context context) {
        if (instance == null) {
            instance = new SmsSimManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public SimHelperBase getSimHelper() {
        return simHelper;
    }

    /** True when the device has several SIMs and the SMS store records which one a message used. */
    public boolean isMultiSim() {
        return simHelper.isMultiSimEnabled();
    }

    /** True on a multi-SIM device with both SIMs ready. */
    public boolean isDualSimReady() {
        return isMultiSim() && simHelper.hasDualSim();
    }
}
