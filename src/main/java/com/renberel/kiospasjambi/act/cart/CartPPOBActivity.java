package com.renberel.kiospasjambi.act.cart;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.cart.CartPPOBFragment;
import com.renberel.kiospasjambi.model.Cart;

/**
 * Buys one bill-payment (PPOB) item. CartPPOBFragment reads the item (EXTRA_SELECTED_LIST_VIEW_ID),
 * the seller (EXTRA_SELECTED_APP_VIEW_ID) and an optional note (EXTRA_NOTE) from this activity's
 * intent, loads the seller's cart settings and keeps them here through setCart; the payment picker
 * that replaces it in the container reads the same Cart through getCart and writes the chosen
 * payment type into it.
 */
public class CartPPOBActivity extends FragmentHostActivity {

    private Cart cart;

    @Override
    protected Fragment createFragment() {
        return new CartPPOBFragment();
    }

    public Cart getCart() {
        return cart;
    }

    public void setCart(Cart cart) {
        this.cart = cart;
    }
}
