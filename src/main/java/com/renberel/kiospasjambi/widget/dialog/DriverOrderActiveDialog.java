/*
 * Shows the account's active orders in a bottom sheet, one tappable row per order. The caller must
 * call init with a layout resource and the account before the sheet is shown, because onCreateView
 * inflates that layout and then _init fills it. _init inflates a frame_driver_info_order row for
 * each order and fills it with the customer photo, order number, date and total. Tapping a row
 * opens OrderDetailActivity for that order in driver mode.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.Order;

import java.text.NumberFormat;
import java.util.Locale;

public class DriverOrderActiveDialog extends BottomSheetDialogFragment{
    private static final String TAG = DriverOrderActiveDialog.class.getSimpleName();

    private ViewHolder viewHolder;
    /**
     * Layout supplied through init. It must contain driver_order_layout, which the ViewHolder
     * looks up.
     */
    private int layoutResId;
    private Account account;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system, init has not run on this instance: layoutResId is 0 and account null, so the sheet closes.
        if (savedInstanceState != null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(layoutResId, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        _init();

        return rootView;
    }

    private void _init(){
        // A null order list hides the container but keeps its space (INVISIBLE). An empty list
        // leaves it visible with no rows.
        if(account.orders != null){
            viewHolder.orderActiveLayout.setVisibility(View.VISIBLE);
            // Old rows are cleared so that a recreated view does not show duplicates.
            viewHolder.orderActiveLayout.removeAllViews();
            LayoutInflater vi = LayoutInflater.from(getActivity());
            int orderSize = account.orders.size();
            for(int x=0;x<orderSize;x++){
                // Inflated without a parent, so the row root's layout attributes are dropped and
                // addView applies the container's defaults.
                View orderActiveView = vi.inflate(R.layout.frame_driver_info_order,null);
                // Declared final so the click listener below can capture this row's order.
                final Order order = account.orders.get(x);

                RelativeLayout orderLayout   = orderActiveView.findViewById(R.id.order_layout);
                ImageView orderPhoto         = orderActiveView.findViewById(R.id.order_photo);
                TextView orderID             = orderActiveView.findViewById(R.id.order_id);
                TextView orderDate           = orderActiveView.findViewById(R.id.order_date);
                TextView orderTotal          = orderActiveView.findViewById(R.id.order_total);
                TextView orderLabel          = orderActiveView.findViewById(R.id.order_label);

                // The photo URL is the base URL with the customer's photo appended. Glide loads it
                // with a corner radius of 15 pixels.
                String photoSource = ConstantsUrl.URL_USER_PHOTO+order.customer_photo;
                Glide.with(getContext()).load(photoSource).apply(RequestOptions.bitmapTransform(new RoundedCorners(15))).into(orderPhoto);
                orderID.setText(order.order_no);
                orderDate.setText(FunctionsTimezone.getDateInTimezoneStringV4Format(order.creation_date));
                // Currency and the total formatted for the device locale. For example, "IDR" with
                // 150000 gives "Total: IDR 150,000" in an English locale.
                orderTotal.setText(String.format(Locale.getDefault(),"Total: %s %s",order.currency_temp, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total)));

                orderLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                        // Opens the detail screen with the driver flag set to 1 and this order's
                        // unique_id, using REQUEST_DRIVER_REGISTER_DETAIL as the request code.
                        intent.putExtra(ConstantsExtras.EXTRA_DRIVER_FLAG, 1);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                        startActivityForResult(intent,ConstantRequests.REQUEST_DRIVER_REGISTER_DETAIL);
                    }
                });

                CustomColor.changeTextColor(getContext(),orderLabel);

                viewHolder.orderActiveLayout.addView(orderActiveView);
            }
        }else
            viewHolder.orderActiveLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the layout and account that onCreateView and _init read. It must be called before the
     * sheet is shown.
     */
    public void init(int layoutResId, Account account){
        this.layoutResId = layoutResId;
        this.account = account;
    }

    public static class ViewHolder {
        public final LinearLayout orderActiveLayout;

        public ViewHolder(View itemView) {
            orderActiveLayout = itemView.findViewById(R.id.driver_order_layout);
        }
    }
}
