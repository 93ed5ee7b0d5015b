/*
 * Lists the extra drop-off addresses of an order, one OrderLine per row. Each row is labelled with
 * its destination number and opens a navigation view when tapped. getView reuses convertView when
 * the list offers one and fills it from lines at that position. getCount reads lines rather than
 * ArrayAdapter's own storage, which the constructor leaves empty.
 */
package com.renberel.kiospasjambi.adapter.order;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.OrderLine;

import java.util.ArrayList;
import java.util.Locale;

public class OrderDetailDestinationsAdapter extends ArrayAdapter<OrderLine> {

    private final Context context;
    private final int resource;
    private final ArrayList<OrderLine> lines;

    public OrderDetailDestinationsAdapter(Context context, int resource, ArrayList<OrderLine> lines) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.lines = lines;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //Destinations Data
        final OrderLine line = lines.get(position);
        // A null convertView means the list has nothing to recycle, so a new row is inflated from
        // resource.
        View view = convertView;

        //Initialize View
        if (view == null) {
            view = LayoutInflater.from(context).inflate(resource, parent, false);
        }

        // A new holder is built on every call, even for a reused view, so the tag is replaced each
        // time.
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        //Label
        holder.destinationLabelView.setText(String.format(Locale.getDefault(), context.getString(R.string.order_detail_destination_multiple),position + 2));

        //Address
        holder.destinationView.setText(line.destination_address);

        //Navigation
        holder.destinationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The navigation string resource is filled with latitude then longitude as text,
                // parsed to a URI and opened with ACTION_VIEW. If no installed app handles that
                // URI, startActivity throws ActivityNotFoundException.
                Uri intentUri = Uri.parse(String.format(context.getString(R.string.google_navigation), String.valueOf(line.destination_lat), String.valueOf(line.destination_lng)));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                context.startActivity(mapIntent);

            }
        });

        return view;
    }

    @Override
    public int getCount() {
        return this.lines.size();
    }

    public static class ViewHolder {

        public final TextView destinationView;
        public final TextView destinationLabelView;
        public final RelativeLayout destinationLayout;

        public ViewHolder(View view){
            destinationView = view.findViewById(R.id.courrier_destination);
            destinationLabelView = view.findViewById(R.id.courrier_destination_label);
            destinationLayout = view.findViewById(R.id.destination_layout);
        }

    }

}
