/*
 * Supplies a view pager with fragments from a list of TabMenuWithTwoIcon entries, one page per
 * entry. The page count is read from the list once in the constructor, and getItem returns the
 * fragment held by the entry at that position.
 */
package com.renberel.kiospasjambi.adapter.admin;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renberel.kiospasjambi.model.TabMenuWithTwoIcon;

import java.util.ArrayList;

public class AdminInfoAdapter extends FragmentPagerAdapter {
    private int PAGE_COUNT;
    private ArrayList<TabMenuWithTwoIcon> adminTabEnum;

    public AdminInfoAdapter(FragmentManager fm, ArrayList<TabMenuWithTwoIcon> adminTabEnum) {
        super(fm);
        this.PAGE_COUNT = adminTabEnum.size();
        this.adminTabEnum = adminTabEnum;
    }

    @Override
    public Fragment getItem(int position) {
        return this.adminTabEnum.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return(PAGE_COUNT);
    }
}
