package com.ue.port.mainview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.belvelia.fragmentparam.FragmentParams;
import com.belvelia.networkinfo.FragmentNetInfo;
import com.sparklite.test.R;
import com.ue.port.util.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ShadowApplication app;

    @Before
    public void grant() {
        // PrefsStore keeps the first context's preferences in a static; each test has a new app.
        ReflectionHelpers.setStaticField(PrefsStore.class, "prefsStore", null);
        app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return activity;
    }

    /** The one fragment showing in the content area. */
    private Class<?> shownTab(MainActivity activity) {
        Class<?> shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                assertEquals(null, shown);
                shown = f.getClass();
            }
        }
        return shown;
    }

    private void clickPopup(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        assertEquals(FragmentTest.class, shownTab(activity));
        clickPopup(popup, R.id.bt_privacy_dong);
        assertFalse(popup.isShowing());
        assertFalse(activity.isFinishing());

        int[] buttons = {R.id.rb_menu_params, R.id.rb_menu_adb, R.id.rb_menu_netinfo, R.id.rb_menu_taskjar, R.id.rb_menu_test};
        Class<?>[] tabs = {FragmentParams.class, FragmentAdb.class, FragmentNetInfo.class, FragmentTaskJar.class, FragmentTest.class};
        for (int i = 0; i < buttons.length; i++) {
            ((RadioButton) activity.findViewById(buttons[i])).setChecked(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tabs[i], shownTab(activity));
        }

        // Third start: no popup; one back press only warns, a second within 1.5 s finishes.
        activity = start();
        assertTrue(app.getLatestPopupWindow() == popup);
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
