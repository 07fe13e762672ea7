/*
 * Switches child fragments inside one container of this fragment while keeping them alive: the
 * previous fragment is hidden rather than removed, and a fragment already added is shown again
 * instead of being added a second time.
 */
package com.ue.port.base;

import android.support.v4.app.Fragment;

import com.sparklite.test.R;

public abstract class BaseFragment extends Fragment {
    private Fragment currentFragment = null;

    protected void showFragment(int containerViewId, Fragment fragment) {
        android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        //set the default animation for switching fragment
        fragmentTransaction.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);

        if (currentFragment != null) {
            fragmentTransaction.hide(currentFragment);
        }
        if(fragment.isAdded()) {
            fragmentTransaction.show(fragment);
        }
        else {
            fragmentTransaction.add(containerViewId, fragment);
        }
        // Recorded before the commit so that the next call hides this fragment; commit only
        // schedules the transaction.
        currentFragment = fragment;

        fragmentTransaction.commit();
    }
}
