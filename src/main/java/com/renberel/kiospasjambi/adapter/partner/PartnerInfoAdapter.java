/*
 * Backs a fragment pager with one page per tab entry, handing each page the fragment stored in
 * that entry.
 */
package com.renberel.kiospasjambi.adapter.partner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renberel.kiospasjambi.model.TabMenuWithIcon;

import java.util.ArrayList;

public class PartnerInfoAdapter extends FragmentPagerAdapter {

    private int PAGE_COUNT;
    private ArrayList<TabMenuWithIcon> partnerTabEnum;

    public PartnerInfoAdapter(FragmentManager fm, ArrayList<TabMenuWithIcon> partnerTabEnum) {
        super(fm);
        // The page count is fixed here from the list size, so entries added to the list later are
        // not counted.
        PAGE_COUNT = partnerTabEnum.size();
        this.partnerTabEnum = partnerTabEnum;
    }

    @Override
    public Fragment getItem(int position) {
        return partnerTabEnum.get(position).getFragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
