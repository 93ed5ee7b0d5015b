/*
 * Shows a small dialog that displays a price and asks the user to type a negotiated amount. The
 * caller supplies the price and the target fragment through setPrice and setFragment before the
 * view is built. On submit the typed number is passed to that fragment and the dialog closes.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.item.ItemViewCourrierFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

import java.text.NumberFormat;
import java.util.Locale;

public class NegotiableDialog extends DialogFragment {

    private ViewHolder viewHolder;
    private ItemViewCourrierFragment fragment;
    private long price;

    private static final String TAG = "NegotiableDialog";

    @Override
    public void onResume() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Sizes the window to its content, unlike the full-width variant form.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_negotiable, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        // Removes the title bar so only the layout and its transparent background are visible.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        init();

        return view;
    }

    private void init() {
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.submitButton, 10);

        // The price is grouped by the device locale before it is inserted into the label, so 15000
        // shows as 15,000 in an English locale and 15.000 in an Indonesian one.
        viewHolder.negotiableLabel.setText(
                String.format(Locale.getDefault(),
                        getString(R.string.dialog_negotiable_label),
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(price))
        );

        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long negotiable;
                try {
                    // Input that fits in a long is accepted. Larger numbers also throw
                    // NumberFormatException, so they keep the dialog open as well.
                    negotiable = Long.parseLong(viewHolder.negotiable.getText().toString());
                } catch (NumberFormatException e) {
                    // Empty or non-numeric input: keep the dialog open
                    return;
                }
                fragment.setNegotiable(negotiable);
                dismiss();
            }
        });
    }

    public void setFragment(ItemViewCourrierFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Must be set before the dialog is shown, since init reads it while building the label.
     */
    public void setPrice(long price) {
        this.price = price;
    }

    public static class ViewHolder {
        public final TextView negotiableLabel;
        public final EditText negotiable;
        public final Button submitButton;

        public ViewHolder(View view) {
            negotiableLabel = view.findViewById(R.id.label_negotiable);
            negotiable = view.findViewById(R.id.negotiable);
            submitButton = view.findViewById(R.id.button_submit);
        }

    }
}
