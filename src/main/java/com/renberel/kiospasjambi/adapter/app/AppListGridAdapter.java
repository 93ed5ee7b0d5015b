/*
 * Fills a grid of item images through the classic ArrayAdapter path: it reuses the recycled view,
 * loads each item's first image and shows a closed label. A tap takes one of three routes. Type 8
 * items in a premium app run a CTA with no account data. Closed type 3 items ignore the tap.
 * Everything else opens ItemViewActivity for a result with REQUEST_ITEM_VIEW.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.CTAButton;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;

public class AppListGridAdapter extends ArrayAdapter<Item> {

    private final Context context;
    private final int resource;
    private final ArrayList<Item> Items;
    private int is_open;
    private final PrefManager prefManager;
    private final boolean premium_flag;
    private final StringRequest strReq;

    @Override
    public int getCount() {
        return Items.size();
    }

    public AppListGridAdapter(Context context, int resource, ArrayList<Item> objects, StringRequest strReq, boolean premium_flag) {
        // No list is passed to super, so ArrayAdapter's getItem and add are not backed by Items.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.Items = objects;
        this.is_open = 1;
        this.prefManager = new PrefManager(context);
        this.premium_flag = premium_flag;
        this.strReq = strReq;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // Inflates only when no recycled view is offered; otherwise the existing views are bound
        // again in place.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource,parent,false);
        }

        final ImageView image = convertView.findViewById(R.id.image);
        final TextView closed = convertView.findViewById(R.id.closed);

        // Precondition: the item has at least one image; only the first is loaded.
        final String url = ConstantsUrl.URL_ITEM_IMAGE + Items.get(position).images[0];
        Glide.with(context).load(url).apply(FunctionsGlobal.defaultRequestOptions()).into(image);

        // Only is_open == 0 shows the label; any other value hides it.
        if(Items.get(position).is_open == 0){
            closed.setVisibility(View.VISIBLE);
        }else{
            closed.setVisibility(View.GONE);
        }

        // The listener is replaced on every getView call, so a recycled view acts on the position
        // it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CTA also receives the item's label_search, and the account argument is null.
                // A type 3 item with is_open other than 1 falls into the empty branch, so the tap
                // has no effect.
                if(Items.get(position).type == 8 && premium_flag) {
                    CTAButton ctaButton = new CTAButton();
                    ctaButton.value = Items.get(position).content;
                    ctaButton.type = Items.get(position).style;
                    ctaButton.label = Items.get(position).label_search;

                    FunctionsGlobal.CTAOnClick(context, ctaButton, prefManager, strReq, null);
                } else if(Items.get(position).type == 3 && Items.get(position).is_open != 1) {
                    // Do nothing
                } else {
                    // The result comes back to the hosting activity's onActivityResult under
                    // REQUEST_ITEM_VIEW; the cast requires the context to be an AppCompatActivity.
                    Intent intentItemView = new Intent(context, ItemViewActivity.class);
                    intentItemView.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, Items.get(position).view_uid);
                    intentItemView.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME, Items.get(position).title);
                    ((AppCompatActivity) context).startActivityForResult(intentItemView, ConstantRequests.REQUEST_ITEM_VIEW);
                }
            }
        });

        return convertView;
    }

    public void setIsOpen(int is_open){
        this.is_open = is_open;
    }
}
