/*
 * Base for activities that host a MyListFormFragment and expose the Item and an integer state they
 * work on. On back, after the normal back handling, it asks the form's currently selected child
 * fragment to reload its list when that child is a product create or update fragment.
 */
package com.renberel.kiospasjambi.act.admin.product;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListFormFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListProductCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListProductUpdateFragment;
import com.renberel.kiospasjambi.model.Item;

/**
 * Activity for filled with a form MyListFormFragment subclass
 */

public abstract class MyListActivity extends CustomActivity {
    public abstract MyListFormFragment getMyListFormFragment();

    public abstract Item getItem();

    public abstract int getState();

    @Override
    public void onBackPressed() {
        // super runs first, so any back-stack pop has already happened when the reload is
        // requested.
        super.onBackPressed();

        MyListFormFragment myListFormFragment = getMyListFormFragment();
        if (myListFormFragment != null) {
            Fragment fragment = myListFormFragment.getSelectedFragment();
            // instanceof is false for null, so a form with no selected fragment is skipped without
            // an explicit check.
            if (fragment instanceof MyListProductCreateFragment) {
                ((MyListProductCreateFragment) fragment).loadList();
            }
            if (fragment instanceof MyListProductUpdateFragment) {
                ((MyListProductUpdateFragment) fragment).loadList();
            }
        }
    }
}
