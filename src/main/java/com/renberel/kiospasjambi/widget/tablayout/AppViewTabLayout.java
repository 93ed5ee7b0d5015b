/*
 * Shows each component of an App as a tab. Its layout, text, counter and colour come from flags on
 * the App and the component. createTabs loops over app.components by index, and addTab builds one
 * tab per non-null component. font_type picks a layout with text or an icon-only layout. The icon
 * is always fetched through Glide from a URL built from component.icon. The stored Context is used
 * both for the count format string and for Glide.
 */
package com.renberel.kiospasjambi.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.Component;

import java.util.Locale;

/**
 * TabLayout untuk komponen aplikasi
 */
public class AppViewTabLayout extends TabLayout {

    private final Context context;

    public AppViewTabLayout(Context context) {
        super(context);
        this.context = context;
    }

    public AppViewTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AppViewTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void createTabs(App app){
        // The loop runs over every index, but null components are skipped in addTab. Example:
        // components [A, null, B] produce two tabs, with B at tab position 1.
        int tabSize = app.components.size();
        for (int i = 0; i < tabSize; i++){
            addTab(app, i);
        }
    }

    private void addTab(App app, int position){
        Component component = app.components.get(position);
        if (component != null) {
            View tabView;
            // Only font_type 1 inflates the layout with a title and counter; any other value uses
            // app_view_menu_icon_no_text.
            if (app.font_type == 1){    //has text
                tabView = LayoutInflater.from(getContext()).inflate(R.layout.app_view_menu_icon, null);
                TextView tabMenuText = tabView.findViewById(R.id.tab_menu_text);
                tabMenuText.setText(component.name);
                TextView tabMenuTextNum = tabView.findViewById(R.id.tab_menu_text_num);
                // The counter appears only when both num_list and the component's category equal
                // 1. It is formatted from list_count through the list_count string in the default
                // locale; otherwise it is GONE.
                if (app.num_list == 1 && component.category == 1){
                    tabMenuTextNum.setVisibility(View.VISIBLE);
                    tabMenuTextNum.setText(String.format(Locale.getDefault(), context.getString(R.string.list_count), component.list_count));
                } else tabMenuTextNum.setVisibility(View.GONE);

                // A color_font of -1 keeps the layout's own text colours. Any other value is
                // applied as a colour int to both the title and the counter.
                if (app.color_font != -1) {
                    tabMenuText.setTextColor(app.color_font);
                    tabMenuTextNum.setTextColor(app.color_font);
                }
            }
            else{   //no text
                tabView = LayoutInflater.from(getContext()).inflate(R.layout.app_view_menu_icon_no_text, null);
            }

            // Both layouts are looked up for the same tab_menu_icon id, so each must contain it.
            ImageView tabMenuIcon = tabView.findViewById(R.id.tab_menu_icon);
            String iconUrl = ConstantsUrl.URL_COMP_ICON + component.icon;
            // Glide loads asynchronously, so the tab is added before its icon appears.
            Glide.with(context).load(iconUrl).apply(FunctionsGlobal.defaultRequestOptions()).into(tabMenuIcon);
            TabLayout.Tab tab = newTab();
            tab.setCustomView(tabView);
            addTab(tab);
        }
    }
}
