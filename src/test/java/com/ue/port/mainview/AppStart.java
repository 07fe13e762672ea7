/*
 * Launches the whole app in Robolectric and prints the visible view tree to standard output.
 * launch grants five permissions, registers three service binders through bindServices and builds
 * MainActivity, and MainActivityTest reuses both helpers. start clears the privacy popup if it
 * shows, checks each of five tab buttons in turn and prints the content area, then can keep the
 * looper running in step with the wall clock before tearing the activity down.
 */
package com.ue.port.mainview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belvelia.service.LocationBDService;
import com.belvelia.service.LocationService;
import com.sparklite.test.R;
import com.ue.port.service.TestService;
import com.ue.port.util.OssTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The start command, not a test: builds and resumes MainActivity in Robolectric with the stand-ins
 * and prints what the screen shows, the privacy popup first, then tab by tab.
 * mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dkeep=SECONDS]
 */
@RunWith(OssTestRunner.class) // the OSS client's httpclient before android-all's old copies, as the tests run it
public class AppStart {

    /** Grants the permissions, lets the services bind as the system would, starts MainActivity. */
    static ActivityController<MainActivity> launch() {
        // Granting these up front means MainActivity does not have to ask; MainActivityTest calls
        // bindServices alone to see the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bindServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Moves the looper clock 700 ms so work posted with a delay during setup has run before
        // the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return controller;
    }

    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Each service is created for real, and its binder is registered for an intent naming its
        // component, so a bindService for that intent gets this binder.
        for (Class<? extends Service> cls : new Class[]{TestService.class, LocationService.class, LocationBDService.class}) {
            Service service = Robolectric.buildService(cls).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
                    new ComponentName(app, cls), service.onBind(null));
        }
    }

    @Test
    public void start() throws InterruptedException {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        // Null or not showing when an earlier Agree has already stored the privacy flag.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            System.out.println("== Privacy popup (first start)");
            print(popup.getContentView(), "  ");
            popup.getContentView().findViewById(R.id.bt_privacy_dong).performClick();
            // Idling runs the work the click posted before isShowing is printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("   [Agree pressed: popup showing=" + popup.isShowing() + "]");
        }
        System.out.println("== Top menu");
        print(activity.findViewById(R.id.view_top_menu), "  ");
        int[] tabs = {R.id.rb_menu_test, R.id.rb_menu_params, R.id.rb_menu_adb, R.id.rb_menu_netinfo, R.id.rb_menu_taskjar};
        for (int id : tabs) {
            RadioButton button = (RadioButton) activity.findViewById(id);
            button.setChecked(true);
            // Half a second of looper time lets the tab switch settle before its content is
            // printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("== Tab " + button.getText() + (button.isChecked() ? " (checked)" : ""));
            print(activity.findViewById(R.id.view_content), "  ");
        }
        // -Dkeep=N keeps the app running N seconds more, for stubs/controller.py or engine.TaskEngine,
        // its clock moving as the real one does.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("keep", 0);
        for (long last = System.currentTimeMillis(), now; last < end; last = now) {
            Thread.sleep(20);
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        }
        // Walking the lifecycle down releases what the activity holds, such as the ADB tab's
        // server port.
        controller.pause().stop().destroy();
    }

    private static void print(View view, String indent) {
        // Returning here also skips every child of a hidden view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Resource ids are at least 0x01000000, while View.NO_ID and generated ids fall below
        // that, and looking up their entry name would throw.
        if (view.getId() >= 0x01000000) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]");
        }
        if (view instanceof WebView) {
            line.append(" url=").append(((WebView) view).getUrl());
        }
        line.append(view.isEnabled() ? "" : " [disabled]");
        System.out.println(line);
        // Depth first: each level of nesting adds two spaces of indent.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
