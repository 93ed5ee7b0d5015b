/*
 * Shows one generated component view: onCreateView inflates the menu-view layout, empties its
 * component container and fills it with the view that componentgenerator builds from the
 * component, color index and app passed to newInstance. onStop cancels strReq when it is set.
 */
package com.renberel.kiospasjambi.fragment.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.componentgenerator;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.Component;

public class ComponentViewFragment extends Fragment {
    
    private static final String TAG = ComponentViewFragment.class.getSimpleName();
    
    private Component component;
    private int colorIndex;
    private App app;
    
    private StringRequest strReq;
    
    public ComponentViewFragment() {
        // Required empty public constructor
    }
    
    /**
     * Stores the three arguments directly in fields before the fragment is attached, so
     * onCreateView can read them.
     */
    public static ComponentViewFragment newInstance(Component component, int colorIndex, App app) {
        ComponentViewFragment fragment = new ComponentViewFragment();
        fragment.component = component;
        fragment.colorIndex = colorIndex;
        fragment.app = app;
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_menu_view, container, false);
        FrameLayout componentView = rootView.findViewById(R.id.component_view);
        // Clearing the container first means it only ever holds the one generated child added
        // next.
        componentView.removeAllViews();
        componentView.addView(componentgenerator.generateView(getContext(), componentView, component, colorIndex, app, strReq, null));
        return rootView;
    }
    
    @Override
    public void onStop() {
        // Cancels a pending Volley request before the fragment stops.
        if (strReq != null) strReq.cancel();
        super.onStop();
    }
}
