/*
 * A single instance, held on the application context, shares one listener list between the
 * SIM-state receiver and one SlotListener per active slot. getInstance creates it, the first
 * addListener registers the receiver and the slot listeners, and release unregisters both and
 * drops the instance. Each SIM_STATE_CHANGED broadcast rebuilds the slot listeners before it
 * reports presence. The slotPhones and slotListeners lists are filled and emptied together, so
 * stopSlots can pair them by index.
 */
package app.signal;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches both SIM slots. For each slot with an active subscription it listens to that
 * subscription's signal strengths and cell info and hands them on, tagged with the slot, to the
 * registered listeners; a SIM state change re-reads the slots and reports which SIMs are present.
 * Listening starts with the first listener and ends with release().
 */
@SuppressLint("MissingPermission")
public class SimStateManager {

    /**
     * The ordinal equals the slot index, 0 or 1, and startSlots relies on this when it calls
     * values()[slot].
     */
    public enum SimSlot { SIM_CARD_1, SIM_CARD_2 }

    public interface SimStateListener {
        void onSignalStrengthsChanged(SimSlot slot, SignalStrength ss);

        void onCellInfoChanged(SimSlot slot, List<CellInfo> cellInfos);

        /**
         * Each flag is true when that slot's SIM state is neither ABSENT nor UNKNOWN.
         */
        void onSimStateChanged(boolean sim1, boolean sim2);
    }

    /**
     * release sets this back to null, so the next getInstance builds a fresh manager.
     */
    private static SimStateManager instance = null;

    private final Context context;
    private final TelephonyManager phone;
    private final List<SimStateListener> listeners = new ArrayList<SimStateListener>();
    /**
     * Each TelephonyManager here sits at the same index as the PhoneStateListener it was given in
     * slotListeners.
     */
    private final List<TelephonyManager> slotPhones = new ArrayList<TelephonyManager>();
    private final List<PhoneStateListener> slotListeners = new ArrayList<PhoneStateListener>();
    /**
     * True from the first addListener until release; it keeps the receiver from being registered
     * twice.
     */
    private boolean started = false;

    private final BroadcastReceiver simReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Stopping first keeps a slot from getting a second listener, and it drops a slot
            // whose subscription has gone.
            stopSlots();
            startSlots();
            // The loop walks a copy, so a callback that adds or removes a listener does not break
            // the iteration.
            for (SimStateListener l : new ArrayList<SimStateListener>(listeners)) {
                l.onSimStateChanged(isSimPresent(0), isSimPresent(1));
            }
        }
    };

    public static synchronized SimStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new SimStateManager(context.getApplicationContext());
        }
        return instance;
    }

    private SimStateManager(Context context) {
        this.context = context;
        this.phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public synchronized void addListener(SimStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Listening goes on after the last removeListener; only release stops it.
        if (!started) {
            started = true;
            context.registerReceiver(simReceiver, new IntentFilter("android.intent.action.SIM_STATE_CHANGED"));
            startSlots();
        }
    }

    public synchronized void removeListener(SimStateListener listener) {
        listeners.remove(listener);
    }

    public synchronized void release() {
        if (started) {
            started = false;
            context.unregisterReceiver(simReceiver);
            stopSlots();
        }
        listeners.clear();
        instance = null;
    }

    private boolean isSimPresent(int slot) {
        int state = phone.getSimState(slot);
        // Any other state, such as a PIN being required, counts as present.
        return state != TelephonyManager.SIM_STATE_ABSENT && state != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    private void startSlots() {
        SubscriptionManager subs = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // Only slots 0 and 1 are checked; a slot without an active subscription gets no listener.
        for (int slot = 0; slot < 2; slot++) {
            SubscriptionInfo info = subs.getActiveSubscriptionInfoForSimSlotIndex(slot);
            if (info != null) {
                // The manager bound to this subscription reports that SIM's signal and cells, not
                // the default one's.
                TelephonyManager tm = phone.createForSubscriptionId(info.getSubscriptionId());
                PhoneStateListener l = new SlotListener(SimSlot.values()[slot]);
                tm.listen(l, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_INFO);
                slotPhones.add(tm);
                slotListeners.add(l);
            }
        }
    }

    private void stopSlots() {
        for (int i = 0; i < slotPhones.size(); i++) {
            // LISTEN_NONE ends the callbacks for that pairing.
            slotPhones.get(i).listen(slotListeners.get(i), PhoneStateListener.LISTEN_NONE);
        }
        slotPhones.clear();
        slotListeners.clear();
    }

    private class SlotListener extends PhoneStateListener {
        private final SimSlot slot;

        SlotListener(SimSlot slot) {
            this.slot = slot;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength ss) {
            for (SimStateListener l : new ArrayList<SimStateListener>(listeners)) {
                l.onSignalStrengthsChanged(slot, ss);
            }
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfos) {
            for (SimStateListener l : new ArrayList<SimStateListener>(listeners)) {
                l.onCellInfoChanged(slot, cellInfos);
            }
        }
    }
}
