package com.renberel.kiospasjambi.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubs.backend.StubServer;

/** Test helper: opens the cart's screens (an item's cart, the PPOB component) and takes their shared steps. */
public final class Screens {
    private Screens() {
    }

    /** The cart screen of an item of the app's lists (CartServiceActivity, CartPPOBActivity). */
    static <T extends Activity> T openItemCart(StubServer server, Class<T> screen, String listViewId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, listViewId);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, "kiospasjambi");
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    /** Opens the payment types of a cart screen and chooses the balance (their second row). */
    public static void payFromBalance(StubServer server, Activity activity) {
        activity.findViewById(R.id.cart_payment_type_button).performClick();
        Backend.settle(server);
        Views.clickRow(activity.findViewById(R.id.list), 1);
        Backend.settle(server);
    }

    /** Opens the PPOB component and the line at (header, line). */
    static CustomFragmentActivity openPPOBLine(StubServer server, int header, int line) {
        ComponentPPOBFragment component = new ComponentPPOBFragment();
        Bundle args = new Bundle();
        args.putString("component_view_uid", "comp-ppob");
        component.setArguments(args);
        CustomFragmentActivity activity = Backend.host(server, component);
        tapPPOBLine(activity, header, line);
        Backend.settle(server);
        return activity;
    }

    /** Taps the PPOB component's line at (header, line); its screen is opened, its answers not awaited. */
    static void tapPPOBLine(CustomFragmentActivity activity, int header, int line) {
        RecyclerView headers = activity.findViewById(R.id.list_header);
        RecyclerView lines = Views.row(headers, header).findViewById(R.id.list_lines_ppob);
        Views.row(lines, line).performClick();
    }

    /** Opens the PPOB component in a screen the test can stop and start; its lines are not tapped yet. */
    static ActivityController<CustomFragmentActivity> hostPPOB(StubServer server) {
        ComponentPPOBFragment component = new ComponentPPOBFragment();
        Bundle args = new Bundle();
        args.putString("component_view_uid", "comp-ppob");
        component.setArguments(args);
        ActivityController<CustomFragmentActivity> controller = Robolectric.buildActivity(CustomFragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction().add(R.id.container, component).commitNow();
        Backend.settle(server);
        return controller;
    }

    /** Opens the screen just asked for and stops the app before its answer arrives (it goes to the background); then starts it again. */
    static void stopWhileLoading(StubServer server, ActivityController<CustomFragmentActivity> controller) {
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.pause().stop();
        Backend.settle(server);
        controller.start().resume();
        Backend.settle(server);
    }

    /** The view of the screen on top. */
    static View top(CustomFragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (!(fragments.get(i) instanceof DialogFragment) && fragments.get(i).getView() != null) {
                return fragments.get(i).getView();
            }
        }
        return null;
    }

    /** Confirms the payment on the confirm screen (under this view); gives the confirm dialog. */
    static DialogFragment confirm(StubServer server, CustomFragmentActivity activity, View confirmScreen) {
        confirmScreen.findViewById(R.id.button_confirm_payment).performClick();
        Backend.settle(server);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("button_confirm");
    }

    /** Confirms the payment on the confirm screen (under this view) and submits the confirm dialog. */
    static void pay(StubServer server, CustomFragmentActivity activity, View confirmScreen) {
        confirm(server, activity, confirmScreen).getDialog().findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
    }
}
