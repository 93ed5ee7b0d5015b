/*
 * Inflates every layout file found in src/main/res/layout under Robolectric, with the resource id
 * looked up by reflection on R.layout. Each failure is caught and reduced to its deepest cause,
 * and all of them are gathered into one list. The single assertion at the end then names every
 * broken layout at once, rather than stopping at the first.
 */
package com.renberel.kiospasjambi;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The build: aapt's resources load under Robolectric and each of the app's layouts inflates. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        List<String> failed = new ArrayList<>();
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            try {
                // NoSuchFieldException is checked, so the RuntimeException catch does not take it.
                // A layout file without a matching R field fails the whole test through the throws
                // clause.
                int id = R.layout.class.getField(name).getInt(null);
                // a fresh activity each time, as a layout's <fragment> ids may repeat another layout's
                AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
                activity.setTheme(R.style.AppTheme);
                activity.getLayoutInflater().inflate(id, new FrameLayout(activity), false);
            } catch (RuntimeException e) {
                // Walks to the root of the chain, so the message shows the underlying error
                // instead of the wrapping InflateException.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failed.add(name + ": " + cause);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
