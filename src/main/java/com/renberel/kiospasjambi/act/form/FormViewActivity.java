package com.renberel.kiospasjambi.act.form;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.form.FormViewFragment;

/**
 * A form to answer (FormViewFragment). The intent carries EXTRA_SELECTED_FORM_ID and, optionally,
 * EXTRA_SELECTED_REGISTER_FORM (the answers go back to the registration screen as
 * EXTRA_SELECTED_FORM_DATA instead of being sent) or EXTRA_SELECTED_PARTNER_FLAG (the form of a
 * partner registration).
 */
public class FormViewActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new FormViewFragment();
    }
}
