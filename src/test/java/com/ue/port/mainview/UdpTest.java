/*
 * Hosts FragmentUdp in a bare FragmentActivity and checks its input check and its run cycle
 * through the state label and image. fill sets all six input fields, with port 5001, duration 10,
 * bandwidth 20 and packet size 1400 fixed and only the IP and repeat count varying. assertState
 * compares the label text and the resource the image background was created from. The run test
 * records every text set on the speed view to see each pass in order.
 */
package com.ue.port.mainview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sparklite.test.R;

// The UDP screen, which nothing in the app opens, shown by a plain host activity.
@RunWith(RobolectricTestRunner.class)
public class UdpTest {
	private FragmentActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentUdp()).commitNow();
	}

	private void fill(String ip, String times) {
		int[] ids = {R.id.et_udp_ip, R.id.et_udp_port, R.id.et_udp_duration, R.id.et_udp_bandwidth, R.id.et_udp_packet, R.id.et_udp_times};
		String[] values = {ip, "5001", "10", "20", "1400", times};
		for (int i = 0; i < ids.length; i++) {
			((EditText) activity.findViewById(ids[i])).setText(values[i]);
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void assertState(int textId, int drawableId) {
		assertEquals(activity.getString(textId), text(R.id.text_ue_tracestate));
		ImageView image = activity.findViewById(R.id.image_ue_tracestate);
		// getCreatedFromResId gives the drawable resource the background was inflated from, so the
		// state is checked by resource, not by pixels.
		assertEquals(drawableId, shadowOf(image.getBackground()).getCreatedFromResId());
	}

	@Test
	public void emptyOrInvalidIpIsRefused() {
		// The expected toast is the two strings joined by one space.
		String tip = activity.getString(R.string.app_tip_input) + " " + activity.getString(R.string.setting_ping_ip);
		fill("", "3");
		activity.findViewById(R.id.image_ue_tracestate).performClick();
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// 300 is outside 0 to 255, so the address is refused like an empty one.
		fill("192.168.1.300", "3");
		activity.findViewById(R.id.image_ue_tracestate).performClick();
		assertEquals(tip, ShadowToast.getTextOfLatestToast());
		// A refused address moves focus to the IP field, and the state stays at start.
		assertTrue(activity.findViewById(R.id.et_udp_ip).isFocused());
		assertState(R.string.main_udp_start, R.drawable.main_udp_init);
	}

	@Test
	public void startStepsThroughTimesAndReturns() throws Exception {
		List<String> shown = new ArrayList<>();
		((TextView) activity.findViewById(R.id.text_udp_speed)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		fill("127.0.0.1", "3");
		activity.findViewById(R.id.image_ue_tracestate).performClick();
		assertState(R.string.main_udp_running, R.drawable.main_udp_running);
		// A click while running only shows a toast; it neither stops nor restarts the run.
		activity.findViewById(R.id.image_ue_tracestate).performClick();
		assertEquals(activity.getString(R.string.main_udp_udprunning), ShadowToast.getTextOfLatestToast());

		long end = System.currentTimeMillis() + 8000;
		// Polls up to 8 s while the label still reads running, idling the looper so updates posted
		// from the worker are applied.
		while (text(R.id.text_ue_tracestate).equals(activity.getString(R.string.main_udp_running)) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// With times 3 there are exactly three updates, counting 1, 2 and 3.
		assertEquals(List.of("-- / 1  Mbps", "-- / 2  Mbps", "-- / 3  Mbps"), shown);
		assertState(R.string.main_udp_start, R.drawable.main_udp_init);
	}
}
