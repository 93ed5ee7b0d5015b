package com.renberel.kiospasjambi.act.cart;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.cart.CartServiceFragment;
import com.renberel.kiospasjambi.fragment.cart.CartServiceVariantFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.model.Cart;

/**
 * Books one service item. With a variant chosen (EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID, given by
 * ServiceVariantDialog with its dates or hour) it hosts CartServiceVariantFragment, otherwise
 * CartServiceFragment; both read the item and the seller from this activity's intent, load the
 * seller's cart settings and keep them here through setCart, and the payment picker that they open
 * in the container reads the same Cart through getCart and writes the chosen payment type into it.
 */
public class CartServiceActivity extends FragmentHostActivity {

    private Cart cart;

    @Override
    protected Fragment createFragment() {
        if (getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID) != null) {
            return new CartServiceVariantFragment();
        } else {
            return new CartServiceFragment();
        }
    }

    public Cart getCart() {
        return cart;
    }

    public void setCart(Cart cart) {
        this.cart = cart;
    }
}
