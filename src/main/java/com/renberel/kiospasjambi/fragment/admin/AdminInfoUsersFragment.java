/*
 * Builds an admin screen where a top spinner lists the user groups (drivers, partners, balance)
 * that the admin's level and role flags allow, and a second spinner picks a status within the
 * chosen group. Choosing a group runs loadSubMenu, which loads that group's status options into
 * the second spinner and swaps a new child list fragment into container_user, linking it back to
 * this fragment. The child fragments call back here through getStateUser, getSearchUser and
 * setTitleReport. Groups are told apart by comparing displayed strings, so the menu labels act as
 * keys.
 */
package com.renberel.kiospasjambi.fragment.admin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.AdminRole;
import com.renberel.kiospasjambi.model.App;

import java.util.ArrayList;

public class AdminInfoUsersFragment extends Fragment{
    private static final String TAG = AdminInfoUsersFragment.class.getSimpleName();
    /**
     * Assigned in onCreateView before init runs, so the public callbacks below work only once the
     * view has been created.
     */
    private ViewHolder viewHolder;
    /**
     * The most recently created child of each group; loadSubMenu replaces it with a fresh instance
     * each time that group is chosen, and the status listener uses it to trigger a reload.
     */
    private AdminInfoUsersDriverFragment driverFragment;
    private AdminInfoUsersPartnerFragment partnerFragment;
    private AdminInfoUsersBalanceFragment balanceFragment;

    public AdminInfoUsersFragment() {
        // Required empty public constructor
    }
    public static AdminInfoUsersFragment newInstance() {
        return new AdminInfoUsersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_admin_info_users, container, false);
        // The holder is stored in the field before init runs, because init dereferences viewHolder
        // when it wires the spinners.
        view.setTag(viewHolder = new ViewHolder(view));
        init();
        return view;
    }

    private void init(){

        // These stay null unless the host is an AppViewActivity; the block below repeats the same
        // instanceof check, so they are dereferenced only when they have been set.
        App app = null;
        AdminRole role = null;
        if (getActivity() instanceof AppViewActivity){
            app = ((AppViewActivity) getActivity()).getApp();
            role = ((AppViewActivity) getActivity()).getAdminRole();
        }

        // A group is added only when the admin level matches and that level's flag for the group
        // equals STATUS_ACTIVE. For example, a CS admin with cs_driver active and cs_partner
        // inactive sees only the driver entry. Order is always driver, partner, balance, and the
        // list is empty if no flag qualifies.
        ArrayList<String> roleUsers = new ArrayList<>();
        if (getActivity() instanceof AppViewActivity){
            if ((app.admin_status == Account.ADMIN_CS && role.admin_role_cs_driver.equals(AdminRole.STATUS_ACTIVE))
                    || (app.admin_status == Account.ADMIN_SPV && role.admin_role_spv_driver.equals(AdminRole.STATUS_ACTIVE))
                    || (app.admin_status == Account.ADMIN_MANAGER && role.admin_role_manager_driver.equals(AdminRole.STATUS_ACTIVE))){
                roleUsers.add(getString(R.string.admin_info_users_menu_driver));
            }
            if ((app.admin_status == Account.ADMIN_CS && role.admin_role_cs_partner.equals(AdminRole.STATUS_ACTIVE))
                    || (app.admin_status == Account.ADMIN_SPV && role.admin_role_spv_partner.equals(AdminRole.STATUS_ACTIVE))
                    || (app.admin_status == Account.ADMIN_MANAGER && role.admin_role_manager_partner.equals(AdminRole.STATUS_ACTIVE))){
                roleUsers.add(getString(R.string.admin_info_users_menu_partner));
            }
            if ((app.admin_status == Account.ADMIN_CS && role.admin_role_cs_balance_manage.equals(AdminRole.STATUS_ACTIVE))
                    || (app.admin_status == Account.ADMIN_SPV && role.admin_role_spv_balance_manage.equals(AdminRole.STATUS_ACTIVE))
                    || (app.admin_status == Account.ADMIN_MANAGER && role.admin_role_manager_balance_manage.equals(AdminRole.STATUS_ACTIVE))){
                roleUsers.add(getString(R.string.admin_info_users_menu_balance));
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_admin, roleUsers);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_admin);
            viewHolder.menuSpinner.setAdapter(adapter);

            // A Spinner normally reports its initial selection after an adapter is set, so the
            // first allowed group is loaded without any user action.
            viewHolder.menuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    loadSubMenu();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Reloads the visible child only if it has finished at least one request (isLoaded).
            // Before that, the child's own init performs the first load, and reloading here would
            // send a duplicate request. clearData resets the child to page 1 first, so the new
            // status starts from a fresh list.
            viewHolder.subMenuSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (viewHolder.menuSpinner.getSelectedItem().toString().equals(getString(R.string.admin_info_users_menu_driver))){
                        if (driverFragment != null){
                            if (driverFragment.isLoaded){
                                driverFragment.clearData();
                                driverFragment.loadAdminDriverDetail();
                            }
                        }
                    }
                    else if (viewHolder.menuSpinner.getSelectedItem().toString().equals(getString(R.string.admin_info_users_menu_partner))){
                        if (partnerFragment != null){
                            if (partnerFragment.isLoaded){
                                partnerFragment.clearData();
                                partnerFragment.loadAdminPartnerDetail();
                            }
                        }
                    }
                    else if (viewHolder.menuSpinner.getSelectedItem().toString().equals(getString(R.string.admin_info_users_menu_balance))){
                        if (balanceFragment != null){
                            if (balanceFragment.isLoaded){
                                balanceFragment.clearData();
                                balanceFragment.loadAdminBalanceDetail();
                            }
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Every branch follows the same four steps: status options from a string array, search hint, a
     * new child fragment, and a replace of container_user. A label that matches no branch leaves
     * both the second spinner and the container unchanged.
     */
    private void loadSubMenu(){
        String subMenu = viewHolder.menuSpinner.getSelectedItem().toString();

        if (subMenu.equals(getString(R.string.admin_info_users_menu_driver))){
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.driver_status, R.layout.spinner_item_admin);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_admin);
            viewHolder.subMenuSpinner.setAdapter(adapter);
            viewHolder.searchUsers.setQueryHint(getString(R.string.report_member_detail_search_hint));

            driverFragment = new AdminInfoUsersDriverFragment();
            // The parent must be set before the transaction runs the child's onCreateView. The
            // partner child, for one, skips its search wiring and first load when its parent is
            // null.
            driverFragment.setParentFragment(this);
            // This uses the activity's fragment manager rather than the child manager, so
            // container_user is resolved in the activity's view hierarchy. The commit is
            // asynchronous, and the child's view is created later.
            FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
            mFragmentManager.beginTransaction().replace(R.id.container_user, driverFragment).commit();
        }
        else if (subMenu.equals(getString(R.string.admin_info_users_menu_partner))){
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.partner_status, R.layout.spinner_item_admin);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_admin);
            viewHolder.subMenuSpinner.setAdapter(adapter);
            viewHolder.searchUsers.setQueryHint(getString(R.string.report_member_detail_search_hint));

            partnerFragment = new AdminInfoUsersPartnerFragment();
            partnerFragment.setParentFragment(this);
            FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
            mFragmentManager.beginTransaction().replace(R.id.container_user, partnerFragment).commit();
        }
        else if (subMenu.equals(getString(R.string.admin_info_users_menu_balance))){
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.balance_status, R.layout.spinner_item_admin);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_admin);
            viewHolder.subMenuSpinner.setAdapter(adapter);
            viewHolder.searchUsers.setQueryHint(getString(R.string.report_member_detail_search_hint));

            balanceFragment = new AdminInfoUsersBalanceFragment();
            balanceFragment.setParentFragment(this);
            FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
            mFragmentManager.beginTransaction().replace(R.id.container_user, balanceFragment).commit();
        }
    }

    /**
     * Children write their formatted total count here after each load.
     */
    public void setTitleReport(String title){
        viewHolder.adminName.setText(title);
    }

    /**
     * Returns the zero-based position in the status spinner, or -1 if nothing is selected. The
     * partner child maps positions 0 and 1 to server status codes.
     */
    public int getStateUser(){
        return viewHolder.subMenuSpinner.getSelectedItemPosition();
    }

    /**
     * Returns null when the fragment is detached or its view is not yet inflated, so callers
     * receive the shared search field only while it exists.
     */
    public SearchView getSearchUser(){
        if (getContext() != null && viewHolder != null && viewHolder.searchUsers != null){
            return viewHolder.searchUsers;
        }

        return null;
    }

    /**
     * Looks up each view once per inflation, so later calls reuse these references instead of
     * searching the view tree again.
     */
    public static class ViewHolder{
        public final Spinner menuSpinner;
        public final Spinner subMenuSpinner;
        public final TextView adminName;
        public final SearchView searchUsers;

        public ViewHolder(View v){
            menuSpinner = v.findViewById(R.id.menu_spinner);
            subMenuSpinner = v.findViewById(R.id.submenu_spinner);
            searchUsers = v.findViewById(R.id.search_users);
            adminName = v.findViewById(R.id.admin_name);
        }
    }
}
