package com.ue.port.mainview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import com.belvelia.service.LocationBDService;
import com.belvelia.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.ftp.plan.AppSettings;

// GPS and BD location commands sent to the ADB tab by this test acting as the controller on
// 127.0.0.1:20600 (libSSTS00.c's frames); fixes come from Robolectric's LocationManager.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.AddressShadow.class)
public class LocationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager locationManager = app.getSystemService(LocationManager.class);
	private Socket pc;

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

	private void idle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void command(int type) throws Exception {
		ByteBuffer frame = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt(type).putInt(0).putLong(0).putInt(0);
		pc.getOutputStream().write(frame.array());
		idle();
	}

	private void fix(double lat, double lon, double altitude) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(altitude);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // a scan span later
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		idle();
	}

	private String receive() throws Exception {
		DataInputStream in = new DataInputStream(pc.getInputStream());
		byte[] text = new byte[Integer.reverseBytes(in.readInt())];
		in.readFully(text);
		return new String(text);
	}

	@Test
	public void gpsAndBdCommandsPassFixesToTheController() throws Exception {
		AppSettings.getInstance().setServerState(1);
		AppSettings.getInstance().setCenterServiceState(1);
		LocationService gps = Robolectric.buildService(LocationService.class).create().get();
		LocationBDService bd = Robolectric.buildService(LocationBDService.class).create().get();
		for (Service service : new Service[] {gps, bd}) {
			ComponentName name = new ComponentName(app, service.getClass());
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, service.onBind(null));
		}
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentAdb()).commitNow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pc = new Socket("127.0.0.1", FragmentAdb.SERVER_PORT);
		pc.setSoTimeout(5000);
		InputStream in = pc.getInputStream();
		idle();

		// GPS start: the fix reaches the controller and, the first time, sets the address
		command(15);
		fix(22.543096, 114.057865, 30);
		assertTrue(receive().startsWith("GPS#22.543096#114.057865#30.0#"));
		assertEquals("1 Test Road near 22.54, 114.06", ReflectionHelpers.getField(AppSettings.getInstance(), "address"));
		// GPS stop ends the fixes
		command(16);
		fix(22.6, 114.1, 30);
		assertEquals(0, in.available());

		// BD start: the client's GCJ-02 fix is passed on converted back to WGS-84; a fix whose
		// altitude equals its longitude is dropped
		command(22);
		fix(47.376887, 8.541694, 8.541694);
		assertEquals(0, in.available());
		fix(22.543096, 114.057865, 30);
		assertEquals("BDGPS#22.543096#114.057865#30.0", receive());
		command(23);
		fix(22.6, 114.1, 30);
		assertEquals(0, in.available());

		pc.close();
		controller.destroy();
	}
}
