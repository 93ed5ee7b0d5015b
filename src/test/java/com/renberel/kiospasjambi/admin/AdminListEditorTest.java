package com.renberel.kiospasjambi.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.canhub.cropper.CropImage;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListCourrierPriceCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourierPriceRegionCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListCTACreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListLinkCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListProductCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListWidgetCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.model.Item;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.backend.StubServer;

/** Issue 13, job 5: the admin list editors (act.admin.product.MyListCreateActivity). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdminListEditorTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        prefs.setLogin("token-ani", "user-ani");
        prefs.setBearerToken("bearer-ani");
        // where the admin's products ship from, as a former form left it
        Item origin = new Item();
        origin.province = 8;
        origin.province_name = "Jambi";
        origin.city = 156;
        origin.city_name = "Jambi";
        origin.district = 2101;
        origin.district_name = "Telanaipura";
        prefs.setOrigin(origin);
    }

    private MyListCreateActivity openCreate() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListCreateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, "comp-produk")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, "comp-produk")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, "Produk");
        MyListCreateActivity activity = Robolectric.buildActivity(MyListCreateActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Feeds a cropped picture to the form, the way the cropper answers. */
    private static void pickImage(MyListFragment fragment, int index) throws Exception {
        File file = File.createTempFile("crop", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        fragment.setImageIndex(index);
        Intent data = new Intent();
        data.putExtra("com.canhub.cropper.RESULT_URI", Uri.fromFile(file));
        fragment.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, data);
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
        MyListCreateActivity activity = openCreate();
        fillProduct(activity, "55000");

        JSONObject row = server.store.find("items", "title", "Pempek Jambi");
        assertNotNull(row);
        assertEquals("comp-produk", row.getString("component_view_uid"));
        assertEquals(55000, row.getLong("price"));
        assertEquals(12, row.getInt("quantity"));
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
        MyListCreateActivity activity = openCreate();
        fillProduct(activity, "");

        assertNull(server.store.find("items", "title", "Pempek Jambi"));
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.list_price_layout)).getError());
    }
    /** Makes a list of the kind at this tab of the form (name, content and a picture). */
    private JSONObject createOfKind(int tab, Class<?> form, String name, String content) throws Exception {
        // the kinds of list the admin may make (the app's default leaves links and widgets out)
        RuntimeEnvironment.getApplication().getSharedPreferences("kiospasjambi", android.content.Context.MODE_PRIVATE)
                .edit().putString("admin_products", "0,1,2,4,5,6,7,8").commit();
        MyListCreateActivity activity = openCreate();
        ((android.widget.Spinner) activity.findViewById(R.id.my_list_spinner)).setSelection(tab);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Fragment fragment = activity.getMyListFormFragment().getSelectedFragment();
        assertTrue(form.isInstance(fragment));

        type(activity, R.id.list_name, name);
        type(activity, R.id.list_description, content);
        pickImage((MyListFragment) fragment, 0);
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertTrue(activity.isFinishing());
        JSONObject row = server.store.find("items", "title", name);
        assertNotNull(row);
        assertEquals(content, row.getString("content"));
        assertNotNull(server.store.file(row.getString("image")));
        return row;
    }

    @Test
    public void createALink() throws Exception {
        JSONObject row = createOfKind(5, MyListLinkCreateFragment.class, "Peta Jambi", "https://peta.example.com/jambi");
        assertEquals(6, row.getInt("type"));
    }

    @Test
    public void createAWidget() throws Exception {
        JSONObject row = createOfKind(6, MyListWidgetCreateFragment.class, "Cuaca Jambi",
                "<div class=\"cuaca\">Jambi 31°C</div>");
        assertEquals(7, row.getInt("type"));
    }

    @Test
    public void createACallToAction() throws Exception {
        JSONObject row = createOfKind(7, MyListCTACreateFragment.class, "Pesan Ojek", "Pesan ojek ke rumah");
        assertEquals(8, row.getInt("type"));
    }

    @Test
    public void addACourierPrice() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, "courier-ojek");
        MyListUpdateActivity courier = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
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
        assertEquals("There is already a price from this distance", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
    @Test
    public void addAPriceRegion() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, "courier-ojek");
        MyListUpdateActivity courier = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        courier.findViewById(R.id.list_price_region).performClick();
        courier.findViewById(R.id.list_price_region_button).performClick();
        Intent regionIntent = shadowOf(courier).getNextStartedActivity();
        assertEquals(MyListCourierPriceRegionCreateActivity.class.getName(), regionIntent.getComponent().getClassName());

        MyListCourierPriceRegionCreateActivity region = Robolectric.buildActivity(MyListCourierPriceRegionCreateActivity.class, regionIntent).setup().get();
        Backend.settle(server);
        // the city, from the list of the stub's cities
        region.findViewById(R.id.city_name_layout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        androidx.recyclerview.widget.RecyclerView cities = ShadowDialog.getLatestDialog().findViewById(R.id.list_city);
        cities.measure(0, 0);
        cities.layout(0, 0, 1000, 2000);
        cities.getChildAt(0).findViewById(R.id.city_name).performClick();
        type(region, R.id.adjustment, "2000");
        shadowOf(region).clickMenuItem(R.id.check);
        Backend.settle(server);

        JSONObject row = server.store.find("price_regions", "list_id", 111);
        assertNotNull(row);
        assertEquals(156, row.getInt("city_id"));
        assertEquals(2000, row.getInt("adjustment"));
        assertTrue(region.isFinishing());
    }
}
