package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

/**
 * The SIM slot (0 or 1) that carries mobile data.
 */
public class SimIndexUtil {

    // Slot of the default data subscription; 0 when there is none.
    public static int getSimIndex(Context context) {
        int slot = SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
        return slot < 0 ? 0 : slot;
    }

    // Subscription id of the SIM in the slot; the default subscription when the slot has none.
    @SuppressLint("MissingPermission")
    public static int getSubscriptionId(Context context, int slot) {
        SubscriptionInfo info = SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(slot);
        return info == null ? SubscriptionManager.getDefaultSubscriptionId() : info.getSubscriptionId();
    }
}
