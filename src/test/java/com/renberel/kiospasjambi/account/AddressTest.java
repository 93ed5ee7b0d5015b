/*
 * Each test starts the stub, signs in a seeded user and opens AddressUpdateActivity, then waits
 * for its first answers. Province, city and district come either from the picker lists, through
 * pick, or from a fake GPS fix that answers the form's location question. The outcome is read back
 * from the stub's "addresses" table, keyed by user_view_uid, which holds the "user-" plus name
 * value that Backend.signIn stores. Tests also cover a validation error and a form opened while
 * offline.
 */
package com.renberel.kiospasjambi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.user.AddressUpdateActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/**
 * The shipping address, with the province, city and district from the stub's lists,
 * or (asked when the address has none) from the place where the phone is.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    private StubServer server;
    private AddressUpdateActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("ani");
        // setup() runs the activity through create, start and resume. The settle after it lets the
        // form's opening requests be answered before a test clicks anything.
        activity = Robolectric.buildActivity(AddressUpdateActivity.class).setup().get();
        Backend.settle(server);
    }

    /** Opens a picker with its button on the screen and clicks the row that reads the given text. */
    static void pick(StubServer server, Activity activity, int buttonId, String text) {
        activity.findViewById(buttonId).performClick();
        // The list is filled from the stub's answer, so it has to settle before the rows are read.
        Backend.settle(server);
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched with equals against the adapter's item objects, so a row only
            // matches when its item is a String equal to the text. If no row matches, the method
            // ends in the AssertionError below.
            if (text.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                Backend.settle(server);
                return;
            }
        }
        throw new AssertionError(text + " is not in the list");
    }

    /** The phone at this place (location allowed and on); the form's question to look the district up there answered yes. */
    private void checkAddressAt(double lat, double lng) {
        // Both fine and coarse location are granted on the application's shadow before the fix is
        // set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is enabled and given a last known fix at these coordinates. No live
        // location updates are simulated.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Answering yes starts the district lookup for the fix, and settle waits for the stub's
        // answer.
        Backend.settle(server);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void addsAnAddressFromTheLists() throws Exception {
        pick(server, activity, R.id.address_province_button, "Jambi");
        // the list shortens "Kabupaten" (a regency) to its abbreviation
        pick(server, activity, R.id.address_city_button, activity.getString(R.string.rajaongkir_city_type_district_abbr) + " Muaro Jambi");
        pick(server, activity, R.id.address_district_button, "Sekernan");
        type(R.id.address_name, "Ani Lestari");
        type(R.id.address_phone_number, "081100000004");
        type(R.id.address_address, "Jl. Lintas Timur 8");
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);

        // find returns null when no row matches. The asserts below would then fail on
        // assertNotNull instead of throwing later.
        JSONObject address = server.store.find("addresses", "user_view_uid", "user-ani");
        assertNotNull(address);
        assertEquals("Jl. Lintas Timur 8", address.getString("address"));
        // The stored city and district are the numeric ids that the picked list rows carry, not
        // their names.
        assertEquals(157, address.getInt("city"));
        assertEquals(2205, address.getInt("district"));
        assertEquals("Sekernan", address.getString("district_name"));
        // A successful save closes the form.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesAnEmptyName() {
        pick(server, activity, R.id.address_province_button, "Jambi");
        pick(server, activity, R.id.address_city_button, "Kota Jambi");
        pick(server, activity, R.id.address_district_button, "Telanaipura");
        type(R.id.address_name, "");
        type(R.id.address_phone_number, "081100000004");
        type(R.id.address_address, "Jl. Lintas Timur 8");
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);

        // The error sits on the TextInputLayout. The store holds no address afterwards, so an
        // empty name is refused before anything is sent.
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.address_name_layout)).getError());
        assertNull(server.store.find("addresses", "user_view_uid", "user-ani"));
    }

    @Test
    public void findsTheDistrictOfThePhonesPlace() throws Exception {
        checkAddressAt(-1.592, 103.583);
        assertEquals("Jambi", text(R.id.address_province));
        assertEquals("Kota Jambi", text(R.id.address_city));
        assertEquals("Telanaipura", text(R.id.address_district));
        // The name field is filled even though the test never typed it.
        assertEquals("Ani", text(R.id.address_name));

        type(R.id.address_address, "Jl. Pattimura 2");
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);
        // The district found from the fix is what gets saved, not only what is shown on screen.
        assertEquals(2101, server.store.find("addresses", "user_view_uid", "user-ani").getInt("district"));
    }

    @Test
    public void aPlaceOutsideTheDistrictsIsRefused() {
        checkAddressAt(-6.2, 106.8);
        // A fix outside the stub's districts leaves the district empty and shows this toast
        // instead.
        assertEquals("We do not deliver to your location yet", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.address_district));
    }

    @Test
    public void anAddressFormOpenedOfflineStaysOpenOnSave() {
        // The active network is removed only while the activity is built, then restored before
        // save. This tests a form that started offline but saves with the network back.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // This replaces the activity from setUp. The settle further down runs only after save, not
        // after setup.
        activity = Robolectric.buildActivity(AddressUpdateActivity.class).setup().get();
        shadowOf(network).setActiveNetworkInfo(online);
        type(R.id.address_name, "Ani Lestari");
        type(R.id.address_phone_number, "081100000004");
        type(R.id.address_address, "Jl. Lintas Timur 8");
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);

        // The form stays open, the typed address is kept, and no address row reaches the store.
        assertFalse(activity.isFinishing());
        assertEquals("Jl. Lintas Timur 8", text(R.id.address_address));
        assertNull(server.store.find("addresses", "user_view_uid", "user-ani"));
    }
}
