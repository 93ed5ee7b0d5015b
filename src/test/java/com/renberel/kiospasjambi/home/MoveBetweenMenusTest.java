/*
 * Moves through the seeded apps' components by tile, slide, component uid, tab and drawer, and
 * checks the toolbar title and the texts that each one shows. Screen finds views by their text,
 * lists the texts under a view and gives a pager's shown page. Three apps are used: the default
 * one, built directly, and "toko-sari" and "pasar-angso-duo", which are opened through
 * Screen.openApp.
 */
package com.renberel.kiospasjambi.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.backend.StubServer;

/** Move between the app's menus and components; each shows its own items from the stub. */
@RunWith(RobolectricTestRunner.class)
public class MoveBetweenMenusTest {

    /**
     * The toolbar's title names the component that is shown, or the app when the home is shown.
     */
    private static String title(AppViewActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void tilesSlidesAndSelectComponentShowTheirComponent() throws Exception {
        StubServer server = Backend.start();
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        Backend.settle(server);
        View screen = activity.getWindow().getDecorView();

        // a tile: its component over the home screen, named in the toolbar; back to the app
        Screen.tap(screen, "Tentang");
        Backend.settle(server);
        assertEquals("Tentang", title(activity));
        assertTrue(Screen.texts(screen).contains("Kios Pas Jambi: belanja kebutuhan harian dari toko-toko di Jambi."));
        // Back leaves the component, and the title returns to the app's name.
        activity.onBackPressed();
        Backend.settle(server);
        assertEquals("Kios Pas Jambi", title(activity));

        // a slide: the component it names
        ViewPager slider = activity.findViewById(R.id.slider_pager);
        // The slider's shown slide is clicked, and the component it names is Produk.
        Screen.shownPage(slider).performClick();
        Backend.settle(server);
        assertEquals("Produk", title(activity));
        assertTrue(Screen.texts(screen).contains("Kopi Jambi"));

        // by view uid, from over another component
        activity.selectComponent("comp-tentang");
        Backend.settle(server);
        assertEquals("Tentang", title(activity));
        assertFalse(Screen.texts(screen).contains("Kopi Jambi"));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void tabsSwitchBetweenComponents() throws Exception {
        StubServer server = Backend.start();
        AppViewActivity activity = Screen.openApp(server, "toko-sari");
        ViewPager pager = activity.findViewById(R.id.navigation_pager);
        TabLayout tabs = activity.findViewById(R.id.navigation_layout);

        assertEquals("Toko Sari", title(activity));
        assertEquals(2, tabs.getTabCount());
        assertEquals(0, pager.getCurrentItem());
        List<String> texts = Screen.texts(Screen.shownPage(pager));
        // The texts are passed as the failure message, so a miss shows what the page held.
        assertTrue(texts.toString(), texts.containsAll(List.of("Nasi Gemuk", "Mie Celor")));

        tabs.getTabAt(1).select();
        Backend.settle(server);
        assertEquals(1, pager.getCurrentItem());
        // The tab, the pager page and the app's selectedComponent all move together to index 1.
        assertEquals(1, activity.getApp().selectedComponent);
        assertTrue(Screen.texts(Screen.shownPage(pager)).contains("Toko Sari buka setiap hari pukul 08.00 sampai 21.00."));
    }

    @Test
    public void theDrawerSwitchesBetweenComponents() throws Exception {
        StubServer server = Backend.start();
        AppViewActivity activity = Screen.openApp(server, "pasar-angso-duo");
        View content = activity.findViewById(R.id.content_frame);
        View drawer = activity.findViewById(R.id.drawer_list);

        // the first visible component; the drawer lists the visible ones
        assertEquals("Sayur", title(activity));
        assertTrue(Screen.texts(content).containsAll(List.of("Kangkung", "Terong Ungu")));
        // "Promo Lama" is a component of this app that the drawer does not list.
        assertFalse(Screen.texts(drawer).contains("Promo Lama"));

        Screen.tap(drawer, "Jam Buka");
        Backend.settle(server);
        assertEquals("Jam Buka", title(activity));
        // The whole content is now exactly the component's title and its text, so none of the
        // Sayur items remain.
        assertEquals(List.of("Jam Buka", "Pasar buka setiap hari pukul 05.00 sampai 17.00."), Screen.texts(content));
    }

    @Test
    public void aListLoadsItsNextPage() throws Exception {
        StubServer server = Backend.start();
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        Backend.settle(server);
        View screen = activity.getWindow().getDecorView();
        Screen.tap(screen, "Produk");
        Backend.settle(server);
        // Batik Jambi is on the list's next page and stays absent until the reload button is
        // pressed.
        assertFalse(Screen.texts(screen).contains("Batik Jambi"));

        activity.findViewById(R.id.reload_button).performClick();
        Backend.settle(server);

        List<String> texts = Screen.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Kopi Jambi", "Kerupuk Ikan", "Batik Jambi")));
        // The first page's items stay shown alongside the new one, and in this seed the button is
        // hidden after that page.
        assertEquals(View.GONE, activity.findViewById(R.id.reload_button).getVisibility());
    }
}
