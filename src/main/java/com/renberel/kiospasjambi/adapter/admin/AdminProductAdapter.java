/*
 * Shows the admin's products as cards in a RecyclerView and opens the edit and stock screens from
 * them. Each bind fills a cached ViewHolder from one AdminProduct: prices, image, partner badge,
 * type label, quantity or variant count, and active/inactive status. A tap on the card starts
 * MyListUpdateActivity through the hosting fragment, so the result comes back to that fragment. A
 * tap on the stock button opens a ChangeStockDialog for that product. prefManager is created in
 * onCreateViewHolder and then read in onBindViewHolder.
 */
package com.renberel.kiospasjambi.adapter.admin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoProductFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.AdminProduct;
import com.renberel.kiospasjambi.widget.dialog.ChangeStockDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import static com.bumptech.glide.request.RequestOptions.bitmapTransform;
import static com.renberel.kiospasjambi.helper.utility.CustomColor.darkenColor;
import static com.renberel.kiospasjambi.helper.utility.CustomColor.lighten;

public class AdminProductAdapter extends RecyclerView.Adapter<AdminProductAdapter.ViewHolder> {

    /**
     * Holds the row's child views from list_admin_product, looked up once per created row so each
     * bind can set them directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageProduct;
        public final FrameLayout quantityLayout;
        public final TextView quantityProduct;
        public final TextView titleProduct;
        public final TextView countVariantProduct;
        public final TextView typeProduct;
        public final CardView statusProductLayout;
        public final TextView statusProduct;
        public final TextView priceBeforeDiscount;
        public final TextView price;
        public final CardView typeProductLayout;
        public final CardView partnerNameLayout;
        public final TextView partnerName;
        public final Button setProductButton;

        public ViewHolder(View v) {
            super(v);
            imageProduct = v.findViewById(R.id.image_product);
            quantityProduct = v.findViewById(R.id.quantity_product);
            quantityLayout = v.findViewById(R.id.quantity_layout);
            countVariantProduct = v.findViewById(R.id.count_variant_product);
            titleProduct = v.findViewById(R.id.title_product);
            typeProductLayout = v.findViewById(R.id.type_product_layout);
            typeProduct = v.findViewById(R.id.type_product);
            statusProductLayout = v.findViewById(R.id.status_product_layout);
            statusProduct = v.findViewById(R.id.status_product);
            priceBeforeDiscount = v.findViewById(R.id.price_before_discount);
            price = v.findViewById(R.id.price);
            setProductButton = v.findViewById(R.id.set_product_button);
            partnerNameLayout = v.findViewById(R.id.partner_name_layout);
            partnerName = v.findViewById(R.id.partner_name);
        }
    }

    private final Context context;
    private final ArrayList<AdminProduct> adminProducts;
    /**
     * The entry at positionMenu in adminMenu supplies the component ids and name put on every edit
     * intent, so positionMenu must be a valid index into adminMenu whenever a row is tapped.
     */
    private final ArrayList<AdminProduct> adminMenu;
    private final int positionMenu;
    /**
     * Receives the edit activity's result through startActivityForResult and is also handed to
     * each stock dialog.
     */
    private final AdminInfoProductFragment fragment;
    /**
     * Assigned only in onCreateViewHolder; binding reads it and relies on RecyclerView always
     * creating a holder before it binds one.
     */
    private PrefManager prefManager;
    /**
     * Holds the most recently opened stock dialog; each button tap replaces it with a new
     * instance.
     */
    private ChangeStockDialog changeStockDialog;

    public AdminProductAdapter(Context context, ArrayList<AdminProduct> adminProducts, ArrayList<AdminProduct> adminMenu, int positionMenu, AdminInfoProductFragment fragment) {
        this.context = context;
        this.adminProducts = adminProducts;
        this.adminMenu = adminMenu;
        this.positionMenu = positionMenu;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_admin_product, viewGroup, false);
        // Each created holder builds a new PrefManager and replaces the shared field, so every
        // bind reads from the latest one.
        prefManager = new PrefManager(context);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final AdminProduct adminProduct = adminProducts.get(position);
        holder.titleProduct.setText(adminProduct.title);

        // A zero pre-discount price hides the struck-through text. Hiding it matters because a
        // recycled holder may still show the previous product's price.
        if (adminProduct.price_before_discount != 0) {
            holder.priceBeforeDiscount.setVisibility(View.VISIBLE);
            // Currency and grouped amount are joined with a space. For example, currency "Rp" and
            // 15000 give "Rp 15,000" in a locale that groups with commas.
            holder.priceBeforeDiscount.setText(String.format(Locale.getDefault(),"%s %s",adminProduct.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(adminProduct.price_before_discount)));
            // OR-ing the strike-through flag keeps the view's existing paint flags instead of
            // replacing them.
            holder.priceBeforeDiscount.setPaintFlags(holder.priceBeforeDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.priceBeforeDiscount.setVisibility(View.GONE);
        }

        if (adminProduct.price != 0) {
            holder.price.setVisibility(View.VISIBLE);
            holder.price.setText(String.format(Locale.getDefault(),"%s %s",adminProduct.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(adminProduct.price)));
        } else {
            holder.price.setVisibility(View.GONE);
        }

        // The stored image name is appended to the base image URL. Glide loads it asynchronously
        // and rounds the corners with a radius of 15.
        String imageUrl = ConstantsUrl.URL_ITEM_IMAGE + adminProduct.image;
        Glide.with(context).load(imageUrl).apply(bitmapTransform(new RoundedCorners(15))).into(holder.imageProduct);

        // A null partner name hides the whole badge layout, not just the text.
        if (adminProduct.partner_name != null) {
            holder.partnerNameLayout.setVisibility(View.VISIBLE);
            holder.partnerName.setText(adminProduct.partner_name);
        } else {
            holder.partnerNameLayout.setVisibility(View.GONE);
        }

        // The numeric type selects one of nine label strings. A value outside 0–8 sets no text in
        // this bind.
        if (adminProduct.type == 0) {
            holder.typeProduct.setText(context.getString(R.string.menu_tab_my_list_product));
        } else if (adminProduct.type == 1) {
            holder.typeProduct.setText(context.getString(R.string.menu_tab_my_list_service));
        } else if (adminProduct.type == 2) {
            holder.typeProduct.setText(context.getString(R.string.menu_tab_my_list_blog));
        } else if (adminProduct.type == 3) {
            holder.typeProduct.setText(context.getString(R.string.menu_tab_my_list_courrier));
        } else if (adminProduct.type == 4) {
            holder.typeProduct.setText(context.getString(R.string.menu_tab_my_list_place));
        } else if (adminProduct.type == 5) {
            holder.typeProduct.setText(context.getString(R.string.menu_tab_my_list_digital));
        } else if (adminProduct.type == 6) {
            holder.typeProduct.setText(context.getString(R.string.menu_tab_my_list_link));
        } else if (adminProduct.type == 7) {
            holder.typeProduct.setText(context.getString(R.string.menu_tab_my_list_widget));
        } else if (adminProduct.type == 8) {
            holder.typeProduct.setText(context.getString(R.string.menu_tab_my_list_cta));
        }

        // The stock button appears only for type 0 when the quantity preference equals 1.
        // INVISIBLE rather than GONE keeps its layout space so the rows line up.
        if (adminProduct.type == 0 && prefManager.getUseQuantity() == 1) {
            holder.setProductButton.setVisibility(View.VISIBLE);
        } else {
            holder.setProductButton.setVisibility(View.INVISIBLE);
        }

        if (adminProduct.type == 0) {
            holder.quantityLayout.setVisibility(View.VISIBLE);
            // Both the variant count and the quantity are always set. use_variant decides which
            // one is visible. Type 0 products need a non-null listProductVariants, or size()
            // throws.
            holder.countVariantProduct.setText(String.format(Locale.getDefault(), context.getString(R.string.my_app_product_variant) , adminProduct.listProductVariants.size()));
            holder.quantityProduct.setText(String.format(Locale.getDefault(), context.getString(R.string.my_app_product_quantity), adminProduct.quantity));

            if (adminProduct.use_variant) {
                holder.countVariantProduct.setVisibility(View.VISIBLE);
                holder.quantityProduct.setVisibility(View.GONE);
            } else {
                holder.quantityProduct.setVisibility(View.VISIBLE);
                holder.countVariantProduct.setVisibility(View.GONE);
            }
        } else {
            holder.quantityLayout.setVisibility(View.GONE);
            holder.countVariantProduct.setVisibility(View.GONE);
        }

        // The listener captures the adminProduct from this bind and is replaced on every rebind.
        // The cast needs context to be an AppCompatActivity, or the tap throws ClassCastException.
        holder.setProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeStockDialog = new ChangeStockDialog();
                changeStockDialog.setFragment(fragment);
                changeStockDialog.setAdminProduct(adminProduct);
                changeStockDialog.show(((AppCompatActivity)context).getSupportFragmentManager(),ConstantsTag.TAG_CHANGE_STOCK);
                changeStockDialog.setStyle(BottomSheetDialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
            }
        });

        // The intent carries the selected menu component's ids and name plus the tapped product's
        // unique_id. The fragment, not the activity, starts it, so REQUEST_MY_LIST_UPDATE results
        // go to the fragment.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MyListUpdateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, adminMenu.get(positionMenu).unique_id);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, adminMenu.get(positionMenu).view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, adminMenu.get(positionMenu).name);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, adminProduct.unique_id);
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_UPDATE);
            }
        });

        // Any status other than -1, including 0, is shown as active.
        if (adminProduct.status != -1) {
            holder.statusProduct.setText(R.string.list_product_status_active);
            holder.statusProduct.setTextColor(ContextCompat.getColor(context, R.color.manage_product_status_active_text));
            holder.statusProductLayout.setCardBackgroundColor(ContextCompat.getColor(context, R.color.manage_product_status_active_background));
        } else {
            holder.statusProduct.setText(R.string.list_product_status_nonactive);
            holder.statusProduct.setTextColor(ContextCompat.getColor(context, R.color.manage_product_status_nonactive_text));
            holder.statusProductLayout.setCardBackgroundColor(ContextCompat.getColor(context, R.color.manage_product_status_nonactive_background));
        }

        // The badge background is the preference colour darkened, and its text is the same colour
        // lightened by 0.6. Both are recomputed on every bind.
        holder.typeProductLayout.setCardBackgroundColor(darkenColor(CustomColor.getColorByPref(context)));
        holder.typeProduct.setTextColor(lighten(CustomColor.getColorByPref(context), 0.6));
    }

    @Override
    public int getItemCount() {
        // The size is read live from the shared list, so whoever changes adminProducts must notify
        // the adapter.
        return adminProducts.size();
    }
}
