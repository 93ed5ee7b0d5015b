package com.renberel.kiospasjambi.mylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.act.mylist.MyListCreateActivity;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.mylist.MyListBlogCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListBlogUpdateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListPPOBCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListPPOBUpdateFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.StubServer;

/** Blog posts and PPOB items of a seller (issue 12, job 5): create and edit each. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyListBlogPpobTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        PrefManager prefManager = new PrefManager(RuntimeEnvironment.getApplication());
        prefManager.setLogin("token-sari", "user-sari");
        prefManager.setBearerToken("bearer-sari");
    }

    /** Opens the create form and picks the kind of list in its spinner (the partner's types 0,1,2,4,5). */
    private MyListCreateActivity openCreate(int spinnerPosition) {
        MyListCreateActivity activity = MyListProductTest.openCreate(server);
        ((Spinner) activity.findViewById(R.id.my_list_spinner)).setSelection(spinnerPosition);
        Backend.settle(server);
        return activity;
    }

    private MyListUpdateActivity openUpdate(String viewUid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, "comp-produk");
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, viewUid);
        MyListUpdateActivity activity = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    @Test
    public void createAndEditBlogPost() throws Exception {
        MyListCreateActivity create = openCreate(2);
        assertTrue(create.getMyListFormFragment().getSelectedFragment() instanceof MyListBlogCreateFragment);
        MyListProductTest.type(create, R.id.list_name, "Resep Tempoyak");
        MyListProductTest.type(create, R.id.list_description, "Cara membuat tempoyak durian di rumah.");
        MyListProductTest.pickImage((MyListFragment) create.getMyListFormFragment().getSelectedFragment(), 0);
        shadowOf(create).clickMenuItem(R.id.check);
        Backend.settle(server);
        JSONObject row = server.store.find("items", "title", "Resep Tempoyak");
        assertNotNull(row);
        assertEquals(2, row.getInt("type"));
        assertNotNull(server.store.file(row.getString("image")));
        assertTrue(create.isFinishing());

        MyListUpdateActivity update = openUpdate(row.getString("view_uid"));
        assertTrue(update.getMyListFormFragment().getSelectedFragment() instanceof MyListBlogUpdateFragment);
        MyListProductTest.type(update, R.id.list_name, "Resep Tempoyak Durian");
        shadowOf(update).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals("Resep Tempoyak Durian", row.getString("title"));
        assertTrue(update.isFinishing());
    }

    @Test
    public void createAndEditPpobItem() throws Exception {
        MyListCreateActivity create = openCreate(4);
        assertTrue(create.getMyListFormFragment().getSelectedFragment() instanceof MyListPPOBCreateFragment);
        MyListProductTest.type(create, R.id.list_name, "Pulsa 50 ribu");
        MyListProductTest.type(create, R.id.list_description, "Pulsa semua operator, masuk seketika.");
        MyListProductTest.type(create, R.id.list_price, "51000");
        MyListProductTest.pickImage((MyListFragment) create.getMyListFormFragment().getSelectedFragment(), 0);
        shadowOf(create).clickMenuItem(R.id.check);
        Backend.settle(server);
        JSONObject row = server.store.find("items", "title", "Pulsa 50 ribu");
        assertNotNull(row);
        assertEquals(5, row.getInt("type"));
        assertEquals(51000, row.getLong("price"));
        assertTrue(create.isFinishing());

        MyListUpdateActivity update = openUpdate(row.getString("view_uid"));
        assertTrue(update.getMyListFormFragment().getSelectedFragment() instanceof MyListPPOBUpdateFragment);
        MyListProductTest.type(update, R.id.list_price, "50500");
        shadowOf(update).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals(50500, row.getLong("price"));
        assertTrue(update.isFinishing());
    }
}
