/*
 * Supplies FragmentHostActivity with a fresh DriverRegisterFragment through createFragment; the
 * registration form and its behaviour live entirely in that fragment.
 */
package com.renberel.kiospasjambi.act.driver;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.driver.DriverRegisterFragment;

/**
 * Driver registration form (DriverRegisterFragment)
 */
public class DriverRegisterActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new DriverRegisterFragment();
    }
}
