/*
 * Bottom sheet that shows a message supplied through init and offers two actions. Back just closes
 * it, and top up starts AccountBalanceActivity and then closes. init must run before the view is
 * created, because _init copies value into the message view only once. A later init call does not
 * update a sheet that is already visible.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountBalanceActivity;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

public class LessBalancePPOBDialog extends BottomSheetDialogFragment {

    private static final String TAG = LessBalancePPOBDialog.class.getSimpleName();

    private String value;

    public LessBalancePPOBDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_less_balance_ppob, container, false);
        v.setTag(this.viewHolder = new ViewHolder(v));
        _init();
        return v;
    }

    private void _init() {

        CustomColor.changeTextColor(getContext(), viewHolder.backButton);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.topUpButton, 10);

        viewHolder.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LessBalancePPOBDialog.this.dismiss();
            }
        });

        // value is null if init was never called, which leaves the message empty.
        viewHolder.messageView.setText(this.value);
        viewHolder.topUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started before dismissing, while the fragment is still attached
                // and getContext still returns its context.
                Intent intent = new Intent(getContext(), AccountBalanceActivity.class);
                LessBalancePPOBDialog.this.startActivity(intent);
                LessBalancePPOBDialog.this.dismiss();
            }
        });

    }

    public void init(String value) {

        this.value = value;

    }

    private ViewHolder viewHolder;

    public static class ViewHolder {

        public final TextView               backButton;
        public final TextView               messageView;
        public final Button                 topUpButton;

        public ViewHolder(View v) {
            backButton = v.findViewById(R.id.back_button);
            topUpButton = v.findViewById(R.id.button_top_up);
            messageView = v.findViewById(R.id.message_value);
        }

    }

}
