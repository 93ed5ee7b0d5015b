/*
 * Renders the lines of an order, each with an image, title, total price and a quantity text whose
 * wording depends on the line's category. getView reuses convertView when one is available and
 * reads from lines at that position. getCount uses lines, not ArrayAdapter's own list. The
 * categoryType passed to the constructor applies to the whole list and only decides whether the
 * image block shows. Each line's own category decides how its price and quantity appear.
 */
package com.renberel.kiospasjambi.adapter.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.model.OrderLine;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderDetailLinesAdapter extends ArrayAdapter<OrderLine> {

    private final Context context;
    /**
     * A value of 3 hides the image area on every row; any other value shows it.
     */
    private final int categoryType;
    private final int resource;
    private final ArrayList<OrderLine> lines;

    public OrderDetailLinesAdapter(Context context, int resource, ArrayList<OrderLine> lines, int categoryType) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.lines = lines;
        this.categoryType = categoryType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //Order Data
        final OrderLine line = lines.get(position);
        View view = convertView;

        //Initialize View
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // Built fresh on each call, so reused views simply get a new holder as their tag.
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        //Collecting Data
        String image_url = ConstantsUrl.URL_ITEM_IMAGE + line.image;

        //Image
        Glide.with(context).load(image_url).apply(RequestOptions.bitmapTransform(new RoundedCorners(15))).into(holder.image);

        //Name
        holder.nameText.setText(line.title);

        // The image is still loaded above even when its layout ends up hidden here.
        if(categoryType == 3){
            holder.imageLayout.setVisibility(View.GONE);
        } else {
            holder.imageLayout.setVisibility(View.VISIBLE);
        }

        //Price OR Quantity
        if(line.category != 3){

            //Price
            if(line.price != 0) {

                holder.priceText.setVisibility(View.VISIBLE);
                // Quantity is floored at 1, so a price of 15000 shows 15000 with quantity 0 and
                // 45000 with quantity 3. The total is formatted with the device locale.
                holder.priceText.setText(String.format(Locale.getDefault(), "%s %s", line.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(line.price * Math.max(line.quantity, 1))));

            } else {

                // INVISIBLE, unlike GONE, keeps the price's space so the row layout stays the same
                // for zero-priced lines.
                holder.priceText.setVisibility(View.INVISIBLE);

            }

            //Quantity
            holder.qtyText.setVisibility(View.VISIBLE);

            // A non-null text_quantity takes priority over every category rule and is formatted
            // together with the numeric quantity.
            if(line.text_quantity != null){

                holder.qtyText.setText(String.format(Locale.getDefault(), getContext().getString(R.string.order_detail_lines_quantity_text), line.quantity, line.text_quantity));

            } else {

                if(line.category == 2 || line.category == 3 || line.category == 7) {

                    // For categories 2 and 7 the quantity is written but then hidden with GONE, so
                    // it takes no space.
                    holder.qtyText.setText(String.valueOf(line.quantity));
                    holder.qtyText.setVisibility(View.GONE);

                } else {

                    if(line.category == 1) {

                        // Category 1 uses the service wording; any other category falls through to
                        // the plain quantity string.
                        holder.qtyText.setText(String.format(Locale.getDefault(), getContext().getString(R.string.order_detail_lines_quantity_service), line.quantity));

                    } else {

                        holder.qtyText.setText(String.format(Locale.getDefault(), getContext().getString(R.string.order_detail_lines_quantity), line.quantity));

                    }

                }

            }

        } else {

            // Category 3 lines show neither price nor quantity, but both keep their space in the
            // row.
            holder.priceText.setVisibility(View.INVISIBLE);
            holder.qtyText.setVisibility(View.INVISIBLE);

        }

        return view;
    }

    @Override
    public int getCount() {
        return this.lines.size();
    }

    public static class ViewHolder {

        public final ImageView image;
        public final TextView nameText;
        public final TextView priceText;
        public final TextView qtyText;
        public final LinearLayout imageLayout;

        public ViewHolder(View view){
            image = view.findViewById(R.id.image);
            nameText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            qtyText = view.findViewById(R.id.quantity);
            imageLayout = view.findViewById(R.id.image_layout);
        }

    }

}
