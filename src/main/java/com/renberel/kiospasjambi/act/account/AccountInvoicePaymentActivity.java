package com.renberel.kiospasjambi.act.account;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.account.AccountInvoicePaymentFragment;

/**
 * Payment of an invoice: hosts AccountInvoicePaymentFragment, which reads EXTRA_SELECTED_UNIQUE_ID from this
 * activity's intent.
 */
public class AccountInvoicePaymentActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new AccountInvoicePaymentFragment();
    }
}
