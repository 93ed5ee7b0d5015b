/*
 * Opens the message list as CustomFragmentActivity 22 with budi signed in and reads its row titles
 * through title. Then it long-presses the second row, chooses the first option of the dialog and
 * confirms it. Afterwards the row's content is empty and the stub store marks the messages as
 * hidden for budi.
 */
package com.renberel.kiospasjambi.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.StubServer;

/** The message list (CustomFragmentActivity 22) shows the user's conversations, newest first; one is removed. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

    /**
     * Builds a fresh row view from the adapter at that position and reads its title text; the
     * admin test in ConversationTest uses it too.
     */
    static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void listShowsConversationsNewestFirstAndRemovesOne() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("budi");
        CustomFragmentActivity activity = Backend.openFragment(server, 22);

        ListView list = activity.findViewById(R.id.message_list);
        ListAdapter adapter = list.getAdapter();
        assertNotNull(adapter);
        // hide_driver: Dodi, a driver, stays out of the list
        assertEquals(2, adapter.getCount());
        assertEquals("Kios Pasar Jambi", title(list, 0));
        assertEquals("Sari", title(list, 1));

        // Measuring and laying out the list at 480 by 800 creates its child row views; without
        // this, getChildAt(1) would have no row to long-press.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(1);
        row.performLongClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 picks the first option of the options dialog, which then opens the
        // confirmation.
        options.getListView().performItemClick(null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        assertEquals("", ((TextView) row.findViewById(R.id.content_text)).getText().toString());
        JSONObject first = server.store.find("messages", "view_uid", "msg-1");
        // The hidden entry is recorded as 0:user-budi, and exactly two stored messages end up with
        // a hidden field.
        assertEquals("0:user-budi", first.getJSONArray("hidden").getString(0));
        assertEquals(2, server.store.filter("messages", m -> m.has("hidden")).length());
    }
}
