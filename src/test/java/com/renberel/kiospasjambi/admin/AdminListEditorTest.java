/*
 * Drives the admin's list editors under Robolectric with native graphics, each test on a fresh
 * stub backend set up by AdminEditors.start with ani signed in and placed in Telanaipura. A create
 * test picks a kind of list by its spinner tab, fills the form, adds a cropped picture and presses
 * the check item, then reads the new row from the server's store; update tests open
 * MyListUpdateActivity with the item's menu as component ids. Sub-screens such as price, region,
 * service and variant editors are built from the intent the parent started, and their results are
 * handed back with receiveResult. Several tests hold the Volley queue or recreate an activity to
 * check that a late answer or a rotation still leaves the screen whole.
 */
package com.renberel.kiospasjambi.admin;

import static com.renberel.kiospasjambi.admin.AdminEditors.createOfKind;
import static com.renberel.kiospasjambi.admin.AdminEditors.laidOut;
import static com.renberel.kiospasjambi.admin.AdminEditors.openCourier;
import static com.renberel.kiospasjambi.admin.AdminEditors.openCreate;
import static com.renberel.kiospasjambi.admin.AdminEditors.pickImage;
import static com.renberel.kiospasjambi.admin.AdminEditors.type;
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
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyComponentLinkPreviewActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourrierPriceCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourrierPriceUpdateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourrierServiceCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourrierServiceUpdateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourierPriceRegionCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourierPriceRegionUpdateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListProductVariantCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListProductVariantUpdateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListCourrierCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListCTACreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListLinkCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListPPOBCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListPlaceCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListProductCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListServiceCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListWidgetCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.backend.StubServer;

/** The admin list editors (act.admin.product.MyListCreateActivity): every kind of list, a product's variants and a courier's vehicle, price steps and services. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdminListEditorTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Every test starts from AdminEditors.start, so the settings and kinds of list the
        // launcher keeps are already loaded before any form opens.
        server = AdminEditors.start();
    }

    /**
     * Fills the product form at tab 0 and saves; the price is a parameter so the refusal test can
     * pass an empty one through the same steps.
     */
    private void fillProduct(MyListCreateActivity activity, String price) throws Exception {
        Fragment form = activity.getMyListFormFragment().getSelectedFragment();
        // Fails fast if tab 0 of the kind spinner stops being the product form.
        assertTrue(form instanceof MyListProductCreateFragment);
        type(activity, R.id.list_name, "Pempek Jambi");
        type(activity, R.id.list_description, "Pempek ikan belida, isi sepuluh.");
        // Weight and quantity are filled too, so in the refusal test the price is the only empty
        // field.
        type(activity, R.id.list_price, price);
        type(activity, R.id.list_weight, "500");
        type(activity, R.id.list_quantity, "12");
        pickImage((MyListFragment) form, 0);
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);
    }

    @Test
    public void createThenEditAProduct() throws Exception {
        MyListCreateActivity activity = openCreate(server, 0);
        fillProduct(activity, "55000");

        // The new row is found by the title typed in fillProduct; its component_view_uid comes
        // from the comp-produk extra createForm put in the intent.
        JSONObject row = server.store.find("items", "title", "Pempek Jambi");
        assertNotNull(row);
        assertEquals("comp-produk", row.getString("component_view_uid"));
        // The price typed as the text 55000 is stored as the number 55000, read with getLong.
        assertEquals(55000, row.getLong("price"));
        assertEquals(12, row.getInt("quantity"));
        // shipped from where the admin's phone is (the form's question answered yes)
        assertEquals(2101, row.getInt("district")); // Telanaipura
        assertNotNull(server.store.file(row.getString("image")));
        assertTrue(activity.isFinishing());

        // then edit it (MyListUpdateActivity, as the admin product list opens it)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, "comp-produk")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, "comp-produk")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, row.getString("unique_id"));
        // This editor is given the row's unique_id as its list id, where openItem and editorOf
        // pass a view_uid.
        MyListUpdateActivity update = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        // The editor loads the row from the stub before its name field is read, so the settle
        // above is needed.
        assertEquals("Pempek Jambi", ((EditText) update.findViewById(R.id.list_name)).getText().toString());
        type(update, R.id.list_price, "60000");
        shadowOf(update).clickMenuItem(R.id.check);
        Backend.settle(server);
        // row is the store's own object, so the price change shows without a new find.
        assertEquals(60000, row.getLong("price"));
        assertTrue(update.isFinishing());
    }

    @Test
    public void productWithoutPriceIsRefused() throws Exception {
        MyListCreateActivity activity = openCreate(server, 0);
        fillProduct(activity, "");

        assertNull(server.store.find("items", "title", "Pempek Jambi"));
        // An empty price stores nothing and puts an error on the price field's TextInputLayout.
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.list_price_layout)).getError());
    }

    @Test
    public void createALink() throws Exception {
        JSONObject row = createOfKind(server, 6, MyListLinkCreateFragment.class, "Peta Jambi",
                "https://peta.example.com/jambi", (activity, form) -> { });
        // In each create test here the stored type equals the spinner tab the form was opened at:
        // 6 here, 7 for the widget, 8 for the call to action.
        assertEquals(6, row.getInt("type"));
    }

    @Test
    public void previewALink() throws Exception {
        // Opening at tab 6 brings up the link form, whose preview button reads the description
        // field.
        MyListCreateActivity activity = openCreate(server, 6);
        type(activity, R.id.list_description, "https://peta.example.com/jambi");
        activity.findViewById(R.id.list_preview).performClick();
        // The preview button starts MyComponentLinkPreviewActivity with the description text as
        // EXTRA_PREVIEW_URL.
        Intent previewIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyComponentLinkPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        assertEquals("https://peta.example.com/jambi", previewIntent.getStringExtra(ConstantsExtras.EXTRA_PREVIEW_URL));

        // the admin follows a link of the page, then keeps it
        MyComponentLinkPreviewActivity preview = Robolectric.buildActivity(MyComponentLinkPreviewActivity.class, previewIntent).setup().get();
        WebView web = preview.findViewById(R.id.web_view);
        // The preview starts by loading the address it was given.
        assertEquals("https://peta.example.com/jambi", shadowOf(web).getLastLoadedUrl());
        // Calling the WebViewClient directly stands for a tapped link; the check below expects the
        // followed address, not the first one, to come back.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://peta.example.com/jambi/kota");
        shadowOf(preview).clickMenuItem(R.id.check);
        assertTrue(preview.isFinishing());
        // The preview was built on its own, so its result code and intent are delivered to the
        // form by hand before the looper runs the result.
        shadowOf(activity).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The followed address replaces the one the admin typed.
        assertEquals("https://peta.example.com/jambi/kota",
                ((EditText) activity.findViewById(R.id.list_description)).getText().toString());
    }

    @Test
    public void createAWidget() throws Exception {
        // A widget's description is HTML; the form stores it as the content createOfKind checks.
        JSONObject row = createOfKind(server, 7, MyListWidgetCreateFragment.class, "Cuaca Jambi",
                "<div class=\"cuaca\">Jambi 31°C</div>", (activity, form) -> { });
        assertEquals(7, row.getInt("type"));
    }

    @Test
    public void createACallToAction() throws Exception {
        // a button to one of the app's products, picked from their list
        JSONObject row = createOfKind(server, 8, MyListCTACreateFragment.class, "Kopi Kerinci", "Kopi Jambi~item-kopi-jambi",
                (activity, form) -> {
                    // Clearing the description means the stored content, name~view_uid as in Kopi
                    // Jambi~item-kopi-jambi, can only come from the product picker.
                    type(activity, R.id.list_description, "");
                    ((Spinner) activity.findViewById(R.id.style)).setSelection(11);
                    // Style position 11 is set, and the looper idled 100 ms for its selection,
                    // before the product button is pressed; the same 11 is the stored style.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    activity.findViewById(R.id.select_product_button).performClick();
                    Backend.settle(server);
                    ListView products = form.getParentFragmentManager().findFragmentByTag("select_my_app_list")
                            .getView().findViewById(R.id.product_list);
                    // The picker lists as many products as the store holds with app_view_uid
                    // kiospasjambi.
                    assertEquals(server.store.filter("items", i -> "kiospasjambi".equals(i.optString("app_view_uid"))).length(),
                            products.getAdapter().getCount());
                    // Each row is built fresh through getView and only the one titled Kopi Jambi
                    // is clicked.
                    for (int i = 0; i < products.getAdapter().getCount(); i++) {
                        View product = products.getAdapter().getView(i, null, products);
                        if ("Kopi Jambi".equals(((TextView) product.findViewById(R.id.name)).getText().toString())) {
                            product.performClick();
                        }
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                });
        assertEquals(8, row.getInt("type"));
        assertEquals(11, row.getInt("style"));
    }

    @Test
    public void theFormsPickersCloseWhenThePhoneTurns() throws Exception {
        // the sub-menu sheet of a new product; the form, fetched again, opens it anew
        ActivityController<MyListCreateActivity> controller = AdminEditors.createForm(server, 0);
        controller.get().findViewById(R.id.position_submenu_layout).performClick();
        Backend.settle(server);
        // createForm hands back the controller, so recreate can tear the activity down and build a
        // new one as a rotation would; controller.get() then returns the new instance.
        controller.recreate();
        Backend.settle(server);
        // After the recreate the sub-menu sheet must be gone rather than restored.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("select_submenu"));
        controller.get().findViewById(R.id.position_submenu_layout).performClick();
        Backend.settle(server);
        RecyclerView submenus = controller.get().getSupportFragmentManager().findFragmentByTag("select_submenu")
                .getView().findViewById(R.id.submenu_list);
        // More than one row shows the sheet opened on the recreated form is filled, not left
        // empty.
        assertTrue(submenus.getAdapter().getItemCount() > 1);

        // the product picker of a call to action
        controller = AdminEditors.createForm(server, 8);
        ((Spinner) controller.get().findViewById(R.id.style)).setSelection(11);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.get().findViewById(R.id.select_product_button).performClick();
        Backend.settle(server);
        // Same turn with the call-to-action product picker open under select_my_app_list.
        controller.recreate();
        Backend.settle(server);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("select_my_app_list"));
        // The recreated form still has a selected kind fragment after the picker is dropped.
        assertNotNull(controller.get().getMyListFormFragment().getSelectedFragment());

        // the menu sheet of a new product
        controller = AdminEditors.createForm(server, 0);
        controller.get().findViewById(R.id.position_menu_layout).performClick();
        Backend.settle(server);
        // And with the menu sheet open under select_component.
        controller.recreate();
        Backend.settle(server);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("select_component"));

        // the form picker of a new courier
        controller = AdminEditors.createForm(server, 3);
        // Tab 3 is the courier form, whose driver-form picker sits under the tag select_form.
        controller.get().findViewById(R.id.select_form_driver).performClick();
        Backend.settle(server);
        controller.recreate();
        Backend.settle(server);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("select_form"));
        assertNotNull(controller.get().getMyListFormFragment().getSelectedFragment());
    }

    @Test
    public void aCouriersFormBackFromTheBackStackStillPicksItsVehicleAndForm() throws Exception {
        // a new courier
        JSONObject row = createOfKind(server, 3, MyListCourrierCreateFragment.class, "Kurir Kilat",
                "Antar barang dalam kota Jambi", (activity, form) -> {
                    // The courier form's view is torn down and rebuilt before anything is typed,
                    // so the vehicle spinner and form picker below run on the new view.
                    backFromTheBackStack((FragmentActivity) activity);
                    type(activity, R.id.list_price, "2000");
                    pickMobilAndTheServiceForm(activity);
                });
        // courrier_type 1 is spinner position 1, the Mobil picked in pickMobilAndTheServiceForm.
        assertEquals(1, row.getInt("courrier_type"));
        // form-service is the view_uid of row 1 of the admin's forms.
        assertEquals("form-service", row.getString("form_driver_done_view_uid"));

        // a stored courier's editor
        MyListUpdateActivity courier = openCourier(server);
        // The same rebuild on an editor opened from the store, then a save, must change the seeded
        // courier the same way.
        backFromTheBackStack(courier);
        pickMobilAndTheServiceForm(courier);
        shadowOf(courier).clickMenuItem(R.id.check);
        Backend.settle(server);
        JSONObject ojek = server.store.find("items", "view_uid", "courier-ojek");
        // The editor's save writes the vehicle and driver's form onto the seeded courier-ojek row.
        assertEquals(1, ojek.getInt("courrier_type"));
        assertEquals("form-service", ojek.getString("form_driver_done_view_uid"));
    }

    /** Another screen over the form, then back: the same form fragment gets a new view. */
    private void backFromTheBackStack(FragmentActivity activity) {
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_inflate, new Fragment()).addToBackStack(null).commit();
        // executePendingTransactions makes the replace happen now, so the pop that follows has an
        // entry and returns true.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().popBackStackImmediate());
        // Settles any requests the form's rebuilt view sends before the caller touches it.
        Backend.settle(server);
    }

    /** Picks the vehicle "Mobil" and, from the admin's forms, the one the driver fills when done. */
    private void pickMobilAndTheServiceForm(Activity activity) {
        Spinner vehicles = activity.findViewById(R.id.type_spinner);
        // More than one entry shows the vehicles arrived on the rebuilt view.
        assertTrue(vehicles.getCount() > 1);
        // Position 1 must be Mobil, the vehicle the callers expect stored as courrier_type 1.
        assertEquals("Mobil", vehicles.getAdapter().getItem(1));
        vehicles.setSelection(1);
        activity.findViewById(R.id.select_form_driver).performClick();
        Backend.settle(server);
        // The driver-form picker is a dialog, taken as the latest one shown.
        ListView forms = ShadowDialog.getLatestDialog().findViewById(R.id.product_form);
        // Row 1 of the form list is built through getView and clicked; callers expect it to be the
        // form with view_uid form-service.
        forms.getAdapter().getView(1, null, forms).performClick();
    }

    @Test
    public void addACourierPrice() throws Exception {
        MyListUpdateActivity courier = openCourier(server);
        courier.findViewById(R.id.list_price_custom).performClick();
        courier.findViewById(R.id.list_price_custom_button).performClick();
        // The button's click starts the price creator, read back as the next started intent.
        Intent priceIntent = shadowOf(courier).getNextStartedActivity();
        assertEquals(MyListCourrierPriceCreateActivity.class.getName(), priceIntent.getComponent().getClassName());

        // Built from the started intent, so it runs with whatever extras the courier's editor put
        // there.
        MyListCourrierPriceCreateActivity price = Robolectric.buildActivity(MyListCourrierPriceCreateActivity.class, priceIntent).setup().get();
        type(price, R.id.button_greater_than, "5");
        type(price, R.id.button_price, "4000");
        shadowOf(price).clickMenuItem(R.id.check);
        Backend.settle(server);

        // Found by list_view_uid, the row shows the creator received the courier's view uid.
        JSONObject row = server.store.find("courrier_prices", "list_view_uid", "courier-ojek");
        assertNotNull(row);
        assertEquals(5, row.getInt("greater_than"));
        assertEquals(4000, row.getInt("price"));
        assertTrue(price.isFinishing());

        // a second price from the same distance is refused
        MyListCourrierPriceCreateActivity again = Robolectric.buildActivity(MyListCourrierPriceCreateActivity.class, priceIntent).setup().get();
        // The same intent again, with the same greater_than of 5: the store keeps only the first
        // price.
        type(again, R.id.button_greater_than, "5");
        type(again, R.id.button_price, "3000");
        shadowOf(again).clickMenuItem(R.id.check);
        Backend.settle(server);
        // Counting the courier's prices rather than finding one shows the second save added
        // nothing.
        assertEquals(1, server.store.filter("courrier_prices", r -> "courier-ojek".equals(r.optString("list_view_uid"))).length());
        // The refusal message is a literal string, compared as such.
        assertEquals("There is already a price from this distance", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAPriceRegion() throws Exception {
        MyListUpdateActivity courier = openCourier(server);
        courier.findViewById(R.id.list_price_region).performClick();
        courier.findViewById(R.id.list_price_region_button).performClick();
        // The region creator is reached the same way, through the courier's started intent.
        Intent regionIntent = shadowOf(courier).getNextStartedActivity();
        assertEquals(MyListCourierPriceRegionCreateActivity.class.getName(), regionIntent.getComponent().getClassName());

        MyListCourierPriceRegionCreateActivity region = Robolectric.buildActivity(MyListCourierPriceRegionCreateActivity.class, regionIntent).setup().get();
        // Settles the region editor's own requests, so its first data is in before the city field
        // is tapped.
        Backend.settle(server);
        // the city, from the list of the stub's cities
        region.findViewById(R.id.city_name_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cities = ShadowDialog.getLatestDialog().findViewById(R.id.list_city);
        // The city list in the dialog is laid out so its first row exists; the check below expects
        // that row to be city 156.
        laidOut(cities).getChildAt(0).findViewById(R.id.city_name).performClick();
        type(region, R.id.adjustment, "2000");
        shadowOf(region).clickMenuItem(R.id.check);
        Backend.settle(server);

        JSONObject row = server.store.find("price_regions", "list_id", 111);
        assertNotNull(row);
        assertEquals(156, row.getInt("city_id"));
        assertEquals(2000, row.getInt("adjustment"));
        assertTrue(region.isFinishing());

        // its editor, left before the region arrives, shows it on return
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // Holding the queue keeps the editor's region request unanswered while the editor is set
        // up and then left.
        queue.stop();
        ActivityController<MyListCourierPriceRegionUpdateActivity> edit = Robolectric.buildActivity(MyListCourierPriceRegionUpdateActivity.class,
                new Intent(courier, MyListCourierPriceRegionUpdateActivity.class).putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURIER_PRICE_REGION_ID, row.getInt("id"))).setup();
        // pause then stop leaves the screen, as the admin walking away would.
        edit.pause().stop();
        queue.start();
        // The answer arrives while the editor is stopped; the resume that follows must still show
        // its adjustment of 2000.
        Backend.settle(server);
        edit.start().resume();
        Backend.settle(server);
        assertEquals("2000", ((EditText) edit.get().findViewById(R.id.adjustment)).getText().toString());
    }

    @Test
    public void aRegionEditorWithoutItsRegionSendsNoSave() throws Exception {
        // the region was removed meanwhile, so its editor gets none
        Activity edit = Robolectric.buildActivity(MyListCourierPriceRegionUpdateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyListCourierPriceRegionUpdateActivity.class)
                        .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURIER_PRICE_REGION_ID, 999)).setup().get();
        // The region id 999 is expected to match no stored region, as the toast check below shows;
        // settling lets the editor's failed lookup finish.
        Backend.settle(server);
        // The editor reports the missing region with this literal toast.
        assertEquals("Price region not found", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.adjustment, "2000");
        // Clears the log so only what the save tap logs is searched for a NullPointerException.
        ShadowLog.clear();
        shadowOf(edit).clickMenuItem(R.id.check);
        Backend.settle(server);
        // no request is built from the city it lacks
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.throwable instanceof NullPointerException));
    }

    @Test
    public void anEditorLeftBeforeTheItemArrivesShowsItsFormOnReturn() throws Exception {
        Intent intent = editorOf("courier-ojek");
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop(); // the item is slow to come
        // Same hold as the region editor: setup, pause and stop all happen before the item is
        // answered.
        ActivityController<MyListUpdateActivity> controller = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup();
        controller.pause().stop(); // the admin leaves the screen before it arrives
        queue.start();
        Backend.settle(server);
        // Coming back to the screen after the held answer was delivered while stopped.
        controller.start().resume();
        Backend.settle(server);
        // After the resume the editor holds the item and has built the courier's custom price
        // view.
        assertNotNull(controller.get().getItem());
        assertNotNull(controller.get().findViewById(R.id.list_price_custom));
    }

    @Test
    public void aProductsEditorTurnedWithTheScreenShowsItAgain() throws Exception {
        Intent intent = editorOf("item-teh-kayu-aro");
        ActivityController<MyListUpdateActivity> controller = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup();
        // The first load is settled before the recreate, so the recreated editor must fetch or
        // keep the item again.
        Backend.settle(server);
        controller.recreate(); // the phone turns
        Backend.settle(server);
        // The name field must show the stored title after the recreate, not an empty form.
        assertEquals(server.store.find("items", "view_uid", "item-teh-kayu-aro").getString("title"),
                ((EditText) controller.get().findViewById(R.id.list_name)).getText().toString());
    }

    /** The intent that opens the admin's editor of a stored item, under its own menu. */
    private Intent editorOf(String viewUid) throws Exception {
        // The item's menu goes in both component extras; optString with a null fallback gives null
        // extras when the item has no component_view_uid.
        String menu = server.store.find("items", "view_uid", viewUid).optString("component_view_uid", null);
        return new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, menu)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, menu)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, viewUid);
    }

    /** Says yes to the screen's question (delete?). */
    private void yes() {
        // Idles first so a dialog posted by the delete menu tap is shown before the latest one is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
    }

    @Test
    public void createAService() throws Exception {
        JSONObject row = createOfKind(server, 1, MyListServiceCreateFragment.class, "Servis AC",
                "Servis AC rumah dan kantor di Jambi",
                (activity, form) -> type(activity, R.id.list_price, "75000"));
        assertEquals(1, row.getInt("type"));
        assertEquals(75000, row.getLong("price"));
    }

    @Test
    public void aServicesFormStaysThroughAnEdit() throws Exception {
        // The seeded service svc-homestay is opened as the product list would open it, with its
        // menu.
        MyListUpdateActivity activity = AdminEditors.openItem(server, "svc-homestay");
        // The editor shows the service's form as name~view_uid; a save with no change must keep
        // form_view_uid as form-service.
        assertEquals("Service request~form-service", ((EditText) activity.findViewById(R.id.form_name)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals("form-service", server.store.find("items", "view_uid", "svc-homestay").getString("form_view_uid"));
    }

    @Test
    public void createAPlace() throws Exception {
        JSONObject row = createOfKind(server, 4, MyListPlaceCreateFragment.class, "Danau Sipin",
                "Danau di tengah kota Jambi", (activity, form) -> {
                    // where the place is, as the map picker answers
                    Intent picked = new Intent().putExtra(ConstantsTag.TAG_PLACE_LAT, -1.58)
                            .putExtra(ConstantsTag.TAG_PLACE_LNG, 103.6).putExtra(ConstantsTag.TAG_PLACE_NAME, "Danau Sipin, Jambi");
                    // The form's onActivityResult is called with the origin request code, as the
                    // map picker would answer; TAG_PLACE_NAME becomes origin_address.
                    form.onActivityResult(ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN, Activity.RESULT_OK, picked);
                });
        assertEquals(4, row.getInt("type"));
        assertEquals("Danau Sipin, Jambi", row.getString("origin_address"));
    }

    @Test
    public void createAPPOBItem() throws Exception {
        JSONObject row = createOfKind(server, 5, MyListPPOBCreateFragment.class, "Pulsa 10 ribu",
                "Pulsa semua operator sepuluh ribu",
                (activity, form) -> type(activity, R.id.list_price, "11000"));
        assertEquals(5, row.getInt("type"));
        assertEquals(11000, row.getLong("price"));
    }

    @Test
    public void createACourier() throws Exception {
        // Tab 3 is the courier form, the same as in the back-stack test, here filled with every
        // fare field.
        JSONObject row = createOfKind(server, 3, MyListCourrierCreateFragment.class, "Kurir Kilat",
                "Antar barang dalam kota Jambi", (activity, form) -> {
                    type(activity, R.id.list_price, "2000");
                    type(activity, R.id.list_price_min, "8000");
                    // a negotiable fare, up to 5,000 off, and an extra fee
                    ((CompoundButton) activity.findViewById(R.id.negotiable_flag)).setChecked(true);
                    type(activity, R.id.negotiable_max, "5000");
                    type(activity, R.id.list_additional_fee, "1500");
                    // the form the driver fills when done, from the admin's forms
                    activity.findViewById(R.id.select_form_driver).performClick();
                    Backend.settle(server);
                    ListView forms = ShadowDialog.getLatestDialog().findViewById(R.id.product_form);
                    // Row 1 of the admin's forms, the one later read back as Service
                    // request~form-service.
                    forms.getAdapter().getView(1, null, forms).performClick();
                });
        assertEquals(3, row.getInt("type"));
        // The base price of 2000 is stored as the number 2000.
        assertEquals(2000, row.getLong("price"));

        // its editor reads them back
        MyListUpdateActivity editor = AdminEditors.openItem(server, row.getString("view_uid"));
        // The new courier's editor shows the negotiable flag, its maximum, the extra fee and the
        // driver's form as the create form set them.
        assertTrue(((CompoundButton) editor.findViewById(R.id.negotiable_flag)).isChecked());
        assertEquals("5000", ((EditText) editor.findViewById(R.id.negotiable_max)).getText().toString());
        assertEquals("1500", ((EditText) editor.findViewById(R.id.list_additional_fee)).getText().toString());
        assertEquals("Service request~form-service", ((EditText) editor.findViewById(R.id.form_driver)).getText().toString());
        // saved again, it keeps its driver's form
        shadowOf(editor).clickMenuItem(R.id.check);
        Backend.settle(server);
        // A save with no change keeps form_driver_done_view_uid at form-service.
        assertEquals("form-service", server.store.find("items", "view_uid", row.getString("view_uid")).getString("form_driver_done_view_uid"));
    }

    @Test
    public void editThenDeleteACourierPrice() throws Exception {
        // A price for courier-ojek from distance 3, inserted so the editor lists it.
        server.store.insert("courrier_prices", new JSONObject().put("unique_id", "cp-ojek-3").put("view_uid", "cp-ojek-3")
                .put("list_view_uid", "courier-ojek").put("greater_than", 3).put("price", 2500));
        MyListUpdateActivity courier = openCourier(server);
        courier.findViewById(R.id.list_price_custom).performClick();
        RecyclerView prices = courier.findViewById(R.id.list_price_custom_list);
        // The price list is laid out so the first row's update button exists; the editor opened
        // from it must show distance 3.
        laidOut(prices).getChildAt(0).findViewById(R.id.update_button).performClick();
        Intent priceIntent = shadowOf(courier).getNextStartedActivity();
        assertEquals(MyListCourrierPriceUpdateActivity.class.getName(), priceIntent.getComponent().getClassName());

        MyListCourrierPriceUpdateActivity price = Robolectric.buildActivity(MyListCourrierPriceUpdateActivity.class, priceIntent).setup().get();
        assertEquals("3", ((EditText) price.findViewById(R.id.button_greater_than)).getText().toString());
        type(price, R.id.button_price, "3500");
        shadowOf(price).clickMenuItem(R.id.check);
        Backend.settle(server);
        JSONObject row = server.store.find("courrier_prices", "view_uid", "cp-ojek-3");
        assertEquals(3500, row.getInt("price"));
        assertTrue(price.isFinishing());

        // then delete it, once the admin says yes
        MyListCourrierPriceUpdateActivity delete = Robolectric.buildActivity(MyListCourrierPriceUpdateActivity.class, priceIntent).setup().get();
        // A fresh editor from the same intent is used for the delete, which asks first and only
        // removes the row after yes.
        shadowOf(delete).clickMenuItem(R.id.delete);
        yes();
        assertNull(server.store.find("courrier_prices", "view_uid", "cp-ojek-3"));
        assertTrue(delete.isFinishing());
    }

    @Test
    public void addEditThenDeleteACourierService() throws Exception {
        MyListUpdateActivity courier = openCourier(server);
        // The first click on list_add_service comes before its button, which then starts the
        // service creator.
        courier.findViewById(R.id.list_add_service).performClick();
        courier.findViewById(R.id.list_add_service_button).performClick();
        Intent createIntent = shadowOf(courier).getNextStartedActivity();
        assertEquals(MyListCourrierServiceCreateActivity.class.getName(), createIntent.getComponent().getClassName());

        MyListCourrierServiceCreateActivity create = Robolectric.buildActivity(MyListCourrierServiceCreateActivity.class, createIntent).setup().get();
        type(create, R.id.button_name, "Barang besar");
        type(create, R.id.button_price, "5000");
        type(create, R.id.button_max_qty, "2");
        shadowOf(create).clickMenuItem(R.id.check);
        Backend.settle(server);
        // The new service is found by its typed name and must point at courier-ojek.
        JSONObject row = server.store.find("courrier_services", "name", "Barang besar");
        assertEquals("courier-ojek", row.getString("list_view_uid"));
        assertEquals(5000, row.getInt("price"));
        assertEquals(2, row.getInt("max_qty"));
        assertTrue(create.isFinishing());

        // the courier's editor reads its services again; the admin edits the new one from there
        shadowOf(courier).receiveResult(createIntent, shadowOf(create).getResultCode(), null);
        // The creator returned only a result code with null data, so this settle covers the
        // editor's own fetch of its services.
        Backend.settle(server);
        RecyclerView services = courier.findViewById(R.id.list_service_list);
        // Row 0 of the re-read list is taken as the new service; its update editor is then
        // expected to show Barang besar.
        laidOut(services).getChildAt(0).findViewById(R.id.update_button).performClick();
        Intent updateIntent = shadowOf(courier).getNextStartedActivity();
        assertEquals(MyListCourrierServiceUpdateActivity.class.getName(), updateIntent.getComponent().getClassName());

        MyListCourrierServiceUpdateActivity update = Robolectric.buildActivity(MyListCourrierServiceUpdateActivity.class, updateIntent).setup().get();
        assertEquals("Barang besar", ((EditText) update.findViewById(R.id.button_name)).getText().toString());
        type(update, R.id.button_price, "6000");
        shadowOf(update).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals(6000, row.getInt("price"));
        // max_qty keeps its 2 although only the price was retyped.
        assertEquals(2, row.getInt("max_qty"));
        assertTrue(update.isFinishing());

        // then delete it, once the admin says yes
        MyListCourrierServiceUpdateActivity delete = Robolectric.buildActivity(MyListCourrierServiceUpdateActivity.class, updateIntent).setup().get();
        shadowOf(delete).clickMenuItem(R.id.delete);
        yes();
        assertNull(server.store.find("courrier_services", "name", "Barang besar"));
        assertTrue(delete.isFinishing());
    }

    @Test
    public void addEditThenDeleteAVariant() throws Exception {
        MyListUpdateActivity product = AdminEditors.openItem(server, "item-teh-kayu-aro");
        product.findViewById(R.id.list_use_variant).performClick();
        // The variant creator is reached like the service creator, from the product's editor
        // through its button.
        product.findViewById(R.id.list_use_variant_button).performClick();
        Intent createIntent = shadowOf(product).getNextStartedActivity();
        assertEquals(MyListProductVariantCreateActivity.class.getName(), createIntent.getComponent().getClassName());

        MyListProductVariantCreateActivity create = Robolectric.buildActivity(MyListProductVariantCreateActivity.class, createIntent).setup().get();
        type(create, R.id.button_name, "Teh celup");
        type(create, R.id.button_price, "32000");
        type(create, R.id.button_quantity, "8");
        shadowOf(create).clickMenuItem(R.id.check);
        Backend.settle(server);
        // The variant row is tied to the product by list_view_uid and keeps the price typed as
        // 32000.
        JSONObject row = server.store.find("product_variants", "name", "Teh celup");
        assertEquals("item-teh-kayu-aro", row.getString("list_view_uid"));
        assertEquals(32000, row.getLong("price"));
        JSONObject teh = server.store.find("items", "view_uid", "item-teh-kayu-aro");
        // With this one variant the product's quantity follows the variant's: 8 here, 5 after the
        // edit.
        assertEquals(8, teh.getInt("quantity"));
        assertTrue(create.isFinishing());

        // the product's editor reads its variants again; the admin edits the new one from there
        shadowOf(product).receiveResult(createIntent, shadowOf(create).getResultCode(), null);
        // After the result the product's editor lists its variants again, and row 0 is taken as
        // the new one.
        Backend.settle(server);
        RecyclerView variants = product.findViewById(R.id.list_use_variant_list);
        laidOut(variants).getChildAt(0).findViewById(R.id.update_button).performClick();
        Intent updateIntent = shadowOf(product).getNextStartedActivity();
        assertEquals(MyListProductVariantUpdateActivity.class.getName(), updateIntent.getComponent().getClassName());

        MyListProductVariantUpdateActivity update = Robolectric.buildActivity(MyListProductVariantUpdateActivity.class, updateIntent).setup().get();
        assertEquals("Teh celup", ((EditText) update.findViewById(R.id.button_name)).getText().toString());
        type(update, R.id.button_quantity, "5");
        shadowOf(update).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals(5, row.getInt("quantity"));
        assertEquals(5, teh.getInt("quantity"));
        assertTrue(update.isFinishing());

        // then delete it, once the admin says yes
        MyListProductVariantUpdateActivity delete = Robolectric.buildActivity(MyListProductVariantUpdateActivity.class, updateIntent).setup().get();
        shadowOf(delete).clickMenuItem(R.id.delete);
        yes();
        assertNull(server.store.find("product_variants", "name", "Teh celup"));
        // Deleting the product's only variant sets its use_variant back to 0.
        assertEquals(0, teh.getInt("use_variant"));
        assertTrue(delete.isFinishing());
    }

    @Test
    public void aCourierKeepsItsPriceRegionsAfterASave() throws Exception {
        MyListUpdateActivity courier = openCourier(server);
        // The courier's editor shows its scroll view and an enabled region button before the save.
        assertEquals(View.VISIBLE, courier.findViewById(R.id.scroll_view).getVisibility());
        assertTrue(courier.findViewById(R.id.list_price_region).isEnabled());
        // no multiple price; a button text
        type(courier, R.id.list_multi_price, "");
        // Both values are saved and the courier opened again, where the button text must come
        // back.
        type(courier, R.id.list_text_buy, "Pesan ojek");
        shadowOf(courier).clickMenuItem(R.id.check);
        Backend.settle(server);

        // opened again, the saved courier reads whole
        MyListUpdateActivity again = openCourier(server);
        assertEquals("Pesan ojek", ((TextView) again.findViewById(R.id.list_text_buy)).getText().toString());
        // After the save and a fresh open, the region button is still enabled.
        assertTrue(again.findViewById(R.id.list_price_region).isEnabled());
    }

    @Test
    public void theAdminSeesAPlacesListings() throws Exception {
        MyListUpdateActivity place = AdminEditors.openItem(server, "place-tepian");
        RecyclerView children = place.findViewById(R.id.list);
        // The seeded place place-tepian has one listing under it, which the editor's list shows.
        assertEquals(1, children.getAdapter().getItemCount());
    }

    @Test
    public void aListingTurnedOnStaysOnWhenItsRowIsBoundAgain() throws Exception {
        MyListUpdateActivity place = AdminEditors.openItem(server, "place-tepian");
        // Laid out so row 0's switch exists; with one listing, that row is place-tepian-kuliner,
        // whose visibility is checked below.
        RecyclerView children = laidOut(place.findViewById(R.id.list));
        ((CompoundButton) children.getChildAt(0).findViewById(R.id.status_product)).setChecked(true);
        // the list is bound again (a scroll, a refresh) before the change goes out
        children.getAdapter().notifyDataSetChanged();
        // The second layout rebinds the rows; the switch's state must survive it rather than being
        // reset to the stored value.
        laidOut(children);
        // Idling 500 ms runs whatever the switch change posted with a delay, then the settle lets
        // its request reach the stub.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Backend.settle(server);
        // Visibility 1 on the listing's row shows the switch's change reached the stub after the
        // rebind.
        assertEquals(1, server.store.find("items", "view_uid", "place-tepian-kuliner").getInt("visibility"));
    }

    @Test
    public void changeACouriersVehicle() throws Exception {
        MyListUpdateActivity courier = openCourier(server);
        // the vehicles of the courier's app, by their type
        Spinner vehicles = courier.findViewById(R.id.type_spinner);
        // The vehicles come in type order: Ojek at position 0, Mobil at 1.
        assertEquals("Ojek", vehicles.getAdapter().getItem(0));
        assertEquals("Mobil", vehicles.getAdapter().getItem(1));
        vehicles.setSelection(1);
        shadowOf(courier).clickMenuItem(R.id.check);
        Backend.settle(server);
        // Choosing position 1 stores courrier_type 1.
        assertEquals(1, server.store.find("items", "view_uid", "courier-ojek").getInt("courrier_type"));
        assertTrue(courier.isFinishing());
    }
}
