/*
 * Lists the lines of a sell order; each row shows an item image loaded from the item image base
 * URL, the title, and, depending on category, a total price and a quantity label. The adapter-wide
 * categoryType decides whether the image area shows, while each line's own category decides price
 * and quantity. Category 3 hides both. For other categories a non-null text_quantity sets the
 * quantity text; otherwise categories 2 and 7 hide it, category 1 uses the service wording, and
 * the rest use the plain wording.
 */
package com.renberel.kiospasjambi.adapter.ordersell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.model.OrderLine;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderSellDetailLinesAdapter extends ArrayAdapter<OrderLine> {

    private final Context context;
    private final int resource;
    private final ArrayList<OrderLine> lines;
    /**
     * categoryType applies to every row, unlike the category carried by each line.
     */
    private final int categoryType;


    public OrderSellDetailLinesAdapter(@NonNull Context context, int resource, @NonNull ArrayList<OrderLine> lines, int categoryType) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.lines = lines;
        this.categoryType = categoryType;
    }

    static public class ViewHolder {
        public final ImageView image;
        public final TextView nameText, priceText, qtyText;
        public final LinearLayout imageLayout;

        public ViewHolder(View view) {
            this.image = view.findViewById(R.id.image);
            this.nameText = view.findViewById(R.id.title);
            this.priceText = view.findViewById(R.id.price);
            this.qtyText = view.findViewById(R.id.quantity);
            this.imageLayout = view.findViewById(R.id.image_layout);
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // get data
        OrderLine line = lines.get(position);

        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            // getContext() returns the context passed to super, the same one stored in the field.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(this.resource, parent, false);
        }

        holder = new ViewHolder(rowView);
        rowView.setTag(holder);

        // The image is requested even when categoryType 3 hides its layout below.
        String imageUrl = ConstantsUrl.URL_ITEM_IMAGE + line.image;
        Glide.with(this.context)
                .load(imageUrl)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(15)))
                .into(holder.image);

        holder.nameText.setText(line.title);

        // Both branches set visibility because a reused row may still carry the previous row's
        // state.
        if(this.categoryType == 3) {
            holder.imageLayout.setVisibility(View.GONE);
        } else {
            holder.imageLayout.setVisibility(View.VISIBLE);
        }

        if(line.category != 3) {
            // A zero price keeps the field's space but hides it (INVISIBLE), so the row layout
            // does not shift.
            if(line.price != 0) {
                holder.priceText.setVisibility(View.VISIBLE);
                // A quantity below 1 counts as 1: price 2500 with quantity 0 shows 2500, with
                // quantity 3 shows 7500, grouped per the device locale.
                holder.priceText.setText(String.format(
                        Locale.getDefault(),
                        "%s %s",
                        line.currency,
                        NumberFormat.getNumberInstance(Locale.getDefault()).format(line.price * Math.max(line.quantity, 1))
                ));
            } else {
                holder.priceText.setVisibility(View.INVISIBLE);
            }

            // Reset to visible first, because the hiding branch below would otherwise leave a
            // reused row's quantity hidden.
            holder.qtyText.setVisibility(View.VISIBLE);

            if(line.text_quantity != null) {
                // The template gets the numeric quantity first and the text_quantity string
                // second.
                holder.qtyText.setText(String.format(
                        Locale.getDefault(),
                        this.getContext().getString(R.string.order_detail_lines_quantity_text),
                        line.quantity,
                        line.text_quantity
                ));
            } else {
                // categories 2, 3 and 7 hide the quantity
                if(line.category == 2
                        || line.category == 3
                        || line.category == 7) {
                    // The text is still set even though the view is hidden straight after.
                    holder.qtyText.setText(String.valueOf(line.quantity));
                    holder.qtyText.setVisibility(View.GONE);
                } else if(line.category == 1) {
                    // Category 1 lines fill the quantity into the service wording instead of the
                    // plain quantity wording.
                    holder.qtyText.setText(String.format(
                            Locale.getDefault(),
                            this.getContext().getString(R.string.order_detail_lines_quantity_service),
                            line.quantity
                    ));
                } else {
                    holder.qtyText.setText(String.format(
                            Locale.getDefault(),
                            this.getContext().getString(R.string.order_detail_lines_quantity),
                            line.quantity
                    ));
                }
            }
        } else {
            // Category 3 blanks both fields but keeps their space, so the row layout does not
            // shift.
            holder.priceText.setVisibility(View.INVISIBLE);
            holder.qtyText.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    @Override
    public int getCount() {
        // The count is taken from the stored list, which the superclass never holds.
        return this.lines.size();
    }
}
