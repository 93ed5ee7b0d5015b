package com.renberel.kiospasjambi.adapter.cta;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renberel.kiospasjambi.model.TabEnum;

import java.util.ArrayList;

/**
 * Pages a ViewPager through the fragments supplied by a list of TabEnum entries, one page per
 * entry in list order.
 */
public class AccountAdapter extends FragmentPagerAdapter {
    private final int PAGE_COUNT;
    private final ArrayList<TabEnum> accountTabEnum;

    public AccountAdapter(FragmentManager fm, ArrayList<TabEnum> tabEnums) {
        super(fm);
        this.accountTabEnum = tabEnums;
        // The page count is fixed at construction, so entries added to the list later are never
        // paged.
        this.PAGE_COUNT = this.accountTabEnum.size();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        return this.accountTabEnum.get(position).getFragment();
    }
}
