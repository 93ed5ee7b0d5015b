/*
 * Shows one row per Order summary, pairing a category label with its count. Each numeric category
 * from 0 to 7 maps to a string resource, and the count comes from the order's cnt field. The
 * caller's list is stored as given and read by position.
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
import com.renberel.kiospasjambi.model.Order;

import java.util.ArrayList;

public class TransactionSuccessAdapter extends RecyclerView.Adapter<TransactionSuccessAdapter.ViewHolder> {
    private final ArrayList<Order> orders;
    private final Context context;

    public TransactionSuccessAdapter(Context context, ArrayList<Order> orders){
        this.context = context;
        this.orders = orders;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.list_transaction_success, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position){
        Order order = orders.get(position);

        // Each code picks one label. For example, category 4 shows the top-up string and category
        // 7 the PPOB string. A value outside 0–7 sets no text, so a recycled row keeps the label
        // from its previous binding.
        if (order.category == 0){
            holder.nameCategory.setText(context.getString(R.string.list_transaction_success_product));
        } else if (order.category == 1){
            holder.nameCategory.setText(context.getString(R.string.list_transaction_success_service));
        } else if (order.category == 2){
            holder.nameCategory.setText(context.getString(R.string.list_transaction_success_courrier));
        } else if (order.category == 3){
            holder.nameCategory.setText(context.getString(R.string.list_transaction_success_product_courrier));
        } else if (order.category == 4){
            holder.nameCategory.setText(context.getString(R.string.list_transaction_success_topup));
        } else if (order.category == 5){
            holder.nameCategory.setText(context.getString(R.string.list_transaction_success_withdraw));
        } else if (order.category == 6){
            holder.nameCategory.setText(context.getString(R.string.list_transaction_success_digital));
        } else if (order.category == 7){
            holder.nameCategory.setText(context.getString(R.string.list_transaction_success_ppob));
        }

        // The count is converted to text first, because passing an int to setText would be read as
        // a string resource id.
        holder.countCategory.setText(String.valueOf(order.cnt));
    }

    @Override
    public int getItemCount(){
        // This reads the size directly, so the list must not be null when the adapter is created.
        return orders.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameCategory, countCategory;

        public ViewHolder(@NonNull View itemView){
            super(itemView);

            nameCategory = itemView.findViewById(R.id.name_category);
            countCategory = itemView.findViewById(R.id.count_category);
        }
    }
}
