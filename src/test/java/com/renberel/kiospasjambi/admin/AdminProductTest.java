/*
 * Drives the admin products fragment against a stub server under Robolectric and checks what it
 * lists and how it changes a product's stock. Each test starts the stub and signs in as "ani"
 * first. It then hosts the fragment in a CustomFragmentActivity, acts on its views and settles the
 * backend before asserting. Expected list counts come from the stub's own item store, so they
 * follow its data; the courier search and the final stock value are fixed numbers.
 */
package com.renberel.kiospasjambi.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.SearchView;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoProductFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StubServer;

/**
 * The admin's products tab (AdminInfoProductFragment, hosted here in the app's
 * fragment activity): the first list menu's products, then a search; a product's stock (URL_ADMIN_PRODUCT).
 */
@RunWith(RobolectricTestRunner.class)
public class AdminProductTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("ani");
    }

    /**
     * Counts stored items of the given menu whose lowercased title contains word. An empty word
     * matches every item of that menu. Word itself is not lowercased, so it must be passed in
     * lower case to match.
     */
    private int items(String menu, String word) {
        return server.store.filter("items", i -> menu.equals(i.optString("component_view_uid"))
                && i.optString("title").toLowerCase().contains(word)).length();
    }

    @Test
    public void productsOfTheMenuAndSearch() throws Exception {
        CustomFragmentActivity activity = Backend.host(server, AdminInfoProductFragment.newInstance());

        assertEquals("Produk", ((TextView) activity.findViewById(R.id.name_menu)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.list_product);
        assertEquals(items("comp-produk", ""), list.getAdapter().getItemCount());

        ((SearchView) activity.findViewById(R.id.search_product)).setQuery("kopi", true);
        // Submitting the query starts backend work; settling lets the stub's reply reach the
        // adapter before its count is read.
        Backend.settle(server);
        list = activity.findViewById(R.id.list_product);
        assertEquals(items("comp-produk", "kopi"), list.getAdapter().getItemCount());

        // the app's courier is in the menu too
        ((SearchView) activity.findViewById(R.id.search_product)).setQuery("ojek", true);
        Backend.settle(server);
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.list_product)).getAdapter().getItemCount());
    }

    @Test
    public void changeAProductsStock() throws Exception {
        // an app that counts its stock (the launcher keeps the app's settings)
        Backend.launch(server);
        CustomFragmentActivity activity = Backend.host(server, AdminInfoProductFragment.newInstance());
        RecyclerView list = activity.findViewById(R.id.list_product);
        View button = AdminEditors.laidOut(list).getChildAt(0).findViewById(R.id.set_product_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Runs pending main-looper work so the stock dialog's fragment is attached and can be
        // found by its tag on the next line.
        shadowOf(Looper.getMainLooper()).idle();

        View dialog = activity.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_CHANGE_STOCK).getView();
        dialog.findViewById(R.id.plus).performClick();
        dialog.findViewById(R.id.apply_button).performClick();
        Backend.settle(server);
        // One press of plus followed by apply must leave this item's stored quantity at 21.
        assertEquals(21, server.store.find("items", "view_uid", "item-kopi-jambi").getInt("quantity"));
    }
}
