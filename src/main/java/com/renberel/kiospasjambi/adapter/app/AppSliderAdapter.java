/*
 * Feeds a ViewPager with slide images for an App, loading each slide's picture from a URL built
 * from a fixed base. instantiateItem inflates a page and adds it to the container,
 * isViewFromObject matches a page to the key that instantiateItem returned, and destroyItem
 * removes the page again. Tapping a slide that names a component finds that component's index in
 * the app and asks the generator to load it.
 */
package com.renberel.kiospasjambi.adapter.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.appgenerator;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.Slider;

import java.util.ArrayList;

public class AppSliderAdapter extends PagerAdapter {

    private Context context;
    private App app;
    private ArrayList<Slider> sliders;
    private LayoutInflater inflater;
    private appgenerator appgen;

    public AppSliderAdapter(Context context, App app, appgenerator appgen) {
        this.context = context;
        this.app = app;
        // The slide list is taken once here, and getCount and instantiateItem both read it by
        // reference.
        this.sliders = app.sliders;
        this.appgen = appgen;
        inflater=LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

    }

    @Override
    public int getCount() {
        return sliders.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Slider slider = sliders.get(position);
        View layout = inflater.inflate(R.layout.list_app_slide, container, false);

        ImageView image = layout.findViewById(R.id.image);

        String fullPathImage = ConstantsUrl.URL_APP_SLIDER + slider.image;

        Glide.with(context)
                .load(fullPathImage)
                .apply(FunctionsGlobal.defaultRequestOptions())
                .into(image);

        // The page is added to the container here, and the same view is returned below as the page
        // key.
        container.addView(layout, 0);

        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A slide with no component uid ignores taps. The scan keeps the last match, and
                // if nothing matches the index stays 0, so a uid found among none of three
                // components loads the first one.
                if (slider.component_view_uid != null) {
                    int size = app.components.size();
                    int indexComponent = 0;
                    for (int i = 0; i < size; i++) {
                        if (app.components.get(i).view_uid.equals(slider.component_view_uid)) {
                            indexComponent = i;
                        }
                    }

                    appgen.loadComponentFromListSlider(context, app, indexComponent);
                }
            }
        });

        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This matches because instantiateItem returns the page view itself as its key.
        return view.equals(object);
    }
}
