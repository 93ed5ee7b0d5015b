/*
 * Binds a place's product items into list rows for the admin editor. Each row shows the first
 * image, title, formatted price with an optional struck-through pre-discount price, content, and
 * partner name. The cart controls appear only for purchasable type 0 items. Tapping a row opens
 * the update screen for that item through the fragment, so the result returns there. The status
 * switch sends its new value to the fragment half a second after each toggle.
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

public class MyListPlaceListDetailAdapter extends RecyclerView.Adapter<MyListPlaceListDetailAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Item> items;
    /**
     * Passed unchanged into every update intent so the opened screen knows which component the
     * item belongs to.
     */
    private final String component_view_uid;
    private final MyListPlaceUpdateFragment fragment;

    public MyListPlaceListDetailAdapter(Context context, ArrayList<Item> items, String component_view_uid, MyListPlaceUpdateFragment fragment) {
        this.context = context;
        this.items = items;
        this.component_view_uid = component_view_uid;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_my_component_list_list_detail_admin, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final Item item = items.get(position);
        // Only the first image is shown, so every item must have a non-null images array with at
        // least one entry.
        String image = ConstantsUrl.URL_ITEM_IMAGE + item.images[0];
        Glide.with(context).load(image).apply(RequestOptions.bitmapTransform(new RoundedCorners(15))).into(viewHolder.image);
        viewHolder.titleText.setText(item.title);
        // Items of type 3 and items priced at zero or below get an empty detail line. Otherwise,
        // for example, currency "Rp" and price 15000 in a US locale give "Rp 15,000".
        if (item.price > 0) {
            if (item.type == 3){
                viewHolder.detailText.setText("");
            }else {
                viewHolder.detailText.setText(String.format(Locale.getDefault(), "%s %s",
                        item.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)
                ));
            }
        } else {
            viewHolder.detailText.setText("");
        }
        if (item.content != null) {
            viewHolder.contentText.setText(item.content);
        } else {
            viewHolder.contentText.setText(context.getString(R.string.my_component_cta_form_content_hint));
        }
        if (item.partner_name != null){
            viewHolder.partnerNameText.setVisibility(View.VISIBLE);
            viewHolder.partnerNameText.setText(item.partner_name);
        }else {
            viewHolder.partnerNameText.setVisibility(View.GONE);
        }
        if (item.price_before_discount>0){
            viewHolder.priceBeforeDiscount.setVisibility(View.VISIBLE);
            viewHolder.priceBeforeDiscount.setText(String.format(Locale.getDefault(), "%s %s",
                    item.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price_before_discount)
            ));
            // The strike-through flag is OR-ed into the existing paint flags so other flags on the
            // view are kept.
            viewHolder.priceBeforeDiscount.setPaintFlags(viewHolder.priceBeforeDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else {
            viewHolder.priceBeforeDiscount.setVisibility(View.GONE);
            viewHolder.priceBeforeDiscount.setText("");
        }

        // The cart controls need both conditions; a purchasable item of any other type hides them.
        if (item.purchasable && item.type == 0) {
            viewHolder.cartLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.cartLayout.setVisibility(View.GONE);
        }
        // The quantity is always reset to "0" on bind, so a recycled row never shows a count from
        // another item.
        viewHolder.quantityView.setText("0");

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MyListUpdateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, component_view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.unique_id);
                // Started from the fragment so REQUEST_MY_LIST_UPDATE results are delivered to it
                // rather than to the activity.
                fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_UPDATE);
            }
        });
        CustomColor.changeBackgroundColor(context, viewHolder.partnerNameText);
        CustomColor.changeBackgroundColorCustomCircle(context, viewHolder.minusButton, 5);
        CustomColor.changeBackgroundColorCustomCircle(context, viewHolder.plusButton, 5);

        // detach the listener of a recycled holder so binding does not trigger a status change
        viewHolder.statusProduct.setOnCheckedChangeListener(null);
        // Only status 1 counts as active; any other value shows the switch off with the non-active
        // label.
        viewHolder.statusProduct.setChecked(item.status==1);
        if (item.status==1){
            viewHolder.statusProduct.setText(R.string.list_product_status_active);
        }else {
            viewHolder.statusProduct.setText(R.string.list_product_status_nonactive);
        }
        viewHolder.statusProduct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch stays disabled after a toggle and is handed to the fragment's
                // changeStatus call along with the new value.
                viewHolder.statusProduct.setEnabled(false);
                if (isChecked){
                    viewHolder.statusProduct.setText(R.string.list_product_status_active);
                }else {
                    viewHolder.statusProduct.setText(R.string.list_product_status_nonactive);
                }
                // The call is posted 500 ms later on a Handler created on the binding thread, so
                // the new label shows before the status change starts.
                final boolean checked = isChecked;
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        // The checked state captured at the toggle maps to 1 when on or -1 when
                        // off.
                        fragment.changeStatus(item.view_uid,Integer.parseInt((checked)?"1":"-1"),viewHolder.statusProduct);
                    }
                },500);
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
        public final TextView contentText;
        public final TextView partnerNameText;
        public final TextView priceBeforeDiscount;
        public final TextView quantityView;
        public final RelativeLayout cartLayout;
        public final Button minusButton;
        public final Button plusButton;
        public final CustomFontSwitch statusProduct;

        public ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            detailText = view.findViewById(R.id.detail);
            contentText = view.findViewById(R.id.content);
            partnerNameText = view.findViewById(R.id.partner_name);
            priceBeforeDiscount = view.findViewById(R.id.price_before_discount);
            quantityView = view.findViewById(R.id.quantity);
            cartLayout = view.findViewById(R.id.cart_layout);
            minusButton = view.findViewById(R.id.minus);
            plusButton = view.findViewById(R.id.plus);
            statusProduct = view.findViewById(R.id.status_product);
        }
    }

}
