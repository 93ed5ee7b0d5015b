package com.renberel.kiospasjambi.act.form;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.form.FormViewShowFragment;

/**
 * Read-only view of a form answered by a user (admin side); FormViewShowFragment reads EXTRA_SELECTED_FORM_ID and EXTRA_SELECTED_FORM_ADMIN_ID from the intent
 */
public class FormViewShowActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new FormViewShowFragment();
    }
}
