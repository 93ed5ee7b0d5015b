/*
 * Gives FragmentHostActivity a new partner settings fragment, added under the colored toolbar with
 * its up button only when there is no saved state.
 */
package com.renberel.kiospasjambi.act.account;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.account.AccountPartnerSettingFragment;

/**
 * Partner (seller) settings: hosts AccountPartnerSettingFragment.
 */
public class AccountPartnerSettingActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccountPartnerSettingFragment();
    }
}
