/*
 * Hosts a pager of the driver's activity lists: a waiting tab, present only when the stored driver
 * waiting flag is 1, followed by a history tab. init builds the tab list, gives it to both the
 * adapter and the custom tab layout, and links pager and tabs in both directions. lastTab survives
 * view recreation, so a rebuilt view reselects the same position, clamped to the current tab
 * count. setTabColor repaints every tab's custom view from the pager's current item.
 */
package com.renberel.kiospasjambi.fragment.driver;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.driver.DriverInfoActivitiesAdapter;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.TabEnum;
import com.renberel.kiospasjambi.widget.tablayout.DriverInfoActivitiesTabLayout;

import java.util.ArrayList;

public class DriverInfoActivitiesFragment extends Fragment {

    private static final String TAG = DriverInfoActivitiesFragment.class.getSimpleName();

    private ViewHolder viewHolder;
    private ArrayList<TabEnum> tabEnums;
    private DriverInfoActivitiesAdapter adapter;
    /**
     * Kept on the instance rather than the view, so it outlives onDestroyView and restores the
     * selection.
     */
    private int lastTab = 0;

    public static DriverInfoActivitiesFragment newInstance() {
        return new DriverInfoActivitiesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_info_ativities, container, false);
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        init();
        return view;
    }

    private void init() {
        tabEnums = new ArrayList<>();
        PrefManager prefManager = new PrefManager(getContext());
        if (prefManager.getDriverWaitingFlag() == 1) {
            tabEnums.add(new TabEnum(R.string.driver_info_tab_waiting, new DriverInfoWaitingFragment()));
        }
        tabEnums.add(new TabEnum(R.string.driver_info_tab_history, new DriverInfoHistoryFragment()));

        adapter = new DriverInfoActivitiesAdapter(getChildFragmentManager(), tabEnums);
        // The history tab is always added, so this holds for every list built above.
        if (tabEnums != null && tabEnums.size() > 0) {
            setTabLayout();
            setTabColor();
            // Clamped because the waiting tab can disappear: lastTab 1 with two tabs, then the
            // flag turns off, gives size 1 and lastTab 0.
            lastTab = Math.min(lastTab, tabEnums.size() - 1);
            viewHolder.tabLayout.getTabAt(lastTab).select();
        }
        // App type 1 shows the app name; any other type shows the driver label stored in
        // preferences.
        if (getResources().getInteger(R.integer.app_type) == 1) {
            viewHolder.toolbarText.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarText.setText(prefManager.getTextDriver());
        }
    }

    private void setTabLayout() {
        viewHolder.driverInfoPager.setAdapter(adapter);
        viewHolder.tabLayout.createTabs(tabEnums);
        // Page swipes update the tab strip; the listener below handles the other direction, tab
        // taps moving the pager.
        viewHolder.driverInfoPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.tabLayout));

        viewHolder.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switches pages without animation, and setTabColor below reads the pager's
                // current item, so it must run after this call.
                viewHolder.driverInfoPager.setCurrentItem(tab.getPosition(), false);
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

    private void setTabColor() {
        int position = viewHolder.driverInfoPager.getCurrentItem();
        int size = tabEnums.size();
        for (int i = 0; i < size; i++) {
            // Relies on createTabs giving every tab a custom view holding tab_menu_text and
            // tab_menu_line.
            View view = viewHolder.tabLayout.getTabAt(i).getCustomView();
            TextView textView = view.findViewById(R.id.tab_menu_text);
            View lineView = view.findViewById(R.id.tab_menu_line);
            if (position == i) {
                CustomColor.changeTextColor(getContext(), textView);
                CustomColor.changeBackgroundColor(getContext(), lineView);
                lineView.setVisibility(View.VISIBLE);
            } else {
                textView.setTextColor(ContextCompat.getColor(getContext(),
                        R.color.account_setting_tab_menu_text_inactive));
                // Inactive tabs get gray text on white and a hidden underline; the active tab
                // takes its colors from CustomColor.
                textView.setBackgroundColor(Color.WHITE);
                lineView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Drops view references once the view is gone; the tab list lives until onDestroy clears
        // it.
        viewHolder = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        adapter = null;
        if (tabEnums != null) {
            tabEnums.clear();
        }
        tabEnums = null;
        super.onDestroy();
    }

    public static class ViewHolder {

        public final TextView toolbarText;
        public final DriverInfoActivitiesTabLayout tabLayout;
        public final ViewPager driverInfoPager;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            driverInfoPager = view.findViewById(R.id.driver_info_activities_pager);
            tabLayout = view.findViewById(R.id.driver_info_activities_tab);
        }
    }
}
