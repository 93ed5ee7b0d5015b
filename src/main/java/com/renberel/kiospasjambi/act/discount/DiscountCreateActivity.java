package com.renberel.kiospasjambi.act.discount;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.discount.DiscountCreateFragment;

/**
 * Form for a new discount; DiscountCreateFragment ends it with RESULT_OK after saving
 */
public class DiscountCreateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new DiscountCreateFragment();
    }
}
