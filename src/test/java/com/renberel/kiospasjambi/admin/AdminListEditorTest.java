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

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyComponentLinkPreviewActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourrierPriceCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourierPriceRegionCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourierPriceRegionUpdateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListCTACreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListLinkCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListProductCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListWidgetCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.backend.StubServer;

/** Issue 13, job 5: the admin list editors (act.admin.product.MyListCreateActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdminListEditorTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AdminEditors.start();
    }

    private void fillProduct(MyListCreateActivity activity, String price) throws Exception {
        Fragment form = activity.getMyListFormFragment().getSelectedFragment();
        assertTrue(form instanceof MyListProductCreateFragment);
        type(activity, R.id.list_name, "Pempek Jambi");
        type(activity, R.id.list_description, "Pempek ikan belida, isi sepuluh.");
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

        JSONObject row = server.store.find("items", "title", "Pempek Jambi");
        assertNotNull(row);
        assertEquals("comp-produk", row.getString("component_view_uid"));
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
        MyListUpdateActivity update = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        assertEquals("Pempek Jambi", ((EditText) update.findViewById(R.id.list_name)).getText().toString());
        type(update, R.id.list_price, "60000");
        shadowOf(update).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals(60000, row.getLong("price"));
        assertTrue(update.isFinishing());
    }

    @Test
    public void productWithoutPriceIsRefused() throws Exception {
        MyListCreateActivity activity = openCreate(server, 0);
        fillProduct(activity, "");

        assertNull(server.store.find("items", "title", "Pempek Jambi"));
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.list_price_layout)).getError());
    }

    @Test
    public void createALink() throws Exception {
        JSONObject row = createOfKind(server, 6, MyListLinkCreateFragment.class, "Peta Jambi",
                "https://peta.example.com/jambi", (activity, form) -> { });
        assertEquals(6, row.getInt("type"));
    }

    @Test
    public void previewALink() throws Exception {
        MyListCreateActivity activity = openCreate(server, 6);
        type(activity, R.id.list_description, "https://peta.example.com/jambi");
        activity.findViewById(R.id.list_preview).performClick();
        Intent previewIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyComponentLinkPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        assertEquals("https://peta.example.com/jambi", previewIntent.getStringExtra(ConstantsExtras.EXTRA_PREVIEW_URL));

        // the admin follows a link of the page, then keeps it
        MyComponentLinkPreviewActivity preview = Robolectric.buildActivity(MyComponentLinkPreviewActivity.class, previewIntent).setup().get();
        WebView web = preview.findViewById(R.id.web_view);
        assertEquals("https://peta.example.com/jambi", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://peta.example.com/jambi/kota");
        shadowOf(preview).clickMenuItem(R.id.check);
        assertTrue(preview.isFinishing());
        shadowOf(activity).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://peta.example.com/jambi/kota",
                ((EditText) activity.findViewById(R.id.list_description)).getText().toString());
    }

    @Test
    public void createAWidget() throws Exception {
        JSONObject row = createOfKind(server, 7, MyListWidgetCreateFragment.class, "Cuaca Jambi",
                "<div class=\"cuaca\">Jambi 31°C</div>", (activity, form) -> { });
        assertEquals(7, row.getInt("type"));
    }

    @Test
    public void createACallToAction() throws Exception {
        // a button to one of the app's products, picked from their list
        JSONObject row = createOfKind(server, 8, MyListCTACreateFragment.class, "Kopi Kerinci", "Kopi Jambi~item-kopi-jambi",
                (activity, form) -> {
                    type(activity, R.id.list_description, "");
                    ((Spinner) activity.findViewById(R.id.style)).setSelection(11);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    activity.findViewById(R.id.select_product_button).performClick();
                    Backend.settle(server);
                    ListView products = form.getParentFragmentManager().findFragmentByTag("select_my_app_list")
                            .getView().findViewById(R.id.product_list);
                    assertEquals(server.store.filter("items", i -> "kiospasjambi".equals(i.optString("app_view_uid"))).length(),
                            products.getAdapter().getCount());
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
    public void addACourierPrice() throws Exception {
        MyListUpdateActivity courier = openCourier(server);
        courier.findViewById(R.id.list_price_custom).performClick();
        courier.findViewById(R.id.list_price_custom_button).performClick();
        Intent priceIntent = shadowOf(courier).getNextStartedActivity();
        assertEquals(MyListCourrierPriceCreateActivity.class.getName(), priceIntent.getComponent().getClassName());

        MyListCourrierPriceCreateActivity price = Robolectric.buildActivity(MyListCourrierPriceCreateActivity.class, priceIntent).setup().get();
        type(price, R.id.button_greater_than, "5");
        type(price, R.id.button_price, "4000");
        shadowOf(price).clickMenuItem(R.id.check);
        Backend.settle(server);

        JSONObject row = server.store.find("courrier_prices", "list_view_uid", "courier-ojek");
        assertNotNull(row);
        assertEquals(5, row.getInt("greater_than"));
        assertEquals(4000, row.getInt("price"));
        assertTrue(price.isFinishing());

        // a second price from the same distance is refused
        MyListCourrierPriceCreateActivity again = Robolectric.buildActivity(MyListCourrierPriceCreateActivity.class, priceIntent).setup().get();
        type(again, R.id.button_greater_than, "5");
        type(again, R.id.button_price, "3000");
        shadowOf(again).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals(1, server.store.filter("courrier_prices", r -> "courier-ojek".equals(r.optString("list_view_uid"))).length());
        assertEquals("There is already a price from this distance", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAPriceRegion() throws Exception {
        MyListUpdateActivity courier = openCourier(server);
        courier.findViewById(R.id.list_price_region).performClick();
        courier.findViewById(R.id.list_price_region_button).performClick();
        Intent regionIntent = shadowOf(courier).getNextStartedActivity();
        assertEquals(MyListCourierPriceRegionCreateActivity.class.getName(), regionIntent.getComponent().getClassName());

        MyListCourierPriceRegionCreateActivity region = Robolectric.buildActivity(MyListCourierPriceRegionCreateActivity.class, regionIntent).setup().get();
        Backend.settle(server);
        // the city, from the list of the stub's cities
        region.findViewById(R.id.city_name_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cities = ShadowDialog.getLatestDialog().findViewById(R.id.list_city);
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
        queue.stop();
        ActivityController<MyListCourierPriceRegionUpdateActivity> edit = Robolectric.buildActivity(MyListCourierPriceRegionUpdateActivity.class,
                new Intent(courier, MyListCourierPriceRegionUpdateActivity.class).putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURIER_PRICE_REGION_ID, row.getInt("id"))).setup();
        edit.pause().stop();
        queue.start();
        Backend.settle(server);
        edit.start().resume();
        Backend.settle(server);
        assertEquals("2000", ((EditText) edit.get().findViewById(R.id.adjustment)).getText().toString());
    }

    @Test
    public void anEditorLeftBeforeTheItemArrivesShowsItsFormOnReturn() throws Exception {
        String menu = server.store.find("items", "view_uid", "courier-ojek").optString("component_view_uid", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, menu)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, menu)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, "courier-ojek");
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop(); // the item is slow to come
        ActivityController<MyListUpdateActivity> controller = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup();
        controller.pause().stop(); // the admin leaves the screen before it arrives
        queue.start();
        Backend.settle(server);
        controller.start().resume();
        Backend.settle(server);
        assertNotNull(controller.get().getItem());
        assertNotNull(controller.get().findViewById(R.id.list_price_custom));
    }
}
