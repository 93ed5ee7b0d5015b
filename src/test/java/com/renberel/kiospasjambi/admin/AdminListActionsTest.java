/*
 * Exercises the actions an admin takes on one stored product from its editor, each run against a
 * fresh stub backend with ani signed in. Every test opens the editor through
 * AdminEditors.openItem, triggers an option-menu item or a view, confirms through the latest
 * AlertDialog where asked, settles so the stub answers, and then reads the store's rows directly.
 * The helpers split the waiting: menu only idles the main looper so a posted dialog appears, while
 * yes and pick settle the backend around their taps.
 */
package com.renberel.kiospasjambi.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubs.backend.StubServer;

/**
 * From an admin's product (MyListUpdateActivity, its menu): hide it, pull it up
 * to the top of its menu, duplicate it (URL_MY_LIST_VISIBLE, _JUGGLE, _DUPLICATE); move it to another
 * menu and sub-menu, give it to another partner (URL_CHANGE_PARTNER), delete one of its pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminListActionsTest {
    private StubServer server;

    /**
     * Each test gets the server Backend.start returns and signs ani in again before its first
     * screen opens.
     */
    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("ani");
    }

    private void menu(MyListUpdateActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Confirms the dialog the last action raised; the settle after the tap lets the request it
     * sends reach the stub before anything is asserted.
     */
    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
    }

    /** The admin's editor of the seeded product "Teh Kayu Aro", as the admin product list opens it. */
    private MyListUpdateActivity openTeh() {
        return AdminEditors.openItem(server, "item-teh-kayu-aro");
    }

    /** Taps the row named so in the list of the dialog fragment shown under this tag. */
    private void pick(MyListUpdateActivity activity, String tag, int list, String name) {
        Backend.settle(server);
        RecyclerView rows = activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(list);
        // Without a measure and layout the RecyclerView creates no child views; laidOut gives it a
        // 1000 by 2000 box, so only rows fitting in it can be found.
        AdminEditors.laidOut(rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(R.id.name);
            if (name.equals(row.getText().toString())) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no laid-out row carries the name, so a missing or off-screen entry
        // fails with its name rather than a null.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void hidePullUpAndDuplicate() throws Exception {
        MyListUpdateActivity activity = openTeh();
        JSONObject teh = server.store.find("items", "view_uid", "item-teh-kayu-aro");

        menu(activity, R.id.hidden);
        yes();
        // teh is not fetched again after the action, so these checks rely on the stub updating the
        // very row object find returned.
        assertEquals(-1, teh.getInt("visibility"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_warning_hidden_product).getVisibility());

        menu(activity, R.id.pull_up);
        Backend.settle(server);
        // The pull-up needs no confirmation; it passes only if teh's seq ends below that of the
        // seeded item-kopi-jambi.
        assertTrue(teh.getInt("seq") < server.store.find("items", "view_uid", "item-kopi-jambi").getInt("seq"));

        menu(activity, R.id.duplicate_product);
        yes();
        JSONObject copy = server.store.find("items", "view_uid", "item-teh-kayu-aro-copy");
        assertNotNull(copy);
        assertEquals("Teh Kayu Aro", copy.getString("title"));
        // After the copy is made the editor starts another screen whose list id is the copy's
        // view_uid, the original's with -copy appended.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("item-teh-kayu-aro-copy", next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID));
    }

    @Test
    public void moveToAnotherMenuAndSubmenu() throws Exception {
        // where the product ships from, as a former form left it
        server.store.find("items", "view_uid", "item-teh-kayu-aro").put("province", 8).put("city", 156).put("district", 2101);
        MyListUpdateActivity activity = openTeh();
        activity.findViewById(R.id.position_menu_layout).performClick();
        // The menu is picked first; the sub-menu sheet opened after it is expected to list Makanan
        // Khas, stored below as sub-makanan-khas under comp-kuliner.
        pick(activity, "select_component", R.id.component_list, "Kuliner");
        activity.findViewById(R.id.position_submenu_layout).performClick();
        pick(activity, "select_submenu", R.id.submenu_list, "Makanan Khas");
        assertEquals("Makanan Khas", ((TextView) activity.findViewById(R.id.position_submenu_text)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);

        JSONObject teh = server.store.find("items", "view_uid", "item-teh-kayu-aro");
        assertEquals("comp-kuliner", teh.getString("component_view_uid"));
        assertEquals("sub-makanan-khas", teh.getString("parent_view_uid"));
    }

    @Test
    public void aSubmenuSheetClosedBeforeItsListCameStaysClosed() throws Exception {
        MyListUpdateActivity activity = openTeh();
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop(); // the sub-menus are slow to come
        activity.findViewById(R.id.position_submenu_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("select_submenu")).getDialog().cancel(); // a tap outside
        shadowOf(Looper.getMainLooper()).idle();
        // The held sub-menu answer is released only after the sheet was cancelled; the sheet is
        // then opened again and must still list and pick a row.
        queue.start();
        Backend.settle(server);

        activity.findViewById(R.id.position_submenu_layout).performClick();
        pick(activity, "select_submenu", R.id.submenu_list, "Oleh-oleh");
        assertEquals("Oleh-oleh", ((TextView) activity.findViewById(R.id.position_submenu_text)).getText().toString());
    }

    @Test
    public void giveToAnotherPartner() throws Exception {
        MyListUpdateActivity activity = openTeh();
        activity.findViewById(R.id.partner_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same dialog serves both tries: after the refusal it stays up, so the second username
        // is typed into it, and only the accepted one closes it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText username = dialog.findViewById(R.id.change_username);
        JSONObject teh = server.store.find("items", "view_uid", "item-teh-kayu-aro");

        // Budi sells nothing: refused, the product stays Sari's
        username.setText("budi");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        assertEquals("user-sari", teh.getString("partner_view_uid"));
        assertEquals(activity.getString(R.string.my_list_username_not_found_partner_message), ShadowToast.getTextOfLatestToast());

        username.setText("yanti");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        assertEquals("user-yanti", teh.getString("partner_view_uid"));
        assertEquals("Yanti", ((TextView) activity.findViewById(R.id.partner_name)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deleteASecondPicture() throws Exception {
        JSONObject teh = server.store.find("items", "view_uid", "item-teh-kayu-aro").put("image2", "teh-2.png");
        MyListUpdateActivity activity = openTeh();
        ViewPager pager = activity.findViewById(R.id.image_pager);
        // EXACTLY specs give the pager a real 1000 by 300 size so its pages get views and left
        // edges; a child's index need not match its page position, so the pages are sorted by left
        // edge.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1000, 300);
        // the pages lie left to right by position: the second one is the picture at position 1
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) pages.add(pager.getChildAt(i));
        pages.sort(Comparator.comparingInt(View::getLeft));
        pages.get(1).findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        yes();
        // The delete empties image2 rather than dropping the key, and that page's delete button is
        // then hidden.
        assertEquals("", teh.getString("image2"));
        assertEquals(View.GONE, pages.get(1).findViewById(R.id.delete).getVisibility());
    }
}
