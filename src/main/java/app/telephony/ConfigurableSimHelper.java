package app.telephony;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import telephony.SmsContract;

import java.util.ArrayList;

/**
 * SIM helper over the platform's SubscriptionManager: the system SMS store keeps the SIM in its
 * sub_id column. Slot and subscription are mapped through subscriptionIdToSlot and
 * slotToSubscriptionId, which subclasses change for devices that number them differently. On a
 * single-SIM device multi-SIM is off and every message goes through the default SIM.
 */
public class ConfigurableSimHelper extends SimHelperBase {
    private final Context context;
    private final String subIdColumn;

    public ConfigurableSimHelper(Context context) {
        this.context = context;
        subIdColumn = getSimColumn();
    }

    /** The slot of a subscription id. */
    public int subscriptionIdToSlot(int subId) {
        return toSlotIndex(subId);
    }

    /** The subscription id of the SIM in a slot. */
    public int slotToSubscriptionId(int slot) {
        return toSubIndex(slot);
    }

    @Override
    public Uri queryMessages(ContentResolver cr, Uri uri, String address, String body,
            String subject, Long date, boolean read, boolean deliveryReport, long threadId, int sim) {
        Uri inserted = SmsContract.insertMessage(cr, uri, address, body, subject, date, read,
                deliveryReport, threadId);
        if (inserted != null && !TextUtils.isEmpty(subIdColumn)) {
            ContentValues values = new ContentValues();
            values.put(subIdColumn, slotToSubscriptionId(sim));
            cr.update(inserted, values, null, null);
        }
        return inserted;
    }

    @Override
    public String[] getProjection() {
        return new String[] {"_id", "thread_id", "address", "body", "date", "date_sent", "read",
                "type", "status", "locked", "error_code", "protocol", "reply_path_present",
                "service_center", "seen", subIdColumn};
    }

    @Override
    public int getSimIdFromCursor(Cursor cursor) {
        int index = TextUtils.isEmpty(subIdColumn) ? -1 : cursor.getColumnIndex(subIdColumn);
        return index < 0 ? -1 : cursor.getInt(index);
    }

    @Override
    public String getSimColumn() {
        return hasColumn(context, "sub_id") ? "sub_id" : null;
    }

    @Override
    public int getSlotFromIntent(Intent intent) {
        int subId = intent.getIntExtra("subscription", -1);
        if (subId == -1) {
            return 0;
        }
        int slot = subscriptionIdToSlot(subId);
        return slot < 0 ? 0 : slot;
    }

    @Override
    public int toSubIndex2(int slot) {
        return slotToSubscriptionId(slot);
    }

    @Override
    public int toSlotIndex2(int subId) {
        return subscriptionIdToSlot(subId);
    }

    @Override
    public boolean hasDualSim() {
        return isSimReady(0) && isSimReady(1);
    }

    @Override
    public boolean isSimReady(int slot) {
        try {
            TelephonyManager tm = context.getSystemService(TelephonyManager.class);
            return tm != null && tm.getSimState(slot) == TelephonyManager.SIM_STATE_READY;
        } catch (Exception e) {
            return false;
        }
    }

    /** True with two or more active subscriptions and a SIM column in the SMS store. */
    @Override
    public boolean isMultiSimEnabled() {
        try {
            SubscriptionManager sm = context.getSystemService(SubscriptionManager.class);
            return sm != null && sm.getActiveSubscriptionInfoCount() > 1
                    && !TextUtils.isEmpty(subIdColumn);
        } catch (Exception e) {
            // no permission to read the subscriptions
            return false;
        }
    }

    @Override
    public void sendMultipartMessage(String destinationAddress, String serviceCenterAddress,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents, int sim) {
        SmsManager smsManager = isMultiSimEnabled()
                ? SmsManager.getSmsManagerForSubscriptionId(slotToSubscriptionId(sim))
                : SmsManager.getDefault();
        smsManager.sendMultipartTextMessage(destinationAddress, serviceCenterAddress, parts,
                sentIntents, deliveryIntents);
    }
}
