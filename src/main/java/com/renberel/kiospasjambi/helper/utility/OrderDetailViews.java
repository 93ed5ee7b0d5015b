/*
 * Finds the views that both order detail layouts share and fills them from an Order. The holder
 * builds it from the inflated layout and calls init once before any data arrives. Once the order
 * is loaded, it calls showDelivery and showPrices. Each branch in those two methods sets a view
 * either visible or gone, so calling them again for a changed order leaves no row from the earlier
 * one showing. The static helpers skip null and empty strings, and showDelivery builds its text
 * with two of them.
 */
package com.renberel.kiospasjambi.helper.utility;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.ordersell.OrderSellDetailPricesAdapter;
import com.renberel.kiospasjambi.model.Order;
import com.renberel.kiospasjambi.model.OrderPrice;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The views that the detail of an order shows alike for its buyer (OrderDetailFragment) and for
 * its seller (OrderSellDetailActivity), with the ids both layouts share, and how the expedition,
 * the notes, the driver, the price lines and the total are shown on them. Each screen's
 * ViewHolder adds its own views (the buttons, the supplier or the customer).
 */
public class OrderDetailViews {
    public final LinearLayout mainLayout;
    public final TextView statusTitleView;
    public final TextView statusDetailView;
    public final TextView orderNoView;
    public final TextView dateView;
    public final LinearLayout linesLayout;
    public final LinearLayout destinationsLayout;
    public final LinearLayout addressLayout;
    public final TextView addressView;
    public final TextView expeditionView;
    public final TextView noteView;
    public final TextView rejectNoteView;
    public final LinearLayout driverLayout;
    public final TextView driverNameView;
    public final TextView driverVehicleView;
    public final RecyclerView pricesList;
    public final TextView totalPriceView;

    /**
     * Each field comes from findViewById on the given root. Both layouts therefore need every id
     * listed here, because init and the show methods use these fields without checking them.
     */
    public OrderDetailViews(View view) {
        mainLayout = view.findViewById(R.id.main_layout);
        statusTitleView = view.findViewById(R.id.order_detail_status_title);
        statusDetailView = view.findViewById(R.id.order_detail_status_detail);
        orderNoView = view.findViewById(R.id.order_detail_order_no);
        dateView = view.findViewById(R.id.order_detail_date);
        linesLayout = view.findViewById(R.id.order_detail_lines);
        destinationsLayout = view.findViewById(R.id.order_detail_destinations);
        addressLayout = view.findViewById(R.id.order_detail_address_layout);
        addressView = view.findViewById(R.id.order_detail_address);
        expeditionView = view.findViewById(R.id.order_detail_expedition);
        noteView = view.findViewById(R.id.order_detail_note);
        rejectNoteView = view.findViewById(R.id.order_detail_reject_note);
        driverLayout = view.findViewById(R.id.order_detail_driver_layout);
        driverNameView = view.findViewById(R.id.order_detail_driver_name);
        driverVehicleView = view.findViewById(R.id.order_detail_driver_vehicle);
        pricesList = view.findViewById(R.id.order_detail_prices);
        totalPriceView = view.findViewById(R.id.order_detail_total_price);
    }

    /**
     * Hides the detail until the order has arrived and colors the status and the total.
     */
    public void init(Context context) {
        // Nothing in this class makes the main layout visible again, so the caller must show it
        // once the order has arrived.
        mainLayout.setVisibility(View.GONE);
        pricesList.setLayoutManager(new LinearLayoutManager(context));
        // With nested scrolling off, a drag on the price list moves the surrounding screen rather
        // than the list on its own.
        pricesList.setNestedScrollingEnabled(false);

        CustomColor.changeTextColor(context, statusTitleView);
        CustomColor.changeTextColor(context, totalPriceView);
    }

    /**
     * The expedition with its service and waybill, the notes and the driver.
     */
    public void showDelivery(Context context, Order order) {
        // expedition
        if (order.use_expedition == Order.USE_EXPEDITION_YES && order.expedition != null) {
            // The expedition and service are joined with a comma. For example, "A" and "B" give
            // "A, B", while a null service gives just "A".
            String expedition = joinNotNull(order.expedition, order.service);
            if (order.waybill != null) {
                // The order_detail_waybill format takes the joined expedition text as its first
                // argument and the waybill as its second.
                expedition = String.format(Locale.getDefault(), context.getString(R.string.order_detail_waybill), expedition, order.waybill);
            }
            expeditionView.setText(expedition);
            expeditionView.setVisibility(View.VISIBLE);
        } else {
            expeditionView.setVisibility(View.GONE);
        }

        // A null or empty note hides its view instead of leaving an empty line.
        setTextOrHide(noteView, order.note);
        setTextOrHide(rejectNoteView, order.reject_note);

        // driver
        if (order.driver != null) {
            driverNameView.setText(order.driver.name);
            // If both the model and the plate are null or empty, joinNotNull returns "". The
            // vehicle line is then hidden while the driver's name still shows.
            setTextOrHide(driverVehicleView, joinNotNull(order.driver.driver_model, order.driver.driver_license_plate));
            driverLayout.setVisibility(View.VISIBLE);
        } else {
            driverLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The price lines (none hides the list) and the total.
     */
    public void showPrices(Context context, Order order, ArrayList<OrderPrice> orderPrices) {
        // A new adapter is set on every call, so the list always shows the latest lines.
        if (orderPrices != null && orderPrices.size() > 0) {
            pricesList.setAdapter(new OrderSellDetailPricesAdapter(context, orderPrices, order.currency));
            pricesList.setVisibility(View.VISIBLE);
        } else {
            pricesList.setVisibility(View.GONE);
        }
        // The number is grouped by the device locale. For example, currency "Rp" and a total of
        // 150000 show as "Rp 150.000" in a locale that groups with dots.
        totalPriceView.setText(String.format(Locale.getDefault(), "%s %s", order.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));
    }

    /**
     * Shows the text, or hides the view when the text is null or empty. A hidden view keeps
     * whatever text it had before.
     */
    public static void setTextOrHide(TextView view, String text) {
        if (text != null && text.length() > 0) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a newline only when the builder already holds text, and skips null or empty text. For
     * example, "a", null and "b" in turn give "a\nb".
     */
    public static void appendLine(StringBuilder builder, String text) {
        if (text != null && text.length() > 0) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(text);
        }
    }

    /**
     * Joins the parts that are neither null nor empty with ", ", so there is no leading or
     * trailing separator. With no parts, or only empty ones, it returns "".
     */
    public static String joinNotNull(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null && part.length() > 0) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(part);
            }
        }
        return builder.toString();
    }
}
