/*
 * Supplies the onboarding pager with one full-page image slide per Onboard entry. Each page is
 * inflated from the slide layout. Glide loads its picture from the slider base URL with the
 * entry's image name appended. The inflated view itself is returned as the page key, which is why
 * isViewFromObject compares the two directly and destroyItem removes it by casting it back to
 * View.
 */
package com.renberel.kiospasjambi.adapter.myapp.Onboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Onboard;

import java.util.ArrayList;

public class MyAppOnboardAdapter extends PagerAdapter {

    private final LayoutInflater inflater;

    private final Context context;

    private final ArrayList<Onboard> onboards;

    public MyAppOnboardAdapter(Context context, ArrayList<Onboard> onboards) {
        this.context = context;
        this.onboards = onboards;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The list is read live, so the pager sees added or removed entries only after
        // notifyDataSetChanged.
        return onboards.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Equality holds only for the view that instantiateItem returned for that page.
        return view.equals(o);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View viewItem =inflater.inflate(R.layout.list_onboard_slide,container,false);
        ImageView image = viewItem.findViewById(R.id.image);
        String imageUrl = ConstantsUrl.URL_APP_SLIDER + onboards.get(position).image;

        Glide.with(context)
                .load(imageUrl)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(image);

        // The pager places pages by their position, so inserting at child index 0 does not change
        // which slide is shown where.
        container.addView(viewItem, 0);
        return viewItem;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
