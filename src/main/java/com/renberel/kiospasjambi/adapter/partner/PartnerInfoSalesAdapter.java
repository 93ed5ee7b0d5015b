/*
 * Fills recycler rows with a partner's sales orders, showing order number, supplier icon, creation
 * date converted by the timezone helper, buyer name, status, total and category. Status text is
 * coloured in three groups: done for 4, cancelled for -1 to -4, in process for every other value.
 * Tapping a row opens the order detail screen for that order's unique id, with the result going to
 * the sales fragment passed in.
 */
package com.renberel.kiospasjambi.adapter.partner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoSalesFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsOrder;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PartnerInfoSalesAdapter extends RecyclerView.Adapter<PartnerInfoSalesAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Order> orders;
    /**
     * Starts the detail screen for a result, so its request code arrives in this fragment rather
     * than in the activity.
     */
    private final PartnerInfoSalesFragment partnerInfoSalesFragment;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView titleText, statusText, dateText, buyerNameText, categoryText, totalPrice;

        public ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            titleText = view.findViewById(R.id.title_text);
            statusText = view.findViewById(R.id.status);
            dateText = view.findViewById(R.id.date_text);
            buyerNameText = view.findViewById(R.id.buyer_name);
            categoryText = view.findViewById(R.id.category);
            totalPrice = view.findViewById(R.id.total_price);
        }
    }

    public PartnerInfoSalesAdapter(Context context, ArrayList<Order> orders, PartnerInfoSalesFragment partnerInfoSalesFragment) {
        this.context = context;
        this.orders = orders;
        this.partnerInfoSalesFragment = partnerInfoSalesFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.list_partner_info_sales, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Order order = orders.get(position);

        holder.titleText.setText(order.order_no);
        // image icon
        String iconImageUrl = ConstantsUrl.URL_APP_ICON + order.supplier_icon;
        Glide.with(this.context)
                .load(iconImageUrl)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(15)))
                .into(holder.icon);
        // The raw creation_date goes to the timezone helper, which produces the text shown.
        holder.dateText.setText(FunctionsTimezone.getDateInTimezoneString(order.creation_date));
        holder.buyerNameText.setText(order.customer_name);
        // status text
        holder.statusText.setText(FunctionsOrder.getOrderStatus(order.order_status, this.context));
        // E.g. status 4 gives done colours, -2 gives cancel colours, and 0 or 5 gives process
        // colours; every branch sets both background and text so recycled rows never keep old
        // colours.
        if (order.order_status == 4) {
            holder.statusText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.order_status_done_background));
            holder.statusText.setTextColor(ContextCompat.getColor(this.context, R.color.order_status_done_text));
        } else if (order.order_status == -1 || order.order_status == -2 || order.order_status == -3 || order.order_status == -4) {
            holder.statusText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.order_status_cancel_background));
            holder.statusText.setTextColor(ContextCompat.getColor(this.context, R.color.order_status_cancel_text));
        } else {
            holder.statusText.setBackgroundColor(ContextCompat.getColor(this.context, R.color.order_status_process_background));
            holder.statusText.setTextColor(ContextCompat.getColor(this.context, R.color.order_status_process_text));
        }

        // The listener is replaced on every bind so it captures this row's order.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, OrderSellDetailActivity.class);
                // The detail screen receives unique_id, not the displayed order_no, to identify
                // the order.
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                partnerInfoSalesFragment.startActivityForResult(i, ConstantRequests.REQUEST_PARTNER_VIEW_ORDER_SALES);
            }
        });

        // total Price
        holder.totalPrice.setText(String.format(Locale.getDefault(), "%s %s", order.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total)));

        // category
        holder.categoryText.setText(FunctionsOrder.getOrderCategory(order.category, this.context));
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

}
