package com.renberel.kiospasjambi.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.adapter.admin.AdminInfoAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.StubServer;

/**
 * The admin app (app_type 3) starts on the admin's tabs (AdminInfoFragment in
 * AppViewActivity), as many as the admin's role allows; among them the forms and the
 * broadcast.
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
        assertEquals(5, tabs.getTabCount());
        String[] titles = {activity.getString(R.string.admin_info_tab_message),
                activity.getString(R.string.admin_info_tab_transaction), activity.getString(R.string.admin_info_tab_users),
                activity.getString(R.string.admin_info_tab_form), activity.getString(R.string.admin_info_tab_broadcast)};
        for (int i = 0; i < titles.length; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            TextView title = tab.findViewById(R.id.tab_menu_text);
            assertEquals(titles[i], title.getText().toString());
            // the tab's icon shows whole above its title, which takes one or two lines
            View icon = tab.findViewById(R.id.tab_menu_icon);
            assertTrue(icon.getHeight() > 0 && icon.getBottom() <= title.getTop() && title.getBottom() <= tab.getHeight());
            assertTrue(title.getLineCount() <= 2);
        }

        // the forms tab lists the app's forms; the broadcast tab holds the broadcast's form
        ViewPager pager = activity.findViewById(R.id.admin_info_pager);
        tabs.getTabAt(3).select();
        Backend.settle(server);
        View forms = ((AdminInfoAdapter) pager.getAdapter()).getItem(3).getView();
        assertEquals(2, ((RecyclerView) forms.findViewById(R.id.recycler_list)).getAdapter().getItemCount());
        tabs.getTabAt(4).select();
        Backend.settle(server);
        assertNotNull(((AdminInfoAdapter) pager.getAdapter()).getItem(4).getView().findViewById(R.id.send_broadcast));
    }
}
