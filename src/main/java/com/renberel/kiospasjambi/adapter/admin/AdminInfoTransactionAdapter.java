/*
 * Feeds a view pager one page per TabEnum in the given list, with the count read from the list
 * once in the constructor. getItem returns the fragment of the entry at that position.
 */
package com.renberel.kiospasjambi.adapter.admin;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renberel.kiospasjambi.model.TabEnum;

import java.util.ArrayList;

public class AdminInfoTransactionAdapter extends FragmentPagerAdapter {
    private int PAGE_COUNT;
    private ArrayList<TabEnum> tabEnums;

    public AdminInfoTransactionAdapter(FragmentManager fm, ArrayList<TabEnum> tabEnums) {
        super(fm);
        this.PAGE_COUNT = tabEnums.size();
        this.tabEnums = tabEnums;
    }

    @Override
    public Fragment getItem(int position) {
        return this.tabEnums.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return(PAGE_COUNT);
    }
}
