/*
 * Opens ItemReviewActivity for an item id, settles the backend, then reads the review screen.
 * Review rows and their nested image lists are built through Lists.row, which asks each adapter to
 * create and bind a holder. That way the checks see bound views without the list laying them out.
 * The image click's started activity is read from the application's shadow.
 */
package com.renberel.kiospasjambi.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemReviewActivity;
import com.renberel.kiospasjambi.act.main.ImageActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.backend.StubServer;

/** An item's reviews with their images. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /**
     * The item id goes in as the selected list view id extra. Settling afterwards makes sure the
     * reviews have arrived before any check.
     */
    private ItemReviewActivity open(String viewUid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemReviewActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, viewUid);
        ItemReviewActivity activity = Robolectric.buildActivity(ItemReviewActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    @Test
    public void reviewsAreListedWithTheirImages() {
        ItemReviewActivity activity = open("prod-kopi");
        // The count text is built from the same format string with 2, the number of reviews this
        // item has.
        assertEquals(activity.getString(R.string.item_view_review_count, 2),
                ((android.widget.TextView) activity.findViewById(R.id.review_text)).getText().toString());
        RecyclerView reviews = activity.findViewById(R.id.review_list);
        assertEquals(Arrays.asList("Wangi dan pas pahitnya.", "Pengiriman cepat."), Lists.column(reviews, R.id.comment));

        View first = Lists.row(reviews, 0);
        // Each review row holds its own RecyclerView of images, bound to that review's pictures.
        // The first review has two images.
        RecyclerView images = first.findViewById(R.id.review_images_pager);
        assertEquals(View.VISIBLE, images.getVisibility());
        assertEquals(2, images.getAdapter().getItemCount());
        // A review without images hides its pager with GONE rather than showing an empty one.
        assertEquals(View.GONE, Lists.row(reviews, 1).findViewById(R.id.review_images_pager).getVisibility());

        // a review's image opens full screen
        Lists.row(images, 0).findViewById(R.id.image).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), next.getComponent().getClassName());
        // The expected URL is the item image base followed by the review image's file name.
        assertEquals(ConstantsUrl.URL_ITEM_IMAGE + "review-kopi-1.jpg", next.getStringExtra(ConstantsExtras.EXTRA_URL));
    }

    @Test
    public void anItemWithoutReviewsSaysSo() {
        // isShown below is true only if the message and every ancestor are visible. The scroll
        // holding the reviews must itself be GONE.
        ItemReviewActivity activity = open("prod-dodol");
        // on the screen, not inside the hidden list of reviews
        assertTrue(activity.findViewById(R.id.no_review_text).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.review_scroll).getVisibility());
    }
}
