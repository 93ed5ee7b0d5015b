/*
 * Builds an admin transaction screen whose tabs depend on the admin's status and that status's
 * role flags. onCreateView inflates the layout, caches views in a ViewHolder and runs init, which
 * calls loadTransaction to build the tab list from the hosting AppViewActivity's App and
 * AdminRole. Only when that list is non-empty are the pager adapter, the tab strip and its
 * listeners wired and the remembered tab selected. The pager and the tab strip are kept in step by
 * a listener in each direction, and every selection repaints all tab views through setTabColor.
 * With no permitted tab a no-access message shows, and with exactly one the tab strip is hidden.
 */
package com.renberel.kiospasjambi.fragment.admin;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.adapter.admin.AdminInfoTransactionAdapter;
import com.renberel.kiospasjambi.fragment.myapp.MyAppBalanceReportFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.AdminRole;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.TabEnum;
import com.renberel.kiospasjambi.widget.tablayout.AdminInfoTransactionTabLayout;

import java.util.ArrayList;

public class AdminInfoTransactionFragment extends Fragment {
    private static final String TAG = AdminInfoTransactionFragment.class.getSimpleName();
    private View rootView;
    private ViewHolder viewHolder;
    private ArrayList<TabEnum> tabEnums;
    private AdminInfoTransactionAdapter transactionAdapter;
    private StringRequest strReq;
    /**
     * Set to false before building the tabs and to true afterwards, including when the host is not
     * an AppViewActivity; nothing in this class reads it.
     */
    private boolean loaded = false;
    /**
     * Index of the last tab the user selected, starting at 0. It is written by onTabSelected and
     * read when the tabs are built. As an instance field it keeps its value when the same fragment
     * instance rebuilds its view.
     */
    private int lastTab;


    public static AdminInfoTransactionFragment newInstance() {
        return new AdminInfoTransactionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_admin_info_transaction, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    private void init() {
        loaded = false;
        loadTransaction();
    }

    private void loadTransaction() {
        // App and AdminRole come only from an AppViewActivity host; under any other host no tabs
        // are built and the layout stays as inflated.
        if (getActivity() instanceof AppViewActivity) {
            App app = ((AppViewActivity) getActivity()).getApp();
            AdminRole adminRole = ((AppViewActivity) getActivity()).getAdminRole();
            tabEnums = new ArrayList<>();
            // The sales tab is added only when the role flag that matches the admin's own status
            // is "1". For example, an SPV admin gets it from admin_role_spv_sales even if the CS
            // and manager flags are "0".
            if(
                    (app.admin_status == Account.ADMIN_CS && adminRole.admin_role_cs_sales.equals("1")) ||
                    (app.admin_status == Account.ADMIN_SPV && adminRole.admin_role_spv_sales.equals("1")) ||
                    (app.admin_status == Account.ADMIN_MANAGER && adminRole.admin_role_manager_sales.equals("1"))
            ) {
                tabEnums.add(new TabEnum(R.string.admin_info_tab_order, AdminInfoSalesFragment.newInstance()));
            }
            // Checked after sales, so when both tabs are allowed, sales sits at index 0 and
            // balance at index 1.
            if(
                    (app.admin_status == Account.ADMIN_CS && adminRole.admin_role_cs_balance.equals("1")) ||
                    (app.admin_status == Account.ADMIN_SPV && adminRole.admin_role_spv_balance.equals("1")) ||
                    (app.admin_status == Account.ADMIN_MANAGER && adminRole.admin_role_manager_balance.equals("1"))
            ) {
                tabEnums.add(new TabEnum(R.string.admin_info_tab_balance, MyAppBalanceReportFragment.newInstance()));
            }

            transactionAdapter = new AdminInfoTransactionAdapter(getChildFragmentManager(), tabEnums);

            // tabEnums was just created and cannot be null here, so only an empty list, meaning no
            // permitted tab, shows the no-access text.
            if(tabEnums == null || tabEnums.size() <= 0) {
                viewHolder.adminInfoTransactionNoAccess.setVisibility(View.VISIBLE);
            } else {
                setTabLayout();
                // lastTab must be a valid index for the current tab count. Selecting the tab that
                // is already selected fires onTabReselected, which does nothing, so setTabColor is
                // called explicitly on the next line.
                viewHolder.adminInfoTransactionTabLayout.getTabAt(lastTab).select();
                setTabColor();
                viewHolder.adminInfoTransactionNoAccess.setVisibility(View.GONE);
            }

            // The strip is hidden for zero tabs and for one, since there is nothing to switch
            // between.
            if(tabEnums.size() <= 1) {
                viewHolder.adminInfoTransactionTabLayout.setVisibility(View.GONE);
            } else {
                viewHolder.adminInfoTransactionTabLayout.setVisibility(View.VISIBLE);
            }
        }

        loaded = true;
    }

    private void setTabLayout() {
        // The pager adapter and the tab strip are filled from the same tabEnums list, so tab
        // positions match page positions.
        viewHolder.adminInfoPager.setAdapter(transactionAdapter);
        viewHolder.adminInfoTransactionTabLayout.createTabs(this.tabEnums);

        // A page swipe moves the tab strip. A tab tap jumps the pager without animation and
        // records the index in lastTab.
        viewHolder.adminInfoPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.adminInfoTransactionTabLayout));
        viewHolder.adminInfoTransactionTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewHolder.adminInfoPager.setCurrentItem(tab.getPosition(), false);
                lastTab = tab.getPosition();
                setTabColor(); }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
    }

    private void setTabColor() {
        // The highlight follows the pager's current item. In onTabSelected, setCurrentItem runs
        // before this method, so the highlight matches the tapped tab.
        int currentChoose = viewHolder.adminInfoPager.getCurrentItem();
        final int size = this.tabEnums.size();
        for(int x=0; x<size; x++) {
            // Each tab needs a custom view containing tab_menu_text and tab_menu_line, supplied by
            // createTabs.
            View tabViewContainer = viewHolder.adminInfoTransactionTabLayout.getTabAt(x).getCustomView();
            TextView tabMenuTextView = tabViewContainer.findViewById(R.id.tab_menu_text);
            View tabMenuLineView = tabViewContainer.findViewById(R.id.tab_menu_line);
            if (currentChoose == x) {
                CustomColor.changeTextColor(getContext(), tabMenuTextView);
                CustomColor.changeBackgroundColor(getContext(), tabMenuLineView);
            } else {
                tabMenuTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.account_setting_tab_menu_text_inactive));
                tabMenuTextView.setBackgroundColor(Color.WHITE);
                tabMenuLineView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.account_setting_tab_menu_line_inactive));
            }
        }
    }

    @Override
    public void onStop() {
        if(strReq != null) strReq.cancel();
        super.onStop();
    }

    public static class ViewHolder {
        public final AdminInfoTransactionTabLayout adminInfoTransactionTabLayout;
        public final ViewPager adminInfoPager;
        public final TextView adminInfoTransactionNoAccess;

        public ViewHolder(View rootView) {
            adminInfoPager = rootView.findViewById(R.id.admin_info_transaction_pager);
            adminInfoTransactionTabLayout = rootView.findViewById(R.id.admin_info_transaction_tab);
            adminInfoTransactionNoAccess = rootView.findViewById(R.id.admin_info_transaction_no_access);
        }
    }
}
