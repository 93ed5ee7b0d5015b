package com.renberel.kiospasjambi.act.order;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.order.OrderDetailPaymentFragment;

/**
 * Payment breakdown of a just checked-out order; OrderDetailPaymentFragment reads EXTRA_SELECTED_ORDER_ID from the intent
 */
public class OrderDetailPaymentActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new OrderDetailPaymentFragment();
    }
}
