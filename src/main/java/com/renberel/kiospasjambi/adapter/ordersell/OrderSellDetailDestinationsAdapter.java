/*
 * Lists an order's destination lines, one row per OrderLine with a numbered label and the
 * destination address. Tapping a row fills the google_navigation string resource with that line's
 * latitude and longitude, parses it as a URI, and starts an ACTION_VIEW intent for it. Rows come
 * from the list stored in the adapter; the ArrayAdapter superclass is given only the layout id, so
 * getCount reports the stored list's size.
 */
package com.renberel.kiospasjambi.adapter.ordersell;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.OrderLine;

import java.util.ArrayList;
import java.util.Locale;

public class OrderSellDetailDestinationsAdapter extends ArrayAdapter<OrderLine> {

    /**
     * The Context.
     */
    private final Context context;
    /**
     * The Resource.
     */
    private final int resource;
    /**
     * The Lines.
     */
    private final ArrayList<OrderLine> lines;


    /**
     * Instantiates a new Order sell detail destinations adapter.
     *
     * @param context  the context
     * @param resource the resource
     * @param lines    the lines
     */
    public OrderSellDetailDestinationsAdapter(@NonNull Context context, int resource, @NonNull ArrayList<OrderLine> lines) {
        // The superclass receives only the layout id, so none of its own item methods see the
        // lines.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.lines = lines;
    }

    /**
     * The type View holder.
     */
    static public class ViewHolder {
        /**
         * The Destination view.
         */
        public final TextView destinationView;
        /**
         * The Destination label view.
         */
        public final TextView destinationLabelView;
        /**
         * The Destination layout.
         */
        public final RelativeLayout destinationLayout;

        /**
         * Instantiates a new View holder.
         *
         * @param view the view
         */
        public ViewHolder(View view) {
            this.destinationView = view.findViewById(R.id.courrier_destination);
            this.destinationLabelView = view.findViewById(R.id.courrier_destination_label);
            this.destinationLayout = view.findViewById(R.id.destination_layout);
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // get data
        OrderLine line = lines.get(position);

        View rowView = convertView;
        OrderSellDetailDestinationsAdapter.ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(this.resource, parent, false);
        }

        // The holder is rebuilt and retagged on every call, even for a reused row.
        holder = new OrderSellDetailDestinationsAdapter.ViewHolder(rowView);
        rowView.setTag(holder);

        // Numbering starts at 2: position 0 is labelled 2, position 1 is labelled 3, and so on,
        // through the order_detail_destination_multiple template.
        String destinationString = String.format(
                Locale.getDefault(),
                context.getString(R.string.order_detail_destination_multiple),
                position + 2);
        holder.destinationLabelView.setText(destinationString);
        // The row text is only the address; the coordinates are used solely when the row is
        // tapped.
        holder.destinationView.setText(line.destination_address);

        // The listener is replaced on each bind and captures this position's line, so a recycled
        // row opens the current line's coordinates.
        holder.destinationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating an intent
                Uri uri = Uri.parse(String.format(context.getString(R.string.google_navigation),
                        String.valueOf(line.destination_lat),
                        String.valueOf(line.destination_lng)
                ));

                // The ACTION_VIEW intent lets the system choose whichever installed app handles
                // the navigation URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // startActivity throws ActivityNotFoundException if no installed app can handle
                // the URI.
                context.startActivity(intent);

            }
        });
        return rowView;
    }

    @Override
    public int getCount() {
        // The count is read from the stored list each time.
        return this.lines.size();
    }
}
