package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Category;

import java.util.ArrayList;

public class CategoryLabelAdapter extends RecyclerView.Adapter<CategoryLabelAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox categoryCheck;
        public final LinearLayout categoryLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            categoryCheck = itemView.findViewById(R.id.category_name);
            categoryLayout = itemView.findViewById(R.id.category_layout);
        }
    }

    // Store a member variable for the categories
    private final ArrayList<Category> categories;

    // Store the context for easy access
    private final Context context;

    // Pass in the category list into the constructor
    public CategoryLabelAdapter(Context context, ArrayList<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @NonNull
    @Override
    public CategoryLabelAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(context)
                .inflate(R.layout.list_category_label, parent, false);

        // Return a new holder instance
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(@NonNull final CategoryLabelAdapter.ViewHolder viewHolder, int position) {
        // Get the data model based on position
        final Category category = categories.get(position);

        // Set item views based on your views and data model
        viewHolder.categoryCheck.setText(category.name);

        // Clear the listener to avoid repeat action before set checked value,
        // this case this is reused view usually
        viewHolder.categoryCheck.setOnCheckedChangeListener(null);

        // Set the checked value of checkbox from category value
        viewHolder.categoryCheck.setChecked(category.selected);
        CustomColor.changeBackgroundColorOutlineCircle(viewHolder.categoryCheck.getContext(), viewHolder.categoryCheck);
        if(category.selected ) {
            CustomColor.changeTextColor(viewHolder.categoryCheck.getContext(), viewHolder.categoryCheck);
        } else {
            viewHolder.categoryCheck.setTextColor(
                    ContextCompat.getColor(viewHolder.categoryCheck.getContext(), R.color.account_setting_tab_menu_text_inactive));
        }

        // Initiate the event behaviour of this repeated checkbox after set value
        viewHolder.categoryCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-Assign the checked value to the model
                category.selected = isChecked;
                if(isChecked) {
                    CustomColor.changeTextColor(viewHolder.categoryCheck.getContext(), viewHolder.categoryCheck);
                } else {
                    viewHolder.categoryCheck.setTextColor(
                            ContextCompat.getColor(viewHolder.categoryCheck.getContext(), R.color.account_setting_tab_menu_text_inactive));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
