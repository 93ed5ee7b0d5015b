/*
 * Hosts the account screen as a tab pager whose content depends on connectivity and login state.
 * onCreate builds the tab list once: the profile tab always, and the shopping and discussion tabs
 * only for app type 0 when preferences do not hide them. loadAccount picks one of three layouts:
 * tabs when online and logged in, a login prompt when online but logged out, or a no-connection
 * panel. The login and retry buttons route back into loadAccount, either through onActivityResult
 * or directly. Tab selection keeps the pager, lastTab and the tab colours in sync.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.adapter.cta.AccountAdapter;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.TabEnum;
import com.renberel.kiospasjambi.widget.tablayout.AccountTabLayout;

import java.util.ArrayList;

public class AccountFragment extends Fragment {

    private static final String TAG = AccountFragment.class.getSimpleName();
    public static int ACCOUNT_APP = 0;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private AccountAdapter accountAdapter;
    private ArrayList<TabEnum> accountTabEnum;
    /**
     * Index of the last selected tab, restored on each reload; it starts at 0, the profile tab.
     */
    private int lastTab;

    public AccountFragment() {
    }

    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from LoginActivity reloads; a cancelled login leaves the login
        // prompt showing.
        if (requestCode == ConstantRequests.REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            loadAccount();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the preference flags here so the tab list is fixed for the fragment's lifetime.
        prefManager = new PrefManager(getActivity());
        accountTabEnum = new ArrayList<>();
        accountTabEnum.add(new TabEnum(R.string.menu_tab_account_profile, AccountProfileFragment.newInstance()));
        // shopping and discussion tabs only for app type 0, each unless hidden in preferences
        if (getResources().getInteger(R.integer.app_type) == 0) {
            if (prefManager.getHideAccountShopping() == 0) {
                accountTabEnum.add(new TabEnum(R.string.menu_tab_account_shopping, AccountShoppingFragment.newInstance()));
            }
            if (prefManager.getHideAccountDiscussion() == 0) {
                accountTabEnum.add(new TabEnum(R.string.menu_tab_account_discussion, AccountDiscussionFragment.newInstance()));
            }
        }
        // Uses the child fragment manager because the tab fragments are nested inside this
        // fragment.
        accountAdapter = new AccountAdapter(getChildFragmentManager(), accountTabEnum);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        return rootView;
    }

    private void init() {
        viewHolder.toolbarTitle.setText(getString(R.string.account_toolbar_title));
        viewHolder.needLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // Started from this fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, ConstantRequests.REQUEST_LOGIN);
            }
        });

        viewHolder.noConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry simply re-runs the connectivity and login checks.
                loadAccount();
            }
        });
        // For app types 1 and 2 the list can only hold the profile tab, and with one tab the bar
        // is hidden either way; the pager still shows the content.
        if (getResources().getInteger(R.integer.app_type) == 1 ||
                getResources().getInteger(R.integer.app_type) == 2 ||
                accountTabEnum.size() <= 1) {
            viewHolder.accountTabLayout.setVisibility(View.GONE);
        }
        loadAccount();
    }

    private void loadAccount() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            // The three layouts are exclusive: each branch shows exactly one of main,
            // no-connection and need-login.
            if (prefManager.isLoggedIn()) {
                viewHolder.mainLayout.setVisibility(View.VISIBLE);
                viewHolder.noConnectionLayout.setVisibility(View.GONE);
                viewHolder.needLoginLayout.setVisibility(View.GONE);
                // Rebuilt on each successful load, so the adapter and tabs are set again after a
                // retry or login.
                setAccountTabLayout();
                // Restores the saved tab; the tabs created just above must include index lastTab.
                viewHolder.accountTabLayout.getTabAt(lastTab).select();
                // Called directly because select() on the tab that is already selected fires
                // onTabReselected, not onTabSelected, so the colours would otherwise not be
                // applied.
                setTabColor();
            } else {
                viewHolder.mainLayout.setVisibility(View.GONE);
                viewHolder.noConnectionLayout.setVisibility(View.GONE);
                viewHolder.needLoginLayout.setVisibility(View.VISIBLE);

            }
        } else {
            viewHolder.mainLayout.setVisibility(View.GONE);
            viewHolder.noConnectionLayout.setVisibility(View.VISIBLE);
            viewHolder.needLoginLayout.setVisibility(View.GONE);
        }
    }

    private void setAccountTabLayout() {
        viewHolder.accountPager.setAdapter(accountAdapter);
        viewHolder.accountTabLayout.createTabs(accountTabEnum);
        // Swiping the pager selects the matching tab, which routes back through the listener
        // below.
        viewHolder.accountPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.accountTabLayout));
        viewHolder.accountTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // tab position
                viewHolder.accountPager.setCurrentItem(tab.getPosition(), false);
                lastTab = tab.getPosition();
                // change tab color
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
        int i = 0;
        // Colours follow the pager's current item rather than the tab layout's selection.
        int selectedTab = viewHolder.accountPager.getCurrentItem();
        int maxTab = accountTabEnum.size();
        while (i < maxTab) {
            // Relies on createTabs giving every tab a custom view that contains tab_menu_text and
            // tab_menu_line.
            View viewTab = viewHolder.accountTabLayout.getTabAt(i).getCustomView();
            TextView textTab = viewTab.findViewById(R.id.tab_menu_text);
            View lineTab = viewTab.findViewById(R.id.tab_menu_line);
            // For example, with three tabs and page 1 current, tab 1 gets the custom colours and
            // tabs 0 and 2 get the inactive colours.
            if (selectedTab == i) {
                CustomColor.changeTextColor(getContext(), textTab);
                CustomColor.changeBackgroundColor(getContext(), lineTab);
            } else {
                textTab.setTextColor(ContextCompat.getColor(getContext(), R.color.account_tab_menu_text_inactive));
                textTab.setBackgroundColor(Color.WHITE);
                lineTab.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.account_tab_menu_line_inactive));
            }
            i++;
        }
    }

    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final ViewPager accountPager;
        public final AccountTabLayout accountTabLayout;
        public final RelativeLayout mainLayout;
        public final RelativeLayout noConnectionLayout;
        public final Button noConnectionButton;
        public final RelativeLayout needLoginLayout;
        public final Button needLoginButton;

        public ViewHolder(View rootView, Activity activity) {
            // The toolbar belongs to the host activity, so it is looked up there rather than in
            // the inflated view.
            this.toolbarTitle = activity.findViewById(R.id.toolbar_title);
            this.accountPager = rootView.findViewById(R.id.account_pager);
            this.accountTabLayout = rootView.findViewById(R.id.account_tab);
            this.mainLayout = rootView.findViewById(R.id.main_layout);
            this.noConnectionLayout = rootView.findViewById(R.id.no_connection_layout);
            this.noConnectionButton = rootView.findViewById(R.id.no_connection_button);
            this.needLoginLayout = rootView.findViewById(R.id.need_login_layout);
            this.needLoginButton = rootView.findViewById(R.id.need_login_button);
        }
    }
}
