/*
 * Binds a list of orders to RecyclerView rows: each row shows the order number, a supplier icon
 * loaded by Glide from the icon URL base plus the order's icon path, the creation date in the
 * local timezone, the supplier name, a status label and a category label. The numeric status picks
 * one of three color pairs for the status label. Tapping the row, or the payment label when the
 * order has payment text, opens one of three order screens for that order's unique_id, chosen from
 * category and status, and requests a result with REQUEST_ORDER_DETAIL. The stored context is cast
 * to Activity for those launches, so it must be one.
 */
package com.renberel.kiospasjambi.adapter.cta;

import android.app.Activity;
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
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.order.OrderPaymentInfoActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsOrder;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.Order;

import java.util.ArrayList;

public class AccountShoppingAdapter extends RecyclerView.Adapter<AccountShoppingAdapter.ViewHolder> {

    private static final String TAG = "AccountShoppingAdapter";
    /**
     * Used both to inflate rows and, cast to Activity, to start the order screens, so an
     * application context would fail on click.
     */
    private final Context context;
    /**
     * Stored as given, so the caller's later edits to this list show only after a RecyclerView
     * notify call.
     */
    private final ArrayList<Order> orders;

    public AccountShoppingAdapter(Context context, ArrayList<Order> orders) {
        this.context = context;
        this.orders = orders;
    }

    @NonNull
    @Override
    public AccountShoppingAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.list_account_shopping, parent, false);
        return new AccountShoppingAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountShoppingAdapter.ViewHolder holder, int position) {
        // Final so the two anonymous click listeners below can capture the order bound to this
        // row.
        final Order order = orders.get(position);

        //title
        holder.titleText.setText(order.order_no);

        //icon
        String icon_url = ConstantsUrl.URL_APP_ICON + order.supplier_icon;
        // RoundedCorners takes its radius in pixels, so the corner size does not scale with screen
        // density.
        Glide.with(context)
                .load(icon_url)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                .into(holder.icon);

        //order date
        holder.dateText.setText(FunctionsTimezone.getDateInTimezoneString(order.creation_date));

        //seller name
        holder.sellerNameText.setText(order.supplier_name);

        //order status
        holder.statusText.setText(FunctionsOrder.getOrderStatus(order.order_status, context));

        // Status 4 gets the order_status_done colors, -1 to -4 get the cancel colors, and any
        // other value, such as 0, 1, 2 or -99, falls to the process colors. Colors are set in
        // every branch because recycled rows would otherwise keep the previous order's colors.
        if (order.order_status == 4) {
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.order_status_done_background));
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.order_status_done_text));
        } else if (order.order_status == -1 || order.order_status == -2 || order.order_status == -3 || order.order_status == -4) {
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.order_status_cancel_background));
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.order_status_cancel_text));
        } else {
            holder.statusText.setBackgroundColor(ContextCompat.getColor(context, R.color.order_status_process_background));
            holder.statusText.setTextColor(ContextCompat.getColor(context, R.color.order_status_process_text));
        }

        //payment
        holder.paymentText.setBackgroundColor(CustomColor.lighten(CustomColor.getColorByPref(context), 0.6));
        // The background is the preference color lightened by 0.6, and the text color comes from
        // the same helper set.
        CustomColor.changeTextColorFont(context, holder.paymentText);
        // Visibility is set in both branches so that a recycled row which once showed payment text
        // is hidden again for an order whose payment_text is null.
        if (order.payment_text != null) {
            holder.paymentText.setVisibility(View.VISIBLE);
            holder.paymentText.setText(order.payment_text);

            holder.paymentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Category 5 is checked before status, so a category 5 order with status 1
                    // still opens OrderDetailActivity. Otherwise status 1 opens
                    // OrderCheckPaymentActivity, -99 opens OrderPaymentInfoActivity, and 2 or any
                    // other status opens OrderDetailActivity.
                    if (order.category == 5) {
                        Intent intent = new Intent(context, OrderDetailActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                        ((Activity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                    } else if (order.order_status == 1) {
                        Intent intent = new Intent(context, OrderCheckPaymentActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                        ((Activity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                    } else if (order.order_status == 2) {
                        Intent intent = new Intent(context, OrderDetailActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                        ((Activity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                    } else if (order.order_status == -99) {
                        Intent intent = new Intent(context, OrderPaymentInfoActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                        ((Activity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                    } else {
                        Intent intent = new Intent(context, OrderDetailActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                        ((Activity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                    }
                }
            });
        } else {
            holder.paymentText.setVisibility(View.GONE);
        }

        // Uses the same routing as the payment label, and it works even when that label is GONE.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (order.category == 5) {
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                    ((Activity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                } else if (order.order_status == 1) {
                    Intent intent = new Intent(context, OrderCheckPaymentActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                    ((Activity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                } else if (order.order_status == 2) {
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                    ((Activity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                } else if (order.order_status == -99) {
                    Intent intent = new Intent(context, OrderPaymentInfoActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                    ((Activity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                } else {
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                    ((Activity) context).startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                }
            }
        });

        holder.categoryText.setText(FunctionsOrder.getOrderCategory(order.category, context));
    }

    /**
     * Looks up each child view once per inflated row so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView titleText;
        public final TextView statusText;
        public final TextView dateText;
        public final TextView sellerNameText;
        public final TextView categoryText;
        public final TextView paymentText;

        public ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            titleText = view.findViewById(R.id.title_text);
            statusText = view.findViewById(R.id.status);
            dateText = view.findViewById(R.id.date_text);
            sellerNameText = view.findViewById(R.id.seller_name);
            categoryText = view.findViewById(R.id.category);
            paymentText = view.findViewById(R.id.payment_text);
        }
    }

    @Override
    public int getItemCount() {
        // The row count always follows the current size of the shared list.
        return orders.size();
    }
}
