package com.renberel.kiospasjambi.act.account;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.account.AccountInvoiceDetailFragment;

/**
 * One invoice: hosts AccountInvoiceDetailFragment, which reads EXTRA_SELECTED_UNIQUE_ID from this activity's intent.
 */
public class AccountInvoiceDetailActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccountInvoiceDetailFragment();
    }
}
