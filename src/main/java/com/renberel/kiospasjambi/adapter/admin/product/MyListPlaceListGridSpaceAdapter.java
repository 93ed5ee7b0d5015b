/*
 * Shows the admin's items in a grid of cards with image, title, price, partner name and a
 * struck-through original price, and opens an item's edit screen on tap. RecyclerView calls
 * onCreateViewHolder to inflate a card and cache its views in ViewHolder, then onBindViewHolder to
 * fill that card for one position. Cards are reused, so every visible field is set or hidden on
 * each bind and never left over from an earlier item. The fragment passed in both starts the edit
 * screen and receives its result under REQUEST_MY_LIST_UPDATE.
 */
package com.renberel.kiospasjambi.adapter.admin.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListPlaceUpdateFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyListPlaceListGridSpaceAdapter extends RecyclerView.Adapter<MyListPlaceListGridSpaceAdapter.ViewHolder> {
    private final ArrayList<Item> items;
    
    private final Context context;
    /**
     * Column count of the grid, read only to shrink text on narrow cards; it is fixed for the
     * adapter, so every card gets the same sizing.
     */
    private final int col_num;

    /**
     * Clicks start MyListUpdateActivity through this fragment rather than the context, so the
     * fragment's onActivityResult receives the outcome.
     */
    private final MyListPlaceUpdateFragment fragment;
    /**
     * Sent with every item click so the edit screen gets the component this list belongs to as
     * well as the item id.
     */
    private final String component_view_uid;
    
    public MyListPlaceListGridSpaceAdapter(Context context, ArrayList<Item> items, int col_num, MyListPlaceUpdateFragment fragment, String component_view_uid) {
        this.context = context;
        this.items = items;
        this.col_num = col_num;
        this.fragment = fragment;
        this.component_view_uid = component_view_uid;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.list_my_component_list_grid_space_admin, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        final Item item = items.get(i);

        viewHolder.titleText.setText(item.title);

        // A zero or negative price hides the price row with GONE and clears its text, so a reused
        // card cannot show the previous item's price.
        if (item.price > 0) {
            // type 3: courier, priced per km
            if (item.type == 3) {
                // The courier format string receives the currency first and then the number
                // grouped for the device locale; in an English locale a price of 15000 becomes
                // "15,000".
                viewHolder.priceText.setText(String.format(Locale.getDefault(), this.context.getString(R.string.courrier_price_per_km), item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            } else {
                viewHolder.priceText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            }
            viewHolder.priceText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.priceText.setText("");
            viewHolder.priceText.setVisibility(View.GONE);
        }

        // A null partner name collapses the row; an empty, non-null name still shows it.
        if (item.partner_name != null) {
            viewHolder.partnerNameText.setVisibility(View.VISIBLE);
            viewHolder.partnerNameText.setText(item.partner_name);
        } else {
            viewHolder.partnerNameText.setVisibility(View.GONE);
        }

        if (item.price_before_discount > 0) {
            viewHolder.priceBeforeDiscount.setVisibility(View.VISIBLE);
            viewHolder.priceBeforeDiscount.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
        } else {
            viewHolder.priceBeforeDiscount.setVisibility(View.GONE);
        }
        // The strike-through flag is OR-ed in on every bind, visible or not; OR-ing the same bit
        // again changes nothing, so reused cards never stack flags.
        viewHolder.priceBeforeDiscount.setPaintFlags(viewHolder.priceBeforeDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // Only the first image is loaded, so each item needs at least one entry in images or the
        // index throws ArrayIndexOutOfBoundsException.
        final String url = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];
        Glide.with(this.context).load(url).apply(FunctionsGlobal.defaultRequestOptions()).into(viewHolder.imageView);

        // Below 4 columns the layout's own sizes stay; at exactly 4 the title and price shrink;
        // above 4 the partner name shrinks as well, to an even smaller size.
        if (this.col_num == 4) {
            viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.text_size_very_small));

            viewHolder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.text_size_very_small));
        } else if (this.col_num > 4) {
            viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.text_size_xvery_small));
            
            viewHolder.priceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.text_size_xvery_small));

            viewHolder.partnerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.text_size_xvery_small));
        }

        // The listener is replaced on every bind and captures this position's final item, so a
        // reused card opens the item now shown on it.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyListUpdateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, component_view_uid);
                // The edit screen is keyed by unique_id, not view_uid.
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.unique_id);
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_UPDATE);
            }
        });

        // Recolors the partner name's background on each bind through CustomColor.
        CustomColor.changeBackgroundColor(this.context, viewHolder.partnerNameText);
    }

    @Override
    public int getItemCount() {
        // The list given to the constructor must not be null; its size is read directly.
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView partnerNameText;
        public final TextView priceBeforeDiscount;

        public ViewHolder(View view) {
            super(view);

            this.imageView = view.findViewById(R.id.image);
            this.titleText = view.findViewById(R.id.title);
            this.priceText = view.findViewById(R.id.price);
            this.partnerNameText = view.findViewById(R.id.partner_name);
            this.priceBeforeDiscount = view.findViewById(R.id.price_before_discount);
        }
    }
}
