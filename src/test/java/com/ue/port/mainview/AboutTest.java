/*
 * Tests the About, privacy-policy and tools screens, the licence checker, log upload and the
 * version check against a LocalObjectStore on the loopback address, run under OssTestRunner. setUp
 * clears the PrefsStore static, grants phone-state permission with a fixed IMEI, starts the store
 * on a free port and points the OssConfig endpoint property at it; tearDown clears the property
 * and stops the store. Work done off the main thread is awaited with waitFor, which polls a
 * condition while idling the main looper. Tests seed the store with put and check uploads with
 * get.
 */
package com.ue.port.mainview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sparklite.test.R;
import com.ue.port.util.AppPaths;
import com.ue.port.util.LicenseChecker;
import objectstore.LocalObjectStore;
import com.ue.port.util.OssTestRunner;
import com.ue.port.util.PrefsStore;

import app.base.util.OssConfig;
import app.ftp.plan.AppSettings;

import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

// About, privacy page, tools screen and the object store, with LocalObjectStore on 127.0.0.1.
@RunWith(OssTestRunner.class)
public class AboutTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private LocalObjectStore store;

	@Before
	public void setUp() throws Exception {
		// Clears the static so prefs held by an earlier test in the same process are not seen
		// here.
		ReflectionHelpers.setStaticField(PrefsStore.class, "prefsStore", null);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// This IMEI is the value the About and tools screens and the log upload path are checked
		// against.
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setImei("860000000000001");
		// Port 0 lets the system pick a free port; endpoint() then gives the address the app is
		// pointed at.
		store = new LocalObjectStore(0);
		System.setProperty(OssConfig.ENDPOINT_PROPERTY, store.endpoint());
	}

	@After
	public void tearDown() {
		System.clearProperty(OssConfig.ENDPOINT_PROPERTY);
		store.stop();
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Tries up to 500 times with a 10 ms sleep, about 5 s. The main looper is idled after each
		// sleep so posted callbacks can change the condition.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Rechecks once more so a timeout fails the test instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutShowsVersionImeiAndRefusedLicence() throws Exception {
		// a first run that fails (a fragment with no context yet) leaves the copy to the next start
		new AboutFragment().onCreate(null);
		// Gives the failed background copy time to finish before checking that the flag stayed
		// false.
		Thread.sleep(300);
		assertFalse(AppSettings.getInstance().isAssetsCopied());
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		waitFor(() -> AppSettings.getInstance().isAssetsCopied());
		// the trace switch's scripts are copied out for the tools screen
		waitFor(() -> new File(app.getFilesDir(), "usb_diag_adb.sh").exists() && new File(app.getFilesDir(), "usb_rndis_diag.sh").exists());
		assertEquals("v1.0", text(about, R.id.tv_about_version));
		assertEquals("860000000000001", text(about, R.id.tv_port_imei));
		// With no licence file present the screen shows the refusal text.
		assertEquals(app.getString(R.string.main_copyright_faild), text(about, R.id.tv_port_grant));

		about.findViewById(R.id.my_port_tools).performClick();
		// Tapping tools starts no activity in this setup.
		assertNull(shadowOf(app).getNextStartedActivity());
		about.findViewById(R.id.my_privacy_policy).performClick();
		assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void licenceIsRefusedWithOrWithoutAFile() throws Exception {
		// Returns 0 when no licence file is present.
		assertEquals(0, new LicenseChecker().checkLicense(app)); // no licence file
		// On the SparkLite terminal the file comes from the object store, and the decoder refuses it.
		ShadowBuild.setModel("SparkLite S1");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// The object key starts with the ANDROID_ID set just above. The checker fetches that file
		// into the internal dir, refuses it with result 2, and leaves trace off, unlicensed and
		// with an empty licence time.
		store.put("nmarssparklite", "a1b2c3/libsystem.wd", "{\"ProductKey\":\"SparkLite\"}".getBytes());
		LicenseChecker checker = new LicenseChecker();
		assertEquals(2, checker.checkLicense(app));
		assertTrue(new File(AppPaths.getInternalDir(app), "libsystem.wd").exists());
		assertFalse(checker.isTraceOpen());
		assertFalse(AppSettings.getInstance().isLicensed());
		assertEquals("", AppSettings.getInstance().getLicenseTime());
	}

	@Test
	public void privacyPageShowsTheBundledPage() throws Exception {
		PrivacyPolicyActivity privacy = Robolectric.setupActivity(PrivacyPolicyActivity.class);
		// The page's WebView is the first child of the content frame.
		WebView web = (WebView) ((FrameLayout) privacy.findViewById(R.id.layout_fmme_content)).getChildAt(0);
		assertEquals("file:///android_asset/userprivacy.html", shadowOf(web).getLastLoadedUrl());
		// Reads the asset itself to confirm that the loaded URL points at real bundled content.
		String page = new String(app.getAssets().open("userprivacy.html").readAllBytes(), "UTF-8");
		assertTrue(page.contains("Privacy policy"));
	}

	@Test
	public void logUploadCommandPutsTheFileUnderProjectAndImei() throws Exception {
		File log = new File(app.getFilesDir(), "ue.log");
		Files.write(log.toPath(), "log line".getBytes());
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentAdb()).commitNow();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the tab opens its link
		try (Socket pc = new Socket("127.0.0.1", FragmentAdb.SERVER_PORT)) {
			// The parameter is '#'-separated: project, IMEI, local log path and remote name,
			// zero-padded to 256 bytes.
			byte[] param = Arrays.copyOf(("proj1#860000000000001#" + log + "#ue_0101.log#").getBytes(), 256);
			// Little-endian frame: a 20-byte header of command 21, an int 0, a long 0 and body
			// length 260, then a body of an int 0 plus the 256 parameter bytes, so 20 + 260 = 280
			// bytes.
			ByteBuffer frame = ByteBuffer.allocate(20 + 260).order(ByteOrder.LITTLE_ENDIAN);
			frame.putInt(21).putInt(0).putLong(0L).putInt(260).putInt(0).put(param);
			pc.getOutputStream().write(frame.array());
			// The upload lands in bucket uelog under project/IMEI/remote name.
			waitFor(() -> null != store.get("uelog", "proj1/860000000000001/ue_0101.log"));
		}
		assertArrayEquals("log line".getBytes(), store.get("uelog", "proj1/860000000000001/ue_0101.log"));
	}

	@Test
	public void toolsScreenShowsVersionsAndSwitchesTheTrace() throws Exception {
		PortActivity port = Robolectric.setupActivity(PortActivity.class);
		assertEquals("1.0.0", text(port, R.id.text_main_softversion));
		assertEquals(Build.MODEL, text(port, R.id.text_main_phoneversion));
		assertEquals("860000000000001", text(port, R.id.text_main_imei));
		assertEquals(app.getString(R.string.main_tracestate_toopen), text(port, R.id.text_ue_tracestate));

		port.findViewById(R.id.image_ue_tracestate).performClick();
		assertEquals(app.getString(R.string.main_tracestate_toclose), text(port, R.id.text_ue_tracestate));
		port.findViewById(R.id.image_ue_tracestate).performClick(); // closing asks first
		ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
		assertEquals(app.getString(R.string.main_tracestate_toopen), text(port, R.id.text_ue_tracestate));
	}

	@Test
	public void versionCheckDownloadsPolicyAndOnlyANewerApk() throws Exception {
		PortActivity port = Robolectric.setupActivity(PortActivity.class);
		File apk = new File(AppPaths.getInstallApkFile(port));
		// versionCode 1 counts as up to date: the latest-version toast shows, the policy file is
		// saved and no APK is fetched.
		store.put("versionupdate", "UpdatePolicy.json", "{\"versionCode\":1,\"versionName\":\"1.0.0\"}".getBytes());
		store.put("versionupdate", "install.apk", "APK".getBytes());
		port.findViewById(R.id.iv_version_check).performClick();
		// The check button is re-enabled once the check finishes.
		waitFor(() -> port.findViewById(R.id.iv_version_check).isEnabled());
		assertEquals(app.getString(R.string.port_version_latest), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(AppPaths.getUpdatePolicyFile(port)).exists());
		assertFalse(apk.exists());

		// versionCode 2 is newer, so the APK is downloaded before the install dialog, which shows
		// versionName 1.1.0.
		store.put("versionupdate", "UpdatePolicy.json", "{\"versionCode\":2,\"versionName\":\"1.1.0\"}".getBytes());
		port.findViewById(R.id.iv_version_check).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertArrayEquals("APK".getBytes(), Files.readAllBytes(apk.toPath()));
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(String.format(app.getString(R.string.port_version_install), "1.1.0"), ((TextView) offer.findViewById(R.id.text_message)).getText().toString());
		offer.findViewById(R.id.button_positive).performClick();
		// Confirming opens the saved APK with a VIEW intent typed as a package archive.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
