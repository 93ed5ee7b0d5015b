package com.renberel.kiospasjambi.adapter.cta;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renberel.kiospasjambi.helper.utility.TabEnum;

/**
 * Pages through one fragment per AccountSettingTabEnum constant, in declaration order.
 */
public class AccountSettingAdapter extends FragmentPagerAdapter {
    private final int PAGE_COUNT = TabEnum.AccountSettingTabEnum.values().length;

    public AccountSettingAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // position indexes values() directly, so it has to stay below the constant count returned
        // by getCount.
        return TabEnum.AccountSettingTabEnum.values()[position].getFragment();
    }
}
