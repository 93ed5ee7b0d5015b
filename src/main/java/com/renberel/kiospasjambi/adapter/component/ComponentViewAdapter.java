/*
 * Supplies ViewPager pages, one per Component in app.components. componentgenerator.generateView
 * builds each page from the component, the colour index, the app, the shared StringRequest and the
 * SwipeRefreshLayout. The page View itself serves as the pager's key object, so it is what
 * destroyItem removes and what isViewFromObject matches.
 */
package com.renberel.kiospasjambi.adapter.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.helper.componentgenerator;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.Component;

import java.util.ArrayList;

public class ComponentViewAdapter extends PagerAdapter {

    private final ArrayList<Component> components;
    private final Context context;
    private final LayoutInflater inflater;
    private final App app;
    private final int colorIndex;
    private final StringRequest strReq;
    private final SwipeRefreshLayout swipeRefreshLayout;


    public ComponentViewAdapter(Context context, App app, int colorIndex, StringRequest strReq, SwipeRefreshLayout swipeRefreshLayout) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The component list is read from app, so the page count follows that list.
        this.components = app.components;
        this.app = app;
        this.colorIndex = colorIndex;
        this.strReq = strReq;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the View returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }


    @Override
    public int getCount() {
        return components.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View rootView = componentgenerator.generateView(context, container, components.get(position), colorIndex, app, strReq, swipeRefreshLayout);
        // The page is inserted at child index 0 of the container. It is returned as its own key.
        container.addView(rootView, 0);
        return rootView;
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
        // A view belongs to a page only when it is that same page view returned by
        // instantiateItem.
        return view.equals(object);
    }

}
