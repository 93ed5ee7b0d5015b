/*
 * Binds a component's items to list rows that show a rounded image, a title, a price line and a
 * cart area with minus and plus buttons and a quantity. The cart area shows only for purchasable
 * items of type 0. Tapping a row opens the list update activity through the fragment with the
 * component id and the item id, so the result returns to that fragment.
 */
package com.renberel.kiospasjambi.adapter.mymenu;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.mylist.MyListPlaceUpdateFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyComponentListListAdapter extends RecyclerView.Adapter<MyComponentListListAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Item> items;
    private final String component_view_uid;
    private final MyListPlaceUpdateFragment fragment;

    public  MyComponentListListAdapter(Context context, ArrayList<Item> items, String component_view_uid, MyListPlaceUpdateFragment fragment ){
        this.context = context;
        this.items = items;
        this.component_view_uid = component_view_uid;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        // Inflate the custom layout
        View contentView = LayoutInflater.from(context).inflate(R.layout.list_my_component_list_list, viewGroup, false);

        // Return a new holder instance
        return new ViewHolder(contentView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        final Item item = items.get(position);

        String url = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];

        // Loads the first image with corners rounded by a radius of 15, which Glide's
        // RoundedCorners takes in pixels. Every item needs at least one image name, or the index
        // throws.
        Glide.with(context).load(url).apply(RequestOptions.bitmapTransform(new RoundedCorners(15))).into(viewHolder.image);

        viewHolder.titleText.setText(item.title);

        // Positive prices use the per-kilometre string for type 3 and "currency amount" for other
        // types, for example "IDR 25,000" for 25000 under an English locale.
        if (item.price > 0) {
            if (item.type == 3) {
                viewHolder.detailText.setText(String.format(Locale.getDefault(), context.getString(R.string.courrier_price_per_km),
                        item.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            } else {
                viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            }
        } else {
            // Here the detail line is only emptied; its visibility is left as it is.
            viewHolder.detailText.setText("");
        }

        // Both branches set the visibility, so a recycled row never keeps the cart area of the
        // item it showed last.
        if (item.purchasable && item.type == 0) {
            viewHolder.cartLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.cartLayout.setVisibility(View.GONE);
        }

        // The listener is set again on each bind so a click opens this position's item.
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

        // Each bind resets the shown quantity to 0, so a recycled row never carries another item's
        // count.
        viewHolder.quantityView.setText("0");

        // Both buttons get the custom circle background on every bind.
        CustomColor.changeBackgroundColorCustomCircle(context, viewHolder.minusButton, 5);
        CustomColor.changeBackgroundColorCustomCircle(context, viewHolder.plusButton, 5);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView titleText;
        public final TextView detailText;
        public final RelativeLayout cartLayout;
        public final Button minusButton;
        public final Button plusButton;
        public final TextView quantityView;

        public ViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);

            cartLayout = view.findViewById(R.id.cart_layout);

            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
            quantityView = view.findViewById(R.id.quantity);

        }
    }

}
