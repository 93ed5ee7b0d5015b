/*
 * Binds working-hour entries into rows that show a day name from a resource array and a
 * start-to-end time range formatted by a resource pattern.
 */
package com.renberel.kiospasjambi.adapter.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.WorkingHour;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")
public class ItemViewWorkingHourAdapter extends RecyclerView.Adapter<ItemViewWorkingHourAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<WorkingHour> workingHours;

    public ItemViewWorkingHourAdapter(Context context, ArrayList<WorkingHour> workingHours) {
        this.context = context;
        this.workingHours = workingHours;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView dayView;
        public final TextView timeView;

        public ViewHolder(View v) {
            super(v);
            dayView = v.findViewById(R.id.day);
            timeView = v.findViewById(R.id.time);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.frame_working_hour, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final WorkingHour workingHour = workingHours.get(position);

        // The day-name array is loaded again from resources on every bind.
        final String[] days = context.getResources().getStringArray(R.array.working_hour_days);
        // The entry's position field indexes the day-name array, so it must lie within that
        // array's bounds.
        String day = days[workingHour.position];
        holder.dayView.setText(day);

        // Start hour, start minute, end hour and end minute are passed in that order; the resource
        // pattern decides padding and separators.
        String time = String.format(Locale.getDefault(), context.getString(R.string.item_view_service_working_hour_format),
                workingHour.startTimeHour, workingHour.startTimeMinute, workingHour.endTimeHour, workingHour.endTimeMinute);
        holder.timeView.setText(time);
    }

    @Override
    public int getItemCount() {
        return workingHours.size();
    }
}
