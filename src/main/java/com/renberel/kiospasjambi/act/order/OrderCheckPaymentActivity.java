package com.renberel.kiospasjambi.act.order;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.order.OrderCheckPaymentFragment;
import com.renberel.kiospasjambi.model.Cart;

/**
 * Waiting-for-payment screen of an order (OrderCheckPaymentFragment reads EXTRA_SELECTED_ORDER_ID
 * from the intent). When the buyer changes the payment method, the fragment puts a Cart holding
 * the seller here and opens PaymentTypeFragment in the same container; that fragment reads the
 * Cart back through getCart and writes the chosen payment type into it.
 */
public class OrderCheckPaymentActivity extends FragmentHostActivity {

    private Cart cart;

    @Override
    protected Fragment createFragment() {
        return new OrderCheckPaymentFragment();
    }

    public Cart getCart() {
        return cart;
    }

    public void setCart(Cart cart) {
        this.cart = cart;
    }
}
