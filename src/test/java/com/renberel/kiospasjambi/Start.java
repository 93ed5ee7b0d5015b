/*
 * Starts the stub backend and builds the launcher under Robolectric with native graphics. It walks
 * the decor view depth-first to collect every visible, non-empty text. It then draws the same
 * decor view onto a white bitmap and writes it as a PNG. The texts and the picture's path and size
 * are printed together on standard output.
 */
package com.renberel.kiospasjambi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renberel.kiospasjambi.act.app.AppViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.StubServer;

/**
 * The start (README): starts the stub backend, runs the launcher (AppViewActivity) under
 * Robolectric, prints what the home screen shows and writes a picture of it to
 * {build dir}/start.png. Not one of the tests: run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = Backend.start();
        Activity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        // Lets the launcher's answers reach its views before their texts and pixels are read.
        Backend.settle(server);

        View window = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        shownTexts(window, texts);
        StringBuilder out = new StringBuilder("\n=== " + activity.getClass().getSimpleName() + ", the home screen ===\n");
        for (String text : texts) {
            out.append(text).append('\n');
        }

        // The folder comes from the build.dir system property and falls back to "target" when the
        // property is unset.
        File file = new File(System.getProperty("build.dir", "target"), "start.png");
        // Creates the folder first, so that opening the FileOutputStream does not fail on a fresh
        // checkout.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts fully transparent, so areas the window does not paint come
        // out white instead of transparent.
        canvas.drawColor(Color.WHITE);
        window.draw(canvas);
        try (OutputStream png = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.append("=== picture: ").append(file.getAbsolutePath()).append(" (")
                .append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append(") ===\n");
        System.out.println(out);
    }

    // the texts of the shown TextViews, in layout order
    private static void shownTexts(View view, List<String> texts) {
        // A view that is invisible or gone is skipped together with its whole subtree, even if its
        // children are marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are kept. Adding a view before its children gives the on-screen,
        // layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
