/*
 * Fills a drawer list with one row per Component from app.components. Each row shows the component
 * name, an arrow icon and, in some cases, an item count. A row whose component has visibility 0 is
 * collapsed to 1 px and hidden. The layout params it had before are stashed on the view, so a
 * recycled view can be restored for a visible component. setSelectedItem stores the highlighted
 * position and redraws the list. getView then colours that row's text and arrow differently from
 * the others.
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
import androidx.core.content.ContextCompat;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.Component;

import java.util.ArrayList;
import java.util.Locale;

public class ComponentViewDrawerAdapter extends ArrayAdapter<Component> {

    private final Context context;
    private final int resource;
    private final ArrayList<Component> components;
    private final App app;
    /**
     * -1 means no row is highlighted until setSelectedItem is called.
     */
    private int mSelectedPosition = -1;

    public ComponentViewDrawerAdapter(Context context, int layoutResource, App app) {
        // No item list is given to ArrayAdapter. Instead, getCount and getView read from
        // components.
        super(context, layoutResource);
        this.context = context;
        this.resource = layoutResource;
        this.app = app;
        this.components = app.components;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        Component componentDrawer = components.get(position);

        View view;
        // A recycled row is reused as is. Only a missing one is inflated from the layout resource.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            view = layoutInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        // A fresh holder is built on every call and stored as the view's tag.
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // visibility 0 collapses the row to MATCH_PARENT by 1 px and marks it GONE. The first
        // time, it saves the row's real layout params under the R.id.component_layout tag key, so
        // later hides do not overwrite them with the 1 px params.
        if (componentDrawer.visibility == 0) {
            if (viewHolder.componentLayout.getTag(R.id.component_layout) == null) {
                viewHolder.componentLayout.setTag(R.id.component_layout, viewHolder.componentLayout.getLayoutParams());
            }
            viewHolder.componentLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            viewHolder.componentLayout.setVisibility(View.GONE);
        } else {
            // A recycled view that was hidden gets its saved params back. A view that was never
            // hidden has no tag and keeps its inflated params.
            Object originalParams = viewHolder.componentLayout.getTag(R.id.component_layout);
            if (originalParams != null) {
                viewHolder.componentLayout.setLayoutParams((ViewGroup.LayoutParams) originalParams);
            }
            viewHolder.componentLayout.setVisibility(View.VISIBLE);
        }

        viewHolder.componentText.setText(componentDrawer.name);


        // The count appears only when the app has num_list set to 1 and the component's category
        // is 1. In every other case it is hidden.
        if (app.num_list == 1) {
            if (componentDrawer.category == 1) {
                viewHolder.componentTextNum.setVisibility(View.VISIBLE);
                // list_count is formatted through the R.string.list_count pattern using the device
                // locale.
                viewHolder.componentTextNum.setText(String.format(Locale.getDefault(), context.getString(R.string.list_count), componentDrawer.list_count));
            } else {
                viewHolder.componentTextNum.setVisibility(View.GONE);
            }
        } else {
            viewHolder.componentTextNum.setVisibility(View.GONE);
        }


        // In the selected row, both texts use the preference font colour. The arrow's tint depends
        // on the stored layout-colour-icon setting.
        if (mSelectedPosition == position) {
            CustomColor.changeTextColorFont(context, viewHolder.componentText);
            CustomColor.changeTextColorFont(context, viewHolder.componentTextNum);
            if (new PrefManager(context).getLayoutColorIcon()) {
                CustomColor.changeIconColorPrimaryCustom(context, viewHolder.componentArrow, R.drawable.ic_arrow_right_black);
            } else {
                CustomColor.changeIconColorCustom(context, viewHolder.componentArrow, R.drawable.ic_arrow_right_black);
            }
        } else {
            // An unselected row always gets the primary-custom arrow and colorText text, which
            // undoes any selected styling on a recycled view.
            CustomColor.changeIconColorPrimaryCustom(context, viewHolder.componentArrow, R.drawable.ic_arrow_right_black);
            viewHolder.componentText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
            viewHolder.componentTextNum.setTextColor(ContextCompat.getColor(context, R.color.colorText));
        }
        return view;
    }

    public void setSelectedItem(int position) {
        // Redraws every row, so the previously selected row reverts and the new one is
        // highlighted.
        mSelectedPosition = position;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return components.size();
    }

    /**
     * Holds the four row views looked up from the inflated layout.
     */
    public static class ViewHolder {
        public final TextView componentText;
        public final TextView componentTextNum;
        public final ImageView componentArrow;
        public final RelativeLayout componentLayout;

        public ViewHolder(View view) {
            componentText = view.findViewById(R.id.component_text);
            componentTextNum = view.findViewById(R.id.component_text_num);
            componentArrow = view.findViewById(R.id.component_arrow);
            componentLayout = view.findViewById(R.id.component_layout);
        }
    }


}
