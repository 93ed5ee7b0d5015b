package com.renberel.kiospasjambi.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/**
 * A PLN token from the PPOB component's prepaid line (prepaid_pln): the stub lists
 * the line's tokens, prices one for a meter number, refuses a number that is none, and the token is
 * paid from the balance (paying is shared with the credit screen, PayPPOBTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PayPPOBPrepaidTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    @Test
    public void tokenIsPricedForTheMeterNumberAndPaid() throws Exception {
        CustomFragmentActivity activity = Screens.openPPOBLine(server, 0, 2);
        View screen = Screens.top(activity);
        RecyclerView products = screen.findViewById(R.id.list_prepaid);
        // The line lists three tokens; the first row is the one chosen below.
        assertEquals(3, products.getAdapter().getItemCount());
        assertEquals("Token PLN 20.000", Views.text(Views.row(products, 0).findViewById(R.id.standard_price)));

        // budi's phone number is no meter number
        Views.clickRow(products, 0);
        ((EditText) screen.findViewById(R.id.code)).setText("081100000001");
        screen.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        // The refusal names both the number and the chosen token.
        assertEquals("Number 081100000001 does not fit Token PLN 20.000", ShadowToast.getTextOfLatestToast());

        // Pops the top back-stack entry before retrying with a meter number; screen still refers
        // to the token form.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ((EditText) screen.findViewById(R.id.code)).setText("14123456789");
        screen.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        // The accepted number puts the confirm screen on top.
        View confirm = Screens.top(activity);
        assertEquals("14123456789", Views.text(confirm.findViewById(R.id.num)));
        // On this screen the number is labelled as a meter number.
        assertEquals(activity.getString(R.string.fragment_ppob_confirm_prepaid_num_label), Views.label(confirm.findViewById(R.id.num)));
        assertEquals("Token PLN 20.000", Views.text(confirm.findViewById(R.id.product_name)));
        // 20,000 + 1,500 markup + 1,500 fee
        assertEquals("Rp " + Views.money(23000), Views.text(confirm.findViewById(R.id.total_price)));
        assertEquals(activity.getString(R.string.total_price_label_text), Views.label(confirm.findViewById(R.id.total_price)));

        // Screens.pay clicks the confirm button and then the dialog's submit, settling after each.
        Screens.pay(server, activity, confirm);
        JSONObject order = server.store.find("orders", "customer_no", "14123456789");
        assertNotNull(order);
        assertEquals(23000, order.getLong("total_price"));
        // 500,000 - 23,000 leaves 477,000.
        assertEquals(500000 - 23000, server.store.find("users", "username", "budi").getLong("balance"));
    }
}
