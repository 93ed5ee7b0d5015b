/*
 * Asks the user to confirm cancelling a payment, with the payment name inserted into the message.
 * Confirming calls cancelPayment() on the account invoice payment fragment and then dismisses. The
 * close icon and the cancel button only dismiss. The fragment comes from setFragment(), or from
 * the parent manager's container when none was set.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.account.AccountInvoicePaymentFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

import java.util.Locale;

public class CancelPaymentInvoiceDialog extends DialogFragment {
    public static class ViewHolder {
        public final Button submitButton;
        public final Button cancelButton;
        public final ImageView closeDialog;
        public final TextView messageDialog;

        public ViewHolder(View view) {
            submitButton = view.findViewById(R.id.submit_button);
            cancelButton = view.findViewById(R.id.cancel_button);
            closeDialog = view.findViewById(R.id.close_dialog);
            messageDialog = view.findViewById(R.id.message_dialog);
        }
    }

    private ViewHolder viewHolder;
    private AccountInvoicePaymentFragment fragment;
    private String paymentName;

    @Override
    public void onResume() {
        // Widens the window to full width with content height on each resume.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.onResume();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_cancel_payment_invoice, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        if (getDialog() != null) {
            // Runs in onCreateView, before DialogFragment installs the returned view as the
            // dialog's content, which is the point where requestFeature is still allowed.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Taps outside do not close the dialog, so the user must choose close, cancel or
            // submit.
            getDialog().setCanceledOnTouchOutside(false);
        }
        // Looks up the container fragment only when setFragment() supplied none, for example after
        // recreation.
        if (fragment == null && getParentFragmentManager().findFragmentById(R.id.container) instanceof AccountInvoicePaymentFragment)
            fragment = (AccountInvoicePaymentFragment) getParentFragmentManager().findFragmentById(R.id.container);
        init();
        return view;
    }

    private void init() {
        // Inserts paymentName, as set through setPaymentName(), into the message's format string.
        viewHolder.messageDialog.setText(String.format(Locale.getDefault(), getString(R.string.dialog_cancel_payment_invoice_message), paymentName));
        viewHolder.closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses even when no fragment is available, in which case confirming has no
                // effect beyond closing.
                if (fragment != null) {
                    fragment.cancelPayment();
                }
                dismiss();
            }
        });
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.cancelButton, 15);
    }

    public void setFragment(AccountInvoicePaymentFragment fragment) {
        this.fragment = fragment;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }
}
