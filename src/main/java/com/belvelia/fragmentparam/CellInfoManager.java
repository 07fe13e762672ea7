/*
 * Reads one map of cell parameters per update() from a CellParamCollector and turns it into
 * CellRecord and ServingCellParams objects that the list adapters read through the getters. In
 * update(), the serving LTE record feeds two histories, and the NR serving record feeds two more
 * only when the network value is 4 or 5. Then the CDMA parameters and both neighbour lists are
 * rebuilt, and message 112 tells the handler that the state is ready. The getters return the live
 * lists, which are cleared and refilled in place, so anyone holding a list sees each later update.
 * release() frees the collector.
 */
package com.belvelia.fragmentparam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import app.base.util.AppLog;
import app.base.util.ScreenUtils;
import app.signal.CellParamCollector;
import app.signal.ParamKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Turns collector snapshots into records for the adapters. It keeps the latest LTE and NR
 * serving records, histories of at most five entries with the newest at index 0, and up to eight
 * LTE and eight NR cells.
 */
public class CellInfoManager {

    private final String tag = CellInfoManager.class.getSimpleName();
    /**
     * Receives message 112 after each update; it must be non-null before update() is called,
     * because the message is obtained from it directly.
     */
    private Handler handler = null;
    /**
     * Created and initialised with the context in the constructor, and released by release().
     */
    private CellParamCollector cellDataSource = null;

    /**
     * Replaced only by a non-null record, and it starts as an empty CellRecord, so
     * getLatestServing never returns null; latestNr follows the same rule.
     */
    private CellRecord latestServing = null;
    private CellRecord latestNr = null;
    /**
     * Stays null until a snapshot carries the cdma key; a later snapshot without that key keeps
     * the previous value.
     */
    private ServingCellParams servingParams = null;
    /**
     * Neighbour lists are cleared and rebuilt on each update, with at most eight entries each.
     */
    private List<CellRecord> lteCells = null;
    private List<CellRecord> nrCells = null;
    /**
     * Histories keep the newest entry at index 0 and hold at most five entries; the same
     * CellRecord object can sit in both the serving history and the per-cell history of its kind.
     */
    private List<CellRecord> servingHistory = null;
    private List<CellRecord> lteHistory = null;
    private List<CellRecord> nrServingHistory = null;
    private List<CellRecord> nrHistory = null;

    /**
     * Gives every record and list an empty value, so the getters can be used before the first
     * update().
     */
    public CellInfoManager(Context ctx, Handler h){
        handler = h;
        cellDataSource = new CellParamCollector();
        cellDataSource.init(ctx);

        latestServing = new CellRecord();
        latestNr = new CellRecord();
        lteCells = new ArrayList<CellRecord>();
        nrCells = new ArrayList<CellRecord>();
        servingHistory = new ArrayList<CellRecord>();
        lteHistory = new ArrayList<CellRecord>();
        nrServingHistory = new ArrayList<CellRecord>();
        nrHistory = new ArrayList<CellRecord>();
    }

    // Collects one snapshot of cell parameters and notifies the handler with message 112.
    @SuppressLint("MissingPermission")
    public void update(){
        // Values are read only through getStringValue and getIntValue, which turn a missing key, a
        // null value or Integer.MAX_VALUE into "" or -1.
        HashMap map = cellDataSource.collect();
        AppLog.log(tag, "--map:" + map);
        int networkType = getIntValue(map, ParamKeys.networkValue);
        // The serving record is handled before the network check, and it is appended whenever the
        // map is non-null, even when every field came back empty.
        handleServing(map);
        // The NR serving and NR histories change only when the network value is 4 or 5. For any
        // other value, including -1 when it is missing, they and latestNr keep their
        // previous contents.
        if(networkType == 4||networkType==5){
            handleNr(map);
        }
        // The CDMA parameters and neighbour lists are rebuilt after the histories, and all of it
        // finishes before the message below, so a handler reading the getters sees one snapshot.
        parseServingParams(map);
        parseLteCells(map);
        parseNrCells(map);
        handler.obtainMessage(112).sendToTarget();
    }

    private void handleServing(HashMap map){
        CellRecord rec = parseLteCell(map);
        if(rec != null){
            // Both appends receive the same object, so a timestamp written by one is also what the
            // other list shows.
            appendServingHistory(rec);
            appendLteHistory(rec);
            latestServing = rec;
        }
    }

    /**
     * Adds rec at the head unless it equals the current head in all seven compared fields; time is
     * not compared. These equals calls rely on getStringValue never returning null.
     */
    private void appendServingHistory(CellRecord rec){
        if(servingHistory.size() == 0){
            // The first entry is always taken and gets the current time formatted by
            // ScreenUtils.timeFormat.
            rec.time = ScreenUtils.timeFormat.format(Long.valueOf(System.currentTimeMillis()));
            servingHistory.add(rec);
        }else{
            CellRecord last = servingHistory.get(0);
            if(last.earfcn.equals(rec.earfcn) && last.pci.equals(rec.pci)
                    && last.rssi.equals(rec.rssi) &&
                    last.rsrp.equals(rec.rsrp) && last.rsrq.equals(rec.rsrq)
                    && last.sinr.equals(rec.sinr) && last.band.equals(rec.band) ){
                // unchanged since the last entry
                return;
            }else{
                rec.time = ScreenUtils.timeFormat.format(Long.valueOf(System.currentTimeMillis()));
                servingHistory.add(0, rec);
                // With five entries, a changed record makes six, and dropping the last leaves the
                // new head plus the four newest before it.
                if(servingHistory.size() > 5)
                    servingHistory.remove(servingHistory.size() - 1);
            }
        }
    }

    /**
     * A null map yields no record, leaving latestNr and both histories unchanged.
     */
    private void handleNr(HashMap map){
        CellRecord rec = parseNrCell(map);
        // only records that carry at least one value are kept
        if(rec != null &&
                (!"".equals(rec.earfcn) || !"".equals(rec.pci)
                        || !"".equals(rec.rssi) ||
                        !"".equals(rec.nrRsrp) || !"".equals(rec.nrRsrq)
                        || !"".equals(rec.nrSinr) || !"".equals(rec.band))){
            // Both NR histories get the same object, as on the LTE side.
            appendNrServingHistory(rec);
            appendNrHistory(rec);
            latestNr = rec;
        }
    }

    /**
     * Same rule as the serving history, but on the NR fields: a record matching the head in
     * earfcn, pci, rssi, nrRsrp, nrRsrq, nrSinr and band is ignored; otherwise it is timestamped
     * and pushed, and a sixth entry is dropped.
     */
    private void appendNrServingHistory(CellRecord rec){

        if(nrServingHistory.size() == 0){
            rec.time = ScreenUtils.timeFormat.format(Long.valueOf(System.currentTimeMillis()));
            nrServingHistory.add(rec);
        }else{
            CellRecord last = nrServingHistory.get(0);
            if(last.earfcn.equals(rec.earfcn) && last.pci.equals(rec.pci)
                    && last.rssi.equals(rec.rssi) &&
                    last.nrRsrp.equals(rec.nrRsrp) && last.nrRsrq.equals(rec.nrRsrq)
                    && last.nrSinr.equals(rec.nrSinr) && last.band.equals(rec.band)){
                // unchanged since the last entry
            }else{
                rec.time = ScreenUtils.timeFormat.format(Long.valueOf(System.currentTimeMillis()));
                nrServingHistory.add(0, rec);
                if(nrServingHistory.size() > 5)
                    nrServingHistory.remove(nrServingHistory.size() - 1);
            }
        }
    }

    /**
     * Keeps one entry per run of the same cell, keyed by earfcn and pci: while the cell stays the
     * same, only a change in nrRsrp swaps in the new, re-timestamped record, and the size does not
     * change. Only the head is compared, so cells A, B, A give three entries [A, B, A].
     */
    private void appendNrHistory(CellRecord rec){

        if(nrHistory.size() == 0){
            rec.time = ScreenUtils.timeFormat.format(Long.valueOf(System.currentTimeMillis()));
            nrHistory.add(rec);
        }else{
            CellRecord last = nrHistory.get(0);
            if(last.earfcn.equals(rec.earfcn) && last.pci.equals(rec.pci)){
                // same cell: replace the head entry only when the level changed
                if(last.nrRsrp.equals(rec.nrRsrp)){
                    // unchanged
                }else{
                    rec.time = ScreenUtils.timeFormat.format(Long.valueOf(System.currentTimeMillis()));
                    // Removing and then inserting at 0 replaces the head without moving the rest.
                    nrHistory.remove(0);
                    nrHistory.add(0, rec);
                }

            }else{
                rec.time = ScreenUtils.timeFormat.format(Long.valueOf(System.currentTimeMillis()));
                nrHistory.add(0, rec);
                if(nrHistory.size() > 5)
                    nrHistory.remove(nrHistory.size() - 1);
            }
        }
    }

    /**
     * Same per-cell rule as appendNrHistory, with rsrp as the level: A at -90 then A at -95 leaves
     * one entry for A at -95, and B afterwards gives [B, A].
     */
    private void appendLteHistory(CellRecord rec){
        if(lteHistory.size() == 0){
            rec.time = ScreenUtils.timeFormat.format(Long.valueOf(System.currentTimeMillis()));
            lteHistory.add(rec);
        }else{
            CellRecord last = lteHistory.get(0);
            if(last.earfcn.equals(rec.earfcn) && last.pci.equals(rec.pci)){
                // same cell: replace the head entry only when the level changed
                if(last.rsrp.equals(rec.rsrp)){
                    // unchanged
                }else{
                    rec.time = ScreenUtils.timeFormat.format(Long.valueOf(System.currentTimeMillis()));
                    lteHistory.remove(0);
                    lteHistory.add(0, rec);
                }

            }else{
                rec.time = ScreenUtils.timeFormat.format(Long.valueOf(System.currentTimeMillis()));
                lteHistory.add(0, rec);
                if(lteHistory.size() > 5)
                    lteHistory.remove(lteHistory.size() - 1);
            }
        }
    }

    /**
     * A null map leaves the previous list; a map without the key, or with an empty list, leaves it
     * empty.
     */
    private void parseLteCells(HashMap map){
        if(map != null){
            lteCells.clear();
            if(map.containsKey(ParamKeys.neighbor)){
                // Each element is cast to a map and parsed as one LTE cell.
                ArrayList ll = (ArrayList)map.get(ParamKeys.neighbor);
                if(ll != null && ll.size() > 0){
                    Iterator iterator = ll.iterator();
                    while(iterator.hasNext()){
                        HashMap map2 = (HashMap)iterator.next();
                        CellRecord rec = parseLteCell(map2);
                        if(rec != null) {
                            // Entries past the eighth are still parsed but are not kept, and the
                            // loop runs to the end.
                            if (lteCells.size() < 8)
                                lteCells.add(rec);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as parseLteCells, for the NR neighbour list, with each entry read by parseNrCell.
     */
    private void parseNrCells(HashMap map){
        if(map != null){
            nrCells.clear();
            if(map.containsKey(ParamKeys.nrNeighbor)){
                ArrayList ll = (ArrayList)map.get(ParamKeys.nrNeighbor);
                if(ll != null && ll.size() > 0){
                    Iterator iterator = ll.iterator();
                    while(iterator.hasNext()){
                        HashMap map2 = (HashMap)iterator.next();
                        CellRecord rec = parseNrCell(map2);
                        if(rec != null) {
                            if (nrCells.size() < 8)
                                nrCells.add(rec);
                        }
                    }
                }
            }
        }
    }

    private void parseServingParams(HashMap map){
        if(map != null) {
            if (map.containsKey(ParamKeys.cdma)) {
                HashMap map2 = (HashMap) map.get(ParamKeys.cdma);

                // A fresh object is built on each snapshot, so fields never carry over from an
                // earlier one.
                ServingCellParams ent = new ServingCellParams();
                // the asu level is read but not kept
                getStringValue(map2, ParamKeys.asuLevel);
                // Each CDMA value follows the same missing and unavailable rules as the cell
                // fields, ending as "" rather than null.
                ent.dbm = getStringValue(map2, ParamKeys.dbm);
                ent.evdoSnr = getStringValue(map2, ParamKeys.evdoSnr);

                ent.cdmaDbm = getStringValue(map2, ParamKeys.cdmaDbm);
                ent.evdoDbm = getStringValue(map2, ParamKeys.evdoDbm);
                ent.cdmaEcio = getStringValue(map2, ParamKeys.cdmaEcio);
                ent.evdoEcio = getStringValue(map2, ParamKeys.evdoEcio);

                // the cdma and evdo levels are read but not kept
                getStringValue(map2, ParamKeys.cdmaLevel);
                getStringValue(map2, ParamKeys.evdoLevel);

                servingParams = ent;
            }
        }
    }

    /**
     * Returns null only for a null map; otherwise every field it sets is a string.
     */
    private CellRecord parseLteCell(HashMap map){
        CellRecord ent = null;
        if(map != null){
            ent = new CellRecord();
            ent.mcc = getStringValue(map, ParamKeys.mcc);
            ent.mnc = getStringValue(map, ParamKeys.mnc);
            ent.rsrp = getStringValue(map, ParamKeys.rsrp);
            ent.sinr = getStringValue(map, ParamKeys.sinr);

            ent.band = getStringValue(map, ParamKeys.band);
            ent.earfcn = getStringValue(map, ParamKeys.earfcn);
            ent.pci = getStringValue(map, ParamKeys.pci);
            ent.rsrq = getStringValue(map, ParamKeys.rsrq);
            ent.rssi = getStringValue(map, ParamKeys.rssi);
            ent.frequency = getStringValue(map, ParamKeys.freqDl);
        }
        return ent;
    }

    /**
     * Puts the NR arfcn, pci and band into the same earfcn, pci and band fields that LTE records
     * use, so history comparisons and adapters read them by one name; the levels go to the
     * nr-prefixed fields.
     */
    private CellRecord parseNrCell(HashMap map){
        CellRecord ent = null;
        if(map != null){
            ent = new CellRecord();
            ent.mcc = getStringValue(map, ParamKeys.mcc);
            ent.mnc = getStringValue(map, ParamKeys.mnc);
            ent.nrRsrp = getStringValue(map, ParamKeys.nrRsrp);
            ent.nrRsrq = getStringValue(map, ParamKeys.nrRsrq);

            ent.nrSinr = getStringValue(map, ParamKeys.nrSinr);
            ent.band = getStringValue(map, ParamKeys.nrBand);
            ent.earfcn = getStringValue(map, ParamKeys.nrArfcn);
            ent.pci = getStringValue(map, ParamKeys.nrPci);
            ent.frequency = getStringValue(map, ParamKeys.nrFreqDl);
        }
        return ent;
    }

    /**
     * Getters hand out the internal objects themselves, so the lists returned here change on later
     * update() calls.
     */
    public ServingCellParams getServingParams() {
        return servingParams;
    }

    public List<CellRecord> getServingHistory() {
        return servingHistory;
    }

    public List<CellRecord> getLteHistory() {
        return lteHistory;
    }

    public List<CellRecord> getLteCells() {
        return lteCells;
    }

    public List<CellRecord> getNrServingHistory() {
        return nrServingHistory;
    }

    public List<CellRecord> getNrHistory() {
        return nrHistory;
    }

    public List<CellRecord> getNrCells() {
        return nrCells;
    }

    public CellRecord getLatestServing() {
        return latestServing;
    }

    public CellRecord getLatestNr() {
        return latestNr;
    }


    // Integer.MAX_VALUE marks a value that is not available
    private String getStringValue(HashMap map, String key){
        // Returns "" for a missing key, a null value, or text that is exactly the digits of
        // Integer.MAX_VALUE; anything else is parsed as a float and formatted by
        // ScreenUtils.formatValue, so non-numeric text throws NumberFormatException.
        String str = "";
        if(map.containsKey(key)){
            Object obj = map.get(key);
            if(obj != null && !"2147483647".equals(map.get(key).toString())){
                str = ScreenUtils.formatValue(Float.parseFloat(obj.toString()));
            }
        }
        return str;
    }

    /**
     * Returns -1 for a missing key, a null value or Integer.MAX_VALUE; 2147483647 parses to the
     * same float as Integer.MAX_VALUE. The result comes from Integer.parseInt, so the text must be
     * a plain integer: "5" gives 5, while "5.0" throws NumberFormatException.
     */
    private int getIntValue(HashMap map, String key){
        int i = -1;
        if(map.containsKey(key)){
            if(map.get(key) != null && Float.parseFloat(map.get(key).toString()) != Integer.MAX_VALUE)
                i = Integer.parseInt(map.get(key).toString());
        }
        return i;
    }

    /**
     * Frees only the collector; the lists and records stay readable afterwards.
     */
    public void release(){
        AppLog.log(tag, "--release env--");
        if(cellDataSource != null)
            cellDataSource.release();
    }

}
