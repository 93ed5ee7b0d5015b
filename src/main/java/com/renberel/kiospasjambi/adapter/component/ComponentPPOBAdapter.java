/*
 * Shows PPOB sections as a vertical list of headers, each holding its own nested grid of lines.
 * For every section row, onBindViewHolder sets the title and builds a fresh
 * ComponentPPOBLinesAdapter from that section's lines. That nested adapter gets the context,
 * activity, view_uid, phone and discount_flag this adapter was built with, so those values reach
 * every nested line unchanged.
 */
package com.renberel.kiospasjambi.adapter.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.ComponentPPOB;

import java.util.ArrayList;

public class ComponentPPOBAdapter extends RecyclerView.Adapter<ComponentPPOBAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<ComponentPPOB> lineList;
    /**
     * activity, view_uid, phone and discount_flag are held only to pass on to each nested
     * ComponentPPOBLinesAdapter; this class never reads them itself.
     */
    private final FragmentActivity activity;
    private final String view_uid;
    private final String phone;
    private final int discount_flag;

    public ComponentPPOBAdapter(Context context, ArrayList<ComponentPPOB> lineList, FragmentActivity activity, String view_uid, String phone, int discount_flag) {
        this.context = context;
        this.lineList = lineList;
        this.activity = activity;
        this.view_uid = view_uid;
        this.phone = phone;
        this.discount_flag = discount_flag;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_header_ppob, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ComponentPPOB componentPPOB = lineList.get(position);

        holder.titleView.setText(componentPPOB.name);
        // A new nested adapter is made on every bind, because a recycled holder may have shown a
        // different section's lines before.
        ComponentPPOBLinesAdapter componentPPOBLinesAdapter = new ComponentPPOBLinesAdapter(context, componentPPOB.lines, activity, view_uid, phone, discount_flag);

        holder.listLines.setAdapter(componentPPOBLinesAdapter);
        // The span count comes from the section, so a column value of 3 lays its lines out three
        // per row; GridLayoutManager rejects a span count below 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, componentPPOB.column);
        holder.listLines.setLayoutManager(gridLayoutManager);
    }

    @Override
    public int getItemCount() {
        return lineList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final RecyclerView listLines;


        public ViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.title);
            listLines = view.findViewById(R.id.list_lines_ppob);
        }
    }
}
