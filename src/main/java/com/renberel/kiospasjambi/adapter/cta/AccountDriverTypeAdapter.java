package com.renberel.kiospasjambi.adapter.cta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.model.DriverType;

import java.util.ArrayList;

/**
 * Shows one CheckBox per DriverType in a RecyclerView and writes each box's state back into that
 * DriverType's selected field. The caller can therefore read the user's choices from the same list
 * it passed in. The row count always follows that list's size.
 */
public class AccountDriverTypeAdapter extends RecyclerView.Adapter<AccountDriverTypeAdapter.ViewHolder> {
    public static final String TAG = "AccountDriverTypeAdapter";
    private Context context;
    private ArrayList<DriverType> driverTypes;
    private StringRequest strReq;
    private PrefManager prefManager;
    private LayoutInflater inflater;

    public AccountDriverTypeAdapter(Context context, ArrayList<DriverType> driverTypes) {
        this.context = context;
        this.driverTypes = driverTypes;
        this.prefManager = new PrefManager(context);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox typeCheck;

        public ViewHolder(View itemView) {
            super(itemView);
            typeCheck = itemView.findViewById(R.id.check);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows always use the list_account_driver_type layout, inflated with the adapter's
        // context. Its check id holds the CheckBox.
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_account_driver_type, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final AccountDriverTypeAdapter.ViewHolder holder, final int position) {
        DriverType driverType = driverTypes.get(position);

        // Binding happens only for a non-null item whose name is also non-null.
        if (driverType != null && driverType.name != null) {
            // Prevent triggering the listener unnecessarily, then bind the correct state
            holder.typeCheck.setOnCheckedChangeListener(null);
            holder.typeCheck.setText(driverType.name);
            holder.typeCheck.setChecked(driverType.selected);
            // The new listener captures this position's driverType, so a toggle changes only the
            // item now shown. For example, checking the box at position 2 sets
            // driverTypes.get(2).selected to true.
            holder.typeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    driverType.selected = isChecked;
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return this.driverTypes.size();
    }
}
