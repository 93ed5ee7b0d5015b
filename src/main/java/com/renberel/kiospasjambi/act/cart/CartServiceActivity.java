package com.renberel.kiospasjambi.act.cart;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.fragment.cart.CartServiceFragment;
import com.renberel.kiospasjambi.fragment.cart.CartServiceVariantFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Cart;

/**
 * Books one service item. With a variant chosen (EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID, given by
 * ServiceVariantDialog with its dates or hour) it hosts CartServiceVariantFragment, otherwise
 * CartServiceFragment; both read the item and the seller from this activity's intent, load the
 * seller's cart settings and keep them here through setCart, and the payment picker that they open
 * in the container reads the same Cart through getCart and writes the chosen payment type into it.
 */
public class CartServiceActivity extends CustomActivity {

    private Cart cart;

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
            Fragment fragment;
            if (getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID) != null) {
                fragment = new CartServiceVariantFragment();
            } else {
                fragment = new CartServiceFragment();
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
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

    public Cart getCart() {
        return cart;
    }

    public void setCart(Cart cart) {
        this.cart = cart;
    }
}
