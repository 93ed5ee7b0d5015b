package com.renberel.kiospasjambi.act.driver;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.driver.DriverDetailFragment;

/**
 * Driver detail opened by the admin; DriverDetailFragment reads EXTRA_SELECTED_APP_VIEW_ID from the intent
 */
public class DriverDetailActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new DriverDetailFragment();
    }
}
