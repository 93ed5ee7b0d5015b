/*
 * Binds each Item into a row showing its first image, title, formatted price, content text and a
 * cart block with quantity controls. onCreateViewHolder inflates the row, and its ViewHolder looks
 * up the child views once. onBindViewHolder then fills those views from items at the given
 * position on every bind. Tapping a row starts MyListUpdateActivity through the supplied fragment,
 * passing component_view_uid and the item's view_uid, so the result comes back to that fragment
 * under REQUEST_MY_LIST_UPDATE.
 */
package com.renberel.kiospasjambi.adapter.mymenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class MyComponentListListDetailAdapter extends RecyclerView.Adapter<MyComponentListListDetailAdapter.ViewHolder> {

    private final Context context;
    /**
     * Kept by reference, not copied; getItemCount and onBindViewHolder read it directly, so the
     * owner's changes appear after a notify call.
     */
    private final ArrayList<Item> items;
    private final MyListPlaceUpdateFragment fragment;
    /**
     * The same value is sent with every row click as the selected component id; each item supplies
     * only its own list id.
     */
    private final String component_view_uid;

    public MyComponentListListDetailAdapter(Context context, ArrayList<Item> items, String component_view_uid, MyListPlaceUpdateFragment fragment){

        this.context = context;
        this.items = items;
        this.fragment = fragment;
        this.component_view_uid = component_view_uid;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.list_my_component_list_list_detail, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // Only the first image is used, so every item needs at least one entry in images or the
        // index throws.
        final Item item = items.get(position);

        //Collecting Data
        String image_url = ConstantsUrl.URL_ITEM_IMAGE +  item.images[0];

        //Image
        Glide.with(context).load(image_url).apply(RequestOptions.bitmapTransform(new RoundedCorners(15))).into(holder.image);

        //Title
        holder.titleText.setText(item.title);

        //Price
        if(item.price > 0){
            // Price shows only when it is positive and type is not 3. For example, currency "IDR"
            // and price 25000 give "IDR 25,000" in an English locale, with grouping following the
            // device locale. Both other branches clear the text because a recycled holder may
            // still show an earlier item's price.
            if(item.type != 3) {
                holder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            } else {
                holder.detailText.setText("");
            }
        } else {
            holder.detailText.setText("");
        }

        //Content
        if(item.content != null){
            // A null content falls back to the hint string instead of leaving the view empty.
            holder.contentText.setText(item.content);
        } else {
            holder.contentText.setText(context.getString(R.string.my_component_cta_form_content_hint));
        }

        //Cart
        if(item.purchasable == true && item.type == 0){
            // The cart block is visible only for purchasable items of type 0; every other case
            // uses GONE so the block takes no space.
            holder.cartLayout.setVisibility(View.VISIBLE);
        } else {
            holder.cartLayout.setVisibility(View.GONE);
        }

        //List Item Clicked
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MyListUpdateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, component_view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);
                // Starting from the fragment rather than the context sends onActivityResult to the
                // fragment.
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_UPDATE);
            }
        });

        //Quantity
        holder.quantityView.setText("0");

        // The quantity is reset to "0" on every bind, and both round buttons get their custom
        // circular background each time.
        CustomColor.changeBackgroundColorCustomCircle(context, holder.minusButton, 5);
        CustomColor.changeBackgroundColorCustomCircle(context, holder.plusButton, 5);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView image;
        public final TextView titleText;
        public final TextView detailText;
        public final TextView contentText;
        public final TextView quantityView;
        public final RelativeLayout cartLayout;
        public final Button plusButton;
        public final Button minusButton;

        /**
         * Views are found once here and reused by every later bind of this holder.
         */
        public ViewHolder(View view){
            super(view);
            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
            contentText = view.findViewById(R.id.content);
            cartLayout = view.findViewById(R.id.cart_layout);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
            quantityView = view.findViewById(R.id.quantity);
        }

    }

}
