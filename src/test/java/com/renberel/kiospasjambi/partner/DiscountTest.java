/*
 * Exercises the seller's discount vouchers through the screens and the stub server's vouchers
 * table: creating from the list, refusing an empty or taken code, editing, deleting, cancelling a
 * delete, and checks on layout and rotation. Two helpers carry the shared steps. save types a
 * fixed value, minimum price and quantity, then taps the toolbar check. sellersCart walks the
 * buyer's carts screen into one cart with a courier and service chosen. Every server round trip is
 * followed by Backend.settle so the assertions read finished state. The table starts with three
 * vouchers, and the seller's list shows two.
 */
package com.renberel.kiospasjambi.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartActivity;
import com.renberel.kiospasjambi.act.cart.CartHeaderActivity;
import com.renberel.kiospasjambi.act.discount.DiscountCreateActivity;
import com.renberel.kiospasjambi.act.discount.DiscountUpdateActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.cart.Screens;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** Seller's discounts: list, create, edit, delete; a new code used on the carts. */
@RunWith(RobolectricTestRunner.class)
public class DiscountTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Every test starts signed in as the seller; the voucher-use test later switches accounts
        // with signIn.
        Backend.signIn("sari");
    }

    /** The seller's discount list. */
    private Activity openList() {
        // The list is opened anew after each change rather than reused, so its rows come from a
        // fresh screen.
        return Backend.openFragment(server, 36);
    }

    /**
     * Sets the text directly on the field, with no key events; an id that is not an EditText
     * throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills the create form with this code (none if null), 5,000 off from 30,000 on, 50 times, and saves it. */
    private void save(Activity form, String code) {
        // A null code leaves the field as the form set it, which is how emptyCodeIsRefused submits
        // without a code.
        if (code != null) {
            type(form, R.id.code, code);
        }
        type(form, R.id.value, "5000");
        type(form, R.id.min_price, "30000");
        type(form, R.id.quantity, "50");
        // Saving is the toolbar's check item; clicking it through the shadow runs the same menu
        // handler as a tap.
        shadowOf(form).clickMenuItem(R.id.check);
        Backend.settle(server);
    }

    /** Budi's cart of the seller at this position of his carts, opened from the carts screen, sent by JNE REG. */
    private CartActivity sellersCart(int position) {
        // A new carts screen is built on each call, so a radio choice made by an earlier call does
        // not carry over.
        CartHeaderActivity carts = Robolectric.buildActivity(CartHeaderActivity.class).setup().get();
        Backend.settle(server);
        ListView sellers = carts.findViewById(R.id.list_cart);
        // getView builds the row for this position straight from the adapter, so its radio button
        // can be clicked without a layout pass.
        sellers.getAdapter().getView(position, null, sellers).findViewById(R.id.radio_button).performClick();
        carts.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);
        // The cart is built from the intent the carts screen started, so it opens on the chosen
        // seller.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, shadowOf(carts).getNextStartedActivity()).setup().get();
        Backend.settle(server);
        // the courier list opens by itself: JNE, then its REG service; Wati Craft (the second) ships by
        // JNE only, which is chosen at once
        if (position == 0) {
            ((ListView) cart.findViewById(R.id.list)).performItemClick(null, 0, 0);
            Backend.settle(server);
        }
        // Both positions reach this point with the courier set; the type button opens the service
        // list, and its first row is taken.
        cart.findViewById(R.id.cart_expedition_type_button).performClick();
        Backend.settle(server);
        ((ListView) cart.findViewById(R.id.list)).performItemClick(null, 0, 0);
        Backend.settle(server);
        return cart;
    }

    /** Types the code on a cart and applies it. */
    private void applyCode(CartActivity cart, String code) {
        ((EditText) cart.findViewById(R.id.discount)).setText(code);
        // The typed code is only sent when this button is pressed, and the toast or total is read
        // after settling.
        cart.findViewById(R.id.cart_discount_type_button).performClick();
        Backend.settle(server);
    }

    /** The courier's discount sheet closes when the phone turns, instead of being built without its layout and screen. */
    @Test
    public void theCouriersDiscountSheetClosesWhenThePhoneTurns() {
        // The extra names a courier entry, whose screen offers the discount sheet button.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, "courier-ojek");
        ActivityController<ItemViewActivity> controller = Robolectric.buildActivity(ItemViewActivity.class, intent).setup();
        Backend.settle(server);
        controller.get().findViewById(R.id.cart_discount_type_button).performClick();
        Backend.settle(server);
        // The sheet is a fragment tagged dialog_discount, and it is present before the turn.
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog_discount"));
        // recreate destroys and rebuilds the activity the way a configuration change does; the
        // sheet must not come back afterwards.
        controller.recreate();
        Backend.settle(server);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog_discount"));
    }

    /** The new code holds for the seller's carts only and is counted down on use. */
    @Test
    public void createDiscountFromTheListThenUseItOnTheSellersCart() throws Exception {
        Activity list = openList();
        // Two vouchers belong to the seller before the new one is added, which is why the new code
        // later shows at index 2.
        assertEquals(2, ((ListView) list.findViewById(R.id.discount_list)).getAdapter().getCount());
        list.findViewById(R.id.add_discount_fab).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(DiscountCreateActivity.class.getName(), next.getComponent().getClassName());

        Activity form = Robolectric.buildActivity(DiscountCreateActivity.class, next).setup().get();
        save(form, "SARI5");

        JSONObject row = server.store.find("vouchers", "code", "SARI5");
        assertNotNull(row);
        assertEquals("user-sari", row.optString("partner_view_uid"));
        assertEquals(5000, row.optInt("value"));
        // save never types a maximum, so the stored max_price is 0.
        assertEquals(0, row.optInt("max_price"));
        assertTrue(form.isFinishing());

        // The voucher row stays in the stub store while the test switches to the buyer's account.
        Backend.signIn("budi");
        // Wati Craft's cart (the second of Budi's carts) refuses Toko Sari's code
        CartActivity wati = sellersCart(1);
        assertEquals("Wati Craft", Views.text(wati.findViewById(R.id.partner_name)));
        applyCode(wati, "SARI5");
        // The voucher is tied to its seller: applying it to another seller's cart is refused with
        // a toast that names the code.
        assertEquals("Voucher SARI5 is not valid for this seller", ShadowToast.getTextOfLatestToast());

        // Toko Sari's cart: JNE REG, paid from the balance, 5,000 off: 2 x 15,000 + 85,000 + 11,000 + fee 1,000 - 5,000
        CartActivity cart = sellersCart(0);
        Screens.payFromBalance(server, cart);
        // The items come to 2 x 15,000 + 85,000 = 115,000, above the 30,000 minimum saved with the
        // code, so the 5,000 applies.
        applyCode(cart, "SARI5");
        // Views.money formats the amount the way the screen does, so the check does not depend on
        // the currency format.
        assertEquals(Views.money(122000), Views.text(cart.findViewById(R.id.total)));
        cart.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);
        // The order row stores the code used and the amount taken off, here the 5,000 saved above.
        assertEquals(5000, server.store.find("orders", "discount_code", "SARI5").getLong("discount"));

        // Sari's list shows one use less
        Backend.signIn("sari");
        ListView discounts = openList().findViewById(R.id.discount_list);
        // Index 2 is the third row, after the seller's two existing vouchers.
        View shown = discounts.getAdapter().getView(2, null, discounts);
        assertEquals("Code: SARI5", Views.text(shown.findViewById(R.id.description)));
        // The quantity of 50 typed by save, less the one order placed, gives 49.
        assertEquals("49 left", Views.text(shown.findViewById(R.id.partner_info_discount_qty)));
    }

    @Test
    public void emptyCodeIsRefused() {
        // Built without an intent, the form starts with an empty code field.
        Activity form = Robolectric.buildActivity(DiscountCreateActivity.class).setup().get();
        save(form, null);

        // The error sits on the TextInputLayout that wraps the code field, not on the EditText.
        assertNotNull(((TextInputLayout) form.findViewById(R.id.code_layout)).getError());
        // Still three rows, so nothing was written.
        assertEquals(3, server.store.table("vouchers").length());
        // The form stays open so the seller can correct it.
        assertTrue(!form.isFinishing());
    }

    @Test
    public void aCodeInUseIsRefused() {
        Activity form = Robolectric.buildActivity(DiscountCreateActivity.class).setup().get();
        // HEMAT10 is already in the vouchers table, so saving it again must be refused.
        save(form, "HEMAT10");

        assertEquals("The code HEMAT10 is already used", ShadowToast.getTextOfLatestToast());
        assertEquals(3, server.store.table("vouchers").length());
        assertTrue(!form.isFinishing());
    }

    @Test
    public void editThenDeleteDiscount() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscountUpdateActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_DISCOUNT_ID, "disc-hemat10");
        // The update form loads the voucher named by the extra, so it is settled before its fields
        // are read.
        Activity form = Robolectric.buildActivity(DiscountUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        assertEquals("HEMAT10", ((EditText) form.findViewById(R.id.code)).getText().toString());
        // Only the value is changed; the other fields keep what the form loaded.
        type(form, R.id.value, "15");
        shadowOf(form).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals(15, server.store.find("vouchers", "unique_id", "disc-hemat10").optInt("value"));
        assertTrue(form.isFinishing());

        Activity list = openList();
        ListView discounts = list.findViewById(R.id.discount_list);
        // Row 0 is the edited voucher, since removing it leaves one row.
        discounts.getAdapter().getView(0, null, discounts).findViewById(R.id.delete_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        assertNull(server.store.find("vouchers", "unique_id", "disc-hemat10"));
        // The same adapter is read again, so the list updated itself after the delete without
        // being reopened.
        assertEquals(1, discounts.getAdapter().getCount());
    }

    /** A delete whose confirmation is cancelled stays at hand. */
    @Test
    public void cancelledDeleteCanBeAskedAgain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscountUpdateActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_DISCOUNT_ID, "disc-hemat10");
        Activity form = Robolectric.buildActivity(DiscountUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        // The menu is taken from the Toolbar view, which is where the delete action lives.
        Menu menu = ((Toolbar) form.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction runs the delete item's handler, which opens the confirmation
        // dialog.
        menu.performIdentifierAction(R.id.delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs anything the dismissal posted before the menu item is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(menu.findItem(R.id.delete).isEnabled());
        assertNotNull(server.store.find("vouchers", "unique_id", "disc-hemat10"));
    }

    /** With more codes than fit at 360x720 the "+" stays on screen and opens the form, and the last code scrolls into sight. */
    @Test
    @Config(qualifiers = "w360dp-h720dp")
    public void aLongListKeepsThePlusOnScreen() {
        // Adding two codes through the list and form takes the seller's list from two rows to
        // four.
        for (String code : new String[] {"SARI5", "SARI6"}) {
            Activity list = openList();
            list.findViewById(R.id.add_discount_fab).performClick();
            save(Robolectric.buildActivity(DiscountCreateActivity.class, shadowOf(list).getNextStartedActivity()).setup().get(), code);
        }
        Activity list = openList();
        View screen = list.getWindow().getDecorView();
        // Measuring and laying out the decor view at the display size gives every view real sizes
        // and positions; without this, getHeight and getGlobalVisibleRect would see zero sizes.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
        ListView discounts = list.findViewById(R.id.discount_list);
        assertEquals(4, discounts.getAdapter().getCount());

        View plus = list.findViewById(R.id.add_discount_fab);
        Rect shown = new Rect();
        // The button counts as fully shown only if its visible rect is as tall as the view and
        // ends at or above the screen's bottom.
        assertTrue(plus.getGlobalVisibleRect(shown) && shown.height() == plus.getHeight() && shown.bottom <= screen.getHeight());
        plus.performClick();
        assertEquals(DiscountCreateActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // getChildAt indexes the laid-out children from the first visible row; with the list at
        // its top, child 3 is the fourth row, the last code made.
        View last = discounts.getChildAt(3);
        assertEquals("Code: SARI6", Views.text(last.findViewById(R.id.description)));
        // With immediate set to true, the parents scroll the whole row into view without
        // animation.
        last.requestRectangleOnScreen(new Rect(0, 0, last.getWidth(), last.getHeight()), true);
        // The same full-visibility test as for the button, applied to the scrolled row.
        assertTrue(last.getGlobalVisibleRect(shown) && shown.height() == last.getHeight() && shown.bottom <= screen.getHeight());
    }
}
