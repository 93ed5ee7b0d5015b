/*
 * Checks, against a stub backend with a seller signed in, that the update form can move an
 * existing item first to another sub-menu and then to another menu, and that each save is written
 * to the stub's store. One helper opens a chooser dialog from a form header, binds the chooser's
 * rows one at a time until one shows the wanted name, and taps it. Another helper reads a header's
 * text. The test saves twice and reopens the form in between, so the second half starts from what
 * the first save stored.
 */
package com.renberel.kiospasjambi.mylist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StubServer;

/** Where a seller's item is listed: its menu (component) and sub-menu. */
@RunWith(RobolectricTestRunner.class)
public class MyListPositionTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
    }

    /** Opens a chooser from the form header and taps the row with this name. */
    private void choose(MyListUpdateActivity activity, int layout, String tag, int list, String name) {
        activity.findViewById(layout).performClick();
        Backend.settle(server);
        // The dialog is found by the tag the activity shows it under. A wrong tag yields null, and
        // the next line then throws instead of failing with a message.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        RecyclerView rows = dialog.getView().findViewById(list);
        RecyclerView.Adapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is created and bound straight from the adapter rather than read from the
            // RecyclerView's children, so rows that were never laid out are still reached.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView text = holder.itemView.findViewById(R.id.name);
            if (name.equals(text.getText().toString())) {
                text.performClick();
                Backend.settle(server);
                return;
            }
        }
        // Reached only when no bound row's name equals the wanted one, so the failure names the
        // missing entry.
        throw new AssertionError(name + " not offered");
    }

    private String text(MyListUpdateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void moveAnItemToAnotherSubMenuThenMenu() throws Exception {
        MyListUpdateActivity activity = Forms.openUpdate(server, "item-kopi-jambi");
        assertEquals("Produk", text(activity, R.id.position_menu_text));
        choose(activity, R.id.position_submenu_layout, "select_submenu", R.id.submenu_list, "Oleh-oleh");
        assertEquals("Oleh-oleh", text(activity, R.id.position_submenu_text));
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);
        // This object is not looked up again after the second save; the last two checks read this
        // same object.
        JSONObject row = server.store.find("items", "view_uid", "item-kopi-jambi");
        assertEquals("sub-oleh-oleh", row.getString("parent_view_uid"));

        // The first activity was saved, so a fresh form is opened; its sub-menu header must show
        // the value the store now holds.
        activity = Forms.openUpdate(server, "item-kopi-jambi");
        assertEquals("Oleh-oleh", text(activity, R.id.position_submenu_text));
        choose(activity, R.id.position_menu_layout, "select_component", R.id.component_list, "Kuliner");
        assertEquals("Kuliner", text(activity, R.id.position_menu_text));
        // the new menu's first sub-menu comes with it
        assertEquals("Makanan Khas", text(activity, R.id.position_submenu_text));
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals("comp-kuliner", row.getString("component_view_uid"));
        assertEquals("sub-makanan-khas", row.getString("parent_view_uid"));
    }
}
