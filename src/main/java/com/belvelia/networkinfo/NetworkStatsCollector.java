/*
 * Collects today's per-app network traffic from NetworkStatsManager, split into WiFi and mobile
 * receive and send bytes, and keeps it sorted for display. collectUsage queries both networks from
 * local midnight, sums the buckets per uid and attaches app labels; refreshUsage then subtracts a
 * saved reset baseline when the reset happened today, and recalculateTotals rebuilds the sorted
 * list and the grand totals. saveUsage stores the reset time and a baseline snapshot through
 * ResetPrefs, and the constructor reloads them when the stored time is later than today's
 * midnight. usageByUid, sortedUsage and totalUsage are rebuilt on each refresh.
 */
package com.belvelia.networkinfo;

import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkStatsCollector {
	/**
	 * Sort-mode ids; FragmentNetInfo uses them as keys for its column headers, and shouldPrecede
	 * maps each one to a NetUsage field.
	 */
	public static final int SortMode_AllTotal = 0;
	public static final int SortMode_WifiTotal = 2;
	public static final int SortMode_WifiRx = 6;
	public static final int SortMode_WifiTx = 7;
	
	public static final int SortMode_MobileTotal = 1;
	public static final int SortMode_MobileRx = 4;
	public static final int SortMode_MobileTx = 5;
	
	private Context context = null;
	private NetworkStatsManager statsManager = null;
	private int sortMode = SortMode_MobileRx;
	private long lastResetTime = 0;
	/**
	 * uid to AppInfo map, built on the first collectUsage and then reused.
	 */
	private HashMap<Integer, AppInfo> appInfos = null;
	/**
	 * Per-uid counts from the latest query; an entry keeps a null appInfo when no installed
	 * package has that uid.
	 */
	private HashMap<Integer, NetUsage> usageByUid = null;
	/**
	 * Per-uid counts at the last reset, which refreshUsage subtracts.
	 */
	private HashMap<Integer, NetUsage> savedUsage = null;
	private ArrayList<NetUsage> sortedUsage = null;
	private NetUsage totalUsage = null;

	/**
	 * A stored reset time at or before today's midnight counts as no reset: lastResetTime becomes
	 * 0 and no baseline is loaded, so counts run from midnight.
	 */
	public NetworkStatsCollector(Context context) {
		this.context = context;
		this.statsManager = (NetworkStatsManager) this.context.getSystemService(Context.NETWORK_STATS_SERVICE);
		this.usageByUid = new HashMap<Integer, NetUsage>();
		this.sortedUsage = new ArrayList<NetUsage>();
		this.savedUsage = new HashMap<Integer, NetUsage>();
		this.totalUsage = new NetUsage();
		this.lastResetTime = ResetPrefs.getInstance().getLastResetTime(this.context);
		if (lastResetTime > getStartOfToday()){ // 有重置，加载重置值
			loadSavedUsage();
		} else {
			lastResetTime = 0;
		}
	}

	/**
	 * Clamps to zero: with value 500 and baseline 800 the result is 0, not -300.
	 */
	private long diffNonNegative(long value, long baseline) {
		long diff = value - baseline;
		if (diff < 0) {
			return 0;
		}
		return diff;
	}
	
	/**
	 * Adds every bucket of one network type's summary into usageByUid, creating a NetUsage for a
	 * uid on first sight, since a uid can appear in several buckets. Combined fields are
	 * recomputed after each add: WiFi rx 300 and tx 100 give wifi 400 and total 400, and a later
	 * mobile pass with rx 50 and tx 20 gives mobile 70 and total 470. An exception is printed, the
	 * counts added so far stay, and the stats object is closed either way.
	 */
	private void queryUsage(int type, long start, long end) {
		NetworkStats stats = null;
		try {
			NetworkStats.Bucket bucket = new NetworkStats.Bucket();
			stats = statsManager.querySummary(type, this.subscriberId(type), start, end);
			NetUsage usage = null;
			int uid = 0;
			
			do {
				stats.getNextBucket(bucket);
				uid = bucket.getUid();
				
				if (usageByUid.containsKey(uid)) {
					usage = usageByUid.get(uid);
				} else {
					usage = new NetUsage();
					usageByUid.put(uid, usage);
				}
				
				if (type == ConnectivityManager.TYPE_WIFI) { // WIFI
					usage.wifiRx += bucket.getRxBytes();
					usage.wifiTx += bucket.getTxBytes();
					usage.wifi = usage.wifiRx + usage.wifiTx;
				} else { // MOBILE
					usage.mobileRx += bucket.getRxBytes();
					usage.mobileTx += bucket.getTxBytes();
					usage.mobile = usage.mobileTx + usage.mobileRx;
				}
				
				usage.total = usage.mobile + usage.wifi;
			} while (stats.hasNextBucket());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stats != null) {
				stats.close();
			}
		}
	}
	
	/**
	 * Inserts before the first element the new one should precede, or at the end, keeping
	 * descending order of the sort field. Inserting 300 into [500, 200]: 300 >= 500 fails, 300 >=
	 * 200 holds at index 1, giving [500, 300, 200]. Because the test is >=, a new entry goes ahead
	 * of equal ones.
	 */
	private void insertSorted(NetUsage usage) {
		int index = 0;

		for (int i = 0; i < sortedUsage.size(); i++) {
			NetUsage o = sortedUsage.get(i);
			
			if (shouldPrecede(usage, o)) {
				index = i;
				break;
			}
			
			index++;
		}
		
		sortedUsage.add(index, usage);
	}
	
	/**
	 * An unknown mode returns false, so insertSorted appends every entry in map iteration order.
	 */
	private boolean shouldPrecede(NetUsage u1, NetUsage u2) {
		if (this.sortMode == SortMode_MobileRx) {
			return (u1.mobileRx >= u2.mobileRx);
		} else if (this.sortMode == SortMode_MobileTx) {
			return (u1.mobileTx >= u2.mobileTx);
		} else if (this.sortMode == SortMode_WifiRx) {
			return (u1.wifiRx >= u2.wifiRx);
		} else if (this.sortMode == SortMode_WifiTx) {
			return (u1.wifiTx >= u2.wifiTx);
		} else if (this.sortMode == SortMode_MobileTotal) {
			return (u1.mobile >= u2.mobile);
		} else if (this.sortMode == SortMode_WifiTotal) {
			return (u1.wifi >= u2.wifi);
		} else if (this.sortMode == SortMode_AllTotal) {
			return (u1.total >= u2.total);
		}
		
		return false;
	}
	
	@SuppressLint("MissingPermission")
	private String subscriberId(int type) {
		if (type == ConnectivityManager.TYPE_MOBILE) { // MOBILE
			TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				return tm.getSubscriberId();
			} catch (SecurityException e) {
				// Without the right to read it (Android 10+), a null id queries all mobile networks.
				return null;
			}
		} else {
			return "";
		}
	}
	
	/**
	 * Reads the JSON array written by saveUsage into savedUsage keyed by uid. Only "all" may be
	 * missing and then reads as 0; any other missing key throws, ending the loop with the earlier
	 * entries kept.
	 */
	private void loadSavedUsage() {
		NetUsage usage = null;
		
		try {
			JSONArray array = new JSONArray(ResetPrefs.getInstance().getResetData(this.context));
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject data = array.getJSONObject(i);
				usage = new NetUsage();
				usage.appInfo = new AppInfo(data.getInt("appUid"));
				usage.total = data.optLong("all");
				usage.wifi = data.getLong("wifi");
				usage.mobile = data.getLong("mobile");
				usage.wifiRx = data.getLong("wifiRx");
				usage.wifiTx = data.getLong("wifiTx");
				usage.mobileRx = data.getLong("mobileRx");
				usage.mobileTx = data.getLong("mobileTx");

				savedUsage.put(usage.appInfo.uid, usage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds sortedUsage and totalUsage from usageByUid, skipping uids without an AppInfo, so
	 * the totals cover only listed apps.
	 */
	private void recalculateTotals() {
		sortedUsage.clear();
		totalUsage.reset();
		
		Iterator<Entry<Integer, NetUsage>> it = usageByUid.entrySet().iterator();
		Map.Entry<Integer, NetUsage> entry = null;
		NetUsage usage = null;

		while (it.hasNext()) {
			entry = it.next();
			usage = entry.getValue();
			
			if (usage.appInfo == null) {
				continue;
			}
					
			insertSorted(usage);
					
			totalUsage.total += usage.total;
			totalUsage.wifi += usage.wifi;
			totalUsage.mobile += usage.mobile;
			
			totalUsage.wifiRx += usage.wifiRx;
			totalUsage.wifiTx += usage.wifiTx;
			totalUsage.mobileRx += usage.mobileRx;
			totalUsage.mobileTx += usage.mobileTx;
		}
	}
	
	/**
	 * Maps each installed package's uid to its label; when packages share a uid, the last one read
	 * supplies the label.
	 */
	private void loadAppInfos() {
		appInfos = new HashMap<Integer, AppInfo>();
		
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		
		for (PackageInfo packageInfo : packages) {
			AppInfo appInfo = new AppInfo(packageInfo.applicationInfo.uid);
			appInfo.label = packageInfo.applicationInfo.loadLabel(pm).toString();
			packageInfo.applicationInfo.loadIcon(pm);
			
			appInfos.put(appInfo.uid, appInfo);
		}
	}

	/**
	 * Returns the live list, which recalculateTotals clears and refills rather than replacing.
	 */
	public ArrayList<NetUsage> getSortedUsage() {
		return sortedUsage;
	}
	
	/**
	 * Re-sorts the counts already held, without a new query.
	 */
	public void setSortMode(int mode) {
		this.sortMode = mode;
		recalculateTotals();
	}
	
	/**
	 * Replaces usageByUid with traffic from local midnight to end, before any baseline is
	 * subtracted.
	 */
	public void collectUsage(long end) {
		usageByUid.clear();
		
		if (appInfos == null) {
			loadAppInfos();
		}
		
		queryUsage(ConnectivityManager.TYPE_WIFI, getStartOfToday(), end);
		queryUsage(ConnectivityManager.TYPE_MOBILE, getStartOfToday(), end);
		
		Iterator<Entry<Integer, NetUsage>> it = usageByUid.entrySet().iterator();
		Map.Entry<Integer, NetUsage> entry = null;
		NetUsage usage = null;
		
		while (it.hasNext()) {
			entry = it.next();
			usage = entry.getValue();
			
			if (appInfos.containsKey(entry.getKey())) {
				usage.appInfo = appInfos.get(entry.getKey());
			}
		}
	}
	
	public NetUsage getTotalUsage() { 
		return this.totalUsage;
	}
	
	/**
	 * Each field is clamped separately: baseline mobileRx 1000 and current 1500 give 500, and
	 * total, wifi and mobile are diffed against their own baseline values rather than re-added.
	 */
	public void refreshUsage() {
		collectUsage(System.currentTimeMillis());
		
		// A reset from before today's midnight no longer applies, as queries start at midnight.
		if (lastResetTime > getStartOfToday()) {
			Iterator<Entry<Integer, NetUsage>> it = usageByUid.entrySet().iterator();
			Map.Entry<Integer, NetUsage> entry = null;
			NetUsage usage = null;
			NetUsage baseline = null;
			
			while (it.hasNext()) {
				entry = it.next();
				
				if (savedUsage.containsKey(entry.getKey())) {
					usage = entry.getValue();
					baseline = savedUsage.get(entry.getKey());
					usage.total = this.diffNonNegative(usage.total, baseline.total);
					usage.wifi = this.diffNonNegative(usage.wifi, baseline.wifi);
					usage.mobile = this.diffNonNegative(usage.mobile, baseline.mobile);
					usage.wifiRx = this.diffNonNegative(usage.wifiRx, baseline.wifiRx);
					usage.wifiTx = this.diffNonNegative(usage.wifiTx, baseline.wifiTx);
					usage.mobileRx = this.diffNonNegative(usage.mobileRx, baseline.mobileRx);
					usage.mobileTx = this.diffNonNegative(usage.mobileTx, baseline.mobileTx);
				}
			}
		}
		
		recalculateTotals();
	}
	
	public void saveUsage() {
		try {
			lastResetTime = System.currentTimeMillis();
			ResetPrefs.getInstance().setLastResetTime(context, String.valueOf(lastResetTime));
			
			savedUsage.clear();
			collectUsage(lastResetTime);
			// HashMap.clone is shallow, but the next collectUsage clears usageByUid and builds new
			// NetUsage objects, so later refreshes leave these baseline objects unchanged.
			savedUsage = (HashMap<Integer, NetUsage>)usageByUid.clone(); 
			
			Iterator<Entry<Integer, NetUsage>> it = savedUsage.entrySet().iterator();
			Map.Entry<Integer, NetUsage> entry = null;
			NetUsage usage = null;
			JSONArray array = new JSONArray();
			
			while (it.hasNext()) {
				entry = it.next();
				usage = entry.getValue();
				
				JSONObject data = new JSONObject();
				
				// These keys must match the ones loadSavedUsage reads.
				data.put("appUid", entry.getKey());
				data.put("all", usage.total);
				data.put("wifi", usage.wifi);
				data.put("mobile", usage.mobile);
				data.put("wifiRx", usage.wifiRx);
				data.put("wifiTx", usage.wifiTx);
				data.put("mobileRx", usage.mobileRx);
				data.put("mobileTx", usage.mobileTx);
				
				array.put(data);
			}
			
			ResetPrefs.getInstance().setResetData(context, array.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getSortMode() {
		return sortMode;
	}

	/**
	 * Local midnight at the start of the current day in the default time zone, in epoch
	 * milliseconds.
	 */
	public long getStartOfToday() {
		Calendar calendar = Calendar.getInstance();
		
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTimeInMillis();
	}
}
