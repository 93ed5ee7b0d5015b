/*
 * Fills a grid of image-only cells, one per item, by loading each item's first image from the item
 * image URL base with Glide and the app's default request options. The count comes from the list
 * passed in, because the base adapter is given no objects.
 */
package com.renberel.kiospasjambi.adapter.mymenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;

public class MyComponentListGridAdapter extends ArrayAdapter<Item> {

    private Context context;
    private int resource;
    private ArrayList<Item> items;

    public MyComponentListGridAdapter(Context context, int resource, ArrayList<Item> items){
        super(context, resource);
        this.context=context;
        this.resource = resource;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        ImageView imageView = convertView.findViewById(R.id.image);
        // Only the first image name is read, so every item needs at least one; an empty array
        // throws ArrayIndexOutOfBoundsException here.
        String url = ConstantsUrl.URL_ITEM_IMAGE + items.get(position).images[0];

        Glide.with(context).load(url).apply(FunctionsGlobal.defaultRequestOptions()).into(imageView);

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
