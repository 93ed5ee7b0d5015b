/*
 * Binds a list of image file names to small image views in a RecyclerView. For each row it builds
 * a full address by putting ConstantsUrl.URL_ITEM_IMAGE before the name and loads it with Glide
 * using the shared default request options. It then sets a click that passes the same address to
 * ImageActivity under EXTRA_URL. The list is kept as given and read by position, so its size is
 * the row count.
 */
package com.renberel.kiospasjambi.adapter.item;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.ImageActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.ArrayList;

/**
 * Horizontal row of the pictures attached to one review (ItemReviewsAdapter). Each picture is
 * loaded from the item image address like ItemImagesAdapter does, and a tap opens it full screen
 * in ImageActivity.
 */
public class ItemReviewImagesAdapter extends RecyclerView.Adapter<ItemReviewImagesAdapter.ViewHolder> {

    private final Context context;
    /**
     * Image file names, not full addresses; the prefix is added when each row is bound.
     */
    private final ArrayList<String> images;

    public ItemReviewImagesAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;

        public ViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.image);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.list_item_review_images, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Final so the click listener below can capture it; a name "a.jpg" becomes URL_ITEM_IMAGE
        // followed by "a.jpg".
        final String imageUrl = ConstantsUrl.URL_ITEM_IMAGE + images.get(position);
        Glide.with(context).load(imageUrl).apply(FunctionsGlobal.defaultRequestOptions()).into(holder.imageView);

        // A new listener is set on each bind and replaces the one from the row's previous
        // position, so a recycled view opens its current image.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImageActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_URL, imageUrl);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
