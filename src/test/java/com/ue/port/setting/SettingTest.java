/*
 * Tests MainSetActivity's settings fragment against the plan and FTP history files on disk: task
 * switches, interval and max value, each task's dialog, FTP servers added, picked and deleted
 * through history, and the remote and local file browsers. setUp nulls the TaskPlanner singleton,
 * marks the test idle and writes both files from the bundled assets before building the activity.
 * task and plan reread the file on each call, so every assertion checks what was saved, not what a
 * screen shows. open returns whichever dialog Robolectric saw shown last.
 */
package com.ue.port.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.sparklite.test.R;
import com.ue.port.setting.browser.FileBrowse;
import com.ue.port.setting.browser.FtpFileBrowse;
import com.ue.port.util.AppPaths;

import app.base.util.FileUtil;
import app.dialog.ViewIds;
import app.ftp.core.model.FtpSiteConfig;
import app.ftp.plan.AppSettings;
import app.ftp.plan.TaskPlanner;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private Activity activity;
    private View screen;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Field instance = TaskPlanner.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the planner's static instance by reflection makes it load the files written
        // below rather than a plan cached earlier in the process.
        instance.set(null, null);
        // Idle state lets the screen save; state 1 makes it refuse, as the first test shows.
        AppSettings.getInstance().setTestState(0);
        FileUtil.writeText(AppPaths.getTestPlanFile(context), asset("testplan.task"));
        FileUtil.writeText(AppPaths.getFtpHistoryFile(context), asset("ftpservhistory.json"));
        activity = Robolectric.buildActivity(MainSetActivity.class).setup().get();
        screen = ((MainSetActivity) activity).getSupportFragmentManager().findFragmentById(R.id.view_content).getView();
    }

    private String asset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            // The "\A" delimiter makes the whole stream one token, so next() returns the full
            // asset.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private JSONObject task(String type) throws Exception {
        JSONArray tasks = new JSONObject(FileUtil.readText(AppPaths.getTestPlanFile(context)))
                .getJSONArray("TestPlans").getJSONObject(0).getJSONArray("TestTasks");
        // Returns the first task of that type, or null if the plan has none.
        for (int i = 0; i < tasks.length(); i++)
            if (tasks.getJSONObject(i).getString("TaskType").equals(type)) return tasks.getJSONObject(i);
        return null;
    }

    private JSONObject plan() throws Exception {
        return new JSONObject(FileUtil.readText(AppPaths.getTestPlanFile(context))).getJSONArray("TestPlans").getJSONObject(0);
    }

    private Dialog open(View from, int id) {
        from.findViewById(id).performClick();
        // The latest dialog is returned even if the click showed none, so a click that opens
        // nothing returns an earlier dialog.
        return ShadowDialog.getLatestDialog();
    }

    private Dialog open(Dialog from, int id) {
        return open(from.getWindow().getDecorView(), id);
    }

    private EditText edit(Dialog dialog, int id) {
        return (EditText) dialog.findViewById(id);
    }

    @Test
    public void switchesIntervalAndMaxValueAreSaved() throws Exception {
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_test_ping)).isChecked());
        // Ticking a box saves TaskEnable to the plan file at once.
        screen.findViewById(R.id.cb_test_iperf).performClick();
        assertTrue(task("iperf").getBoolean("TaskEnable"));
        screen.findViewById(R.id.cb_test_bwt).performClick();
        assertTrue(task("bwt").getBoolean("TaskEnable"));
        // iperf and bwt exclude each other: enabling bwt clears iperf in the file and on screen.
        assertFalse(task("iperf").getBoolean("TaskEnable"));
        assertFalse(((CheckBox) screen.findViewById(R.id.cb_test_iperf)).isChecked());

        AppSettings.getInstance().setTestState(1);
        // While a run is marked as on, the click is undone: the box stays ticked, the file keeps
        // true, and a toast explains why.
        screen.findViewById(R.id.cb_test_ping).performClick();
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_test_ping)).isChecked());
        assertTrue(task("ping").getBoolean("TaskEnable"));
        assertEquals(context.getString(R.string.test_testting_cantsave), ShadowToast.getTextOfLatestToast());
        AppSettings.getInstance().setTestState(0);

        EditText interval = (EditText) screen.findViewById(R.id.et_set_taskinterval);
        interval.setText("3000");
        // Saving happens on the editor action, not while the text is typed.
        interval.onEditorAction(0);
        assertEquals(3000, plan().getInt("TaskInterval"));
        screen.findViewById(R.id.rb_500).performClick();
        assertEquals(500, plan().getInt("MaxValue"));
        // The 2000 option shows the custom field, and the value typed there, 750, is what gets
        // saved.
        screen.findViewById(R.id.rb_2000).performClick();
        EditText max = (EditText) screen.findViewById(R.id.et_set_automax);
        assertEquals(View.VISIBLE, max.getVisibility());
        max.setText("750");
        max.onEditorAction(0);
        assertEquals(750, plan().getInt("MaxValue"));
    }

    @Test
    public void eachDialogOpensWithPlanValuesAndSaves() throws Exception {
        // Each row: the item that opens the dialog, the field edited, its value from the bundled
        // plan, the new value, the task type and the key it is saved under.
        Object[][] rows = {
                {R.id.ll_setting_ping, R.id.et_ping_ip, "127.0.0.1", "localhost", "ping", "Address"},
                {R.id.ll_setting_mftpdl, R.id.et_ftp_testtimes, "10", "20", "mftpdl", "DownloadTime"},
                {R.id.ll_setting_mftpul, R.id.et_ftp_threads, "1", "3", "mftpul", "Thread"},
                {R.id.ll_setting_bwt, R.id.et_udp_port, "5001", "5002", "bwt", "Port"},
                {R.id.ll_setting_iperf, R.id.et_udp_port, "5201", "5202", "iperf", "Port"},
                {R.id.ll_setting_multi, R.id.et_multi_circletimes, "1", "4", "multi", "TestTimes"}};
        for (Object[] row : rows) {
            Dialog dialog = open(screen, (Integer) row[0]);
            assertTrue(dialog.isShowing());
            assertEquals(row[2], edit(dialog, (Integer) row[1]).getText().toString());
            edit(dialog, (Integer) row[1]).setText((String) row[3]);
            dialog.findViewById(R.id.ll_button_save).performClick();
            assertFalse(dialog.isShowing());
            JSONObject task = task((String) row[4]);
            // The key is looked up on the task first (multi's TestTimes) and otherwise inside
            // TestContent.
            Object saved = task.has((String) row[5]) ? task.get((String) row[5])
                    : task.getJSONObject("TestContent").get((String) row[5]);
            // The saved value is compared as a string, so the number 20 matches "20".
            assertEquals(row[3], String.valueOf(saved));
        }
    }

    @Test
    public void emptyRequiredFieldIsRefused() throws Exception {
        Dialog dialog = open(screen, R.id.ll_setting_ping);
        edit(dialog, R.id.et_ping_ip).setText("localhost");
        // Only the packet count is empty, yet the changed address is not saved either.
        edit(dialog, R.id.et_ping_packagenum).setText("");
        dialog.findViewById(R.id.ll_button_save).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Packet count cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1", task("ping").getJSONObject("TestContent").getString("Address"));
        dialog.findViewById(R.id.ll_button_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Fills in a new server but does not save it, so callers can add fields first.
     */
    private Dialog addServer(Dialog item, String name, int port) {
        Dialog server = open(item, R.id.iv_ft_add);
        edit(server, R.id.et_ftp_servername).setText(name);
        edit(server, R.id.et_ftp_server).setText("127.0.0.1");
        edit(server, R.id.et_ftp_port).setText(String.valueOf(port));
        edit(server, R.id.et_ftp_user).setText("test");
        edit(server, R.id.et_ftp_password).setText("secret");
        return server;
    }

    private Dialog pickInHistory(Dialog server, String name) {
        Dialog list = open(server, R.id.iv_ft_historyserv);
        // The row is found by its position in the planner's server names; a name not listed gives
        // index -1.
        int index = Arrays.asList(TaskPlanner.getInstance(context).getServerNames()).indexOf(name);
        ((ListView) list.findViewById(ViewIds.list)).performItemClick(null, index, index);
        return list;
    }

    @Test
    public void serverIsAddedPickedAndDeletedInHistory() throws Exception {
        Dialog upload = open(screen, R.id.ll_setting_mftpul);
        Dialog server = addServer(upload, "Peer", 2121);
        edit(server, R.id.et_ftp_upfolder).setText("/up/");
        server.findViewById(R.id.ll_button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows: the one server in the bundled plan and the one just saved.
        assertEquals(2, ((ListView) upload.findViewById(R.id.lv_ftp_serverlist)).getAdapter().getCount());
        // Saving also adds the server to the FTP history.
        assertTrue(Arrays.asList(TaskPlanner.getInstance(context).getServerNames()).contains("Peer"));

        Dialog fresh = open(upload, R.id.iv_ft_add);
        pickInHistory(fresh, "Peer").findViewById(ViewIds.button_positive).performClick();
        assertEquals("Peer", edit(fresh, R.id.et_ftp_servername).getText().toString());
        // Picking from history fills every field, the password included.
        assertEquals("secret", edit(fresh, R.id.et_ftp_password).getText().toString());

        pickInHistory(fresh, "Peer").findViewById(ViewIds.button_nuetral).performClick();
        // The neutral button asks for confirmation, and the positive button of that dialog deletes
        // the entry.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.button_positive).performClick();
        assertFalse(FileUtil.readText(AppPaths.getFtpHistoryFile(context)).contains("\"Peer\""));
        // Only the picked entry goes; the "Local" entry stays in the file.
        assertTrue(FileUtil.readText(AppPaths.getFtpHistoryFile(context)).contains("\"Local\""));
    }

    @Test
    public void planWithoutFtpTasksGivesBlankServers() throws Exception {
        FileUtil.writeText(AppPaths.getTestPlanFile(context), "{\"TestPlans\":[{\"TestTasks\":[]}]}");
        ReflectionHelpers.setStaticField(TaskPlanner.class, "instance", null);
        // A plan with no FTP tasks still yields a server for index 0, with the default FTP port
        // 21.
        assertEquals(21, TaskPlanner.getInstance(context).getDownloadServer(0).getJSONObject("FTPSite").getInt("Port"));
        assertEquals(21, TaskPlanner.getInstance(context).getUploadServer(0).getJSONObject("FTPSite").getInt("Port"));
    }

    private void click(ListActivity browser, String name) throws Exception {
        // Listings may arrive from a background thread, so this polls up to 100 times 50 ms (5 s)
        // for the name to appear.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int p = 0; p < browser.getListAdapter().getCount(); p++) {
                Object item = browser.getListAdapter().getItem(p);
                // Local browsers list File items and the FTP browser lists FTPFile items.
                if (name.equals(item instanceof File ? ((File) item).getName() : ((FTPFile) item).getName())) {
                    browser.getListView().performItemClick(null, p, p);
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail(name + " not listed");
    }

    @Test
    public void ftpBrowserListsDescendsAndReturnsPath() throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "logs").mkdir();
        Files.write(new File(home, "logs/a.bin").toPath(), "abc".getBytes());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("test");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // A properties-based user manager is set before the user is saved to it.
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer ftp = factory.createServer();
        ftp.start();
        try {
            Dialog server = addServer(open(screen, R.id.ll_setting_mftpdl), "Peer", port);
            server.findViewById(R.id.iv_ft_openfile).performClick();
            // The open button starts the FTP browser for a result, which is fed back to the
            // activity by hand below.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(FtpFileBrowse.class.getName(), started.intent.getComponent().getClassName());
            FtpFileBrowse browser = Robolectric.buildActivity(FtpFileBrowse.class, started.intent).setup().get();
            click(browser, "logs");
            click(browser, "a.bin");
            assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
            // The returned path ends with the folder descended into and the file picked.
            assertTrue(edit(server, R.id.et_ftp_downfile).getText().toString().endsWith("/logs/a.bin"));

            // a folder the server refuses to list: the connection-failed notice, and the browser closes
            FtpFileBrowse refused = Robolectric.buildActivity(FtpFileBrowse.class, new Intent(context, FtpFileBrowse.class).putExtra("browserType", 2)
                    .putExtra("ftpserver", new FtpSiteConfig("127.0.0.1", port, "test", "secret", "nowhere/", true))).setup().get();
            // Polls up to 5 s, since the failure comes back from a background listing.
            for (int i = 0; i < 100 && !refused.isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(refused.isFinishing());
            assertEquals(context.getString(R.string.setting_ftp_conectfaild), ShadowToast.getTextOfLatestToast());
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void localBrowserReturnsPickedFile() throws Exception {
        // The file sits in the external storage root so the local browser's first listing shows
        // it.
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        File file = new File(root, "up.bin");
        Files.write(file.toPath(), "abc".getBytes());
        Dialog upload = open(screen, R.id.ll_setting_mftpul);
        upload.findViewById(R.id.iv_ftp_localfile).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        FileBrowse browser = Robolectric.buildActivity(FileBrowse.class, started.intent).setup().get();
        click(browser, "up.bin");
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        // The full path of the picked file is written into the upload dialog's local path field.
        assertEquals(file.getPath(), edit(upload, R.id.et_ftp_localpath).getText().toString());
    }
}
