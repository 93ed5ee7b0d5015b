/*
 * A bottom dialog for entering a custom tip. init supplies a tip adapter, a starting amount and
 * the label list that adapter shows. Submit accepts only a non-empty integer, writes its
 * locale-formatted form into the last label, refreshes the adapter, passes it the raw amount and
 * closes. Empty input shows a warning; non-integer input does nothing and leaves the dialog open.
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
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.order.GiveTipAdapter;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class GiveTipDialog extends DialogFragment {
    private static final String TAG = GiveTipDialog.class.getSimpleName();

    private ViewHolder viewHolder;

    public static class ViewHolder {
        public final Button submitButton;
        public final AppCompatEditText amountText;

        public ViewHolder(View view) {
            amountText = view.findViewById(R.id.amount);
            submitButton = view.findViewById(R.id.button_submit);
        }
    }

    /**
     * These three are set by init, which must run before the view is created.
     */
    private GiveTipAdapter adapter;
    private String amount;
    private ArrayList<String> labelTip;

    @Override
    public void onResume() {
        // get the Window object and set the width to match the parent
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(-1, -2);

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_give_tip, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        _init();

        return view;
    }

    private void _init() {
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.submitButton, 10);
        // Prefills the last custom amount; a null amount leaves the field empty.
        viewHolder.amountText.setText(amount);
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.amountText.length() > 0) {
                    String amountTip = viewHolder.amountText.getText().toString();
                    // Text that fails isInteger is silently ignored, with no message.
                    if (FunctionsGlobal.isInteger(amountTip)) {
                        // The last slot of labelTip is the custom-tip label, so the list must not
                        // be empty; with a Locale.getDefault of Indonesian, "15000" becomes
                        // "15.000", and in a US locale "15,000".
                        labelTip.set(labelTip.size() - 1, NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.parseInt(amountTip)));
                        adapter.notifyDataSetChanged();
                        // The adapter receives the unformatted digits, while only the label shows
                        // grouping.
                        adapter.setAmount(amountTip);
                        dismiss();
                    }

                } else {
                    Toast.makeText(getContext(), R.string.dialog_give_tip_amount_warning, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void init(GiveTipAdapter adapter, String amount, ArrayList<String> labelTip) {
        this.adapter = adapter;
        this.amount = amount;
        this.labelTip = labelTip;
    }
}
