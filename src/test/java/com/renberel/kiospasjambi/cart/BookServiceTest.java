package com.renberel.kiospasjambi.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartServiceActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.StubServer;

/** Issue 7, job 3: book a service on a date and time (CartServiceActivity); the booking is created. */
@RunWith(RobolectricTestRunner.class)
public class BookServiceTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    @Test
    public void bookingAServiceCreatesTheOrder() throws Exception {
        CartServiceActivity activity = Screens.openItemCart(server, CartServiceActivity.class, "svc-sari-pijat");

        // no date yet: refused on the screen
        activity.findViewById(R.id.button_checkout).performClick();
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.date_layout)).getError());

        activity.findViewById(R.id.date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(2026, 11, 24);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(10, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Screens.payFromBalance(server, activity);

        activity.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);

        JSONArray orders = server.store.filter("orders", o -> o.optInt("category") == 1
                && "user-budi".equals(o.optString("customer_view_uid")) && "2026-12-24".equals(o.optString("book_date")));
        assertEquals(1, orders.length());
        JSONObject order = orders.getJSONObject(0);
        assertEquals(10, order.getInt("hour"));
        assertEquals(30, order.getInt("minute"));
        assertEquals(76000, order.getLong("total_price"));
        assertEquals(500000 - 76000, server.store.find("users", "username", "budi").getLong("balance"));
    }
}
