package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

public class TelephonyUtil {

    /**
     * MCC+MNC of the network the SIM in the given slot is registered on. Without an active
     * subscription in that slot the device's default network operator is given.
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkOperator(Context context, int simIndex) {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        SubscriptionManager subs = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        SubscriptionInfo info = subs.getActiveSubscriptionInfoForSimSlotIndex(simIndex);
        if (info != null) {
            phone = phone.createForSubscriptionId(info.getSubscriptionId());
        }
        return phone.getNetworkOperator();
    }
}
