package com.renberel.kiospasjambi.cart;

import static org.junit.Assert.assertEquals;


import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/**
 * A data plan from the PPOB component: the number's operator's plans are listed
 * with their details, one must be chosen, and the stub prices it on the confirm screen (paying is
 * shared with the credit screen, PayPPOBTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PayPPOBDataPlanTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    @Test
    public void dataPlanIsChosenAndPriced() throws Exception {
        CustomFragmentActivity activity = Screens.openPPOBLine(server, 0, 1);

        // budi's number: the one Telkomsel plan
        RecyclerView plans = activity.findViewById(R.id.list_data_plan);
        assertEquals(1, plans.getAdapter().getItemCount());
        Views.row(plans, 0).findViewById(R.id.detail_list).performClick();
        Backend.settle(server);
        DialogFragment detail = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_DETAIL_DATA_PLAN);
        assertEquals("1 GB for 30 days", Views.text(detail.getDialog().findViewById(R.id.description)));
        detail.dismiss();

        // no plan chosen yet
        activity.findViewById(R.id.button_submit).performClick();
        assertEquals(activity.getString(R.string.component_ppob_data_plan_warning), ShadowToast.getTextOfLatestToast());

        Views.clickRow(plans, 0);
        activity.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        assertEquals("Data Telkomsel 1 GB", Views.text(activity.findViewById(R.id.product_name)));
        // 14,000 + 1,000 markup + 1,500 fee
        assertEquals("Rp " + Views.money(16500), Views.text(activity.findViewById(R.id.total_price)));
    }

    @Test
    public void anotherNumbersPlansAreChosenAnew() throws Exception {
        CustomFragmentActivity activity = Screens.openPPOBLine(server, 0, 1);
        Views.clickRow(activity.findViewById(R.id.list_data_plan), 0);

        // an Indosat number: its own plans (none) are listed, and the Telkomsel plan is no longer chosen
        ((EditText) activity.findViewById(R.id.code)).setText("085512345678");
        Backend.settle(server);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.list_data_plan)).getAdapter().getItemCount());
        activity.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        assertEquals(activity.getString(R.string.component_ppob_data_plan_warning), ShadowToast.getTextOfLatestToast());
    }
}
