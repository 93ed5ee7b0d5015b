package com.renberel.kiospasjambi.act.account;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.account.AccountProfileFormFragment;

/**
 * Edits the profile: hosts AccountProfileFormFragment, which sets RESULT_OK and finishes this activity once the
 * profile is saved, so AccountProfileFragment reloads it.
 */
public class AccountProfileUpdateActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccountProfileFormFragment();
    }
}
