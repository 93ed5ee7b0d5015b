/*
 * Shows accounts in a RecyclerView as driver point rows, each with the driver's icon, name and
 * point total. The list is kept by reference, so the row count and row contents follow whatever
 * the list holds when RecyclerView asks for them.
 */
package com.renberel.kiospasjambi.adapter.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;

import java.util.ArrayList;

public class DriverPointsAdapter extends RecyclerView.Adapter<DriverPointsAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconDriver;
        public final TextView nameDriver;
        public final TextView pointDriver;

        public ViewHolder(final View view) {
            super(view);
            iconDriver = view.findViewById(R.id.icon_driver);
            nameDriver = view.findViewById(R.id.name_driver);
            pointDriver = view.findViewById(R.id.point_driver);
        }
    }

    private final Context context;
    private final ArrayList<Account> accounts;

    public DriverPointsAdapter(final Context context, final ArrayList<Account> accounts) {
        this.context = context;
        this.accounts = accounts;
    }

    @Override
    @NonNull
    public DriverPointsAdapter.ViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_driver_points, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i){
        final Account account = accounts.get(i);
        // The icon URL is the driver icon base URL with the account's icon name appended, loaded
        // by Glide with the shared default request options from FunctionsGlobal.
        final String iconDriver = ConstantsUrl.URL_APP_DRIVER_ICON + account.icon;
        Glide.with(context).load(iconDriver).apply(FunctionsGlobal.defaultRequestOptions()).into(viewHolder.iconDriver);
        viewHolder.nameDriver.setText(account.name);
        // String.valueOf turns the points into plain decimal text with no locale grouping, unlike
        // the order totals in the other adapters, so 1200 shows as 1200.
        viewHolder.pointDriver.setText(String.valueOf(account.driver_points));
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

}
