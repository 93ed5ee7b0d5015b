package com.renberel.kiospasjambi.act.partner;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoDetailFragment;

/**
 * Seller info seen by a buyer; PartnerInfoDetailFragment reads EXTRA_SELECTED_APP_VIEW_ID and EXTRA_SELECTED_LIST_VIEW_ID from the intent
 */
public class PartnerInfoDetailActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PartnerInfoDetailFragment();
    }
}
