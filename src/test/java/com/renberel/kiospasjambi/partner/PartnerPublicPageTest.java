/*
 * Two Robolectric tests open screens for the partner "user-sari", each as a different signed-in
 * user, and check what those screens show. setUp starts the stub backend. Each test signs in,
 * builds the activity from an Intent that carries the partner id extra, and calls Backend.settle
 * before it reads any view. The buyer test also checks the format of the rate texts. It then
 * compares the product list's size with the number of that partner's items in the server store,
 * capped at 10.
 */
package com.renberel.kiospasjambi.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.partner.PartnerDetailActivity;
import com.renberel.kiospasjambi.act.partner.PartnerInfoDetailActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.StubServer;

/** A partner's public page: its details and products. */
@RunWith(RobolectricTestRunner.class)
public class PartnerPublicPageTest {
    /**
     * The server comes from setUp for each test; the buyer test filters its store to work out the
     * expected product count.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    @Test
    public void buyerSeesTheSellerOfAnItem() {
        Backend.signIn("budi");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnerInfoDetailActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, "user-sari");
        // The selected item goes in a second extra, alongside the partner id, because this screen
        // is reached from an item.
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, "item-kopi-jambi");
        // setup() runs the activity through its whole start-up before the test reads any view.
        Activity activity = Robolectric.buildActivity(PartnerInfoDetailActivity.class, intent).setup().get();
        Backend.settle(server);

        assertEquals("Toko Sari", ((TextView) activity.findViewById(R.id.name_partner)).getText().toString());
        assertEquals("Kota Jambi", ((TextView) activity.findViewById(R.id.city)).getText().toString());
        // each rate reads as a percent followed by its words, not a number run into a name
        for (int rate : new int[]{R.id.discussion, R.id.chat}) {
            String text = ((TextView) activity.findViewById(rate)).getText().toString();
            // The text itself is the failure message, so a broken rate shows what it read. For
            // example, "12% chat" passes, while "12chat" and "12%chat" fail.
            assertTrue(text, text.matches("\\d+% [a-z].*"));
        }
        RecyclerView products = activity.findViewById(R.id.list_product);
        // The expected size is min(10, n), where n counts store items whose partner_view_uid is
        // "user-sari". With 14 such items the list must hold 10; with 3 it must hold 3. optString
        // gives "" for a row without that key, so such a row is not counted.
        assertEquals(Math.min(10, server.store.filter("items", r -> "user-sari".equals(r.optString("partner_view_uid"))).length()),
                products.getAdapter().getItemCount());
    }

    @Test
    public void adminSeesThePartnerAccount() {
        // This test signs in a different user and opens the other partner screen, passing only the
        // partner id.
        Backend.signIn("ani");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PartnerDetailActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, "user-sari");
        Activity activity = Robolectric.buildActivity(PartnerDetailActivity.class, intent).setup().get();
        Backend.settle(server);

        // The account name is read from an EditText, not a TextView.
        assertEquals("Sari", ((EditText) activity.findViewById(R.id.account_name)).getText().toString());
    }
}
