package com.renberel.kiospasjambi.act.admin.product;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListProductVariantUpdateFragment;

/**
 * Edits a product variant; MyListProductVariantUpdateFragment reads EXTRA_SELECTED_LIST_VIEW_ID and the EXTRA_SELECTED_LIST_PRODUCT_VARIANT_* extras
 */
public class MyListProductVariantUpdateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new MyListProductVariantUpdateFragment();
    }
}
