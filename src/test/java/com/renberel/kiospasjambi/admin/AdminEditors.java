package com.renberel.kiospasjambi.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.browse.Where;
import com.renberel.kiospasjambi.fragment.admin.product.MyListFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import stubs.backend.StubServer;

/** What the admin list editor tests (AdminListEditorTest) share; other packages' tests lay their lists out through laidOut too. */
public final class AdminEditors {
    private AdminEditors() {
    }

    /** The stub backend, with the admin Ani signed in, her phone in Telanaipura. */
    static StubServer start() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("ani");
        Where.at(-1.5900, 103.5800);
        // the app's settings and the kinds of list the admin may make, which the launcher keeps
        Backend.launch(server);
        return server;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** Feeds a cropped picture to the form, the way the cropper answers. */
    static void pickImage(MyListFragment fragment, int index) throws Exception {
        File file = File.createTempFile("crop", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        fragment.setImageIndex(index);
        Intent data = new Intent();
        data.putExtra("com.canhub.cropper.RESULT_URI", Uri.fromFile(file));
        fragment.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, data);
    }

    /** The admin's form for a new item of the menu "Produk", at this tab of its kinds of list. */
    static MyListCreateActivity openCreate(StubServer server, int tab) {
        return createForm(server, tab).get();
    }

    /** The same form, under the controller that can turn the phone. */
    static ActivityController<MyListCreateActivity> createForm(StubServer server, int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListCreateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, "comp-produk")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, "comp-produk")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, "Produk");
        ActivityController<MyListCreateActivity> controller = Robolectric.buildActivity(MyListCreateActivity.class, intent).setup();
        MyListCreateActivity activity = controller.get();
        Backend.settle(server);
        // the product form asks to take where the products ship from from the phone's place: yes
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        if (tab > 0) {
            ((Spinner) activity.findViewById(R.id.my_list_spinner)).setSelection(tab);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return controller;
    }

    /** What a kind of list needs on top of a name, a description and a picture. */
    interface Extra {
        void fill(Activity activity, Fragment form) throws Exception;
    }

    /** Opens the form at this tab, names the list, describes it, gives it a picture (and what else it needs) and saves. */
    static JSONObject createOfKind(StubServer server, int tab, Class<?> form, String name, String content, Extra extra) throws Exception {
        MyListCreateActivity activity = openCreate(server, tab);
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

    /** The admin's editor of the seeded courier "Ojek Kios". */
    static MyListUpdateActivity openCourier(StubServer server) {
        return openItem(server, "courier-ojek");
    }

    /** The admin's editor of a seeded item, as the admin product list opens it (with the item's menu). */
    static MyListUpdateActivity openItem(StubServer server, String uid) {
        String menu = server.store.find("items", "view_uid", uid).optString("component_view_uid", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, menu)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, menu)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, uid);
        MyListUpdateActivity activity = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }
}
