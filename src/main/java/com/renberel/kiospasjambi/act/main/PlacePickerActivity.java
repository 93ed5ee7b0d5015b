package com.renberel.kiospasjambi.act.main;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.fragment.main.PlacePickerFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

/**
 * Lets the user pick a place on a map or by name. Callers start it for a result; the hosted
 * PlacePickerFragment sets RESULT_OK with the place's name, latitude and longitude under
 * ConstantsTag.TAG_PLACE_NAME, TAG_PLACE_LAT and TAG_PLACE_LNG and finishes this activity. Leaving
 * with back returns RESULT_CANCELED.
 */
public class PlacePickerActivity extends CustomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager prefManager = new PrefManager(this);

        if (prefManager.getLayoutColorIcon()) {
            setContentView(R.layout.activity_default_black);
        } else {
            setContentView(R.layout.activity_default);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            CustomColor.changeBackgroundColor(this, toolbar);
            CustomColor.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlacePickerFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
