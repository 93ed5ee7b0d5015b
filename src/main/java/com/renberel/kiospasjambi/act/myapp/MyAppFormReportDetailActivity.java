package com.renberel.kiospasjambi.act.myapp;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormReportDetailFragment;

/**
 * One answer to one of the app's forms; MyAppFormReportDetailFragment reads EXTRA_SELECTED_FORM_ID and EXTRA_SELECTED_FORM_REPORT_ID from the intent
 */
public class MyAppFormReportDetailActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new MyAppFormReportDetailFragment();
    }
}
