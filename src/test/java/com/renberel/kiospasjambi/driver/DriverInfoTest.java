/*
 * Tests that the signed-in driver dodi reaches DriverInfoActivity from the launcher's menu, and
 * that its tabs are set up. The device is placed and given foreground-service and overlay
 * permission before sign-in. The activity is then built from the intent the launcher started. The
 * test checks the outer tab count and a tab's label, and the inner pager of activities. It ends by
 * counting the orders on that pager's first page.
 */
package com.renberel.kiospasjambi.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.driver.DriverInfoActivity;
import com.renberel.kiospasjambi.home.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import stubs.backend.StubServer;

/** An accepted driver's call to action (type 16) on the launcher opens the driver's tabs (DriverInfoActivity). */
@RunWith(RobolectricTestRunner.class)
public class DriverInfoTest {

    @Test
    public void driverCallToActionOpensTheDriversTabs() throws Exception {
        StubServer server = Backend.start();
        // The same place that DriverDashboardTest uses. The waiting list read at the end depends
        // on which orders lie near this position.
        DriverDevice.placeAt(-1.615, 103.605);
        Application app = RuntimeEnvironment.getApplication();
        // These are the same two grants that DriverDevice.goActive sets before opening the
        // dashboard.
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        ShadowSettings.setCanDrawOverlays(true);
        Backend.signIn("dodi");

        // from the launcher's menu (the app's settings: a premium app with the driver's waiting list)
        AppViewActivity start = Screen.launchAndTap(server, "Akun Saya", "Driver");
        // Screen.launchAndTap taps Akun Saya, then Driver. The test does not start the next screen
        // itself: it reads the intent the launcher started and checks its target class.
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(DriverInfoActivity.class.getName(), intent.getComponent().getClassName());

        // Built from the launcher's own intent, so whatever extras the launcher put on it reach
        // the activity.
        DriverInfoActivity activity = Robolectric.buildActivity(DriverInfoActivity.class, intent).setup().get();
        Backend.settle(server);
        // information, activities and account (no wallet: the app has no balance)
        TabLayout tabs = activity.findViewById(R.id.driver_info_tab);
        // Three tabs: information, activities and account. There is no wallet tab because this app
        // has no balance.
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.driver_info_tab_activities),
                ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_menu_text)).getText().toString());

        // the activities: the orders waiting near the driver first, then the history
        tabs.getTabAt(1).select();
        Backend.settle(server);
        // Selecting the second tab, then settling, is expected to move the outer pager to index 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.driver_info_pager)).getCurrentItem());
        TabLayout activities = activity.findViewById(R.id.driver_info_activities_tab);
        assertEquals(2, activities.getTabCount());
        ViewPager pager = activity.findViewById(R.id.driver_info_activities_pager);
        // The list is taken from the fragment that the inner pager's adapter gives for position 0,
        // the first of its two tabs. Exactly one order is expected to wait near the device's
        // place.
        RecyclerView waiting = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0)
                .getView().findViewById(R.id.order_list);
        assertEquals(1, waiting.getAdapter().getItemCount());
    }
}
