/*
 * Exercises a seller's product forms against a stub backend. It covers creating a product with two
 * images, refusing a product without a price, deleting an image, editing price and stock, deleting
 * the product, and keeping the forms across activity recreation. Before any form opens, each test
 * signs in a seller and fixes the phone's location. The create helper accepts the form's opening
 * question so the origin comes from that location. Assertions read the stub's store after each
 * settle, so they check what reached the backend rather than only what the screen shows.
 */
package com.renberel.kiospasjambi.mylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.browse.Where;
import com.renberel.kiospasjambi.act.mylist.MyListCreateActivity;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.mylist.MyListProductUpdateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListProductCreateFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.StubServer;

/** Seller's products: create with images, edit, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyListProductTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
        // Set before any form opens; the create test's district check expects the district the
        // stub gives for this point.
        Where.at(-1.5900, 103.5800);
    }

    /** The create form, its origin taken from the phone's place as the seller agrees to the form's question. */
    private MyListCreateActivity openCreate() {
        MyListCreateActivity activity = Forms.openCreate(server);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog is taken to be the form's location question; accepting it lets the
        // form fill in the origin before the caller types anything.
        Backend.settle(server);
        return activity;
    }

    @Test
    public void createProductWithTwoImages() throws Exception {
        MyListCreateActivity activity = openCreate();
        // The selected fragment decides which kind of form is shown; the default component is
        // expected to give the product create form.
        Fragment form = activity.getMyListFormFragment().getSelectedFragment();
        assertTrue(form instanceof MyListProductCreateFragment);
        // the sub-menu of the component was picked from the stub
        assertEquals("Kopi dan Teh", activity.getItem().parent_name);

        Forms.type(activity, R.id.list_name, "Pempek Jambi");
        Forms.type(activity, R.id.list_description, "Pempek ikan belida, isi sepuluh.");
        Forms.type(activity, R.id.list_price, "55000");
        Forms.type(activity, R.id.list_weight, "500");
        Forms.type(activity, R.id.list_quantity, "12");
        // Slots 0 and 1 are expected to end up as the row's image and image2 fields, each backed
        // by a stored file.
        Forms.pickImage((MyListFragment) form, 0);
        Forms.pickImage((MyListFragment) form, 1);
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);

        JSONObject row = server.store.find("items", "title", "Pempek Jambi");
        assertNotNull(row);
        // The price typed as the text "55000" is expected back as a number in the row.
        assertEquals(55000, row.getLong("price"));
        assertEquals(12, row.getInt("quantity"));
        assertEquals("sub-kopi-teh", row.getString("parent_view_uid"));
        assertEquals("user-sari", row.getString("partner_view_uid"));
        assertEquals("Telanaipura", row.getString("district_name"));
        assertNotNull(server.store.file(row.getString("image")));
        assertNotNull(server.store.file(row.getString("image2")));
        // A successful save finishes the create activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void productWithoutPriceIsRefused() throws Exception {
        MyListCreateActivity activity = openCreate();
        Fragment form = activity.getMyListFormFragment().getSelectedFragment();
        Forms.type(activity, R.id.list_name, "Pempek Jambi");
        Forms.type(activity, R.id.list_description, "Pempek ikan belida, isi sepuluh.");
        Forms.type(activity, R.id.list_weight, "500");
        Forms.pickImage((MyListFragment) form, 0);
        // Price and quantity are both left empty, but the refusal is expected on the price field.
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);

        // Both sides of the refusal are checked: nothing reached the store, and the price layout
        // shows an error.
        assertNull(server.store.find("items", "title", "Pempek Jambi"));
        assertNotNull(((com.google.android.material.textfield.TextInputLayout) activity.findViewById(R.id.list_price_layout)).getError());
    }

    @Test
    public void editPriceAndStockDeleteImageThenProduct() throws Exception {
        // Seeds a second image on the stored row so the form opens with a page whose delete button
        // is visible.
        server.store.find("items", "view_uid", "item-kopi-jambi").put("image2", "item-kopi-jambi-2.png");
        MyListUpdateActivity activity = Forms.openUpdate(server, "item-kopi-jambi");
        assertTrue(activity.getMyListFormFragment().getSelectedFragment() instanceof MyListProductUpdateFragment);
        assertEquals("Kopi Jambi", ((EditText) activity.findViewById(R.id.list_name)).getText().toString());

        // delete the second image
        ViewPager pager = activity.findViewById(R.id.image_pager);
        View second = null;
        // The loop keeps the last page whose delete button is visible. Calling it the second image
        // relies on the first image's page not showing one.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.delete).getVisibility() == View.VISIBLE) {
                second = page;
            }
        }
        assertNotNull(second);
        second.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        // The image is removed on the server as soon as the deletion is confirmed, before the form
        // is saved, and image2 becomes an empty string.
        assertEquals("", server.store.find("items", "view_uid", "item-kopi-jambi").getString("image2"));

        // change price and stock
        Forms.type(activity, R.id.list_price, "47500");
        Forms.type(activity, R.id.list_quantity, "8");
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);
        JSONObject row = server.store.find("items", "view_uid", "item-kopi-jambi");
        assertEquals(47500, row.getLong("price"));
        // The stock typed into the quantity field is read back from the row's max_qty field, not
        // its quantity field.
        assertEquals(8, row.getInt("max_qty"));
        assertTrue(activity.isFinishing());

        // delete the product
        activity = Forms.openUpdate(server, "item-kopi-jambi");
        shadowOf(activity).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        assertNull(server.store.find("items", "view_uid", "item-kopi-jambi"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createFormSurvivesRotation() throws Exception {
        // The component id and name come as intent extras instead of through the Forms helper, so
        // the controller itself can recreate the activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListCreateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, "comp-produk")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, "Produk");
        ActivityController<MyListCreateActivity> controller = Robolectric.buildActivity(MyListCreateActivity.class, intent).setup();
        Backend.settle(server);
        // recreate destroys the activity and builds a new one, as a rotation does;
        // controller.get() then returns the new instance.
        controller.recreate();
        Backend.settle(server);
        MyListCreateActivity activity = controller.get();
        assertEquals("Produk", ((TextView) activity.findViewById(R.id.position_menu_text)).getText().toString());
        assertTrue(activity.getMyListFormFragment().getSelectedFragment() instanceof MyListProductCreateFragment);
    }

    @Test
    public void editFormSurvivesRotation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, "comp-produk")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, "item-kopi-jambi");
        ActivityController<MyListUpdateActivity> controller = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup();
        Backend.settle(server);
        controller.recreate();
        Backend.settle(server);
        assertEquals("Kopi Jambi", ((EditText) controller.get().findViewById(R.id.list_name)).getText().toString());
    }
}
