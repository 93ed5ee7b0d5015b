/*
 * Shows shipment tracking entries in a ListView-style adapter, one description and one date line
 * per Track. The date and time are joined and parsed with two input patterns in turn: first with
 * seconds, then without. A date that parses is reformatted for display. If neither pattern parses
 * it, the joined text is shown unchanged.
 */
package com.renberel.kiospasjambi.adapter.ordersell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.Track;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OrderSellTracksAdapter extends ArrayAdapter<Track> {

    private Context context;
    private int resource;
    private ArrayList<Track> tracks;

    /**
     * These parsers and the display format use the default locale, so month names in the output
     * follow the device language.
     */
    private SimpleDateFormat formatJNT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat formatJNE = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private SimpleDateFormat formatDisplay = new SimpleDateFormat("d MMMM yyyy HH:mm");

    public OrderSellTracksAdapter(@NonNull Context context, int resource, ArrayList<Track> tracks) {
        // The list is not passed to the superclass, so its internal list stays empty. getView and
        // getCount read tracks directly instead.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.tracks = tracks;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final Track track = tracks.get(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // A new holder is built and attached as the tag on every call, whether the row view is new
        // or reused.
        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        viewHolder.descriptionText.setText(track.description);

        // Joins the date and time with one space, for example "<date> <time>", to match the space
        // in both parse patterns.
        String dateString = String.format(Locale.getDefault(), "%s %s", track.date, track.time);

        //format JNT
        try {
            // The pattern with seconds is tried first. parse(String) does not need the whole input
            // to match, so the shorter pattern would also accept a string with seconds and
            // silently drop them.
            Date date = formatJNT.parse(dateString);
            viewHolder.dateText.setText(formatDisplay.format(date));
        } catch (ParseException e1) {
            e1.printStackTrace();

            //format JNE
            try {
                Date date = formatJNE.parse(dateString);
                viewHolder.dateText.setText(formatDisplay.format(date));
            } catch (ParseException e2) {
                e2.printStackTrace();
                // If both patterns fail, the raw joined string is displayed.
                viewHolder.dateText.setText(dateString);
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // The row count comes from the tracks list passed to the constructor.
        return tracks.size();
    }

    public static class ViewHolder {
        public final TextView descriptionText;
        public final TextView dateText;

        public ViewHolder(View view) {
            this.descriptionText = view.findViewById(R.id.description);
            this.dateText = view.findViewById(R.id.date);
        }

    }
}
