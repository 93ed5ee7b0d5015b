/*
 * Shows the order-status choices in the order filter dialog as a single-selection list,
 * highlighting the chosen row. A tap saves the chosen status value in both the sales fragment and
 * the dialog, and the index in the fragment. It then rebinds the old and new rows. Each bind reads
 * the selected index from the fragment, which makes the fragment the source of the highlight.
 * statusOrderValue is read at the same index as statusOrderLabel.
 */
package com.renberel.kiospasjambi.adapter.admin;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoSalesFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.widget.dialog.FilterOrderDialog;

import java.util.ArrayList;

public class StatusOrderAdapter extends RecyclerView.Adapter<StatusOrderAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout statusOrderLayout;
        public final TextView statusOrder;

        public ViewHolder(View v) {
            super(v);
            statusOrderLayout = v.findViewById(R.id.status_order_layout);
            statusOrder = v.findViewById(R.id.status_order);
        }
    }

    private final Context context;
    private final ArrayList<String> statusOrderLabel;
    private final ArrayList<String> statusOrderValue;
    private final AdminInfoSalesFragment fragment;
    private final FilterOrderDialog dialog;
    /**
     * Starts at -1 but is overwritten from fragment.getStatusPosition() on every bind.
     */
    int selectedPosition = -1;

    public StatusOrderAdapter(Context context, ArrayList<String> statusOrderLabel, ArrayList<String> statusOrderValue, AdminInfoSalesFragment fragment, FilterOrderDialog dialog) {
        this.context = context;
        this.statusOrderLabel = statusOrderLabel;
        this.statusOrderValue = statusOrderValue;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_status_order, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {
        viewHolder.statusOrder.setText(statusOrderLabel.get(position));

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: row 1 is selected and row 3 is tapped. Rows 1 and 3 are notified, and
                // the fragment stores 3 before they rebind, so only row 3 is drawn bold and
                // outlined.
                notifyItemChanged(selectedPosition);
                selectedPosition = viewHolder.getAdapterPosition();
                notifyItemChanged(selectedPosition);
                fragment.setStatus(statusOrderValue.get(viewHolder.getAdapterPosition()));
                dialog.setStatus(statusOrderValue.get(viewHolder.getAdapterPosition()));
                // Unlike the category list, the dialog receives only the status value. The
                // highlighted index lives only in the fragment.
                fragment.setStatusPosition(viewHolder.getAdapterPosition());
            }
        });

        selectedPosition = fragment.getStatusPosition();

        // Both branches restyle background, text colour and typeface so recycled rows reflect only
        // the current selection.
        if (selectedPosition == position) {
            CustomColor.changeBackgroundColorCustomOutlineCircle(context, viewHolder.statusOrderLayout, 50);
            CustomColor.changeTextColor(context, viewHolder.statusOrder);
            viewHolder.statusOrder.setTypeface(null, Typeface.BOLD);
        } else {
            viewHolder.statusOrderLayout.setBackgroundResource(R.drawable.background_unselected);
            viewHolder.statusOrder.setTextColor(ContextCompat.getColor(context, R.color.colorText));
            viewHolder.statusOrder.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public int getItemCount() {
        // Row count follows the labels, so statusOrderValue must have at least as many entries for
        // every tap to find a value.
        return statusOrderLabel.size();
    }
}
