/*
 * Tests the search screen against the backend. A query word arrives in one of three ways: as an
 * intent extra, typed into the search view, or in a new ACTION_SEARCH intent. Results land in tab
 * fragments under a pager and are read with Lists.column. The popular tab is found by its
 * searchCode of 0, and the latest tab by its pager fragment tag. Each step that sends a request is
 * followed by Backend.settle, so grids hold the answers before assertions run.
 */
package com.renberel.kiospasjambi.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.SearchActivity;
import com.renberel.kiospasjambi.fragment.app.SearchProductFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import stubs.backend.StubServer;

/** Search items by a word and by labels. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /**
     * A null word leaves the query extra out, so the screen opens with no query, as the label test
     * needs.
     */
    private SearchActivity search(String word) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        if (word != null) {
            intent.putExtra(ConstantsExtras.EXTRA_SEARCH_QUERY, word);
        }
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    /** The first tab (popular). */
    private static View popular(SearchActivity activity) {
        // The tabs are child fragments of the fragment in the container, so the search goes
        // through that fragment's child fragment manager.
        Fragment search = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment tab : search.getChildFragmentManager().getFragments()) {
            if (tab instanceof SearchProductFragment && ((SearchProductFragment) tab).searchCode == 0) {
                return tab.getView();
            }
        }
        // Throwing AssertionError turns a missing tab into a clear test failure instead of a null
        // view later.
        throw new AssertionError("no popular tab");
    }

    @Test
    public void aWordListsOnlyTheMatchingItems() {
        SearchActivity activity = search("nanas");
        View tab = popular(activity);
        RecyclerView grid = tab.findViewById(R.id.search_product_grid);
        assertEquals(Collections.singletonList("Dodol Nanas"), Lists.column(grid, R.id.title));
        // When the grid has items, the empty-state text stays GONE.
        assertEquals(View.GONE, tab.findViewById(R.id.text_no_product).getVisibility());
        // the results are drawn under the tabs
        assertTrue(activity.findViewById(R.id.search_pager).getHeight() > 0);
        // A child count, isShown and a positive height together show that the first row was laid
        // out on screen, not only bound by the adapter.
        assertTrue(grid.getChildCount() > 0 && grid.getChildAt(0).isShown() && grid.getChildAt(0).getHeight() > 0);
    }

    @Test
    public void aWordThatMatchesNothingShowsTheEmptyState() {
        View tab = popular(search("sepatu roda"));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.text_no_product).getVisibility());
        // With no match, the whole product layout is GONE and only the empty text shows.
        assertEquals(View.GONE, tab.findViewById(R.id.layout_product).getVisibility());
    }

    @Test
    public void aFailedSearchOffersToLoadAgain() throws Exception {
        // the search answers an error once, then its own route answers again
        Map<String, StubServer.Route> routes = ReflectionHelpers.getField(server, "routes");
        // routes is a private field of StubServer, read through reflection. The real handler for
        // app_list_search is kept here so it can be put back.
        StubServer.Route found = routes.get("app_list_search");
        // The replacement throws a 503 status with a message on every call, so the first search is
        // sure to fail.
        server.route("app_list_search", call -> {
            throw new StubServer.Status(503, new JSONObject().put("message", "Server busy"));
        });
        SearchActivity activity;
        try {
            activity = search("nanas");
        } finally {
            // Restoring the route in finally means the reload below reaches the real handler. It
            // also means a throw from search still leaves the server as it was.
            server.route("app_list_search", found);
        }
        View tab = popular(activity);
        // After the failure, the loading indicator is INVISIBLE and the reload button VISIBLE.
        // Clicking the button sends the search again, which must now list the match.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.search_product_reload_loading).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.search_product_reload_button).getVisibility());
        tab.findViewById(R.id.search_product_reload_button).performClick();
        Backend.settle(server);
        assertEquals(Collections.singletonList("Dodol Nanas"), Lists.column(tab.findViewById(R.id.search_product_grid), R.id.title));
    }

    @Test
    public void eachTabKeepsItsOrderAfterTheScreenIsRecreated() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(ConstantsExtras.EXTRA_SEARCH_QUERY, "jambi")).setup();
        Backend.settle(server);
        controller.recreate(); // the phone turns
        // Settling again lets the recreated screen's own requests get their answers before a tab
        // is picked.
        Backend.settle(server);
        SearchActivity activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.search_tab)).getTabAt(1).select();
        // Selecting the second tab can send that tab's own request, so the backend is settled
        // before its grid is read.
        Backend.settle(server);
        // the second tab (latest) still lists the newest first, not the most sold
        Fragment search = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The tag follows the form FragmentPagerAdapter gives its pages, "android:switcher:" plus
        // the pager id and the position. Here it finds position 1 as restored after recreation.
        Fragment latest = search.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.search_pager + ":1");
        assertEquals(Arrays.asList("Kain Batik Jambi", "Kopi Jambi Bubuk", "Candi Muaro Jambi", "Kuliner Khas Jambi",
                "Bolu Kemojo", "Lempok Durian", "Kopi Jambi", "Batik Jambi"),
                Lists.column(latest.getView().findViewById(R.id.search_product_grid), R.id.title));
    }

    @Test
    public void aCheckedLabelNarrowsTheList() {
        SearchActivity activity = search(null);
        RecyclerView labels = activity.findViewById(R.id.label_list);
        // The labels come from the backend in this order. Each row's name view is a CheckBox,
        // which the next lines use.
        assertEquals(Arrays.asList("kopi", "kuliner"), Lists.column(labels, R.id.name));
        CheckBox kopi = Lists.row(labels, 0).findViewById(R.id.name);
        // Checking a box sends a search narrowed to that label. It is settled before the popular
        // grid is read.
        kopi.setChecked(true);
        Backend.settle(server);
        assertEquals(Collections.singletonList("Kopi Jambi Bubuk"),
                Lists.column(popular(activity).findViewById(R.id.search_product_grid), R.id.title));
    }

    /**
     * Android's search service: the searchable info of an activity that takes ACTION_SEARCH, read
     * from its android.app.searchable meta-data (Robolectric's SearchManager answers null).
     */
    @Implements(SearchManager.class)
    public static class SearchService {
        /**
         * Answers SearchManager.getSearchableInfo for the test. It queries the activities in the
         * component's package that take ACTION_SEARCH and loads each one's android.app.searchable
         * XML. For the activity the component names, it builds the info through the hidden static
         * SearchableInfo.getActivityMetaData, called by reflection.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName name) {
            Context context = RuntimeEnvironment.getApplication();
            PackageManager pm = context.getPackageManager();
            Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(name.getPackageName());
            for (ResolveInfo found : pm.queryIntentActivities(search, PackageManager.GET_META_DATA)) {
                XmlPullParser xml = found.activityInfo.loadXmlMetaData(pm, "android.app.searchable");
                // Both the class name and the XML must be present; an activity whose meta-data
                // does not load is skipped.
                if (found.activityInfo.name.equals(name.getClassName()) && xml != null) {
                    return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                            ClassParameter.from(Context.class, context), ClassParameter.from(XmlPullParser.class, xml),
                            ClassParameter.from(ComponentName.class, name));
                }
            }
            // Null when no activity in the package both takes ACTION_SEARCH and has the searchable
            // XML.
            return null;
        }
    }

    @Test
    @Config(shadows = SearchService.class)
    public void aWordTypedAndSubmittedListsItsMatches() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        Backend.settle(server);
        SearchActivity activity = controller.get();
        // search_src_text is the text field inside the appcompat SearchView.
        TextView field = activity.findViewById(androidx.appcompat.R.id.search_src_text);
        field.setText("nanas");
        // Sending IME_ACTION_SEARCH submits the text the way the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // the search view starts the search on SearchActivity (singleTop: it gets the new intent)
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, started.getAction());
        // The shadow only records started intents, so the test hands the intent back to the same
        // activity through newIntent.
        controller.newIntent(started);
        Backend.settle(server);
        assertEquals(Collections.singletonList("Dodol Nanas"),
                Lists.column(popular(activity).findViewById(R.id.search_product_grid), R.id.title));
    }

    @Test
    public void aSearchSentBeforeTheAppArrivesListsItsMatches() {
        // The app's shared Volley request queue, taken so its dispatching can be paused.
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop(); // the app's definition is slow to come
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(ConstantsExtras.EXTRA_SEARCH_QUERY, "nanas")).setup();
        // The ACTION_SEARCH intent arrives while the queue is stopped, before any earlier request
        // has been answered.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nanas"));
        // search() is then called directly while the queue is still stopped, so any requests it
        // makes are held.
        controller.get().search();
        // Restarting the queue lets the held requests go out. The grid must still end up with the
        // match for "nanas".
        queue.start();
        Backend.settle(server);
        assertEquals(Collections.singletonList("Dodol Nanas"),
                Lists.column(popular(controller.get()).findViewById(R.id.search_product_grid), R.id.title));
    }
}
