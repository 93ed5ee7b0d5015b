package com.renberel.kiospasjambi.act.cart;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.fragment.cart.CartFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Cart;

/**
 * Cart of one seller, from the item screen, a list or the cart headers. CartFragment reads the
 * seller (EXTRA_SELECTED_APP_VIEW_ID), the origin ids and the parent and partner ids from this
 * activity's intent, loads the cart and keeps it here through setCart; the expedition, service and
 * payment pickers that replace it in the container read the same Cart through getCart and write
 * their choice into it. While the order is being sent, back is refused so the request is not cut.
 */
public class CartActivity extends CustomActivity {
    private static final String TAG_CART_FRAGMENT = "cart_fragment";

    private Cart cart;
    private CartFragment cartFragment;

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
            CustomColor.changeBackgroundColor(this, toolbar);
            CustomColor.changeTextColorFont(this, (TextView) toolbar.findViewById(R.id.toolbar_title));
        }

        if (savedInstanceState == null) {
            cartFragment = new CartFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, cartFragment, TAG_CART_FRAGMENT)
                    .commit();
        } else {
            cartFragment = (CartFragment) getSupportFragmentManager().findFragmentByTag(TAG_CART_FRAGMENT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
