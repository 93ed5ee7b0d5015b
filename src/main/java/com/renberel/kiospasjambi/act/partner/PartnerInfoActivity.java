package com.renberel.kiospasjambi.act.partner;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoFragment;

/**
 * Partner dashboard: hosts PartnerInfoFragment (sales, products, messages and discounts tabs)
 */
public class PartnerInfoActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PartnerInfoFragment();
    }
}
