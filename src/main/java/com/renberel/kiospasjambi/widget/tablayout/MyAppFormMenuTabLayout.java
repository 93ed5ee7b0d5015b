/*
 * Creates form menu tabs from a list of MyAppFormTabEnum values, one tab per entry in list order.
 * Each title is shown in the tab_form_menu_name view of an inflated tab_form_menu layout, which
 * becomes a new tab's custom view.
 */
package com.renberel.kiospasjambi.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.model.MyAppFormTabEnum;

import java.util.ArrayList;

/**
 * TabLayout untuk menu form aplikasi
 */
public class MyAppFormMenuTabLayout extends TabLayout {

    public MyAppFormMenuTabLayout(Context context) {
        super(context);
    }

    public MyAppFormMenuTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyAppFormMenuTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void createTabs(ArrayList<MyAppFormTabEnum> myAppFormTabEnums){
        int tabSize = myAppFormTabEnums.size();
        for (int i = 0; i < tabSize; i++){
            addTab(myAppFormTabEnums.get(i).getTitleId());
        }
    }


    /**
     * This overload is public, so callers can append a single titled tab after createTabs. It has
     * the same effect as one loop step. The final addTab(tab) resolves to TabLayout's overload,
     * not to this one.
     */
    public void addTab(int titleId){
        View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_form_menu, null);
        TextView tabFormMenuName = v.findViewById(R.id.tab_form_menu_name);
        tabFormMenuName.setText(getContext().getString(titleId));
        TabLayout.Tab tab = newTab();
        tab.setCustomView(v);
        addTab(tab);
    }
}
