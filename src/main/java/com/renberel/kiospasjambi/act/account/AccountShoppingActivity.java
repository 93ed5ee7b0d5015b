package com.renberel.kiospasjambi.act.account;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.fragment.account.AccountShoppingFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

/**
 * Purchase history opened from a call-to-action: hosts AccountShoppingFragment. The fragment leaves the toolbar
 * title to its host, so this activity sets it.
 */
public class AccountShoppingActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefManager prefManager = new PrefManager(this);

        if (prefManager.getLayoutColorIcon()) {
            setContentView(R.layout.activity_default_black);
        } else {
            setContentView(R.layout.activity_default);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            // change background color
            CustomColor.changeBackgroundColor(this, toolbar);

            // change text color
            CustomColor.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));

            ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.menu_tab_account_shopping));
        }

        // The fragment looks up the toolbar title in this activity's layout, so it is added only
        // after the content view is set; a restored activity keeps its restored fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, AccountShoppingFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
