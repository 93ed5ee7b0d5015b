/*
 * Builds the home screen of an app described by an App model inside a host FrameLayout, picking
 * one of several navigation styles from app.layout: tabs on top or bottom with a ViewPager, a side
 * drawer, a list, a grid, or a flexible RecyclerView grid, optionally topped by an auto-advancing
 * image slider. generateLayout inflates the chosen layout, hands it to the matching setNavigation*
 * method, attaches it, and returns that method's main navigation view. Every path that opens a
 * component writes its index to the shared app.selectedComponent and then calls changeMenu on an
 * AppViewActivity host. List, grid and flex taps either run the component's first CTA or push a
 * ComponentViewFragment into R.id.container on the back stack.
 */
package com.renberel.kiospasjambi.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.adapter.app.AppSliderAdapter;
import com.renberel.kiospasjambi.adapter.component.ComponentViewAdapter;
import com.renberel.kiospasjambi.adapter.component.ComponentViewDrawerAdapter;
import com.renberel.kiospasjambi.adapter.component.ComponentViewGridAdapter;
import com.renberel.kiospasjambi.adapter.component.ComponentViewListAdapter;
import com.renberel.kiospasjambi.adapter.component.ComponentViewRecyclerAdapter;
import com.renberel.kiospasjambi.fragment.component.ComponentViewFragment;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.CustomWebView;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.Component;
import com.renberel.kiospasjambi.widget.ExpandableHeightGridView;
import com.renberel.kiospasjambi.widget.tablayout.AppViewTabLayout;

import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

public class appgenerator {

    final static private String TAG = "appgenerator";

    //region generate layout
    public Object generateLayout(Context context, FrameLayout frameLayout, App app, StringRequest strReq, SwipeRefreshLayout swipeRefreshLayout) {
        View appView = null;

        Object tabLayout = null;

        PrefManager pref = new PrefManager(context);

        // The Account only carries the app's balance and currency, and is passed down so CTA
        // clicks from list, grid and flex items can use them.
        Account account = new Account();
        account.balance_total = app.balance_total;
        account.currency = app.currency;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Clearing the host first means a repeated call replaces the previous layout instead of
        // stacking a second one on top.
        frameLayout.removeAllViews();

        // Branches are tested in order: 0 and 1 are top and bottom tabs, App.LAYOUT_LEFT is the
        // drawer, 4 and 5 are list and grid, 6 and 7 add a slider above list or grid, 8 and 9 are
        // flex without and with slider, and any other value falls back to top tabs.
        if (app.layout == 0) {
            appView = inflater.inflate(R.layout.app_view_top, null);
            tabLayout = setNavigationLayout(context, appView, app, strReq, swipeRefreshLayout);
        } else if (app.layout == 1) {
            appView = inflater.inflate(R.layout.app_view_bottom, null);
            tabLayout = setNavigationLayout(context, appView, app, strReq, swipeRefreshLayout);
        } else if (app.layout == App.LAYOUT_LEFT) {
            appView = inflater.inflate(R.layout.app_view_left, null);
            tabLayout = setNavigationDrawerLayout(context, appView, app, pref, strReq, swipeRefreshLayout);
        } else if (app.layout == 4) {
            appView = inflater.inflate(R.layout.app_view_list, null);
            tabLayout = setNavigationListLayout(context, appView, app, swipeRefreshLayout, pref, strReq, account);
        } else if (app.layout == 5) {
            appView = inflater.inflate(R.layout.app_view_grid, null);
            tabLayout = setNavigationGridLayout(context, appView, app, swipeRefreshLayout, pref, strReq, account);
        } else if (app.layout == 6) {
            appView = inflater.inflate(R.layout.app_view_list_slider, null);
            // The slider is set up before the list so its layout listener is registered on the
            // same inflated view; its real sizing only happens later, once layout has run.
            setSliderLayout(context, appView, app);
            tabLayout = setNavigationListLayout(context, appView, app, swipeRefreshLayout, pref, strReq, account);
        } else if (app.layout == 7) {

            appView = inflater.inflate(R.layout.app_view_grid_slider, null);
            setSliderLayout(context, appView, app);

            ((ExpandableHeightGridView) appView.findViewById(R.id.grid_list)).setExpanded(true);
            tabLayout = setNavigationGridLayout(context, appView, app, swipeRefreshLayout, pref, strReq, account);
        } else if (app.layout == 8) {
            appView = inflater.inflate(R.layout.fragment_app_view_flex, null);
            tabLayout = setNavigationFlexLayout(context, appView, app, pref, strReq, account);
        } else if (app.layout == 9) {
            appView = inflater.inflate(R.layout.fragment_app_view_flex_slider, null);
            setSliderLayout(context, appView, app);
            tabLayout = setNavigationFlexLayout(context, appView, app, pref, strReq, account);
        } else {
            appView = inflater.inflate(R.layout.app_view_top, null);
            tabLayout = setNavigationLayout(context, appView, app, strReq, swipeRefreshLayout);
        }

        frameLayout.addView(appView);

        return tabLayout;
    }
    //endregion

    //region navigation layout
    private Object setNavigationLayout(Context context, View appView, App app, StringRequest strReq, final SwipeRefreshLayout swipeRefreshLayout) {

        final AppViewTabLayout navigationLayout = appView.findViewById(R.id.navigation_layout);
        navigationLayout.setBackgroundColor(CustomColor.getColorByPref(context));

        navigationLayout.createTabs(app);

        final ViewPager navigationPager = appView.findViewById(R.id.navigation_pager);
        navigationPager.setAdapter(new ComponentViewAdapter(context, app, app.header, strReq, swipeRefreshLayout));

        navigationPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(navigationLayout));

        navigationLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                navigationPager.setCurrentItem(tab.getPosition(), false);

                // Storing the tab index before changeMenu lets the activity rebuild its menu for
                // the component that is now showing.
                app.selectedComponent = tab.getPosition();

                setTabColor(context, navigationPager, navigationLayout, app);

                if (context instanceof AppViewActivity) {
                    ((AppViewActivity) context).changeMenu();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the current tab acts as a reload for web components.
                Component component = app.components.get(tab.getPosition());
                // Because && binds tighter than ||, this reads category 3 OR (category 5 AND
                // premium): a category 3 component reloads regardless of premium_flag, while
                // category 5 reloads only when app.premium_flag is true.
                if (component.category == 3 || component.category == 5 && app.premium_flag) {
                    if (component.webView != null) {
                        // The loading view is shown and the web view hidden before reloading, so
                        // the old page is not visible while the new one loads.
                        component.loadingLayout.setVisibility(View.VISIBLE);
                        component.webView.setVisibility(View.GONE);
                        // HTML components re-render attr1 through CustomWebView.showWebViewHTML;
                        // other web components treat attr1 as a URL and load it directly.
                        if (component.category == Component.CATEGORY_HTML) {
                            PrefManager pref = new PrefManager(context);
                            CustomWebView.showWebViewHTML(context.getString(R.string.app_view_uid), context, pref, strReq, component.attr1, component.webView);
                        } else {
                            component.webView.loadUrl(component.attr1);
                        }
                    }
                }
            }
        });

        // Selecting the first tab after the listener is attached lets onTabSelected sync the pager
        // and selectedComponent; getTabAt returns null when no tabs were created, hence the check.
        if (navigationLayout.getTabAt(0) != null) {
            navigationLayout.getTabAt(0).select();
        }

        // Colours are also applied directly here, so tabs are coloured even if selecting tab 0
        // fired no onTabSelected callback.
        setTabColor(context, navigationPager, navigationLayout, app);

        return navigationPager;
    }
    //endregion

    //region drawer layout
    private Object setNavigationDrawerLayout(final Context context, View appView, final App app, PrefManager pref,
                                          final StringRequest strReq, final SwipeRefreshLayout swipeRefreshLayout) {

        final FrameLayout frameLayout = appView.findViewById(R.id.content_frame);

        final Activity activity = (Activity) context;
        DrawerLayout mDrawerLayout = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TextView txtDrawerHeader = activity.findViewById(R.id.drawer_header_text);

        txtDrawerHeader.setText(app.name);

        // A font_type of 3 locks the drawer shut and creates no toggle, so the user cannot open it
        // and only the first visible component is shown.
        if (app.font_type == 3) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);

            // The hamburger icon is black when the layout-colour-icon preference is set and white
            // otherwise, to contrast with the toolbar colour.
            if (pref.getLayoutColorIcon()) {
                mDrawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(context, R.color.colorBlack));
            } else {
                mDrawerToggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(context, R.color.colorWhite));
            }

            // syncState is needed so the toggle icon matches the drawer's current open or closed
            // state.
            mDrawerToggle.syncState();
        }

        final DrawerLayout drawerLayout = mDrawerLayout;
        ListView drawerList = activity.findViewById(R.id.drawer_list);

        final ComponentViewDrawerAdapter drawerAdapter = new ComponentViewDrawerAdapter(context,
                R.layout.list_app_view_drawer_component, app);
        drawerList.setAdapter(drawerAdapter);

        ListView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int selected_item, long id) {
                loadComponentFromDrawer(context, drawerLayout, frameLayout, app, selected_item, strReq, swipeRefreshLayout);

                drawerAdapter.setSelectedItem(selected_item);
            }
        };

        // load first visible component
        for (int i = 0; i < app.components.size(); i++) {
            Component component = app.components.get(i);
            if (component.visibility == 1) {
                loadComponentFromDrawer(context, drawerLayout, frameLayout, app, i, strReq, swipeRefreshLayout);
                break;
            }
        }

        drawerList.setOnItemClickListener(onItemClickListener);
        // The pressed-row selector is a darker shade of the preference colour, matching the
        // selected-tab colour used elsewhere.
        drawerList.setSelector(new ColorDrawable(CustomColor.darkenColor(CustomColor.getColorByPref(context))));

        return drawerList;
    }

    /**
     * Renders a component inline in the content frame instead of pushing a fragment, so drawer
     * navigation does not add back stack entries.
     */
    private void loadComponentFromDrawer(Context context, DrawerLayout drawerLayout, FrameLayout frameLayout,
                                         App app, int selectedComponent, StringRequest strReq, SwipeRefreshLayout swipeRefreshLayout) {

        // Closing the drawer first lets the user see the newly loaded content immediately after
        // tapping an item.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        }

        frameLayout.removeAllViews();

        // An index at or past the end of components leaves the frame empty, since it was cleared
        // above and nothing is added.
        if (selectedComponent < app.components.size()) {
            app.selectedComponent = selectedComponent;

            frameLayout.addView(componentgenerator.generateView(context,
                    frameLayout,
                    app.components.get(selectedComponent),
                    app.header,
                    app,
                    strReq,
                    swipeRefreshLayout));

            if (context instanceof AppViewActivity) {
                ((AppViewActivity) context).changeMenu();
            }
        }
    }
    //endregion

    //region navigation list layout
    private Object setNavigationListLayout(final Context context, View view, final App app,
                                           final SwipeRefreshLayout swipeRefreshLayout,
                                           final PrefManager pref, final StringRequest strReq,
                                           final Account account) {
        final ListView listView = view.findViewById(R.id.drawer_list);

        // border_type 1 draws a 1-pixel divider between rows; any other value removes the
        // dividers.
        if (app.border_type == 1) {
            listView.setDividerHeight(1);
        } else {
            listView.setDividerHeight(0);
        }

        listView.setAdapter(new ComponentViewListAdapter(context,
                R.layout.list_app_view_list_component, app));

        ListView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int selected_item, long id) {
                loadComponentFromList(context, app, selected_item, pref, strReq, account);
            }
        };

        listView.setOnItemClickListener(onItemClickListener);

        listView.setBackgroundColor(CustomColor.getColorByPref(context));
        listView.setSelector(new ColorDrawable(CustomColor.darkenColor(CustomColor.getColorByPref(context))));

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // If the list has no children yet, the refresh state is left as it was.
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // pull-to-refresh only when the list is scrolled to the very top
                if (listView.getChildAt(0) != null) {
                    // Example: first visible position 0 with the first row's top at 0 enables
                    // refresh; after scrolling so that top is -40, or when position 2 is first,
                    // refresh is disabled so the pull gesture scrolls the list instead.
                    swipeRefreshLayout.setEnabled(listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0);
                }
            }
        });

        return listView;
    }

    /**
     * Opens the chosen component either by running its first call-to-action or by pushing its
     * fragment; context must be an AppCompatActivity holding R.id.container.
     */
    public void loadComponentFromList(Context context, App app, int selectedComponent, PrefManager pref,
                                      StringRequest strReq, Account account) {

        if (selectedComponent < app.components.size()) {
            app.selectedComponent = selectedComponent;

            Component component = app.components.get(selectedComponent);
            // parseInt is only reached after isInteger accepts attr2. Example: attr2 "1" with two
            // CTAs runs ctas.get(0) and opens no fragment; attr2 "0", or "1" with an empty or null
            // ctas list, opens the fragment.
            if (FunctionsGlobal.isInteger(component.attr2) && Integer.parseInt(component.attr2) == 1 && component.ctas != null && component.ctas.size() > 0 ) {

                FunctionsGlobal.CTAOnClick(context, component.ctas.get(0), pref, strReq, account);

            } else {

                // replace plus addToBackStack lets Back return to the list; the entry is named
                // after the fragment class, so every pushed component shares that name.
                ComponentViewFragment componentViewFragment = ComponentViewFragment.newInstance(app.components.get(selectedComponent), app.header, app);
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, componentViewFragment)
                        .addToBackStack(componentViewFragment.getClass().getName())
                        .commit();

            }

            // selectedComponent is updated on both paths, so the menu is refreshed even when only
            // a CTA ran.
            if (context instanceof AppViewActivity) {
                ((AppViewActivity) context).changeMenu();
            }
        }
    }

    /**
     * Same as loadComponentFromList but without the CTA check: it pushes the component fragment
     * whenever the index is in range.
     */
    public void loadComponentFromListSlider(Context context, App app, int selectedComponent) {
        if (selectedComponent < app.components.size()) {
            app.selectedComponent = selectedComponent;
            ComponentViewFragment componentViewFragment = ComponentViewFragment.newInstance(app.components.get(selectedComponent), app.header, app);
            ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, componentViewFragment)
                    .addToBackStack(componentViewFragment.getClass().getName())
                    .commit();

            if (context instanceof AppViewActivity) {
                ((AppViewActivity) context).changeMenu();
            }
        }
    }
    //endregion

    //region navigation grid layout
    private Object setNavigationGridLayout(final Context context, View view, final App app,
                                           final SwipeRefreshLayout swipeRefreshLayout,
                                           final PrefManager pref, final StringRequest strReq, final Account account) {
        final GridView gridView = view.findViewById(R.id.grid_list);

        // font_type picks the cell layout: 2 uses the fullscreen cell, 1 the cell with text, and
        // any other value the cell without text.
        gridView.setAdapter((app.font_type == 2) ?
                new ComponentViewGridAdapter(context, R.layout.list_app_view_grid_component_fullscreen, app) :
                ((app.font_type == 1) ?
                        new ComponentViewGridAdapter(context, R.layout.list_app_view_grid_component, app) :
                        new ComponentViewGridAdapter(context, R.layout.list_app_view_grid_component_no_font, app)));

        // col_num from the app model sets the grid's column count.
        gridView.setNumColumns(app.col_num);

        GridView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int selected_item, long id) {
                loadComponentFromGrid(context, app, selected_item, pref, strReq, account);
            }
        };

        gridView.setOnItemClickListener(onItemClickListener);

        gridView.setBackgroundColor(CustomColor.getColorByPref(context));
        gridView.setSelector(new ColorDrawable(CustomColor.darkenColor(CustomColor.getColorByPref(context))));

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // pull-to-refresh only when the grid is scrolled to the very top
                if (gridView.getChildAt(0) != null) {
                    // Same top-of-content check as the list: refresh is enabled only when row 0 is
                    // first and its top edge is at 0.
                    swipeRefreshLayout.setEnabled(gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0);
                }
            }
        });

        return gridView;
    }

    /**
     * Mirrors loadComponentFromList: attr2 equal to 1 with at least one CTA runs ctas.get(0),
     * otherwise the component fragment is pushed onto the back stack.
     */
    public void loadComponentFromGrid(Context context, App app, int selectedComponent, PrefManager pref,
                                      StringRequest strReq, Account account) {
        if (selectedComponent < app.components.size()) {
            app.selectedComponent = selectedComponent;

            Component component = app.components.get(selectedComponent);
            if (FunctionsGlobal.isInteger(component.attr2) && Integer.parseInt(component.attr2) == 1 && component.ctas != null && component.ctas.size() > 0 ) {

                FunctionsGlobal.CTAOnClick(context, component.ctas.get(0), pref, strReq, account);

            } else {
                ComponentViewFragment componentViewFragment = ComponentViewFragment.newInstance(app.components.get(selectedComponent), app.header, app);
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, componentViewFragment)
                        .addToBackStack(componentViewFragment.getClass().getName())
                        .commit();
            }

            if (context instanceof AppViewActivity) {
                ((AppViewActivity) context).changeMenu();
            }
        }
    }
    //endregion

    //region navigation flex layout
    private Object setNavigationFlexLayout(final Context context, View view, final App app,
                                           final PrefManager pref, final StringRequest strReq,
                                           final Account account) {
        // Flex layout: components fill a grid of col_num columns, and each item takes as many
        // columns as its own size field allows.
        final RecyclerView recyclerView = view.findViewById(R.id.recycler_list);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager grid = new GridLayoutManager(context, app.col_num);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Span is the component's size capped at col_num. Example: with col_num 3, size 1
                // takes a third of a row, size 2 two thirds, and size 5 is capped to 3, a full
                // row.
                return Math.min(app.components.get(position).size, app.col_num);
            }
        });
        recyclerView.setLayoutManager(grid);
        // The same font_type mapping as the grid chooses the cell layout; the adapter also
        // receives this generator along with the pref, request and account values.
        recyclerView.setAdapter((app.font_type == 2) ?
                new ComponentViewRecyclerAdapter(context, R.layout.list_app_view_flex_component_fullscreen, app, pref, strReq, account, this) :
                ((app.font_type == 1) ?
                        new ComponentViewRecyclerAdapter(context, R.layout.list_app_view_flex_component, app, pref, strReq, account, this) :
                        new ComponentViewRecyclerAdapter(context, R.layout.list_app_view_flex_component_no_font, app, pref, strReq, account, this)));

        recyclerView.setBackgroundColor(CustomColor.getColorByPref(context));

        return recyclerView;
    }
    //endregion

    //region tab color change
    private void setTabColor(Context context, ViewPager viewPager, AppViewTabLayout tabLayout, App app) {

        int position = viewPager.getCurrentItem();

        for (int i = 0; i < app.components.size(); i++) {
            View tabView = tabLayout.getTabAt(i).getCustomView();

            // Tabs without a custom view are left uncoloured.
            if (tabView != null) {
                if (position == i) {
                    tabView.setBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(context)));
                } else {
                    tabView.setBackgroundColor(CustomColor.getColorByPref(context));
                }
            }
        }
    }
    //endregion

    //region slider
    private void setSliderLayout(final Context context, final View view, final App app) {

        final NestedScrollView scrollView = view.findViewById(R.id.scroll_view);
        scrollView.setBackgroundColor(CustomColor.getColorByPref(context));

        final RelativeLayout sliderLayout = view.findViewById(R.id.slider_layout);
        ViewTreeObserver vto = sliderLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Passing this lets setSliderLayoutSize unregister this very listener, so sizing
                // and slider creation run once rather than on every later layout pass.
                setSliderLayoutSize(this, scrollView, sliderLayout, context);
                setSlider(context, view, app);
            }
        });
    }

    private void setSliderLayoutSize(ViewTreeObserver.OnGlobalLayoutListener layoutListener, final NestedScrollView scrollView,
                                     RelativeLayout sliderLayout, Context context) {
        int width = sliderLayout.getWidth();
        int widthRatio = context.getResources().getInteger(R.integer.app_slider_layout_width_ratio);
        int heightRatio = context.getResources().getInteger(R.integer.app_slider_layout_height_ratio);
        // Height keeps the configured aspect ratio using integer arithmetic. Example: if width is
        // 1080 with a 16:9 ratio, 1080 * 9 / 16 gives a height of 607, with the fraction dropped.
        int height = width * heightRatio / widthRatio;

        sliderLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        // Scrolling to the top is posted so it runs after the height change has been laid out,
        // keeping the slider visible at the top.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        sliderLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Creates the slider pager and its dot indicator, then auto-advances the pager on a timer that
     * follows the pager's attachment to its window.
     */
    private void setSlider(Context context, View view, App app) {
        final ViewPager sliderPager = view.findViewById(R.id.slider_pager);
        sliderPager.setAdapter(new AppSliderAdapter(context, app, this));

        CircleIndicator indicator = view.findViewById(R.id.slider_indicator);
        indicator.setViewPager(sliderPager);

        /*After setting the adapter use the timer */
        final int length = app.sliders.size();
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {
                int pos;
                // Advancing wraps around. Example: with 4 slides, item 3 moves to item 0 and item
                // 1 moves to item 2.
                if (sliderPager.getCurrentItem() == length - 1) {
                    pos = 0;
                } else {
                    pos = sliderPager.getCurrentItem() + 1;
                }
                sliderPager.setCurrentItem(pos, true);
            }
        };
        // slider_interval is in seconds; Timer.schedule rejects a period of zero or less, so it
        // must be at least 1.
        final long interval = app.slider_interval * 1000;
        // A one-element array lets the anonymous listener replace the running Timer, since a
        // captured local variable cannot be reassigned.
        final Timer[] sliderTimer = {startSliderTimer(handler, Update, interval)};

        sliderPager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // On attach the current timer is cancelled and a fresh one started, because a
                // cancelled Timer cannot be scheduled again.
                sliderTimer[0].cancel();
                sliderTimer[0] = startSliderTimer(handler, Update, interval);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                sliderTimer[0].cancel();
                // On detach the timer is stopped and any already-posted advance is removed, so the
                // detached pager is not paged.
                handler.removeCallbacks(Update);
            }
        });
    }

    /** Moves the slider every interval, each move posted to the main thread. */
    private static Timer startSliderTimer(final Handler handler, final Runnable update, long interval) {
        // Each Timer runs its task on its own background thread; the task only posts update to the
        // handler, so the pager is moved on the handler's thread, which is the main thread when
        // the handler is created there.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(update);
            }
        }, interval, interval);
        return timer;
    }
    //endregion

}
