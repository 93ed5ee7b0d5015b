/*
 * Fills a vertical list with one row per Component of an App, showing its icon, name and an
 * optional count in the App's font colour. Rows are read from the list object app.components held
 * at construction, not from ArrayAdapter's own storage. That is why getCount returns that list's
 * size.
 */
package com.renberel.kiospasjambi.adapter.component;

import android.content.Context;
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
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.Component;

import java.util.ArrayList;
import java.util.Locale;

public class ComponentViewListAdapter extends ArrayAdapter<Component> {
    private final Context context;
    private final int resource;
    private final ArrayList<Component> components;
    private final App app;

    public ComponentViewListAdapter(@NonNull Context context, int resource, App app) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.app = app;
        this.components = app.components;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Component component = this.components.get(position);

        View row = convertView;
        LayoutInflater layoutInflater;
        // Only a null convertView is inflated, and a recycled row is refilled in place. Inflation
        // does not attach to parent, since the list adds the row itself.
        if (row == null) {
            layoutInflater = LayoutInflater.from(getContext());
            row = layoutInflater.inflate(resource, parent, false);
        }
        ViewHolder viewHolder = new ViewHolder(row);
        row.setTag(viewHolder);
        // The icon path is appended to the component-icon base URL and loaded by Glide into the
        // row's image.
        String icon = ConstantsUrl.URL_COMP_ICON + component.icon;
        Glide.with(context)
                .load(icon)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(viewHolder.componentIcon);
        viewHolder.componentText.setText(component.name);
        // The count is visible only when num_list is 1 and the component's category is 1. For
        // example, list_count 5 is shown through the list_count format string. Otherwise the view
        // is GONE, so a recycled row never keeps an older count.
        if (this.app.num_list == 1 && component.category == 1) {
            viewHolder.componentTextNum.setVisibility(View.VISIBLE);
            viewHolder.componentTextNum.setText(String.format(Locale.getDefault(), context.getString(R.string.list_count), component.list_count));

        } else {
            viewHolder.componentTextNum.setVisibility(View.GONE);
        }
        // -1 keeps the layout's text colours. Any other value recolours both text views.
        if (this.app.color_font != -1) {
            viewHolder.componentText.setTextColor(this.app.color_font);
            viewHolder.componentTextNum.setTextColor(this.app.color_font);
        }
        return row;
    }

    @Override
    public int getCount() {
        return this.components.size();
    }

    public static class ViewHolder {
        public final ImageView componentIcon;
        public final TextView componentText;
        public final TextView componentTextNum;

        public ViewHolder(View row) {
            componentIcon = row.findViewById(R.id.component_icon);
            componentText = row.findViewById(R.id.component_text);
            componentTextNum = row.findViewById(R.id.component_text_num);
        }
    }
}
