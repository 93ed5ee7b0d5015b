/*
 * Shows each driver type as a labelled switch in a RecyclerView and writes every toggle straight
 * back into the DriverType objects of the list given to the constructor. The list is held by
 * reference, not copied, so the caller can read each type's active flag from that same list after
 * the user changes switches. getItemCount follows the list's current size.
 */
package com.renberel.kiospasjambi.adapter.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.DriverType;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.util.ArrayList;

public class DriverActiveAdapter extends RecyclerView.Adapter<DriverActiveAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CustomFontSwitch activeSwitch;

        public ViewHolder(final View view) {
            super(view);
            activeSwitch = view.findViewById(R.id.check);
        }
    }

    @SuppressWarnings("unused")
    private static final String TAG = "DriverActiveAdapter";

    private final Context context;
    private final ArrayList<DriverType> driverTypes;

    public DriverActiveAdapter(final Context context, final ArrayList<DriverType> driverTypes) {
        this.context = context;
        this.driverTypes = driverTypes;
    }

    @Override
    @NonNull
    public DriverActiveAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_active_driver, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i){
        final DriverType driverType = driverTypes.get(i);

        // Binding happens only when both the item and its name are non-null; otherwise nothing on
        // the holder is changed.
        if(driverType!=null) {
            if(driverType.name!=null) {
                viewHolder.activeSwitch.setText(driverType.name);
                // The old listener is removed before setChecked because a recycled holder still
                // carries the listener of the item it showed before. Without this, setting the
                // checked state would write that state into the wrong DriverType.
                viewHolder.activeSwitch.setOnCheckedChangeListener(null);
                viewHolder.activeSwitch.setChecked(driverType.active);
                viewHolder.activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        driverType.active = isChecked;
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return driverTypes.size();
    }

}
