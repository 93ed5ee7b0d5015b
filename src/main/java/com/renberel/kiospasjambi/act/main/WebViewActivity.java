package com.renberel.kiospasjambi.act.main;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.main.WebViewFragment;

/**
 * Shows a web page in the app, opened from a link notification. The hosted WebViewFragment reads
 * the address from this activity's intent (ConstantsExtras.EXTRA_URL) and finishes the activity
 * when the page asks to close.
 */
public class WebViewActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new WebViewFragment();
    }
}
