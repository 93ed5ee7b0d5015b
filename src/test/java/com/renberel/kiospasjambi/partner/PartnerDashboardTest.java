/*
 * Checks the seller's dashboard screens against the stub server's store. The tests cover the sales
 * list and shop switch, changing a product's stock, the sub-menu picker and its rotation, a new
 * partner's first store, the tabs reached from the launcher, the notification sound picker and an
 * offline search. Each test opens a screen through Backend.openFragment or Robolectric, acts on
 * its views, settles the server, and compares what the screen shows or the store holds. Expected
 * counts come from store filters on partner_view_uid, so they follow the fixture data rather than
 * fixed numbers.
 */
package com.renberel.kiospasjambi.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.mylist.MyListCreateActivity;
import com.renberel.kiospasjambi.act.partner.PartnerInfoActivity;
import com.renberel.kiospasjambi.fragment.mylist.MyListFragment;
import com.renberel.kiospasjambi.home.Screen;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.widget.dialog.ChangeStockDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.backend.StubServer;

/** Partner dashboard: sales, shop open/closed, product stock. */
@RunWith(RobolectricTestRunner.class)
public class PartnerDashboardTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Most tests act as the seller whose uid is user-sari; one test switches to a user who has
        // no store.
        Backend.signIn("sari");
    }

    @Test
    public void salesListAndCloseTheShop() throws Exception {
        // The order list must show exactly the orders whose partner_view_uid is the seller's, as
        // counted from the store.
        Activity activity = Backend.openFragment(server, 34);
        RecyclerView orders = activity.findViewById(R.id.order_list);
        assertEquals(server.store.filter("orders", r -> "user-sari".equals(r.optString("partner_view_uid"))).length(),
                orders.getAdapter().getItemCount());
        // total_product shows the count of the seller's items as plain text.
        assertEquals(String.valueOf(server.store.filter("items", r -> "user-sari".equals(r.optString("partner_view_uid"))).length()),
                ((TextView) activity.findViewById(R.id.total_product)).getText().toString());
        // the app allows scanning an order's code (its settings' allow_qr)
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.scan_qr).getVisibility());
        CompoundButton open = activity.findViewById(R.id.partner_order);
        // Checked means the shop is open; clicking it sends the close to the server, which then
        // stores partner_order 0.
        assertTrue(open.isChecked());

        open.performClick();
        Backend.settle(server);
        JSONObject shop = server.store.find("shops", "partner_view_uid", "user-sari");
        assertEquals(0, shop.getInt("partner_order"));
    }

    @Test
    public void changeTheStockOfAProduct() throws Exception {
        AppCompatActivity activity = Backend.openFragment(server, 35);
        RecyclerView products = activity.findViewById(R.id.list_product);
        // At least one product is needed for position 0 to have a view holder.
        assertTrue(products.getAdapter().getItemCount() > 0);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, hence the
        // not-null check.
        RecyclerView.ViewHolder row = products.findViewHolderForAdapterPosition(0);
        assertNotNull(row);
        row.itemView.findViewById(R.id.set_product_button).performClick();
        Backend.settle(server);

        // The stock dialog is found by its tag among the activity's fragments.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_CHANGE_STOCK);
        assertTrue(dialog instanceof ChangeStockDialog);
        // The quantity starts at 20.
        assertEquals("20", ((TextView) dialog.getView().findViewById(R.id.quantity)).getText().toString());
        dialog.getView().findViewById(R.id.minus).performClick();
        dialog.getView().findViewById(R.id.minus).performClick();
        // Two minus taps make 20 - 1 - 1 = 18, and apply sends that value to the server.
        dialog.getView().findViewById(R.id.apply_button).performClick();
        Backend.settle(server);

        // the first product under the first sub-menu is Kopi Jambi
        assertEquals(18, server.store.find("items", "view_uid", "item-kopi-jambi").getInt("max_qty"));
    }

    @Test
    public void theSubMenuPickerListsTheSubMenus() throws Exception {
        // the picker opened and crashed on its rows (list_partner_sub_menu)
        AppCompatActivity activity = Backend.openFragment(server, 35);
        // Tapping the sub-menu row opens the picker tagged sub_menu_dialog.
        activity.findViewById(R.id.sub_menu_layout).performClick();
        Backend.settle(server);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sub_menu_dialog");
        // getChildCount counts laid-out rows, so matching it also shows that every row was built.
        RecyclerView list = picker.getView().findViewById(R.id.list_sub_menu);
        // her sub-menus, then her places (a store made from the dashboard is a place)
        assertEquals(server.store.filter("submenus", r -> "user-sari".equals(r.optString("partner_view_uid"))).length()
                + server.store.filter("items", r -> "user-sari".equals(r.optString("partner_view_uid"))
                        && r.optInt("type") == 4).length(), list.getChildCount());
        // Row 1, the second sub-menu, is checked by its title.
        assertEquals("Oleh-oleh", ((TextView) list.getChildAt(1).findViewById(R.id.title_sub_menu)).getText().toString());
        // the rows under the list show their words; one creates a sub-menu, the other lists all her products
        Screen.tap(picker.getView(), activity.getString(R.string.sub_menu_create_text));
        // The create row opens the chooser tagged select_component.
        Backend.settle(server);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("select_component"));
        Screen.tap(picker.getView(), activity.getString(R.string.partner_info_sub_menu_no_sub_menu_product_title));
        Backend.settle(server);
        // The all-products row sets the tab's title to show every product.
        assertEquals("All products", ((TextView) activity.findViewById(R.id.title_sub_menu)).getText().toString());
    }

    @Test
    public void theSubMenuPickerClosesWhenThePhoneTurns() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomFragmentActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, 35);
        // The controller is kept so that recreate can rebuild the same activity.
        ActivityController<CustomFragmentActivity> controller = Robolectric.buildActivity(CustomFragmentActivity.class, intent).setup();
        Backend.settle(server);
        controller.get().findViewById(R.id.sub_menu_layout).performClick();
        Backend.settle(server);
        // After the rebuild the picker's tag is gone, so the dialog is dismissed rather than
        // restored.
        controller.recreate();
        Backend.settle(server);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("sub_menu_dialog"));
        // the products tab, loaded again, opens it anew
        controller.get().findViewById(R.id.sub_menu_layout).performClick();
        Backend.settle(server);
        RecyclerView list = ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("sub_menu_dialog"))
                .getView().findViewById(R.id.list_sub_menu);
        // The reopened picker has rows, so the tab loaded its data again after the rebuild.
        assertTrue(list.getAdapter().getItemCount() > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the form shows the store's picture
    public void aNewPartnersFirstStoreCounts() throws Exception {
        // This user has no store yet, so the products tab asks for one.
        Backend.signIn("yanti");
        // no store yet: the products tab asks for one, in the form of a place
        CustomFragmentActivity dashboard = Backend.openFragment(server, 35);
        String needStore = dashboard.getString(R.string.partner_info_need_store);
        // Both the toast and the started form come from opening the tab, without any tap.
        assertEquals(needStore, ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(MyListCreateActivity.class.getName(), store.getComponent().getClassName());

        MyListCreateActivity form = Robolectric.buildActivity(MyListCreateActivity.class, store).setup().get();
        Backend.settle(server);
        ((EditText) form.findViewById(R.id.list_name)).setText("Lapak Yanti");
        ((EditText) form.findViewById(R.id.list_description)).setText("Lapak Yanti di Pasar Angso Duo.");
        // where it is and its picture, as the map picker and the cropper answer
        MyListFragment place = (MyListFragment) form.getMyListFormFragment().getSelectedFragment();
        // A real PNG file is written because the form decodes the picture, which the NATIVE
        // graphics mode allows.
        File picture = File.createTempFile("crop", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Slot 0 is selected for the picture before the cropper's result arrives.
        place.setImageIndex(0);
        // The cropper's result is handed straight to the fragment, with the URI under the key it
        // reads.
        place.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("com.canhub.cropper.RESULT_URI", Uri.fromFile(picture)));
        // The place picker's result carries latitude, longitude and name under the tag keys the
        // fragment reads.
        place.onActivityResult(ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN, Activity.RESULT_OK, new Intent()
                .putExtra(ConstantsTag.TAG_PLACE_LAT, -1.6110).putExtra(ConstantsTag.TAG_PLACE_LNG, 103.6125)
                .putExtra(ConstantsTag.TAG_PLACE_NAME, "Pasar Angso Duo, Jambi"));
        shadowOf(form).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertTrue(form.isFinishing());
        // The form's result is passed back by hand, because Robolectric does not deliver results
        // between activities built separately.
        shadowOf(dashboard).receiveResult(store, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Backend.settle(server);
        // The title shows the new store's name once the dashboard has the result.
        assertEquals("Lapak Yanti", ((TextView) dashboard.findViewById(R.id.title_sub_menu)).getText().toString());

        // opened again, the dashboard shows the store and asks for none
        ShadowToast.reset();
        CustomFragmentActivity again = Backend.openFragment(server, 35);
        // No started activity and no toast: the store is found now, so the prompt is not repeated.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Lapak Yanti", ((TextView) again.findViewById(R.id.title_sub_menu)).getText().toString());
    }

    @Test
    public void partnerCallToActionOpensTheSellersTabs() throws Exception {
        // the overlay is allowed; from the launcher's menu (the app's settings: a premium app)
        ShadowSettings.setCanDrawOverlays(true);
        AppViewActivity start = Screen.launchAndTap(server, "Akun Saya", "Toko saya");
        // The last tap starts the partner info screen, and its intent is reused to build that
        // screen.
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(PartnerInfoActivity.class.getName(), intent.getComponent().getClassName());

        PartnerInfoActivity activity = Robolectric.buildActivity(PartnerInfoActivity.class, intent).setup().get();
        Backend.settle(server);
        // sales, products and (the shop gives discounts) discounts; no messages in this app
        TabLayout tabs = activity.findViewById(R.id.partner_info_tab);
        // Three tabs are shown; tab 1 is the products tab, checked by its text.
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.partner_info_tab_product),
                ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_menu_text)).getText().toString());

        // Selecting the tab must move the pager to the same index.
        tabs.getTabAt(1).select();
        Backend.settle(server);
        ViewPager pager = activity.findViewById(R.id.partner_info_pager);
        assertEquals(1, pager.getCurrentItem());
        // Page 1's fragment is reached through the adapter to get at its product list.
        RecyclerView products = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.list_product);
        assertTrue(products.getAdapter().getItemCount() > 0);
    }

    @Test
    public void pickingNoNotificationSoundIsKept() throws Exception {
        // the picker's silent choice answers without a sound address, and the screen crashed on it
        CustomFragmentActivity activity = Backend.openFragment(server, 34);
        // The click starts a picker for a result, and that intent is answered directly below.
        activity.findViewById(R.id.partner_notification).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An empty result intent carries no sound address, which is the silent choice; the done
        // toast shows it was accepted.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(activity.getString(R.string.account_partner_notification_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchingProductsOfflineIsRefusedWithAMessage() throws Exception {
        // opened offline, the sub-menus never came, and a search crashed the products tab
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check find no connection before the tab
        // opens.
        shadowOf(network).setActiveNetworkInfo(null);
        CustomFragmentActivity activity = Backend.openFragment(server, 35);
        ((SearchView) activity.findViewById(R.id.search_product)).setQuery("kopi", true);
        // The search is refused with the no-connection toast.
        assertEquals(activity.getString(R.string.no_connection_error), ShadowToast.getTextOfLatestToast());
    }
}
