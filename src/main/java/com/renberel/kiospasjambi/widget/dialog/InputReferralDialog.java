/*
 * Collects a referral code and passes it to an AccountReferralFragment. The confirm button stays
 * disabled until the field has text, and the close icon dismisses. When a fragment is set,
 * confirming hands over the text and this class leaves the dialog open; only without a fragment
 * does confirming close it. setFragment must be called before confirm is pressed for the code to
 * reach anything.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.account.AccountReferralFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

public class InputReferralDialog extends DialogFragment {

    private static final String TAG = InputReferralDialog.class.getSimpleName();

    public InputReferralDialog() {

    }

    @Override
    public void onResume() {
        // Stretches the window to full width once it exists, with its height following the
        // content. The null checks cover the fragment being used without a dialog.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_input_referral, container, false);
        v.setTag(this.viewHolder = new ViewHolder(v));
        // A transparent window background lets the layout's own background replace the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        init();
        return v;
    }

    private void init() {

        this.viewHolder.referralClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment branch does not dismiss, so the dialog remains visible after
                // handing over the code.
                if (fragment != null)
                    fragment.inputReferral(viewHolder.referral.getText().toString());
                else
                    dismiss();
            }
        });
        // The button starts disabled. The watcher below enables it for any non-empty text, even
        // whitespace alone, and disables it again when the field is emptied.
        viewHolder.confirmButton.setEnabled(false);

        this.viewHolder.referral.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.confirmButton.setEnabled(s.length() > 0);
            }
        });

        CustomColor.changeTextColor(getContext(), viewHolder.confirmButton);

    }

    private AccountReferralFragment fragment;

    public void setFragment(AccountReferralFragment fragment) {
        this.fragment = fragment;
    }

    private ViewHolder viewHolder;

    public static class ViewHolder {

        public final ImageView  referralClose;
        public final EditText   referral;
        public final Button     confirmButton;

        public ViewHolder(View v) {
            referralClose = v.findViewById(R.id.referral_close);
            referral = v.findViewById(R.id.referral);
            confirmButton = v.findViewById(R.id.confirm_button);
        }

    }

}
