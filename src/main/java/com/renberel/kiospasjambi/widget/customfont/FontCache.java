/*
 * Loads each Typeface from the app's assets once per file name and keeps it in a process-wide
 * Hashtable, so later calls with the same name share one instance.
 */
package com.renberel.kiospasjambi.widget.customfont;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface get(String name, Context context) {
        Typeface tf = fontCache.get(name);
        if(tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), name);
            }
            catch (Exception e) {
                // A failed load is not stored, so every later request for that name tries the
                // asset again and returns null again.
                return null;
            }
            fontCache.put(name, tf);
        }
        return tf;
    }
}
