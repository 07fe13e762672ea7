/*
 * Pager adapter over a caller-supplied fragment list, which it keeps rather than copies. Returning
 * POSITION_NONE makes each notifyDataSetChanged destroy and rebuild every page, so changes to that
 * list show up. getItem wraps the position with a modulo, which leaves every position below
 * getCount, the list size, unchanged.
 */
package com.ue.port.mainview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class AdapterMyFragmentPager extends FragmentStatePagerAdapter {
    ArrayList<Fragment> fragments;

    public AdapterMyFragmentPager(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position % fragments.size());
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
