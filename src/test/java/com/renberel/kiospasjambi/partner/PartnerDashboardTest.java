package com.renberel.kiospasjambi.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.widget.dialog.ChangeStockDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StubServer;

/** Partner dashboard (issue 11, job 2): sales, shop open/closed, product stock. */
@RunWith(RobolectricTestRunner.class)
public class PartnerDashboardTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
    }

    @Test
    public void salesListAndCloseTheShop() throws Exception {
        Activity activity = Backend.openFragment(server, 34);
        RecyclerView orders = activity.findViewById(R.id.order_list);
        assertEquals(server.store.filter("orders", r -> "user-sari".equals(r.optString("partner_view_uid"))).length(),
                orders.getAdapter().getItemCount());
        assertEquals(String.valueOf(server.store.filter("items", r -> "user-sari".equals(r.optString("partner_view_uid"))).length()),
                ((TextView) activity.findViewById(R.id.total_product)).getText().toString());
        CompoundButton open = activity.findViewById(R.id.partner_order);
        assertTrue(open.isChecked());

        open.performClick();
        Backend.settle(server);
        JSONObject shop = server.store.find("shops", "partner_view_uid", "user-sari");
        assertEquals(0, shop.getInt("partner_order"));
    }

    @Test
    public void changeTheStockOfAProduct() throws Exception {
        AppCompatActivity activity = Backend.openFragment(server, 35);
        RecyclerView products = activity.findViewById(R.id.list_product);
        assertTrue(products.getAdapter().getItemCount() > 0);
        RecyclerView.ViewHolder row = products.findViewHolderForAdapterPosition(0);
        assertNotNull(row);
        row.itemView.findViewById(R.id.set_product_button).performClick();
        Backend.settle(server);

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_CHANGE_STOCK);
        assertTrue(dialog instanceof ChangeStockDialog);
        assertEquals("20", ((TextView) dialog.getView().findViewById(R.id.quantity)).getText().toString());
        dialog.getView().findViewById(R.id.minus).performClick();
        dialog.getView().findViewById(R.id.minus).performClick();
        dialog.getView().findViewById(R.id.apply_button).performClick();
        Backend.settle(server);

        // the first product under the first sub-menu is Kopi Jambi
        assertEquals(18, server.store.find("items", "view_uid", "item-kopi-jambi").getInt("max_qty"));
    }
}
