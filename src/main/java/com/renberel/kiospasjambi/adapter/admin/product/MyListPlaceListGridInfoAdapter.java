/*
 * Binds a place's product items into grid cells for the admin editor, showing title, price line,
 * partner name and the first image. Text shrinks as the column count grows. Tapping a cell opens
 * the update screen for that item through the fragment, so the result returns to it.
 */
package com.renberel.kiospasjambi.adapter.admin.product;

import android.content.Context;
import android.content.Intent;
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

public class MyListPlaceListGridInfoAdapter extends RecyclerView.Adapter<MyListPlaceListGridInfoAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Item> items;
    /**
     * Fixed for the adapter's lifetime, so the text sizes chosen in onBindViewHolder are the same
     * for every cell, including recycled ones.
     */
    private final int col_num;
    private final MyListPlaceUpdateFragment fragment;
    private final String component_view_uid;

    public MyListPlaceListGridInfoAdapter(Context context, ArrayList<Item> items, int col_num, MyListPlaceUpdateFragment fragment, String component_view_uid) {
        this.context = context;
        this.items = items;
        this.col_num = col_num;
        this.fragment = fragment;
        this.component_view_uid = component_view_uid;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_my_component_list_grid_info_admin, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Item item = items.get(position);
        holder.topText.setText(item.title);
        // A zero or negative price hides the bottom line. Type 3 items use the per-km price format
        // with the currency and the formatted number; other items show, for example, "Rp 15,000"
        // for price 15000 in a US locale.
        if (item.price > 0) {
            holder.bottomText.setVisibility(View.VISIBLE);
            if (item.type == 3){
                holder.bottomText.setText(String.format(Locale.getDefault(),context.getString(R.string.courrier_price_per_km), item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            }else {
                holder.bottomText.setText(String.format(Locale.getDefault(),"%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            }
        } else {
            holder.bottomText.setVisibility(View.GONE);
            holder.bottomText.setText("");
        }
        if (item.partner_name != null){
            holder.partnerNameText.setVisibility(View.VISIBLE);
            holder.partnerNameText.setText(item.partner_name);
        }else {
            holder.partnerNameText.setVisibility(View.GONE);
        }
        // Builds the image URL from the first filename, so images must hold at least one entry.
        String image = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];
        Glide.with(context).load(image).apply(FunctionsGlobal.defaultRequestOptions()).into(holder.imageView);
        // Four columns shrink the title and price. More than four shrink the partner name too.
        // Fewer than four keep the sizes from the layout. getDimension already returns pixels,
        // hence COMPLEX_UNIT_PX.
        if (col_num == 4) {
            holder.topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_very_small));
            holder.bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_very_small));
        } else if (col_num > 4) {
            holder.topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));
            holder.bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));
            holder.partnerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MyListUpdateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, component_view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.unique_id);
                // Started from the fragment so the REQUEST_MY_LIST_UPDATE result is delivered to
                // it, with the component uid and item unique_id as extras.
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_UPDATE);
            }
        });
        // Recolours the partner name background on every bind, even when the label is hidden.
        CustomColor.changeBackgroundColor(context, holder.partnerNameText);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        public final TextView topText;
        public final TextView bottomText;
        public final TextView partnerNameText;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            topText = view.findViewById(R.id.top_text);
            bottomText = view.findViewById(R.id.bottom_text);
            partnerNameText = view.findViewById(R.id.partner_name);
        }
    }
}
