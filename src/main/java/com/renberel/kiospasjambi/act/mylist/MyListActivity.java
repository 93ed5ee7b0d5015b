/*
 * Shared base for the list create and update screens. Subclasses supply the form fragment, the
 * item being edited and a state code, and the shared back handling uses the form fragment to
 * refresh a product list after leaving a sub-screen.
 */
package com.renberel.kiospasjambi.act.mylist;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.fragment.mylist.MyListFormFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListProductCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListProductUpdateFragment;
import com.renberel.kiospasjambi.model.Item;

public abstract class MyListActivity extends CustomActivity {

    public abstract MyListFormFragment getMyListFormFragment();
    public abstract Item getItem();
    /**
     * The create screen returns 0 and the update screen returns 1.
     */
    public abstract int getState();

    @Override
    public void onBackPressed() {
        // The default back handling runs first, before the selected product fragment reloads its
        // list.
        super.onBackPressed();

        // Jika ada update di submenu, refresh data list yang sedang diupdate isinya
        MyListFormFragment myListFormFragment = getMyListFormFragment();
        // This is null when the form fragment was never created, such as on the update screen
        // before its response arrives. In that case only the default back handling runs.
        if (myListFormFragment != null){
            Fragment fragmentFormProduct = myListFormFragment.getSelectedFragment();

            if (fragmentFormProduct instanceof MyListProductCreateFragment){
                ((MyListProductCreateFragment) fragmentFormProduct).loadList();

            }

            if (fragmentFormProduct instanceof MyListProductUpdateFragment){
                ((MyListProductUpdateFragment) fragmentFormProduct).loadList();
            }
        }
    }
}
