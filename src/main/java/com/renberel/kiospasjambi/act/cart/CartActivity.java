package com.renberel.kiospasjambi.act.cart;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.cart.CartFragment;
import com.renberel.kiospasjambi.model.Cart;

/**
 * Cart of one seller, from the item screen, a list or the cart headers. CartFragment reads the
 * seller (EXTRA_SELECTED_APP_VIEW_ID), the origin ids and the parent and partner ids from this
 * activity's intent, loads the cart and keeps it here through setCart; the expedition, service and
 * payment pickers that replace it in the container read the same Cart through getCart and write
 * their choice into it. While the order is being sent, back is refused so the request is not cut.
 */
public class CartActivity extends FragmentHostActivity {
    private static final String TAG_CART_FRAGMENT = "cart_fragment";

    private Cart cart;
    private CartFragment cartFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            cartFragment = (CartFragment) getSupportFragmentManager().findFragmentByTag(TAG_CART_FRAGMENT);
        }
    }

    @Override
    protected Fragment createFragment() {
        cartFragment = new CartFragment();
        return cartFragment;
    }

    @Override
    protected String getFragmentTag() {
        return TAG_CART_FRAGMENT;
    }

    @Override
    public void onBackPressed() {
        if (cartFragment != null && cartFragment.isOnBuyRequest()) {
            Toast.makeText(this, R.string.cart_checkout_pending_process, Toast.LENGTH_SHORT).show();
        } else {
            super.onBackPressed();
        }
    }

    public Cart getCart() {
        return cart;
    }

    public void setCart(Cart cart) {
        this.cart = cart;
    }
}
