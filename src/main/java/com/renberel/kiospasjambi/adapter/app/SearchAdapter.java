/*
 * Pages the search screen's tabs, taking each page's fragment from the TabEnum at the same
 * position.
 */
package com.renberel.kiospasjambi.adapter.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renberel.kiospasjambi.model.TabEnum;

import java.util.ArrayList;

public class SearchAdapter extends FragmentPagerAdapter {

    /**
     * Fixed from the list size at construction, so later changes to the list do not change the
     * page count.
     */
    private int PAGE_COUNT;
    private final ArrayList<TabEnum> tabEnums;

    public SearchAdapter(FragmentManager fm, ArrayList<TabEnum> tabEnums) {
        super(fm);
        this.PAGE_COUNT = tabEnums.size();
        this.tabEnums = tabEnums;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        // The pager asks for a page's fragment here only when its fragment manager does not
        // already hold one for that page.
        return tabEnums.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
