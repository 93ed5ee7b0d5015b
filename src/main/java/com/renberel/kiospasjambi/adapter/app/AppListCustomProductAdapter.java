/*
 * Shows a list of product Items as grid cards or slide cards; the constructor's type picks one
 * style for the whole adapter. Each bind loads the first image with rounded corners and shows the
 * title, a formatted price and a struck-through pre-discount price. It also tints the button text
 * with an optional hex color and marks closed items. For a type 8 item in a premium App, the
 * button runs a CTA through FunctionsGlobal.CTAOnClick; otherwise it opens ItemViewActivity with
 * the item's view_uid.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.CTAButton;
import com.renberel.kiospasjambi.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AppListCustomProductAdapter extends RecyclerView.Adapter<AppListCustomProductAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Item> items;
    /**
     * Picks the layout for the adapter's lifetime: 0 gives the grid layout, any other value the
     * slide layout. viewType is ignored, so every row uses the same one.
     */
    private final int type;
    /**
     * Hex color without the leading '#', for example "00AA00"; null leaves the layout's default
     * button text color.
     */
    private final String colorTextButton;
    private final PrefManager prefManager;
    private final StringRequest strReq;
    private final App app;

    public AppListCustomProductAdapter(Context context, ArrayList<Item> items, int type, String colorTextButton, StringRequest strReq, App app) {
        this.context = context;
        this.items = items;
        this.type = type;
        this.colorTextButton = colorTextButton;
        this.strReq = strReq;
        this.app = app;
        this.prefManager = new PrefManager(context);
    }

    @NonNull
    @Override
    public AppListCustomProductAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;

        // type 0 is the grid layout, anything else slides
        if (type == 0) {
            v = LayoutInflater.from(context).inflate(R.layout.list_app_custom_product_grid, parent, false);
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.list_app_custom_product_slide, parent, false);
        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AppListCustomProductAdapter.ViewHolder holder, final int position) {

        final Item item = items.get(position);

        // Precondition: the item has at least one image; only the first is shown.
        final String productIc = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];
        Glide.with(context).load(productIc).apply(FunctionsGlobal.defaultRequestOptionsCustomRounded(8)).into(holder.productIcon);

        holder.productName.setText(item.title);

        // A zero price hides the text with INVISIBLE rather than GONE, so the row keeps its space;
        // the text is still set below.
        if (item.price != 0) {
            holder.productPrice.setVisibility(View.VISIBLE);
        } else {
            holder.productPrice.setVisibility(View.INVISIBLE);
        }
        // Uses the default locale's grouping, so 15000 becomes "15,000" under an English locale or
        // "15.000" under Indonesian, then the currency is prefixed, as in "IDR 15.000".
        NumberFormat numberFormatIDR = NumberFormat.getNumberInstance(Locale.getDefault());
        String price = numberFormatIDR.format(item.price);
        holder.productPrice.setText(String.format(Locale.getDefault(),"%s %s", item.currency, price));

        if (item.price_before_discount != 0) {
            holder.productDiscount.setVisibility(View.VISIBLE);
        } else {
            holder.productDiscount.setVisibility(View.INVISIBLE);
        }
        String priceBeforeDiscount = numberFormatIDR.format(item.price_before_discount);
        holder.productDiscount.setText(String.format(Locale.getDefault(), "%s %s", item.currency, priceBeforeDiscount));
        // The strike-through flag is OR-ed into the existing flags, so setting it on every bind,
        // including on recycled views, changes nothing else.
        holder.productDiscount.setPaintFlags(holder.productDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        if(colorTextButton != null) {
            // Color.parseColor needs the '#' prefix, so "00AA00" becomes "#00AA00".
            final String textColorString = "#" + colorTextButton;
            holder.productButton.setTextColor(Color.parseColor(textColorString));
        }

        holder.productButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item's content becomes the CTA value and its style the CTA type, and an
                // Account carries the App's balance and currency. Type 8 items in a non-premium
                // App, and every other type, open the item view instead.
                if(item.type == 8 && app.premium_flag) {
                    CTAButton ctaButton = new CTAButton();
                    ctaButton.value = item.content;
                    ctaButton.type = item.style;

                    Account account = new Account();

                    account.balance_total = app.balance_total;
                    account.currency = app.currency;

                    FunctionsGlobal.CTAOnClick(context, ctaButton, prefManager, strReq, account);
                } else {
                    Intent intentItemView = new Intent(context, ItemViewActivity.class);
                    intentItemView.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                    context.startActivity(intentItemView);
                }
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(context, holder.productButtonLayout, 8);

        // Only is_open == 1 hides the closed label; any other value shows it.
        if(item.is_open == 1) {
            holder.closed.setVisibility(View.GONE);
        } else {
            holder.closed.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final ImageView productIcon;

        public final TextView productName;

        public final TextView productPrice;

        public final TextView productDiscount;

        public final Button productButton;

        public final FrameLayout productButtonLayout;

        public final TextView closed;

        public ViewHolder(View v) {
            super(v);
            productIcon = v.findViewById(R.id.product_icon);
            productName = v.findViewById(R.id.product_name);
            productPrice = v.findViewById(R.id.product_price);
            productDiscount = v.findViewById(R.id.product_discount);
            productButton = v.findViewById(R.id.product_button);
            productButtonLayout  = v.findViewById(R.id.product_button_layout);
            closed  = v.findViewById(R.id.closed);
        }

    }
}
