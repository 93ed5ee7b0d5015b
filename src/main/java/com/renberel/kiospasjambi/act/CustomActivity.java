package com.renberel.kiospasjambi.act;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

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

    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, LocaleHelper.getLanguage(newBase)));
        } else {
            super.attachBaseContext(newBase);
        }
    }
}
