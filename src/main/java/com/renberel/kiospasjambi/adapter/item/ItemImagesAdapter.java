/*
 * Shows item images in a ViewPager, one page per image name, each page loaded by Glide from
 * ConstantsUrl.URL_ITEM_IMAGE plus the name. instantiateItem inflates and adds a page and returns
 * the page view itself as its key, so isViewFromObject compares by equality and destroyItem can
 * cast the key back to a View to remove it.
 */
package com.renberel.kiospasjambi.adapter.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.ArrayList;

public class ItemImagesAdapter extends PagerAdapter {

    private final LayoutInflater inflater;

    private final Context context;
    private final ArrayList<String> images;

    public ItemImagesAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View imageLayout = inflater.inflate(R.layout.list_item_images, container, false);
        ImageView imageView = imageLayout.findViewById(R.id.image);

        // The stored name is appended to the base URL unchanged, so a name of "a.jpg" loads
        // URL_ITEM_IMAGE + "a.jpg".
        String imageUrl = ConstantsUrl.URL_ITEM_IMAGE + images.get(position);
        Glide.with(context).load(imageUrl).apply(FunctionsGlobal.defaultRequestOptions()).into(imageView);

        // The same view is both the page added here and the key returned, which is what
        // isViewFromObject relies on.
        container.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }


}
