/*
 * Builds driver info tabs that show a title and an icon, from a list of DriverInfoTabEnum values.
 * createTabs goes through the list in order, passing each title id and icon id to addTab. addTab
 * inflates tab_driver_info, fills both views and appends the result as a new tab's custom view. An
 * empty list leaves the layout unchanged.
 */
package com.renberel.kiospasjambi.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.DriverInfoTabEnum;

import java.util.ArrayList;

/**
 * TabLayout untuk info driver
 */
public class DriverInfoLayout extends TabLayout {

    public DriverInfoLayout(Context context) {
        super(context);
    }

    public DriverInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DriverInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void createTabs(ArrayList<DriverInfoTabEnum> driverInfoTabEnums){
        int tabSize = driverInfoTabEnums.size();
        for (int i = 0; i < tabSize; i++){
            addTab(driverInfoTabEnums.get(i).getTitleId(), driverInfoTabEnums.get(i).getIconId());
        }
    }

    private void addTab(int titleId, int iconId){
        View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_driver_info, null);
        TextView tabMenuText = v.findViewById(R.id.tab_menu_text);
        ImageView tabMenuIcon = v.findViewById(R.id.tab_menu_icon);
        tabMenuText.setText(getContext().getString(titleId));
        // The icon is a drawable resource set synchronously, so it is visible as soon as the tab
        // is added.
        tabMenuIcon.setImageResource(iconId);
        TabLayout.Tab tab = newTab();
        tab.setCustomView(v);
        addTab(tab);
    }
}
