/*
 * Binds a list of Item objects into grid cells. getView reuses or inflates the given layout and
 * shows the partner name only when one is set. It then loads the item's first image through Glide
 * from ConstantsUrl.URL_ITEM_IMAGE plus that image name, and recolors the name label. The items
 * live in this class's own list rather than in ArrayAdapter's storage, so getCount and getView
 * both read that list.
 */
package com.renberel.kiospasjambi.adapter.admin.product;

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
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;

public class MyComponentListGridAdapter extends ArrayAdapter<Item> {
    private final Context context;
    private final ArrayList<Item> items;
    private final int resource;

    public MyComponentListGridAdapter(Context context, int resource, ArrayList<Item> items) {
        // No items are passed to the super constructor, so ArrayAdapter's internal list stays
        // empty and getCount must be overridden below.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled convertView is reused as is; a new cell is inflated only when there is none.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            convertView = layoutInflater.inflate(resource, parent, false);
        }

        Item item = items.get(position);

        ImageView imageView = convertView.findViewById(R.id.image);
        TextView partnerName = convertView.findViewById(R.id.partner_name);

        // Both branches set the visibility because a recycled cell keeps the state left by the
        // position it showed before.
        if (item.partner_name != null) {
            partnerName.setVisibility(View.VISIBLE);
            partnerName.setText(item.partner_name);
        } else {
            partnerName.setVisibility(View.GONE);
        }

        // Requires item.images to hold at least one entry; only the first image is displayed.
        Glide.with(context).load(ConstantsUrl.URL_ITEM_IMAGE + item.images[0]).apply(FunctionsGlobal.defaultRequestOptions()).into(imageView);

        CustomColor.changeBackgroundColor(context, partnerName);

        return convertView;
    }

    /**
     * Reports the size of the held list; without this override the count would come from the empty
     * super list and no cells would show.
     */
    @Override
    public int getCount() {
        return items.size();
    }
}
