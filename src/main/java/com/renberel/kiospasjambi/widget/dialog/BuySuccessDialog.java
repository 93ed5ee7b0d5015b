/*
 * Shows a bottom-anchored confirmation after a purchase with a continue button and a cart button,
 * and both click actions come entirely from the caller through setListener(). setListener() must
 * be called before the view is created, because onCreateView attaches whatever listeners the
 * fields hold at that moment. A null listener leaves its button with no click action, and the
 * dialog never dismisses itself.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

public class BuySuccessDialog extends DialogFragment {
    private static final String TAG = BuySuccessDialog.class.getSimpleName();
    private View.OnClickListener continueListener;
    private View.OnClickListener cartListener;

    @Override
    public void onResume() {
        // Forces full width with content height on each resume, before the window is shown again.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.onResume();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.dialog_buy_success, container);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        Button continueBtn = view.findViewById(R.id.dialog_continue);
        Button cartBtn = view.findViewById(R.id.dialog_cart);
        CustomColor.changeBackgroundColor(getContext(), continueBtn);
        // The continue button is restyled by background and the cart button by text colour only,
        // which sets the two apart visually.
        CustomColor.changeTextColor(getContext(), cartBtn);
        continueBtn.setOnClickListener(continueListener);
        cartBtn.setOnClickListener(cartListener);
        return view;
    }

    public void setListener(View.OnClickListener continueListener, View.OnClickListener cartListener) {
        this.continueListener = continueListener;
        this.cartListener = cartListener;
    }
}
