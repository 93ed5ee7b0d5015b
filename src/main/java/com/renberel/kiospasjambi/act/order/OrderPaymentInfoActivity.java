package com.renberel.kiospasjambi.act.order;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.order.OrderPaymentInfoFragment;

/**
 * How to pay an order (payment method, amounts, instructions); OrderPaymentInfoFragment reads EXTRA_SELECTED_ORDER_ID from the intent
 */
public class OrderPaymentInfoActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new OrderPaymentInfoFragment();
    }
}
