package com.renberel.kiospasjambi.act.mylistcourrierservice;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.mylistcourrier.MyListCourrierServiceUpdateFragment;

/**
 * Seller side: edits a list service; MyListCourrierServiceUpdateFragment reads the EXTRA_SELECTED_LIST_COURRIER_SERVICE_* extras
 */
public class MyListCourrierServiceUpdateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new MyListCourrierServiceUpdateFragment();
    }
}
