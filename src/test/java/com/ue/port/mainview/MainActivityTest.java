/*
 * Starts MainActivity through AppStart.launch with fresh singletons and checks what a first,
 * second and third start show, the permission request, and the copying of bundled files. Every
 * controller is kept in started so destroy can tear it down after the test, and shownTab and
 * clickPopup hold the checks the tests share. reset runs once per test, so a flag stored during
 * one start is seen by the later starts in the same test.
 */
package com.ue.port.mainview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.WindowManagerImpl;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.belvelia.fragmentparam.FragmentParams;
import com.belvelia.networkinfo.FragmentNetInfo;
import com.sparklite.test.R;
import com.ue.port.util.AppPaths;
import com.ue.port.util.PrefsStore;

import app.ftp.plan.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ShadowApplication app;
    /**
     * JUnit builds a new instance for each test, so this list starts empty; starts are appended in
     * order.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void reset() {
        // PrefsStore and AppSettings are process singletons; each test has a new app.
        ReflectionHelpers.setStaticField(PrefsStore.class, "prefsStore", null);
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @After
    public void destroy() {
        // Closes the ADB tab's server port for the tests that follow.
        for (ActivityController<MainActivity> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    private MainActivity start() {
        started.add(AppStart.launch());
        // The controller just added is the last one.
        return started.get(started.size() - 1).get();
    }

    /** The one fragment showing in the content area. */
    private Class<?> shownTab(MainActivity activity) {
        // Stays null when no fragment is visible; the assert inside fails as soon as a second
        // visible fragment turns up.
        Class<?> shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                assertEquals(null, shown);
                shown = f.getClass();
            }
        }
        return shown;
    }

    /** Clicks a popup button; the popup and its dimmed mask both leave the window manager. */
    private void clickPopup(PopupWindow popup, int id) {
        WindowManagerImpl wm = (WindowManagerImpl) popup.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windowManager = Shadow.extract(wm);
        // Counted before the click so the check holds whatever other windows are already open.
        int windows = windowManager.getViews().size();
        popup.getContentView().findViewById(id).performClick();
        // Runs the dismissal posted to the main looper before counting again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(windows - 2, windowManager.getViews().size());
    }

    @Test
    public void startShowsTabsAndPrivacyPopup() {
        // First start: the popup shows over the tabs; Cancel finishes without storing the flag.
        MainActivity activity = start();
        PopupWindow popup = app.getLatestPopupWindow();
        assertTrue(popup.isShowing());
        clickPopup(popup, R.id.bt_privacy_cancle);
        assertFalse(popup.isShowing());
        assertTrue(activity.isFinishing());

        // Next start asks again; Agree stores the flag and closes the popup, the tabs stay.
        activity = start();
        popup = app.getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // FragmentTest is the tab shown under the popup on start.
        assertEquals(FragmentTest.class, shownTab(activity));
        // shown again, the panel keeps one mask, which Agree takes away with the popup
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        int windows = windowManager.getViews().size();
        ((PrivacyPopup) ReflectionHelpers.getField(activity, "privacyPopup")).show();
        assertEquals(windows, windowManager.getViews().size());
        clickPopup(popup, R.id.bt_privacy_dong);
        assertFalse(popup.isShowing());
        assertFalse(activity.isFinishing());

        // Starting with params and ending on the test tab makes every check a real switch away
        // from the tab shown before.
        int[] buttons = {R.id.rb_menu_params, R.id.rb_menu_adb, R.id.rb_menu_netinfo, R.id.rb_menu_taskjar, R.id.rb_menu_test};
        Class<?>[] tabs = {FragmentParams.class, FragmentAdb.class, FragmentNetInfo.class, FragmentTaskJar.class, FragmentTest.class};
        for (int i = 0; i < buttons.length; i++) {
            ((RadioButton) activity.findViewById(buttons[i])).setChecked(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tabs[i], shownTab(activity));
        }

        // Third start: no popup; one back press only warns, a second within 1.5 s finishes.
        activity = start();
        // The same object as before means no new popup was created on this start.
        assertTrue(app.getLatestPopupWindow() == popup);
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // No looper time passes between the two presses.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startAsksForPermissionsBeforeBuildingTheTabs() {
        // Only the services are bound; without launch's grants, MainActivity has to ask.
        AppStart.bindServices();
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity activity = started.get(0).get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(5, asked.length);
        // The tabs are not built while the request is pending.
        assertEquals(null, activity.findViewById(R.id.view_top_menu));
        // A denial is only reported; the tabs are built all the same.
        int[] results = new int[asked.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1, asked, results);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The app needs these permissions to work. Please allow them.", ShadowToast.getTextOfLatestToast());
        assertEquals(FragmentTest.class, shownTab(activity));
    }

    @Test
    public void startKeepsSavedPlanAndCopiesBundledFiles() throws Exception {
        // A saved plan survives the start: only missing files are copied from the assets.
        Application context = RuntimeEnvironment.getApplication();
        File plan = new File(AppPaths.getTestPlanFile(context));
        plan.getParentFile().mkdirs();
        // The trailing newline makes the saved plan differ from the bundled copy, so a copy over
        // it would fail the final comparison.
        String saved = new String(context.getAssets().open("testplan.task").readAllBytes(), "UTF-8") + "\n";
        Files.write(plan.toPath(), saved.getBytes("UTF-8"));
        start();
        File history = new File(AppPaths.getFtpHistoryFile(context));
        // Polls up to 50 times at 100 ms, 5 s in all, without idling the looper, until the history
        // file has content.
        for (int i = 0; i < 50 && history.length() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(history.length() > 0);
        // The saved plan is still byte for byte what was written.
        assertEquals(saved, new String(Files.readAllBytes(plan.toPath()), "UTF-8"));
    }
}
