package com.renberel.kiospasjambi.act.admin.product;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListCourrierPriceCreateFragment;

/**
 * Adds a custom price to a courier list; MyListCourrierPriceCreateFragment reads EXTRA_SELECTED_LIST_VIEW_ID
 */
public class MyListCourrierPriceCreateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new MyListCourrierPriceCreateFragment();
    }
}
