/*
 * Displays a list of destinations as rows that show each address, and lets the user remove the
 * last destination. The constructor keeps the caller's ArrayList itself, so a removal here changes
 * that same list. After a removal the adapter redraws every row and asks the owning courier
 * fragment to recompute the multi-destination distance. Only the final row shows its close button,
 * so destinations can only be removed from the end.
 */
package com.renberel.kiospasjambi.adapter.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.item.ItemViewCourrierFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.model.Destination;

import java.util.ArrayList;

public class ItemCourrierMultiDestinationAdapter extends RecyclerView.Adapter<ItemCourrierMultiDestinationAdapter.ViewHolder> {

    private Context context;
    private int resource;
    private PrefManager prefManager;
    private ArrayList<Destination> destinations;
    /**
     * Horizontal padding, in pixels, for each row's address text. Top and bottom padding are
     * forced to zero.
     */
    private int multiPaddingStart, multiPaddingEnd;
    private ItemViewCourrierFragment fragment;

    public ItemCourrierMultiDestinationAdapter(Context ctx,
                                               int resource,
                                               PrefManager prefManager,
                                               ArrayList<Destination> destinations,
                                               int multiPaddingStart,
                                               int multiPaddingEnd,
                                               ItemViewCourrierFragment fragment) {
        this.context = ctx;
        this.resource = resource;
        this.prefManager = prefManager;
        this.destinations = destinations;
        this.multiPaddingStart = multiPaddingStart;
        this.multiPaddingEnd = multiPaddingEnd;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ItemCourrierMultiDestinationAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the layout resource given to the constructor, with attachToRoot false so that
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(this.resource, parent, false);
        // Padding is applied once per new holder rather than on every bind, because it is the same
        // for every position.
        ViewHolder holder = new ViewHolder(view);

        // Customize Destination Adapter
        holder.destinationText.setPadding(
                multiPaddingStart,
                0,
                multiPaddingEnd,
                0
        );

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemCourrierMultiDestinationAdapter.ViewHolder holder, final int position) {
        Destination destination = this.destinations.get(position);
        holder.destinationText.setText(destination.address);
        // The last index is size minus one, so with three destinations only position 2 gets the
        // close button; an empty list binds no rows at all.
        if (position == (this.getItemCount() - 1)) {
            // Show close button only for last item
            holder.closeButton.setVisibility(View.VISIBLE);
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the entry from the shared list, then notifyDataSetChanged rebinds
                    // every row so that the new last row gains the close button; setDistanceMulti
                    // runs only after the removal.
                    destinations.remove(position);
                    notifyDataSetChanged();
                    fragment.setDistanceMulti();
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the address text lines up
            // the same way on every row.
            holder.closeButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return this.destinations.size();
    }

    /**
     * Looks up the three child views by id once for each inflated row, so binding does not search
     * the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView destinationIcon;
        public TextView destinationText;
        public ImageButton closeButton;

        public ViewHolder(View v) {
            super(v);
            destinationIcon = v.findViewById(R.id.destination_button);
            destinationText = v.findViewById(R.id.destination);
            closeButton = v.findViewById(R.id.close_button);
        }
    }
}
