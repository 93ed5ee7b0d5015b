/*
 * Renders tracking entries as rows, each showing the entry's description and its date and time.
 * getView joins the track's date and time with a space and tries the pattern with seconds, then
 * the one without. A match is reformatted as day, full month name, year and hours:minutes; if
 * neither matches, the joined text is shown unchanged. Rows come from the list held here rather
 * than the ArrayAdapter's own storage, which is why getCount is overridden.
 */
package com.renberel.kiospasjambi.adapter.order;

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

public class OrderTracksAdapter extends ArrayAdapter<Track> {

    private final Context context;
    private final int resource;
    private final ArrayList<Track> Tracks;

    private final SimpleDateFormat formatJNT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat formatJNE = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private final SimpleDateFormat formatDisplay = new SimpleDateFormat("d MMMM yyyy HH:mm");

    public OrderTracksAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Track> Tracks) {
        // Only the layout id goes to the superclass, so it holds no items; getView and getCount
        // read the stored list instead.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.Tracks = Tracks;
    }

    static public class ViewHolder {
        public final TextView descriptionText;
        public final TextView dateText;

        public ViewHolder(View view) {
            this.descriptionText = view.findViewById(R.id.description);
            this.dateText = view.findViewById(R.id.date);
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // get data
        Track track = Tracks.get(position);

        View rowView = convertView;
        OrderTracksAdapter.ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(this.resource, parent, false);
        }

        // A fresh holder is built on every call, whether or not the row was reused, and stored as
        // the view's tag.
        holder = new OrderTracksAdapter.ViewHolder(rowView);
        rowView.setTag(holder);

        holder.descriptionText.setText(track.description);

        // A null date or time becomes the text "null", neither pattern then matches, and the
        // joined text is displayed as is.
        String stringDate = String.format(Locale.getDefault(), "%s %s",
                track.date, track.time);

        Date date;
        try {
            // A time such as 14:30:15 matches here; 14:30 lacks the seconds field, throws, and
            // falls through to the minutes-only pattern.
            date = formatJNT.parse(stringDate);
            holder.dateText.setText(formatDisplay.format(date));
        } catch (ParseException e) {
            e.printStackTrace();

            try {
                date = formatJNE.parse(stringDate);
                holder.dateText.setText(formatDisplay.format(date));
            } catch (ParseException exception) {
                exception.printStackTrace();
                holder.dateText.setText(stringDate);
            }
        }

        return rowView;

    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        if(this.Tracks != null)
            return this.Tracks.size();
        return 0;
    }
}
