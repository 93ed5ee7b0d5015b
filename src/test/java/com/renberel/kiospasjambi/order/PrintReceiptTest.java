/*
 * Tests receipt printing end to end: the order detail's print button starts the device picker with
 * the receipt bytes as an extra, and the picker, given one bonded Bluetooth device, writes those
 * bytes to a socket whose shadow, registered through @Config, captures them in RECEIVED. The test
 * then compares the captured bytes with the extra byte for byte, so the receipt must reach the
 * printer unchanged. RECEIVED is static and shared across tests, which is why setUp resets it.
 */
package com.renberel.kiospasjambi.order;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.ordersell.DeviceActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.cart.Views;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import stubs.backend.StubServer;

/** The seller prints an order's receipt on a paired Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterStandIn.class)
public class PrintReceiptTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
        // RECEIVED outlives a single test, so without this reset, bytes from an earlier print
        // would be left in it and the byte-for-byte comparison at the end would fail.
        PrinterStandIn.RECEIVED.reset();
    }

    @Test
    public void receiptGoesToThePickedPrinter() throws Exception {
        OrderSellDetailActivity detail = Orders.seller(server, "ord-7002");
        detail.findViewById(R.id.order_sell_detail_button_print).performClick();
        Intent print = shadowOf(detail).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), print.getComponent().getClassName());
        byte[] receipt = print.getByteArrayExtra(DeviceActivity.EXTRA_PRINT_DATA);
        // ISO-8859-1 maps each byte to exactly one char, so any control bytes in the receipt turn
        // into text without decoding errors, and plain ASCII words can still be matched.
        String text = new String(receipt, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("Madu Hutan"));
        assertTrue(text.contains("JJ2612147002"));

        // one paired printer
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The permissions are granted before the adapter is read so that the device screen can
        // query bonded devices on API levels that guard those calls.
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // An adapter left disabled would give the device screen nothing to list; enabling it and
        // bonding exactly one device is what makes the count below 1.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer 58");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        // The screen is built from the very intent the detail screen started, so it receives the
        // EXTRA_PRINT_DATA receipt.
        ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class, print).setup();
        DeviceActivity device = controller.get();
        ListView paired = device.findViewById(R.id.paired_devices);
        assertEquals(1, paired.getAdapter().getCount());
        // Position 0 is the single bonded device; the screen then connects and writes, and the
        // test waits for that before checking.
        paired.performItemClick(null, 0, 0);

        // The screen finishing marks the print as done; the assertion fails if waitFor gives up
        // first.
        assertTrue(Backend.waitFor(device::isFinishing));
        // Equal arrays show the socket got exactly the bytes of the extra, with nothing added or
        // dropped.
        assertArrayEquals(receipt, PrinterStandIn.RECEIVED.toByteArray());
        assertEquals(Activity.RESULT_OK, shadowOf(device).getResultCode());
    }
}
