/*
 * Taps calls-to-action and links on the seeded app's home and checks what each one opens. If it
 * opens another activity, the check uses the intent the shadow recorded. If it opens another
 * component in place, the check uses the toolbar title and the grid. Screen.tap finds a view by
 * its text under the given root, and taps that load from the stub are followed by Backend.settle.
 */
package com.renberel.kiospasjambi.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.app.SearchActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StubServer;

/** A call-to-action and a link open the screen that they name. */
@RunWith(RobolectricTestRunner.class)
public class CtaAndLinkTest {

    @Test
    public void callsToActionOpenWhatTheyName() throws Exception {
        StubServer server = Backend.start();
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        Backend.settle(server);
        View screen = activity.getWindow().getDecorView();
        // Opens the call-to-action component whose buttons are tapped below.
        Screen.tap(screen, "Layanan");
        Backend.settle(server);

        // a search (q=kopi)
        Screen.tap(screen, "Cari kopi");
        // Each started intent is read right after its tap, so it belongs to that tap.
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("kopi", search.getStringExtra(ConstantsExtras.EXTRA_SEARCH_QUERY));

        // an item
        Screen.tap(screen, "Kopi Jambi");
        Intent item = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("item-kopi-jambi", item.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID));

        // another component of the app
        Screen.tap(screen, "Lihat kuliner");
        Backend.settle(server);
        // No activity is started here: the component replaces the current one, and its grid shows
        // 3 items.
        assertEquals("Kuliner", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(3, ((GridView) activity.findViewById(R.id.list_grid)).getChildCount());
    }

    @Test
    public void linksOpenWhatTheyName() throws Exception {
        StubServer server = Backend.start();
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        Backend.settle(server);
        View screen = activity.getWindow().getDecorView();

        // action://p/…: an item
        Screen.tap(screen, "Promo");
        Backend.settle(server);
        Intent item = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("item-kopi-jambi", item.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID));
        // The open-link flag marks an item that was opened from a link, and back returns to the
        // home before the next tap.
        assertTrue(item.getBooleanExtra(ConstantsExtras.EXTRA_SELECTED_LINK_VIEW_OPEN, false));
        activity.onBackPressed();
        Backend.settle(server);

        // the app's link pattern, …/m/…: another component of the app, in place of the link's
        Screen.tap(screen, "Jajanan");
        Backend.settle(server);
        assertEquals("Kuliner", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(3, ((GridView) activity.findViewById(R.id.list_grid)).getChildCount());
        // Exactly one back-stack entry is left after the component is opened from the link.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
