/*
 * Binds pending orders, held as Notifications records, to RecyclerView rows showing order number,
 * creation date, subtotal with currency, app icon and a status label. Tapping the row or its
 * view-order button opens one of three order screens, chosen first by category and then by order
 * status, and passes the order's unique_id as the selected order id. Every screen is started for a
 * result with the same request code, so the hosting activity gets the same code back whichever
 * screen was opened.
 */
package com.renberel.kiospasjambi.adapter.order;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.order.OrderPaymentInfoActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsOrder;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.Notifications;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PendingOrderAdapter extends RecyclerView.Adapter<PendingOrderAdapter.ViewHolder> {

    private final Context context;
    /**
     * Kept by reference, so later changes to the list show once the adapter is notified; both the
     * item count and the bound data are read from it.
     */
    private final ArrayList<Notifications> notifications;

    public PendingOrderAdapter(Context context, ArrayList<Notifications> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconApp;
        public final TextView orderNoText;
        public final TextView creationDateText;
        public final TextView subTotalText;
        public final TextView statusOrderText;
        public final Button viewOrderButton;
        public ViewHolder(View view) {
            super(view);
            this.iconApp = view.findViewById(R.id.icon_app);
            this.orderNoText = view.findViewById(R.id.order_no);
            this.creationDateText = view.findViewById(R.id.creation_date);
            this.subTotalText = view.findViewById(R.id.subtotal);
            this.statusOrderText = view.findViewById(R.id.status_order);
            this.viewOrderButton = view.findViewById(R.id.view_order);
        }
    }

    @NonNull
    @Override
    public PendingOrderAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // viewType is ignored, so every item uses the list_pending_order layout.
        View view = inflater.inflate(R.layout.list_pending_order, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PendingOrderAdapter.ViewHolder holder, int position) {
        // get data
        Notifications data = notifications.get(position);

        holder.orderNoText.setText(data.order_no);

        // The displayed date comes from FunctionsTimezone's V4 formatting of the raw creation_date
        // value.
        String date = FunctionsTimezone.getDateInTimezoneStringV4Format(data.creation_date);
        holder.creationDateText.setText(date);

        // The pending_order_total template gets the currency first and the grouped amount second;
        // grouping follows the device locale, so 150000 may read as 150,000 or 150.000.
        String subtotalString = String.format(
                Locale.getDefault(),
                context.getString(R.string.pending_order_total),
                data.currency_temp,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(data.subtotal)
        );
        holder.subTotalText.setText(subtotalString);

        // The record's icon name is appended to the fixed icon base URL.
        String iconUrl = ConstantsUrl.URL_APP_ICON + data.app_icon;
        // Glide loads asynchronously into the holder's ImageView, replacing any earlier request
        // for that view, and rounds the bitmap's corners with a radius of 15 pixels.
        Glide.with(this.context)
                .load(iconUrl)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(15)))
                .into(holder.iconApp);

        // FunctionsOrder turns the numeric status into a label, which is then placed into the
        // pending_order_status_order template.
        holder.statusOrderText.setText(String.format(
                Locale.getDefault(),
                context.getString(R.string.pending_order_status_order),
                FunctionsOrder.getOrderStatus(data.order_status, context))
        );

        // Listeners are set on every bind, so a recycled holder never keeps the previous item's
        // target; data is the record captured for this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If category is 5 go to order detail, otherwise choose by order status
                if(data.category == 5) {
                    // category is 5
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    // Category 5 takes precedence over status, so such an order opens the detail
                    // screen even with status 1 or -99. The context must be an AppViewActivity, or
                    // this cast throws ClassCastException on tap.
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, data.unique_id);
                    ((AppViewActivity)context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);

                } else if (data.order_status == 1) {
                    // Order status 1 handed to check payment
                    Intent intent = new Intent(context, OrderCheckPaymentActivity.class);
                    // Status 1 is the only case that opens the check-payment screen.
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, data.unique_id);
                    ((AppViewActivity)context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);

                } else if (data.order_status == 2) {
                    // order status 2 is handed to order detail
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    // Status 2 opens the same detail screen that the final fallback branch uses.
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, data.unique_id);
                    ((AppViewActivity)context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);

                } else if (data.order_status == -99) {
                    // order status -99 is shown payment info only
                    Intent intent = new Intent(context, OrderPaymentInfoActivity.class);
                    // Status -99 is the only case that opens the payment info screen.
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, data.unique_id);
                    ((AppViewActivity)context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);

                } else {
                    // other order statuses are handed to order detail
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    // Any other status, for example 0 or 3, lands here and opens the detail
                    // screen.
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, data.unique_id);
                    ((AppViewActivity)context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                }
            }
        });

        // The button repeats the row's routing exactly; if one listener changes and the other does
        // not, the row and its button open different screens.
        holder.viewOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If category is 5 go to order detail, otherwise choose by order status
                if(data.category == 5) {
                    // category is 5
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, data.unique_id);
                    ((AppViewActivity)context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);

                } else if (data.order_status == 1) {
                    // Order status 1 handed to check payment
                    Intent intent = new Intent(context, OrderCheckPaymentActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, data.unique_id);
                    ((AppViewActivity)context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);

                } else if (data.order_status == 2) {
                    // order status 2 is handed to order detail
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, data.unique_id);
                    ((AppViewActivity)context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);

                } else if (data.order_status == -99) {
                    // order status -99 is shown payment info only
                    Intent intent = new Intent(context, OrderPaymentInfoActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, data.unique_id);
                    ((AppViewActivity)context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);

                } else {
                    // other order statuses are handed to order detail
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, data.unique_id);
                    ((AppViewActivity)context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                }
            }
        });
        // The button's text colour is set through CustomColor on every bind, after its listener is
        // attached.
        CustomColor.changeTextColor(this.context, holder.viewOrderButton);

    }

    @Override
    public int getItemCount() {
        // The count is taken straight from the stored list at each call.
        return notifications.size();
    }
}
