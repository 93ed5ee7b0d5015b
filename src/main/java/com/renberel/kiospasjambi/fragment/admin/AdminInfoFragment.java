/*
 * Shows an admin screen as swipeable pages under a custom tab strip, where the pages offered
 * depend on the admin's level and which of that level's role flags are active. onCreateView
 * inflates the layout and binds views through ViewHolder, but no tabs exist until a caller invokes
 * loadAdmin. loadAdmin reads App and AdminRole from a hosting AppViewActivity, builds the tab
 * list, wraps it in an adapter and wires pager and tabs together. Selecting a tab moves the pager,
 * records the position in lastTab and repaints every tab through setTabColor, so lastTab and the
 * tab list are state shared between loading and the tab listener.
 */
package com.renberel.kiospasjambi.fragment.admin;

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
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.adapter.admin.AdminInfoAdapter;
import com.renberel.kiospasjambi.fragment.main.MessageHeaderFragment;
import com.renberel.kiospasjambi.fragment.myapp.MyAppBalanceReportFragment;
import com.renberel.kiospasjambi.fragment.myapp.MyAppBroadcastFragment;
import com.renberel.kiospasjambi.fragment.myapp.MyAppFormFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.AdminRole;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.TabMenuWithTwoIcon;
import com.renberel.kiospasjambi.widget.tablayout.AdminInfoLayout;

import java.util.ArrayList;

public class AdminInfoFragment extends Fragment {
    private static final String TAG = "AdminInfoFragment";
    /**
     * Created in onCreate, before any view exists; loadAdmin reads from it which icon set to use.
     */
    private PrefManager prefManager;
    /**
     * Index of the last selected tab; starts at 0, is written by the tab listener and read by
     * loadAdmin to reselect that position after the tabs are rebuilt.
     */
    private int lastTab;
    /**
     * Pager adapter built from adminTabEnum on each loadAdmin call; the tab listener asks it for
     * the page at the selected position.
     */
    private AdminInfoAdapter adminInfoAdapter;
    /**
     * Ordered tab descriptions (title, inactive and active icon, page fragment); its size drives
     * the tab count, the no-access message and the strip visibility.
     */
    private ArrayList<TabMenuWithTwoIcon> adminTabEnum;

    private ViewHolder viewHolder;
    /**
     * Set false whenever the view is created and true at the end of every loadAdmin call, even
     * when no tabs were built.
     */
    private boolean loaded = false;

    public static AdminInfoFragment newInstance() {
        return new AdminInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from the host activity here so that it is ready before loadAdmin runs.
        prefManager = new PrefManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_admin_info, container, false);
        // The holder needs the activity as well as the root, because the toolbar title lives in
        // the activity layout rather than in this fragment's layout.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        // Only the toolbar title is set here; tabs stay empty until loadAdmin is called.
        init();
        return rootView;
    }

    private void init() {
        loaded = false;
        viewHolder.toolbarTitle.setText(getString(R.string.app_name));
    }

    /**
     * Builds the tabs in a fixed order (message, transaction, users, product, form, broadcast), so
     * at most six tabs, each added only when one clause of its condition holds. Every clause pairs
     * the admin's status with a flag of that same status, so flags of other levels are ignored.
     * Nothing happens unless the host is an AppViewActivity with a non-null AdminRole, yet loaded
     * is still set to true.
     */
    public void loadAdmin() {
        if (getActivity() instanceof AppViewActivity) {
            App mApp = ((AppViewActivity) getActivity()).getApp();
            AdminRole mAdminRole = ((AppViewActivity) getActivity()).getAdminRole();
            // Without role data no tab list or adapter is built, and the no-access message and
            // strip visibility are left as they were.
            if (mAdminRole != null) {
                // Both branches apply the same rules and differ only in icon set: the black icons
                // here, the white icons in the else branch.
                if (prefManager.getLayoutColorIcon()) {
                    adminTabEnum = new ArrayList<>();

                    // Example: an admin whose status is ADMIN_SPV and whose admin_role_spv_chat is
                    // active gets the message tab, even when the CS and manager chat flags are
                    // inactive.
                    if ((mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_chat.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_chat.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_chat.equals(AdminRole.STATUS_ACTIVE))) {
                        adminTabEnum.add(new TabMenuWithTwoIcon(R.string.admin_info_tab_message, R.drawable.ic_admin_chat_inactive_black, R.drawable.ic_admin_chat_active_black, MessageHeaderFragment.newInstanceAdmin()));
                    }
                    // One tab covers two flags per level: either the balance flag or the sales
                    // flag for the admin's own level is enough to show the transaction tab.
                    if ((mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_balance.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_sales.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_balance.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_sales.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_balance.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_sales.equals(AdminRole.STATUS_ACTIVE))) {
                        adminTabEnum.add(new TabMenuWithTwoIcon(R.string.admin_info_tab_transaction, R.drawable.ic_admin_sales_inactive_black, R.drawable.ic_admin_sales_active_black, AdminInfoTransactionFragment.newInstance()));
                    }
                    // The users tab is shown when any one of the driver, partner or balance-manage
                    // flags for the admin's level is active.
                    if ((mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_driver.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_partner.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_balance_manage.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_driver.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_partner.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_balance_manage.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_driver.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_partner.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_balance_manage.equals(AdminRole.STATUS_ACTIVE))) {
                        adminTabEnum.add(new TabMenuWithTwoIcon(R.string.admin_info_tab_users, R.drawable.ic_admin_user_inactive_black, R.drawable.ic_admin_user_active_black, AdminInfoUsersFragment.newInstance()));
                    }
                    if ((mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_product.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_product.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_product.equals(AdminRole.STATUS_ACTIVE))) {
                        adminTabEnum.add(new TabMenuWithTwoIcon(R.string.admin_info_tab_product, R.drawable.ic_admin_product_inactive_black, R.drawable.ic_admin_product_active_black, AdminInfoProductFragment.newInstance()));
                    }
                    if ((mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_form.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_form.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_form.equals(AdminRole.STATUS_ACTIVE))) {
                        adminTabEnum.add(new TabMenuWithTwoIcon(R.string.admin_info_tab_form, R.drawable.ic_admin_form_inactive_black, R.drawable.ic_admin_form_active_black, new MyAppFormFragment()));
                    }
                    if ((mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_broadcast.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_broadcast.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_broadcast.equals(AdminRole.STATUS_ACTIVE))) {
                        adminTabEnum.add(new TabMenuWithTwoIcon(R.string.admin_info_tab_broadcast, R.drawable.ic_admin_broadcast_inactive_black, R.drawable.ic_admin_broadcast_active_black, new MyAppBroadcastFragment()));
                    }

                    // Uses the child fragment manager because the pages are fragments nested
                    // inside this one.
                    adminInfoAdapter = new AdminInfoAdapter(getChildFragmentManager(), adminTabEnum);
                }
                else {
                    // Same rules and order as the branch above, but with the white icon drawables.
                    adminTabEnum = new ArrayList<>();

                    if ((mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_chat.equals("1"))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_chat.equals("1"))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_chat.equals("1"))) {
                        adminTabEnum.add(new TabMenuWithTwoIcon(R.string.admin_info_tab_message, R.drawable.ic_admin_chat_inactive_white, R.drawable.ic_admin_chat_active_white, MessageHeaderFragment.newInstanceAdmin()));
                    }
                    if ((mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_balance.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_sales.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_balance.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_sales.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_balance.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_sales.equals(AdminRole.STATUS_ACTIVE))) {
                        adminTabEnum.add(new TabMenuWithTwoIcon(R.string.admin_info_tab_transaction, R.drawable.ic_admin_sales_inactive_white, R.drawable.ic_admin_sales_active_white, AdminInfoTransactionFragment.newInstance()));
                    }
                    if ((mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_driver.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_partner.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_balance_manage.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_driver.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_partner.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_balance_manage.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_driver.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_partner.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_balance_manage.equals(AdminRole.STATUS_ACTIVE))) {
                        adminTabEnum.add(new TabMenuWithTwoIcon(R.string.admin_info_tab_users, R.drawable.ic_admin_user_inactive_white, R.drawable.ic_admin_user_active_white, AdminInfoUsersFragment.newInstance()));
                    }
                    if ((mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_product.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_product.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_product.equals(AdminRole.STATUS_ACTIVE))) {
                        adminTabEnum.add(new TabMenuWithTwoIcon(R.string.admin_info_tab_product, R.drawable.ic_admin_product_inactive_white, R.drawable.ic_admin_product_active_white, AdminInfoProductFragment.newInstance()));
                    }
                    if ((mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_form.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_form.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_form.equals(AdminRole.STATUS_ACTIVE))) {
                        adminTabEnum.add(new TabMenuWithTwoIcon(R.string.admin_info_tab_form, R.drawable.ic_admin_form_inactive_white, R.drawable.ic_admin_form_active_white, new MyAppFormFragment()));
                    }
                    if ((mApp.admin_status == Account.ADMIN_CS && mAdminRole.admin_role_cs_broadcast.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_SPV && mAdminRole.admin_role_spv_broadcast.equals(AdminRole.STATUS_ACTIVE))
                            || (mApp.admin_status == Account.ADMIN_MANAGER && mAdminRole.admin_role_manager_broadcast.equals(AdminRole.STATUS_ACTIVE))) {
                        adminTabEnum.add(new TabMenuWithTwoIcon(R.string.admin_info_tab_broadcast, R.drawable.ic_admin_broadcast_inactive_white, R.drawable.ic_admin_broadcast_active_white, new MyAppBroadcastFragment()));
                    }

                    adminInfoAdapter = new AdminInfoAdapter(getChildFragmentManager(), adminTabEnum);
                }

                // The no-access message is shown only when no tab passed its check; otherwise the
                // pager and strip are set up and the message is hidden.
                if (adminTabEnum != null && adminTabEnum.size() > 0) {
                    setAdminInfoTabLayout();
                    // Reselects the tab the user last viewed; on the first load lastTab is 0, so
                    // the first tab is chosen.
                    viewHolder.adminInfoTabLayout.getTabAt(lastTab).select();
                    // Called after selecting so that the active icon and darker background land on
                    // the current page.
                    setTabColor();
                    viewHolder.adminInfoNoAccess.setVisibility(View.GONE);
                }
                else {
                    viewHolder.adminInfoNoAccess.setVisibility(View.VISIBLE);
                }

                // The strip hides when there is nothing to switch between. Example: only the
                // product flag active gives a list of size 1, so the strip is hidden and the pager
                // shows that single page; size 0 hides the strip and shows the no-access text.
                if (adminTabEnum.size() <= 1) {
                    viewHolder.adminInfoTabLayout.setVisibility(View.GONE);
                }
                else {
                    viewHolder.adminInfoTabLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // Set on every path, including when the host is not an AppViewActivity or the role is
        // null.
        loaded = true;
    }

    /**
     * Connects pager and tab strip both ways: the page-change listener keeps the strip in step
     * with swipes, and the tab listener below moves the pager when a tab is tapped.
     */
    private void setAdminInfoTabLayout() {
        viewHolder.adminInfoPager.setAdapter(adminInfoAdapter);
        // Builds the custom tab views from the same list the adapter uses, so tab index i and page
        // index i refer to the same entry.
        viewHolder.adminInfoTabLayout.createTabs(adminTabEnum);
        // A swipe selects the matching tab, which in turn fires onTabSelected below with the new
        // position.
        viewHolder.adminInfoPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.adminInfoTabLayout));
        viewHolder.adminInfoTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Jumps without smooth scrolling; when the selection came from a swipe the pager
                // is already on this item.
                viewHolder.adminInfoPager.setCurrentItem(tab.getPosition(), false);
                // Stored so that a later loadAdmin call reselects this position.
                lastTab = tab.getPosition();

                // When the page at this position is a balance report fragment, it is asked to show
                // its report each time its tab is selected.
                if (adminInfoAdapter.getItem(lastTab) instanceof MyAppBalanceReportFragment) {
                    ((MyAppBalanceReportFragment) adminInfoAdapter.getItem(lastTab)).viewAppBalanceReport();
                }

                // Repaints all tabs, because the previously selected tab must lose its active
                // styling as well.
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
     * Styles every tab from the pager's current item rather than from lastTab. It relies on each
     * tab having the custom view made by createTabs, containing the text, icon and layout ids
     * looked up below.
     */
    private void setTabColor() {
        int currentTab = viewHolder.adminInfoPager.getCurrentItem();
        int tabCount = adminTabEnum.size();

        // Loops over the list size, which matches the tab count because the tabs were created from
        // the same list.
        for (int i = 0; i < tabCount; i++) {
            View tempView = viewHolder.adminInfoTabLayout.getTabAt(i).getCustomView();
            TextView tabMenuText = tempView.findViewById(R.id.tab_menu_text);
            ImageView tabMenuIcon = tempView.findViewById(R.id.tab_menu_icon);
            LinearLayout tabMenuLayout = tempView.findViewById(R.id.tab_menu_layout);

            // Text color comes from the user's color preference and is applied to every tab,
            // selected or not.
            CustomColor.changeTextColorFont(getContext(), tabMenuText);
            if (currentTab == i) {
                tabMenuIcon.setImageResource(adminTabEnum.get(i).getIconActiveId());
                // The selected tab gets the active icon and a darkened version of the preferred
                // color. Example: with tabs 0 to 2 and the pager on 1, tab 1 gets this styling and
                // tabs 0 and 2 take the branch below.
                tabMenuLayout.setBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(getContext())));
            }
            else {
                // Unselected tabs get the plain preferred background and the inactive icon.
                CustomColor.changeBackgroundColor(getContext(), tabMenuLayout);
                tabMenuIcon.setImageResource(adminTabEnum.get(i).getIconId());
            }
        }
    }

    /**
     * Looks up views once per onCreateView so that loadAdmin and the tab methods can reuse them;
     * the fragment also stores it as the root view's tag.
     */
    public static class ViewHolder {//holder of views
        public final TextView toolbarTitle;
        public final ViewPager adminInfoPager;
        public final AdminInfoLayout adminInfoTabLayout;
        public final TextView adminInfoNoAccess;

        public ViewHolder(View v, Activity activity) {
            // Found through the activity, so this field is null if the host layout has no
            // toolbar_title view.
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            adminInfoPager = v.findViewById(R.id.admin_info_pager);
            adminInfoTabLayout = v.findViewById(R.id.admin_info_tab);
            adminInfoNoAccess = v.findViewById(R.id.admin_info_no_access);
        }
    }
}
