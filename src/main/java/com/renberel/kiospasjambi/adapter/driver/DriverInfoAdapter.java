/*
 * Feeds a ViewPager with one fragment per DriverInfoTabEnum entry, position by position, asking
 * each enum for its fragment through getFragment.
 */
package com.renberel.kiospasjambi.adapter.driver;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renberel.kiospasjambi.model.DriverInfoTabEnum;

import java.util.ArrayList;

public class DriverInfoAdapter extends FragmentPagerAdapter {

    private final int PAGE_COUNT;
    private final ArrayList<DriverInfoTabEnum> driverInfoTabEnums;

    public DriverInfoAdapter(final FragmentManager fragmentManager, final ArrayList<DriverInfoTabEnum> driverInfoTabEnums) {
        super(fragmentManager);
        // This count is fixed at construction, so later changes to the list's size are not
        // reflected in getCount, though getItem still reads the live list.
        PAGE_COUNT = driverInfoTabEnums.size();
        this.driverInfoTabEnums = driverInfoTabEnums;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return driverInfoTabEnums.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
