package com.renberel.kiospasjambi.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartServiceActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.StubServer;

/** Issue 7, job 3: book a service on a date and time (CartServiceActivity); the booking is created. */
@RunWith(RobolectricTestRunner.class)
public class BookServiceTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Views.login(RuntimeEnvironment.getApplication(), "budi");
    }

    @Test
    public void bookingAServiceCreatesTheOrder() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CartServiceActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, "svc-sari-pijat");
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, "kiospasjambi");
        CartServiceActivity activity = Robolectric.buildActivity(CartServiceActivity.class, intent).setup().get();
        Backend.settle(server);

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

        activity.findViewById(R.id.cart_payment_type_button).performClick();
        Backend.settle(server);
        Views.clickRow(activity.findViewById(R.id.list), 1);
        Backend.settle(server);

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
