package com.renberel.kiospasjambi.act.account;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.account.AccountInvoiceCheckoutFragment;

/**
 * Choice of the payment method of an unpaid invoice: hosts AccountInvoiceCheckoutFragment, which reads
 * EXTRA_SELECTED_UNIQUE_ID from this activity's intent.
 */
public class AccountInvoiceCheckoutActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccountInvoiceCheckoutFragment();
    }
}
