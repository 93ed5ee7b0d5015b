package com.renberel.kiospasjambi.act.order;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.order.OrderSubmittedComplainFragment;

/**
 * Shown after a buyer's complaint about an order was sent (OrderGiveComplainFragment)
 */
public class OrderSubmittedComplainActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new OrderSubmittedComplainFragment();
    }
}
