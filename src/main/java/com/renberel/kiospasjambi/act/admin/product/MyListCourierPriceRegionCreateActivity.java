package com.renberel.kiospasjambi.act.admin.product;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListCourierPriceRegionCreateFragment;

/**
 * Adds a region price to a courier list; MyListCourierPriceRegionCreateFragment reads EXTRA_SELECTED_LIST_ID and EXTRA_SELECTED_LIST_VIEW_ID
 */
public class MyListCourierPriceRegionCreateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new MyListCourierPriceRegionCreateFragment();
    }
}
