package com.renberel.kiospasjambi.act.partner;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.partner.PartnerDetailFragment;

/**
 * Partner detail opened by the admin; PartnerDetailFragment reads EXTRA_SELECTED_APP_VIEW_ID from the intent
 */
public class PartnerDetailActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PartnerDetailFragment();
    }
}
