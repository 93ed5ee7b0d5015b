/*
 * Lists invoices in the invoice row layout with number, title and a status badge. Tapping a row
 * opens the detail screen through the owning fragment, so the result returns there under the
 * invoice detail request code. Badge colors follow the numeric status. Any status other than
 * cancelled or done falls back to the colors the layout had when the row was created. A null list
 * is treated as empty.
 */
package com.renberel.kiospasjambi.adapter.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountInvoiceDetailActivity;
import com.renberel.kiospasjambi.fragment.account.AccountInvoiceFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.model.Invoice;

import java.util.ArrayList;

public class AccountInvoicePendingAdapter extends RecyclerView.Adapter<AccountInvoicePendingAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Invoice> items;
    private final AccountInvoiceFragment fragment;

    public AccountInvoicePendingAdapter(Context context, ArrayList<Invoice> items, AccountInvoiceFragment fragment){
        this.context = context;
        this.items = items;
        this.fragment=fragment;
    }

    @NonNull
    @Override
    public AccountInvoicePendingAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_invoice, parent, false);
        return new AccountInvoicePendingAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountInvoicePendingAdapter.ViewHolder holder, int position) {
        final Invoice item = items.get(position);

        holder.invoiceNo.setText(item.invoice_no);
        holder.invoiceTitle.setText(item.title);

        holder.invoiceOrderStatus.setText(item.status_text);
        // Status 0 uses the cancel colors, 3 uses the done colors, and every other value restores
        // the layout defaults. For example, status 1 gets the default text and background back
        // even if this row last showed a cancelled invoice.
        if (item.order_status == 0) {
            holder.invoiceOrderStatus.setTextColor(ContextCompat.getColor(context, R.color.invoice_order_status_cancel_text));
            holder.invoiceOrderStatusLayout.setCardBackgroundColor(ContextCompat.getColor(context, R.color.invoice_order_status_cancel_background));
        } else if (item.order_status == 3) {
            holder.invoiceOrderStatus.setTextColor(ContextCompat.getColor(context, R.color.invoice_order_status_done_text));
            holder.invoiceOrderStatusLayout.setCardBackgroundColor(ContextCompat.getColor(context, R.color.invoice_order_status_done_background));
        } else {
            // Resetting here keeps a recycled row from carrying over another status's colors.
            holder.invoiceOrderStatus.setTextColor(holder.defaultStatusTextColor);
            holder.invoiceOrderStatusLayout.setCardBackgroundColor(holder.defaultStatusBackgroundColor);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start invoice detail activity for a result
                Intent intent = new Intent(context, AccountInvoiceDetailActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_UNIQUE_ID, item.unique_id);
                // Started through the fragment so that its onActivityResult receives
                // REQUEST_INVOICE_DETAIL. Only the unique id is passed in the extra.
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_INVOICE_DETAIL);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never called on it.
        if(items !=null){
            return items.size();
        }else{
            return 0;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView invoiceNo;
        public final TextView invoiceTitle;
        public final CardView invoiceOrderStatusLayout;
        public final TextView invoiceOrderStatus;
        /**
         * Both defaults are captured once per holder, before any bind changes them, so they
         * reflect the inflated layout's own colors.
         */
        private final ColorStateList defaultStatusTextColor;
        private final ColorStateList defaultStatusBackgroundColor;

        public ViewHolder(View v) {
            super(v);
            invoiceNo = v.findViewById(R.id.invoice_no);
            invoiceTitle = v.findViewById(R.id.invoice_title);
            invoiceOrderStatusLayout = v.findViewById(R.id.invoice_order_status_layout);
            invoiceOrderStatus = v.findViewById(R.id.invoice_order_status);
            defaultStatusTextColor = invoiceOrderStatus.getTextColors();
            // Read in the constructor because later binds overwrite these colors, and the
            // originals would otherwise be lost.
            defaultStatusBackgroundColor = invoiceOrderStatusLayout.getCardBackgroundColor();
        }
    }
}
