/*
 * Tests three screens. WebViewActivity loads the URL from its extra, or finishes when that URL is
 * "close". CustomWebViewFragment shows HTML from its arguments with the app's base URL.
 * ImageActivity shows an image in a TouchImageView whose scale is read from its image matrix
 * before and after a double tap. Web content is checked through Robolectric's WebView shadow,
 * which records load calls instead of rendering pages.
 */
package com.renberel.kiospasjambi.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.ImageActivity;
import com.renberel.kiospasjambi.act.main.WebViewActivity;
import com.renberel.kiospasjambi.fragment.main.CustomWebViewFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.widget.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.backend.StubServer;

/** A web page in the app, and a full-screen image that zooms. */
@RunWith(RobolectricTestRunner.class)
public class WebAndImageTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    private WebViewActivity web(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_URL, url);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Runs the work posted on the main looper, so the WebView has already received its load
        // call when the caller checks it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void aWebPageOpensAndClosesOnRequest() {
        String url = ConstantsUrl.BASE_URL + "web_page/berita";
        WebViewActivity activity = web(url);
        WebView view = activity.findViewById(R.id.web_view);
        // The shadow records the last URL passed to the view; nothing is fetched.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // the page asks to close the screen
        assertTrue(web("close").isFinishing());
    }

    @Test
    public void htmlFromTheAppIsShownInTheCustomWebView() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Applies the app theme to the plain host activity before the fragment inflates its layout
        // there.
        host.setTheme(R.style.AppTheme);
        CustomWebViewFragment fragment = new CustomWebViewFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ConstantsTag.TAG_HTML_CODE, "<p>Promo kopi</p>");
        fragment.setArguments(arguments);
        // commitNow adds the fragment synchronously, so its view exists on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // Reads back the fragment's most recent loadDataWithBaseURL call as recorded by the
        // shadow.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) fragment.getView().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
        assertEquals(ConstantsUrl.BASE_URL, page.baseUrl);
        // Only containment is asserted, so any markup the fragment wraps around the HTML is
        // allowed.
        assertTrue(page.data.contains("<p>Promo kopi</p>"));
    }

    @Test
    public void aFullImageZoomsOnDoubleTap() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_URL, ConstantsUrl.URL_ITEM_IMAGE + "kopi-1.jpg");
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        TouchImageView image = activity.findViewById(R.id.image);
        // waitFor must succeed once the drawable is set. Only after that is the fitted scale read
        // as the base for the zoom check.
        assertTrue(Backend.waitFor(() -> image.getDrawable() != null));
        float fitted = scale(image);

        long t = SystemClock.uptimeMillis();
        // Both taps land on the centre of the view.
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        // The second down comes 100 ms after the first up, well inside Android's default
        // double-tap timeout of 300 ms. That makes the pair count as one double tap rather than
        // two single taps.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        // The double tap is expected to exactly double the fitted scale, within 1e-3.
        assertEquals(2 * fitted, scale(image), 1e-3);
    }

    /**
     * getValues fills the nine entries of the 3x3 image matrix. MSCALE_X is the horizontal scale,
     * which is enough since the zoom is expected to be uniform.
     */
    private static float scale(TouchImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
