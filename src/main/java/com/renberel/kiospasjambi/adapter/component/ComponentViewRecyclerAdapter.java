/*
 * Binds each Component of an App to a RecyclerView cell with icon, name, optional count and
 * styling, and makes every cell tappable. Holders are inflated once in onCreateViewHolder and
 * refilled in onBindViewHolder for each position. The PrefManager, StringRequest, Account and
 * appgen values are only stored here. On a click they are handed, with the App and the cell's
 * position, to appgen.loadComponentFromGrid.
 */
package com.renberel.kiospasjambi.adapter.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.appgenerator;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.Component;

import java.util.ArrayList;
import java.util.Locale;

public class ComponentViewRecyclerAdapter extends RecyclerView.Adapter<ComponentViewRecyclerAdapter.ViewHolder> {
    private Context context;
    private int resource;
    private ArrayList<Component> components;
    private App app;
    private PrefManager prefManager;
    private StringRequest strReq;
    private Account account;
    private appgenerator appgen;

    public ComponentViewRecyclerAdapter(Context context, int resource, App app, PrefManager prefManager, StringRequest strReq, Account account, appgenerator appgen) {
        this.context = context;
        this.resource = resource;
        this.app = app;
        this.components = app.components;
        this.prefManager = prefManager;
        this.strReq = strReq;
        this.account = account;
        this.appgen = appgen;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView componentIcon;
        public TextView componentText;
        public TextView componentTextNum;
        public RelativeLayout gridLayout;
        public CustomTarget<Bitmap> iconTarget;

        public ViewHolder(View itemView) {
            super(itemView);
            componentIcon = itemView.findViewById(R.id.component_icon);
            componentText = itemView.findViewById(R.id.component_text);
            componentTextNum = itemView.findViewById(R.id.component_text_num);
            gridLayout = itemView.findViewById(R.id.list_grid_layout);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder is inflated from the layout id given at construction. That layout must
        // contain the component_icon, component_text, component_text_num and list_grid_layout ids
        // that ViewHolder looks up.
        View row = LayoutInflater.from(parent.getContext()).inflate(this.resource, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        Component component = this.components.get(position);

        String icon = ConstantsUrl.URL_COMP_ICON + component.icon;
        // The icon is decoded as a Bitmap into a CustomTarget rather than straight into the
        // ImageView, and it is set on the holder's icon once ready. The holder's previous load is
        // cleared first, and onLoadCleared swaps the released bitmap for the placeholder.
        if (viewHolder.iconTarget != null) {
            Glide.with(context).clear(viewHolder.iconTarget);
        }
        viewHolder.iconTarget = Glide.with(context)
                .asBitmap()
                .load(icon)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        viewHolder.componentIcon.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        viewHolder.componentIcon.setImageDrawable(placeholder);
                    }
                });

        viewHolder.componentText.setText(component.name);
        // The count shows only for num_list 1 combined with category 1. For example, list_count 7
        // is rendered via the list_count string. Every other case hides it with GONE.
        if (this.app.num_list == 1 && component.category == 1) {
            viewHolder.componentTextNum.setVisibility(View.VISIBLE);
            viewHolder.componentTextNum.setText(String.format(Locale.getDefault(), context.getString(R.string.list_count), component.list_count));

        } else {
            viewHolder.componentTextNum.setVisibility(View.GONE);
        }
        // -1 means no override. Any other value colours both the name and the count.
        if (this.app.color_font != -1) {
            viewHolder.componentText.setTextColor(this.app.color_font);
            viewHolder.componentTextNum.setTextColor(this.app.color_font);
        }

        // border_type 1 applies the grid background. Otherwise the background is set to null, so a
        // rebound holder does not keep a previous border.
        if (this.app.border_type == 1) {
            viewHolder.gridLayout.setBackgroundResource(R.drawable.app_view_grid_background);
        } else {
            viewHolder.gridLayout.setBackground(null);
        }

        // The listener is replaced on every bind and captures the position of this bind. That
        // position is what loadComponentFromGrid receives along with the App.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appgen.loadComponentFromGrid(context, app, position, prefManager, strReq, account);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.components.size();
    }
}
