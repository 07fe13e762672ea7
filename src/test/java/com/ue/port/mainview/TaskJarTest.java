package com.ue.port.mainview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.sparklite.test.R;

import engine.TaskEngine;

// The TaskJar tab in a host activity, told what to run by the ADB tab's "com.taskjar.change"
// broadcast; the web test talks to the engine stand-in over libzmq on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class TaskJarTest {
	private static final String URL = "http://127.0.0.1:8/index.html";
	// window.performance.timing of a page whose response has arrived but whose DOM is not complete.
	private static final String TIMING = "{\"navigationStart\":1000,\"unloadEventStart\":0,\"unloadEventEnd\":0,"
			+ "\"redirectStart\":0,\"redirectEnd\":0,\"fetchStart\":1002,\"domainLookupStart\":1003,\"domainLookupEnd\":1010,"
			+ "\"connectStart\":1010,\"connectEnd\":1040,\"secureConnectionStart\":0,\"requestStart\":1041,\"responseStart\":1100,"
			+ "\"responseEnd\":1150,\"domLoading\":1120,\"domInteractive\":0,\"domContentLoadedEventStart\":0,"
			+ "\"domContentLoadedEventEnd\":0,\"domComplete\":0,\"loadEventStart\":0,\"loadEventEnd\":0}";
	private FragmentActivity activity;
	private FragmentTaskJar jar;
	private TaskEngine engine;
	private final List<Integer> reports = new ArrayList<>();
	private int qosPackets = 0;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		jar = new FragmentTaskJar();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, jar).commitNow();
		idle();
	}

	@After
	public void tearDown() {
		if (engine != null) {
			engine.close();
		}
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void taskJar(int control, int type, int port) {
		Intent intent = new Intent("com.taskjar.change");
		intent.putExtra("taskType", type);
		intent.putExtra("coltrolType", control);
		intent.putExtra("serverPort", port);
		activity.sendBroadcast(intent);
		idle();
	}

	// Runs the app's main looper until the engine gets a packet whose first int is flag (and, for
	// a report, whose type is reportType); reports and QoS packets are tallied on the way.
	private byte[] await(int flag, int reportType) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			idle();
			byte[] msg = engine.next(50);
			if (msg == null) {
				continue;
			}
			int first = TaskEngine.readInt(msg, 0);
			if (first == TaskEngine.REPORT) {
				reports.add(TaskEngine.readInt(msg, 72));
			} else if (first == TaskEngine.QOS) {
				qosPackets++;
			}
			if (first == flag && (first != TaskEngine.REPORT || reports.get(reports.size() - 1) == reportType)) {
				return msg;
			}
		}
		throw new AssertionError("engine got no packet " + flag + "/" + reportType + "; reports " + reports);
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static long monitorThreads() {
		return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
				.anyMatch(f -> f.getClassName().startsWith("com.network.libhttpweb.HttpWebManager$") && f.getMethodName().equals("run"))).count();
	}

	// Waits (at most 5 s) until the monitor thread that the last startLoad stored is in its
	// one-second sleep: a thread just started may not be running its loop yet.
	private void awaitMonitorLoop() throws InterruptedException {
		Object web = jar.getChildFragmentManager().findFragmentById(R.id.view_taskjarcontent);
		Thread monitor = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "httpWeb"), "monitorThread");
		long end = System.currentTimeMillis() + 5000;
		while (monitor.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	private boolean shown(Fragment fragment) {
		return fragment != null && fragment.isAdded() && !fragment.isHidden();
	}

	@Test
	public void webTestRunsAgainstTheEngine() throws Exception {
		int port = freePort();
		engine = new TaskEngine(System.out);
		assertTrue(engine.start(port));
		taskJar(1, 9, port);
		assertEquals(9, TaskEngine.readInt(await(TaskEngine.HELLO, 0), 4));

		engine.sendInit("task-42", URL, 10, 60, 60, 60, "Android", true);
		await(1, 0);
		engine.sendRun(1);
		await(2, 0);
		// a second start while the first load is monitored: one monitor thread runs
		engine.sendRun(1);
		await(2, 0);
		awaitMonitorLoop();
		assertEquals(1, monitorThreads());
		ViewGroup container = activity.findViewById(R.id.webview);
		WebView web = (WebView) container.getChildAt(0);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		engine.sendHeartbeat();
		await(3, 0);

		// the page hands its timing to the bridge, as the script MyWebView injects does
		Object bridge = shadowOf(web).getJavascriptInterface("android");
		bridge.getClass().getMethod("onResource", String.class).invoke(bridge, TIMING);
		await(TaskEngine.REPORT, 22);
		assertTrue(reports.toString(), reports.containsAll(List.of(50, 54, 55, 56, 1, 51, 21, 22)));
		await(TaskEngine.QOS, 0);

		engine.sendRun(2);
		byte[] last = await(TaskEngine.REPORT, 62);
		assertEquals("task-42", new String(last, 8, 7));
		assertTrue(reports.toString(), reports.containsAll(List.of(23, 26)));
		assertTrue(qosPackets > 0);
		idle();
		assertTrue(shadowOf(web).wasDestroyCalled()); // the finished test releases its page
	}

	@Test
	public void videoStartSwitchesTabAndUnknownTypeChangesNothing() {
		Fragment web = jar.getChildFragmentManager().findFragmentById(R.id.view_taskjarcontent);
		assertTrue(web instanceof FragmentHttpweb && shown(web));
		taskJar(1, 5, 4000);
		assertTrue(shown(web));

		taskJar(1, 17, 4000);
		Fragment video = null;
		for (Fragment f : jar.getChildFragmentManager().getFragments()) {
			if (f instanceof FragmentVideoPlayer) {
				video = f;
			}
		}
		assertTrue(shown(video));
		assertFalse(shown(web));
		// TSInit on the player stand-in starts loading, which the player's handler shows
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_loading).getVisibility());

		taskJar(1, 5, 4000);
		assertTrue(shown(video));
		assertFalse(shown(web));
	}
}
