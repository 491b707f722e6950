package app.telephony;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.quadeno.mms.MmsApp;

import java.util.ArrayList;

/**
 * Base of the SIM helpers: the SIM column of the system SMS store, the projection that holds it,
 * SIM readiness, slot/subscription mapping and sending on a given SIM.
 */
public abstract class SimHelperBase {

    /** Inserts an SMS into the system store at uri, on the given SIM; returns the new row's uri. */
    public abstract Uri queryMessages(ContentResolver cr, Uri uri, String address, String body,
            String subject, Long date, boolean read, boolean deliveryReport, long threadId, int sim);

    /** The system SMS columns read on multi-SIM devices, the SIM column included. */
    public abstract String[] getProjection();

    public abstract int getSimIdFromCursor(Cursor cursor);

    /** The SIM column of the system SMS store, or null when it has none. */
    public abstract String getSimColumn();

    public abstract int getSlotFromIntent(Intent intent);

    public abstract int toSubIndex2(int slot);

    public abstract int toSlotIndex2(int subId);

    public abstract boolean hasDualSim();

    public abstract boolean isSimReady(int slot);

    public abstract boolean isMultiSimEnabled();

    public abstract void sendMultipartMessage(String destinationAddress, String serviceCenterAddress,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents, int sim);

    /** The IMSI stored with a system SMS row ("imsi" column), or null when there is none. */
    public String getImsiFromCursor(Cursor cursor) {
        int index = cursor.getColumnIndex("imsi");
        return index < 0 ? null : cursor.getString(index);
    }

    /** The IMSI of the SIM in a slot, or null when it cannot be read. */
    public String getSimImsi(int slot) {
        Context context = MmsApp.getInstance();
        try {
            SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
            SubscriptionInfo info = sm == null ? null : sm.getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (info == null) {
                return null;
            }
            TelephonyManager tm = context.getSystemService(TelephonyManager.class);
            return tm == null ? null : tm.createForSubscriptionId(info.getSubscriptionId()).getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the system SMS store has the named column. */
    protected boolean hasColumn(Context context, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://sms"), null, "0=1",
                    null, null);
            return cursor != null && cursor.getColumnIndex(column) >= 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The subscription id of the SIM in a slot, or -1. */
    protected int toSubIndex(int slot) {
        Context context = MmsApp.getInstance();
        try {
            SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
            SubscriptionInfo info = sm.getActiveSubscriptionInfoForSimSlotIndex(slot);
            return info == null ? -1 : info.getSubscriptionId();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The slot of a subscription id, or -1. */
    protected int toSlotIndex(int subId) {
        try {
            return SubscriptionManager.getSlotIndex(subId);
        } catch (Exception e) {
            return -1;
        }
    }
}
