/*
 * Builds a tabbed settings screen: onCreate sets the layout and colored toolbar, ties the pager
 * and the tab layout to each other, and watches the back stack so that pickers pushed over the
 * pager pause its pages. The selected tab's text takes the user's color and the others a fixed
 * inactive color on white, worked out again on each tab selection. The Address field is plain
 * shared state with no logic of its own, and readers must allow for null until something sets it.
 */
package com.renberel.kiospasjambi.act.account;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.adapter.cta.AccountSettingAdapter;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Address;
import com.renberel.kiospasjambi.widget.tablayout.AccountSettingTabLayout;

/**
 * Account settings, one tab per TabEnum.AccountSettingTabEnum: the shipment settings
 * (AccountSettingShipmentFragment) and the password (AccountSettingPasswordFragment).
 * The shipment form opens its province, city and district pickers in R.id.container, which lies
 * over the pager, and they share the Address being edited through getAddress/setAddress. A saved
 * shipment setting finishes this activity with RESULT_OK, on which AccountProfileFragment restarts
 * the app (the language may have changed).
 */
public class AccountSettingActivity extends CustomActivity {
    private ViewHolder viewHolder;

    private Address address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_setting);

        viewHolder = new ViewHolder(this);

        setSupportActionBar(viewHolder.toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            // change background color
            CustomColor.changeBackgroundColor(this, viewHolder.toolbar);

            // change text color
            CustomColor.changeTextColorFont(this, viewHolder.toolbarTitle);

            viewHolder.toolbarTitle.setText(getString(R.string.account_setting_toolbar_title));
        }

        setSettingTabLayout();

        // the pickers lie over the pager in R.id.container: its pages pause meanwhile and resume
        // after (the Address page shows the picked region in onResume), under the settings' title
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Any back stack entry counts as picking, however many pickers are stacked; only
                // an empty stack lets the pages resume.
                boolean picking = getSupportFragmentManager().getBackStackEntryCount() > 0;
                FragmentTransaction pages = getSupportFragmentManager().beginTransaction();
                for (Fragment page : getSupportFragmentManager().getFragments()) {
                    if (page.getId() == R.id.account_setting_pager) {
                        // Only pager pages are capped, recognised by the pager's id as their
                        // container, so the pickers in R.id.container are untouched; STARTED
                        // pauses a resumed page, and RESUMED lifts the cap so its onResume runs
                        // again.
                        pages.setMaxLifecycle(page, picking ? Lifecycle.State.STARTED : Lifecycle.State.RESUMED);
                    }
                }
                // All caps go out in one commit, even when no page matched and the transaction is
                // empty.
                pages.commit();
                // The settings title comes back only once the last picker is gone.
                if (!picking) {
                    viewHolder.toolbarTitle.setText(getString(R.string.account_setting_toolbar_title));
                }
            }
        });
    }

    private void setSettingTabLayout() {
        // The pages are added through the activity's fragment manager, which is why the listener
        // above can find them among its fragments by the pager id.
        viewHolder.settingPager.setAdapter(new AccountSettingAdapter(getSupportFragmentManager()));
        viewHolder.settingTab.createTabs();

        // Swipes move the tab indicator and the tab listener below moves the pager on taps, so the
        // two stay in step either way.
        viewHolder.settingPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewHolder.settingTab));
        viewHolder.settingTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // false jumps straight to the page without scrolling; the pager is set before
                // setTabColor because that method reads the current page from it.
                viewHolder.settingPager.setCurrentItem(tab.getPosition(), false);

                setTabColor();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The listener is added after the tabs exist and sees no first selection, so the starting
        // page's colors are set here.
        setTabColor();
    }

    private void setTabColor() {
        // The pager's page decides the active tab: with 2 tabs and page 1 shown, tab 0 gets the
        // inactive look and tab 1 the user's color.
        int selectedTab = viewHolder.settingPager.getCurrentItem();
        int maxTab = viewHolder.settingTab.getTabCount();

        for (int i = 0; i < maxTab; i++) {
            TabLayout.Tab tab = viewHolder.settingTab.getTabAt(i);
            // A missing tab or one without a custom view is skipped; a custom view must contain
            // R.id.tab_menu_text.
            if (tab == null || tab.getCustomView() == null) continue;

            TextView textTab = tab.getCustomView().findViewById(R.id.tab_menu_text);
            if (selectedTab == i) {
                CustomColor.changeTextColor(this, textTab);
            } else {
                // Unselected tabs get the fixed inactive color on white, so a tab the user leaves
                // loses its selected look.
                textTab.setTextColor(ContextCompat.getColor(this, R.color.account_setting_tab_menu_text_inactive));
                textTab.setBackgroundColor(Color.WHITE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back, so an open picker is popped before the activity itself
        // finishes.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Null until set; the activity keeps only the reference, so the form and the pickers work on
     * the same Address object.
     */
    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    /**
     * Found once in onCreate, after setContentView; built any earlier, every field would be null.
     */
    public static class ViewHolder {
        public final Toolbar toolbar;
        public final TextView toolbarTitle;
        public final AccountSettingTabLayout settingTab;
        public final ViewPager settingPager;

        public ViewHolder(Activity activity) {
            toolbar = activity.findViewById(R.id.toolbar);
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            settingTab = activity.findViewById(R.id.account_setting_tab);
            settingPager = activity.findViewById(R.id.account_setting_pager);
        }
    }
}
