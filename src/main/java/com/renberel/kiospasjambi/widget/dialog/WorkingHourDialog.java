/*
 * Shows a list of working hours in a bottom sheet whose layout the caller chooses. init supplies
 * the layout resource and the entries. onCreateView inflates that layout, and _init attaches a
 * vertical list driven by ItemViewWorkingHourAdapter with a drawable divider between rows.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.item.ItemViewWorkingHourAdapter;
import com.renberel.kiospasjambi.model.WorkingHour;

import java.util.ArrayList;

public class WorkingHourDialog extends BottomSheetDialogFragment {
    private static final String TAG = WorkingHourDialog.class.getSimpleName();

    private int layout;
    private ArrayList<WorkingHour> workingHours;

    private ViewHolder viewHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout id comes only from init, so init must be called before the sheet is shown.
        View view = inflater.inflate(layout, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        _init();

        return view;
    }

    private void _init() {
        viewHolder.workingHourList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        viewHolder.workingHourList.setAdapter(new ItemViewWorkingHourAdapter(getContext(), workingHours));

        // Set Recycler View divider
        Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.divider_list);
        // The decoration draws between the rows of the vertical list, and setDrawable replaces its
        // default divider with the app's divider_list drawable.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(viewHolder.workingHourList.getContext(), LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(dividerDrawable);
        viewHolder.workingHourList.addItemDecoration(dividerItemDecoration);
    }

    public void init(int layout, ArrayList<WorkingHour> workingHours) {
        this.layout = layout;
        this.workingHours = workingHours;
    }

    public static class ViewHolder {
        public final RecyclerView workingHourList;

        /**
         * Whichever layout is passed to init needs a RecyclerView with the id
         * place_info_working_hour, since that is the only view looked up.
         */
        public ViewHolder(View view) {
            workingHourList = view.findViewById(R.id.place_info_working_hour);
        }
    }
}
