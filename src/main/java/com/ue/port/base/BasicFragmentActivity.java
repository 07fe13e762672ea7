/*
 * Base activity that, on creation, paints the navigation bar black on Lollipop and later and keeps
 * the screen on while the activity's window is visible. switchFragment swaps fragments in a
 * container of the activity's own fragment manager the same way BaseFragment does for child
 * fragments: hide the previous one, show or add the target, and remember it in currentFragment,
 * which subclasses can read.
 */
package com.ue.port.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.sparklite.test.R;

public class BasicFragmentActivity extends FragmentActivity {
    protected final String logTag = BasicFragmentActivity.class.getSimpleName();
    protected Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setNavigationBarColor only takes effect when the window draws the system bar
            // backgrounds itself, so this flag comes first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.BLACK);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void switchFragment(int containerViewId, Fragment targetFragment, boolean reverse) {
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // reverse slides the new fragment in from the left and the old one out to the right;
        // otherwise the directions are swapped.
        if (reverse) {
            //set the default animation for switching fragment
            fragmentTransaction.setCustomAnimations(R.anim.in_from_left, R.anim.out_to_right);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
        }

        // currentFragment starts null, so the first switch only adds or shows the target.
        if (currentFragment != null) {
            fragmentTransaction.hide(currentFragment);
        }
        if(targetFragment.isAdded()) {
            fragmentTransaction.show(targetFragment);
        }
        else {
            fragmentTransaction.add(containerViewId, targetFragment);
        }
        currentFragment = targetFragment;
        fragmentTransaction.commit();
    }
}
