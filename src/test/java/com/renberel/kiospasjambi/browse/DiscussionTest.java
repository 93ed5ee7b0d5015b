/*
 * Robolectric tests of an item's discussion screens against a stub backend, with a user signed in
 * before each test. The main test walks the whole path: list the item's questions, open the add
 * screen from the list's button, send, hand the result back to the list so it shows the new
 * question, open the first question's thread from its row, and reply there. Each screen is built
 * from the intent the previous one started, so extras travel as they do in the app, and
 * Backend.settle follows each action. A second test checks that an empty question is neither
 * stored nor closes its screen.
 */
package com.renberel.kiospasjambi.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemDiscussionActivity;
import com.renberel.kiospasjambi.act.item.ItemDiscussionAddActivity;
import com.renberel.kiospasjambi.act.item.ItemDiscussionChildActivity;
import com.renberel.kiospasjambi.act.item.ItemDiscussionChildAddActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.backend.StubServer;

/** An item's discussions: list, ask, open a thread and reply. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    /**
     * Settling after setup lets the screen's first load finish before the caller reads its lists.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    /** Types the text and sends it from an add screen; true when the screen closed with RESULT_OK. */
    private boolean send(Activity add, int sendId, String text) {
        ((EditText) add.findViewById(R.id.comment)).setText(text);
        add.findViewById(sendId).performClick();
        Backend.settle(server);
        // True only when the screen is finishing and set RESULT_OK. A refused send leaves it open
        // and the result false.
        return add.isFinishing() && shadowOf(add).getResultCode() == Activity.RESULT_OK;
    }

    @Test
    public void askAQuestionThenReplyInItsThread() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDiscussionActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, "prod-kopi");
        ItemDiscussionActivity list = start(ItemDiscussionActivity.class, intent);
        ListView questions = list.findViewById(R.id.discussion_list);
        // The seeded item starts with exactly one question.
        assertEquals(Arrays.asList("Apakah tersedia biji utuh?"), Lists.column(questions, R.id.comment));

        // ask
        list.findViewById(R.id.add_discussion_fab).performClick();
        Intent addIntent = shadowOf(list).getNextStartedActivity();
        ItemDiscussionAddActivity add = start(ItemDiscussionAddActivity.class, addIntent);
        assertTrue(send(add, R.id.send_discussion, "Berapa gram isinya?"));
        // The add screen was built on its own, so its RESULT_OK is handed to the list by hand, and
        // settling lets the list load again.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null);
        Backend.settle(server);
        assertEquals(Arrays.asList("Apakah tersedia biji utuh?", "Berapa gram isinya?"),
                Lists.column(list.findViewById(R.id.discussion_list), R.id.comment));

        // open the first question's thread and reply
        questions = list.findViewById(R.id.discussion_list);
        // Row 0 is built through the adapter and its view_discussion button is clicked. That start
        // is recorded on the application rather than on the list activity, so the intent is read
        // from there.
        questions.getAdapter().getView(0, null, questions).findViewById(R.id.view_discussion).performClick();
        Intent threadIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The thread screen receives the first question's id under this extra.
        assertEquals("disc-kopi-1", threadIntent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_DISCSUSSION_VIEW_ID));
        ItemDiscussionChildActivity thread = start(ItemDiscussionChildActivity.class, threadIntent);
        // The thread lists the question first, followed by its existing reply.
        assertEquals(Arrays.asList("Apakah tersedia biji utuh?", "Ada, tanya lewat pesan ya."),
                Lists.column(thread.findViewById(R.id.discussion_child_list), R.id.comment));

        thread.findViewById(R.id.add_discussion_child_fab).performClick();
        Intent replyIntent = shadowOf(thread).getNextStartedActivity();
        ItemDiscussionChildAddActivity reply = start(ItemDiscussionChildAddActivity.class, replyIntent);
        assertTrue(send(reply, R.id.send_discussion_child, "Terima kasih"));
        // The reply row is found by its text. parent_view_uid ties it to the opened thread, and
        // the name comes from the signed-in user.
        JSONObject stored = server.store.find("discussions", "comment", "Terima kasih");
        assertEquals("disc-kopi-1", stored.getString("parent_view_uid"));
        assertEquals("Budi", stored.getString("name"));
    }

    @Test
    public void anEmptyQuestionIsNotSent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemDiscussionAddActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, "prod-kopi");
        ItemDiscussionAddActivity add = start(ItemDiscussionAddActivity.class, intent);
        // The table length taken before sending must be unchanged afterwards, which shows no row
        // was inserted.
        int before = server.store.table("discussions").length();
        assertFalse(send(add, R.id.send_discussion, ""));
        assertFalse(add.isFinishing());
        assertEquals(before, server.store.table("discussions").length());
    }
}
