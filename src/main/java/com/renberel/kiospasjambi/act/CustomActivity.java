package com.renberel.kiospasjambi.act;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renberel.kiospasjambi.helper.LocaleHelper;
import com.renberel.kiospasjambi.helper.MyContextWrapper;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

/**
 * Base activity that applies the saved locale and status bar color
 */
public class CustomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefManager prefManager = new PrefManager(this);

        // set locale
        LocaleHelper.setLocale(this, prefManager.getLanguage());

        FunctionsGlobal.setStatusColorBar(this, this, prefManager);
    }

    /**
     * Removes the fragments that the fragment manager restored, before their views are built, for
     * a recreated screen that adds its own fragments again.
     */
    protected void removeRestoredFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) transaction.remove(fragment);
        transaction.commitNow();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, LocaleHelper.getLanguage(newBase)));
        } else {
            super.attachBaseContext(newBase);
        }
    }
}
