package com.renberel.kiospasjambi.act.admin.product;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListProductVariantCreateFragment;

/**
 * Adds a variant to a product; MyListProductVariantCreateFragment reads EXTRA_SELECTED_LIST_ID and EXTRA_SELECTED_APP_USE_QUANTITY
 */
public class MyListProductVariantCreateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new MyListProductVariantCreateFragment();
    }
}
