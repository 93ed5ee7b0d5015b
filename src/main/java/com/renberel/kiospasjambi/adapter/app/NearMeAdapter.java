/*
 * Lists nearby items as cards that show a rounded image, a title, an optional description and a
 * distance, and greys out items that are closed. onBindViewHolder fills each recycled row from the
 * item list given to the constructor. Tapping a row starts ItemViewActivity with that item's view
 * uid as an extra. The open and closed branches set the same views in opposite ways, so a recycled
 * row never keeps the look of its previous item.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;
import java.util.Locale;

public class NearMeAdapter extends RecyclerView.Adapter<NearMeAdapter.ViewHolder> {

    /**
     * Holds the row's views, looked up once when the layout is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView productImage;
        public final TextView titleText;
        public final TextView descriptionText;
        public final TextView distanceText;
        public final TextView closedText;
        public final LinearLayout distanceLayout;
        public final CardView imageDisable;
        public final ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            productImage = itemView.findViewById(R.id.image);
            titleText = itemView.findViewById(R.id.title);
            descriptionText = itemView.findViewById(R.id.description);
            distanceText = itemView.findViewById(R.id.distance);
            closedText = itemView.findViewById(R.id.closed);
            distanceLayout = itemView.findViewById(R.id.distance_layout);
            imageDisable = itemView.findViewById(R.id.image_disable);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    // Store a member variable for the items
    private final ArrayList<Item> items;

    // Store the context for easy access
    private final Context context;

    // Pass in the item list into the constructor
    public NearMeAdapter(Context context, ArrayList<Item> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public NearMeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(context)
                .inflate(R.layout.list_near_me, parent, false);

        // Return a new holder instance
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(@NonNull NearMeAdapter.ViewHolder holder, int position) {
        // Get the data model based on position
        final Item item = items.get(position);

        // Only the first image is shown, so each item needs at least one entry in images; an empty
        // array throws here.
        String fullPathImage = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];

        // Corners of the loaded bitmap are rounded with a 15 pixel radius before it is placed in
        // the view.
        Glide.with(context)
                .load(fullPathImage)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(15)))
                .into(holder.productImage);

        // Set item views based on your views and data model
        holder.titleText.setText(item.title);

        // The listener captures this bind's item, so a recycled row opens the item it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ItemViewActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                context.startActivity(intent);
            }
        });

        // Only is_open equal to 1 counts as open. Any other value, such as 0, shows the closed
        // label and the overlay, mutes the text colours and swaps in the disabled location icon.
        if(item.is_open == 1) {
            holder.closedText.setVisibility(View.GONE);
            holder.imageDisable.setVisibility(View.GONE);
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
            holder.descriptionText.setTextColor(ContextCompat.getColor(context, R.color.colorTextLabel));
            holder.distanceText.setTextColor(ContextCompat.getColor(context, R.color.colorTextLabel));
            holder.icon.setImageResource(R.drawable.ic_location_outline);
        } else {
            holder.closedText.setVisibility(View.VISIBLE);
            holder.imageDisable.setVisibility(View.VISIBLE);
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorSemiText));
            holder.descriptionText.setTextColor(ContextCompat.getColor(context, R.color.colorSemiTextLabel));
            holder.distanceText.setTextColor(ContextCompat.getColor(context, R.color.colorSemiTextLabel));
            holder.icon.setImageResource(R.drawable.ic_outline_location_disable);
        }

        // A null content hides the description. An empty string keeps the view visible with no
        // text.
        if (item.content != null) {
            holder.descriptionText.setVisibility(View.VISIBLE);
            holder.descriptionText.setText(item.content);
        } else {
            holder.descriptionText.setVisibility(View.GONE);
        }
        // Distance prints with two decimals in the device locale, so 1.5 gives 1.50 Km, or 1,50 Km
        // where a comma is the decimal mark.
        holder.distanceText.setText(String.format(
                Locale.getDefault(), "%.2f Km", item.distance));
    }

    @Override
    public int getItemCount() {
        // The count is read live from the shared list, so the caller must notify the adapter after
        // changing it.
        return items.size();
    }

}
