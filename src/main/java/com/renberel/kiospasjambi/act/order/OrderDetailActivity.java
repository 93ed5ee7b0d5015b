package com.renberel.kiospasjambi.act.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.LocationActivity;
import com.renberel.kiospasjambi.act.rtc.NotificationApiHelper;
import com.renberel.kiospasjambi.fragment.order.OrderDetailFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

/**
 * Detail of one order (OrderDetailFragment), for its buyer or, with EXTRA_DRIVER_FLAG 1, for its
 * driver; the order comes as EXTRA_SELECTED_ORDER_ID. Being a LocationActivity, it follows the
 * driver on the fragment's map and reloads the order when a driver gets assigned
 * (refreshDriver). While shown, a pushed change of this order (BROADCAST_FILTER_ORDER from
 * FirebaseMessagingService) reloads it too. Opened from a driver notification, it clears that
 * notification (EXTRA_SELECTED_NOTIFICATION_ID).
 */
public class OrderDetailActivity extends LocationActivity {
    private static final String TAG = OrderDetailActivity.class.getSimpleName();

    private BroadcastReceiver orderReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager prefManager = new PrefManager(this);

        if (prefManager.getLayoutColorIcon()) {
            setContentView(R.layout.activity_default_black);
        } else {
            setContentView(R.layout.activity_default);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            // change background color
            CustomColor.changeBackgroundColor(this, toolbar);

            // change text color
            CustomColor.changeTextColorFont(this, toolbar.findViewById(R.id.toolbar_title));
        }

        // opened from a driver notification: that notification is answered
        int notificationId = getIntent().getIntExtra(ConstantsExtras.EXTRA_SELECTED_NOTIFICATION_ID, -1);
        if (notificationId != -1) {
            NotificationManagerCompat.from(this).cancel(notificationId);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new OrderDetailFragment()).commit();
        }

        orderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);
                if (unique_id != null && unique_id.equals(getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID))) {
                    reloadOrder();
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(ConstantsTag.BROADCAST_FILTER_ORDER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationApiHelper.registerReceiver(this, orderReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(orderReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(orderReceiver);

        super.onPause();
    }

    /**
     * Called by LocationActivity when the order's driver got assigned.
     */
    public void refreshDriver() {
        reloadOrder();
    }

    private void reloadOrder() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof OrderDetailFragment && fragment.isAdded()) {
            ((OrderDetailFragment) fragment).viewOrder();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
