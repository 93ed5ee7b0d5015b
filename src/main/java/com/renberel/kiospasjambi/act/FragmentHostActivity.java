package com.renberel.kiospasjambi.act;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

/**
 * Base of the activities that host one fragment in R.id.container of activity_default (or
 * activity_default_black when the icons are dark), under a toolbar in the user's colors with an up
 * button. The fragment reads its arguments from the host's intent and, mostly, writes its own
 * title into toolbar_title. Each host names its fragment (createFragment) and keeps what only it
 * does (the data its fragments share, receivers, back handling).
 */
public abstract class FragmentHostActivity extends CustomActivity {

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
            CustomColor.changeTextColorFont(this, toolbar.findViewById(R.id.toolbar_title));
        }

        // The fragment looks up the toolbar title in this layout, so it is added only after the
        // content view is set; a restored activity keeps its restored fragment.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();

            if (fragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, fragment, getFragmentTag())
                        .commit();
            }
        }
    }

    /**
     * The fragment shown when the activity is first created, or null when the host adds it itself
     * later (once the data it reads has been loaded).
     */
    protected abstract Fragment createFragment();

    /**
     * Tag of the fragment, for a host that finds it again after a restore; none by default.
     */
    protected String getFragmentTag() {
        return null;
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
