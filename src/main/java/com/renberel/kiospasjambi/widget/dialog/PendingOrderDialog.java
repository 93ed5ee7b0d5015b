/*
 * Shows a bottom sheet listing the notifications passed to init, with a divider between rows. No
 * data is fetched: init must supply the list before the sheet is shown, and _init in onCreateView
 * binds it to PendingOrderAdapter in a vertical list.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.order.PendingOrderAdapter;
import com.renberel.kiospasjambi.model.Notifications;

import java.util.ArrayList;

public class PendingOrderDialog extends BottomSheetDialogFragment {
    private static final String TAG = PendingOrderDialog.class.getSimpleName();

    // ViewHolder
    private ViewHolder viewHolder;

    // Array
    private ArrayList<Notifications> notifications;

    public static class ViewHolder {
        public final RecyclerView listPendingOrder;

        public ViewHolder(View view) {
            listPendingOrder = view.findViewById(R.id.list_pending_order);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pending_order, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        _init();

        return view;
    }

    /**
     * Without an attached activity no adapter is set and the list stays empty.
     */
    private void _init() {
        if (getActivity() != null) {
            // If init was never called, the adapter receives null.
            PendingOrderAdapter pendingOrderAdapter = new PendingOrderAdapter(getActivity(), notifications);

            // Set the PendingOrderAdapter to the RecyclerView
            viewHolder.listPendingOrder.setAdapter(pendingOrderAdapter);

            // Initializing a new vertical LinearLayoutManager
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

            // Set the layoutManager to the RecyclerView
            viewHolder.listPendingOrder.setLayoutManager(linearLayoutManager);

            // drawable line in between listOrder
            Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.divider_list);
            // The custom divider drawable replaces the default one and follows the layout
            // manager's vertical orientation.
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(viewHolder.listPendingOrder.getContext(), linearLayoutManager.getOrientation());
            dividerItemDecoration.setDrawable(dividerDrawable);
            viewHolder.listPendingOrder.addItemDecoration(dividerItemDecoration);
        }
    }

    /**
     * Must run before the sheet is shown, because onCreateView reads the list when the view is
     * built.
     */
    public void init(ArrayList<Notifications> notifications) {
        this.notifications = notifications;
    }
}
