package com.renberel.kiospasjambi.act.order;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.order.OrderConfirmPaymentFragment;

/**
 * Tells the backend that the buyer has paid an order and shows the confirmation; OrderConfirmPaymentFragment reads EXTRA_SELECTED_ORDER_ID from the intent
 */
public class OrderConfirmPaymentActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new OrderConfirmPaymentFragment();
    }
}
