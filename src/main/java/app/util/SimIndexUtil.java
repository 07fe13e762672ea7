package app.util;

import android.content.Context;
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
}
