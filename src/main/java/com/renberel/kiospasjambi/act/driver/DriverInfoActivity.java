package com.renberel.kiospasjambi.act.driver;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.driver.DriverInfoFragment;

/**
 * Driver dashboard: hosts DriverInfoFragment (information, activities, wallet and account tabs)
 */
public class DriverInfoActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new DriverInfoFragment();
    }
}
