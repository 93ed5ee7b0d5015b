package com.renberel.kiospasjambi.mylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.act.mylist.MyListCreateActivity;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.mylist.MyListBlogCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListBlogUpdateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListPPOBCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListPPOBUpdateFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        Backend.signIn("sari");
    }

    @Test
    public void createAndEditBlogPost() throws Exception {
        MyListCreateActivity create = Forms.openCreate(server, 2);
        assertTrue(create.getMyListFormFragment().getSelectedFragment() instanceof MyListBlogCreateFragment);
        Forms.type(create, R.id.list_name, "Resep Tempoyak");
        Forms.type(create, R.id.list_description, "Cara membuat tempoyak durian di rumah.");
        Forms.pickImage((MyListFragment) create.getMyListFormFragment().getSelectedFragment(), 0);
        shadowOf(create).clickMenuItem(R.id.check);
        Backend.settle(server);
        JSONObject row = server.store.find("items", "title", "Resep Tempoyak");
        assertNotNull(row);
        assertEquals(2, row.getInt("type"));
        assertNotNull(server.store.file(row.getString("image")));
        assertTrue(create.isFinishing());

        MyListUpdateActivity update = Forms.openUpdate(server, row.getString("view_uid"));
        assertTrue(update.getMyListFormFragment().getSelectedFragment() instanceof MyListBlogUpdateFragment);
        Forms.type(update, R.id.list_name, "Resep Tempoyak Durian");
        shadowOf(update).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals("Resep Tempoyak Durian", row.getString("title"));
        assertTrue(update.isFinishing());
    }

    @Test
    public void createAndEditPpobItem() throws Exception {
        MyListCreateActivity create = Forms.openCreate(server, 4);
        assertTrue(create.getMyListFormFragment().getSelectedFragment() instanceof MyListPPOBCreateFragment);
        Forms.type(create, R.id.list_name, "Pulsa 50 ribu");
        Forms.type(create, R.id.list_description, "Pulsa semua operator, masuk seketika.");
        Forms.type(create, R.id.list_price, "51000");
        Forms.pickImage((MyListFragment) create.getMyListFormFragment().getSelectedFragment(), 0);
        shadowOf(create).clickMenuItem(R.id.check);
        Backend.settle(server);
        JSONObject row = server.store.find("items", "title", "Pulsa 50 ribu");
        assertNotNull(row);
        assertEquals(5, row.getInt("type"));
        assertEquals(51000, row.getLong("price"));
        assertTrue(create.isFinishing());

        MyListUpdateActivity update = Forms.openUpdate(server, row.getString("view_uid"));
        assertTrue(update.getMyListFormFragment().getSelectedFragment() instanceof MyListPPOBUpdateFragment);
        Forms.type(update, R.id.list_price, "50500");
        shadowOf(update).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals(50500, row.getLong("price"));
        assertTrue(update.isFinishing());
    }
}
