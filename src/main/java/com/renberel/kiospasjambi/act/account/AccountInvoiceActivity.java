package com.renberel.kiospasjambi.act.account;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.account.AccountInvoiceFragment;

/**
 * Invoices of the user (pending and all): hosts AccountInvoiceFragment.
 */
public class AccountInvoiceActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccountInvoiceFragment();
    }
}
