package com.renberel.kiospasjambi.adapter.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.SearchLabelActivity;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Label;

import java.util.ArrayList;

public class SearchLabelAdapter extends RecyclerView.Adapter<SearchLabelAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox nameView;
        public final LinearLayout nameLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            nameLayout = itemView.findViewById(R.id.name_layout);
        }
    }

    // Store a member variable for the labels
    private final ArrayList<Label> labelArr;

    // Pass in the label list into the constructor
    public SearchLabelAdapter(ArrayList<Label> labels) {
        this.labelArr = labels;
    }

    @NonNull
    @Override
    public SearchLabelAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_search_label, parent, false);

        // Return a new holder instance
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchLabelAdapter.ViewHolder viewHolder, int position) {

        // Get the data model based on position
        final Label label = labelArr.get(position);

        // Set item views based on your views and data model
        viewHolder.nameView.setText(label.name);

        // Clear the listener to avoid repeat action before set checked value,
        // this case this is reused view usually
        viewHolder.nameView.setOnCheckedChangeListener(null);

        // Set the checked value of checkbox from label status
        viewHolder.nameView.setChecked(label.status == 1);
        if (label.status == 1) {
            CustomColor.changeBackgroundColorLabel(viewHolder.nameView.getContext(), viewHolder.nameView);
        } else {
            CustomColor.changeBackgroundColorSilverLabel(viewHolder.nameView.getContext(), viewHolder.nameView);
        }

        // Initiate the event behaviour of this repeated checkbox after set value
        viewHolder.nameView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-Assign the checked value to the model
                label.status = isChecked ? 1 : 0;
                if (buttonView.getContext() instanceof SearchLabelActivity) {
                    ((SearchLabelActivity) buttonView.getContext()).search();
                }
                if(isChecked) {
                    CustomColor.changeBackgroundColorLabel(viewHolder.nameView.getContext(), viewHolder.nameView);
                } else {
                    CustomColor.changeBackgroundColorSilverLabel(viewHolder.nameView.getContext(), viewHolder.nameView);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return labelArr.size();
    }
}
