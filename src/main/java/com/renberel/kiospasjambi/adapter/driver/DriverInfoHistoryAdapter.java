/*
 * Lists past orders in a RecyclerView, one row per Order in the list passed in, which is read by
 * reference on every bind. Each row shows the order number, the supplier's icon, a time-zone
 * adjusted creation date, the formatted total and the order category. Tapping anywhere on the row
 * opens OrderDetailActivity for that order with the driver flag set.
 */
package com.renberel.kiospasjambi.adapter.driver;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsOrder;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DriverInfoHistoryAdapter extends RecyclerView.Adapter<DriverInfoHistoryAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView titleText;
        public final TextView dateText;
        public final TextView totalText;
        public final TextView categoryText;

        public ViewHolder(final View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            titleText = view.findViewById(R.id.title_text);
            dateText = view.findViewById(R.id.date_text);
            totalText = view.findViewById(R.id.total);
            categoryText = view.findViewById(R.id.category);
        }
    }

    @SuppressWarnings("unused")
    private static final String TAG = "DriverInfoHistoryAdapter";

    private final Context context;
    private final ArrayList<Order> orders;

    public DriverInfoHistoryAdapter(final Context context, final ArrayList<Order> orders) {
        this.context = context;
        this.orders = orders;
    }

    @Override
    @NonNull
    public DriverInfoHistoryAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_driver_info_history, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i){
        final Order order = orders.get(i);
        viewHolder.titleText.setText(order.order_no);
        // The icon URL is the app icon base URL with the supplier's icon name appended. Glide
        // loads it asynchronously and rounds its corners with a radius of 10 pixels.
        final String icon = ConstantsUrl.URL_APP_ICON + order.supplier_icon;
        Glide.with(context).load(icon).
                apply(RequestOptions.bitmapTransform(new RoundedCorners(10))).
                into(viewHolder.icon);
        viewHolder.dateText.setText(FunctionsTimezone.getDateInTimezoneString(order.creation_date));
        // The total joins the currency text and the amount grouped by the device locale. For
        // example, currency Rp with a total_price of 15000 shows as Rp 15.000 in a locale that
        // groups with dots, or Rp 15,000 in one that uses commas.
        viewHolder.totalText.setText(String.format(Locale.getDefault(), "%s %s", order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));

        // A new listener is set on every bind, replacing the one a recycled row had, so each tap
        // refers to the order now shown.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent orderDetailIntent = new Intent(context, OrderDetailActivity.class);
                // The order is identified by unique_id rather than order_no and is sent with a
                // driver flag of 1. The activity is started from the adapter's context, so no
                // result comes back here.
                orderDetailIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                orderDetailIntent.putExtra(ConstantsExtras.EXTRA_DRIVER_FLAG, 1);
                context.startActivity(orderDetailIntent);
            }
        });

        viewHolder.categoryText.setText(FunctionsOrder.getOrderCategory(order.category, context));
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

}
