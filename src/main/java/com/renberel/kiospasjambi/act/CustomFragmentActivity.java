/*
 * Hosts one of many account, driver, partner and message screens inside a shared toolbar layout,
 * choosing both the toolbar title and the fragment from a single integer extra. onCreate reads
 * EXTRA_SELECTED_FRAGMENT and matches it against CTAButton constants in two separate if-chains.
 * The first chain sets the text of the toolbar_title view, and the second adds the matching
 * fragment to the container, but only on a fresh start. The up arrow is routed to the back action.
 * An Address field with a getter and setter holds a value on the activity for as long as this
 * instance lives.
 */
package com.renberel.kiospasjambi.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.account.AccountBalanceFragment;
import com.renberel.kiospasjambi.fragment.account.AccountDiscussionFragment;
import com.renberel.kiospasjambi.fragment.account.AccountExchangeRewardFragment;
import com.renberel.kiospasjambi.fragment.account.AccountPartnerSettingFragment;
import com.renberel.kiospasjambi.fragment.account.AccountProfileFormFragment;
import com.renberel.kiospasjambi.fragment.account.AccountReferralFragment;
import com.renberel.kiospasjambi.fragment.account.AccountReferralListFragment;
import com.renberel.kiospasjambi.fragment.account.AccountSettingPasswordFragment;
import com.renberel.kiospasjambi.fragment.account.AccountSettingShipmentFragment;
import com.renberel.kiospasjambi.fragment.driver.DriverInfoDashboardFragment;
import com.renberel.kiospasjambi.fragment.driver.DriverInfoHistoryFragment;
import com.renberel.kiospasjambi.fragment.driver.DriverInfoWaitingFragment;
import com.renberel.kiospasjambi.fragment.main.MessageHeaderFragment;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoDiscountFragment;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoProductFragment;
import com.renberel.kiospasjambi.fragment.partner.PartnerInfoSalesFragment;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Address;
import com.renberel.kiospasjambi.model.CTAButton;

/**
 * Used from Fragment subclass with action bar
 */
public class CustomFragmentActivity extends CustomActivity {

    /**
     * Null until setAddress is called. It is not written to the saved-state bundle, so a recreated
     * activity starts with null again.
     */
    private Address address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager prefManager = new PrefManager(this);

        // The preference picks between two layouts. Both are expected to define the toolbar,
        // toolbar_title and container ids that the rest of onCreate looks up.
        if (prefManager.getLayoutColorIcon()) {
            setContentView(R.layout.activity_default_black);
        } else {
            setContentView(R.layout.activity_default);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Must run before getSupportActionBar, which returns the action bar backed by this
        // toolbar; without it the guard below would skip all title and color setup.
        setSupportActionBar(toolbar);

        int fragmentSelectedId;
        Intent intent = getIntent();
        // A missing extra yields 0. Both if-chains below then act only if some CTAButton constant
        // equals 0; otherwise the layout's own title and an empty container remain.
        fragmentSelectedId = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, 0);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clears the action bar's built-in title so that the only visible text comes from the
            // toolbar_title TextView set further down.
            setTitle(null);

            // change background color
            CustomColor.changeBackgroundColor(this, toolbar);

            // change text color
            CustomColor.changeTextColorFont(this, toolbar.findViewById(R.id.toolbar_title));

            // Stays null for any id with no branch in the chain below, which leaves the TextView's
            // existing text untouched.
            String title = null;

            // Each branch maps one CTAButton constant to a string resource. Ids are tested in
            // order and the first match wins, so two constants with equal values would always take
            // the earlier branch.
            if (fragmentSelectedId == CTAButton.TYPE_DISCUSSION) {
                title = getString(R.string.custom_activity_discussion_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_BALANCE) {
                title = getString(R.string.custom_activity_balance_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_MESSAGE_LIST) {
                title = getString(R.string.custom_activity_message_list_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_PROFILE) {
                title = getString(R.string.custom_activity_profile_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_ADDRESS) {
                title = getString(R.string.custom_activity_address_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_PASSWORD) {
                title = getString(R.string.custom_activity_password_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_REFERRAL) {
                title = getString(R.string.custom_activity_referral_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_REFERRAL_LIST) {
                title = getString(R.string.custom_activity_referral_list_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_BACK) {
                title = getString(R.string.custom_activity_back_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_LOGOUT) {
                title = getString(R.string.custom_activity_logout_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_DRIVER_MAPS) {
                title = getString(R.string.custom_activity_driver_maps_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_DRIVER_WAITING) {
                title = getString(R.string.custom_activity_driver_waiting_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_DRIVER_DONE) {
                title = getString(R.string.custom_activity_driver_done_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_DRIVER_CANCEL) {
                title = getString(R.string.custom_activity_driver_cancel_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_PARTNER_SALES) {
                title = getString(R.string.custom_activity_partner_sales_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_PARTNER_PRODUCT) {
                title = getString(R.string.custom_activity_partner_product_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_PARTNER_DISCOUNT) {
                title = getString(R.string.custom_activity_partner_discount_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_PARTNER_CANCEL) {
                title = getString(R.string.custom_activity_partner_cancel_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_CUSTOMER_POINTS) {
                title = getString(R.string.custom_activity_customer_points_title);
            } else if (fragmentSelectedId == CTAButton.TYPE_PARTNER_SETTING) {
                title = getString(R.string.custom_activity_partner_setting_title);
            }

            if (title != null) {
                ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
            }
        }

        // Runs only on a first creation. After a configuration change or a process restore, the
        // fragment manager brings back the earlier fragment itself, and adding another here would
        // stack two fragments in the container.
        if (savedInstanceState == null) {
            // Each branch builds a new fragment for one constant: the message list uses its
            // factory method and the rest use a no-argument constructor. An id with no branch
            // leaves this null, and nothing is added.
            Fragment fragment = null;

            if (fragmentSelectedId == CTAButton.TYPE_DISCUSSION) {
                fragment = new AccountDiscussionFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_BALANCE) {
                fragment = new AccountBalanceFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_MESSAGE_LIST) {
                fragment = MessageHeaderFragment.newInstance();
            } else if (fragmentSelectedId == CTAButton.TYPE_PROFILE) {
                fragment = new AccountProfileFormFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_ADDRESS) {
                fragment = new AccountSettingShipmentFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_PASSWORD) {
                fragment = new AccountSettingPasswordFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_REFERRAL) {
                fragment = new AccountReferralFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_REFERRAL_LIST) {
                fragment = new AccountReferralListFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_DRIVER_MAPS) {
                fragment = new DriverInfoDashboardFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_DRIVER_WAITING) {
                fragment = new DriverInfoWaitingFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_DRIVER_DONE) {
                fragment = new DriverInfoHistoryFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_PARTNER_SALES) {
                fragment = new PartnerInfoSalesFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_PARTNER_PRODUCT) {
                fragment = new PartnerInfoProductFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_PARTNER_DISCOUNT) {
                fragment = new PartnerInfoDiscountFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_CUSTOMER_POINTS) {
                fragment = new AccountExchangeRewardFragment();
            } else if (fragmentSelectedId == CTAButton.TYPE_PARTNER_SETTING) {
                fragment = new AccountPartnerSettingFragment();
            }

            if (fragment != null) {
                // commit is asynchronous, so the fragment is attached after onCreate returns
                // rather than immediately.
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home id is the up arrow enabled in onCreate. Routing it to onBackPressed makes it
        // behave exactly like the system back key, and returning true marks the click as handled.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Address getAddress() {
        return address;
    }

    /**
     * Replaces the stored address; passing null clears it.
     */
    public void setAddress(Address address) {
        this.address = address;
    }
}
