/*
 * Drives the buyer's payment flow for order ord-7005 through Robolectric screens against a stub
 * server that is started fresh, with budi signed in, before each test. openCheckPayment is the
 * shared entry point: it taps pay on the order detail, checks that the started intent names the
 * payment check screen, and builds that screen from the intent. One test keeps the bank transfer
 * and attaches a cropped proof picture. One picks the second payment row and checks the balance is
 * charged. One builds the check screen with no active network and then taps confirm.
 */
package com.renberel.kiospasjambi.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderConfirmPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.order.OrderPaymentInfoActivity;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.backend.StubServer;

/**
 * From the order detail, check what to pay, confirm the transfer with a
 * proof picture, or change the payment method and see the payment info.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderPaymentTest {
    /**
     * Replaced in every setUp; the tests read its store to check what the screens sent.
     */
    private StubServer server;

    /**
     * Runs before each test, so each test starts from a new server with budi signed in, and the
     * balance and status numbers asserted below assume that untouched state.
     */
    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    /** Opens the payment check from the unpaid order's detail; its payment type picker opens by itself. */
    private OrderCheckPaymentActivity openCheckPayment() {
        OrderDetailActivity detail = Orders.buyer(server, "ord-7005");
        detail.findViewById(R.id.order_detail_button_pay).performClick();
        // Taking the intent also removes it from the shadow's queue, so later reads see only later
        // starts.
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(OrderCheckPaymentActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric records the start but does not launch the screen, so it is built from the
        // recorded intent and settled so its loaded data is shown before returning.
        OrderCheckPaymentActivity activity = Robolectric.buildActivity(OrderCheckPaymentActivity.class, next).setup().get();
        Backend.settle(server);
        return activity;
    }

    @Test
    public void transferIsConfirmedWithAProofPicture() throws Exception {
        OrderCheckPaymentActivity activity = openCheckPayment();
        // keep the transfer
        activity.getSupportFragmentManager().popBackStackImmediate();
        Backend.settle(server);
        // The account number is read only after the picker is gone and the server has settled, so
        // the transfer details are bound.
        assertEquals("1234567890", Views.text(activity.findViewById(R.id.payment_method_bca_account_number)));

        activity.findViewById(R.id.button_confirm).performClick();
        Backend.settle(server);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("confirm_payment_picture");
        dialog.getDialog().findViewById(R.id.picture).performClick();
        // The picture tap starts the cropper for a result, and that start is queued both as a
        // for-result start and as a plain start.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // Drops the plain copy of the cropper start, so the peek at the end of the test can only
        // see the confirm screen.
        shadowOf(activity).getNextStartedActivity();
        // A real 8 by 8 PNG on disk, so the returned URI points at an image that can be read.
        File picture = File.createTempFile("proof", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Delivers the file URI under the cropper's result key with RESULT_OK, as if cropping had
        // finished.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.canhub.cropper.RESULT_URI", Uri.fromFile(picture)));
        dialog.getDialog().findViewById(R.id.save_button).performClick();

        // The confirm screen starts only after the save work ends, so this polls instead of
        // settling once; assertTrue fails if nothing ever starts.
        assertTrue(Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderConfirmPaymentActivity.class.getName(), confirm.getComponent().getClassName());
        // The confirm screen is set up and settled before the stored status is checked.
        Robolectric.buildActivity(OrderConfirmPaymentActivity.class, confirm).setup();
        Backend.settle(server);
        assertEquals(-99, server.store.find("orders", "unique_id", "ord-7005").getInt("order_status"));
    }

    @Test
    public void changingToTheBalancePaysTheOrder() throws Exception {
        OrderCheckPaymentActivity activity = openCheckPayment();
        // Row index 1 is the second entry in the payment type list, which the assertions below
        // expect to be the balance.
        Views.clickRow(activity.findViewById(R.id.list), 1);
        Backend.settle(server);

        assertEquals(2, server.store.find("orders", "unique_id", "ord-7005").getInt("order_status"));
        // 500000 - 72000 = 428000: budi's starting balance less the order amount, taken exactly
        // once.
        assertEquals(500000 - 72000, server.store.find("users", "username", "budi").getLong("balance"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderPaymentInfoActivity.class.getName(), next.getComponent().getClassName());
        OrderPaymentInfoActivity info = Robolectric.buildActivity(OrderPaymentInfoActivity.class, next).setup().get();
        Backend.settle(server);
        assertEquals("Saldo", Views.text(info.findViewById(R.id.payment_title)));
    }

    /**
     * The network is removed only while the screen is built, so its order request is made offline,
     * and it is restored before the tap so that only the tap is tested.
     */
    @Test
    public void confirmTappedWhenNoOrderCameIsIgnored() throws Exception {
        // opened offline, the order never came, and a tap on confirm crashed the screen
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same NetworkInfo can be restored after setup.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // Opened straight from an intent carrying only the order id, skipping the detail screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderCheckPaymentActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, "ord-7005");
        OrderCheckPaymentActivity activity = Robolectric.buildActivity(OrderCheckPaymentActivity.class, intent).setup().get();
        shadowOf(network).setActiveNetworkInfo(online);

        activity.findViewById(R.id.button_confirm).performClick();
        // Neither a started screen nor the picture dialog may appear: the tap has to do nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("confirm_payment_picture"));
    }
}
