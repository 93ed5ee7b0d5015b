/*
 * Builds the admin info tabs from a list of TabMenuWithTwoIcon entries, one tab per entry in list
 * order. createTabs reads each entry's ids and hands them to addTab. addTab inflates
 * tab_admin_info, fills its text and icon views, and appends it as a custom tab view. Tabs already
 * present stay in place, and an empty list adds none.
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
import com.renberel.kiospasjambi.model.TabMenuWithTwoIcon;

import java.util.ArrayList;

/**
 * TabLayout untuk info admin
 */
public class AdminInfoLayout extends TabLayout {

    public AdminInfoLayout(Context context) {
        super(context);
    }

    public AdminInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdminInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void createTabs(ArrayList<TabMenuWithTwoIcon> tabMenuAdminInfos){
        int tabSize = tabMenuAdminInfos.size();
        for (int i = 0; i < tabSize; i++){
            addTab(tabMenuAdminInfos.get(i).getTitleId(), tabMenuAdminInfos.get(i).getIconId(), tabMenuAdminInfos.get(i).getIconActiveId());
        }
    }

    private void addTab(int titleId, int iconId, int iconActiveId){
        View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_admin_info, null);
        TextView tabMenuText = v.findViewById(R.id.tab_menu_text);
        ImageView tabMenuIcon = v.findViewById(R.id.tab_menu_icon);
        // Both title and icon are local resource ids resolved immediately. An id that does not
        // exist fails here, while the tab is being built.
        tabMenuText.setText(getContext().getString(titleId));
        tabMenuIcon.setImageResource(iconId);
        TabLayout.Tab tab = newTab();
        tab.setCustomView(v);
        addTab(tab);
    }
}
