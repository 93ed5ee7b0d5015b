/*
 * Drives the place picker in two ways and checks what it hands back: a name plus latitude and
 * longitude extras in a RESULT_OK intent. On the map, the same button needs two taps: the first
 * reads the place under the marker, and the second returns it once a lookup has named it. From the
 * search field, the picker returns as soon as a row of the filtered list is clicked.
 */
package com.renberel.kiospasjambi.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.PlacePickerActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A place picked on the map goes back to the screen that asked for it, or one found by its name. */
@RunWith(RobolectricTestRunner.class)
public class PlacePickerTest {

    @Test
    public void thePlaceUnderTheMarkerIsReturned() {
        // the map opens on the device's location
        Where.at(-1.5860, 103.6140);
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class).setup().get();
        // Runs the work posted on the main looper, so the map and its start position are in place
        // before the first tap.
        ShadowLooper.idleMainLooper();

        // the first tap reads the place under the marker, the second one returns it
        picker.findViewById(R.id.locationMarkertext).performClick();
        assertEquals(picker.getString(R.string.place_picker_marker_save),
                ((android.widget.Button) picker.findViewById(R.id.locationMarkertext)).getText().toString());
        // After this second tap the screen finishes only once the name lookup answers. So the next
        // check polls isFinishing through waitFor instead of reading it once.
        picker.findViewById(R.id.locationMarkertext).performClick();

        // it goes back once the lookup has named the place
        assertTrue(Backend.waitFor(picker::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Tanjung Pinang, Jambi", result.getStringExtra(ConstantsTag.TAG_PLACE_NAME));
        // Coordinates are compared within 1e-6 because they travel as doubles. They must match the
        // Where.at position the map opened on.
        assertEquals(-1.5860, result.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0), 1e-6);
        assertEquals(103.6140, result.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0), 1e-6);
    }

    @Test
    public void aPlaceFoundByItsNameIsReturned() {
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        ((EditText) picker.findViewById(R.id.places_autocomplete_search_input)).setText("tepian");
        ListView found = picker.findViewById(R.id.places_autocomplete_list);
        // Typing "tepian" is expected to leave exactly one suggestion in the list.
        assertEquals(1, found.getCount());
        shadowOf(found).performItemClick(0);

        // Unlike the map path, finishing is checked at once, because here the list click returns
        // without waiting on a lookup.
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Taman Tepian Batanghari", result.getStringExtra(ConstantsTag.TAG_PLACE_NAME));
        assertEquals(-1.5860, result.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0), 1e-6);
        assertEquals(103.6140, result.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0), 1e-6);
    }
}
