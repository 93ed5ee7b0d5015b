/*
 * Creates driver activity tabs from a list of TabEnum values, one per entry, in list order. For
 * each entry, addTab inflates tab_driver_info_activities, puts the resolved title string in
 * tab_menu_text and appends the view as a custom tab. Existing tabs remain, so repeated calls
 * accumulate.
 */
package com.renberel.kiospasjambi.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.TabEnum;

import java.util.ArrayList;

/**
 * TabLayout untuk aktivitas info driver
 */
public class DriverInfoActivitiesTabLayout extends TabLayout {

    public DriverInfoActivitiesTabLayout(Context context) {
        super(context);
    }

    public DriverInfoActivitiesTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DriverInfoActivitiesTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void createTabs(ArrayList<TabEnum> driverInfoActivitiesTabEnums){
        int tabSize = driverInfoActivitiesTabEnums.size();
        for (int i = 0; i < tabSize; i++){
            addTab(driverInfoActivitiesTabEnums.get(i).getTitleId());
        }
    }

    private void addTab(int titleId){
        // A null parent means the XML root's layout params are not applied; the tab's container
        // lays the view out.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_driver_info_activities, null);
        TextView tabMenuText = v.findViewById(R.id.tab_menu_text);
        tabMenuText.setText(getContext().getString(titleId));
        TabLayout.Tab tab = newTab();
        tab.setCustomView(v);
        addTab(tab);
    }
}
