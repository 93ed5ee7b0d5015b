package com.renberel.kiospasjambi.act.ordersell;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.ordersell.OrderSellSubmittedComplainFragment;

/**
 * Shown after a seller's complaint about a sale was sent (OrderSellGiveComplainFragment)
 */
public class OrderSellSubmittedComplainActivity extends FragmentHostActivity {

    @Override
    protected Fragment createFragment() {
        return new OrderSellSubmittedComplainFragment();
    }
}
