/*
 * Names the string keys under which CellParamCollector stores each reading, so consumers of
 * collect() look values up by these strings. The fields are non-final statics read at each put, so
 * reassigning one changes the key only for later writes.
 */
package app.signal;

public class ParamKeys {
    /**
     * These keys, with asuLevel and dbm, appear only inside the per-cell CDMA maps built by
     * fillCdma.
     */
    public static String evdoSnr = "EvdoSnr";
    public static String cdmaDbm = "CdmaDbm";
    public static String evdoDbm = "EvdoDbm";
    public static String cdmaEcio = "CdmaEcio";
    public static String evdoEcio = "EvdoEcio";
    public static String cdmaLevel = "CdmaLevel";
    public static String evdoLevel = "EvdoLevel";
    public static String simIndex = "SIMINDEX";
    public static String network = "NETWORK";
    public static String networkValue = "NETWORKVALUE";
    public static String mcc = "MCC";
    public static String mnc = "MNC";
    /**
     * NEIGHBOR, NR_NEIGHBOR and C_NEIGHBOR each hold a list of per-cell maps, while CDMA holds a
     * single map.
     */
    public static String neighbor = "NEIGHBOR";
    public static String nrNeighbor = "NR_NEIGHBOR";
    public static String cdma = "CDMA";
    public static String cNeighbor = "C_NEIGHBOR";
    /**
     * RSRP is an Integer when filled from CellSignalStrengthLte but a Float from fillLegacySignal;
     * SINR is a Float either way.
     */
    public static String rsrp = "RSRP";
    public static String sinr = "SINR";
    public static String band = "BAND";
    public static String earfcn = "EARFCN";
    public static String pci = "PCI";
    public static String freqDl = "FREQDL";
    public static String rsrq = "RSRQ";
    public static String rssi = "RSSI";
    public static String nrRsrp = "NR_RSRP";
    public static String nrSinr = "NR_SINR";
    public static String nrBand = "NR_BAND";
    public static String nrArfcn = "NR_ARFCN";
    public static String nrPci = "NR_PCI";
    public static String nrFreqDl = "NR_FREQDL";
    public static String nrRsrq = "NR_RSRQ";
    public static String asuLevel = "AsuLevel";
    public static String dbm = "Dbm";
}
