package com.renberel.kiospasjambi.act.account;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.account.AccountReferralListFragment;

/**
 * Users who registered with the user's referral code: hosts AccountReferralListFragment.
 */
public class AccountReferralListActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccountReferralListFragment();
    }
}
