package com.renberel.kiospasjambi.adapter.cta;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.App;

import java.util.ArrayList;

/**
 * Lists apps by name and icon, and tapping a row opens AppViewActivity for that app. Rows are
 * taken from the list passed in and counted by its size rather than by ArrayAdapter's own storage.
 */
public class AccountProfileAppAdapter extends ArrayAdapter<App> {
    private final Context context;
    private final int resource;
    private final ArrayList<App> apps;

    public AccountProfileAppAdapter(@NonNull Context context, int resource, @NonNull ArrayList<App> apps) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.apps = apps;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View row = convertView;
        LayoutInflater layoutInflater;
        // A null convertView is inflated, and a recycled one is refilled directly.
        if (row == null) {
            layoutInflater = LayoutInflater.from(getContext());
            row = layoutInflater.inflate(resource, parent, false);
        }

        // No holder is kept, so both views are looked up on every call. The layout must contain
        // account_profile_app_text and account_profile_app_icon.
        TextView textView = row.findViewById(R.id.account_profile_app_text);
        textView.setText(apps.get(position).name);

        ImageView icon = row.findViewById(R.id.account_profile_app_icon);
        // The icon URL is the app-icon base URL followed by the app's icon value.
        String imageUrl = ConstantsUrl.URL_APP_ICON + apps.get(position).icon;
        Glide.with(context)
                .load(imageUrl)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(icon);

        // The listener is replaced on every bind and calls apps.get(position) only when clicked.
        // It therefore sends the view_uid of whichever app sits at this position at click time, as
        // EXTRA_SELECTED_APP_VIEW_ID.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AppViewActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, apps.get(position).view_uid);
                context.startActivity(intent);
            }
        });

        return row;
    }

    @Override
    public int getCount() {
        return this.apps.size();
    }

}
