/*
 * Shows the admin's items as rows with a rounded image, price, partner name, original price, cart
 * controls and an active/inactive switch. Tapping a row opens MyListUpdateActivity for that item
 * through the fragment, so the result comes back to it under REQUEST_MY_LIST_UPDATE. Flipping the
 * switch updates its label at once, disables it, and half a second later hands the item's
 * view_uid, the new status and the switch itself to the fragment's changeStatus. Rows are reused,
 * so each bind resets every field, including the quantity text, the cart visibility and the switch
 * state.
 */
package com.renberel.kiospasjambi.adapter.admin.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListPlaceUpdateFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MyListPlaceListListAdapter extends RecyclerView.Adapter<MyListPlaceListListAdapter.ViewHolder> {
    private final ArrayList<Item> items;
    
    private final Context context;

    /**
     * Used two ways: it starts the edit screen for a result, and it receives status changes
     * through changeStatus.
     */
    private final MyListPlaceUpdateFragment fragment;
    private final String component_view_uid;
    
    public MyListPlaceListListAdapter(Context context, ArrayList<Item> items, String component_view_uid, MyListPlaceUpdateFragment fragment) {
        this.context = context;
        this.items = items;
        this.component_view_uid = component_view_uid;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.list_my_component_list_list_admin, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        final Item item = items.get(i);

        // Loads only the first image with corners rounded by 15 pixels; an item with an empty
        // images array makes the index throw.
        String image_url = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];
        Glide.with(this.context).load(image_url).apply(RequestOptions.bitmapTransform(new RoundedCorners(15))).into(viewHolder.image);

        viewHolder.titleText.setText(item.title);

        // Unlike the grid card, a zero or negative price only clears the detail text; the view
        // stays visible.
        if (item.price > 0) {
            // type 3: courier, priced per km
            if (item.type == 3) {
                viewHolder.detailText.setText(String.format(Locale.getDefault(), this.context.getString(R.string.courrier_price_per_km), item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            } else {
                viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
            }
        } else {
            viewHolder.detailText.setText("");
        }

        if (item.partner_name != null) {
            viewHolder.partnerNameText.setVisibility(View.VISIBLE);
            viewHolder.partnerNameText.setText(item.partner_name);
        } else {
            viewHolder.partnerNameText.setVisibility(View.GONE);
        }

        // Here the strike-through is applied only when the original price is shown, and the hidden
        // view's text is cleared as well.
        if (item.price_before_discount > 0) {
            viewHolder.priceBeforeDiscount.setVisibility(View.VISIBLE);
            viewHolder.priceBeforeDiscount.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)));
            viewHolder.priceBeforeDiscount.setPaintFlags(viewHolder.priceBeforeDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            viewHolder.priceBeforeDiscount.setVisibility(View.GONE);
            viewHolder.priceBeforeDiscount.setText("");
        }

        // Cart controls appear only when the item is purchasable and its type is 0; any other
        // type, such as the courier type 3, hides them even if purchasable.
        if (item.purchasable && item.type == 0) {
            viewHolder.cartLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.cartLayout.setVisibility(View.GONE);
        }

        // The quantity label is reset to "0" on every bind, so a reused row never shows another
        // item's count.
        viewHolder.quantityView.setText("0");

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyListUpdateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, component_view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.unique_id);
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_UPDATE);
            }
        });

        // Only the color of the minus and plus buttons is set here, using corner value 5; no click
        // handling is attached to them in this adapter.
        CustomColor.changeBackgroundColorCustomCircle(this.context, viewHolder.minusButton, 5);
        CustomColor.changeBackgroundColorCustomCircle(this.context, viewHolder.plusButton, 5);

        // A status of 1 turns the switch on; every other value, 0 or -1 included, shows it off.
        viewHolder.statusProduct.setOnCheckedChangeListener(null);
        viewHolder.statusProduct.setChecked(item.status == 1);

        if (item.status == 1) {
            viewHolder.statusProduct.setText(R.string.list_product_status_active);
        } else {
            viewHolder.statusProduct.setText(R.string.list_product_status_nonactive);
        }

        // Disabling the switch stops further flips while the change is pending, and the label is
        // updated before the delayed call so the user sees the new state at once.
        viewHolder.statusProduct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                viewHolder.statusProduct.setEnabled(false);
                if (checked) {
                    viewHolder.statusProduct.setText(R.string.list_product_status_active);
                } else {
                    viewHolder.statusProduct.setText(R.string.list_product_status_nonactive);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The checked argument of the toggle maps on to 1 and off to -1, so turning
                        // an item off sends -1, not 0.
                        fragment.changeStatus(item.view_uid, Integer.parseInt(checked ? "1" : "-1"), viewHolder.statusProduct);
                    }
                }, 500);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView titleText;
        public final TextView detailText;
        public final TextView partnerNameText;
        public final TextView priceBeforeDiscount;
        public final TextView quantityView;
        public final RelativeLayout cartLayout;
        public final Button minusButton;
        public final Button plusButton;
        public final CustomFontSwitch statusProduct;

        public ViewHolder(View view) {
            super(view);

            this.image = view.findViewById(R.id.image);
            this.titleText = view.findViewById(R.id.title);
            this.detailText = view.findViewById(R.id.detail);
            this.partnerNameText = view.findViewById(R.id.partner_name);
            this.priceBeforeDiscount = view.findViewById(R.id.price_before_discount);
            this.quantityView = view.findViewById(R.id.quantity);
            this.cartLayout = view.findViewById(R.id.cart_layout);
            this.minusButton = view.findViewById(R.id.minus);
            this.plusButton = view.findViewById(R.id.plus);
            this.statusProduct = view.findViewById(R.id.status_product);
        }
    }
}
