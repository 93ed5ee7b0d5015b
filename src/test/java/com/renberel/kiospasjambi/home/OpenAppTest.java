/*
 * Builds AppViewActivity for the default seeded app and checks its home, each kind of component, a
 * refresh after the stub's rows change, and an app that the stub does not have. Screen.texts reads
 * the texts under the window in screen order. Components are opened by tapping the text of their
 * tile, and back returns to the home between them.
 */
package com.renberel.kiospasjambi.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.backend.StubServer;

/** Open the app: the seeded app's slider, menus, list, grid and call-to-action; pull to refresh; an unknown app. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

    @Test
    public void homeShowsTheSeededApp() throws Exception {
        StubServer server = Backend.start();
        Activity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        Backend.settle(server);
        View screen = activity.getWindow().getDecorView();

        // the slider with the app's two slides, and a tile for each visible component
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.slider_pager)).getAdapter().getCount());
        // the slide's picture fills the slider; the grid's cells are of one height, so
        // no row covers the line "List count: N" of the row above
        View slider = activity.findViewById(R.id.slider_layout);
        // The picture is inside the first child of the slider pager, which setup has already laid
        // out.
        View picture = ((ViewPager) activity.findViewById(R.id.slider_pager)).getChildAt(0).findViewById(R.id.image);
        assertEquals(slider.getWidth(), picture.getWidth());
        assertEquals(slider.getHeight(), picture.getHeight());
        GridView tiles = activity.findViewById(R.id.grid_list);
        View count = tiles.getChildAt(0).findViewById(R.id.component_text_num);
        assertEquals(View.VISIBLE, count.getVisibility());
        // The first cell's top plus the count's bottom must not pass the top of the cell at index
        // numColumns, which is the first cell of the second row. This check needs more tiles than
        // there are columns.
        assertTrue(tiles.getChildAt(0).getTop() + count.getBottom() <= tiles.getChildAt(tiles.getNumColumns()).getTop());
        List<String> texts = Screen.texts(screen);
        // The first text on the screen is the app's name.
        assertEquals("Kios Pas Jambi", texts.get(0));
        assertTrue(texts.containsAll(List.of("Produk", "Kuliner", "Layanan", "Promo", "Tentang", "PPOB")));
        // "Arsip" stays off the home here, and the refresh test below shows it once its visibility
        // changes.
        assertFalse(texts.contains("Arsip"));

        // the list: its first page of items
        Screen.tap(screen, "Produk");
        Backend.settle(server);
        texts = Screen.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Kopi Jambi", "Teh Kayu Aro", "Dodol Kentang", "Kerupuk Ikan")));
        activity.onBackPressed();
        Backend.settle(server);

        // the grid, which the app loads on its own (app_view)
        Screen.tap(screen, "Kuliner");
        Backend.settle(server);
        GridView grid = activity.findViewById(R.id.list_grid);
        assertEquals(3, grid.getChildCount());
        // The second grid cell, at index 1, opens the item "item-gulai-ikan-patin".
        grid.getChildAt(1).performClick();
        Intent item = shadowOf(activity).getNextStartedActivity();
        assertEquals("item-gulai-ikan-patin", item.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID));
        activity.onBackPressed();
        Backend.settle(server);

        // the call-to-action
        Screen.tap(screen, "Layanan");
        Backend.settle(server);
        texts = Screen.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Butuh bantuan? Pilih layanan kami.", "Cari kopi", "Lihat kuliner")));
    }

    @Test
    public void pullToRefreshLoadsTheAppAgain() throws Exception {
        StubServer server = Backend.start();
        Activity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        Backend.settle(server);

        // The stub's rows are changed in place after the first load, so only a new request can
        // show the changes.
        JSONObject app = server.store.find("apps", "view_uid", "kiospasjambi");
        app.put("name", "Kios Pas Jambi Baru");
        // Setting Arsip's visibility to 1 is what brings its tile onto the home after the refresh.
        server.store.find("components", "view_uid", "comp-arsip").put("visibility", 1);

        Screen.pull(activity.findViewById(R.id.swipe_refresh));
        Backend.settle(server);

        List<String> texts = Screen.texts(activity.getWindow().getDecorView());
        assertEquals("Kios Pas Jambi Baru", texts.get(0));
        assertTrue(texts.contains("Arsip"));
    }

    @Test
    public void unknownAppShowsTheStubsMessage() throws Exception {
        StubServer server = Backend.start();
        Activity activity = Screen.openApp(server, "toko-hilang");

        assertEquals("App toko-hilang is not available", ((TextView) activity.findViewById(R.id.app_view_message)).getText().toString());
        // The message takes the place of the app, and the container is gone.
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
    }
}
