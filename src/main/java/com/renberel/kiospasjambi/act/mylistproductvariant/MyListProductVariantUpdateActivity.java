package com.renberel.kiospasjambi.act.mylistproductvariant;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.mylistproductvariant.MyListProductVariantUpdateFragment;

/**
 * Seller side: edits a product variant; MyListProductVariantUpdateFragment reads EXTRA_SELECTED_LIST_ID and the EXTRA_SELECTED_LIST_PRODUCT_VARIANT_* extras
 */
public class MyListProductVariantUpdateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new MyListProductVariantUpdateFragment();
    }
}
