/*
 * Binds each Order in the admin sales list to a row showing order number, supplier icon, date,
 * customer, category, total and a colored status label. onBindViewHolder first sets the general
 * status text, replaces it with a driver status for driver orders still at status 0, and then
 * colors the label by status. Tapping the row, or the partner name when one is present, starts
 * OrderSellDetailActivity through the fragment, so the result comes back there under
 * REQUEST_ADMIN_VIEW_ORDER_SALES.
 */
package com.renberel.kiospasjambi.adapter.admin;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoSalesFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsOrder;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.Order;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AdminInfoSalesAdapter extends RecyclerView.Adapter<AdminInfoSalesAdapter.ViewHolder> {
    private static final String TAG = AdminInfoSalesAdapter.class.getSimpleName();
    private final ArrayList<Order> orders;
    private final Context context;
    /**
     * Used to start the detail activity, so the result is delivered to this fragment's
     * onActivityResult rather than only to the activity.
     */
    private final AdminInfoSalesFragment fragment;

    public AdminInfoSalesAdapter(Context context, ArrayList<Order> orders, AdminInfoSalesFragment fragment) {
        this.context = context;
        this.orders = orders;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(R.layout.list_admin_info_sales, parent, false);
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final Order order = orders.get(position);
        holder.titleText.setText(order.order_no);
        String url_category = ConstantsUrl.URL_APP_ICON + order.supplier_icon;
        // The icon URL is URL_APP_ICON plus supplier_icon, drawn with corners rounded by a
        // 10-pixel radius.
        Glide.with(context)
                .load(url_category)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                .into(holder.icon);
        holder.dateText.setText(FunctionsTimezone.getDateInTimezoneString(order.creation_date));
        holder.sellerNameText.setText(order.customer_name);

        // The general status text stays unless all three driver conditions below hold: driver_flag
        // is 1, driver_assigned is non-null and order_status is 0.
        String statusOrder = FunctionsOrder.getOrderStatus(order.order_status, context);
        holder.statusText.setText(statusOrder);
        if (order.driver_flag == 1 && order.driver_assigned != null) {
            if (order.order_status == 0) {
                // A non-null driver_operator is passed as the name in the driver status text;
                // otherwise the R.string.driver text is passed in its place, and both calls also
                // use driver_done, service_flag and schedule_type.
                if (order.driver_operator != null) {
                    String driverStatus = FunctionsOrder.getOrderStatusDriver(order.driver_done, context, order.driver_operator, order.service_flag, order.schedule_type);
                    holder.statusText.setText(driverStatus);
                }
                else {
                    String driverStatus = FunctionsOrder.getOrderStatusDriver(order.driver_done, context, context.getString(R.string.driver), order.service_flag, order.schedule_type);
                    holder.statusText.setText(driverStatus);
                }
            }
        }
        // Opens the order detail for unique_id with the admin flag set to 1.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(context, OrderSellDetailActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 1);
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_ADMIN_VIEW_ORDER_SALES);
            }
        });
        // Every branch sets both background and text color, so a recycled row never keeps the
        // previous order's colors: status 4 gets the done colors, -1 through -4 the cancel colors,
        // and any other value, 0 included, the process colors.
        if (order.order_status == 4) {
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.order_status_done_background));
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.order_status_done_text));
        }
        else if (order.order_status == -1 || order.order_status == -2 || order.order_status == -3 || order.order_status == -4) {
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.order_status_cancel_background));
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.order_status_cancel_text));
        }
        else {
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.order_status_process_background));
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.order_status_process_text));
        }

        holder.categoryText.setText(FunctionsOrder.getOrderCategory(order.category, context));

        // The partner name, label and colon show only for a non-null partner_name, and the else
        // branch hides all three with GONE so a recycled holder never shows an earlier order's
        // partner; tapping the name opens the same detail screen as the row.
        if (order.partner_name != null) {
            CustomColor.changeTextColor(context, holder.partnerNameText);
            holder.partnerNameText.setVisibility(View.VISIBLE);
            holder.partnerNameLabel.setVisibility(View.VISIBLE);
            holder.partnerNameColon.setVisibility(View.VISIBLE);

            holder.partnerNameText.setText(String.format(Locale.getDefault(), context.getString(R.string.account_sales_partner), order.partner_name));
            holder.partnerNameText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(context, OrderSellDetailActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 1);
                    fragment.startActivityForResult(intent, ConstantRequests.REQUEST_ADMIN_VIEW_ORDER_SALES);
                }
            });
        }
        else {
            holder.partnerNameText.setVisibility(View.GONE);
            holder.partnerNameLabel.setVisibility(View.GONE);
            holder.partnerNameColon.setVisibility(View.GONE);
        }

        // PRICE
        String prefixPrice = String.format(Locale.getDefault(), "%s %s", order.currency_temp, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total));
        // The total shows currency_temp, a space, then total grouped by the default locale; for
        // example a total of 250000 under an English locale reads 250,000 after the currency.
        holder.totalText.setText(prefixPrice);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    /**
     * Row views are looked up once per inflated view; the partner label and colon are held
     * separately so they can be shown or hidden together with the partner name.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView titleText;
        public final TextView statusText;
        public final TextView dateText;
        public final TextView sellerNameText, partnerNameText, partnerNameLabel, partnerNameColon;
        public final TextView categoryText;
        public final TextView totalText;
        public ViewHolder(View contactView) {
            super(contactView);
            icon = contactView.findViewById(R.id.icon);
            titleText = contactView.findViewById(R.id.title_text);
            statusText = contactView.findViewById(R.id.status);
            dateText = contactView.findViewById(R.id.date_text);
            sellerNameText = contactView.findViewById(R.id.seller_name);
            partnerNameText = contactView.findViewById(R.id.partner_name);
            partnerNameLabel = contactView.findViewById(R.id.partner_name_label);
            partnerNameColon = contactView.findViewById(R.id.partner_name_colon);
            categoryText = contactView.findViewById(R.id.category);
            totalText = contactView.findViewById(R.id.total_price);
        }
    }
}
