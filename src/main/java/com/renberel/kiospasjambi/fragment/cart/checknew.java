/*
 * Shows a fixed completion message after a new checkout and closes the host activity when the
 * confirm button is tapped. onCreateView binds the views, sets the activity toolbar title and
 * wires the button through init. On the first view creation for this instance, it takes the Order
 * from a CheckoutActivity host and sets the content text.
 */
package com.renberel.kiospasjambi.fragment.cart;

import android.app.Activity;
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
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Order;

public class checknew extends Fragment{

    private static final String TAG = checknew.class.getSimpleName();

    /**
     * True until the first onCreateView of this instance and set back to true in onDestroy, so the
     * guarded block runs once per fragment lifetime.
     */
    private Boolean isFirst = true;

    private String unique_id;
    private View rootView;
    private StringRequest strReq;

    private ViewHolder viewHolder;
    private Order order;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // view
        rootView = inflater.inflate(R.layout.fragment_check_new, container, false);

        // view binding
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);


        // get extras
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        // init
        init();

        // A view recreated for the same instance skips this block.
        if (isFirst) {

            isFirst = false;

            // assign from activity
            if (getActivity() instanceof CheckoutActivity) {

                // assign
                order = ((CheckoutActivity) getActivity()).getOrder();
            }

            // content
            viewHolder.contentText.setText(getString(R.string.cart_checkout_new_content));

        }

        // return
        return rootView;

    } // end onCreateView


    /*
     * ViewHolder inner class
     */
    public static class ViewHolder {

        public final TextView toolbarText;
        public final TextView contentText;
        public final Button confirmButton;


        /*
         * ViewHolder Constructor
         */
        public ViewHolder(View rootView, Activity activity) {

            // initialize
            toolbarText = activity.findViewById(R.id.toolbar_title);
            // contentText and confirmButton come from the fragment's own layout, while toolbarText
            // comes from the activity's.
            contentText = rootView.findViewById(R.id.content);
            confirmButton = rootView.findViewById(R.id.button_confirm);

        } // end ViewHolder

    } // end ViewHolder


    /*
     * init
     */
    private void init() {

        // set toolbar
        viewHolder.toolbarText.setText(getString(R.string.cart_checkout_new_title));

        // confirm button
        viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {

            // Finishing the host closes the whole screen, not just this fragment.
            @Override
            public void onClick(View view) {

                // finish
                getActivity().finish();

            }

        });

        CustomColor.changeBackgroundColor(getContext(), viewHolder.confirmButton);

    } // end init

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

        // Resetting here means a later onCreateView on this same instance repeats the first-time
        // setup.
        isFirst = true;

    } // end onDestroy

} // end class
