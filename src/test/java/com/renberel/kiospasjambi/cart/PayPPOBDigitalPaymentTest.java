package com.renberel.kiospasjambi.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/**
 * A wallet top-up from the PPOB component's digital payment screen: a product must
 * be chosen, the stub prices it for the phone number and refuses a number that is none (paying is
 * shared with the credit screen, PayPPOBTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PayPPOBDigitalPaymentTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    @Test
    public void walletTopUpIsPricedForThePhoneNumber() throws Exception {
        CustomFragmentActivity activity = Screens.openPPOBLine(server, 2, 0);
        // The line's screen is the fragment on top; its view holds the number field, the list and
        // the submit button.
        View screen = Screens.top(activity);
        // The number field starts filled with budi's phone number.
        assertEquals("081100000001", Views.text(screen.findViewById(R.id.code)));
        RecyclerView products = screen.findViewById(R.id.list_digital_payment);
        assertEquals(1, products.getAdapter().getItemCount());

        screen.findViewById(R.id.button_submit).performClick();
        // Submitting with no product chosen is refused by a toast; nothing is settled before the
        // check.
        assertEquals(activity.getString(R.string.component_ppob_prepaid_warning), ShadowToast.getTextOfLatestToast());

        Views.clickRow(products, 0);
        ((EditText) screen.findViewById(R.id.code)).setText("12345");
        screen.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        assertEquals("Number 12345 does not fit GoPay 50.000", ShadowToast.getTextOfLatestToast());

        // Removes the top back-stack entry before the retry; screen still refers to the product
        // form's view.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ((EditText) screen.findViewById(R.id.code)).setText("081234567890");
        screen.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        // The top is taken again: the accepted number puts the confirm screen on top.
        View confirm = Screens.top(activity);
        assertEquals("081234567890", Views.text(confirm.findViewById(R.id.num)));
        // 50,000 + 1,000 markup + 1,500 fee
        assertEquals("Rp " + Views.money(52500), Views.text(confirm.findViewById(R.id.total_price)));
        // each amount stands beside its label
        assertEquals(activity.getString(R.string.ppob_price_label_text), Views.label(confirm.findViewById(R.id.nominal)));
        assertEquals(activity.getString(R.string.ppob_service_charge_label_text), Views.label(confirm.findViewById(R.id.service_charge)));
        assertEquals(activity.getString(R.string.total_price_label_text), Views.label(confirm.findViewById(R.id.total_price)));
    }

    @Test
    public void productsAreListedWhenTheAppWasStoppedWhileTheyLoaded() throws Exception {
        ActivityController<CustomFragmentActivity> controller = Screens.hostPPOB(server);
        // Tapped without settling, so the product list's answer is still pending when
        // stopWhileLoading stops the activity.
        Screens.tapPPOBLine(controller.get(), 2, 0);
        Screens.stopWhileLoading(server, controller);

        RecyclerView products = Screens.top(controller.get()).findViewById(R.id.list_digital_payment);
        // The adapter is set even though its answer arrived while the activity was stopped.
        assertNotNull(products.getAdapter());
        assertEquals(1, products.getAdapter().getItemCount());
    }
}
