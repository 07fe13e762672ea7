package com.ue.port.mainview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sparklite.test.R;
import com.ue.port.history.HistoryActivity;
import com.ue.port.service.TestService;
import com.ue.port.util.AppPaths;
import com.ue.port.util.PrefsStore;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.base.util.AssetUtil;
import app.base.util.FileUtil;
import app.ftp.plan.AppSettings;
import app.ftp.plan.HistoryDao;
import app.ftp.plan.TaskPlanner;

/** The Test tab against peers on 127.0.0.1: Apache FtpServer in-process, the system ping, an iperf3 server. */
@RunWith(RobolectricTestRunner.class)
public class TestTabTest {
    private Application app;
    private MainActivity activity;
    private FtpServer ftpServer;
    private Process iperfServer;
    private int ftpPort, iperfPort;
    private File ftpHome;
    private final List<String> taskNames = new ArrayList<>();
    /**
     * The supplier calls AppSettings.getInstance() on every check, so it sees the instance created
     * after reset rather than one captured earlier.
     */
    private final BooleanSupplier idle = () -> AppSettings.getInstance().isIdle();

    /**
     * Binding to port 0 makes the OS pick a free port, and the socket is closed at once; the
     * number is only known to be free at that moment.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The process-wide singletons keep the files of the test that made them. */
    private static void reset() {
        // Nulling each static "instance" makes the next getInstance build a new object that reads
        // the current files.
        for (Class<?> c : new Class<?>[]{TaskPlanner.class, HistoryDao.class, AppSettings.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    @Before
    public void setUp() throws Exception {
        reset();
        // PrefsStore keeps its own static cache under another field name, so it is cleared
        // separately.
        ReflectionHelpers.setStaticField(PrefsStore.class, "prefsStore", null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The service is only created, not started; the binder from its onBind is what a
        // bindService call for this intent receives.
        TestService service = Robolectric.buildService(TestService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TestService.class),
                new ComponentName(app, TestService.class), service.onBind(null));

        ftpHome = new File(app.getCacheDir(), "ftp");
        ftpHome.mkdirs();
        // 4 << 20 is 4,194,304 bytes; setLength sizes the file without writing content, and it is
        // the file the FTP download task fetches.
        try (RandomAccessFile f = new RandomAccessFile(new File(ftpHome, "download.bin"), "rw")) {
            f.setLength(4 << 20);
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        ftpPort = freePort();
        listener.setPort(ftpPort);
        listener.setServerAddress("127.0.0.1");
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("test");
        user.setPassword("test");
        user.setHomeDirectory(ftpHome.getAbsolutePath());
        // WritePermission lets the upload task store its file in ftpHome, where the first test
        // measures its length.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftpServer = factory.createServer();
        ftpServer.start();
        iperfPort = freePort();
        // iperf3 must be on the PATH; its combined output goes to a log in the cache dir, so it
        // never fills a pipe.
        iperfServer = new ProcessBuilder("iperf3", "-s", "-p", String.valueOf(iperfPort)).redirectErrorStream(true)
                .redirectOutput(new File(app.getCacheDir(), "iperf3.log")).start();
        // Gives the iperf3 process time to start listening before a test can reach it.
        Thread.sleep(500);
    }

    @After
    public void tearDown() {
        ftpServer.stop();
        iperfServer.destroy();
        reset();
    }

    /** The stored plan (from the bundled one) pointed at the local peers, with the given tasks enabled. */
    private void writePlan(int iperfTime, String... enabled) throws Exception {
        // Both files are recopied from assets on every call, so each call starts from the bundled
        // plan and not from an earlier rewrite.
        String planFile = AppPaths.getTestPlanFile(app);
        AssetUtil.copyAsset(app, "testplan.task", planFile);
        AssetUtil.copyAsset(app, "ftpservhistory.json", AppPaths.getFtpHistoryFile(app));
        JSONObject root = new JSONObject(FileUtil.readText(planFile));
        JSONObject plan = root.getJSONArray("TestPlans").getJSONObject(0);
        // A 100 ms TaskInterval keeps the pauses between tasks short.
        plan.put("TaskInterval", 100);
        JSONArray tasks = plan.getJSONArray("TestTasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            JSONObject content = task.getJSONObject("TestContent");
            String type = task.getString("TaskType");
            // A task is enabled only when its TaskType is among the arguments; with none given,
            // every task is disabled.
            task.put("TaskEnable", java.util.Arrays.asList(enabled).contains(type));
            if (type.equals("ping")) {
                // Three pings 0.2 s apart make the tab end with "3/3".
                task.put("TestTimes", 3);
                content.put("TestInterval", 0.2);
            } else if (type.startsWith("mftp")) {
                // Only the first entry of ServerAry is pointed at the local FTP port.
                content.getJSONArray("ServerAry").getJSONObject(0).getJSONObject("FTPSite").put("Port", ftpPort);
                content.put(type.equals("mftpdl") ? "DownloadTime" : "UploadTime", 2);
            } else if (type.equals("multi")) {
                JSONArray list = content.getJSONArray("MultiList");
                for (int j = 0; j < list.length(); j++) {
                    // Sub-tasks of multi are enabled by a "+" prefix, so "+ping" enables ping
                    // inside multi without enabling the top-level ping task.
                    list.getJSONObject(j).put("TaskEnable", java.util.Arrays.asList(enabled).contains("+" + list.getJSONObject(j).getString("TaskType")));
                }
            } else if (type.equals("iperf")) {
                // These values appear in the iperf command shown: port, "-t 2" for iperfTime 2,
                // "-u" for UDP, and "-b 2000K" for a bandwidth of 2000.
                content.put("Port", iperfPort).put("TestTime", iperfTime).put("Protocol", "UDP").put("UDPBandwidth", 2000);
            }
        }
        FileUtil.writeText(planFile, root.toString());
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the looper clock 700 ms runs work the activity posted with a delay during
        // setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the state matches or the time is up; notes the task names shown. */
    private float waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        float dial = 0;
        long end = System.currentTimeMillis() + millis;
        // Each pass sleeps 20 ms of real time so the service's worker threads progress, then
        // advances the looper 50 ms so their posted UI updates run.
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String name = text(R.id.tv_cur_task_name);
            // A name is added only when it differs from the last one, so taskNames ends up as the
            // order of tasks shown; the list is never cleared within a test.
            if (taskNames.isEmpty() || !taskNames.get(taskNames.size() - 1).equals(name)) {
                taskNames.add(name);
            }
            // The highest dial value seen is kept because the dial may drop back once the run
            // ends.
            dial = Math.max(dial, ((TestView) activity.findViewById(R.id.tv_data_rate_view)).getCreditValue());
        }
        // A last drain runs updates posted just before the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
        return dial;
    }

    @Test
    public void runGoesToTheEndAndHistoryListsIt() throws Exception {
        writePlan(2, "ping", "mftpdl", "mftpul", "iperf");
        start();
        assertEquals("Ping Job", text(R.id.tv_cur_task_name));
        click(R.id.bt_test_state);
        assertTrue(AppSettings.getInstance().isTestRunning());
        float dial = waitFor(idle, 60000);

        // The order follows the plan's task order with only the enabled tasks.
        assertEquals("[Ping Job, FTP Download Job, FTP Upload Job, Iperf Job]", taskNames.toString());
        assertEquals("3/3", text(R.id.tv_ping_times));
        assertTrue(text(R.id.tv_ping_delay), text(R.id.tv_ping_delay).matches("[\\d.]+ms"));
        assertTrue(text(R.id.tv_datarate_up), text(R.id.tv_datarate_up).matches("[\\d.]+Mbps"));
        assertTrue(text(R.id.tv_datarate_down), text(R.id.tv_datarate_down).matches("[\\d.]+Mbps"));
        assertEquals("1/1", text(R.id.tv_task_times));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.pb_taskprogress)).getProgress());
        assertTrue("dial " + dial, dial > 1);
        assertEquals("127.0.0.1", text(R.id.tv_task_host));
        assertEquals("iperf -c 127.0.0.1 -p " + iperfPort + " -t 2 -P 1 -u -b 2000K", text(R.id.tv_task_iperf_cmd));
        // the 2 s FTP upload: the rate kept is the bytes moved over those 2 s, the last one shown is in line
        double moved = new File(ftpHome, "upload_0_0.dat").length() * 8 / 1e6 / 2;
        // Entry 0 is the only run so far.
        double kept = Double.parseDouble(HistoryDao.getInstance(app).getAll().getJSONObject(0).getString("FtpUpQos").replace("Mbps", ""));
        double lastShown = Double.parseDouble(text(R.id.tv_datarate_up).replace("Mbps", ""));
        // With the 20 Mbps example the stored rate must fall within 1 Mbps (5%).
        assertEquals(moved, kept, moved * 0.05);
        // With the 20 Mbps example the last rate shown must exceed about 6.67 Mbps.
        assertTrue(lastShown + " after " + kept, lastShown > kept / 3);

        // a second run, multi: ping and FTP download together; History lists it first, delete empties it
        writePlan(2, "multi", "+ping", "+mftpdl");
        // The planner cached the first plan, so it is cleared for the rewritten one to be read.
        ReflectionHelpers.setStaticField(TaskPlanner.class, "instance", null);
        click(R.id.bt_test_state);
        waitFor(idle, 20000);
        assertEquals("Multi Job", text(R.id.tv_cur_task_name));
        assertEquals("Ping:127.0.0.1  FTPDL: 127.0.0.1", text(R.id.tv_task_host));
        click(R.id.iv_history_data);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), intent.getComponent().getClassName());
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ListView list = (ListView) history.findViewById(R.id.lv_historylist);
        // One row per run: the full run and the multi run.
        assertEquals(2, list.getAdapter().getCount());
        String[] rows = new String[2];
        for (int i = 0; i < 2; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows[i] = ((TextView) row.findViewById(R.id.tv_pingdelay)).getText() + " " + ((TextView) row.findViewById(R.id.tv_ftpdown)).getText()
                    + " " + ((TextView) row.findViewById(R.id.tv_ftpup)).getText() + " " + ((TextView) row.findViewById(R.id.tv_bwtdown)).getText();
        }
        // The newest run, multi, comes first; it had no upload or iperf part, so those columns
        // show "--".
        assertTrue(rows[0], rows[0].matches("[\\d.]+ms [\\d.]+Mbps -- --"));
        // The older full run has all four values.
        assertTrue(rows[1], rows[1].matches("[\\d.]+ms [\\d.]+Mbps [\\d.]+Mbps [\\d.]+Mbps"));
        history.findViewById(R.id.iv_history_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // Deleting clears the history file as well as the list.
        assertEquals("[]", FileUtil.readText(AppPaths.getTestHistoryFile(app)));
    }

    @Test
    public void stopHaltsTheRun() throws Exception {
        // A 30 s iperf time keeps the run going well past the moment of the stop.
        writePlan(30, "iperf", "multi");
        start();
        click(R.id.bt_test_state);
        // The download rate showing Mbps means iperf is reporting when the stop is clicked.
        waitFor(() -> text(R.id.tv_datarate_down).endsWith("Mbps"), 10000);
        // No idle after this click, so the check below sees the state the click set directly.
        activity.findViewById(R.id.bt_test_state).performClick();
        // stopping, or already idle when the service has ended the run
        assertTrue(!AppSettings.getInstance().isTestRunning());
        long begin = System.currentTimeMillis();
        waitFor(idle, 10000);
        assertTrue(AppSettings.getInstance().isIdle());
        // Returning to idle in under 5 s shows the 30 s iperf task was cut short.
        assertTrue(System.currentTimeMillis() - begin < 5000);
        assertEquals("Iperf Job", text(R.id.tv_cur_task_name));
        // The halted run still leaves one history entry.
        assertEquals(1, HistoryDao.getInstance(app).getAll().length());

        // the tab made again while a run is on (as on rotation) resumes before its service connects
        AppSettings.getInstance().setTestState(1);
        start();
        assertEquals("Iperf Job", text(R.id.tv_cur_task_name));
        // Back to idle, so state 1 is not left behind.
        AppSettings.getInstance().setTestState(0);
    }

    @Test
    public void nothingEnabledShowsToast() throws Exception {
        // No arguments, so every task is disabled.
        writePlan(2);
        start();
        click(R.id.bt_test_state);
        assertEquals("Enable a task first", ShadowToast.getTextOfLatestToast());
        assertTrue(AppSettings.getInstance().isIdle());

        // an enabled FTP task without servers counts as nothing to run
        writePlan(2, "mftpdl");
        String planFile = AppPaths.getTestPlanFile(app);
        JSONObject root = new JSONObject(FileUtil.readText(planFile));
        // This relies on TestTasks index 1 being the mftpdl task in the bundled plan.
        root.getJSONArray("TestPlans").getJSONObject(0).getJSONArray("TestTasks").getJSONObject(1)
                .getJSONObject("TestContent").put("ServerAry", new JSONArray());
        FileUtil.writeText(planFile, root.toString());
        ReflectionHelpers.setStaticField(TaskPlanner.class, "instance", null);
        // Clearing the shadow's toasts makes the next assertion depend on a toast from the second
        // click only.
        ShadowToast.reset();
        click(R.id.bt_test_state);
        assertEquals("Enable a task first", ShadowToast.getTextOfLatestToast());
        assertTrue(AppSettings.getInstance().isIdle());
    }
}
