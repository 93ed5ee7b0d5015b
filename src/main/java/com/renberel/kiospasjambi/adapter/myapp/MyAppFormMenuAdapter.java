/*
 * Feeds a ViewPager with one fragment per MyAppFormTabEnum, taken from each enum's getFragment. As
 * each page fragment is handed out, it is also registered with the host MyAppFormMenuActivity. A
 * report fragment becomes the activity's main fragment and an order fragment its order fragment,
 * so the activity can reach them.
 */
package com.renberel.kiospasjambi.adapter.myapp;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renberel.kiospasjambi.act.myapp.MyAppFormMenuActivity;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormOrderFragment;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormReportFragment;
import com.renberel.kiospasjambi.model.MyAppFormTabEnum;

import java.util.ArrayList;

public class MyAppFormMenuAdapter extends FragmentPagerAdapter {
    /**
     * Fixed at construction, so entries added to the list later are not paged.
     */
    private final int PAGE_COUNT;
    private final ArrayList<MyAppFormTabEnum> myAppFormTabEnums;
    private final Activity activity;

    public MyAppFormMenuAdapter(FragmentManager fm, ArrayList<MyAppFormTabEnum> myAppFormTabEnums, Activity activity) {
        super(fm);
        this.PAGE_COUNT = myAppFormTabEnums.size();
        this.myAppFormTabEnums = myAppFormTabEnums;
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = myAppFormTabEnums.get(position).getFragment();
        // The activity must be a MyAppFormMenuActivity or these casts throw ClassCastException,
        // and any other fragment type is returned unregistered; FragmentPagerAdapter calls getItem
        // only for pages its FragmentManager does not already hold.
        if(fragment instanceof MyAppFormReportFragment) {
            ((MyAppFormMenuActivity) this.activity).setMainFragment(((MyAppFormReportFragment) fragment));
        } else if(fragment instanceof MyAppFormOrderFragment) {
            ((MyAppFormMenuActivity) this.activity).setOrderFragment(((MyAppFormOrderFragment) fragment));
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
