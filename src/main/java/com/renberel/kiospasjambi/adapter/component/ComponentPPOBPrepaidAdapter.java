/*
 * Lists prepaid products, each with its name and a formatted rupiah price, and lets the user
 * select one. selectedPosition is shared between binding and the click handler. Binding paints the
 * selected row with a darkened preference colour and every other row white. A tap moves the
 * selection, redraws only the old and new rows, and passes the tapped product's code to the owning
 * ComponentPPOBPrepaidFragment.
 */
package com.renberel.kiospasjambi.adapter.component;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBPrepaidFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.ComponentPPOB;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ComponentPPOBPrepaidAdapter extends RecyclerView.Adapter<ComponentPPOBPrepaidAdapter.ViewHolder> {


    private final Context context;
    private final ArrayList<ComponentPPOB> list;
    private final ComponentPPOBPrepaidFragment fragment;


    public ComponentPPOBPrepaidAdapter(Context context, ArrayList<ComponentPPOB> list, ComponentPPOBPrepaidFragment fragment) {
        this.context = context;
        this.list = list;
        this.fragment = fragment;
    }

    /**
     * Adapter index of the highlighted row. -1 means nothing is selected yet, so every row binds
     * as unselected.
     */
    int selectedPosition = -1;

    @NonNull
    @Override
    public ComponentPPOBPrepaidAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View listItem = layoutInflater.inflate(R.layout.list_ppob_prepaid, parent, false);

        return new ComponentPPOBPrepaidAdapter.ViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(@NonNull final ComponentPPOBPrepaidAdapter.ViewHolder viewHolder, int position) {
        final ComponentPPOB componentPPOB = list.get(position);
        viewHolder.standardPrice.setText(componentPPOB.name);
        // Groups digits by the device locale. For example, price 10000 becomes "Rp 10,000" under
        // an English locale and "Rp 10.000" under an Indonesian one.
        viewHolder.priceText.setText(String.format(Locale.getDefault(), "Rp %s",
                NumberFormat.getNumberInstance(Locale.getDefault()).format(componentPPOB.price)));
        // Both branches set every colour, because a recycled row may carry the other state's
        // styling.
        if (selectedPosition == position) {
            viewHolder.listLayout.setCardBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(context)));
            CustomColor.changeTextColorFont(context, viewHolder.priceText);
            CustomColor.changeTextColorFont(context, viewHolder.standardPrice);
        } else {
            viewHolder.listLayout.setCardBackgroundColor(Color.WHITE);
            CustomColor.changeTextColor(context, viewHolder.priceText);
            viewHolder.standardPrice.setTextColor(ContextCompat.getColor(context, R.color.colorGrey));

        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old row is notified before the index changes and the new row after. Both
                // then rebind and pick their branch by comparing against selectedPosition. For
                // example, with row 2 selected, tapping row 5 repaints 2 white and 5 dark.
                // getAdapterPosition gives the row's current index, not the one captured at bind
                // time.
                notifyItemChanged(selectedPosition);
                selectedPosition = viewHolder.getAdapterPosition();
                notifyItemChanged(selectedPosition);

                // The code is reported on every tap, including a repeat tap on the already
                // selected row.
                fragment.productCode(componentPPOB.product_code);
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {


        /**
         * Despite its name, this view is given the product name in onBindViewHolder.
         */
        public final TextView standardPrice;
        public final TextView priceText;
        public final CardView listLayout;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            standardPrice = itemView.findViewById(R.id.standard_price);
            priceText = itemView.findViewById(R.id.price_prepaid);
            listLayout = itemView.findViewById(R.id.list_layout);

        }

    }
}
