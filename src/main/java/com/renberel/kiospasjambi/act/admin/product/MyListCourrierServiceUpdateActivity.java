/*
 * Hosts the courier service editor; the base adds the fragment only when savedInstanceState is
 * null, so a recreated activity keeps the restored form.
 */
package com.renberel.kiospasjambi.act.admin.product;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListCourrierServiceUpdateFragment;

/**
 * Edits a courier list service; MyListCourrierServiceUpdateFragment reads the EXTRA_SELECTED_LIST_COURRIER_SERVICE_* extras
 */
public class MyListCourrierServiceUpdateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new MyListCourrierServiceUpdateFragment();
    }
}
