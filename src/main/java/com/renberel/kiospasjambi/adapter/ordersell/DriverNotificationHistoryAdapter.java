/*
 * Lists driver notification log entries, one row per entry showing the username and a creation
 * date formatted by FunctionsTimezone. getView reads entries by position from the list stored in
 * the adapter; the ArrayAdapter superclass is given only the layout id and holds no items. For
 * that reason getCount returns the stored list's size.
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
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.DriverNotificationLog;

import java.util.ArrayList;

public class DriverNotificationHistoryAdapter extends ArrayAdapter<DriverNotificationLog> {

    private static final String TAG = DriverNotificationHistoryAdapter.class.getSimpleName();

    private final Context context;
    private final int resource;
    private final ArrayList<DriverNotificationLog> logs;

    public DriverNotificationHistoryAdapter(@NonNull Context context, int resource, @NonNull ArrayList<DriverNotificationLog> logs) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.logs = logs;
    }

    static public class ViewHolder {
        public final TextView usernameText;
        public final TextView creationDateText;

        public ViewHolder(View view) {
            this.usernameText = view.findViewById(R.id.username);
            this.creationDateText = view.findViewById(R.id.creation_date);
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // get data
        DriverNotificationLog log = logs.get(position);

        View rowView = convertView;
        DriverNotificationHistoryAdapter.ViewHolder holder;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(this.resource, parent, false);
        }

        // A new holder is built and stored as the tag on every call, so both text views are looked
        // up again each time, even for a reused row.
        holder = new DriverNotificationHistoryAdapter.ViewHolder(rowView);
        rowView.setTag(holder);

        holder.usernameText.setText(log.username);

        // This uses getDateInTimezoneString, not the V4 variant used for pending orders, so the
        // two lists may format dates differently.
        String date = FunctionsTimezone.getDateInTimezoneString(log.creation_date);
        holder.creationDateText.setText(date);

        return rowView;
    }

    @Override
    public int getCount() {
        // Every position up to this size must exist in the stored list, since getView reads it
        // directly.
        return this.logs.size();
    }
}
