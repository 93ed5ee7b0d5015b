/*
 * Sets the device's default time zone to Asia/Tokyo before starting the stub backend and signing
 * in as the buyer budi, and restores the earlier zone after each test. Each test opens an order's
 * detail screen, clicks one of its buttons and checks the views. The cancel test also checks the
 * stub's stored order and balance, and the QR test checks the activity the app starts after a
 * scan. The cancel and QR tests end by signing in as the seller sari.
 */
package com.renberel.kiospasjambi.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import stubs.backend.StubServer;

/**
 * The buyer opens an order, sees its lines, total and status, and cancels it; the
 * buyer's payment detail of an order. The order's QR code that the seller scans, and the
 * form sent with the order.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest {
    private StubServer server;
    /**
     * Captured when the test instance is built, before setUp changes the default, so tearDown can
     * put back the zone other tests expect.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // a phone two hours east of the backend's UTC+7
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        server = Backend.start();
        Backend.signIn("budi");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void buyerSeesTheOrderAndCancelsIt() throws Exception {
        // Expected times are written in the phone's zone, which is two hours ahead of the
        // backend's time as stored.
        OrderDetailActivity activity = Orders.buyer(server, "ord-7001");
        // made 2026-12-15 09:10 (UTC+7): shown in the phone's zone, as the lists show it
        assertEquals("2026-12-15 11:10", Views.text(activity.findViewById(R.id.order_detail_date)));
        View lines = activity.findViewById(R.id.order_detail_lines);
        assertEquals(1, Views.all(lines, R.id.title).size());
        assertEquals("Keripik Tempe", Views.text(Views.all(lines, R.id.title).get(0)));
        assertEquals(activity.getString(R.string.order_status_title_waiting_supplier_confirmation),
                Views.text(activity.findViewById(R.id.order_detail_status_title)));
        // 3 x 15,000 + 11,000 shipping + 1,000 fee
        assertEquals("Rp " + Views.money(57000), Views.text(activity.findViewById(R.id.order_detail_total_price)));

        // Read before cancelling so the refund is checked as a difference, whatever the starting
        // balance is.
        long before = server.store.find("users", "username", "budi").getLong("balance");
        // Cancelling first asks for confirmation; the positive button of the latest dialog
        // confirms it, and settle lets the request finish.
        activity.findViewById(R.id.order_detail_button_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        assertEquals(-2, server.store.find("orders", "unique_id", "ord-7001").getInt("order_status"));
        // The refund is the whole 57,000 total, shipping and fee included, not only the 45,000 of
        // items.
        assertEquals(before + 57000, server.store.find("users", "username", "budi").getLong("balance"));
        // The same activity is checked without reopening it, so the screen must update its status
        // title and hide the cancel button once the request returns.
        assertEquals(activity.getString(R.string.order_status_title_customer_canceled),
                Views.text(activity.findViewById(R.id.order_detail_status_title)));
        assertEquals(View.GONE, activity.findViewById(R.id.order_detail_button_cancel).getVisibility());

        // the seller's detail likewise
        Backend.signIn("sari");
        // The seller's detail screen must show the same zone-shifted time as the buyer's.
        assertEquals("2026-12-15 11:10", Views.text(Orders.seller(server, "ord-7001").findViewById(R.id.order_detail_date)));
    }

    @Test
    public void buyerSeesThePaymentDetail() throws Exception {
        OrderDetailActivity activity = Orders.buyer(server, "ord-7005");
        activity.findViewById(R.id.order_detail_button_payment_detail).performClick();
        Backend.settle(server);

        // 4 x 15,000 of items, 11,000 shipping, 1,000 fee
        assertEquals(Views.money(60000), Views.text(activity.findViewById(R.id.total_item)));
        assertEquals(Views.money(11000), Views.text(activity.findViewById(R.id.freight_charge)));
        // 72,000 is 60,000 of items plus 11,000 shipping plus the 1,000 fee; the fee is not
        // checked as a field of its own here.
        assertEquals(Views.money(72000), Views.text(activity.findViewById(R.id.total_price)));
    }

    @Test
    public void buyerShowsTheOrdersQrCodeThatTheSellerScans() throws Exception {
        OrderDetailActivity activity = Orders.buyer(server, "ord-7001");
        activity.findViewById(R.id.order_detail_button_qr).performClick();
        // Only the main looper is idled so the dialog fragment gets added; this test runs no
        // Backend.settle before reading the code.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("qr_code").getView();
        Bitmap code = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        // Copies the bitmap's ARGB pixels row by row into one array, which ZXing's
        // RGBLuminanceSource takes to decode the QR code.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();

        // the seller scans the code: it opens the order
        Backend.signIn("sari");
        // Feeds the decoded text straight to the app's QR check, as a seller's scan would, with
        // the seller signed in.
        RequestsGlobal.checkQRCode(activity, new PrefManager(activity), null, "OrderDetailTest", text);
        Backend.settle(server);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderSellDetailActivity.class.getName(), next.getComponent().getClassName());
        // The started seller screen must carry the order's unique id, not some other key.
        assertEquals("ord-7001", next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));
    }

    @Test
    public void buyerSeesTheFormSentWithTheOrder() throws Exception {
        OrderDetailActivity activity = Orders.buyer(server, "ord-7001");
        activity.findViewById(R.id.order_detail_button_form).performClick();
        Backend.settle(server);

        // The form dialog is found by its fragment tag after settle, once the form has been
        // loaded.
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("order_form").getView();
        assertEquals("Service request", Views.text(dialog.findViewById(R.id.title)));
        LinearLayout lines = dialog.findViewById(R.id.line_layout);
        // One child in the line layout means the form holds exactly one filled-in field, whose
        // text is checked next.
        assertEquals(1, lines.getChildCount());
        assertEquals("Please come at noon", Views.text(lines.getChildAt(0).findViewById(R.id.edit_text)));
    }
}
