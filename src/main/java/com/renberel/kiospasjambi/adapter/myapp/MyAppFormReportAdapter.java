/*
 * Lists the reports of one form, showing each report's name and its creation date as formatted by
 * FunctionsTimezone. Each row's report button opens MyAppFormReportDetailActivity with the form's
 * unique id and the report's _id. That activity is started for a result through
 * MyAppFormReportFragment under REQUEST_MY_APP_FORM_REPORT. The button icon is recoloured through
 * CustomColor on every bind.
 */
package com.renberel.kiospasjambi.adapter.myapp;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.myapp.MyAppFormReportDetailActivity;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormReportFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.FormReport;

import java.util.ArrayList;

public class MyAppFormReportAdapter extends RecyclerView.Adapter<MyAppFormReportAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<FormReport> formReports;
    private final MyAppFormReportFragment myAppFormReportFragment;
    /**
     * The same for every row, and only the report id changes per row.
     */
    private final String form_unique_id;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageButton reportButton;
        public TextView creationDate;

        public ViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.name);
            reportButton = v.findViewById(R.id.report);
            creationDate = v.findViewById(R.id.creation_date);
        }
    }

    public MyAppFormReportAdapter(Context context, ArrayList<FormReport> formReports, MyAppFormReportFragment myAppFormReportFragment, String form_unique_id) {
        this.context = context;
        this.formReports = formReports;
        this.myAppFormReportFragment = myAppFormReportFragment;
        this.form_unique_id = form_unique_id;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_my_app_form_report, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the anonymous click listener can capture it.
        final FormReport line = formReports.get(position);
        holder.nameView.setText(line.name);
        // The raw creation_date is not shown; FunctionsTimezone.getDateFormat produces the
        // displayed text.
        holder.creationDate.setText(FunctionsTimezone.getDateFormat(line.creation_date));

        holder.reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MyAppFormReportDetailActivity.class);
                // Inside the anonymous listener a bare this would mean the listener, so the
                // adapter instance is named explicitly.
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, MyAppFormReportAdapter.this.form_unique_id);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_REPORT_ID, line._id);
                // Routing through the fragment delivers the result to the fragment's
                // onActivityResult rather than the activity's.
                myAppFormReportFragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_APP_FORM_REPORT);
            }
        });

        // Done on every bind because a recycled holder may come from any row.
        CustomColor.changeIconColorPrimaryCustom(this.context, holder.reportButton, R.drawable.ic_file);
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, since its size is read directly.
        return formReports.size();
    }
}
