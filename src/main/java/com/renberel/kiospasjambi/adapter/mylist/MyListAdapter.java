/*
 * Chooses which fragment each tab of the my-list pager shows. A state of 0 gives a set of create
 * fragments, and any other state gives the matching update fragments. The tab count comes from the
 * number of MyListTabEnum constants. getItem maps positions the same way in both branches: 0
 * product, 1 service, 2 blog, 3 place, 4 PPOB.
 */
package com.renberel.kiospasjambi.adapter.mylist;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renberel.kiospasjambi.fragment.mylist.MyListBlogCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListBlogUpdateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListPPOBCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListPPOBUpdateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListPlaceCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListPlaceUpdateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListProductCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListProductUpdateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListServiceCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListServiceUpdateFragment;
import com.renberel.kiospasjambi.helper.utility.MainEnum;

public class MyListAdapter extends FragmentPagerAdapter {

    /**
     * Fixed when the adapter is built. If the enum has more than five constants, every extra
     * position falls through to a product fragment.
     */
    private int PAGE_COUNT = MainEnum.MyListTabEnum.values().length;

    /**
     * Only 0 selects the create fragments; every other value selects the update fragments.
     */
    private int state;

    public MyListAdapter(FragmentManager fragmentManager, int state) {
        super(fragmentManager);
        this.state = state;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        if (state == 0) {
            if (position == 1) {
                fragment = new MyListServiceCreateFragment();
            } else if (position == 2) {
                fragment = new MyListBlogCreateFragment();
            } else {
                // tabNumber is the 1-based tab. For example, position 3 gives 4 and a place
                // fragment, position 4 gives 5 and a PPOB fragment, and position 0 gives 1 and
                // falls to the product fragment.
                int tabNumber = position + 1;
                if (tabNumber == 4) {
                    fragment = new MyListPlaceCreateFragment();
                } else if (tabNumber == 5) {
                    fragment = new MyListPPOBCreateFragment();
                } else {
                    fragment = new MyListProductCreateFragment();
                }
            }
        } else {
            if (position == 1) {
                fragment = new MyListServiceUpdateFragment();
            } else if (position == 2) {
                fragment = new MyListBlogUpdateFragment();
            } else {
                // Same 1-based numbering as the create branch, so both branches map each position
                // to the same kind of fragment.
                int tabNumber = position + 1;
                if (tabNumber == 4) {
                    fragment = new MyListPlaceUpdateFragment();
                } else if (tabNumber == 5) {
                    fragment = new MyListPPOBUpdateFragment();
                } else {
                    fragment = new MyListProductUpdateFragment();
                }
            }
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
