/*
 * Shows related items in a RecyclerView, building rows from the list_item_view_related layout with
 * SearchProductAdapter.ViewHolder. Each row gets the first image, title, price, a struck-through
 * pre-discount price and a closed marker when is_open is not 1. Tapping a row opens
 * ItemViewActivity with the item's view_uid as an extra.
 */
package com.renberel.kiospasjambi.adapter.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.adapter.app.SearchProductAdapter;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ItemRelatedsAdapter extends RecyclerView.Adapter<SearchProductAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Item> items;


    public ItemRelatedsAdapter(Context context, ArrayList<Item> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public SearchProductAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_view_related, parent, false);
        return new SearchProductAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchProductAdapter.ViewHolder holder, int position) {
        final Item item = items.get(position);

        // Only the first image is used, so each item needs at least one entry in images.
        String imageUrl = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];
        Glide.with(context).load(imageUrl).into(holder.productImage);

        holder.titleText.setText(item.title);

        // A price of 0 or less shows no price at all.
        if (item.price > 0) {
            holder.priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));

        } else {
            // Clearing is needed because a recycled holder still shows the last bound item's
            // price.
            holder.priceText.setText(null);
        }

        // The old price appears only when it is above 0, with the strike-through flag added to the
        // paint flags already present.
        if (item.price_before_discount > 0) {
            holder.priceBeforeDiscount.setVisibility(View.VISIBLE);
            holder.priceBeforeDiscount.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
            holder.priceBeforeDiscount.setPaintFlags(holder.priceBeforeDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.priceBeforeDiscount.setVisibility(View.GONE);
            // The text is also cleared so a recycled row leaves no old price behind while hidden.
            holder.priceBeforeDiscount.setText("");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item captured at bind time is the one opened, so a recycled row opens its
                // current item.
                Intent intentDetail = new Intent(context, ItemViewActivity.class);
                intentDetail.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                context.startActivity(intentDetail);
            }
        });



        // Jika tutup tampilkan tanda tutup
        if (item.is_open == 1) // terbuka
            holder.closedView.setVisibility(View.GONE);
        else // tutup
            holder.closedView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Holds the image, title, price, pre-discount price and closed-marker views of a related-item
     * row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView productImage;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView priceBeforeDiscount;

        public final TextView closedView;

        public ViewHolder(View itemView) {
            super(itemView);

            productImage = itemView.findViewById(R.id.image);
            titleText = itemView.findViewById(R.id.title);
            priceText = itemView.findViewById(R.id.price);
            closedView = itemView.findViewById(R.id.closed);
            priceBeforeDiscount = itemView.findViewById(R.id.price_before_discount);
        }


    }
}
