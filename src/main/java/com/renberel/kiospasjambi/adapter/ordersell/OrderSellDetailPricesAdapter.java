/*
 * Binds a list of order price rows into a RecyclerView, one label and one price per row. Each
 * row's look comes from its OrderPrice fields: type picks a formatted amount, a blank price or a
 * visible divider; the sign of price picks red or black text; format picks bold or normal. Each
 * bind sets every one of these properties, so a recycled holder never keeps the look of the row it
 * showed before.
 */
package com.renberel.kiospasjambi.adapter.ordersell;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.OrderPrice;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderSellDetailPricesAdapter extends RecyclerView.Adapter<OrderSellDetailPricesAdapter.ViewHolder> {

    /**
     * TAG_AMOUNT and TAG_DIVIDER are matched against OrderPrice.type, and TAG_BOLD against
     * OrderPrice.format.
     */
    private static final String TAG_AMOUNT = "amount";
    private static final String TAG_DIVIDER = "divider";
    private static final String TAG_BOLD = "bold";

    private final Context context;
    private final ArrayList<OrderPrice> orderPrices;
    private final String currency;

    public OrderSellDetailPricesAdapter(Context context, ArrayList<OrderPrice> orderPrices, String currency) {
        this.context = context;
        this.orderPrices = orderPrices;
        this.currency = currency;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_order_sell_detail_price, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final OrderPrice orderPrice = orderPrices.get(position);

        holder.labelView.setText(orderPrice.label);

        // Amount rows show the currency before a grouped number in the default locale. For
        // example, currency "IDR" and price 15000 under an English locale give "IDR 15,000". A
        // price of exactly zero shows "IDR -" instead. type must be non-null here, because equals
        // is called on it.
        if (orderPrice.type.equals(TAG_AMOUNT)) {
            if (orderPrice.price != 0) {
                holder.priceView.setText(String.format(Locale.getDefault(), "%s %s", currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(orderPrice.price)));
            } else {
                holder.priceView.setText(String.format(Locale.getDefault(), "%s %s", currency, "-"));
            }
        } else {
            // Any other type, including divider rows, clears the price text.
            holder.priceView.setText("");
        }

        // The colour depends only on the sign of price, not on type, so a non-amount row with a
        // negative price still gets red, though its text is empty.
        if (orderPrice.price < 0) {
            holder.priceView.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
        } else {
            holder.priceView.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
        }

        // Calling equals on the constant means a null format falls to the normal branch. That
        // branch must re-create the typeface as NORMAL, because a recycled holder may still carry
        // bold from an earlier row.
        if (TAG_BOLD.equals(orderPrice.format)) {
            holder.priceView.setTypeface(holder.priceView.getTypeface(), Typeface.BOLD);
            holder.labelView.setTypeface(holder.labelView.getTypeface(), Typeface.BOLD);
        } else {
            holder.priceView.setTypeface(Typeface.create(holder.priceView.getTypeface(), Typeface.NORMAL));
            holder.labelView.setTypeface(Typeface.create(holder.labelView.getTypeface(), Typeface.NORMAL));
        }

        // The divider view is shown only for divider rows and is GONE otherwise, so it takes no
        // space in other rows.
        if (orderPrice.type.equals(TAG_DIVIDER)) {
            holder.dividerView.setVisibility(View.VISIBLE);
        } else {
            holder.dividerView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return orderPrices.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView labelView;
        public final TextView priceView;
        public final TextView dividerView;

        public ViewHolder(View view) {
            super(view);
            labelView = view.findViewById(R.id.order_sell_label);
            priceView = view.findViewById(R.id.order_sell_price);
            dividerView = view.findViewById(R.id.order_sell_divider);
        }
    }
}
