/*
 * Lists an item's service variants with name, currency-prefixed price and optional quantity, and
 * keeps a single selection that the hosting screen reads back through getSelectedPosition. The
 * selection starts at the first variant when any exist and moves when a row is tapped; a full
 * rebind then draws the highlight border on the chosen row only. Rows come straight from the
 * item's variant list, so that list must be set before the adapter is used.
 */
package com.renberel.kiospasjambi.adapter.item;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListProductVariant;

import java.text.NumberFormat;
import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")
public class ItemServiceVariantAdapter extends RecyclerView.Adapter<ItemServiceVariantAdapter.ViewHolder> {

    private static final String TAG = "ItemServiceVariantAdapter";
    private final Context context;
    private final Item item;

    /**
     * -1 means nothing selected; it stays -1 when the item has no variants.
     */
    private int selectedPosition = -1;

    public ItemServiceVariantAdapter(Context context, Item item) {
        this.context = context;
        this.item = item;

        if (item.listProductVariants != null && item.listProductVariants.size() > 0)
            selectedPosition = 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final TextView detailText;
        public final TextView quantityText;
        public final LinearLayout quantityLayout;
        public final RelativeLayout listLayout;

        public ViewHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.title);
            detailText = v.findViewById(R.id.detail);
            quantityText = v.findViewById(R.id.quantity);
            quantityLayout = v.findViewById(R.id.quantity_layout);
            listLayout = v.findViewById(R.id.list_layout);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.list_item_service_variant, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final ListProductVariant productVariant = item.listProductVariants.get(position);

        holder.titleText.setText(productVariant.name);
        // The price uses locale digit grouping, e.g. 15000 in an English locale becomes "15,000",
        // and is shown after the item's currency.
        holder.detailText.setText(String.format(Locale.getDefault(), "%s %s", item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(productVariant.price)));

        // The quantity row shows only when the item uses quantities and its style is not 3;
        // otherwise it is hidden so a recycled row does not keep an old quantity.
        if (item.app_use_quantity == Item.APP_USE_QUANTITY_YES && item.style != 3) {
            holder.quantityLayout.setVisibility(View.VISIBLE);
            holder.quantityText.setText(String.format(Locale.getDefault(), context.getString(R.string.item_view_service_variant_quantity), productVariant.quantity));

        } else {
            holder.quantityLayout.setVisibility(View.GONE);
        }

        // The rounded background is set again and cast to GradientDrawable so its 5 px stroke can
        // take the color from preferences; other rows have their background cleared.
        if (selectedPosition == position) {
            holder.listLayout.setBackgroundResource(R.drawable.tags_rounded_corners);
            GradientDrawable drawable = (GradientDrawable) holder.listLayout.getBackground();
            drawable.setStroke(5, CustomColor.getColorByPref(context));

        } else {
            holder.listLayout.setBackground(null);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A full rebind, not single-row updates, so the row highlighted before also loses
                // its border.
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return item.listProductVariants.size();
    }

    /**
     * An index into item.listProductVariants, or -1 when the item has no variants.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }
}
