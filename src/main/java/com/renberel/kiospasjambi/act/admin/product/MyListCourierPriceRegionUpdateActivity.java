/*
 * Hosts the courier region price editor; the fragment reads its extras from this activity's
 * intent, so a caller must put them on the intent that starts it.
 */
package com.renberel.kiospasjambi.act.admin.product;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListCourierPriceRegionUpdateFragment;

/**
 * Edits a courier region price; MyListCourierPriceRegionUpdateFragment reads EXTRA_SELECTED_LIST_COURIER_PRICE_REGION_ID
 */
public class MyListCourierPriceRegionUpdateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new MyListCourierPriceRegionUpdateFragment();
    }
}
