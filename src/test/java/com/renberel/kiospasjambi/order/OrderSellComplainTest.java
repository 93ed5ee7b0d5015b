/*
 * Covers the seller's complaint about the sent order ord-7003, with sari signed in on a fresh stub
 * server before each test. The first test checks that an empty note is refused with a toast, then
 * that a filled note is stored as a seller complaint and opens the submitted screen. The second
 * attaches two cropped pictures, starts the send, and runs the screen through stop and start while
 * the progress dialog shows. It expects the complaint to finish anyway, with both images stored.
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

import androidx.viewpager.widget.ViewPager;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellSubmittedComplainActivity;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.backend.StubServer;

/** The seller files a complaint about a sent order and sees it submitted. */
@RunWith(RobolectricTestRunner.class)
public class OrderSellComplainTest {
    /**
     * Replaced in every setUp; the complaints table is read from its store.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
    }

    @Test
    public void sellerComplaintIsStoredAndShownSubmitted() throws Exception {
        // Opened through the shared helper, which builds and settles the seller's detail of the
        // order.
        OrderSellDetailActivity activity = Orders.seller(server, "ord-7003");

        activity.findViewById(R.id.order_detail_button_complain).performClick();
        Backend.settle(server);
        activity.findViewById(R.id.button_give_complain).performClick();
        // The first tap has no note, so the toast text must match the no-complaint string
        // resource.
        assertEquals(activity.getString(R.string.order_sell_give_complain_no_complain), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.give_complain_note)).setText("Pembeli tidak bisa dihubungi");
        activity.findViewById(R.id.button_give_complain).performClick();
        Backend.settle(server);

        // Looked up by its note text, so the note has to be unique among the stored complaints.
        JSONObject complaint = server.store.find("complaints", "note", "Pembeli tidak bisa dihubungi");
        assertNotNull(complaint);
        assertEquals("seller", complaint.getString("from"));
        assertEquals("ord-7003", complaint.getString("order_unique_id"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderSellSubmittedComplainActivity.class.getName(), next.getComponent().getClassName());
        // Building the submitted screen from the intent checks that it sets up without error.
        Robolectric.buildActivity(OrderSellSubmittedComplainActivity.class, next).setup();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the pictures are read to be sent
    public void leavingWhileThePicturesUploadStillEndsTheComplaint() throws Exception {
        // stop cancelled only the last upload, so its flag never cleared and the progress dialog stayed
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderSellDetailActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, "ord-7003");
        // The controller is kept, rather than using the shared helper, because the test drives the
        // lifecycle itself later.
        ActivityController<OrderSellDetailActivity> screen = Robolectric.buildActivity(OrderSellDetailActivity.class, intent).setup();
        OrderSellDetailActivity activity = screen.get();
        Backend.settle(server);
        activity.findViewById(R.id.order_detail_button_complain).performClick();
        Backend.settle(server);
        File picture = File.createTempFile("complain", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The pager is given an exact 480 by 480 size and laid out before each click, so its image
        // views exist and are positioned to take the click.
        ViewPager pager = activity.findViewById(R.id.image_pager);
        for (int i = 0; i < 2; i++) {
            pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
            pager.layout(0, 0, 480, 480);
            // The i-th image view gets the i-th picture, and its click starts the cropper for a
            // result.
            Views.all(pager, R.id.image).get(i).performClick();
            ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
            // The same file is returned both times, so the stored images array should have length
            // 2.
            shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                    new Intent().putExtra("com.canhub.cropper.RESULT_URI", Uri.fromFile(picture)));
        }
        ((EditText) activity.findViewById(R.id.give_complain_note)).setText("Alamat tidak ditemukan");
        activity.findViewById(R.id.button_give_complain).performClick();
        // The send has to be under way, shown by the progress dialog, before the screen leaves, so
        // that the stop lands in the middle of the uploads.
        assertTrue(Backend.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));

        // Pause then stop, and later start then resume, following the order Android uses, with the
        // server settled in between.
        screen.pause().stop();
        Backend.settle(server);
        screen.start().resume();
        Backend.settle(server);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(OrderSellSubmittedComplainActivity.class.getName(), next.getComponent().getClassName());
        // Both pictures have to reach the stored complaint, not just the last one.
        assertEquals(2, server.store.find("complaints", "note", "Alamat tidak ditemukan").getJSONArray("images").length());
    }
}
