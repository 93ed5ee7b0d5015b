/*
 * Checks the seller's create and update forms for blog posts and PPOB items. Each test fills a
 * form through Forms, saves from the toolbar's check item and reads the saved row back from the
 * backend store. Spinner position 2 gives a blog post stored as type 2, and position 4 gives a
 * PPOB item stored as type 5. Each update form opens on the saved row's view_uid. Two tests hold
 * back the shared Volley queue and stop the form in the middle of a save, to check that the save
 * still ends, or can be made again, once the seller is back.
 */
package com.renberel.kiospasjambi.mylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;


import com.android.volley.RequestQueue;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.act.mylist.MyListCreateActivity;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.mylist.MyListBlogCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListBlogUpdateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListPPOBCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListPPOBUpdateFragment;
import com.renberel.kiospasjambi.helper.AppController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicBoolean;

import stubs.backend.StubServer;

/** Blog posts and PPOB items of a seller: create and edit each. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyListBlogPpobTest {
    private StubServer server;

    /**
     * Runs before each test, so every test starts on a new server with the seller signed in.
     */
    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
    }

    @Test
    public void createAndEditBlogPost() throws Exception {
        MyListCreateActivity create = Forms.openCreate(server, 2);
        // The blog create fragment is the selected one, and the picked picture goes into its image
        // slot 0.
        assertTrue(create.getMyListFormFragment().getSelectedFragment() instanceof MyListBlogCreateFragment);
        Forms.type(create, R.id.list_name, "Resep Tempoyak");
        Forms.type(create, R.id.list_description, "Cara membuat tempoyak durian di rumah.");
        Forms.pickImage((MyListFragment) create.getMyListFormFragment().getSelectedFragment(), 0);
        shadowOf(create).clickMenuItem(R.id.check);
        Backend.settle(server);
        JSONObject row = server.store.find("items", "title", "Resep Tempoyak");
        assertNotNull(row);
        assertEquals(2, row.getInt("type"));
        // A non-null file for the row's image shows the picture was uploaded as well as the text.
        assertNotNull(server.store.file(row.getString("image")));
        assertTrue(create.isFinishing());

        // The update check reads the same row object that was fetched after the create, so it sees
        // the new title.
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
        // Position 4 is stored as type 5, and the typed "51000" becomes the number 51000 in price.
        assertEquals(5, row.getInt("type"));
        assertEquals(51000, row.getLong("price"));
        assertTrue(create.isFinishing());

        MyListUpdateActivity update = Forms.openUpdate(server, row.getString("view_uid"));
        assertTrue(update.getMyListFormFragment().getSelectedFragment() instanceof MyListPPOBUpdateFragment);
        // Only the price changes on update; 50500 must replace 51000 on the same row.
        Forms.type(update, R.id.list_price, "50500");
        shadowOf(update).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals(50500, row.getLong("price"));
        assertTrue(update.isFinishing());
    }

    @Test
    public void aPriceBeforeDiscountTooLargeIsRefusedOnItsField() throws Exception {
        MyListCreateActivity create = Forms.openCreate(server, 4);
        Forms.type(create, R.id.list_name, "Token listrik 100 ribu");
        Forms.type(create, R.id.list_description, "Token listrik prabayar, masuk seketika.");
        Forms.type(create, R.id.list_price, "101000");
        Forms.type(create, R.id.list_price_before_discount, "99999999999");
        Forms.pickImage((MyListFragment) create.getMyListFormFragment().getSelectedFragment(), 0);
        shadowOf(create).clickMenuItem(R.id.check);
        Backend.settle(server);
        // The refusal must show on the price-before-discount field's own TextInputLayout, and no
        // row with the title may be stored.
        assertNotNull(((TextInputLayout) create.findViewById(R.id.list_price_before_discount_layout)).getError());
        assertNull(server.store.find("items", "title", "Token listrik 100 ribu"));
    }

    @Test
    public void aPpobItemLeftWhileItsImageGoesUpIsSavedWithIt() throws Exception {
        ActivityController<MyListCreateActivity> controller = Forms.startCreate(server, 4);
        MyListCreateActivity create = controller.get();
        Forms.type(create, R.id.list_name, "Pulsa 20 ribu");
        Forms.type(create, R.id.list_description, "Pulsa semua operator, masuk seketika.");
        Forms.type(create, R.id.list_price, "21000");
        Forms.pickImage((MyListFragment) create.getMyListFormFragment().getSelectedFragment(), 0);
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // The flag is an AtomicBoolean because it is set inside the queue's event listener and
        // read by waitFor's polling.
        AtomicBoolean uploading = new AtomicBoolean();
        RequestQueue.RequestEventListener slow = (request, event) -> {
            // Only the first REQUEST_QUEUED event for a URL ending in partner_upload_image stops
            // the queue; getAndSet(true) lets later requests pass.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("partner_upload_image")
                    && !uploading.getAndSet(true)) {
                queue.stop(); // the picture is slow to go up
            }
        };
        queue.addRequestEventListener(slow);
        shadowOf(create).clickMenuItem(R.id.check);
        // waitFor holds the test until the upload has been queued and the queue stopped, so the
        // form is left while its picture is still being sent.
        assertTrue(Backend.waitFor(uploading::get));
        controller.pause().stop(); // the seller leaves the app meanwhile
        // The listener comes off before start(), so it cannot stop the queue again.
        queue.removeRequestEventListener(slow);
        queue.start();
        Backend.settle(server);
        controller.start().resume();
        Backend.settle(server);
        // After the return, the row must carry a picture the store holds, and the form must be
        // finishing, so the save went on while the seller was away.
        assertNotNull(server.store.file(server.store.find("items", "title", "Pulsa 20 ribu").getString("image")));
        assertTrue(create.isFinishing());
    }

    @Test
    public void aBlogPostLeftWhileItIsSentCanBeSavedOnReturn() throws Exception {
        ActivityController<MyListCreateActivity> controller = Forms.startCreate(server, 2);
        MyListCreateActivity create = controller.get();
        Forms.type(create, R.id.list_name, "Resep Gulai Ikan");
        Forms.type(create, R.id.list_description, "Cara memasak gulai ikan patin khas Jambi.");
        Forms.pickImage((MyListFragment) create.getMyListFormFragment().getSelectedFragment(), 0);
        // saveWhileLeaving taps check with the queue stopped, stops the activity, lets the request
        // go and then resumes the activity.
        Menu menu = Forms.saveWhileLeaving(server, controller);
        // On return the check item must be enabled, so a second tap can save; after it the post
        // must exist and the form must be finishing.
        assertTrue(menu.findItem(R.id.check).isEnabled());
        menu.performIdentifierAction(R.id.check, 0);
        Backend.settle(server);
        assertNotNull(server.store.find("items", "title", "Resep Gulai Ikan"));
        assertTrue(create.isFinishing());
    }
}
