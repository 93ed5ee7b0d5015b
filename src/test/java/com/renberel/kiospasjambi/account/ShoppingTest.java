/*
 * Drives two of the signed-in user's history screens under Robolectric against the stub backend.
 * Each test starts the StubServer through Backend, signs in budi, inserts one row into the
 * server's store, opens the screen, settles the backend so its requests are answered, then checks
 * the list's size against a filter of the store and clicks the first row to read the intent it
 * starts. The expected counts come from that same store filter, so any seeded rows for budi count
 * alongside the inserted one, and the first-row click only lands on the inserted row if the screen
 * puts the newest first.
 */
package com.renberel.kiospasjambi.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.account.AccountShoppingActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StubServer;

/** The shopping history lists the user's orders and opens the one clicked. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {

    @Test
    public void listsTheOrdersAndOpensOne() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("budi");
        // insert hands back the stored row; its unique_id is what the order screen must receive
        // once row 0 is clicked.
        JSONObject mine = server.store.insert("orders", new JSONObject().put("unique_id", "ord-test-1")
                .put("order_no", "JJ0000001").put("order_status", 3).put("category", 0)
                .put("customer_view_uid", "user-budi").put("supplier_name", "Toko Sari"));
        JSONArray all = server.store.filter("orders", row -> "user-budi".equals(row.optString("customer_view_uid")));

        AccountShoppingActivity activity = Robolectric.buildActivity(AccountShoppingActivity.class).setup().get();
        // The activity's requests go out during setup; settling lets the stub answer them before
        // the adapter is read.
        Backend.settle(server);
        RecyclerView list = activity.findViewById(R.id.order_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(all.length(), adapter.getItemCount());
        // the app allows scanning an order's code (its settings' allow_qr)
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_qr).getVisibility());

        // the newest order comes first
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        // The RecyclerView is never measured or laid out here, so the holder for position 0 is
        // created and bound by hand to get a clickable row.
        adapter.bindViewHolder(row, 0);
        row.itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(mine.getString("unique_id"), intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));
    }

    @Test
    public void listsOwnDiscussionsAndOpensTheirItem() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("budi");
        server.store.insert("discussions", new JSONObject().put("view_uid", "disc-test-1")
                .put("item_view_uid", "item-test-1").put("user_id", 1).put("type", 0).put("name", "Budi")
                .put("photo", "budi.jpg").put("comment", "Masih ada?"));
        // The discussion row names its item only by item_view_uid; this item gives the row the
        // title checked below.
        server.store.insert("items", new JSONObject().put("view_uid", "item-test-1").put("title", "Madu Hutan"));
        int mine = server.store.filter("discussions", row -> row.optInt("user_id") == 1).length();

        CustomFragmentActivity activity = Backend.openFragment(server, 20);
        ListView list = activity.findViewById(R.id.discussion_list);
        assertEquals(mine, list.getAdapter().getCount());

        // the newest discussion comes first; its title opens the item
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Madu Hutan", ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        row.findViewById(R.id.title_text).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("item-test-1", intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID));
    }
}
