/*
 * Fills recycler rows with the partner's own items and lets the owner act on them. Each bind shows
 * title, first image, price, type label, an active or inactive status badge and a stock or variant
 * count, and colours the type badge from the colour held in preferences. Tapping a row opens the
 * update screen with the item's component and list ids, its result going to the hosting product
 * fragment. The manage button, shown only for type 0, opens a stock-change dialog bound to the
 * same fragment and item.
 */
package com.renberel.kiospasjambi.adapter.partner;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoProductFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.dialog.ChangeStockDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PartnerInfoListProductAdapter extends RecyclerView.Adapter<PartnerInfoListProductAdapter.ViewHolder> {

    private final Context context;
    /**
     * Receives the update screen's result and is handed to each stock dialog, so results land in
     * this fragment rather than in the activity.
     */
    private final PartnerInfoProductFragment fragment;
    private final ArrayList<Item> items;
    /**
     * Holds only the most recently opened dialog; each click on a manage button replaces it with a
     * new instance.
     */
    private ChangeStockDialog changeStockDialog;
    private PrefManager prefManager;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageProduct;
        public final CardView typeProductLayout, statusProductLayout;
        public final TextView typeProduct, titleProduct, quantityProduct, countVariantProduct, priceBeforeDiscount, statusProduct, price;
        public final Button setProductButton;
        public final FrameLayout quantityLayout;

        public ViewHolder(View view) {
            super(view);
            imageProduct = view.findViewById(R.id.image_product);
            typeProductLayout = view.findViewById(R.id.type_product_layout);
            typeProduct = view.findViewById(R.id.type_product);
            titleProduct = view.findViewById(R.id.title_product);
            quantityLayout = view.findViewById(R.id.quantity_layout);
            quantityProduct = view.findViewById(R.id.quantity_product);
            countVariantProduct = view.findViewById(R.id.count_variant_product);
            statusProductLayout = view.findViewById(R.id.status_product_layout);
            statusProduct = view.findViewById(R.id.status_product);
            priceBeforeDiscount = view.findViewById(R.id.price_before_discount);
            price = view.findViewById(R.id.price);
            setProductButton = view.findViewById(R.id.set_product_button);
        }
    }

    public PartnerInfoListProductAdapter(Context context, ArrayList<Item> items, PartnerInfoProductFragment fragment) {
        this.context = context;
        this.items = items;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.list_product, parent, false);
        this.prefManager = new PrefManager(this.context);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Item item = items.get(position);

        // title
        holder.titleProduct.setText(item.title);
        // image product
        String imageProduct = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];
        Glide.with(this.context)
                .load(imageProduct)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(15)))
                .into(holder.imageProduct);
        // show price if price > 0
        if (item.price > 0 && item.type != 4) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        } else {
            holder.price.setVisibility(View.GONE);
        }
        // open edit view
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, MyListUpdateActivity.class);
                // The two extras tell the update screen which component and which list entry to
                // edit.
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, item.component_view_uid);
                i.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);
                fragment.startActivityForResult(i, ConstantRequests.REQUEST_PARTNER_VIEW_PRODUCT_UPDATE);
            }
        });

        // manage product list
        if (item.type == 0) holder.setProductButton.setVisibility(View.VISIBLE);
        else holder.setProductButton.setVisibility(View.INVISIBLE);

        // use variant or not
        if (item.type == 0) {
            holder.quantityLayout.setVisibility(View.VISIBLE);
            // set count variant
            holder.countVariantProduct.setText(String.format(Locale.getDefault(),
                    this.context.getString(R.string.my_app_product_variant),
                    item.listProductVariants.size()));
            // set quantity
            holder.quantityProduct.setText(String.format(Locale.getDefault(),
                    this.context.getString(R.string.my_app_product_quantity),
                    item.quantity));
            // set visibility
            holder.countVariantProduct.setVisibility(item.use_variant ? View.VISIBLE : View.GONE);
            holder.quantityProduct.setVisibility(item.use_variant ? View.GONE : View.VISIBLE);
        } else {
            holder.quantityLayout.setVisibility(View.GONE);
            holder.countVariantProduct.setVisibility(View.GONE);
        }

        // get type
        if (item.type == 0) holder.typeProduct.setText(this.context.getString(R.string.menu_tab_my_list_product));
        else if (item.type == 1) holder.typeProduct.setText(this.context.getString(R.string.menu_tab_my_list_service));
        else if (item.type == 2) holder.typeProduct.setText(this.context.getString(R.string.menu_tab_my_list_blog));
        else if (item.type == 4) holder.typeProduct.setText(this.context.getString(R.string.menu_tab_my_list_place));
        else if (item.type == 5) holder.typeProduct.setText(this.context.getString(R.string.menu_tab_my_list_digital));

        holder.setProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog is built per click and given the fragment and item before it is
                // shown, so it acts on the row that was tapped.
                changeStockDialog = new ChangeStockDialog();
                changeStockDialog.setFragment(fragment);
                changeStockDialog.setItem(item);
                // The context is cast to AppCompatActivity to reach its fragment manager, so it
                // must be one or the click throws ClassCastException.
                changeStockDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), ConstantsTag.TAG_CHANGE_STOCK);
                changeStockDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
            }
        });

        // Any status other than -1 counts as active; only -1 gets the inactive text and colours,
        // and both branches set all three values so recycled rows are fully repainted.
        if (item.status != -1) {
            holder.statusProduct.setText(R.string.list_product_status_active);
            holder.statusProduct.setTextColor(ContextCompat.getColor(this.context, R.color.manage_product_status_active_text));
            holder.statusProductLayout.setCardBackgroundColor(ContextCompat.getColor(this.context, R.color.manage_product_status_active_background));
        }else {
            holder.statusProduct.setText(R.string.list_product_status_nonactive);
            holder.statusProduct.setTextColor(ContextCompat.getColor(this.context, R.color.manage_product_status_nonactive_text));
            holder.statusProductLayout.setCardBackgroundColor(ContextCompat.getColor(this.context, R.color.manage_product_status_nonactive_background));
        }
        // color
        holder.typeProductLayout.setCardBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(this.context)));
        holder.typeProduct.setTextColor(CustomColor.lighten(CustomColor.getColorByPref(this.context), 0.6));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
