package com.renberel.kiospasjambi.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListCourrierPriceUpdateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListPPOBCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListPlaceCreateFragment;
import com.renberel.kiospasjambi.fragment.admin.product.MyListServiceCreateFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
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
import java.time.Duration;

import javax.imageio.ImageIO;

import stubs.backend.StubServer;

/** Issue 13, job 5: the admin list editors, the other kinds of list and a courier's price steps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdminListEditor2Test {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        prefs.setLogin("token-ani", "user-ani");
        prefs.setBearerToken("bearer-ani");
        Item origin = new Item();
        origin.province = 8;
        origin.province_name = "Jambi";
        origin.city = 156;
        origin.city_name = "Jambi";
        origin.district = 2101;
        origin.district_name = "Telanaipura";
        prefs.setOrigin(origin);
        // the kinds of list the admin may make (the app's default leaves links and widgets out)
        RuntimeEnvironment.getApplication().getSharedPreferences("kiospasjambi", Context.MODE_PRIVATE)
                .edit().putString("admin_products", "0,1,2,4,5,6,7,8").commit();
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

    /** What a kind of list needs on top of a name, a description and a picture. */
    private interface Extra {
        void fill(Activity activity, Fragment form) throws Exception;
    }

    /** Opens the form at this tab, names the list, describes it, gives it a picture (and what else it needs) and saves. */
    private JSONObject createOfKind(int tab, Class<?> form, String name, String content, Extra extra) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListCreateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, "comp-produk")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, "comp-produk")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, "Produk");
        MyListCreateActivity activity = Robolectric.buildActivity(MyListCreateActivity.class, intent).setup().get();
        Backend.settle(server);
        ((Spinner) activity.findViewById(R.id.my_list_spinner)).setSelection(tab);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Fragment fragment = activity.getMyListFormFragment().getSelectedFragment();
        assertTrue(form.isInstance(fragment));

        type(activity, R.id.list_name, name);
        type(activity, R.id.list_description, content);
        extra.fill(activity, fragment);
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
    public void createAService() throws Exception {
        JSONObject row = createOfKind(1, MyListServiceCreateFragment.class, "Servis AC",
                "Servis AC rumah dan kantor di Jambi",
                (activity, form) -> type(activity, R.id.list_price, "75000"));
        assertEquals(1, row.getInt("type"));
        assertEquals(75000, row.getLong("price"));
    }

    @Test
    public void createAPlace() throws Exception {
        JSONObject row = createOfKind(3, MyListPlaceCreateFragment.class, "Danau Sipin",
                "Danau di tengah kota Jambi", (activity, form) -> {
                    // where the place is, as the map picker answers
                    Intent picked = new Intent().putExtra(ConstantsTag.TAG_PLACE_LAT, -1.58)
                            .putExtra(ConstantsTag.TAG_PLACE_LNG, 103.6).putExtra(ConstantsTag.TAG_PLACE_NAME, "Danau Sipin, Jambi");
                    form.onActivityResult(ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN, Activity.RESULT_OK, picked);
                });
        assertEquals(4, row.getInt("type"));
        assertEquals("Danau Sipin, Jambi", row.getString("origin_address"));
    }

    @Test
    public void createAPPOBItem() throws Exception {
        JSONObject row = createOfKind(4, MyListPPOBCreateFragment.class, "Pulsa 10 ribu",
                "Pulsa semua operator sepuluh ribu",
                (activity, form) -> type(activity, R.id.list_price, "11000"));
        assertEquals(5, row.getInt("type"));
        assertEquals(11000, row.getLong("price"));
    }

    @Test
    public void editThenDeleteACourierPrice() throws Exception {
        server.store.insert("courrier_prices", new JSONObject().put("unique_id", "cp-ojek-3").put("view_uid", "cp-ojek-3")
                .put("list_view_uid", "courier-ojek").put("greater_than", 3).put("price", 2500));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, "courier-ojek");
        MyListUpdateActivity courier = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        courier.findViewById(R.id.list_price_custom).performClick();
        RecyclerView prices = courier.findViewById(R.id.list_price_custom_list);
        prices.measure(0, 0);
        prices.layout(0, 0, 1000, 2000);
        prices.getChildAt(0).findViewById(R.id.update_button).performClick();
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
        shadowOf(delete).clickMenuItem(R.id.delete);
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        assertNull(server.store.find("courrier_prices", "view_uid", "cp-ojek-3"));
        assertTrue(delete.isFinishing());
    }
}
