/*
 * Shows the confirmation screen after a complaint on a sell order is submitted. It inflates the
 * layout, sets the host activity's toolbar title and makes the finish button close the whole host
 * activity.
 */
package com.renberel.kiospasjambi.fragment.ordersell;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

public class OrderSellSubmittedComplainFragment extends Fragment {

    private static final String TAG = OrderSellSubmittedComplainFragment.class.getSimpleName();

    private ViewHolder viewHolder;

    private View rootView;

    public OrderSellSubmittedComplainFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_submitted_complain,container,false);
        // The toolbar title is looked up in the activity rather than in the fragment view, so the
        // activity's own layout must already contain it when this runs.
        viewHolder = new ViewHolder(rootView,getActivity());
        rootView.setTag(viewHolder);
        init();

        return rootView;
    }

    private void init() {
        viewHolder.toolbarText.setText(getString(R.string.order_sell_submitted_complain_title));

        viewHolder.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity instead of popping the fragment, so the user leaves the
                // complaint flow entirely.
                getActivity().finish();
            }
        });

        // Restyles the button after the listener is set; only its background changes.
        CustomColor.changeBackgroundColor(getContext(),viewHolder.finishButton);
    }

    public static class ViewHolder {

        public final TextView toolbarText;
        public final Button finishButton;

        public ViewHolder(View v, Activity a) {
            toolbarText = a.findViewById(R.id.toolbar_title);
            finishButton = v.findViewById(R.id.button_finish);
        }
    }
}
