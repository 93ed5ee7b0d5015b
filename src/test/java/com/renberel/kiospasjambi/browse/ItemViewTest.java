/*
 * Robolectric tests of ItemViewActivity against a stub backend started before each test. An item
 * opened by its view uid shows the fragment of its kind, and product and place items can put
 * things into the cart. The static open builds the activity as a list row would and settles. Tests
 * then reach a fragment's widgets through the ViewHolder kept as the tag of its root view. Other
 * tests cover the lifecycle: returning from the back stack, recreation, leaving while a request is
 * held, a page cut off by stopping, and cart sheets that must not outlive recreation. Stock and
 * order limits are set by writing straight into the stub's rows before acting.
 */
package com.renberel.kiospasjambi.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.cart.CartActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.home.Screen;
import com.renberel.kiospasjambi.fragment.item.ItemViewBlogFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewCourrierFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewPPOBFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewPlaceFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewProductFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewServiceFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewWebFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.widget.dialog.CartProductDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** An item opened from a list shows the view of its kind; a product goes to the cart. */
@RunWith(RobolectricTestRunner.class)
public class ItemViewTest {
    /**
     * Assigned in setUp; open takes it as a parameter, and the assertions read its store.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /** The item's screen, as a list's row opens it, after the server answered. */
    public static ItemViewActivity open(StubServer server, String viewUid) {
        // Being static, this takes the server as a parameter rather than reading the field. The
        // uid goes under EXTRA_SELECTED_LIST_VIEW_ID, as a list row passes it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, viewUid);
        ItemViewActivity activity = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    @Test
    public void eachKindShowsItsOwnView() throws Exception {
        // Each pair holds a seeded view uid and the fragment class its kind must show. The product
        // kind is checked in its own test.
        Object[][] kinds = {
                {"svc-cuci-motor", ItemViewServiceFragment.class},
                {"place-tepian", ItemViewPlaceFragment.class},
                {"blog-kuliner", ItemViewBlogFragment.class},
                {"web-berita", ItemViewWebFragment.class},
                {"ppob-pulsa-10", ItemViewPPOBFragment.class},
                {"courier-ojek", ItemViewCourrierFragment.class},
        };
        for (Object[] kind : kinds) {
            ItemViewActivity activity = open(server, (String) kind[0]);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals((String) kind[0], kind[1], shown.getClass());
            String title = server.store.find("items", "view_uid", kind[0]).getString("title");
            // The toolbar must show the title stored for the item in the stub.
            assertEquals(title, ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
            // a service or PPOB item with no text_buy: its buy button is on the screen, with a word
            if (kind[1] == ItemViewServiceFragment.class || kind[1] == ItemViewPPOBFragment.class) {
                TextView buy = activity.findViewById(R.id.button_buy);
                // getGlobalVisibleRect returns true only when part of the button is on screen, and
                // length above zero means the button has text even without text_buy.
                assertTrue((String) kind[0], buy.getGlobalVisibleRect(new Rect()) && buy.length() > 0);
            }
        }
    }

    @Test
    public void productShowsPriceImagesAndRelatedAndGoesToTheCart() throws Exception {
        Backend.signIn("budi");
        ItemViewActivity activity = open(server, "prod-kopi");
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(ItemViewProductFragment.class, shown.getClass());
        // Each fragment keeps its ViewHolder as the tag of its root view, which is how these tests
        // reach its widgets.
        ItemViewProductFragment.ViewHolder view = (ItemViewProductFragment.ViewHolder) shown.getView().getTag();
        assertEquals("Kopi Jambi Bubuk", view.titleText.getText().toString());
        // The expected price uses the default locale's number format, so the grouping follows the
        // test locale. For example, 45000 becomes "45,000" under an English locale.
        assertEquals("Rp " + NumberFormat.getNumberInstance(Locale.getDefault()).format(45000), view.priceText.getText().toString());
        // Two pages in the slider, one for each of the product's images.
        assertEquals(2, view.sliderPager.getAdapter().getCount());
        // its seller, the shop
        assertEquals("Toko Sari", view.sellerNameText.getText().toString());
        // its share link, at the address the backend serves on
        shadowOf(activity).clickMenuItem(R.id.share);
        // Share starts a chooser. The text inside its EXTRA_INTENT must be BASE_URL followed by
        // "item/" and the view uid.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConstantsUrl.BASE_URL + "item/prod-kopi",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // related: the same menu or a shared label
        assertEquals(2, view.relatedList.getAdapter().getItemCount());
        // the seller's vouchers and the app-wide ones
        long vouchers = server.store.filter("vouchers", v -> v.isNull("partner_view_uid")
                || "user-sari".equals(v.optString("partner_view_uid"))).length();
        // The expected count is worked out from the store: vouchers with no partner_view_uid plus
        // those of the seller's uid. It is then formatted through the same string resource as the
        // label.
        assertEquals(activity.getString(R.string.item_view_discount_num, vouchers), view.discountNumView.getText().toString());

        assertTrue(view.buyButton.getGlobalVisibleRect(new Rect()) && view.buyButton.length() > 0);
        view.buyButton.performClick();
        Backend.settle(server);
        // getJSONObject(0) throws if the user has no cart row for this product, so the test also
        // fails when nothing was added.
        JSONObject cart = server.store.filter("carts", c -> "user-budi".equals(c.optString("user_view_uid"))
                && "prod-kopi".equals(c.optString("list_view_uid"))).getJSONObject(0);
        assertEquals(1, cart.getInt("qty"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CartActivity.class.getName(), next.getComponent().getClassName());
        // The cart opens for the shop's app view id.
        assertEquals("kiospasjambi", next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID));
    }

    @Test
    public void anItemBackFromTheBackStackShowsItsDataAgain() throws Exception {
        // Covers every kind with a view except blog and courier, including the web kind, whose
        // check differs below.
        for (String viewUid : new String[]{"prod-kopi", "svc-cuci-motor", "place-tepian", "ppob-pulsa-10", "web-berita"}) {
            ItemViewActivity activity = open(server, viewUid);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            // another screen over it, then back: the same fragment gets a new view
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new Fragment()).addToBackStack(null).commit();
            // Running the replace now removes the first fragment's view before the pop.
            // popBackStackImmediate then returns true only if that back entry existed.
            activity.getSupportFragmentManager().executePendingTransactions();
            assertTrue(activity.getSupportFragmentManager().popBackStackImmediate());
            // Settling lets any request made while the view is rebuilt deliver its data.
            Backend.settle(server);
            String title = server.store.find("items", "view_uid", viewUid).getString("title");
            // A web item's content is checked as the URL its WebView last loaded.
            if (shown instanceof ItemViewWebFragment) {
                // its title is the activity's; its own view is the page
                ItemViewWebFragment.ViewHolder view = (ItemViewWebFragment.ViewHolder) shown.getView().getTag();
                assertEquals(server.store.find("items", "view_uid", viewUid).getString("content"),
                        shadowOf(view.webView).getLastLoadedUrl());
                continue;
            }
            // withText must find the title in the fragment's new view; null means the data was not
            // shown again.
            assertNotNull(viewUid, Screen.withText(shown.getView(), title));
            if (shown instanceof ItemViewProductFragment) {
                ItemViewProductFragment.ViewHolder view = (ItemViewProductFragment.ViewHolder) shown.getView().getTag();
                assertEquals(2, view.relatedList.getAdapter().getItemCount());
            }
        }
    }

    @Test
    public void aProductLeftWhileItsRelatedItemsLoadOutlivesTheirReply() throws Exception {
        Backend.signIn("budi");
        // the network slows down as the product asks for its related items
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // Stops the whole queue when the related-list request is queued, so that request and
        // anything after it wait while the user acts.
        RequestQueue.RequestEventListener slow = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().startsWith(ConstantsUrl.URL_RELATED_LIST)) {
                queue.stop();
            }
        };
        queue.addRequestEventListener(slow);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, "prod-kopi");
        ActivityController<ItemViewActivity> controller = Robolectric.buildActivity(ItemViewActivity.class, intent).setup();
        // Waits only until the fragment exists, since the related-list request stays held by the
        // stopped queue.
        Backend.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.container) != null);
        ItemViewProductFragment.ViewHolder view = (ItemViewProductFragment.ViewHolder)
                controller.get().getSupportFragmentManager().findFragmentById(R.id.container).getView().getTag();

        // the user adds it to the cart and goes back before the related items came
        view.cartButton.performClick();
        controller.get().finish();
        // The activity is destroyed before the queue resumes, so the held reply arrives after the
        // fragment's view is gone.
        controller.pause().stop().destroy();
        // The listener is removed before restarting, so the queue is not stopped again.
        queue.removeRequestEventListener(slow);
        queue.start();
        Backend.settle(server);
        // Reaching this line without an exception, with the adapter still null, shows the late
        // reply was not applied to the dead view.
        assertNull(view.relatedList.getAdapter());
    }

    @Test
    public void aProductOrServiceTurnedWithTheScreenShowsItAgain() throws Exception {
        for (String viewUid : new String[]{"prod-kopi", "svc-cuci-motor"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                    .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, viewUid);
            ActivityController<ItemViewActivity> controller = Robolectric.buildActivity(ItemViewActivity.class, intent).setup();
            Backend.settle(server);
            controller.recreate(); // the phone turns
            Backend.settle(server);
            // After recreate, get() returns the new activity instance, so the fragment is looked
            // up again.
            Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
            String title = server.store.find("items", "view_uid", viewUid).getString("title");
            assertNotNull(viewUid, Screen.withText(shown.getView(), title));
        }
    }

    /** Opens the place's view and chooses two of its first child in the list's cart dialog. */
    private CartProductDialog chooseTwoOfThePlacesChild() {
        // Opens the place, taps the cart button on row 0 of its child list, and taps plus twice in
        // the sheet. The tests that follow expect a count of 2.
        Backend.signIn("budi");
        ItemViewActivity activity = open(server, "place-tepian");
        ItemViewPlaceFragment.ViewHolder view = (ItemViewPlaceFragment.ViewHolder)
                activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().getTag();
        RecyclerView children = view.listFrame.findViewById(R.id.list);
        Views.row(children, 0).findViewById(R.id.cart_button).performClick();
        // Idling the main looper lets the dialog's fragment transaction commit, so it can be found
        // by its tag.
        shadowOf(getMainLooper()).idle();
        CartProductDialog dialog = (CartProductDialog) activity.getSupportFragmentManager().findFragmentByTag("cart_product_dialog");
        dialog.getView().findViewById(R.id.plus).performClick();
        dialog.getView().findViewById(R.id.plus).performClick();
        return dialog;
    }

    private ItemViewActivity buy(CartProductDialog dialog) {
        dialog.getView().findViewById(R.id.buy_button).performClick();
        Backend.settle(server);
        // The dialog's host activity is returned so that callers can read the intent it started.
        return (ItemViewActivity) dialog.getActivity();
    }

    @Test
    public void aPlacesChildGoesToTheCartFromItsList() throws Exception {
        ItemViewActivity activity = buy(chooseTwoOfThePlacesChild());
        JSONObject cart = server.store.filter("carts", c -> "user-budi".equals(c.optString("user_view_uid"))
                && "place-tepian-kuliner".equals(c.optString("list_view_uid"))).getJSONObject(0);
        assertEquals(2, cart.getInt("qty"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("kiospasjambi", next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID));
        // The cart intent also carries the parent place's uid and the origin district taken from
        // the shop's row in the stub.
        assertEquals("place-tepian", next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID));
        assertEquals(server.store.find("shops", "view_uid", "kiospasjambi").getInt("district"),
                next.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, -1));
    }

    @Test
    public void aListCountOverTheStockLeftIsRefused() throws Exception {
        CartProductDialog dialog = chooseTwoOfThePlacesChild();
        // sold out to one while the list was open
        server.store.find("items", "view_uid", "place-tepian-kuliner").put("quantity", 1);
        ItemViewActivity activity = buy(dialog);
        assertEquals("Only 1 of Es Teh Tepian left", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.store.filter("carts", c -> "place-tepian-kuliner".equals(c.optString("list_view_uid"))).length());
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void aListsCartSheetTakesTheWholeStockButNoMore() throws Exception {
        Backend.signIn("budi");
        // Caps the tea item at 3 per order, while its stock is left as seeded.
        server.store.find("items", "view_uid", "item-teh-kayu-aro").put("max_order_qty", 3);
        AppViewActivity home = Screen.launchAndTap(server, "Produk");
        RecyclerView list = home.findViewById(R.id.list);
        // Kopi Jambi, 20 left: the whole stock, confirmed with Done, stays; more is brought down to it
        Views.row(list, 0).findViewById(R.id.cart_button).performClick();
        shadowOf(getMainLooper()).idle();
        CartProductDialog dialog = (CartProductDialog) home.getSupportFragmentManager().findFragmentByTag("cart_product_dialog");
        EditText qty = dialog.getView().findViewById(R.id.quantity);
        qty.setText("20");
        // Done commits the typed 20. Typing 25 afterwards is brought back to 20, which the next
        // assertion checks.
        qty.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("20", qty.getText().toString());
        qty.setText("25");
        assertEquals("20", qty.getText().toString());
        dialog.getView().findViewById(R.id.cart_button).performClick();
        Backend.settle(server);
        // Teh Kayu Aro, at most 3 an order: 4 typed goes in the cart as 3
        Views.row(list, 1).findViewById(R.id.cart_button).performClick();
        shadowOf(getMainLooper()).idle();
        dialog = (CartProductDialog) home.getSupportFragmentManager().findFragmentByTag("cart_product_dialog");
        ((EditText) dialog.getView().findViewById(R.id.quantity)).setText("4");
        // The typed 4 is not checked in the field. Only the cart row is checked, and it must hold
        // 3, the per-order cap.
        dialog.getView().findViewById(R.id.cart_button).performClick();
        Backend.settle(server);
        assertEquals(20, server.store.find("carts", "list_view_uid", "item-kopi-jambi").getInt("qty"));
        assertEquals(3, server.store.find("carts", "list_view_uid", "item-teh-kayu-aro").getInt("qty"));
    }

    @Test
    public void aListsSheetIsClosedWhenTheScreenIsRecreated() throws Exception {
        Backend.signIn("budi");
        // With use_variant set and one variant added, the tea row's cart button opens the variant
        // sheet instead of the cart sheet.
        server.store.find("items", "view_uid", "item-teh-kayu-aro").put("use_variant", 1).put("list_product_variant",
                new JSONArray().put(new JSONObject().put("view_uid", "var-teh-celup").put("name", "Celup").put("price", 30000).put("quantity", 4)));
        // Kopi Jambi's cart sheet, Teh Kayu Aro's variants
        String[] sheets = {"cart_product_dialog", "product_variant"};
        // i indexes both the row and the sheet tag: row 0 opens the cart sheet and row 1 the
        // variant sheet.
        for (int i = 0; i < sheets.length; i++) {
            ActivityController<AppViewActivity> controller = Robolectric.buildActivity(AppViewActivity.class).setup();
            Backend.settle(server);
            Screen.tap(controller.get().getWindow().getDecorView(), "Produk");
            Backend.settle(server);
            Views.row(controller.get().findViewById(R.id.list), i).findViewById(R.id.cart_button).performClick();
            shadowOf(getMainLooper()).idle();
            assertNotNull(sheets[i], controller.get().getSupportFragmentManager().findFragmentByTag(sheets[i]));
            controller.recreate();
            Backend.settle(server);
            // After recreation the sheet's tag is absent, while the home screen's title text is
            // still found.
            assertTrue(sheets[i], controller.get().getSupportFragmentManager().findFragmentByTag(sheets[i]) == null);
            assertNotNull(Screen.withText(controller.get().getWindow().getDecorView(), "Kios Pas Jambi"));
        }
    }

    @Test
    public void aProductOutOfStockIsNotAdded() throws Exception {
        Backend.signIn("budi");
        // The test's name states that this seeded product has no stock; the toast must be
        // stock_empty and no cart row may exist.
        ItemViewActivity activity = open(server, "prod-dodol");
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ItemViewProductFragment.ViewHolder view = (ItemViewProductFragment.ViewHolder) shown.getView().getTag();
        view.cartButton.performClick();
        Backend.settle(server);
        assertEquals(activity.getString(R.string.stock_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.store.filter("carts", c -> "prod-dodol".equals(c.optString("list_view_uid"))).length());
    }

    @Test
    public void anUnknownItemIsRefused() throws Exception {
        ItemViewActivity activity = open(server, "no-such-item");
        assertEquals("Item not found", ShadowToast.getTextOfLatestToast());
        // The toast reports the missing item, and no fragment is placed in the container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) == null);
    }

    @Test
    public void aPlacesNextPageCutOffByLeavingLoadsAgainOnReturn() throws Exception {
        JSONObject child = server.store.find("items", "view_uid", "place-tepian-kuliner");
        // Ten copies of the child with id removed and new view uids, so the place has 11 children
        // in total.
        for (int i = 0; i < 10; i++) {
            JSONObject copy = new JSONObject(child.toString());
            copy.remove("id");
            server.store.insert("items", copy.put("view_uid", "place-tepian-kuliner-" + i));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, "place-tepian");
        ActivityController<ItemViewActivity> controller = Robolectric.buildActivity(ItemViewActivity.class, intent).setup();
        Backend.settle(server);
        ItemViewPlaceFragment.ViewHolder view = (ItemViewPlaceFragment.ViewHolder)
                controller.get().getSupportFragmentManager().findFragmentById(R.id.container).getView().getTag();
        // This tap asks for the next page, which the lifecycle calls below cut off.
        view.reloadButton.performClick();
        // left while the second page loads, then back
        controller.pause().stop().restart().start().resume();
        Backend.settle(server);
        // no spinner left, and the page can be asked for again (unless it came before the screen stopped)
        assertEquals(View.INVISIBLE, view.loadingLayout.getVisibility());
        // The reload button is visible only when the page had not arrived before the screen
        // stopped.
        if (view.reloadButton.getVisibility() == View.VISIBLE) {
            view.reloadButton.performClick();
            Backend.settle(server);
        }
        // Exactly 11 rows, matching the 11 children, so no row is missing or duplicated.
        assertEquals(11, ((RecyclerView) view.listFrame.findViewById(R.id.list)).getAdapter().getItemCount());
    }
}
