/*
 * Grid cells for Items on a RecyclerView, each showing the first image, the title, a price line,
 * an optional struck-through earlier price and a closed label. Type 3 items show a per-km price
 * from the courrier_price_per_km string and never a discount line. col_num, the column count,
 * makes the text smaller at 4 or more columns. Taps follow three routes: premium type 8 items run
 * a CTA, closed type 3 items do nothing, and all others open ItemViewActivity for a result.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.CTAButton;
import com.renberel.kiospasjambi.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AppListGridInfoAdapter extends RecyclerView.Adapter<AppListGridInfoAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Item> Items;
    /**
     * Fixed at construction; only values of 4 and above change text sizes in onBindViewHolder.
     */
    private final int col_num;
    private int is_open;
    private final PrefManager prefManager;
    private final boolean premium_flag;
    private final StringRequest strReq;

    public AppListGridInfoAdapter(Context context, ArrayList<Item> objects, StringRequest strReq, boolean premium_flag, int col_num) {
        this.context = context;
        this.Items = objects;
        this.is_open = 1;
        this.prefManager = new PrefManager(context);
        this.premium_flag = premium_flag;
        this.strReq = strReq;
        this.col_num = col_num;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_app_list_grid_info, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final Item item = this.Items.get(position);

        holder.topText.setText(item.title);
        // Hidden first so a recycled cell never keeps a discount line from an earlier item; the
        // later branch shows it again only for non-type-3 items with a positive pre-discount
        // price.
        holder.priceBeforeDiscountText.setVisibility(View.GONE);

        // A zero or negative price clears the price line and hides it with GONE, freeing its
        // space.
        if(item.price > 0) {
            holder.bottomText.setVisibility(View.VISIBLE);

            if(item.type == 3) {
                // The resource format string receives the currency, then the formatted price, for
                // example "IDR" and "2.500".
                holder.bottomText.setText(String.format(Locale.getDefault(), context.getString(R.string.courrier_price_per_km), item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            } else {
                holder.bottomText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
                if(item.price_before_discount > 0) {
                    holder.priceBeforeDiscountText.setVisibility(View.VISIBLE);
                    holder.priceBeforeDiscountText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
                    holder.priceBeforeDiscountText.setPaintFlags(holder.priceBeforeDiscountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.priceBeforeDiscountText.setVisibility(View.GONE);
                }
            }
        } else {
            holder.bottomText.setText("");
            holder.bottomText.setVisibility(View.GONE);
        }

        // Precondition: the item has at least one image; only the first is loaded.
        final String url = ConstantsUrl.URL_ITEM_IMAGE + Items.get(position).images[0];
        Glide.with(context).load(url).apply(FunctionsGlobal.defaultRequestOptions()).into(holder.imageView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CTA takes the item's content, style and label_search with a null account. A
                // type 3 item with is_open other than 1 reaches the empty branch, so the tap is
                // ignored.
                if(Items.get(position).type == 8 && premium_flag) {
                    CTAButton ctaButton = new CTAButton();
                    ctaButton.value = Items.get(position).content;
                    ctaButton.type = Items.get(position).style;
                    ctaButton.label = Items.get(position).label_search;

                    FunctionsGlobal.CTAOnClick(context, ctaButton, prefManager, strReq, null);
                } else if(item.type == 3 && item.is_open != 1) {
                    // Do nothing
                }  else {
                    // The result returns under REQUEST_ITEM_VIEW to the hosting activity; the cast
                    // requires the context to be an AppCompatActivity.
                    Intent intentItemView = new Intent(context, ItemViewActivity.class);
                    intentItemView.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, Items.get(position).view_uid);
                    intentItemView.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME, Items.get(position).title);
                    ((AppCompatActivity) context).startActivityForResult(intentItemView, ConstantRequests.REQUEST_ITEM_VIEW);
                }
            }
        });

        // Only is_open == 0 shows the label; any other value hides it.
        if(item.is_open == 0){
            holder.closedText.setVisibility(View.VISIBLE);
        }else{
            holder.closedText.setVisibility(View.GONE);
        }

        // At exactly 4 columns the title and price use text_size_very_small and the discount
        // text_size_xvery_small; above 4 each goes one size smaller. Below 4 no size is set here
        // and the layout's sizes apply.
        if(col_num == 4) {
            holder.topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_very_small));
            holder.bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_very_small));
            holder.priceBeforeDiscountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));
        } else if (col_num > 4) {
            holder.topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));
            holder.bottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xvery_small));
            holder.priceBeforeDiscountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_very_very_small));
        }
    }

    @Override
    public int getItemCount() {
        // There is no null check, so the list passed to the constructor must be non-null.
        return this.Items.size();
    }

    public void setIsOpen(int is_open){
        this.is_open = is_open;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView imageView;

        public final TextView topText;

        public final TextView bottomText;

        public final TextView priceBeforeDiscountText;

        public final TextView closedText;

        public ViewHolder(@NonNull View v) {
            super(v);
            imageView = v.findViewById(R.id.image);
            topText = v.findViewById(R.id.top_text);
            bottomText = v.findViewById(R.id.bottom_text);
            priceBeforeDiscountText = v.findViewById(R.id.price_before_discount);
            closedText = v.findViewById(R.id.closed);
        }
    }
}
