/*
 * Fills a grid with one cell per Component of an App. Each cell shows the component's icon, its
 * name, an optional count line, and colours and border taken from the App's fields. The adapter
 * keeps the same list object that app.components held at construction, and both getView and
 * getCount read from it.
 */
package com.renberel.kiospasjambi.adapter.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class ComponentViewGridAdapter extends ArrayAdapter<Component> {
    private final Context context;
    private final int resource;
    private final ArrayList<Component> components;
    private final App app;

    public ComponentViewGridAdapter(@NonNull Context context, int resource, App app) {
        // The base ArrayAdapter gets no items. Rows come from components instead, which is why
        // getCount is overridden below.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.app = app;
        this.components = app.components;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Component component = components.get(position);

        View row = convertView;
        LayoutInflater layoutInflater;
        // A recycled convertView is reused, and only a null one is inflated from resource. It is
        // not attached to parent, because the grid attaches it itself.
        if (row == null) {
            layoutInflater = LayoutInflater.from(getContext());
            row = layoutInflater.inflate(resource, parent, false);
        }
        ViewHolder viewHolder = new ViewHolder(row);
        row.setTag(viewHolder);
        // The stored icon value is appended to the component-icon base URL. Glide then loads it
        // into the cell's image with the shared default request options.
        String icon = ConstantsUrl.URL_COMP_ICON + component.icon;
        Glide.with(context)
                .load(icon)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(viewHolder.componentIcon);
        viewHolder.componentText.setText(component.name);
        // The count line is shown only when the App has num_list 1 and the component has category
        // 1. For example, a list_count of 12 is formatted through the list_count string resource.
        // Any other case sets it to GONE so it takes no space.
        if (this.app.num_list == 1 && component.category == 1) {
            viewHolder.componentTextNum.setVisibility(View.VISIBLE);
            viewHolder.componentTextNum.setText(String.format(Locale.getDefault(), context.getString(R.string.list_count), component.list_count));

        } else {
            viewHolder.componentTextNum.setVisibility(View.GONE);
        }
        // A value of -1 leaves the layout's own text colours. Any other value is applied as a
        // colour to both the name and the count.
        if (this.app.color_font != -1) {
            viewHolder.componentText.setTextColor(this.app.color_font);
            viewHolder.componentTextNum.setTextColor(this.app.color_font);
        }

        // border_type 1 gives the cell the grid background drawable. Any other value clears the
        // background, which also removes it from a recycled cell that had one.
        if (this.app.border_type == 1) {
            viewHolder.gridLayout.setBackgroundResource(R.drawable.app_view_grid_background);
        } else {
            viewHolder.gridLayout.setBackground(null);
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
        public final RelativeLayout gridLayout;

        public ViewHolder(View row) {
            componentIcon = row.findViewById(R.id.component_icon);
            componentText = row.findViewById(R.id.component_text);
            componentTextNum = row.findViewById(R.id.component_text_num);
            gridLayout = row.findViewById(R.id.list_grid_layout);
        }
    }
}
