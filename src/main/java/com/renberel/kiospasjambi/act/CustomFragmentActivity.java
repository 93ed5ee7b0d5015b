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

/**
 * Used from Fragment subclass with action bar
 */
public class CustomFragmentActivity extends CustomActivity {

    private Address Address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager prefManager = new PrefManager(this);

        if (prefManager.getLayoutColorIcon()) {
            setContentView(R.layout.activity_default_black);
        } else {
            setContentView(R.layout.activity_default);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        int fragmentSelectedId;
        Intent intent = getIntent();
        fragmentSelectedId = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, 0);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            // change background color
            CustomColor.changeBackgroundColor(this, toolbar);

            // change text color
            CustomColor.changeTextColorFont(this, toolbar.findViewById(R.id.toolbar_title));

            String title = null;

            if (fragmentSelectedId == 20) {
                title = getString(R.string.custom_activity_discussion_title);
            } else if (fragmentSelectedId == 21) {
                title = getString(R.string.custom_activity_balance_title);
            } else if (fragmentSelectedId == 22) {
                title = getString(R.string.custom_activity_message_list_title);
            } else if (fragmentSelectedId == 23) {
                title = getString(R.string.custom_activity_profile_title);
            } else if (fragmentSelectedId == 24) {
                title = getString(R.string.custom_activity_address_title);
            } else if (fragmentSelectedId == 25) {
                title = getString(R.string.custom_activity_password_title);
            } else if (fragmentSelectedId == 26) {
                title = getString(R.string.custom_activity_referral_title);
            } else if (fragmentSelectedId == 27) {
                title = getString(R.string.custom_activity_referral_list_title);
            } else if (fragmentSelectedId == 28) {
                title = getString(R.string.custom_activity_back_title);
            } else if (fragmentSelectedId == 29) {
                title = getString(R.string.custom_activity_logout_title);
            } else if (fragmentSelectedId == 30) {
                title = getString(R.string.custom_activity_driver_maps_title);
            } else if (fragmentSelectedId == 31) {
                title = getString(R.string.custom_activity_driver_waiting_title);
            } else if (fragmentSelectedId == 32) {
                title = getString(R.string.custom_activity_driver_done_title);
            } else if (fragmentSelectedId == 33) {
                title = getString(R.string.custom_activity_driver_cancel_title);
            } else if (fragmentSelectedId == 34) {
                title = getString(R.string.custom_activity_partner_sales_title);
            } else if (fragmentSelectedId == 35) {
                title = getString(R.string.custom_activity_partner_product_title);
            } else if (fragmentSelectedId == 36) {
                title = getString(R.string.custom_activity_partner_discount_title);
            } else if (fragmentSelectedId == 37) {
                title = getString(R.string.custom_activity_partner_cancel_title);
            } else if (fragmentSelectedId == 38) {
                title = getString(R.string.custom_activity_customer_points_title);
            } else if (fragmentSelectedId == 42) {
                title = getString(R.string.custom_activity_partner_setting_title);
            }

            if (title != null) {
                ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
            }
        }

        if (savedInstanceState == null) {
            Fragment fragment = null;

            if (fragmentSelectedId == 20) {
                fragment = new AccountDiscussionFragment();
            } else if (fragmentSelectedId == 21) {
                fragment = new AccountBalanceFragment();
            } else if (fragmentSelectedId == 22) {
                fragment = MessageHeaderFragment.newInstance();
            } else if (fragmentSelectedId == 23) {
                fragment = new AccountProfileFormFragment();
            } else if (fragmentSelectedId == 24) {
                fragment = new AccountSettingShipmentFragment();
            } else if (fragmentSelectedId == 25) {
                fragment = new AccountSettingPasswordFragment();
            } else if (fragmentSelectedId == 26) {
                fragment = new AccountReferralFragment();
            } else if (fragmentSelectedId == 27) {
                fragment = new AccountReferralListFragment();
            } else if (fragmentSelectedId == 30) {
                fragment = new DriverInfoDashboardFragment();
            } else if (fragmentSelectedId == 31) {
                fragment = new DriverInfoWaitingFragment();
            } else if (fragmentSelectedId == 32) {
                fragment = new DriverInfoHistoryFragment();
            } else if (fragmentSelectedId == 34) {
                fragment = new PartnerInfoSalesFragment();
            } else if (fragmentSelectedId == 35) {
                fragment = new PartnerInfoProductFragment();
            } else if (fragmentSelectedId == 36) {
                fragment = new PartnerInfoDiscountFragment();
            } else if (fragmentSelectedId == 38) {
                fragment = new AccountExchangeRewardFragment();
            } else if (fragmentSelectedId == 42) {
                fragment = new AccountPartnerSettingFragment();
            }

            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Address getAddress() {
        return Address;
    }

    public void setAddress(Address address) {
        this.Address = address;
    }
}
