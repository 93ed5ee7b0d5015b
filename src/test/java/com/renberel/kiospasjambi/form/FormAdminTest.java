/*
 * Drives the admin's form screens against a stub server that Backend starts and signs in to, and
 * reads the results from the real views. Steps that go to the stub are followed by Backend.settle
 * before the screen is read. Robolectric does not launch a screen that a click starts, so the test
 * takes the started intent from the shadow and builds that activity itself. row lays a
 * RecyclerView out so its rows exist, and child finds a fragment nested inside the menu's top
 * fragments.
 */
package com.renberel.kiospasjambi.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.myapp.MyAppFormMenuActivity;
import com.renberel.kiospasjambi.act.myapp.MyAppFormReportDetailActivity;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormFragment;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormOrderFragment;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormReportFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.StubServer;

/**
 * The admin's forms (MyAppFormFragment, hosted in the app's fragment activity),
 * one form's menu (MyAppFormMenuActivity: its report with the name filter, its orders) and one
 * answer's detail (MyAppFormReportDetailActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class FormAdminTest {

    /**
     * Gives the list a fixed 480 by 1600 pixel size and lays it out, because a RecyclerView
     * creates no row views until it is laid out. getChildAt then indexes the laid-out rows, which
     * start at adapter position 0 after a fresh layout from the top. It returns null for a
     * position beyond the rows that fit.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    /**
     * Looks one level down only: it asks each fragment of the activity's own manager for its child
     * fragments and returns the first child of the asked type, or null when there is none. The
     * isInstance test backs the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T child(MyAppFormMenuActivity activity, Class<T> type) {
        for (Fragment top : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment f : top.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    return (T) f;
                }
            }
        }
        return null;
    }

    @Test
    public void formsReportFilterOrdersAndDetail() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("ani");
        CustomFragmentActivity host = Backend.host(server, new MyAppFormFragment());

        RecyclerView forms = host.findViewById(R.id.recycler_list);
        assertEquals(2, forms.getAdapter().getItemCount());
        View first = row(forms, 0);
        assertEquals("Seller survey", ((TextView) first.findViewById(R.id.name)).getText().toString());
        // Clicking the form row only records the start of MyAppFormMenuActivity, and the intent is
        // read back so that its extras reach the menu built next.
        first.performClick();
        Intent menuIntent = shadowOf(host).getNextStartedActivity();
        assertEquals(MyAppFormMenuActivity.class.getName(), menuIntent.getComponent().getClassName());

        // setup runs the menu through create, start and resume, and the settle after it lets the
        // report and order fragments receive their data before they are looked up.
        MyAppFormMenuActivity menu = Robolectric.buildActivity(MyAppFormMenuActivity.class, menuIntent).setup().get();
        Backend.settle(server);
        MyAppFormReportFragment report = child(menu, MyAppFormReportFragment.class);
        assertNotNull(report);
        RecyclerView answers = report.getView().findViewById(R.id.list);
        assertEquals(2, answers.getAdapter().getItemCount());
        assertEquals("Budi", ((TextView) row(answers, 0).findViewById(R.id.name)).getText().toString());

        ((SearchView) report.getView().findViewById(R.id.search_form)).setQuery("sar", true);
        assertEquals(1, answers.getAdapter().getItemCount());
        // The row is read after filtering, so position 0 is now Sari's row.
        View sari = row(answers, 0);
        assertEquals("Sari", ((TextView) sari.findViewById(R.id.name)).getText().toString());

        // no answer of this form came with an order
        MyAppFormOrderFragment orders = child(menu, MyAppFormOrderFragment.class);
        // The orders list keeps a null adapter, not an empty one, when the form has no orders.
        assertNull(((RecyclerView) orders.getView().findViewById(R.id.list)).getAdapter());

        // The report button on Sari's row, not the row itself, starts the answer's detail.
        sari.findViewById(R.id.report).performClick();
        Intent detailIntent = shadowOf(menu).getNextStartedActivity();
        assertEquals(MyAppFormReportDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        MyAppFormReportDetailActivity detail = Robolectric.buildActivity(MyAppFormReportDetailActivity.class, detailIntent).setup().get();
        Backend.settle(server);
        LinearLayout lines = detail.findViewById(R.id.line_layout);
        // The detail lays out all 12 of the form's lines, and the first of them holds the answer's
        // name.
        assertEquals(12, lines.getChildCount());
        assertEquals("Sari", ((TextView) lines.getChildAt(0).findViewById(R.id.edit_text)).getText().toString());
    }

    /** The forms, a form's answers and its orders, left before they arrived, are loaded on return. */
    @Test
    public void screensLeftWhileLoadingLoadOnReturn() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("ani");
        // The form id travels only on the host's intent, since the answers and orders fragments
        // added below get no arguments of their own.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomFragmentActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, "form-1");
        ActivityController<CustomFragmentActivity> screen = Robolectric.buildActivity(CustomFragmentActivity.class, intent).setup();
        Fragment forms = new MyAppFormFragment(), answers = new MyAppFormReportFragment(), orders = new MyAppFormOrderFragment();
        // commitNow adds all three fragments to one container at once, so each has its view before
        // the screen is paused.
        screen.get().getSupportFragmentManager().beginTransaction().add(R.id.container, forms)
                .add(R.id.container, answers).add(R.id.container, orders).commitNow();
        // The screen is stopped before the stub's replies are settled, so the replies arrive while
        // the fragments are not started, and afterwards the forms list still has no adapter.
        screen.pause().stop();
        Backend.settle(server);
        assertNull(((RecyclerView) forms.getView().findViewById(R.id.recycler_list)).getAdapter());

        // Only after restart, resume and another settle are the forms (2), the answers (2) and the
        // orders' title filled.
        screen.restart().resume();
        Backend.settle(server);
        assertEquals(2, ((RecyclerView) forms.getView().findViewById(R.id.recycler_list)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) answers.getView().findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals("Seller survey", ((TextView) orders.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aUserWhoIsNotAnAdminGetsNoForms() throws Exception {
        StubServer server = Backend.start();
        // "budi" is signed in here instead of "ani", and the forms list is then left with no
        // adapter at all.
        Backend.signIn("budi");
        CustomFragmentActivity host = Backend.host(server, new MyAppFormFragment());
        RecyclerView forms = host.findViewById(R.id.recycler_list);
        assertNull(forms.getAdapter());
    }
}
