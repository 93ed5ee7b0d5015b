package com.renberel.kiospasjambi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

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

import stubs.backend.StubServer;

/** Issue 9, job 2: the shipping address, with the province, city and district from the stub's lists. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
    private StubServer server;
    private AddressUpdateActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("ani");
        activity = Robolectric.buildActivity(AddressUpdateActivity.class).setup().get();
        Backend.settle(server);
    }

    /** Opens a picker with its button and clicks the row that reads the given text. */
    private void pick(int buttonId, String text) {
        activity.findViewById(buttonId).performClick();
        Backend.settle(server);
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                Backend.settle(server);
                return;
            }
        }
        throw new AssertionError(text + " is not in the list");
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void addsAnAddressFromTheLists() throws Exception {
        pick(R.id.address_province_button, "Jambi");
        // the list shortens "Kabupaten" (a regency) to its abbreviation
        pick(R.id.address_city_button, activity.getString(R.string.rajaongkir_city_type_district_abbr) + " Muaro Jambi");
        pick(R.id.address_district_button, "Sekernan");
        type(R.id.address_name, "Ani Lestari");
        type(R.id.address_phone_number, "081100000004");
        type(R.id.address_address, "Jl. Lintas Timur 8");
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);

        JSONObject address = server.store.find("addresses", "user_view_uid", "user-ani");
        assertNotNull(address);
        assertEquals("Jl. Lintas Timur 8", address.getString("address"));
        assertEquals(157, address.getInt("city"));
        assertEquals(2205, address.getInt("district"));
        assertEquals("Sekernan", address.getString("district_name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesAnEmptyName() {
        pick(R.id.address_province_button, "Jambi");
        pick(R.id.address_city_button, "Kota Jambi");
        pick(R.id.address_district_button, "Telanaipura");
        type(R.id.address_name, "");
        type(R.id.address_phone_number, "081100000004");
        type(R.id.address_address, "Jl. Lintas Timur 8");
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);

        assertNotNull(((TextInputLayout) activity.findViewById(R.id.address_name_layout)).getError());
        assertNull(server.store.find("addresses", "user_view_uid", "user-ani"));
    }
}
