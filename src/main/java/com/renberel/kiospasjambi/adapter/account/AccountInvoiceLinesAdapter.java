/*
 * Lists the lines of one invoice, showing each line's title, quantity and total, with the total
 * prefixed by the currency string given at construction. Rows have no click handling, and a null
 * list is treated as empty.
 */
package com.renberel.kiospasjambi.adapter.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.Invoice;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AccountInvoiceLinesAdapter extends RecyclerView.Adapter<AccountInvoiceLinesAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Invoice> items;
    /**
     * One currency serves every row, so all lines are shown in the same currency.
     */
    private final String currency;

    public AccountInvoiceLinesAdapter(Context context, ArrayList<Invoice> items, String currency){
        this.context = context;
        this.items = items;
        this.currency = currency;
    }

    @NonNull
    @Override
    public AccountInvoiceLinesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_invoice_lines, parent, false);
        return new AccountInvoiceLinesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountInvoiceLinesAdapter.ViewHolder holder, int position) {
        final Invoice item = items.get(position);

        holder.invoiceName.setText(item.title);
        // String.valueOf is needed because setText with a bare int would be read as a resource id.
        holder.invoiceQuantity.setText(String.valueOf(item.quantity));
        // For example, currency IDR and total 250000 show "IDR 250,000" in an English locale and
        // "IDR 250.000" in an Indonesian one.
        String totalFormatted = String.format(Locale.getDefault(), "%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.total));
        holder.invoiceTotal.setText(totalFormatted);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so binding never reads it.
        if(items !=null){
            return items.size();
        }else{
            return 0;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView invoiceName;
        public final TextView invoiceQuantity;
        public final TextView invoiceTotal;

        public ViewHolder(View v) {
            super(v);
            invoiceName = v.findViewById(R.id.invoice_name);
            invoiceQuantity = v.findViewById(R.id.invoice_quantity);
            invoiceTotal = v.findViewById(R.id.invoice_total);
        }
    }
}
