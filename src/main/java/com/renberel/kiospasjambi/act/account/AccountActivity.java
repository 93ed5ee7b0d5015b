package com.renberel.kiospasjambi.act.account;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.account.AccountFragment;

/**
 * Account screen opened from a call-to-action or a points notification: hosts AccountFragment (profile, shopping and
 * discussion tabs, or the log-in prompt when nobody is logged in).
 */
public class AccountActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return AccountFragment.newInstance();
    }
}
