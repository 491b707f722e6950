package app.telephony;

import android.content.Context;

/**
 * Maps between SIM slots and subscription indexes that start at 2 instead of 0.
 */
public class SubscriptionSlotMapper extends ConfigurableSimHelper {

    public SubscriptionSlotMapper(Context context) {
        super(context);
    }

    @Override
    public int subscriptionIdToSlot(int mappedSlot) {
        // Subscription indexes start at 2, so index 3 maps to slot 1.
        return mappedSlot - 2;
    }

    @Override
    public int slotToSubscriptionId(int slot) {
        // Slot 0 maps to 2 and slot 1 maps to 3.
        return slot + 2;
    }

}
