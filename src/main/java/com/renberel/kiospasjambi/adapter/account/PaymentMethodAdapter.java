/*
 * Lists PaymentMethod choices, one per list_payment_method row, for display in a
 * PaymentMethodDialog. Tapping a row hands the method's type and id to the checkout fragment, asks
 * it to show the invoice checkout, and then closes the dialog. The adapter therefore needs both
 * the fragment and the dialog that contains the list.
 */
package com.renberel.kiospasjambi.adapter.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.account.AccountInvoiceCheckoutFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.PaymentMethod;
import com.renberel.kiospasjambi.widget.dialog.PaymentMethodDialog;

import java.util.ArrayList;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.ViewHolder>  {
    private final ArrayList<PaymentMethod> items;
    private final Context context;
    private final AccountInvoiceCheckoutFragment fragment;
    private final PaymentMethodDialog dialog;

    public PaymentMethodAdapter(Context context, ArrayList<PaymentMethod> items, AccountInvoiceCheckoutFragment fragment,
                                PaymentMethodDialog dialog){
        this.context = context;
        this.items = items;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.list_payment_method, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position){
        PaymentMethod item = items.get(position);

        holder.titlePayment.setText(item.title);
        holder.infoPayment.setText(item.info);
        // The title colour is set on every bind, so recycled rows get the same treatment as new
        // ones.
        CustomColor.changeTextColor(context, holder.titlePayment);

        // The icon is whatever item.icon refers to, loaded by Glide with the app's default request
        // options.
        Glide.with(context)
                .load(item.icon)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(holder.iconPayment);

        // The listener is replaced on every bind and captures this row's item, so a recycled row
        // never acts on an old method.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Type and id are stored before viewInvoiceCheckout runs, so that call runs with
                // both new values already set. The dialog is dismissed last.
                fragment.setPaymentMethod(item.type);
                fragment.setPaymentId(item.id);
                fragment.viewInvoiceCheckout();
                dialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount(){
        // A null list yields zero rows instead of throwing.
        if (items != null){
            return items.size();
        }
        return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView titlePayment, infoPayment;
        public final ImageView iconPayment;

        public ViewHolder(@NonNull View itemView){
            super(itemView);

            titlePayment = itemView.findViewById(R.id.title_payment);
            iconPayment = itemView.findViewById(R.id.icon_payment);
            infoPayment = itemView.findViewById(R.id.info_payment);
        }
    }
}
