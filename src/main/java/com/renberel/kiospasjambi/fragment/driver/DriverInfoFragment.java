/*
 * Builds the driver's main tabbed screen: information, activities, an optional wallet tab when the
 * stored balance flag is 1, and account. Each tab carries a title, an icon and its fragment. The
 * black or white icon set is chosen by prefManager.getLayoutColorIcon(). init sets the toolbar
 * title and then builds the tabs. The pager and tab layout are linked in both directions, and
 * setTabColor repaints every tab from the pager's current item, giving the selected one its icon
 * and a darkened preference color.
 */
package com.renberel.kiospasjambi.fragment.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.driver.DriverInfoAdapter;
import com.renberel.kiospasjambi.fragment.account.AccountBalanceFragment;
import com.renberel.kiospasjambi.fragment.account.AccountProfileFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.DriverInfoTabEnum;
import com.renberel.kiospasjambi.widget.tablayout.DriverInfoLayout;

import java.util.ArrayList;

public class DriverInfoFragment extends Fragment {

    private static final String TAG = DriverInfoFragment.class.getSimpleName();

    private ViewHolder viewHolder;
    private ArrayList<DriverInfoTabEnum> driverInfoTabEnums;
    private DriverInfoAdapter driverInfoAdapter;
    private PrefManager prefManager;
    /**
     * Instance field, so the selected position survives view recreation and is reselected in
     * loadDriver.
     */
    private int lastTab = 0;

    public static DriverInfoFragment newInstance() {
        return new DriverInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_info, container, false);
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        init();
        return view;
    }

    private void init() {
        // The title view belongs to the activity's toolbar, so it is null-checked before use.
        if (viewHolder != null && viewHolder.toolbarTitle != null) {
            if (getResources().getInteger(R.integer.app_type) == 1) {
                viewHolder.toolbarTitle.setText(getString(R.string.app_name));
            } else {
                viewHolder.toolbarTitle.setText(getString(R.string.account_driver_update_toolbar_title));
            }
        }
        prefManager = new PrefManager(getActivity());

        loadDriver();
    }

    private void loadDriver() {
        if (prefManager.getLayoutColorIcon()) {
            driverInfoTabEnums = new ArrayList<>();
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_information,
                    R.drawable.ic_driver_location_black, new DriverInfoDashboardFragment()));
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_activities,
                    R.drawable.ic_driver_activities_black, new DriverInfoActivitiesFragment()));
            // With the wallet tab the account tab is at index 3, without it at index 2; lastTab is
            // a plain index into whichever list is built.
            if (prefManager.getBalanceFlag() == 1) {
                driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_wallet,
                        R.drawable.ic_driver_wallet_black, new AccountBalanceFragment()));
            }
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_account,
                    R.drawable.ic_user_black, new AccountProfileFragment()));
            driverInfoAdapter = new DriverInfoAdapter(getChildFragmentManager(), driverInfoTabEnums);
        } else {
            driverInfoTabEnums = new ArrayList<>();
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_information,
                    R.drawable.ic_driver_location_white, new DriverInfoDashboardFragment()));
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_activities,
                    R.drawable.ic_driver_activities_white, new DriverInfoActivitiesFragment()));
            if (prefManager.getBalanceFlag() == 1) {
                driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_wallet,
                        R.drawable.ic_driver_wallet_white, new AccountBalanceFragment()));
            }
            driverInfoTabEnums.add(new DriverInfoTabEnum(R.string.driver_info_tab_account,
                    R.drawable.ic_user_white, new AccountProfileFragment()));
            driverInfoAdapter = new DriverInfoAdapter(getChildFragmentManager(), driverInfoTabEnums);
        }
        // The adapter and tabs must exist before getTabAt(lastTab) can return a tab to select.
        setDriverInfoTabLayout();
        viewHolder.driverInfoTabLayout.getTabAt(lastTab).select();
        // Called explicitly because selecting the tab that is already selected, such as index 0 on
        // first build, reports a reselection, not a selection, so the listener would not repaint.
        setTabColor();
    }

    private void setDriverInfoTabLayout() {
        viewHolder.driverInfoPager.setAdapter(driverInfoAdapter);
        viewHolder.driverInfoTabLayout.createTabs(driverInfoTabEnums);
        viewHolder.driverInfoPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.driverInfoTabLayout));

        viewHolder.driverInfoTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switches pages without animation; setTabColor reads the pager's current item, so
                // it must run after this call.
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

    /**
     * Only the selected tab gets its icon set and a darkened background. Every tab receives the
     * same text color call, and unselected tabs get the base preference color as background.
     */
    private void setTabColor() {
        int position = viewHolder.driverInfoPager.getCurrentItem();
        int size = driverInfoTabEnums.size();
        for (int i = 0; i < size; i++) {
            View view = viewHolder.driverInfoTabLayout.getTabAt(i).getCustomView();
            TextView textView = view.findViewById(R.id.tab_menu_text);
            ImageView imageView = view.findViewById(R.id.tab_menu_icon);
            LinearLayout linearLayout = view.findViewById(R.id.tab_menu_layout);
            if (position == i) {
                CustomColor.changeTextColorFont(getContext(), textView);
                imageView.setImageResource(driverInfoTabEnums.get(i).getIconId());
                // Example: the color from getColorByPref is passed through darkenColor, so the
                // selected tab sits one shade darker than the unselected ones.
                linearLayout.setBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(getContext())));
            } else {
                CustomColor.changeBackgroundColor(getContext(), linearLayout);
                CustomColor.changeTextColorFont(getContext(), textView);
            }
        }
    }

    public static class ViewHolder {

        public final TextView toolbarTitle;
        public final DriverInfoLayout driverInfoTabLayout;
        public final ViewPager driverInfoPager;

        /**
         * The toolbar title comes from the activity's layout; the pager and tab strip come from
         * the inflated fragment view.
         */
        public ViewHolder(View view, Activity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            driverInfoPager = view.findViewById(R.id.driver_info_pager);
            driverInfoTabLayout = view.findViewById(R.id.driver_info_tab);
        }
    }
}
