/*
 * Drives the ADB tab over a real loopback socket. openTab hosts FragmentAdb in a bare
 * FragmentActivity and waits out its one-second delay, connect dials the tab's server port, send
 * packs little-endian command frames, and receive reads the tab's length-prefixed replies.
 * Commands are handled on the main looper, and only this thread advances it, so every wait goes
 * through waitFor or settle, which sleep and idle the looper in turn. Tests then check the screen,
 * AppSettings, and the intents, broadcasts, services and files that Robolectric records, while
 * AddressShadow and the service bindings feed the location test.
 */
package com.ue.port.mainview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.belvelia.service.LocationBDService;
import com.belvelia.service.LocationService;
import com.sparklite.test.R;
import com.ue.port.service.CenterService;
import com.ue.port.util.AppPaths;

import app.base.util.DeviceInfo;
import app.ftp.plan.AppSettings;
import lib.speed.data.bean.EventItem;

// The ADB tab hosted as the app hosts it, with this test as the controller on 127.0.0.1:20600
// speaking libSSTS00.c's frames; location fixes come from Robolectric's LocationManager.
@RunWith(RobolectricTestRunner.class)
public class AdbTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<FragmentActivity> controller;
	private FragmentActivity activity;
	/**
	 * The test's end of the link; it stays null in tests that never call connect, which is why
	 * tearDown checks it.
	 */
	private Socket pc;

	private void openTab() {
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		activity = controller.get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentAdb()).commitNow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the tab opens the link after 1 s
	}

	private void connect() throws Exception {
		pc = new Socket("127.0.0.1", FragmentAdb.SERVER_PORT);
		// A read that gets no data fails after 5 s instead of blocking the test forever.
		pc.setSoTimeout(5000);
		// Accepting the socket is not enough: waiting for the connected text makes sure the tab
		// has taken the link before any frame is sent.
		waitFor(() -> app.getString(R.string.main_serverstate_connected).equals(text(R.id.text_ue_connectstate)));
	}

	@Before
	public void setUp() {
		// AppSettings is a shared singleton, so the four states the tab reads are set anew before
		// every test.
		AppSettings.getInstance().setServerState(1);
		AppSettings.getInstance().setCenterServiceState(1);
		AppSettings.getInstance().setWifiConnectState(0);
		AppSettings.getInstance().setTestState(0);
	}

	@After
	public void tearDown() throws Exception {
		if (null != pc) {
			pc.close();
		}
		// Destroys whichever controller is current; the Wi-Fi test destroys its first controller
		// itself and then replaces it.
		controller.destroy();
	}

	/**
	 * Builds one command frame: a 20-byte little-endian header of type, a zero int, the long
	 * 3661000 and the payload length, then the payload, with Integer fields as 4-byte ints and
	 * byte[] fields as raw bytes. For example send(17, 0, 5, "Phone".getBytes()) gives a 13-byte
	 * payload and a 33-byte frame. Payloads over 512 bytes throw BufferOverflowException.
	 */
	private void send(int type, Object... fields) throws Exception {
		ByteBuffer data = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		for (Object field : fields) {
			if (field instanceof Integer) {
				data.putInt((Integer) field);
			} else {
				data.put((byte[]) field);
			}
		}
		// data.position() is the payload length, so only the written part of the 512-byte buffer
		// is copied into the frame.
		ByteBuffer frame = ByteBuffer.allocate(20 + data.position()).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(type).putInt(0).putLong(3661000L).putInt(data.position()).put(data.array(), 0, data.position());
		pc.getOutputStream().write(frame.array());
	}

	/**
	 * Zero-pads or truncates the default-charset bytes of text to a fixed field width; "10086" at
	 * width 32 becomes 5 bytes followed by 27 zeros.
	 */
	private static byte[] field(String text, int len) {
		return Arrays.copyOf(text.getBytes(), len);
	}

	// The command is handled on the main looper, which this test thread drives: wait, then read.
	private String receive() throws Exception {
		DataInputStream in = new DataInputStream(pc.getInputStream());
		waitFor(() -> {
			try {
				// available() can throw once the socket is closed; that counts as no data yet.
				return in.available() > 0;
			} catch (Exception e) {
				return false;
			}
		});
		// A reply is a 4-byte little-endian length followed by that many bytes of text, decoded
		// with the default charset.
		byte[] head = new byte[4];
		in.readFully(head);
		byte[] text = new byte[ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt()];
		in.readFully(text);
		return new String(text);
	}

	/**
	 * Checks the condition up to 500 times, sleeping 10 ms and running due main-looper work
	 * between checks, about 5 s in all; the final assert fails the test if the condition never
	 * holds.
	 */
	private void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void testResultEventUpdatesStatePageAndEventList() throws Exception {
		openTab();
		connect();
		ListView events = (ListView) activity.findViewById(R.id.listview_content);
		// Counted first so the test does not depend on events already in the list; the new event
		// is expected at index before.
		int before = events.getAdapter().getCount();
		send(2, new byte[8], 536939521, new byte[12], 3); // FTP download, 3 times
		waitFor(() -> "3".equals(text(R.id.text_ue_times)));
		assertEquals("FTP Download", text(R.id.text_ue_curtask));
		assertEquals(app.getString(R.string.main_test_rate), text(R.id.tv_taskqos));
		EventItem item = (EventItem) events.getAdapter().getItem(before);
		// The event content is the type code sent above, written in hexadecimal: 536939521 is
		// 0x20010C01.
		assertEquals("0x20010C01", item.getContent());
		// The event time is the long from the frame header written by send.
		assertEquals(3661000L, item.getTime());
		assertEquals(before + 1, events.getAdapter().getCount());

		send(2, new byte[8], 536939010, new byte[16], 2500000); // UDP result: 2,500,000 bit/s
		waitFor(() -> !"".equals(text(R.id.text_ue_rate)));
		// Only the leading digits are checked, so how the rest of the rate is formatted is left
		// open.
		assertTrue(text(R.id.text_ue_rate).startsWith("2.5"));
	}

	@Test
	public void ueNameAndDeviceInformationCommands() throws Exception {
		openTab();
		connect();
		// The payload is an int 0, the name length 5, then the five name bytes.
		send(17, 0, 5, "Phone".getBytes());
		waitFor(() -> "Phone".equals(AppSettings.getInstance().getUeName()));
		assertEquals("broad_multi_state", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A command with no payload is a bare 20-byte header with length 0.
		send(14);
		String device = receive();
		assertTrue(device, device.startsWith("DEVICE#" + DeviceInfo.getImei(activity) + "#" + DeviceInfo.getVersionName(activity)));
		// The reply ends with the name set by the previous command.
		assertTrue(device.endsWith("#Phone"));
	}

	@Test
	public void callTaskJarAndCaptureCommandsReachTheirTargets() throws Exception {
		openTab();
		connect();
		// An int 1, then the number in a 32-byte zero-padded field; the tab answers by starting a
		// call intent.
		send(10, 1, field("10086", 32));
		waitFor(() -> null != shadowOf(app).peekNextStartedActivity());
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());

		// Three ints; the second and third come back as the taskType and serverPort extras.
		send(20, 1, 9, 5555);
		waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		Intent taskJar = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.taskjar.change", taskJar.getAction());
		assertEquals(9, taskJar.getIntExtra("taskType", -1));
		assertEquals(5555, taskJar.getIntExtra("serverPort", -1));

		File capture = new File(AppPaths.getCaptureDir(activity), "cap1.pcap");
		// Command 25 sets the capture options, and command 26 then starts a capture into the named
		// file with 1 and stops it with 0.
		send(25, field("-s 0", 256));
		send(26, 1, field("cap1.pcap", 256));
		waitFor(capture::exists);
		send(26, 0, field("cap1.pcap", 256));
		// Once stopped, the file holds 24 bytes, only a pcap file header, whose magic number is
		// stored in little-endian order.
		waitFor(() -> capture.length() == 24);
		assertArrayEquals(new byte[] {(byte) 0xd4, (byte) 0xc3, (byte) 0xb2, (byte) 0xa1},
				Arrays.copyOf(Files.readAllBytes(capture.toPath()), 4));
	}

	@Test
	public void serverIconClosesTheLinkAfterConfirmationAndReopensIt() throws Exception {
		openTab();
		connect();
		// While connected, a click first asks for confirmation in a dialog.
		activity.findViewById(R.id.image_ue_serverstate).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.main_server_want2disconnect), ((TextView) confirm.findViewById(R.id.text_message)).getText().toString());
		confirm.findViewById(R.id.button_positive).performClick();
		assertEquals(1, AppSettings.getInstance().getServerState());
		assertEquals(app.getString(R.string.main_serverstate_toopen), text(R.id.text_ue_serverstate));
		assertEquals(app.getString(R.string.main_serverstate_disconnect), text(R.id.text_ue_connectstate));
		assertEquals(0, AppSettings.getInstance().getAdbConnectState());
		assertEquals(-1, pc.getInputStream().read()); // the controller sees the link close
		// Closed here because connect below replaces pc, and tearDown only closes the newest
		// socket.
		pc.close();

		// A second click reopens the link with no dialog in between, so a fresh connect succeeds.
		activity.findViewById(R.id.image_ue_serverstate).performClick();
		assertEquals(0, AppSettings.getInstance().getServerState());
		assertEquals(app.getString(R.string.main_serverstate_toclose), text(R.id.text_ue_serverstate));
		connect();
	}

	@Test
	public void wifiIconsSwitchToTheCenterServiceAndStopItAfterConfirmation() throws Exception {
		openTab();
		activity.findViewById(R.id.image_ue_wifistate).performClick(); // the ADB link gives way
		assertEquals(1, AppSettings.getInstance().getServerState());
		assertEquals(0, AppSettings.getInstance().getCenterServiceState());
		// getNextStartedService and getNextStoppedService each take the oldest recorded entry, so
		// every assertion checks a separate start or stop.
		assertEquals(CenterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.main_wifistate_toclose), text(R.id.text_ue_wifistate));
		// Destroying the ADB host stops the service it started.
		controller.destroy();
		assertEquals(CenterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		controller = Robolectric.buildActivity(FragmentActivity.class).setup(); // FragmentWifi as a host shows it
		activity = controller.get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentWifi()).commitNow();
		// On this host the first click starts the service, and the second asks before the positive
		// button stops it.
		activity.findViewById(R.id.image_ue_wifistate).performClick();
		assertEquals(CenterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		activity.findViewById(R.id.image_ue_wifistate).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
		assertEquals(CenterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.main_wifistate_toopen), text(R.id.text_ue_wifistate));
	}

	@Test
	public void portInUseShowsServerPortDisable() throws Exception {
		try (ServerSocket other = new ServerSocket(FragmentAdb.SERVER_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
			openTab();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(app.getString(R.string.app_serverport_disable), ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
			assertEquals(app.getString(R.string.main_serverstate_portused), text(R.id.text_ue_connectstate));
			assertEquals(1, AppSettings.getInstance().getServerState());
		}
	}

	// The platform geocoding service: every point lies on "Test Road".
	@Implements(Geocoder.class)
	public static class AddressShadow {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, String.format(Locale.US, "1 Test Road near %.2f, %.2f", lat, lon));
			return Collections.singletonList(address);
		}
	}

	// Sends the command and lets the link and the service binding settle.
	private void command(int type) throws Exception {
		send(type);
		settle();
	}

	/**
	 * Sleeps and idles the looper 20 times, about 200 ms, with no condition to meet. It is used
	 * where nothing is expected to happen, which waitFor cannot express because it asserts.
	 */
	private void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Delivers one GPS location to the LocationManager listeners after moving the looper clock
	 * 1100 ms, then settles.
	 */
	private void fix(double lat, double lon, double altitude) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(altitude);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // a scan span later
		// Stamped after the clock moves, so the location carries the current elapsed time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
		settle();
	}

	@Test
	@Config(shadows = AddressShadow.class)
	public void gpsAndBdCommandsPassFixesToTheController() throws Exception {
		// Registers each location service's binder for its component, so the tab's bindService
		// calls receive a real binder.
		for (Class<? extends Service> cls : Arrays.asList(LocationService.class, LocationBDService.class)) {
			ComponentName name = new ComponentName(app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
					Robolectric.buildService(cls).create().get().onBind(null));
		}
		openTab();
		connect();
		// The raw stream is kept for available() checks that no bytes arrived.
		InputStream in = pc.getInputStream();

		// GPS start: the fix reaches the controller and, the first time, sets the address
		command(15);
		fix(22.543096, 114.057865, 30);
		// Altitude 30 is printed as the double 30.0; only the prefix is checked, so whatever
		// follows the last # is left open.
		assertTrue(receive().startsWith("GPS#22.543096#114.057865#30.0#"));
		// The address field is not exposed, so it is read by reflection.
		assertEquals("1 Test Road near 22.54, 114.06", ReflectionHelpers.getField(AppSettings.getInstance(), "address"));
		// GPS stop ends the fixes
		command(16);
		fix(22.6, 114.1, 30);
		// After settle, zero available bytes means nothing was sent after the stop command.
		assertEquals(0, in.available());

		// BD start: the client's GCJ-02 fix is passed on converted back to WGS-84; a fix whose
		// altitude equals its longitude is dropped
		command(22);
		fix(47.376887, 8.541694, 8.541694);
		assertEquals(0, in.available());
		fix(22.543096, 114.057865, 30);
		// The reply carries the input coordinates unchanged and, unlike the GPS reply, has no
		// trailing # field.
		assertEquals("BDGPS#22.543096#114.057865#30.0", receive());
		command(23);
		fix(22.6, 114.1, 30);
		assertEquals(0, in.available());
	}
}
