package com.belvelia.fragmentparam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthNr;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvelia.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParamsTest {

	private View root;

	private String text(int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static CellInfo lte(boolean registered, int earfcn, int pci, int rsrp) {
		return CellInfoLteBuilder.newBuilder().setRegistered(registered)
				.setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00").setEarfcn(earfcn).setPci(pci).build())
				.setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setRssnr(15).setRssi(-70).build())
				.build();
	}

	private static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void paramsTabShowsServingCellsAndLists() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		ShadowTelephonyManager shadowPhone = shadowOf(phone);
		shadowPhone.setNetworkOperator("46000");
		shadowPhone.setTelephonyManagerForSubscriptionId(1, phone);
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
				ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
		ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
		LocationService gps = Robolectric.buildService(LocationService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, LocationService.class), gps.onBind(null));

		// the tab as MainActivity sets it up
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity activity = controller.get();
		FragmentParams params = new FragmentParams();
		params.setLocationVisible(true);
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, params).commitNow();
		root = params.getView();
		tick();
		// the collector's SIM-scoped manager is that of the subscription in slot 0
		Object collector = ReflectionHelpers.getField(ReflectionHelpers.getField(params, "cellManager"), "cellDataSource");
		assertSame(phone, ReflectionHelpers.getField(collector, "subPhone"));
		// nothing reported yet: every value shows "-", no lists, no CDMA block
		assertEquals("-", text(R.id.tv_lte_rsrp));
		assertEquals("-", text(R.id.tv_nr_arfcn));
		assertEquals(View.GONE, root.findViewById(R.id.ll_cdma).getVisibility());
		assertEquals(0, ((ListView) root.findViewById(R.id.lv_lte_cells)).getAdapter().getCount());

		CellSignalStrengthNr nrSignal = CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).setSsRsrq(-11).setSsSinr(20).build();
		CellSignalStrength lteSignal = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-10).setRssnr(15).setRssi(-70).build();
		shadowPhone.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(lteSignal, nrSignal)).build());
		List<CellInfo> cells = Arrays.asList(lte(true, 1300, 123, -95),
				CellInfoNrBuilder.newBuilder().setRegistered(true)
						.setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("460").setMnc("00").setNrarfcn(633984).setPci(500).build())
						.setCellSignalStrength(nrSignal).build(),
				lte(false, 1300, 200, -105), lte(false, 100, 300, -112));
		shadowPhone.setAllCellInfo(cells);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.543096);
		fix.setLongitude(114.057865);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		tick();

		// LTE serving cell, frequency and band from EARFCN 1300 (band 3: 1805 + 0.1 * 100 MHz)
		assertEquals("460", text(R.id.tv_lte_mcc));
		assertEquals("1300", text(R.id.tv_lte_earfcn));
		assertEquals("1815", text(R.id.tv_lte_freq));
		assertEquals("3", text(R.id.tv_lte_band));
		assertEquals("123", text(R.id.tv_lte_pci));
		assertEquals("-95", text(R.id.tv_lte_rsrp));
		assertEquals("15", text(R.id.tv_lte_sinr));
		// NR cell: NR-ARFCN 633984 is 3509.76 MHz in n78
		assertEquals("633984", text(R.id.tv_nr_arfcn));
		assertEquals("3509.76", text(R.id.tv_nr_freq));
		assertEquals("78", text(R.id.tv_nr_band));
		assertEquals("-90", text(R.id.tv_nr_rsrp));
		assertEquals("22.543096, 114.057865", text(R.id.tv_location));

		// the lists: the LTE history, newest first over the empty first snapshot, the NR serving
		// history row, the two LTE neighbours with RSRP bars
		ListView history = (ListView) root.findViewById(R.id.lv_lte_history);
		assertEquals(2, history.getAdapter().getCount());
		View row = history.getAdapter().getView(0, null, history);
		assertEquals("1815", ((TextView) row.findViewById(R.id.tv_freq)).getText().toString());
		assertEquals(1, ((ListView) root.findViewById(R.id.lv_nr_history)).getAdapter().getCount());
		ListView neighbours = (ListView) root.findViewById(R.id.lv_lte_cells);
		assertEquals(2, neighbours.getAdapter().getCount());
		View second = neighbours.getAdapter().getView(1, null, neighbours);
		assertEquals("300", ((TextView) second.findViewById(R.id.tv_pci)).getText().toString());
		assertEquals("-112", ((TextView) second.findViewById(R.id.tv_rsrp)).getText().toString());
		SeekBar bar = (SeekBar) second.findViewById(R.id.sb_rsrp);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(25, bar.getProgress()); // -112 between -140 (0) and -30 (100)

		// the same NR cell at a new SS-RSRP replaces the head of the NR history
		CellSignalStrengthNr stronger = CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-85).setSsRsrq(-11).setSsSinr(20).build();
		shadowPhone.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(lteSignal, stronger)).build());
		tick();
		ListView nrHistory = (ListView) root.findViewById(R.id.lv_nr_history);
		assertEquals(1, nrHistory.getAdapter().getCount());
		assertEquals("-85", ((TextView) nrHistory.getAdapter().getView(0, null, nrHistory).findViewById(R.id.tv_rsrp)).getText().toString());

		// a new LTE level is a new entry in the serving history
		List<CellRecord> serving = ((CellInfoManager) ReflectionHelpers.getField(params, "cellManager")).getServingHistory();
		int entries = serving.size();
		CellSignalStrength lteStronger = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setRsrq(-10).setRssnr(15).setRssi(-70).build();
		shadowPhone.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(lteStronger, stronger)).build());
		tick();
		assertEquals(entries + 1, serving.size());
		assertEquals("-90", serving.get(0).rsrp);

		// a row view reused for another position takes that position's bar style
		View mainRow = history.getAdapter().getView(0, null, history);
		View reused = history.getAdapter().getView(1, mainRow, history);
		ClipDrawable style = (ClipDrawable) ((SeekBar) reused.findViewById(R.id.sb_rsrp)).getProgressDrawable();
		assertEquals(0xFF9E9E9E, ((GradientDrawable) style.getDrawable()).getColor().getDefaultColor());

		// closing the tab unregisters the collector's telephony listeners and ends its poll thread
		controller.destroy();
		for (int flags : new int[] {PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE}) {
			Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowPhone, "getListenersForFlags", ReflectionHelpers.ClassParameter.from(int.class, flags));
			assertFalse(listeners.iterator().hasNext());
		}
		Thread poll = ReflectionHelpers.getField(collector, "pollThread");
		poll.join(2000);
		assertFalse(poll.isAlive());
	}

	@Test
	public void locationServiceStartsWithLocationOff() {
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(manager).setLocationEnabled(false);
		Robolectric.buildService(LocationService.class).create();
		// it keeps to GPS, whose fixes come once location is on
		assertEquals(1, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}
}
