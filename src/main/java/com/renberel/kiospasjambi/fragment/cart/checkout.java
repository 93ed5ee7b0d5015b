/*
 * Shows payment instructions for an order that has just been checked out. On the first view
 * creation, it takes the Order from the host CheckoutActivity and fills in the total with its
 * currency, the confirmation code, the bank account number and name, and a reject day and date,
 * each through a formatted string resource. The total uses default-locale grouping: with an
 * English locale, a total_price of 150000 reads as the currency followed by 150,000. The detail
 * button opens OrderDetailPaymentActivity. The confirm button opens OrderConfirmPaymentActivity
 * and finishes this activity, and both buttons pass the order id read from the host intent.
 */
package com.renberel.kiospasjambi.fragment.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CheckoutActivity;
import com.renberel.kiospasjambi.act.order.OrderConfirmPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailPaymentActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Order;

import java.text.NumberFormat;
import java.util.Locale;

public class checkout extends Fragment{

    private static final String TAG = checkout.class.getSimpleName();
    private static final String TAG_VIEW_CHECKOUT = "view_checkout";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ORDER = "order";

    /**
     * Guards the first-view block in onCreateView; cleared there and set back to true in
     * onDestroy.
     */
    private Boolean isFirst = true;

    /**
     * Order id from the host intent's EXTRA_SELECTED_ORDER_ID, passed on by both buttons; it is
     * null when the extra is absent.
     */
    private String unique_id;
    private View rootView;
    private StringRequest strReq;

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Only set when the host is a CheckoutActivity, and loadOrder needs it to be non-null, so this
     * fragment requires that host.
     */
    private Order order;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // view
        rootView = inflater.inflate(R.layout.fragment_checkout, container, false);

        // view binding
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);


        // get extras
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        // init
        init();

        // init runs on every view creation to rebind the listeners, while the order is only read
        // and displayed the first time for this instance.
        if (isFirst) {

            isFirst = false;

            // assign from activity
            if (getActivity() instanceof CheckoutActivity) {

                // assign
                order = ((CheckoutActivity) getActivity()).getOrder();
            }

            // load
            loadOrder();

        }

        // return
        return rootView;

    } // end onCreateView


    /*
     * ViewHolder inner class
     */
    public static class ViewHolder {

        /**
         * toolbarText is found in the activity's layout; all the other views are found in the
         * fragment's.
         */
        public final TextView toolbarText;
        public final TextView totalPaymentLabelView;
        public final TextView totalPaymentView;

        public final TextView paymentMethodLabelView;
        public final TextView informationView;
        public final TextView warningView;
        public final TextView bcaAccountView;
        public final Button detailButton;
        public final Button confirmButton;

        /*
         * ViewHolder Constructor
         */
        public ViewHolder(View rootView, Activity activity) {

            // initialize
            toolbarText = activity.findViewById(R.id.toolbar_title);
            totalPaymentLabelView = rootView.findViewById(R.id.total_payment_label);
            totalPaymentView = rootView.findViewById(R.id.total_payment);

            paymentMethodLabelView = rootView.findViewById(R.id.payment_method_label);
            informationView = rootView.findViewById(R.id.information);
            warningView = rootView.findViewById(R.id.warning);
            bcaAccountView = rootView.findViewById(R.id.payment_method_bca_account);

            detailButton = rootView.findViewById(R.id.view_detail);
            confirmButton = rootView.findViewById(R.id.button_confirm);

        } // end ViewHolder

    } // end ViewHolder


    /*
     * init
     */
    private void init() {

        // preferences
        prefManager = new PrefManager(getContext());

        // set toolbar
        viewHolder.toolbarText.setText(getString(R.string.cart_checkout_title));

        // apply theme colors
        CustomColor.changeTextColor(getContext(), viewHolder.totalPaymentLabelView);
        CustomColor.changeTextColor(getContext(), viewHolder.detailButton);

        CustomColor.changeTextColor(getContext(), viewHolder.paymentMethodLabelView);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.confirmButton);



        // detail button
        viewHolder.detailButton.setOnClickListener(new View.OnClickListener() {

            // Opens the payment detail screen for the same order; this activity stays open, so
            // going back returns here.
            @Override
            public void onClick(View v) {

                // intent
                Intent intent = new Intent(getContext(), OrderDetailPaymentActivity.class);

                // extra
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, unique_id);

                // start
                startActivity(intent);

            }

        });

        // confirm button
        viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {

            // Opens the confirmation screen and then finishes this activity, so going back from
            // confirmation does not return to these instructions.
            @Override
            public void onClick(View view) {

                // intent
                Intent intent = new Intent(getContext(), OrderConfirmPaymentActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, unique_id);

                // start
                startActivity(intent);

                // close
                getActivity().finish();

            }

        });



    } // end init

    /*
     * loadOrder
     */
    private void loadOrder() {

        // total payment
        viewHolder.totalPaymentView.setText(String.format(Locale.getDefault(), "%s %s", order.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));

        // confirmation code
        viewHolder.informationView.setText(String.format(Locale.getDefault(), getString(R.string.checkout_information), order.confirmation_code));

        // bca account
        viewHolder.bcaAccountView.setText(String.format(Locale.getDefault(), getString(R.string.checkout_bank_account),
                order.bca_account_number, order.bca_account_name));

        // reject date
        viewHolder.warningView.setText(String.format(Locale.getDefault(), getString(R.string.checkout_warning), order.reject_day, order.reject_date));

    } // end loadOrder

    /*
     * onStop
     */
    @Override
    public void onStop() {

        // cancel strReq
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();

    } // end onStop

    /*
     * onDestroy
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Resetting here lets a later onCreateView on this same instance read and display the
        // order again.
        isFirst = true;

    } // end onDestroy

} // end class
