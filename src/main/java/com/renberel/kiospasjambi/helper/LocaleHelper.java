package com.renberel.kiospasjambi.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Reads the language kept in PrefManager and applies a language to a context's resources.
 */
public class LocaleHelper {

    /** The language the user chose, as kept by PrefManager. */
    public static String getLanguage(Context context) {
        return new PrefManager(context).getLanguage();
    }

    /**
     * Makes the language the default locale and switches the context's resources to it.
     */
    public static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
