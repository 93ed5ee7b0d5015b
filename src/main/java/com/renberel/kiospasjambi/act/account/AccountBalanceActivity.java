/*
 * Shows the balance screen by handing FragmentHostActivity a new AccountBalanceFragment, which the
 * base adds into the container only on a first creation.
 */
package com.renberel.kiospasjambi.act.account;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.account.AccountBalanceFragment;

/**
 * Balance history with top-up and withdraw: hosts AccountBalanceFragment.
 */
public class AccountBalanceActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return AccountBalanceFragment.newInstance();
    }
}
