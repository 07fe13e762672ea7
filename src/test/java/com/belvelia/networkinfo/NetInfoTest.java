/*
 * Tests the per-app traffic tab of FragmentNetInfo under Robolectric, with traffic served by a
 * fake network stats binder built from two dynamic proxies that turn the wifi and mobile maps into
 * NetworkStats on each query. setUp installs two packages whose uids key those maps and builds a
 * bare host activity. Each test calls startTab, which sets the usage-access mode, puts in a fresh
 * fragment and, when access is allowed, polls until rows appear, since loading runs on a worker
 * thread and redraws through the main looper. Tests change the maps with put between polls to
 * simulate traffic, and compare rows as space-joined strings built by row and sizes.
 */
package com.belvelia.networkinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import app.base.util.ScreenUtils;
import app.core.R;
import app.dialog.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class NetInfoTest {
	// Robolectric 4.18.1 has no NetworkStatsManager shadow: the real manager talks to this fake
	// "netstats" service, which answers each summary query with the buckets below (uid -> rx, tx).
	private final Map<Integer, long[]> wifi = new HashMap<>();
	/**
	 * Holds the mobile buckets, shaped like wifi; the session proxy picks between the two maps by
	 * the template's match rule.
	 */
	private final Map<Integer, long[]> mobile = new HashMap<>();
	private FragmentActivity activity;
	private View root;
	/**
	 * Becomes true once any summary query runs on the main looper's thread, and |= keeps it true
	 * after that.
	 */
	private boolean queriedOnMain = false;

	@Before
	public void setUp() {
		// Answers only getSummaryForAllUid; every other method on the session proxy returns null.
		Object session = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {INetworkStatsSession.class},
				(p, m, a) -> {
					if (!m.getName().equals("getSummaryForAllUid")) {
						return null;
					}
					queriedOnMain |= Looper.myLooper() == Looper.getMainLooper();
					// a[0] is the queried NetworkTemplate: a wifi match rule reads the wifi map
					// and any other rule reads the mobile map. The maps are read at query time, so
					// a later put changes the next answer.
					return summary(((NetworkTemplate) a[0]).getMatchRule() == NetworkTemplate.MATCH_WIFI ? wifi : mobile);
				});
		// Registered under NETWORK_STATS_SERVICE so the real manager finds it; only
		// openSessionForUsageStats returns the session proxy.
		ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
				(INetworkStatsService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {INetworkStatsService.class},
						(p, m, a) -> m.getName().equals("openSessionForUsageStats") ? session : null));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		install("com.example.alpha", "Alpha", 10101);
		install("com.example.beta", "Beta", 10102);
		// Alpha leads on wifi and Beta on mobile, so the top row depends on the sort column.
		put(10101, 3000, 1000, 100, 50);
		put(10102, 500, 200, 4000, 2000);
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	@Test
	public void listsAppsWithTotalsAndSortsByHeader() {
		// Beta's mobile Rx is 4000 and Alpha's is 100, so Beta comes first.
		startTab(AppOpsManager.MODE_ALLOWED);
		// Default order is mobile Rx, descending.
		assertEquals("Beta " + sizes(500, 200, 4000, 2000), row(0));
		assertEquals("Alpha " + sizes(3000, 1000, 100, 50), row(1));
		// The totals are column sums, for example wifi Rx 3000 + 500 = 3500 and mobile Tx 50 +
		// 2000 = 2050.
		assertEquals(sizes(3500, 1200, 4100, 2050), text(root, R.id.tv_total_wifirx) + " " + text(root, R.id.tv_total_wifitx) + " "
				+ text(root, R.id.tv_total_mobilerx) + " " + text(root, R.id.tv_total_mobiletx));

		// With wifi Rx sorting, Alpha's 3000 beats Beta's 500.
		root.findViewById(R.id.tv_orderby_wifirx).performClick();
		assertTrue(row(0).startsWith("Alpha"));
		int check = activity.getColor(R.color.netdataTitleTextCheck);
		assertEquals(check, ((TextView) root.findViewById(R.id.tv_orderby_wifirx)).getCurrentTextColor());
		assertEquals(activity.getColor(R.color.netdataTitleTextNormal), ((TextView) root.findViewById(R.id.tv_orderby_mobilerx)).getCurrentTextColor());
		// The all-mobile sort adds Rx and Tx: Beta has 4000 + 2000 = 6000 against Alpha's 150.
		root.findViewById(R.id.tv_orderby_mobileall).performClick();
		assertTrue(row(0).startsWith("Beta"));
		assertEquals(check, ((TextView) root.findViewById(R.id.tv_orderby_mobileall)).getCurrentTextColor());
	}

	@Test
	public void autoMonitorTogglesTextAndRefreshes() {
		startTab(AppOpsManager.MODE_ALLOWED);
		root.findViewById(R.id.bt_auto_monitor).performClick();
		assertEquals(activity.getString(R.string.str_monitor_stop), text(root, R.id.bt_auto_monitor));
		// The new value shows only after a refresh. Idling 5 s of looper time runs the scheduled
		// poll, and waitFor then waits for the worker's result.
		put(10101, 9000, 1000, 100, 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("Alpha " + sizes(9000, 1000, 100, 50), 1);
		assertFalse(queriedOnMain); // the stats are read off the main thread

		root.findViewById(R.id.bt_auto_monitor).performClick();
		assertEquals(activity.getString(R.string.str_monitor_start), text(root, R.id.bt_auto_monitor));
		// With monitoring stopped, this growth must stay hidden. Alpha is row 1 because Beta's
		// mobile Rx of 4000 beats 100.
		put(10101, 20000, 1000, 100, 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("Alpha " + sizes(9000, 1000, 100, 50), row(1));
	}

	@Test
	public void resetAfterConfirmRestartsFromStoredBaseline() {
		startTab(AppOpsManager.MODE_ALLOWED);
		root.findViewById(R.id.bt_reset).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.str_resetdata), ((TextView) dialog.findViewById(ViewIds.text_message)).getText().toString());
		dialog.findViewById(ViewIds.button_positive).performClick();
		// Position 0 is checked here and row 1 just below, so both apps show zeroed sizes after
		// the reset.
		waitFor(sizes(0, 0, 0, 0), 0);
		assertTrue(row(1).endsWith(sizes(0, 0, 0, 0)));

		// A new tab (new collector) the same day subtracts the stored baseline.
		put(10101, 3500, 1100, 100, 50);
		// The expected rows subtract the reset values. Beta's mobile traffic is 7000 − 4000 = 3000
		// and 2600 − 2000 = 600, and Alpha's wifi is 3500 − 3000 = 500 and 1100 − 1000 = 100, so
		// Beta leads on mobile Rx.
		put(10102, 500, 200, 7000, 2600);
		startTab(AppOpsManager.MODE_ALLOWED);
		assertEquals("Beta " + sizes(0, 0, 3000, 600), row(0));
		assertEquals("Alpha " + sizes(500, 100, 0, 0), row(1));
	}

	@Test
	public void withoutUsageAccessAsksForItAndWaits() {
		// With access ignored, startTab skips waiting, because no load is expected.
		startTab(AppOpsManager.MODE_IGNORED);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the click before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(0, list().getAdapter().getCount());

		// Granting access later, followed by 5 s of looper time, is enough for the tab to load
		// without being rebuilt.
		setUsageAccess(AppOpsManager.MODE_ALLOWED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("Alpha " + sizes(3000, 1000, 100, 50), 1);
	}

	@Test
	public void styledLabelsAndMobileUsageWithoutSubscriberId() {
		// Android 10+ refuses the subscriber id to apps; all mobile networks are counted then
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		// A SpannableString label checks that a non-String label renders as plain text. Gamma has
		// only 10 bytes of mobile Rx, so it sorts last at row 2.
		install("com.example.gamma", new SpannableString("Gamma"), 10103);
		put(10103, 10, 10, 10, 10);
		startTab(AppOpsManager.MODE_ALLOWED);
		// Beta's mobile figures still appear in full without the subscriber id.
		assertEquals("Beta " + sizes(500, 200, 4000, 2000), row(0));
		assertEquals("Gamma " + sizes(10, 10, 10, 10), row(2));
	}

	@Test
	public void leavingTheTabEndsItsPolls() {
		startTab(AppOpsManager.MODE_IGNORED);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Monitoring is started while the tab still waits for access. The tab is then removed and
		// 10 s of looper time pass; a next-task time of zero means nothing is left scheduled.
		root.findViewById(R.id.bt_auto_monitor).performClick();
		activity.getSupportFragmentManager().beginTransaction()
				.remove(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	private void startTab(int mode) {
		setUsageAccess(mode);
		FragmentNetInfo fragment = new FragmentNetInfo();
		activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
		root = fragment.getView();
		// Only an allowed tab loads. waitFor(null, 1) returns once at least two rows exist,
		// whatever they contain.
		if (mode == AppOpsManager.MODE_ALLOWED) {
			waitFor(null, 1);
		}
	}

	private void setUsageAccess(int mode) {
		// The mode is set for this app's own uid and package, which is the pair the tab checks.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), activity.getPackageName(), mode);
	}

	/** The first load runs on a worker thread and redraws through the main looper. */
	private void waitFor(String expected, int position) {
		// Runs up to 500 rounds with a 10 ms sleep each, about 5 s of real time. Each round idles
		// the main looper so redraws posted by the worker are run.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// A null expected value checks only the row count. endsWith lets callers pass just the
			// sizes without the name.
			if (list().getAdapter().getCount() > position && (expected == null || row(position).endsWith(expected))) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("row " + position + " never showed " + expected);
	}

	private ListView list() {
		return (ListView) root.findViewById(R.id.lv_netinfo);
	}

	private String row(int position) {
		// The row is inflated from the adapter with a null convertView, then its name and four
		// per-day columns are joined with spaces.
		View v = list().getAdapter().getView(position, null, list());
		return text(v, R.id.tv_name) + " " + text(v, R.id.tv_rx_wifi_td) + " " + text(v, R.id.tv_tx_wifi_td) + " "
				+ text(v, R.id.tv_rx_mobile_td) + " " + text(v, R.id.tv_tx_mobile_td);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Uses the same formatter as the screen, so expected strings match whatever unit and rounding
	 * it picks.
	 */
	private static String sizes(long wifiRx, long wifiTx, long mobileRx, long mobileTx) {
		return ScreenUtils.formatSize(wifiRx) + " " + ScreenUtils.formatSize(wifiTx) + " "
				+ ScreenUtils.formatSize(mobileRx) + " " + ScreenUtils.formatSize(mobileTx);
	}

	private void put(int uid, long wifiRx, long wifiTx, long mobileRx, long mobileTx) {
		wifi.put(uid, new long[] {wifiRx, wifiTx});
		mobile.put(uid, new long[] {mobileRx, mobileTx});
	}

	private static NetworkStats summary(Map<Integer, long[]> buckets) {
		// Adds one entry per uid on all interfaces, with the default set and no tag. The fields
		// are Rx bytes, one Rx packet, Tx bytes, one Tx packet and zero operations. addEntry's
		// result is kept because it returns the stats to continue with.
		NetworkStats stats = new NetworkStats(0, buckets.size());
		for (Map.Entry<Integer, long[]> e : buckets.entrySet()) {
			stats = stats.addEntry(new NetworkStats.Entry(NetworkStats.IFACE_ALL, e.getKey(), NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
					NetworkStats.METERED_NO, NetworkStats.ROAMING_NO, NetworkStats.DEFAULT_NETWORK_NO, e.getValue()[0], 1, e.getValue()[1], 1, 0));
		}
		return stats;
	}

	private static void install(String packageName, CharSequence label, int uid) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.uid = uid;
		// nonLocalizedLabel gives the package a label without resources. The uid ties it to the
		// traffic maps' keys.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
