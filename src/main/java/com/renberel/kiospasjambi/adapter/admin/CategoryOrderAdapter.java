/*
 * Shows the order-category choices in the order filter dialog as a single-selection list,
 * highlighting the chosen row. A tap records the category value and its index in both the sales
 * fragment and the dialog, then rebinds the old and new rows. Every bind reads the selected index
 * back from the fragment, so the fragment's stored position decides which row is highlighted.
 * categoryOrderLabel and categoryOrderValue are index-aligned: a row shows the label at its index
 * and hands on the value at the same index.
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

public class CategoryOrderAdapter extends RecyclerView.Adapter<CategoryOrderAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout categoryOrderLayout;
        public final TextView categoryOrder;

        public ViewHolder(View v) {
            super(v);
            categoryOrderLayout = v.findViewById(R.id.category_order_layout);
            categoryOrder = v.findViewById(R.id.category_order);
        }
    }

    private final Context context;
    private final ArrayList<String> categoryOrderLabel;
    private final ArrayList<String> categoryOrderValue;
    private final AdminInfoSalesFragment fragment;
    private final FilterOrderDialog dialog;
    /**
     * Public but rewritten from fragment.getCategoryPosition() on every bind, so it only mirrors
     * the fragment's state between binds.
     */
    public int selectedPosition;

    public CategoryOrderAdapter(Context context, ArrayList<String> categoryOrderLabel, ArrayList<String> categoryOrderValue, AdminInfoSalesFragment fragment, FilterOrderDialog dialog) {
        this.context = context;
        this.categoryOrderLabel = categoryOrderLabel;
        this.categoryOrderValue = categoryOrderValue;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_category_order, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {
        viewHolder.categoryOrder.setText(categoryOrderLabel.get(position));

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both rows are rebound on a later layout pass, after this handler has saved the
                // new position in the fragment. Example: row 0 is selected and row 2 is tapped.
                // Rows 0 and 2 are rebound, both read position 2, and row 2 becomes bold and
                // outlined while row 0 reverts.
                notifyItemChanged(selectedPosition);
                selectedPosition = viewHolder.getAdapterPosition();
                notifyItemChanged(selectedPosition);
                // The current adapter position is used instead of the bound position so a shifted
                // row still sends the right value. The fragment and the dialog both get the value
                // and the index, keeping them in step.
                fragment.setCategory(categoryOrderValue.get(viewHolder.getAdapterPosition()));
                dialog.setCategory(categoryOrderValue.get(viewHolder.getAdapterPosition()));
                fragment.setCategoryPosition(viewHolder.getAdapterPosition());
                dialog.setCategoryPosition(viewHolder.getAdapterPosition());
            }
        });

        selectedPosition = fragment.getCategoryPosition();

        // Each branch sets background, text colour and typeface, so a recycled row never keeps the
        // other state's styling.
        if (selectedPosition == position) {
            CustomColor.changeBackgroundColorCustomOutlineCircle(context, viewHolder.categoryOrderLayout, 50);
            CustomColor.changeTextColor(context, viewHolder.categoryOrder);
            viewHolder.categoryOrder.setTypeface(null, Typeface.BOLD);
        } else {
            viewHolder.categoryOrderLayout.setBackgroundResource(R.drawable.background_unselected);
            viewHolder.categoryOrder.setTextColor(ContextCompat.getColor(context, R.color.colorText));
            viewHolder.categoryOrder.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public int getItemCount() {
        return categoryOrderLabel.size();
    }
}
