/*
 * Hosts the form that adds a courier service; a new fragment is made on a first launch and reads
 * its list from this activity's intent.
 */
package com.renberel.kiospasjambi.act.admin.product;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListCourrierServiceCreateFragment;

/**
 * Adds a service to a courier list; MyListCourrierServiceCreateFragment reads EXTRA_SELECTED_LIST_VIEW_ID
 */
public class MyListCourrierServiceCreateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new MyListCourrierServiceCreateFragment();
    }
}
