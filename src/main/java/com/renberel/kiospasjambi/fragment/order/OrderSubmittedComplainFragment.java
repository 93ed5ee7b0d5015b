/*
 * Shows a fixed screen with a toolbar title and a themed finish button; tapping the button closes
 * the whole host activity. Nothing is loaded or sent.
 */
package com.renberel.kiospasjambi.fragment.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

public class OrderSubmittedComplainFragment extends Fragment {
    private static final String TAG = OrderSubmittedComplainFragment.class.getSimpleName();

    /**
     * Kept as a field, but only onCreateView uses it.
     */
    private View rootView;
    private ViewHolder viewHolder;

    public static class ViewHolder {
        public final TextView toolbarText;
        public final Button finishButton;

        public ViewHolder(View view, Activity act) {
            // The title view comes from the host activity's layout, not from this fragment's
            // layout.
            toolbarText = act.findViewById(R.id.toolbar_title);
            finishButton = view.findViewById(R.id.button_finish);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_submitted, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }


    private void init() {
        viewHolder.toolbarText.setText(getString(R.string.order_submitted_complain_title));

        viewHolder.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish ends the host activity, not just this fragment, so the user goes back to
                // whatever screen started it.
                getActivity().finish();
            }
        });

        // Applies the app's themed background to the button once its listener is set.
        CustomColor.changeBackgroundColor(getContext(), viewHolder.finishButton);
    }
}
