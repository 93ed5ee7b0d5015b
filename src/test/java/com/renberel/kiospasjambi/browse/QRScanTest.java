/*
 * Tests QR handling in two steps. First, QRScanActivity takes the scanned text from an intent
 * extra and returns it as its result. Then RequestsGlobal.checkQRCode sends that text to the
 * backend in customer scan mode, from a plain caller activity signed in as "budi". A known order
 * code makes the caller start OrderDetailActivity with the order id. An unknown text only shows a
 * toast and starts nothing.
 */
package com.renberel.kiospasjambi.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.act.main.QRScanActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** A scanned QR code is checked with the backend and opens what it stands for. */
@RunWith(RobolectricTestRunner.class)
public class QRScanTest {
    private StubServer server;
    /**
     * A bare AppCompatActivity passed to checkQRCode. What it starts afterwards is read back from
     * its shadow.
     */
    private AppCompatActivity caller;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
        caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** The scanner (the camera stand-in) hands over the text; the caller checks it as a buyer. */
    private void scan(String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRScanActivity.class);
        intent.putExtra(QRScanActivity.EXTRA_SCANNED_TEXT, text);
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class, intent).setup().get();
        // The scanner must finish with RESULT_OK right away, since the text came in with the
        // intent.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        String scanned = shadowOf(scanner).getResultIntent().getStringExtra(Constants.RESULT_QR_TEXT);
        // The text checked here is the one read back from the scanner's result, not the raw input.
        // A scanner that dropped or changed the text would fail this test.
        RequestsGlobal.checkQRCode(caller, new PrefManager(caller), null, "QRScanTest", scanned, RequestsGlobal.SCAN_FROM_CUSTOMER);
        // Without settling, the backend would not have answered yet, and the order test would find
        // no started activity.
        Backend.settle(server);
    }

    @Test
    public void anOrderCodeOpensTheOrder() {
        scan("KPJ-ORDER-7001");
        Intent next = shadowOf(caller).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        // The backend's answer maps the code "KPJ-ORDER-7001" to order id "ord-7001", which is
        // passed on as the selected order extra.
        assertEquals("ord-7001", next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));
    }

    @Test
    public void anUnknownCodeIsSaidToBeUnknown() {
        scan("hello world");
        assertEquals("This QR code is not known", ShadowToast.getTextOfLatestToast());
        // An unknown code must leave the caller without any started activity.
        assertEquals(null, shadowOf(caller).getNextStartedActivity());
    }
}
