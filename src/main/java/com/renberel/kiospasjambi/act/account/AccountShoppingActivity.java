package com.renberel.kiospasjambi.act.account;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.account.AccountShoppingFragment;

/**
 * Purchase history opened from a call-to-action: hosts AccountShoppingFragment. The fragment leaves the toolbar
 * title to its host, so this activity sets it.
 */
public class AccountShoppingActivity extends FragmentHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            ((TextView) findViewById(R.id.toolbar_title)).setText(getString(R.string.menu_tab_account_shopping));
        }
    }

    @Override
    protected Fragment createFragment() {
        return AccountShoppingFragment.newInstance();
    }
}
