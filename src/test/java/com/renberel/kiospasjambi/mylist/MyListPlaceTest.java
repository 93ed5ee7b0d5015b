/*
 * Checks the seller's place listings and a product's origin picked by region, with each test on a
 * new backend and the seller signed in. A place is spinner position 3 and is stored as type 4. It
 * takes its point from PlacePickerActivity, and the test hands the picker's result to the form
 * itself. A product takes its province, city and district from the lists that pick opens and
 * clicks. The existing place place-sari-lapak shows its child listings in a RecyclerView that
 * titles reads in order. Other tests take forms through pause, stop, start and resume in
 * mid-request or mid-edit, checking that loaded lists, chosen styles and saves last.
 */
package com.renberel.kiospasjambi.mylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.PlacePickerActivity;
import com.renberel.kiospasjambi.act.mylist.MyListCreateActivity;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.browse.Where;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.fragment.mylist.MyListFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListPlaceCreateFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListPlaceUpdateFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.StubServer;

/** Places and regions of a seller's lists, and the picked point's address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyListPlaceTest {
    private StubServer server;

    /**
     * Runs before each test: a new backend, then sign-in of the seller.
     */
    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
    }

    @Test
    public void placeWithItsPointFromThePicker() throws Exception {
        MyListCreateActivity create = Forms.openCreate(server, 3);
        Fragment form = create.getMyListFormFragment().getSelectedFragment();
        assertTrue(form instanceof MyListPlaceCreateFragment);
        Forms.type(create, R.id.list_name, "Toko Sari Telanaipura");
        Forms.type(create, R.id.list_description, "Toko oleh-oleh di dekat kantor gubernur.");
        Forms.pickImage((MyListFragment) form, 0);
        create.findViewById(R.id.list_origin_button).performClick();
        // The origin button must start PlacePickerActivity; the test reads the intent Robolectric
        // recorded and builds the picker from it.
        Intent picker = shadowOf(create).getNextStartedActivity();
        assertEquals(PlacePickerActivity.class.getName(), picker.getComponent().getClassName());
        // the picker's map opens on the device's location, by Pasar Angso Duo; the marker names the nearest known place
        Where.at(-1.6110, 103.6125);
        PlacePickerActivity pickerScreen = Robolectric.buildActivity(PlacePickerActivity.class, picker).setup().get();
        // Runs the picker's posted start-up work before the marker is tapped.
        ShadowLooper.idleMainLooper();
        pickerScreen.findViewById(R.id.locationMarkertext).performClick();
        EditText shown = pickerScreen.findViewById(R.id.places_autocomplete_search_input);
        // The first tap fills the search input with the address; waitFor polls because that text
        // arrives after the click returns.
        assertTrue(Backend.waitFor(() -> shown.getText().length() > 0));
        // The second tap on the marker accepts the point and sets the picker's result.
        pickerScreen.findViewById(R.id.locationMarkertext).performClick();
        // Robolectric does not carry a result from one built activity to another, so the picker's
        // result code and intent are passed to the form's onActivityResult by hand, under the
        // form's own request code.
        form.onActivityResult(ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN,
                shadowOf(pickerScreen).getResultCode(), shadowOf(pickerScreen).getResultIntent());
        shadowOf(create).clickMenuItem(R.id.check);
        Backend.settle(server);

        JSONObject row = server.store.find("items", "title", "Toko Sari Telanaipura");
        assertNotNull(row);
        assertEquals(4, row.getInt("type"));
        // set_origin_flag 1 and origin_lat -1.6110 within 1e-6 show the picked point was saved
        // together with the address the picker showed.
        assertEquals(1, row.getInt("set_origin_flag"));
        assertEquals(-1.6110, row.getDouble("origin_lat"), 1e-6);
        assertEquals("Pasar Angso Duo, Jambi", row.getString("origin_address"));
        assertTrue(create.isFinishing());

        MyListUpdateActivity update = Forms.openUpdate(server, row.getString("view_uid"));
        assertTrue(update.getMyListFormFragment().getSelectedFragment() instanceof MyListPlaceUpdateFragment);
        // The update form must show the saved address in list_origin before anything is typed.
        assertEquals("Pasar Angso Duo, Jambi", ((EditText) update.findViewById(R.id.list_origin)).getText().toString());
        Forms.type(update, R.id.list_name, "Toko Sari Pusat");
        shadowOf(update).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals("Toko Sari Pusat", row.getString("title"));
    }

    @Test
    public void placeShowsItsChildListingsAndFindsOne() throws Exception {
        MyListUpdateActivity update = Forms.openUpdate(server, "place-sari-lapak");
        MyListPlaceUpdateFragment form = (MyListPlaceUpdateFragment) update.getMyListFormFragment().getSelectedFragment();
        // The form's view carries a ViewHolder as its tag, and its listFrame holds the child list
        // that titles reads.
        FrameLayout children = ((MyListPlaceUpdateFragment.ViewHolder) form.getView().getTag()).listFrame;
        assertEquals(Arrays.asList("Lempok Durian", "Bolu Kemojo"), titles(children));

        ((SearchView) update.findViewById(R.id.search_product)).setQuery("bolu", true);
        Backend.settle(server);
        // The query is typed in lower case yet must still match "Bolu Kemojo", leaving that as the
        // only row; submit true runs the search at once.
        assertEquals(Arrays.asList("Bolu Kemojo"), titles(children));
    }

    @Test
    public void aChildMadeFromThePlaceFormIsListedUnderIt() throws Exception {
        MyListUpdateActivity update = Forms.openUpdate(server, "place-sari-lapak");
        MyListPlaceUpdateFragment form = (MyListPlaceUpdateFragment) update.getMyListFormFragment().getSelectedFragment();
        update.findViewById(R.id.list_fab).performClick();
        // The fab must start a create form, which is built from the recorded intent.
        MyListCreateActivity create = Robolectric.buildActivity(MyListCreateActivity.class,
                shadowOf(update).getNextStartedActivity()).setup().get();
        Backend.settle(server);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pick(create, R.id.list_province_button, "Jambi", server);
        pick(create, R.id.list_city_button, "Muaro Jambi", server);
        pick(create, R.id.list_district_button, "Sekernan", server);
        Forms.type(create, R.id.list_name, "Tempoyak");
        Forms.type(create, R.id.list_description, "Tempoyak durian asli.");
        Forms.type(create, R.id.list_price, "30000");
        Forms.type(create, R.id.list_weight, "250");
        Forms.pickImage((MyListFragment) create.getMyListFormFragment().getSelectedFragment(), 0);
        shadowOf(create).clickMenuItem(R.id.check);
        Backend.settle(server);

        // The create form's result is not delivered back either, so the place form is told by hand
        // that REQUEST_MY_LIST_CREATE ended with RESULT_OK; the null intent must be enough for it
        // to reload, with the new child after the two existing ones.
        form.onActivityResult(ConstantRequests.REQUEST_MY_LIST_CREATE, Activity.RESULT_OK, null);
        Backend.settle(server);
        assertEquals(Arrays.asList("Lempok Durian", "Bolu Kemojo", "Tempoyak"),
                titles(((MyListPlaceUpdateFragment.ViewHolder) form.getView().getTag()).listFrame));
    }

    /**
     * Collects each row's title in adapter order, so the assertions check order as well as
     * content; an empty adapter gives an empty list.
     */
    private static List<String> titles(FrameLayout children) {
        RecyclerView list = children.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(Views.text(Views.row(list, i).findViewById(R.id.title)));
        }
        return out;
    }

    /** Picks the row with this text in the region list on top. */
    private static void pick(MyListCreateActivity activity, int button, String name, StubServer server) {
        activity.findViewById(button).performClick();
        Backend.settle(server);
        // The last fragment in the manager's list is taken as the region list that the button has
        // just opened.
        Fragment top = activity.getSupportFragmentManager().getFragments()
                .get(activity.getSupportFragmentManager().getFragments().size() - 1);
        ListView list = top.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first row whose text contains name wins. A name inside another, such as Jambi
            // inside Muaro Jambi, picks whichever of those rows comes first in adapter order.
            if (String.valueOf(list.getAdapter().getItem(i)).contains(name)) {
                shadowOf(list).performItemClick(i);
                Backend.settle(server);
                return;
            }
        }
        // No matching row fails the test with the name that was sought.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void aProvinceListLeftWhileLoadingIsListedOnReturn() {
        ActivityController<MyListCreateActivity> controller = Forms.startCreate(server);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // With the queue stopped, the provinces cannot arrive before the activity is stopped.
        queue.stop(); // the provinces are slow to come
        controller.get().findViewById(R.id.list_province_button).performClick();
        ShadowLooper.idleMainLooper();
        controller.pause().stop(); // the seller leaves the app before they arrive
        queue.start();
        Backend.settle(server);
        controller.start().resume();
        Backend.settle(server);
        List<Fragment> shown = controller.get().getSupportFragmentManager().getFragments();
        ListView list = shown.get(shown.size() - 1).getView().findViewById(R.id.list);
        // On return, the region list on top must have an adapter with at least one row, so the
        // reply that came while the screen was stopped is still shown.
        assertTrue(list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    @Test
    public void productOriginFromTheRegionLists() throws Exception {
        MyListCreateActivity create = Forms.openCreate(server);
        // no origin kept yet: the form offers to look it up; decline
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pick(create, R.id.list_province_button, "Jambi", server);
        pick(create, R.id.list_city_button, "Muaro Jambi", server);
        pick(create, R.id.list_district_button, "Sekernan", server);
        assertEquals("Sekernan", ((EditText) create.findViewById(R.id.list_district)).getText().toString());

        Forms.type(create, R.id.list_name, "Madu Kelulut");
        Forms.type(create, R.id.list_description, "Madu kelulut asli dari Muaro Jambi.");
        Forms.type(create, R.id.list_price, "90000");
        Forms.type(create, R.id.list_weight, "600");
        Forms.pickImage((MyListFragment) create.getMyListFormFragment().getSelectedFragment(), 0);
        shadowOf(create).clickMenuItem(R.id.check);
        Backend.settle(server);
        JSONObject row = server.store.find("items", "title", "Madu Kelulut");
        // The city and district are stored as numeric ids, with the city's name stored beside
        // them.
        assertEquals(157, row.getInt("city"));
        assertEquals("Muaro Jambi", row.getString("city_name"));
        assertEquals(2205, row.getInt("district"));
    }

    @Test
    public void aPlaceStyleChosenBeforeTheCropperIsSaved() throws Exception {
        // A controller is built here instead of using Forms.openUpdate, so the test can take the
        // activity through its lifecycle.
        ActivityController<MyListUpdateActivity> controller = Robolectric.buildActivity(MyListUpdateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                        .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, "comp-produk")
                        .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, "place-sari-lapak")).setup();
        Backend.settle(server);
        ((Spinner) controller.get().findViewById(R.id.component_style_spinner)).setSelection(2);
        Backend.settle(server);
        controller.pause().stop().start().resume(); // the seller crops a picture and comes back
        shadowOf(controller.get()).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals(2, server.store.find("items", "view_uid", "place-sari-lapak").getInt("style"));
    }

    @Test
    public void aPlaceLeftWhileItIsSentCanBeSavedOnReturn() throws Exception {
        ActivityController<MyListCreateActivity> controller = Forms.startCreate(server, 3);
        MyListCreateActivity create = controller.get();
        Forms.type(create, R.id.list_name, "Toko Sari Sipin");
        Forms.type(create, R.id.list_description, "Toko oleh-oleh di tepi Danau Sipin.");
        ((CompoundButton) create.findViewById(R.id.list_origin_flag)).setChecked(false);
        Forms.pickImage((MyListFragment) create.getMyListFormFragment().getSelectedFragment(), 0);
        Menu menu = Forms.saveWhileLeaving(server, controller);
        // As in the blog test, check must be enabled on return, and a second tap must store the
        // place and finish the form.
        assertTrue(menu.findItem(R.id.check).isEnabled());
        menu.performIdentifierAction(R.id.check, 0);
        Backend.settle(server);
        assertNotNull(server.store.find("items", "title", "Toko Sari Sipin"));
        assertTrue(create.isFinishing());
    }
}
