package com.renberel.kiospasjambi.act.discount;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.discount.DiscountUpdateFragment;

/**
 * Form for an existing discount; DiscountUpdateFragment reads EXTRA_SELECTED_DISCOUNT_ID from the intent
 */
public class DiscountUpdateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new DiscountUpdateFragment();
    }
}
