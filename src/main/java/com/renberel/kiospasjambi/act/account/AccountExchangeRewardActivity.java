/*
 * Supplies the points-exchange fragment to FragmentHostActivity; a restored activity keeps its
 * restored fragment, so createFragment matters only on a first creation.
 */
package com.renberel.kiospasjambi.act.account;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.account.AccountExchangeRewardFragment;

/**
 * Exchange of customer points for rewards: hosts AccountExchangeRewardFragment.
 */
public class AccountExchangeRewardActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccountExchangeRewardFragment();
    }
}
