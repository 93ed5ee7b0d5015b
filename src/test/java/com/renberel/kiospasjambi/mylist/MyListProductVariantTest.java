/*
 * Covers product variants end to end against a stub backend. A seller adds, edits and deletes
 * variants of one item through forms started from the item's update form. Buyers then see and buy
 * the remaining variant from the item's view sheet. After each change the item's stock is checked
 * against the sum of its variants' quantities. The other tests seed a variant directly into the
 * store or into the item's own JSON, then check how typed quantities are capped and what count the
 * cart summary shows after the sheet closes. The test switches the signed-in user partway through
 * to act as a buyer.
 */
package com.renberel.kiospasjambi.mylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.cart.CartActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.act.mylistproductvariant.MyListProductVariantCreateActivity;
import com.renberel.kiospasjambi.act.mylistproductvariant.MyListProductVariantUpdateActivity;
import com.renberel.kiospasjambi.browse.ItemViewTest;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.home.Screen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** Variants of a seller's product: add, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class MyListProductVariantTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
    }

    private JSONArray variants() {
        // optString returns an empty string for rows without a list_view_uid, so those rows never
        // match.
        return server.store.filter("product_variants", r -> "item-kopi-jambi".equals(r.optString("list_view_uid")));
    }

    @Test
    public void addEditAndDeleteVariants() throws Exception {
        // add two variants from the product's form
        for (String[] v : new String[][]{{"Bubuk 250 g", "45000", "6"}, {"Biji 500 g", "80000", "4"}}) {
            // Each pass reopens the product's form, because every variant form is started from it.
            MyListUpdateActivity product = Forms.openUpdate(server, "item-kopi-jambi");
            // The use-variant option is checked before its button is pressed; the item's
            // use_variant is expected to be 1 afterwards.
            product.findViewById(R.id.list_use_variant).performClick();
            product.findViewById(R.id.list_use_variant_button).performClick();
            // Robolectric records the started intent without launching the activity, so the test
            // builds the variant form from that intent itself.
            Intent next = shadowOf(product).getNextStartedActivity();
            assertEquals(MyListProductVariantCreateActivity.class.getName(), next.getComponent().getClassName());
            Activity form = Robolectric.buildActivity(MyListProductVariantCreateActivity.class, next).setup().get();
            Forms.type(form, R.id.button_name, v[0]);
            Forms.type(form, R.id.button_price, v[1]);
            Forms.type(form, R.id.button_quantity, v[2]);
            shadowOf(form).clickMenuItem(R.id.check);
            Backend.settle(server);
            assertTrue(form.isFinishing());
        }
        assertEquals(2, variants().length());
        JSONObject item = server.store.find("items", "view_uid", "item-kopi-jambi");
        assertEquals(1, item.getInt("use_variant"));
        // The item's stock is the sum of its variants: 6 + 4 = 10.
        assertEquals(10, item.getInt("quantity"));

        // edit the first one from the product's variant list
        MyListUpdateActivity product = Forms.openUpdate(server, "item-kopi-jambi");
        ListView list = product.findViewById(R.id.list_use_variant_list);
        assertEquals(2, list.getAdapter().getCount());
        // Builds the row view for the first variant and taps its update button, which starts the
        // variant update form.
        list.getAdapter().getView(0, null, list).findViewById(R.id.update_button).performClick();
        Intent next = shadowOf(product).getNextStartedActivity();
        assertEquals(MyListProductVariantUpdateActivity.class.getName(), next.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(MyListProductVariantUpdateActivity.class, next).setup().get();
        assertEquals("Bubuk 250 g", ((EditText) form.findViewById(R.id.button_name)).getText().toString());
        Forms.type(form, R.id.button_price, "47000");
        Forms.type(form, R.id.button_quantity, "9");
        shadowOf(form).clickMenuItem(R.id.check);
        Backend.settle(server);
        // The name was left unchanged, so it still finds the edited row; the stock becomes 9 + 4 =
        // 13.
        JSONObject first = server.store.find("product_variants", "name", "Bubuk 250 g");
        assertEquals(47000, first.getLong("price"));
        assertEquals(13, server.store.find("items", "view_uid", "item-kopi-jambi").getInt("quantity"));

        // delete it
        form = Robolectric.buildActivity(MyListProductVariantUpdateActivity.class, next).setup().get();
        shadowOf(form).clickMenuItem(R.id.delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        assertEquals(1, variants().length());
        // Only "Biji 500 g" is left, so the stock drops to its 4.
        assertEquals(4, server.store.find("items", "view_uid", "item-kopi-jambi").getInt("quantity"));

        // the item's view offers the one left
        ItemViewActivity view = Robolectric.buildActivity(ItemViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ItemViewActivity.class).putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, "item-kopi-jambi")).setup().get();
        Backend.settle(server);
        view.findViewById(R.id.product_variant_layout).performClick();
        Backend.settle(server);
        // The variant sheet is a dialog fragment shown under the tag "product_variant".
        DialogFragment variants = (DialogFragment) view.getSupportFragmentManager().findFragmentByTag("product_variant");
        assertEquals(1, ((RecyclerView) variants.getView().findViewById(R.id.variant_list)).getAdapter().getItemCount());

        // a buyer picks two of it on the sheet: Add to cart puts them in; on the sheet again,
        // still two, Buy adds them and opens the cart, whose line is the variant
        Backend.signIn("budi");
        view = ItemViewTest.open(server, "item-kopi-jambi");
        view.findViewById(R.id.product_variant_layout).performClick();
        Backend.settle(server);
        variants = (DialogFragment) view.getSupportFragmentManager().findFragmentByTag("product_variant");
        // Row 0 is the single remaining variant.
        View row = Views.row(variants.getView().findViewById(R.id.variant_list), 0);
        assertEquals("Biji 500 g", Views.text(row.findViewById(R.id.title)));
        assertEquals("Rp " + Views.money(80000), Views.text(row.findViewById(R.id.detail)));
        row.findViewById(R.id.plus).performClick();
        row.findViewById(R.id.plus).performClick();
        variants.getView().findViewById(R.id.cart_button).performClick();
        Backend.settle(server);
        assertEquals(view.getString(R.string.item_view_info_warning_cart), ShadowToast.getTextOfLatestToast());
        // The cart row is found by the remaining variant's view_uid, taken from the store.
        JSONObject cart = server.store.find("carts", "variant_view_uid", variants().getJSONObject(0).getString("view_uid"));
        assertEquals(2, cart.getInt("qty"));
        view.findViewById(R.id.product_variant_layout).performClick();
        Backend.settle(server);
        variants = (DialogFragment) view.getSupportFragmentManager().findFragmentByTag("product_variant");
        // The sheet still shows a count of 2, so Buy adds 2 more: 2 + 2 = 4 in the same cart row.
        variants.getView().findViewById(R.id.buy_button).performClick();
        Backend.settle(server);
        assertEquals(4, cart.getInt("qty"));
        Intent buy = shadowOf(view).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), buy.getComponent().getClassName());
        CartActivity open = Robolectric.buildActivity(CartActivity.class, buy).setup().get();
        Backend.settle(server);
        ((ListView) open.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Backend.settle(server);
        ListView lines = open.findViewById(R.id.list_cart);
        // The variant's line is expected to be the last line of the cart.
        View line = lines.getAdapter().getView(lines.getCount() - 1, null, lines);
        assertEquals("Kopi Jambi - Biji 500 g", Views.text(line.findViewById(R.id.title)));
        // Price and quantity sit in separate views; they are joined so both are checked in one
        // string.
        assertEquals("Rp " + Views.money(80000) + " x 4", Views.text(line.findViewById(R.id.price)) + " x " + Views.text(line.findViewById(R.id.quantity)));
    }

    @Test
    public void aBuyerMayTypeTheVariantsWholeStockButNoMore() throws Exception {
        // A variant with a stock of 4 is inserted directly into the store instead of going through
        // the seller's forms.
        server.store.insert("product_variants", new JSONObject().put("view_uid", "var-kopi-biji").put("unique_id", "var-kopi-biji")
                .put("list_view_uid", "item-kopi-jambi").put("name", "Biji 500 g").put("price", 80000).put("quantity", 4));
        Backend.signIn("budi");
        ItemViewActivity view = ItemViewTest.open(server, "item-kopi-jambi");
        view.findViewById(R.id.product_variant_layout).performClick();
        Backend.settle(server);
        View sheet = ((DialogFragment) view.getSupportFragmentManager().findFragmentByTag("product_variant")).getView();
        EditText qty = Views.row(sheet.findViewById(R.id.variant_list), 0).findViewById(R.id.quantity);
        // the whole stock, confirmed with Done, stays
        qty.setText("4");
        // Typing the whole stock and confirming with Done keeps the value unchanged.
        qty.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("4", qty.getText().toString());
        // more than the stock is brought down to it, and so is the sheet's count
        qty.setText("9");
        assertEquals("4", qty.getText().toString());
        assertEquals("4 item", Views.text(sheet.findViewById(R.id.count_label)));
    }

    @Test
    public void closingAListsVariantSheetShowsItsCountInTheCartSummary() throws Exception {
        // Here the variant is embedded in the item's own JSON under list_product_variant, with
        // use_variant set to 1, rather than stored in the product_variants table.
        server.store.find("items", "view_uid", "item-kopi-jambi").put("use_variant", 1).put("list_product_variant",
                new JSONArray().put(new JSONObject().put("view_uid", "var-kopi-biji").put("name", "Biji 500 g").put("price", 80000).put("quantity", 4)));
        Backend.signIn("budi");
        AppViewActivity home = Screen.launchAndTap(server, "Produk");
        Views.row(home.findViewById(R.id.list), 0).findViewById(R.id.cart_button).performClick();
        // Runs pending main-thread work so the sheet's fragment is attached before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        View sheet = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("product_variant")).getView();
        Views.row(sheet.findViewById(R.id.variant_list), 0).findViewById(R.id.plus).performClick();
        sheet.findViewById(R.id.close_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing removes the sheet's fragment.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("product_variant"));
        // One plus tap gives a count of 1 in the list's cart summary.
        assertEquals(home.getString(R.string.app_view_list_num_item, 1), Views.text(home.findViewById(R.id.num_item)));
    }
}
