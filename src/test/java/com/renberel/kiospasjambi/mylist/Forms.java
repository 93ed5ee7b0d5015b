package com.renberel.kiospasjambi.mylist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.RequestQueue;
import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListCreateActivity;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.mylist.MyListFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.backend.StubServer;

/** Test helper: opens the seller's list forms (of the Produk menu) and fills them in. */
final class Forms {
    private Forms() {
    }

    /** The create form, on its first kind of list (a product). */
    static MyListCreateActivity openCreate(StubServer server) {
        return startCreate(server).get();
    }

    /** The create form, with the kind of list picked in its spinner (the partner's types 0,1,2,4,5). */
    static MyListCreateActivity openCreate(StubServer server, int spinnerPosition) {
        return startCreate(server, spinnerPosition).get();
    }

    /** The create form's controller, on its first kind of list, for a case that leaves the form and comes back. */
    static ActivityController<MyListCreateActivity> startCreate(StubServer server) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListCreateActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, "comp-produk");
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, "Produk");
        ActivityController<MyListCreateActivity> controller = Robolectric.buildActivity(MyListCreateActivity.class, intent).setup();
        Backend.settle(server);
        return controller;
    }

    /** The create form's controller, with the kind of list picked in its spinner. */
    static ActivityController<MyListCreateActivity> startCreate(StubServer server, int spinnerPosition) {
        ActivityController<MyListCreateActivity> controller = startCreate(server);
        ((Spinner) controller.get().findViewById(R.id.my_list_spinner)).setSelection(spinnerPosition);
        Backend.settle(server);
        return controller;
    }

    /** The update form of a list. */
    static MyListUpdateActivity openUpdate(StubServer server, String viewUid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, "comp-produk");
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, viewUid);
        MyListUpdateActivity activity = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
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

    /** Taps the form's save while its request is slow to go, leaves the app, lets the request end and comes back; the form's menu. */
    static Menu saveWhileLeaving(StubServer server, ActivityController<MyListCreateActivity> controller) {
        Menu menu = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu();
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop();
        menu.performIdentifierAction(R.id.check, 0);
        controller.pause().stop();
        queue.start();
        Backend.settle(server);
        controller.start().resume();
        Backend.settle(server);
        return menu;
    }
}
