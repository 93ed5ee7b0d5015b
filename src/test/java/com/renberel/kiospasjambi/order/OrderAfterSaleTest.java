/*
 * Signs in as the buyer budi on a fresh stub backend, then drives the buyer's order screens by
 * clicking their buttons and checks both the views and the records the stub stores. Most steps run
 * the stub's pending work with Backend.settle after each click. The review steps instead poll with
 * Backend.waitFor until the stored review, its picture or the closing activity shows up. The
 * picture helper reads a stored review's picture field for those polls and for the final file
 * check.
 */
package com.renberel.kiospasjambi.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.order.OrderSubmittedComplainActivity;
import com.renberel.kiospasjambi.cart.Views;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.backend.StubServer;

/**
 * The buyer tracks a sent order, complains about it, and reviews a received one.
 * A sent order takes a review from its Give review; an empty rating is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderAfterSaleTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    /** The file name of a review's picture (image, image2 … by the pager's position), or null. */
    private static String picture(JSONObject review) {
        // Looks at image, then image2 up to image5, and returns the first field that exists, even
        // when its value is empty; a review with only image3 returns that value after two misses.
        // A null review, one not stored yet, skips the loop and returns null, so the waitFor
        // condition stays false.
        for (int i = 1; review != null && i <= 5; i++) {
            String field = i == 1 ? "image" : "image" + i;
            if (review.has(field)) {
                return review.optString(field);
            }
        }
        return null;
    }

    @Test
    public void buyerTracksComplainsAndReviews() throws Exception {
        OrderDetailActivity activity = Orders.buyer(server, "ord-7003");

        // tracking
        activity.findViewById(R.id.order_detail_button_track).performClick();
        Backend.settle(server);
        assertEquals("JNE0123456789", Views.text(activity.findViewById(R.id.waybill_text)));
        assertEquals(2, ((ListView) activity.findViewById(R.id.track_list)).getAdapter().getCount());
        // Pops the tracking screen off the fragment back stack before the complaint button is
        // looked up on the same activity.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Backend.settle(server);

        // a complaint: an empty one is refused, a written one is submitted
        activity.findViewById(R.id.order_detail_button_complain).performClick();
        Backend.settle(server);
        activity.findViewById(R.id.button_give_complain).performClick();
        // No settle runs between the click and this check, so the refusal toast must appear at
        // once on the click.
        assertEquals(activity.getString(R.string.order_give_complain_no_complain), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.give_complain_note)).setText("Kemasan rusak");
        activity.findViewById(R.id.button_give_complain).performClick();
        Backend.settle(server);
        // These checks run after the written complaint only, so they cannot tell whether the empty
        // attempt reached the stub.
        assertEquals(-4, server.store.find("orders", "unique_id", "ord-7003").getInt("order_status"));
        assertNotNull(server.store.find("complaints", "note", "Kemasan rusak"));
        assertEquals(OrderSubmittedComplainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a review with four stars and a picture on the received order
        OrderDetailActivity received = Orders.buyer(server, "ord-7004");
        received.findViewById(R.id.order_detail_button_review).performClick();
        Backend.settle(server);
        LinearLayout stars = received.findViewById(R.id.rating_layout);
        // Children are zero-based, so child 3 is the fourth star, which gives the rating of 4
        // checked below.
        stars.getChildAt(3).performClick();
        ((EditText) received.findViewById(R.id.give_review_note)).setText("Madu asli");

        ViewPager pager = received.findViewById(R.id.image_pager);
        // ViewPager creates its page views while it is measured and laid out, so without these two
        // calls Views.all would find no image to click.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 480);
        Views.all(pager, R.id.image).get(0).performClick();
        // Clicking the first picture slot starts an activity for a result, the crop screen; its
        // intent is captured here and handed back below.
        ShadowActivity.IntentForResult crop = shadowOf(received).getNextStartedActivityForResult();
        File picture = File.createTempFile("review", ".png");
        // Writes a real 8 by 8 PNG so the file the crop result points to holds image data the app
        // can read.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Returns the crop result as the canhub cropper library does, with the picture's file URI
        // in its RESULT_URI extra.
        shadowOf(received).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.canhub.cropper.RESULT_URI", Uri.fromFile(picture)));

        received.findViewById(R.id.button_give_review).performClick();
        // the review, then its picture, which the stub keeps with the order's reviews
        assertTrue(Backend.waitFor(() -> picture(server.store.find("reviews", "order_unique_id", "ord-7004")) != null));
        assertTrue(Backend.waitFor(received::isFinishing));

        // Filtering on the order, rather than find, proves that the picture upload added no second
        // review: exactly one must exist.
        JSONArray reviews = server.store.filter("reviews", r -> "ord-7004".equals(r.optString("order_unique_id")));
        assertEquals(1, reviews.length());
        assertEquals(4, reviews.getJSONObject(0).getInt("rating"));
        assertEquals("Madu asli", reviews.getJSONObject(0).getString("comment"));
        // The stored picture name must resolve to a file the stub kept, not just be set on the
        // review.
        assertNotNull(server.store.file(picture(reviews.getJSONObject(0))));
    }

    @Test
    public void aSentOrderTakesAReview() throws Exception {
        OrderDetailActivity sent = Orders.buyer(server, "ord-7003");
        sent.findViewById(R.id.order_detail_button_review).performClick();
        Backend.settle(server);
        sent.findViewById(R.id.button_give_review).performClick();
        assertEquals(sent.getString(R.string.order_give_review_no_rating), ShadowToast.getTextOfLatestToast());
        ((LinearLayout) sent.findViewById(R.id.rating_layout)).getChildAt(4).performClick();
        sent.findViewById(R.id.button_give_review).performClick();
        assertTrue(Backend.waitFor(sent::isFinishing));
        assertEquals(5, server.store.find("reviews", "order_unique_id", "ord-7003").getInt("rating"));
    }
}
