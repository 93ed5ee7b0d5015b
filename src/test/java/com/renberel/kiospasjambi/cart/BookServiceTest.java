/*
 * Drives the service-booking flow against the stub backend. Each test opens an item or cart
 * screen, works its dialogs and buttons, and calls Backend.settle so queued requests answer before
 * it asserts. Assertions read the stub's stored orders, users and vouchers, or the next started
 * activity. The tests cover the booking itself, variant availability with the service form,
 * one-night date ranges, and screens closed or used before their data arrives.
 */
package com.renberel.kiospasjambi.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartServiceActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.browse.ItemViewTest;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.home.Screen;
import com.renberel.kiospasjambi.order.Orders;
import com.renberel.kiospasjambi.widget.dialog.ServiceVariantDialog;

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

/**
 * Book a service on a date and time (CartServiceActivity); the booking is created.
 * A service's form, answered with the booking, is shown from the order.
 * The seller's voucher on a booking is counted down.
 */
@RunWith(RobolectricTestRunner.class)
public class BookServiceTest {
    private StubServer server;

    /**
     * Starts the stub backend and signs in as budi before every test; the balance and voucher
     * assertions below depend on the data it starts with.
     */
    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    @Test
    public void bookingAServiceCreatesTheOrder() throws Exception {
        // Opens the cart screen for this item; the checkout click that follows has no date picked,
        // so it must set the date field's error instead of booking.
        CartServiceActivity activity = Screens.openItemCart(server, CartServiceActivity.class, "svc-sari-pijat");

        // no date yet: refused on the screen
        activity.findViewById(R.id.button_checkout).performClick();
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.date_layout)).getError());

        activity.findViewById(R.id.date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 11 is December and the stored booking date
        // checked below is 2026-12-24.
        datePicker.updateDate(2026, 11, 24);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 10:30 comes back below as the order's separate hour and minute fields.
        timePicker.updateTime(10, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Screens.payFromBalance(server, activity);
        // back from the payment types, the booking button keeps its word
        assertEquals(activity.getString(R.string.cart_button_checkout_service), Views.text(activity.findViewById(R.id.button_checkout)));
        ((EditText) activity.findViewById(R.id.discount)).setText("SARI10");
        // Applying the voucher goes through the backend, and the settle lets its answer change the
        // total before checkout.
        activity.findViewById(R.id.cart_discount_type_button).performClick();
        Backend.settle(server);

        activity.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);

        JSONArray orders = server.store.filter("orders", o -> o.optInt("category") == 1
                && "user-budi".equals(o.optString("customer_view_uid")) && "2026-12-24".equals(o.optString("book_date")));
        // Exactly one matching order shows that the checkout created a single booking for budi on
        // that date.
        assertEquals(1, orders.length());
        JSONObject order = orders.getJSONObject(0);
        assertEquals(10, order.getInt("hour"));
        assertEquals(30, order.getInt("minute"));
        // 75,000 less SARI10's 10 % plus the fee
        assertEquals(68500, order.getLong("total_price"));
        // 75,000 less 7,500 is 67,500, so the fee here is 1,000; budi's balance, taken to start at
        // 500,000, drops by the full 68,500.
        assertEquals(500000 - 68500, server.store.find("users", "username", "budi").getLong("balance"));
        // The voucher's remaining quantity after this one use is expected to be 4.
        assertEquals(4, server.store.find("vouchers", "code", "SARI10").getInt("quantity"));
    }

    @Test
    public void aServicesVariantsShowTheUnitsLeftAndItsFormGoesWithTheBooking() throws Exception {
        // one standard room is booked tonight
        server.store.insert("orders", new JSONObject().put("unique_id", "ord-homestay-1").put("category", 1)
                .put("variant_view_uid", "var-homestay-std").put("book_date", java.time.LocalDate.now().toString()).put("order_status", 2));
        ItemViewActivity activity = ItemViewTest.open(server, "svc-homestay");
        // the variant row, with its word, opens the variants
        Screen.tap(activity.getWindow().getDecorView(), activity.getString(R.string.item_view_service_variant_text));
        // Settles the variant request so the sheet's rows exist before they are read.
        Backend.settle(server);

        ServiceVariantDialog dialog = (ServiceVariantDialog) activity.getSupportFragmentManager().findFragmentByTag("service_variant");
        RecyclerView variants = dialog.getView().findViewById(R.id.variant_list);
        assertEquals(activity.getString(R.string.item_view_service_variant_quantity, 2),
                Views.text(Views.row(variants, 0).findViewById(R.id.quantity)));
        assertEquals(activity.getString(R.string.item_view_service_variant_quantity, 1),
                Views.text(Views.row(variants, 1).findViewById(R.id.quantity)));
        // Buy on the sheet starts CartServiceActivity with the chosen variant's id as an extra;
        // Robolectric captures that intent instead of launching it.
        dialog.getView().findViewById(R.id.buy_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CartServiceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("var-homestay-std", next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID));

        // the variant's booking (tonight, one night) is checked out at the variant's price, with the
        // answer to the service's form
        CartServiceActivity cart = Robolectric.buildActivity(CartServiceActivity.class, next).setup().get();
        Backend.settle(server);
        Screens.payFromBalance(server, cart);
        // each amount stands beside its label
        assertEquals(cart.getString(R.string.order_fee_label_text), Views.label(cart.findViewById(R.id.order_fee_value)));
        assertEquals(cart.getString(R.string.total_price_label_text), Views.label(cart.findViewById(R.id.total_price)));
        LinearLayout form = cart.findViewById(R.id.line_layout);
        ((EditText) form.getChildAt(0).findViewById(R.id.edit_text)).setText("We arrive late");
        cart.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);
        JSONObject order = server.store.filter("orders", o -> "user-budi".equals(o.optString("customer_view_uid"))
                && "var-homestay-std".equals(o.optString("variant_view_uid"))).getJSONObject(0);
        assertEquals(java.time.LocalDate.now().toString(), order.getString("book_date"));
        assertEquals(java.time.LocalDate.now().plusDays(1).toString(), order.getString("end_date"));
        // The subtotal is the variant's price for one night, 250,000.
        assertEquals(250000, order.getLong("subtotal"));

        // the order's detail shows the form as it was answered
        OrderDetailActivity detail = Orders.buyer(server, order.getString("unique_id"));
        detail.findViewById(R.id.order_detail_button_form).performClick();
        Backend.settle(server);
        // The answered form is shown in a fragment tagged order_form, with the form's title and
        // the stored answers.
        View shown = detail.getSupportFragmentManager().findFragmentByTag("order_form").getView();
        assertEquals("Service request", Views.text(shown.findViewById(R.id.title)));
        LinearLayout answers = shown.findViewById(R.id.line_layout);
        assertEquals("We arrive late", Views.text(answers.getChildAt(0).findViewById(R.id.edit_text)));
    }

    @Test
    public void aNewStartDateOfANightsServiceKeepsOneNight() throws Exception {
        ItemViewActivity activity = ItemViewTest.open(server, "svc-homestay");
        Screen.tap(activity.getWindow().getDecorView(), activity.getString(R.string.item_view_service_variant_text));
        Backend.settle(server);
        ServiceVariantDialog dialog = (ServiceVariantDialog) activity.getSupportFragmentManager().findFragmentByTag("service_variant");
        dialog.getView().findViewById(R.id.start_date_layout).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 11 is December: a start of 2026-12-24 must give an end of 2026-12-25, one night
        // later.
        datePicker.updateDate(2026, 11, 24);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        dialog.getView().findViewById(R.id.buy_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only the first ten characters, the yyyy-MM-dd part, are compared, so any time part
        // carried in the extras is ignored.
        assertEquals("2026-12-24", next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_START_DATE).substring(0, 10));
        assertEquals("2026-12-25", next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_END_DATE).substring(0, 10));
    }

    @Test
    public void aVariantSheetClosedBeforeItsAnswerLeavesTheItemUsable() throws Exception {
        ItemViewActivity activity = ItemViewTest.open(server, "svc-homestay");
        // the backend keeps the variants back until the sheet is closed
        Backend.closeBeforeTheAnswer(server,
                () -> Screen.tap(activity.getWindow().getDecorView(), activity.getString(R.string.item_view_service_variant_text)),
                () -> ((ServiceVariantDialog) activity.getSupportFragmentManager().findFragmentByTag("service_variant")).getDialog().cancel());
        // After the late answer, the sheet must stay gone and the item screen must stay open.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("service_variant"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checkoutBeforeAVariantsCartLoadedKeepsTheScreen() {
        // The active network is cleared only while the cart is built, so its first load meets no
        // connection; the saved NetworkInfo is put back before checkout.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CartServiceActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, "svc-homestay")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, "kiospasjambi")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID, "var-homestay-std");
        CartServiceActivity cart = Robolectric.buildActivity(CartServiceActivity.class, intent).setup().get();
        shadowOf(network).setActiveNetworkInfo(online);

        // Checkout on a cart whose variant never loaded must leave the screen open rather than
        // finish it.
        cart.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);

        assertFalse(cart.isFinishing());
    }
}
