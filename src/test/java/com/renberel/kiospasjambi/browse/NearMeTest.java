/*
 * Checks the near-me screen. Each test starts the backend and may first place the device with
 * Where.at. It then opens NearMeActivity with an optional label and settles the backend before
 * reading titles from the grid. The asserted lists are the expected distance order from that
 * point. A label keeps only the items that carry it.
 */
package com.renberel.kiospasjambi.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.NearMeActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.backend.StubServer;

/** Items near the device, nearest first. */
@RunWith(RobolectricTestRunner.class)
public class NearMeTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /**
     * The label extra is put even when it is null. After setup the backend is settled, so the grid
     * already holds the answered items when the caller reads it.
     */
    private NearMeActivity open(String label) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearMeActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SEARCH_LABEL, label);
        NearMeActivity activity = Robolectric.buildActivity(NearMeActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    @Test
    public void itemsAreSortedByDistanceFromTheDevice() {
        // next to Candi Muaro Jambi
        Where.at(-1.48, 103.66);
        // With a null label, all four items are expected, nearest first from this point.
        NearMeActivity activity = open(null);
        assertEquals(Arrays.asList("Candi Muaro Jambi", "Taman Tepian Batanghari", "Kain Batik Jambi", "Cuci Motor"),
                Lists.column(activity.findViewById(R.id.search_product_grid), R.id.title));

        // in the city, by the Angso Duo market, with only the "wisata" label
        Where.at(-1.6101, 103.6131);
        activity = open("wisata");
        assertEquals(Arrays.asList("Taman Tepian Batanghari", "Candi Muaro Jambi"),
                Lists.column(activity.findViewById(R.id.search_product_grid), R.id.title));
    }

    @Test
    public void withoutTheLocationPermissionNothingIsAsked() {
        // No Where.at call comes before this open. The screen is expected to show the
        // location-permission toast and to leave the grid with no adapter at all.
        NearMeActivity activity = open(null);
        assertEquals(activity.getString(R.string.permission_location_error), ShadowToast.getTextOfLatestToast());
        assertNull(((RecyclerView) activity.findViewById(R.id.search_product_grid)).getAdapter());
    }
}
