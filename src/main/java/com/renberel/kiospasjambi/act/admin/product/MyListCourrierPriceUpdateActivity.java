/*
 * Hosts the courier custom price editor under the shared toolbar; getFragmentTag is not
 * overridden, so the fragment is added without a tag.
 */
package com.renberel.kiospasjambi.act.admin.product;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListCourrierPriceUpdateFragment;

/**
 * Edits a courier custom price; MyListCourrierPriceUpdateFragment reads the EXTRA_SELECTED_LIST_COURRIER_PRICE_* extras
 */
public class MyListCourrierPriceUpdateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new MyListCourrierPriceUpdateFragment();
    }
}
