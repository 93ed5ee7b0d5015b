/*
 * Binds a component's items to grid cells that show a title, a price line and the item's first
 * image. The price line appears only for positive prices, and type 3 items use the per-kilometre
 * string. Tapping a cell opens the list update activity through the fragment with the component id
 * and the item id, so the result comes back to that fragment.
 */
package com.renberel.kiospasjambi.adapter.mymenu;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.mylist.MyListPlaceUpdateFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyComponentListGridInfoAdapter extends RecyclerView.Adapter<MyComponentListGridInfoAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Item> items;
    /**
     * Put into every click intent as the selected component id, next to the tapped item's id.
     */
    private final String component_view_uid;
    private final MyListPlaceUpdateFragment fragment;

    public  MyComponentListGridInfoAdapter(Context context, ArrayList<Item> items, String component_view_uid, MyListPlaceUpdateFragment fragment ){
        this.context = context;
        this.items = items;
        this.component_view_uid = component_view_uid;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        // Inflate the custom layout
        View contentView = LayoutInflater.from(context).inflate(R.layout.list_my_component_list_grid_info, viewGroup, false);

        // Return a new holder instance
        return new ViewHolder(contentView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        final Item item = items.get(position);

        viewHolder.topText.setText(item.title);

        // A price of zero or below hides the line. For a positive price, with currency "IDR" and
        // price 25000 under an English locale, the default branch gives "IDR 25,000". Type 3
        // passes the same two values to the per-kilometre string instead.
        if (item.price > 0) {
            if (item.type == 3) {
                viewHolder.bottomText.setText(String.format(Locale.getDefault(), context.getString(R.string.courrier_price_per_km),
                        item.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            } else {
                viewHolder.bottomText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            }
            viewHolder.bottomText.setVisibility(View.VISIBLE);
        } else {
            // Clearing and hiding are needed because holders are recycled. Without this, an item
            // with no price would show the price of the item bound to the holder before it.
            viewHolder.bottomText.setText("");
            viewHolder.bottomText.setVisibility(View.GONE);
        }

        // Every item needs at least one image name, or this index throws.
        String url = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];

        Glide.with(context).load(url).apply(FunctionsGlobal.defaultRequestOptions()).into(viewHolder.imageView);

        // The listener is set again on each bind so a click uses this position's item, not the
        // item a recycled holder showed last.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set information to open Activity

                Intent intent = new Intent(context, MyListUpdateActivity.class);

                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, component_view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);

                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_UPDATE);
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        public final TextView topText;
        public final TextView bottomText;

        public ViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.image);
            topText = view.findViewById(R.id.top_text);
            bottomText = view.findViewById(R.id.bottom_text);

        }
    }

}
