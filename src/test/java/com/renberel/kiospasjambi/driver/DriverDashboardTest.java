package com.renberel.kiospasjambi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import stubs.backend.StubServer;

/**
 * The driver dashboard (CustomFragmentActivity 30): go active at the position
 * that the test sets, the heat map of open orders, the driver's active order opened in driver
 * mode; then the orders waiting near that position (31), one of which he takes from its detail,
 * and the history (32).
 */
@RunWith(RobolectricTestRunner.class)
public class DriverDashboardTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        DriverDevice.placeAt(-1.615, 103.605);
        Backend.signIn("dodi");
    }

    private static GoogleMap map(MapView view) {
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static String orderNo(RecyclerView list, int position) {
        return Views.text(Views.row(list, position).findViewById(R.id.title_text));
    }

    @Test
    public void aSuspendedDriverStaysInactive() throws Exception {
        server.store.find("users", "id", 3).put("suspend_flag", 1).put("suspend_date", "2026-12-31").put("suspend_reason", "Late");
        DriverDevice.goActive(server, false);

        assertEquals(0, server.store.find("drivers", "user_id", 3).getInt("driver_order"));
        // the dashboard's own dialog for a suspended account, with the backend's message
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Akun ditangguhkan sampai 2026-12-31: Late", message.getText().toString());
    }

    @Test
    public void theActiveSheetClosesOnARecreation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomFragmentActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, 30);
        ActivityController<CustomFragmentActivity> controller = Robolectric.buildActivity(CustomFragmentActivity.class, intent).setup();
        Backend.settle(server);
        controller.get().findViewById(R.id.active_service_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DriverDevice.activeOrderSheet(controller.get()); // and the sheet of his order in progress (901)
        controller.recreate(); // the phone turns with the sheets open
        Backend.settle(server);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog_active_service"));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog_active_order"));
        assertEquals(1, DriverDevice.activeOrderSheet(controller.get()).getChildCount()); // it opens again

        controller.get().findViewById(R.id.active_service_layout).performClick(); // the driver opens it again
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog_active_service")).getDialog();
        assertEquals("Honda Beat (BH 1234 AB)", Views.text(sheet.findViewById(R.id.driver_model)));
    }

    @Test
    public void noNotificationSoundCanBePicked() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        ShadowSettings.setCanDrawOverlays(true);
        CustomFragmentActivity dashboard = Backend.openFragment(server, 30);
        dashboard.findViewById(R.id.active_service_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView sound = ((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("dialog_active_service"))
                .getDialog().findViewById(R.id.driver_notification_text);
        sound.performClick();
        Intent picker = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // the picker's "None": no sound picked
        shadowOf(dashboard).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", sound.getText().toString());
        assertNull(new PrefManager(dashboard).getDriverNotificationUri());
    }

    @Test
    public void goActiveThenSeeWaitingAndHistory() throws Exception {
        CustomFragmentActivity dashboard = DriverDevice.goActive(server, false);

        JSONObject driver = server.store.find("drivers", "user_id", 3);
        assertEquals(1, driver.getInt("driver_order"));
        assertEquals("-1.615", driver.getString("driver_lat"));
        // the heat map of the open orders
        GoogleMap map = map(dashboard.findViewById(R.id.map_view));
        assertEquals(1, map.getTileOverlays().size());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.warning_heatmap_message).getVisibility());
        // the app allows scanning an order's code (its settings' allow_qr)
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.scan_qr).getVisibility());
        // the operator shows points: the driver's own, and the accepted drivers' in the card's list
        assertEquals("120", ((TextView) dashboard.findViewById(R.id.point)).getText().toString());
        View points = Views.row(dashboard.findViewById(R.id.list_point_driver), 0);
        assertEquals("Dodi", Views.text(points.findViewById(R.id.name_driver)));
        assertEquals("120", Views.text(points.findViewById(R.id.point_driver)));

        // the driver's own active order (given by a driver search): counted, listed in the sheet,
        // opened in driver mode with the driver's actions on it
        assertEquals(dashboard.getString(R.string.fragment_driver_info_dashboard_order_label, 1),
                ((TextView) dashboard.findViewById(R.id.order_label)).getText().toString());
        LinearLayout rows = DriverDevice.activeOrderSheet(dashboard);
        assertEquals(1, rows.getChildCount());
        assertEquals("JJ261218901", ((TextView) rows.getChildAt(0).findViewById(R.id.order_id)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.order_layout).performClick();
        Intent detail = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra(ConstantsExtras.EXTRA_DRIVER_FLAG, 0));
        assertEquals("ORD-DRV-901", detail.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));
        DriverDevice.serveLocationService();
        OrderDetailActivity order = Robolectric.buildActivity(OrderDetailActivity.class, detail).setup().get();
        Backend.settle(server);
        assertEquals(View.VISIBLE, order.findViewById(R.id.order_detail_button_adjust).getVisibility());
        assertEquals(View.VISIBLE, order.findViewById(R.id.order_detail_button_driver_cancel).getVisibility());

        // waiting near the driver: 902 (800 m away), not 903 (in Palembang)
        CustomFragmentActivity waitingScreen = Backend.openFragment(server, 31);
        RecyclerView waiting = waitingScreen.findViewById(R.id.order_list);
        assertEquals(1, waiting.getAdapter().getItemCount());
        assertEquals("JJ261218902", orderNo(waiting, 0));
        // its DETAIL, in the app's colour, stands on the page, not on a filled button
        View detailButton = Views.row(waiting, 0).findViewById(R.id.detail_text);
        assertEquals(0, Color.alpha(detailButton.getBackgroundTintList().getColorForState(detailButton.getDrawableState(), -1)));
        // its detail opens in driver mode: the driver reads the order, then takes it
        detailButton.performClick();
        OrderDetailActivity open = DriverDevice.open(server, shadowOf(waitingScreen).getNextStartedActivity());
        assertEquals("Order no. JJ261218902", ((TextView) open.findViewById(R.id.order_detail_order_no)).getText().toString());
        open.findViewById(R.id.order_detail_button_take).performClick();
        Backend.settle(server);
        assertEquals(View.GONE, open.findViewById(R.id.order_detail_button_take).getVisibility());
        // it joins his active orders and leaves the waiting list
        assertEquals(2, DriverDevice.activeOrderSheet(Backend.openFragment(server, 30)).getChildCount());
        assertEquals(View.VISIBLE, Backend.openFragment(server, 31).findViewById(R.id.no_order).getVisibility());

        RecyclerView history = Backend.openFragment(server, 32).findViewById(R.id.order_list);
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("JJ261217900", orderNo(history, 0));
    }
}
