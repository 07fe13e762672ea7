/*
 * Gathers serving-cell and neighbor-cell radio readings for the SIM index returned by
 * SimIndexUtil.getSimIndex into one shared HashMap keyed by ParamKeys, which collect() hands out
 * as the live map. After init, signal strengths arrive both from a TelephonyManager listener and
 * from the SimStateManager listener, while cell-info lists arrive only through the SimStateManager
 * listener. Each kind is routed to fillSignalStrength or fillCellInfos, which use the fill helpers
 * to write LTE, NR and CDMA values. Two flags coordinate the sources: simSignalReceived mutes the
 * TelephonyManager signal path once the per-slot source reports, and strengthsReported lets
 * fillSignalStrength own the network label on API 29+. refreshSim clears both flags, and init must
 * run before release, which undoes its registrations.
 */
package app.signal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build.VERSION;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.signal.SimStateManager.SimSlot;
import app.signal.SimStateManager.SimStateListener;
import app.util.ArfcnTable;
import app.util.SimIndexUtil;
import app.util.TelephonyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressLint({"MissingPermission"})
public class CellParamCollector {

    private CellStateListener cellListener;
    private Context context;
    private DataConnectionListener dataListener;
    // Set when SimListener delivers signal strengths for the active slot; while true,
    // CellStateListener no longer calls fillSignalStrength, and only refreshSim clears it again.
    private boolean simSignalReceived;
    // Index 0 matches SIM_CARD_1 and 1 matches SIM_CARD_2 in SimListener; any other value matches
    // no slot, so per-slot events are then ignored.
    private int simIndex;
    private TelephonyManager phone;
    private SimListener simListener;
    // Scoped to the subscription of simIndex and rebuilt by refreshSim; it is assigned only on API
    // 24+ and is read by fillSignalStrength below API 29 for the network type.
    private TelephonyManager subPhone;
    // Set by fillSignalStrength on API 29+; while true, fillCellInfos neither classifies the
    // network nor writes the RSSI parsed from toString, so the CellSignalStrength list decides
    // NETWORK.
    private boolean strengthsReported;
    // Every fill method writes into this map and collect returns it; entries are overwritten,
    // never cleared, so values from earlier readings or another SIM stay until a later reading
    // replaces them.
    private HashMap params;
    private Handler handler;
    Runnable pollTask;
    private Thread pollThread;

    public CellParamCollector() {
        this.simIndex = 0;
        this.simSignalReceived = false;
        this.strengthsReported = false;
        this.params = new HashMap();
        // The no-argument Handler binds to the Looper of the constructing thread, so the collector
        // must be constructed on a thread that has one; message 29 runs refreshSim on that thread.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 23:
                        return;
                    case 29:
                        CellParamCollector.this.refreshSim();
                        break;
                }
            }
        };
        // Posts message 23 once a second from its own thread, until release interrupts it.
        this.pollTask = new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    CellParamCollector.this.postMessage(23, null);
                }
            }
        };
    }

    // Reads the "ss" value from the cell info text and converts it from ASU to dBm.
    private int parseSsRssi(String input) {
        String[] items = input.split(" ");
        for (String item : items) {
            // Only the first token starting with "ss" is used; substring(3) drops the two letters
            // and one separator, so a token ss=20 gives 2*20-113 = -73 dBm. A non-numeric value
            // throws NumberFormatException to the caller.
            if (item.trim().startsWith("ss")) {
                long asu = Long.parseLong(item.trim().substring(3));
                if (asu != Integer.MAX_VALUE) {
                    return (int) (2 * asu - 113);
                }
                break;
            }
        }
        // Reached when no token starts with "ss" or its value is Integer.MAX_VALUE.
        return Integer.MAX_VALUE;
    }

    // An exception from any getter is printed and leaves target holding only the values put before
    // it.
    private void fillCdma(CellInfoCdma info, HashMap target) {
        try {
            CellSignalStrengthCdma cellSignalStrength = info.getCellSignalStrength();
            target.put(ParamKeys.asuLevel, cellSignalStrength.getAsuLevel());
            target.put(ParamKeys.dbm, cellSignalStrength.getDbm());
            target.put(ParamKeys.evdoSnr, cellSignalStrength.getEvdoSnr());
            target.put(ParamKeys.cdmaDbm, cellSignalStrength.getCdmaDbm());
            target.put(ParamKeys.evdoDbm, cellSignalStrength.getEvdoDbm());
            target.put(ParamKeys.cdmaEcio, cellSignalStrength.getCdmaEcio());
            target.put(ParamKeys.evdoEcio, cellSignalStrength.getEvdoEcio());
            target.put(ParamKeys.cdmaLevel, cellSignalStrength.getCdmaLevel());
            target.put(ParamKeys.evdoLevel, cellSignalStrength.getEvdoLevel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillLte(CellInfoLte info, HashMap target) {
        CellIdentityLte ci = info.getCellIdentity();
        // Integer.MAX_VALUE stands in for the EARFCN below API 24, where the getter is not called.
        int earfcn = Integer.MAX_VALUE;
        if (VERSION.SDK_INT >= 24) {
            earfcn = ci.getEarfcn();
        }
        target.put(ParamKeys.earfcn, earfcn);
        target.put(ParamKeys.pci, ci.getPci());
        // Put before fillLteSignal runs, so on API 29+ the platform's own RSSI reading overwrites
        // this parsed value.
        int rssi = parseSsRssi(info.toString());
        target.put(ParamKeys.rssi, rssi);
        fillLteSignal(info.getCellSignalStrength(), target);
    }

    // Fills an NR neighbor map with NR-ARFCN, PCI and the signal values from fillNrSignalInto;
    // below API 29 target stays empty, though its only caller already requires API 29.
    @SuppressLint("NewApi")
    private void fillNr(CellInfoNr info, HashMap target) {
        if (VERSION.SDK_INT >= 29) {
            CellIdentityNr ci = (CellIdentityNr) info.getCellIdentity();
            target.put(ParamKeys.nrArfcn, ci.getNrarfcn());
            target.put(ParamKeys.nrPci, ci.getPci());
            fillNrSignalInto((CellSignalStrengthNr) info.getCellSignalStrength(), target);
        }
    }

    // Writes only on API 29+; each getter result equal to Integer.MAX_VALUE counts as unavailable
    // and leaves the existing entry untouched. RSRP and RSRQ are stored as Integer, SINR as Float.
    @SuppressLint("NewApi")
    private void fillLteSignal(CellSignalStrengthLte signal, HashMap target) {
        int rssi;
        try {
            if (VERSION.SDK_INT >= 29) {
                if (signal.getRsrp() != Integer.MAX_VALUE) {
                    target.put(ParamKeys.rsrp, signal.getRsrp());
                }
                if (signal.getRssnr() != Integer.MAX_VALUE) {
                    target.put(ParamKeys.sinr, (float) signal.getRssnr());
                }
                if (signal.getRsrq() != Integer.MAX_VALUE) {
                    target.put(ParamKeys.rsrq, signal.getRsrq());
                }
                if (signal.getRssi() != Integer.MAX_VALUE) {
                    int v = signal.getRssi();
                    // Values outside the dBm range are treated as ASU
                    if (v >= -113 && v <= -51) {
                        rssi = v;
                    } else {
                        // For example 20 becomes 2*20-113 = -73, while -75 is kept unchanged by
                        // the branch above.
                        rssi = 2 * v - 113;
                    }
                    target.put(ParamKeys.rssi, rssi);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Handles the serving NR cell and writes into params; fillNrSignalInto applies the same
    // conversions to a caller's map.
    @SuppressLint("NewApi")
    private void fillNrSignal(CellSignalStrengthNr signal) {
        int v = 0;
        try {
            if (VERSION.SDK_INT >= 29) {
                if (signal.getSsRsrp() != Integer.MAX_VALUE) {
                    // Readings outside -140..-44 are negated, so 90 becomes -90; SS-SINR below is
                    // stored unchanged as an Integer.
                    if (signal.getSsRsrp() < -140 || signal.getSsRsrp() > -44) {
                        v = -signal.getSsRsrp();
                    } else {
                        v = signal.getSsRsrp();
                    }
                    this.params.put(ParamKeys.nrRsrp, v);
                }
                if (signal.getSsSinr() != Integer.MAX_VALUE) {
                    this.params.put(ParamKeys.nrSinr, signal.getSsSinr());
                }
                if (signal.getSsRsrq() != Integer.MAX_VALUE) {
                    // Same rule for SS-RSRQ with the range -20..-3: 11 becomes -11, stored as the
                    // Float -11.0.
                    if (signal.getSsRsrq() < -20 || signal.getSsRsrq() > -3) {
                        v = -signal.getSsRsrq();
                    } else {
                        v = signal.getSsRsrq();
                    }
                    this.params.put(ParamKeys.nrRsrq, (float) v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    private void fillNrSignalInto(CellSignalStrengthNr signal, HashMap target) {
        try {
            if (VERSION.SDK_INT >= 29) {
                if (signal.getSsRsrp() != Integer.MAX_VALUE) {
                    int v = 0;
                    if (signal.getSsRsrp() < -140 || signal.getSsRsrp() > -44) {
                        v = -signal.getSsRsrp();
                    } else {
                        v = signal.getSsRsrp();
                    }
                    target.put(ParamKeys.nrRsrp, v);
                }
                if (signal.getSsSinr() != Integer.MAX_VALUE) {
                    target.put(ParamKeys.nrSinr, signal.getSsSinr());
                }
                if (signal.getSsRsrq() != Integer.MAX_VALUE) {
                    int v2 = 0;
                    if (signal.getSsRsrq() < -20 || signal.getSsRsrq() > -3) {
                        v2 = -signal.getSsRsrq();
                    } else {
                        v2 = signal.getSsRsrq();
                    }
                    target.put(ParamKeys.nrRsrq, (float) v2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads LTE values through hidden SignalStrength getters on older platforms.
    private void fillLegacySignal(SignalStrength signal) {
        try {
            // RSRP is stored as a Float and SINR is scaled by 0.1, so a raw 125 becomes 12.5; RSRQ
            // stays an Integer.
            this.params.put(ParamKeys.rsrp, Float.valueOf((float) ((Integer) signal.getClass().getMethod("getLteRsrp", new Class[0]).invoke(signal, new Object[0])).intValue()));
            this.params.put(ParamKeys.sinr, Float.valueOf(((float) ((Integer) signal.getClass().getMethod("getLteRssnr", new Class[0]).invoke(signal, new Object[0])).intValue()) * 0.1f));
            this.params.put(ParamKeys.rsrq, (Integer) signal.getClass().getMethod("getLteRsrq", new Class[0]).invoke(signal, new Object[0]));
            // The 4G label is written only after all three getters succeed; a failing lookup skips
            // the rest of the puts.
            this.params.put(ParamKeys.network, "4G");
            this.params.put(ParamKeys.networkValue, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Walks one cell-info list and rebuilds the serving-cell and neighbor entries. Unregistered
    // LTE and NR cells become neighbor maps; the first CDMA cell is stored whole under CDMA and
    // later ones as CDMA neighbors. GSM, WCDMA and other types are not handled on any API level.
    private void fillCellInfos(List cellInfos) {
        try {
            List lteNeighbors = new ArrayList();
            List nrNeighbors = new ArrayList();
            List cdmaNeighbors = new ArrayList();
            Iterator it = cellInfos.iterator();
            boolean is5G = false;
            boolean is4G = false;
            boolean isCdma = false;
            // Becomes true at the first registered NR cell; until then each NR cell writes its
            // ARFCN, PCI, frequency and band into params, and afterwards NR cells go only to the
            // neighbor list.
            boolean is5GNSA = false;
            boolean cellLocated = false;
            while (it.hasNext()) {
                CellInfo info = (CellInfo) it.next();
                if (info instanceof CellInfoLte) {
                    int earfcn;
                    double freqDl;
                    HashMap target;
                    CellInfoLte lte = (CellInfoLte) info;
                    if (!lte.isRegistered()) {
                        target = new HashMap();
                        fillLte(lte, target);
                        lteNeighbors.add(target);
                    } else if (VERSION.SDK_INT < 28 || TelephonyUtil.getNetworkOperator(this.context, this.simIndex).equals(lte.getCellIdentity().getMobileNetworkOperator())) {
                        CellIdentityLte ci = lte.getCellIdentity();
                        earfcn = Integer.MAX_VALUE;
                        if (VERSION.SDK_INT >= 24) {
                            earfcn = ci.getEarfcn();
                        }
                        this.params.put(ParamKeys.earfcn, earfcn);
                        this.params.put(ParamKeys.pci, ci.getPci());
                        // Frequency and band come from ArfcnTable lookups on the EARFCN, which is
                        // Integer.MAX_VALUE below API 24.
                        freqDl = ArfcnTable.lteFrequencyOf(earfcn);
                        this.params.put(ParamKeys.freqDl, freqDl);
                        int band = ArfcnTable.lteBandOf(earfcn);
                        this.params.put(ParamKeys.band, band);
                        if (VERSION.SDK_INT >= 28) {
                            String mccString = ci.getMccString();
                            String mncString = ci.getMncString();
                            // These replace the MCC and MNC that fillOperator derived from the
                            // operator string at init.
                            this.params.put(ParamKeys.mcc, mccString);
                            this.params.put(ParamKeys.mnc, mncString);
                        }
                        fillLteSignal(lte.getCellSignalStrength(), this.params);
                        // While fillSignalStrength owns the network label, this cell neither sets
                        // the parsed RSSI nor counts toward 4G.
                        if (!this.strengthsReported) {
                            int rssi = parseSsRssi(lte.toString());
                            this.params.put(ParamKeys.rssi, rssi);
                            is4G = true;
                            cellLocated = true;
                        }
                    } else {
                        continue;
                    }
                } else if (info instanceof CellInfoCdma) {
                    CellInfoCdma cell = (CellInfoCdma) info;
                    HashMap cdmaCell = new HashMap();
                    fillCdma(cell, cdmaCell);
                    // Only the first CDMA cell in the list fills the CDMA entry; each later one is
                    // kept as a neighbor.
                    if (!isCdma) {
                        this.params.put(ParamKeys.cdma, cdmaCell);
                        isCdma = true;
                    } else {
                        cdmaNeighbors.add(cdmaCell);
                    }
                } else if (VERSION.SDK_INT >= 29) {
                    if (info instanceof CellInfoNr) {
                        CellInfoNr cellInfoNr = (CellInfoNr) info;
                        HashMap nrCell;
                        if (is5GNSA) {
                            nrCell = new HashMap();
                            fillNr(cellInfoNr, nrCell);
                        } else {
                            CellIdentityNr ci = (CellIdentityNr) cellInfoNr.getCellIdentity();
                            this.params.put(ParamKeys.nrArfcn, ci.getNrarfcn());
                            this.params.put(ParamKeys.nrPci, ci.getPci());
                            this.params.put(ParamKeys.nrFreqDl, ArfcnTable.nrFrequencyOf(ci.getNrarfcn()));
                            this.params.put(ParamKeys.nrBand, ArfcnTable.nrBandOf(ci.getNrarfcn()));
                            // Set for unregistered NR cells too, so a list whose only located cell
                            // is an unregistered NR cell is labelled 5G/SA.
                            if (!this.strengthsReported) {
                                is5G = true;
                                cellLocated = true;
                            }
                            if (cellInfoNr.isRegistered()) {
                                fillNrSignal((CellSignalStrengthNr) cellInfoNr.getCellSignalStrength());
                                // The registered NR cell's signal goes into params and it is not
                                // added to the neighbor list.
                                is5GNSA = true;
                                continue;
                            } else {
                                nrCell = new HashMap();
                                fillNr(cellInfoNr, nrCell);
                            }
                        }
                        nrNeighbors.add(nrCell);
                    } else {
                        continue;
                    }
                }
            }
            // Example: a registered LTE cell plus an NR cell gives 5G/NSA with 4, NR alone 5G/SA
            // with 5, LTE alone 4G with 3, and a list with neither, such as CDMA only, gives "-"
            // with 0.
            if (!this.strengthsReported) {
                if (is5G) {
                    if (is4G) {
                        this.params.put(ParamKeys.network, "5G/NSA");
                        this.params.put(ParamKeys.networkValue, 4);
                    } else {
                        this.params.put(ParamKeys.network, "5G/SA");
                        this.params.put(ParamKeys.networkValue, 5);
                    }
                } else if (is4G) {
                    this.params.put(ParamKeys.network, "4G");
                    this.params.put(ParamKeys.networkValue, 3);
                }
                if (!cellLocated) {
                    this.params.put(ParamKeys.network, "-");
                    this.params.put(ParamKeys.networkValue, 0);
                }
            }
            // The lists are replaced on each call rather than merged; an exception earlier in the
            // walk skips these puts, so the previous lists stay.
            this.params.put(ParamKeys.neighbor, lteNeighbors);
            this.params.put(ParamKeys.nrNeighbor, nrNeighbors);
            this.params.put(ParamKeys.cNeighbor, cdmaNeighbors);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // On API 29+ classifies the network from the platform's per-technology strength list and sets
    // strengthsReported, which takes the label over from fillCellInfos. Below API 29 only LTE is
    // read, through fillLegacySignal; any other network type resets the label to "-".
    @SuppressLint("NewApi")
    private void fillSignalStrength(SignalStrength signal) {
        HashMap map;
        String key;
        Integer networkValue;
        try {
            if (VERSION.SDK_INT >= 29) {
                this.strengthsReported = true;
                List strengths = signal.getCellSignalStrengths();
                Log.e("ParamsUtil", "strengths: " + strengths);
                boolean is5G = false;
                boolean is4G = false;
                boolean cellLocated = false;
                // LTE and NR write their readings and are resolved after the loop; WCDMA, TD-SCDMA
                // and GSM choose a 3G or 2G label through map, key and networkValue and fall to
                // the shared put, while other types such as CDMA are skipped.
                for (int i = 0; i < strengths.size(); i++) {
                    CellSignalStrength cellStrength = (CellSignalStrength) strengths.get(i);
                    if (cellStrength instanceof CellSignalStrengthLte) {
                        fillLteSignal((CellSignalStrengthLte) cellStrength, this.params);
                        is4G = true;
                        cellLocated = true;
                        continue;
                    } else if (cellStrength instanceof CellSignalStrengthNr) {
                        fillNrSignal((CellSignalStrengthNr) cellStrength);
                        is5G = true;
                        cellLocated = true;
                        continue;
                    } else if (cellStrength instanceof CellSignalStrengthWcdma) {
                        this.params.put(ParamKeys.network, "3G");
                        map = this.params;
                        key = ParamKeys.networkValue;
                        networkValue = Integer.valueOf(2);
                    } else if (cellStrength instanceof CellSignalStrengthTdscdma) {
                        this.params.put(ParamKeys.network, "3G");
                        map = this.params;
                        key = ParamKeys.networkValue;
                        networkValue = Integer.valueOf(2);
                    } else if (cellStrength instanceof CellSignalStrengthGsm) {
                        this.params.put(ParamKeys.network, "2G");
                        map = this.params;
                        key = ParamKeys.networkValue;
                        networkValue = Integer.valueOf(1);
                    } else {
                        continue;
                    }
                    map.put(key, networkValue);
                    cellLocated = true;
                }
                // 4G and 5G override any 3G or 2G label set in the loop: GSM plus LTE ends as 4G
                // with 3, and LTE plus NR as 5G/NSA with 4.
                if (is5G) {
                    if (is4G) {
                        this.params.put(ParamKeys.network, "5G/NSA");
                        map = this.params;
                        key = ParamKeys.networkValue;
                        networkValue = Integer.valueOf(4);
                    } else {
                        this.params.put(ParamKeys.network, "5G/SA");
                        map = this.params;
                        key = ParamKeys.networkValue;
                        networkValue = Integer.valueOf(5);
                    }
                    map.put(key, networkValue);
                } else if (is4G) {
                    this.params.put(ParamKeys.network, "4G");
                    map = this.params;
                    key = ParamKeys.networkValue;
                    networkValue = Integer.valueOf(3);
                    map.put(key, networkValue);
                }
                // A 2G or 3G label from the loop also counts as located, so it is kept; only an
                // empty or unrecognised list reaches the "-" reset.
                if (cellLocated) {
                    return;
                }
                this.params.put(ParamKeys.network, "-");
                map = this.params;
                key = ParamKeys.networkValue;
                networkValue = Integer.valueOf(0);
            } else if (this.subPhone.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                fillLegacySignal(signal);
                return;
            } else {
                this.params.put(ParamKeys.network, "-");
                map = this.params;
                key = ParamKeys.networkValue;
                networkValue = Integer.valueOf(0);
            }
            // One put shared by the fall-through branches above, each of which chose map, key and
            // networkValue.
            map.put(key, networkValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Clearing both flags lets the TelephonyManager signal path and the network classification in
    // fillCellInfos resume until the per-slot and per-technology sources report again. Existing
    // params entries are kept; only SIMINDEX is rewritten here.
    private void refreshSim() {
        try {
            this.simSignalReceived = false;
            this.strengthsReported = false;
            this.simIndex = SimIndexUtil.getSimIndex(this.context);
            if (VERSION.SDK_INT >= 24) {
                this.subPhone = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(SimIndexUtil.getSubscriptionId(this.context, this.simIndex));
            }
            this.params.put(ParamKeys.simIndex, Integer.valueOf(this.simIndex));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("ParamsUtil", "simIdx: " + this.simIndex);
    }

    // Splits the operator code into its first three characters as MCC and the rest as MNC, e.g.
    // "12345" into "123" and "45". A null code, or one of four characters or fewer, leaves MCC and
    // MNC unset.
    private void fillOperator() {
        String plmn = TelephonyUtil.getNetworkOperator(this.context, this.simIndex);
        Log.e("ParamsUtil", "networkOperator: " + plmn);
        if (plmn != null) {
            try {
                if (plmn.length() > 4) {
                    String mcc = plmn.substring(0, 3);
                    String mnc = plmn.substring(3);
                    this.params.put(ParamKeys.mcc, mcc);
                    this.params.put(ParamKeys.mnc, mnc);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Hands out the live params map itself, so later callbacks keep changing what the caller
    // holds.
    public HashMap collect() {
        Log.e("ParamsUtil", "TSGetParam: " + this.params);
        return this.params;
    }

    // Delivery happens on the handler's looper thread whatever thread calls this; the poll thread
    // uses it every second.
    public void postMessage(int what, Object object) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = object;
        this.handler.sendMessage(msg);
    }

    // The order matters: context is needed by every step below, and simIndex must be read before
    // subPhone is created for its subscription and before fillOperator looks up the operator. The
    // poll thread starts last, after all listeners are registered.
    public void init(Context cx) {
        this.context = cx;
        this.simListener = new SimListener();
        this.simIndex = SimIndexUtil.getSimIndex(this.context);
        SimStateManager.getInstance(this.context).addListener(this.simListener);
        this.cellListener = new CellStateListener();
        this.phone = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // This listener's other callbacks get no events from this registration.
        this.phone.listen(this.cellListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        this.dataListener = new DataConnectionListener();
        // Any non-negative state triggers refreshSim.
        this.phone.listen(this.dataListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        if (VERSION.SDK_INT >= 24) {
            this.subPhone = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(SimIndexUtil.getSubscriptionId(this.context, this.simIndex));
        }
        fillOperator();
        this.pollThread = new Thread(this.pollTask);
        this.pollThread.start();
    }

    public void release() {
        // Detaches from SimStateManager and releases it, unregisters both TelephonyManager
        // listeners and ends the poll thread.
        this.phone.listen(this.cellListener, PhoneStateListener.LISTEN_NONE);
        this.phone.listen(this.dataListener, PhoneStateListener.LISTEN_NONE);
        this.pollThread.interrupt();
        SimStateManager.getInstance(this.context).removeListener(this.simListener);
        SimStateManager.getInstance(this.context).release();
        Log.e("ParamsUtil", "TSUninit");
    }

    // Each strength update is applied only while SimListener has not reported for the active slot
    // since the last refreshSim.
    private class CellStateListener extends PhoneStateListener {
        private CellStateListener() {
        }

        public void onSignalStrengthsChanged(SignalStrength signal) {
            if (!CellParamCollector.this.simSignalReceived) {
                CellParamCollector.this.fillSignalStrength(signal);
            }
            super.onSignalStrengthsChanged(signal);
        }

        @SuppressLint({"MissingPermission"})
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            super.onCellInfoChanged(cellInfo);
            CellParamCollector.this.fillCellInfos(cellInfo);
        }

        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
            Log.e("ParamsUtil", "onDataConnectionStateChanged: " + state);
            if (state >= 0) {
                CellParamCollector.this.refreshSim();
            }
        }

        public void onActiveDataSubscriptionIdChanged(int subId) {
            super.onActiveDataSubscriptionIdChanged(subId);
            Log.e("ParamsUtil", "onActiveDataSubscriptionIdChanged: " + subId);
        }

        public void onUserMobileDataStateChanged(boolean enabled) {
            super.onUserMobileDataStateChanged(enabled);
            Log.e("ParamsUtil", "onUserMobileDataStateChanged: " + enabled);
        }

        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
        }
    }

    private class DataConnectionListener extends PhoneStateListener {
        private DataConnectionListener() {
        }

        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
            Log.e("ParamsUtil", "onDataConnectionStateChanged: " + state);
            if (state >= 0) {
                CellParamCollector.this.refreshSim();
            }
        }

        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
        }
    }

    // Forwards SimStateManager events only for the slot matching simIndex, and refreshes the SIM
    // on any SIM presence change.
    private class SimListener implements SimStateListener {
        private SimListener() {
        }

        @Override
        public void onSignalStrengthsChanged(SimSlot slot, SignalStrength ss) {
            if (CellParamCollector.this.simIndex == 0 && slot == SimSlot.SIM_CARD_1) {
                // Set before filling so that CellStateListener ignores later strength updates
                // until refreshSim clears the flag.
                CellParamCollector.this.simSignalReceived = true;
                CellParamCollector.this.fillSignalStrength(ss);
            }
            if (CellParamCollector.this.simIndex == 1 && slot == SimSlot.SIM_CARD_2) {
                CellParamCollector.this.simSignalReceived = true;
                CellParamCollector.this.fillSignalStrength(ss);
            }
        }

        @Override
        public void onCellInfoChanged(SimSlot slot, List<CellInfo> cellInfos) {
            if (CellParamCollector.this.simIndex == 0 && slot == SimSlot.SIM_CARD_1) {
                // This is the only path by which cell-info lists reach fillCellInfos, since
                // CellStateListener is not registered for cell info.
                CellParamCollector.this.fillCellInfos(cellInfos);
            }
            if (CellParamCollector.this.simIndex == 1 && slot == SimSlot.SIM_CARD_2) {
                CellParamCollector.this.fillCellInfos(cellInfos);
            }
        }

        @Override
        public void onSimStateChanged(boolean sim1, boolean sim2) {
            Log.e("ParamsUtil", "isSim1Exist: " + sim1);
            Log.e("ParamsUtil", "isSim2Exist: " + sim2);
            // Runs whichever slot changed, also resetting both source flags.
            CellParamCollector.this.refreshSim();
        }
    }
}
