/*
 * Supplies one fragment per TabEnum entry to a ViewPager, in list order, taking each page's
 * fragment from its enum's getFragment.
 */
package com.renberel.kiospasjambi.adapter.driver;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renberel.kiospasjambi.model.TabEnum;

import java.util.ArrayList;

public class DriverInfoActivitiesAdapter extends FragmentPagerAdapter {

    private final int PAGE_COUNT;
    private final ArrayList<TabEnum> tabEnums;

    public DriverInfoActivitiesAdapter(final FragmentManager fragmentManager, final ArrayList<TabEnum> tabEnums) {
        super(fragmentManager);
        // The page count is taken once here, so entries added to the list later do not add pages.
        PAGE_COUNT = tabEnums.size();
        this.tabEnums = tabEnums;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return tabEnums.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
