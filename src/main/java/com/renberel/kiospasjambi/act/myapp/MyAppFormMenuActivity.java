/*
 * Hosts a fragment container under a themed toolbar. onCreate picks a dark or light layout from a
 * stored preference, recolours the toolbar, and adds a MyAppFormMenuFragment only on first
 * creation. The activity also holds a report fragment and an order fragment that other code
 * registers through the setters and reads back through the getters.
 */
package com.renberel.kiospasjambi.act.myapp;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormMenuFragment;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormOrderFragment;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormReportFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

public class MyAppFormMenuActivity extends CustomActivity {
    /**
     * This activity never assigns this field itself, so it stays null until setMainFragment is
     * called.
     */
    private MyAppFormReportFragment mainFragment;
    private MyAppFormOrderFragment orderFragment;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow arrives as android.R.id.home and goes through the same back
        // handling as the device back button. Other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout content
        PrefManager prefManager = new PrefManager(this);
        if (prefManager.getLayoutColorIcon()) {
            setContentView(R.layout.activity_default_black);
        } else {
            setContentView(R.layout.activity_default);
        }

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clearing the title leaves the toolbar_title TextView, recoloured below, as the
            // visible heading.
            setTitle(null);
            CustomColor.changeBackgroundColor(this, toolbar);
            CustomColor.changeTextColorFont(this, toolbar.findViewById(R.id.toolbar_title));
        }

        // A non-null bundle means the fragment manager is restoring the earlier fragments. Adding
        // again here would stack a second menu fragment in the container.
        if (savedInstanceState == null) {
            MyAppFormMenuFragment fragment = new MyAppFormMenuFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    public MyAppFormReportFragment getMainFragment() {
        return mainFragment;
    }

    public MyAppFormOrderFragment getOrderFragment() {
        return orderFragment;
    }

    public void setMainFragment(MyAppFormReportFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    public void setOrderFragment(MyAppFormOrderFragment orderFragment) {
        this.orderFragment = orderFragment;
    }
}
