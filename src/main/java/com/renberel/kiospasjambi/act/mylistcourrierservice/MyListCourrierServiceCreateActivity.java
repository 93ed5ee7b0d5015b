package com.renberel.kiospasjambi.act.mylistcourrierservice;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.mylistcourrier.MyListCourrierServiceCreateFragment;

/**
 * Seller side: adds a service to a list; MyListCourrierServiceCreateFragment reads EXTRA_SELECTED_LIST_ID
 */
public class MyListCourrierServiceCreateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new MyListCourrierServiceCreateFragment();
    }
}
