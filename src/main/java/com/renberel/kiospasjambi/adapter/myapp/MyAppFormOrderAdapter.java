/*
 * Lists form reports linked to orders; each row shows the report name, a button that opens the
 * report detail and the order number, which opens the sell-order detail. The adapter keeps the
 * form's unique id so the report detail gets both the form id and the report id. Report detail is
 * started for a result through MyAppFormOrderFragment, and order detail is started without one.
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
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormOrderFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.FormReport;

import java.util.ArrayList;

public class MyAppFormOrderAdapter extends RecyclerView.Adapter<MyAppFormOrderAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<FormReport> items;
    private final MyAppFormOrderFragment fragment;
    /**
     * Sent with every report-detail launch, next to the row's own report id.
     */
    private final String form_unique_id;

    public MyAppFormOrderAdapter(Context context, ArrayList<FormReport> items, MyAppFormOrderFragment fragment, String form_unique_id) {
        this.context = context;
        this.items = items;
        this.fragment = fragment;
        this.form_unique_id = form_unique_id;
    }

    @Override
    public MyAppFormOrderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_my_app_form_order, parent, false);
        return new MyAppFormOrderAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyAppFormOrderAdapter.ViewHolder holder, int position) {
        FormReport report = items.get(position);
        holder.name.setText(report.name);
        // Both listeners are set on every bind and capture this row's report, so a recycled holder
        // opens the report now shown in it.
        holder.report.setOnClickListener(view -> {
            Intent intent = new Intent(context, MyAppFormReportDetailActivity.class);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, this.form_unique_id);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_REPORT_ID, report._id);
            // Launched through the fragment, so the fragment's onActivityResult receives
            // REQUEST_MY_APP_FORM_REPORT.
            this.fragment.startActivityForResult(intent, ConstantRequests.REQUEST_MY_APP_FORM_REPORT);
        });
        holder.orderNo.setOnClickListener(view -> {
            Intent intent = new Intent(context, OrderSellDetailActivity.class);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, report.order_unique_id);
            // Plain startActivity, so no result comes back from the order detail.
            this.fragment.startActivity(intent);
        });
        holder.orderNo.setText(report.order_order_no);
        // Reapplied on each bind through CustomColor: the order number's text colour and the
        // report button's ic_file icon.
        CustomColor.changeTextColor(context, holder.orderNo);
        CustomColor.changeIconColorPrimaryCustom(context, holder.report, R.drawable.ic_file);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving zero rows instead of an exception.
        return items != null ? items.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final ImageButton report;
        public final TextView orderNo;

        public ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            report = v.findViewById(R.id.report);
            orderNo = v.findViewById(R.id.order_no);
        }
    }
}
