/*
 * Shows one row per day of a working-hour schedule, each with a day checkbox and start and end
 * time fields. The row at position n takes its label from the n-th entry of the working_hour_days
 * string array, so the array passed in must not be longer than that resource. Checking a day
 * stores dayCheck back into the backing array and shows or hides the time fields. Tapping a time
 * field opens a 24-hour TimePickerDialog, and the chosen time is written straight onto the
 * WorkingHour and shown as HH:mm. A negative hour or minute shows as an empty field.
 */
package com.renberel.kiospasjambi.adapter.mylist;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.WorkingHour;

import java.util.Locale;

public class WorkingHourAdapter extends ArrayAdapter<WorkingHour> {

    int layout;
    /**
     * This is the same array handed to the superclass, which wraps it with Arrays.asList.
     * workingHours[position] and getItem(position) are therefore the same object, whether
     * setTimeLayout or the time listeners write to it.
     */
    WorkingHour[] workingHours;

    public WorkingHourAdapter(Context context, int layout, WorkingHour[] workingHours) {
        super(context, layout, workingHours);

        this.layout = layout;
        this.workingHours = workingHours;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The layout is inflated with a null parent, so the inflater does not apply layout
            // params from the row root's parent.
            view = LayoutInflater.from(getContext()).inflate(layout, null);
        }
        // The holder is rebuilt on every bind, so its fields always point into the view being
        // bound, including a recycled one.
        final ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        viewHolder.dayCheckBox.setText(getContext().getResources().getStringArray(R.array.working_hour_days)[position]);

        final WorkingHour workingHour = getItem(position);

        // The listener is set before setChecked below. Whenever that call changes the box's state,
        // setTimeLayout runs for this row and updates its visibility. Setting the listener also
        // replaces any listener left on a recycled view.
        viewHolder.dayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setTimeLayout(viewHolder, position);
            }
        });

        //Set initial data
        viewHolder.dayCheckBox.setChecked(workingHour.dayCheck);

        // Both parts must be non-negative to show a time. For example, hour 8 and minute 5 display
        // as "08:05".
        if (workingHour.startTimeHour >= 0 && workingHour.startTimeMinute >= 0) {
            viewHolder.startTimeText.setText(
                    String.format(Locale.getDefault(), "%02d:%02d",
                    workingHour.startTimeHour, workingHour.startTimeMinute)
            );
        } else {
            viewHolder.startTimeText.setText("");
        }
        if (workingHour.endTimeHour >= 0 && workingHour.endTimeMinute >= 0) {
            viewHolder.endTimeText.setText(
                    String.format(Locale.getDefault(), "%02d:%02d",
                    workingHour.endTimeHour, workingHour.endTimeMinute)
            );
        } else {
            viewHolder.endTimeText.setText("");
        }

        viewHolder.startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hour;
                int minute;
                // Only exactly -1 picks the default from integer resources. Any other stored
                // value, even a different negative one, is used as the picker's starting hour.
                if (workingHour.startTimeHour != -1) {
                    hour = workingHour.startTimeHour;
                } else {
                    hour = getContext().getResources()
                            .getInteger(R.integer.my_list_form_service_initial_start_hour);
                }

                if (workingHour.startTimeMinute != -1) {
                    minute = workingHour.startTimeMinute;
                } else {
                    minute = getContext().getResources()
                            .getInteger(R.integer.my_list_form_service_initial_start_minute);
                }

                // The final true selects 24-hour mode. The chosen time is saved on the WorkingHour
                // as soon as it is set, so it survives a later rebind of this row.
                TimePickerDialog mTimePicker = new TimePickerDialog(getContext(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker,
                                                  int selectedHour, int selectedMinute) {
                                workingHour.startTimeHour = selectedHour;
                                workingHour.startTimeMinute = selectedMinute;

                                viewHolder.startTimeText.setText(
                                        String.format(Locale.getDefault(), "%02d:%02d",
                                                workingHour.startTimeHour,
                                                workingHour.startTimeMinute));
                            }
                        }, hour, minute, true);
                mTimePicker.setTitle(getContext()
                        .getString(R.string.my_list_form_schedule_working_hour_start_time_picker));
                mTimePicker.show();
            }
        });

        viewHolder.endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hour;
                int minute;
                // Same rule as for the start time: -1 falls back to the end-time defaults held in
                // resources.
                if (workingHour.endTimeHour != -1) {
                    hour = workingHour.endTimeHour;
                } else {
                    hour = getContext().getResources()
                            .getInteger(R.integer.my_list_form_service_initial_end_hour);
                }

                if (workingHour.endTimeMinute != -1) {
                    minute = workingHour.endTimeMinute;
                } else {
                    minute = getContext().getResources()
                            .getInteger(R.integer.my_list_form_service_initial_end_minute);
                }

                TimePickerDialog mTimePicker = new TimePickerDialog(getContext(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker,
                                                  int selectedHour, int selectedMinute) {
                                workingHour.endTimeHour = selectedHour;
                                workingHour.endTimeMinute = selectedMinute;

                                viewHolder.endTimeText.setText(
                                        String.format(Locale.getDefault(), "%02d:%02d",
                                                workingHour.endTimeHour,
                                                workingHour.endTimeMinute));
                            }
                        }, hour, minute, true);
                mTimePicker.setTitle(getContext()
                        .getString(R.string.my_list_form_schedule_working_hour_end_time_picker));
                mTimePicker.show();
            }
        });

        return view;
    }

    /**
     * Copies the checkbox state into the backing array by position, then toggles the time fields.
     * INVISIBLE, unlike GONE, keeps their space, so checked and unchecked rows keep the same
     * height.
     */
    private void setTimeLayout(ViewHolder viewHolder, int position) {
        workingHours[position].dayCheck = viewHolder.dayCheckBox.isChecked();

        if (viewHolder.dayCheckBox.isChecked()) {
            viewHolder.timeLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.timeLayout.setVisibility(View.INVISIBLE);
        }
    }

    public static class ViewHolder {

        public final CheckBox dayCheckBox;
        public final EditText startTimeText;
        public final EditText endTimeText;
        public final LinearLayout timeLayout;

        public ViewHolder(View view) {
            dayCheckBox = view.findViewById(R.id.day_check);
            startTimeText = view.findViewById(R.id.start_time);
            endTimeText = view.findViewById(R.id.end_time);
            timeLayout = view.findViewById(R.id.time_layout);
        }
    }
}
