package com.renberel.kiospasjambi.act.main;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.main.PlacePickerFragment;

/**
 * Lets the user pick a place on a map or by name. Callers start it for a result; the hosted
 * PlacePickerFragment sets RESULT_OK with the place's name, latitude and longitude under
 * ConstantsTag.TAG_PLACE_NAME, TAG_PLACE_LAT and TAG_PLACE_LNG and finishes this activity. Leaving
 * with back returns RESULT_CANCELED.
 */
public class PlacePickerActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new PlacePickerFragment();
    }
}
