/*
 * Builds tabs from a caller-supplied list of TabEnum values, one tab per entry in list order.
 * addTab inflates tab_account_menu, resolves the entry's title string id and appends the view as a
 * new tab. An empty list adds nothing, and existing tabs are kept.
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
 * TabLayout untuk menu akun
 */
public class AccountTabLayout extends TabLayout {

    public AccountTabLayout(Context context) {
        super(context);
    }

    public AccountTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void createTabs(ArrayList<TabEnum> accountTabEnums){
        int tabSize = accountTabEnums.size();
        for (int i = 0; i < tabSize; i++){
            addTab(accountTabEnums.get(i).getTitleId());
        }
    }

    /**
     * This private overload takes a string resource id. Its last call resolves to TabLayout's
     * addTab(Tab), which appends the tab at the end.
     */
    private void addTab(int titleId){
        View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_account_menu, null);
        TextView tabMenuText = v.findViewById(R.id.tab_menu_text);
        tabMenuText.setText(getContext().getString(titleId));
        TabLayout.Tab tab = newTab();
        tab.setCustomView(v);
        addTab(tab);
    }
}
