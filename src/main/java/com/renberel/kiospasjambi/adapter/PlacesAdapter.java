/*
 * Shows place suggestions as a RecyclerView list, one row per entry with its description as the
 * text, and reports the suggestion of a tapped row to the listener given at construction.
 */
package com.renberel.kiospasjambi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.PlaceSuggestion;

import java.util.List;

public class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(PlaceSuggestion suggestion);
    }

    private final List<PlaceSuggestion> suggestions;
    private final OnItemClickListener listener;

    public PlacesAdapter(List<PlaceSuggestion> suggestions, OnItemClickListener listener) {
        // The list is kept by reference, so changes the caller makes to it show only after the
        // adapter is notified.
        this.suggestions = suggestions;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_place_suggestion, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PlaceSuggestion place = suggestions.get(position);
        holder.titleText.setText(place.getDescription());
        // The lambda captures the suggestion bound at this position, so a recycled row reports
        // whichever suggestion it was last bound to.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(place));
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.textViewSuggestion);
        }
    }
}
