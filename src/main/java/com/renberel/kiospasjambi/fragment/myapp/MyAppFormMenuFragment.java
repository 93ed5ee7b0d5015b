/*
 * Shows a two-page form menu: a custom tab strip over a custom pager, with a report page first and
 * an order page second. onCreateView inflates the layout and caches its views in a ViewHolder,
 * then loadTab builds the page list, wires pager and tabs to each other, reselects the remembered
 * tab and recolors the tabs. Choosing a tab moves the pager, records the position in lastTab and
 * recolors, while pager page changes are forwarded back to the tab strip. The context saved in
 * onAttach is what the color lookups use, so it must be set before the view is built.
 */
package com.renberel.kiospasjambi.fragment.myapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.myapp.MyAppFormMenuAdapter;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.MyAppFormTabEnum;
import com.renberel.kiospasjambi.widget.NonSwipeableVPager;
import com.renberel.kiospasjambi.widget.tablayout.MyAppFormMenuTabLayout;

import java.util.ArrayList;

public class MyAppFormMenuFragment extends Fragment {

    private Context mContext;
    private ViewHolder viewHolder;
    private MyAppFormMenuAdapter myAppFormMenuAdapter;
    private ArrayList<MyAppFormTabEnum> myAppFormTabEnums;
    /**
     * Index of the last selected tab; it starts at 0, so the report page opens first, and it lasts
     * as long as the fragment instance, so a rebuilt view returns to the same tab.
     */
    private int lastTab;

    public MyAppFormMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_app_form_menu, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        loadTab();
        return rootView;
    }

    private void loadTab() {
        myAppFormTabEnums = new ArrayList<>();
        // Tab order here fixes page order: index 0 is the report page and index 1 the order page.
        myAppFormTabEnums.add(new MyAppFormTabEnum(R.string.my_app_form_menu_main_title, MyAppFormReportFragment.newInstance()));
        myAppFormTabEnums.add(new MyAppFormTabEnum(R.string.my_app_form_menu_order_title, MyAppFormOrderFragment.newInstance()));
        myAppFormMenuAdapter = new MyAppFormMenuAdapter(getChildFragmentManager(), myAppFormTabEnums, getActivity());
        setTabForm();
        // This must run after setTabForm so the tabs and the listener exist; if the tab is already
        // selected, only onTabReselected fires, which does nothing, so setTabColor is called
        // explicitly below.
        viewHolder.formMenuTab.getTabAt(lastTab).select();
        setTabColor();
    }

    /**
     * Uses the pager's current page rather than the tab strip's selection, and expects every tab
     * to have the custom view made by createTabs with a name and a line view.
     */
    private void setTabColor() {
        // For example, with the pager on page 1, tab 1 gets the CustomColor highlight and tab 0
        // gets colorText on both its name and its line.
        int tabPosition = viewHolder.formMenuPager.getCurrentItem();
        int tabLayoutTotal = myAppFormTabEnums.size();
        for (int e = 0; e < tabLayoutTotal; e++) {
            TabLayout.Tab tab = viewHolder.formMenuTab.getTabAt(e);
            View v = tab.getCustomView();
            TextView name = v.findViewById(R.id.tab_form_menu_name);
            View line = v.findViewById(R.id.tab_form_menu_line);
            if (tabPosition == e) {
                CustomColor.changeTextColor(mContext, name);
                CustomColor.changeBackgroundColor(mContext, line);
            } else {
                name.setTextColor(ContextCompat.getColor(mContext, R.color.colorText));
                line.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorText));
            }
        }
    }

    private void setTabForm() {
        viewHolder.formMenuPager.setAdapter(myAppFormMenuAdapter);
        viewHolder.formMenuTab.createTabs(myAppFormTabEnums);
        // Keeps the tab strip in step when the pager page changes.
        viewHolder.formMenuPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.formMenuTab));
        viewHolder.formMenuTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The pager is moved before setTabColor so that getCurrentItem already returns the
                // new position.
                viewHolder.formMenuPager.setCurrentItem(tab.getPosition());
                lastTab = tab.getPosition();
                setTabColor();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void init() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saved for the color lookups; onAttach runs before onCreateView.
        mContext = context;
    }

    /**
     * The toolbar title is looked up in the activity's layout, while the tab strip and pager come
     * from this fragment's inflated view.
     */
    public static class ViewHolder {
        public final MyAppFormMenuTabLayout formMenuTab;
        public final NonSwipeableVPager formMenuPager;
        public final TextView toolbarTitle;

        public ViewHolder(View view, Activity activity) {
            // toolbar
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            // fragment
            formMenuTab = view.findViewById(R.id.form_menu_tab);
            formMenuPager = view.findViewById(R.id.form_menu_pager);
        }
    }
}
