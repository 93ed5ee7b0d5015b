package com.renberel.kiospasjambi.act.account;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.account.AccountReferralFragment;

/**
 * Referral code of the user: hosts AccountReferralFragment, which reads EXTRA_SELECTED_USERNAME from this
 * activity's intent.
 */
public class AccountReferralActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccountReferralFragment();
    }
}
