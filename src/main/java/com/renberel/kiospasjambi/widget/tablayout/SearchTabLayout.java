/*
 * Fills a TabLayout with one tab per constant of TabEnum.SearchTabEnum, so tab order follows the
 * enum's declaration order. For each constant, addTab inflates tab_search_menu, sets the title
 * from the constant's string id and appends the view as a custom tab. Calling createTabs more than
 * once adds duplicate tabs.
 */
package com.renberel.kiospasjambi.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.TabEnum;

/**
 * TabLayout untuk Search
 */
public class SearchTabLayout extends TabLayout {

    public SearchTabLayout(Context context) {
        super(context);
    }

    public SearchTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void createTabs(){
        int tabSize = TabEnum.SearchTabEnum.values().length;
        for (int i = 0; i < tabSize; i++){
            // values() builds a new array on each call, so the enum array is rebuilt every loop
            // step.
            addTab(TabEnum.SearchTabEnum.values()[i].getTitleId());
        }
    }

    private void addTab(int titleId){
        View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_search_menu, null);
        TextView tabMenuText = v.findViewById(R.id.tab_menu_text);
        tabMenuText.setText(getContext().getString(titleId));
        TabLayout.Tab tab = newTab();
        tab.setCustomView(v);
        addTab(tab);
    }
}
