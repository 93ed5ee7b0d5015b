/*
 * Lists data plan products as cards with a name, description and formatted price, and each card
 * has its own detail link. Each row has two click paths. The detail view opens a
 * DetailDataPlanDialog with that plan's name, description and price. A click anywhere else on the
 * card marks it as the single selected row and hands its product code to the owning
 * ComponentPPOBDataPlanFragment. Selection lives in selectedPosition, and every row is rebound
 * after a change so only one card is highlighted.
 */
package com.renberel.kiospasjambi.adapter.component;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBDataPlanFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.ComponentPPOB;
import com.renberel.kiospasjambi.widget.dialog.DetailDataPlanDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ComponentPPOBDataPlanAdapter extends RecyclerView.Adapter<ComponentPPOBDataPlanAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<ComponentPPOB> list;
    /**
     * Row index of the chosen plan, or -1 before any click, which matches no row.
     */
    int selectedPosition = -1;
    private final ComponentPPOBDataPlanFragment fragment;

    public ComponentPPOBDataPlanAdapter(Context context, ArrayList<ComponentPPOB> list, ComponentPPOBDataPlanFragment fragment) {
        this.context = context;
        this.list = list;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_ppob_data_plan, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final ComponentPPOB componentPPOB = list.get(position);

        holder.nameView.setText(componentPPOB.name);
        holder.descriptionView.setText(componentPPOB.desc);

        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        // Uses the device locale for grouping, so 50000 reads "Rp 50,000" under an English locale.
        holder.priceView.setText(String.format(Locale.getDefault(), "Rp %s", numberFormat.format(componentPPOB.price)));

        holder.detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailDataPlanDialog detailDataPlanDialog = new DetailDataPlanDialog();
                // The dialog gets the layout it should inflate plus the plan's name, description
                // and price as its content.
                detailDataPlanDialog.init(R.layout.dialog_detail_data_plan, componentPPOB.name, componentPPOB.desc, componentPPOB.price);
                // The context is cast to AppCompatActivity to reach its fragment manager, so this
                // adapter must be built with an activity of that kind or the click throws
                // ClassCastException.
                detailDataPlanDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), ConstantsTag.TAG_DETAIL_DATA_PLAN);
                detailDataPlanDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                detailDataPlanDialog.setCancelable(true);
            }
        });

        // The card and all four text views are set in both branches; recycled holders would
        // otherwise carry the selected colours onto unselected rows.
        if (selectedPosition == position) {
            holder.listView.setCardBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(context)));

            CustomColor.changeTextColorFont(context, holder.detailView);
            CustomColor.changeTextColorFont(context, holder.nameView);
            CustomColor.changeTextColorFont(context, holder.descriptionView);
            CustomColor.changeTextColorFont(context, holder.priceView);
        } else {
            holder.listView.setCardBackgroundColor(Color.WHITE);

            CustomColor.changeTextColor(context, holder.detailView);
            // Unselected name, description and price share the grey resource, while the detail
            // link keeps the colour set by CustomColor.changeTextColor.
            holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorGrey));
            holder.descriptionView.setTextColor(ContextCompat.getColor(context, R.color.colorGrey));
            holder.priceView.setTextColor(ContextCompat.getColor(context, R.color.colorGrey));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the bind-time position, then rebinds every row so the old selection is
                // repainted white before the fragment gets the new product code.
                selectedPosition = position;
                notifyDataSetChanged();

                fragment.productCode(componentPPOB.product_code);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final TextView descriptionView;
        public final TextView priceView;
        public final TextView detailView;
        public final CardView listView;


        public ViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.name);
            descriptionView = view.findViewById(R.id.description);
            priceView = view.findViewById(R.id.price);
            detailView = view.findViewById(R.id.detail_list);
            listView = view.findViewById(R.id.list_layout);
        }
    }
}
