package com.renberel.kiospasjambi.admin;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.StubServer;

/**
 * Issue 13: the admin app (app_type 3) starts on the admin's tabs (AdminInfoFragment in
 * AppViewActivity), as many as the admin's role allows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdminSalesTest.AdminBuild.class)
public class AdminAppTest {

    @Test
    public void theAdminAppShowsTheTabsOfTheRole() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("ani");
        // ani is a manager; this manager may not see the products
        server.store.object("admin_role").put("admin_role_manager_product", "0");

        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        Backend.settle(server);

        TabLayout tabs = activity.findViewById(R.id.admin_info_tab);
        assertEquals(3, tabs.getTabCount());
        String[] titles = {activity.getString(R.string.admin_info_tab_message),
                activity.getString(R.string.admin_info_tab_transaction), activity.getString(R.string.admin_info_tab_users)};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_menu_text)).getText().toString());
        }
    }
}
