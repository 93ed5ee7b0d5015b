/*
 * Lists region names inside a RegionBillDialog as a single-choice list. Binding gives the selected
 * row a darkened preference-colour background, and every other row white with grey text. Tapping a
 * row records its position and redraws the whole list. It then passes that region's product code
 * and name to the dialog and calls the dialog's applyRegion.
 */
package com.renberel.kiospasjambi.adapter.component;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.ComponentPPOB;
import com.renberel.kiospasjambi.widget.dialog.RegionBillDialog;

import java.util.ArrayList;

public class ComponentPPOBRegionBillAdapter extends RecyclerView.Adapter<ComponentPPOBRegionBillAdapter.ViewHolder> {


    private final Context context;
    private final ArrayList<ComponentPPOB> list;
    private final RegionBillDialog dialog;


    public ComponentPPOBRegionBillAdapter(Context context, ArrayList<ComponentPPOB> list, RegionBillDialog dialog) {
        this.context = context;
        this.list = list;
        this.dialog = dialog;
    }

    /**
     * -1 means no region is selected, so every row starts in the unselected style.
     */
    int selectedPosition = -1;

    @NonNull
    @Override
    public ComponentPPOBRegionBillAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View listItem = layoutInflater.inflate(R.layout.list_ppob_region_bill, parent, false);

        return new ComponentPPOBRegionBillAdapter.ViewHolder(listItem);
    }

    @Override
    public void onBindViewHolder(@NonNull final ComponentPPOBRegionBillAdapter.ViewHolder holder, final int position) {
        final ComponentPPOB componentPPOB = list.get(position);
        holder.nameRegion.setText(componentPPOB.name);

        // The background is set on the whole row view rather than on a card, so the full row width
        // is highlighted.
        if (selectedPosition == position) {
            holder.itemView.setBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(context)));
            CustomColor.changeTextColorFont(context, holder.nameRegion);
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
            holder.nameRegion.setTextColor(ContextCompat.getColor(context, R.color.colorGrey));

        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured when this row was bound. notifyDataSetChanged rebinds
                // every row, which clears the previous highlight without keeping the old index.
                selectedPosition = position;
                notifyDataSetChanged();
                // Code and name are handed over first, so both are already set on the dialog when
                // applyRegion runs.
                dialog.productCode(componentPPOB.product_code);
                dialog.productName(componentPPOB.name);
                dialog.applyRegion();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {


        /**
         * The only view bound per row; it shows the region name.
         */
        public final TextView nameRegion;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            nameRegion = itemView.findViewById(R.id.name_region);

        }

    }

}
