/*
 * Lists search results as cards with a rounded image, a title, a formatted price and an optional
 * struck-through old price, and greys out items that are closed. onBindViewHolder fills each
 * recycled row from the item list given to the constructor, and a tap starts ItemViewActivity with
 * that item's view uid as an extra. Every branch sets or clears each view it touches, so a
 * recycled row never keeps the text, visibility or colours of its previous item.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SearchProductAdapter extends RecyclerView.Adapter<SearchProductAdapter.ViewHolder> {

    /**
     * Holds the row's views, looked up once when the layout is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView productImage;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView closedView;
        public final TextView priceBeforeDiscount;
        public final ImageView imageDisable;

        public ViewHolder(View itemView) {
            super(itemView);
            productImage = itemView.findViewById(R.id.image);
            titleText = itemView.findViewById(R.id.title);
            priceText = itemView.findViewById(R.id.price);
            closedView = itemView.findViewById(R.id.closed);
            priceBeforeDiscount = itemView.findViewById(R.id.price_before_discount);
            imageDisable = itemView.findViewById(R.id.image_disable);
        }
    }

    // Store a member variable for the items
    private final ArrayList<Item> items;

    // Store the context for easy access
    private final Context context;

    // Pass in the item list into the constructor
    public SearchProductAdapter(Context context, ArrayList<Item> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public SearchProductAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(context)
                .inflate(R.layout.list_search_product, parent, false);

        // Return a new holder instance
        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchProductAdapter.ViewHolder holder, int position) {
        // Get the data model based on position
        final Item item = items.get(position);

        // Only the first image is shown, so each item needs at least one entry in images; an empty
        // array throws here.
        String fullPathImage = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];

        Glide.with(context)
                .load(fullPathImage)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(15)))
                .into(holder.productImage);

        // Set item views based on your views and data model
        holder.titleText.setText(item.title);

        // A zero or negative price leaves the price blank, and setting null clears text left from
        // the row's previous item. With currency Rp and price 15000, the row reads Rp 15,000 in an
        // English locale and Rp 15.000 in an Indonesian one.
        if (item.price > 0) {
            holder.priceText.setText(String.format(
                    Locale.getDefault(), "%s %s", item.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)
            ));
        } else {
            holder.priceText.setText(null);
        }

        // The old price shows only when it is above zero. Otherwise the view is hidden and
        // emptied.
        if (item.price_before_discount > 0) {
            holder.priceBeforeDiscount.setVisibility(View.VISIBLE);
            holder.priceBeforeDiscount.setText(String.format(
                    Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)
            ));
            // The strike flag is added to the existing paint flags and is not removed in the other
            // branch. That branch hides the view, and the flag is set again whenever the view is
            // shown.
            holder.priceBeforeDiscount.setPaintFlags(holder.priceBeforeDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.priceBeforeDiscount.setVisibility(View.GONE);
            holder.priceBeforeDiscount.setText("");
        }

        // The listener captures this bind's item, so a recycled row opens the item it shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ItemViewActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                context.startActivity(intent);
            }
        });

        // Only is_open equal to 1 counts as open. Any other value shows the closed label and the
        // image overlay and switches all three texts to the muted colours.
        if(item.is_open == 1) {
            holder.closedView.setVisibility(View.GONE);
            holder.imageDisable.setVisibility(View.GONE);
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
            holder.priceBeforeDiscount.setTextColor(ContextCompat.getColor(context, R.color.colorTextLabel));
        } else {
            holder.closedView.setVisibility(View.VISIBLE);
            holder.imageDisable.setVisibility(View.VISIBLE);
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorSemiText));
            holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.colorSemiText));
            holder.priceBeforeDiscount.setTextColor(ContextCompat.getColor(context, R.color.colorSemiTextLabel));
        }
    }

    @Override
    public int getItemCount() {
        // The count is read live from the shared list, so the caller must notify the adapter after
        // changing it.
        return items.size();
    }

}
