/*
 * Shows the app held by the hosting AppViewActivity. It inflates a container, then hands the
 * container, the app and the SwipeRefreshLayout to appgenerator, which builds the navigation
 * layout and returns its navigation object. The runtime type of that object decides how a previous
 * position is restored and how selectComponent opens a component. Pull-to-refresh is allowed only
 * when no ViewPager drag is in progress (page listener) or when the current component's WebView is
 * scrolled to its top (scroll listener). The scroll listener is added in onStart and removed in
 * onStop, and init must run before the layout is generated.
 */
package com.renberel.kiospasjambi.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.appgenerator;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.widget.WebViewViewPager;

/**
 * Menampilkan kontainer yang digunakan di dalam app view.
 */
public class AppViewFragment extends Fragment {
    private static final String TAG = "AppViewFragment";

    private View rootView;
    private appgenerator appgen;
    private App app;
    private PrefManager prefManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    // Listener scroll yang dipasang di onStart dan dilepas kembali di onStop
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    /**
     * Holds what generateLayout returned: a ViewPager, ListView, GridView or RecyclerView. Every
     * type check below branches on it.
     */
    private Object navigationObject;
    // Digunakan untuk mengatur permintaan ke server
    private StringRequest strReq;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.app_view, container, false);
        FrameLayout appView = rootView.findViewById(R.id.app_view);

        // Runs after inflation because init looks up swipe_refresh inside rootView. It runs before
        // generateLayout because it fills app and swipeRefreshLayout, which the generator needs.
        init();

        // app stays null when the host is not an AppViewActivity, and then nothing is generated
        // inside the container.
        if (app != null) {
            appgen = new appgenerator();
            navigationObject = appgen.generateLayout(getContext(), appView, app, strReq, swipeRefreshLayout);

            // Jika aplikasi memiliki posisi terakhir yang dipilih seperti component
            if (app.lastPosition >= 0) {
                // A negative lastPosition means nothing was chosen before, so no restore happens.
                // For example, with a lastPosition of 2 a pager jumps to page 2.
                if (navigationObject instanceof ViewPager) {
                    ((ViewPager) navigationObject).setCurrentItem(app.lastPosition);
                }
                else if (navigationObject instanceof ListView && app.layout == 2) {
                    final ListView listView = (ListView) navigationObject;
                    // Replays a tap at the saved index so the list's own item-click handler opens
                    // the component.
                    listView.performItemClick(listView.getChildAt(app.lastPosition),
                            app.lastPosition, listView.getAdapter().getItemId(app.lastPosition));
                }
            }

            // Jika view menggunakan ViewPager, pantau pergantian halaman
            if (navigationObject instanceof ViewPager) {
                ((ViewPager) navigationObject).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                        WebView selectedComponentWebView = null;

                        // The selected page index is used directly as the index into
                        // app.components. The first component is used only when the position is -1
                        // and the list is not empty.
                        if (app != null && position != -1) {
                            // Load komponen sesuai dengan view position
                            selectedComponentWebView = app.components.get(position).webView;

                            // Jika setidaknya aplikasi memiliki daftar komponen
                        } else if (app != null && app.components.size() > 0) {
                            // Load komponen pertama dari aplikasi
                            selectedComponentWebView = app.components.get(0).webView;
                        }

                        // Selalu update nilai selectedComponentWebView sesuai dengan halaman saat
                        // pengguna mengganti halaman dari ViewPager
                        ((WebViewViewPager) navigationObject).setCurrentPageWebView(selectedComponentWebView);
                    }

                    // While a page is being dragged or is settling, the state is not idle, so
                    // refresh is turned off. This keeps a horizontal swipe from being read as a
                    // pull-down. Refresh is turned back on at SCROLL_STATE_IDLE.
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Saat pengguna melakukan gerakan scroll, nonaktifkan SwipeRefreshLayout
                        enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
                    }
                });
            }
        }

        return rootView;
    }

    /**
     * The null check lets callbacks run even before init has set the layout.
     */
    private void enableDisableSwipeRefresh(boolean enabled) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(enabled);
        }
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        if (getActivity() instanceof AppViewActivity) {
            app = ((AppViewActivity) getActivity()).getApp();
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Stops the spinner at once, because the activity's refreshApp does the actual
                // reload.
                swipeRefreshLayout.setRefreshing(false);

                if (getActivity() instanceof AppViewActivity) {
                    ((AppViewActivity) getActivity()).refreshApp();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is kept in a field so that onStop can remove this same instance.
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(
                mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {

                        WebView selectedComponentWebView = null;

                        // Unlike the page listener, this one reads app.selectedComponent to choose
                        // the WebView, and falls back to component 0.
                        if (app != null && app.selectedComponent != -1) {
                            // Load komponen sesuai dengan view position
                            selectedComponentWebView = app.components.get(app.selectedComponent).webView;

                            // Jika setidaknya aplikasi memiliki daftar komponen
                        } else if (app != null && app.components.size() > 0) {
                            // Load komponen pertama dari aplikasi
                            selectedComponentWebView = app.components.get(0).webView;
                        }

                        if (selectedComponentWebView != null) {
                            // A scrollY of 0 enables refresh. A scrollY of 120 disables it, so a
                            // downward pull scrolls the page content back instead of refreshing.
                            if (selectedComponentWebView.getScrollY() == 0) {
                                swipeRefreshLayout.setEnabled(true);
                            } else {
                                swipeRefreshLayout.setEnabled(false);
                            }
                        }
                    }
                });
    }

    /**
     * Memilih komponen pada daftar aplikasi
     * @param index index komponen
     */
    public void selectComponent(final int index) {
        // Jika komponen menggunakan ViewPager
        if (navigationObject instanceof ViewPager) {
            ((ViewPager) navigationObject).setCurrentItem(index);
        }
        // Jika komponen menggunakan ListView
        else if (navigationObject instanceof ListView) {
            // In a ListView the component opens through a simulated item click at the given index.
            final ListView listView = (ListView) navigationObject;
            listView.performItemClick(listView.getChildAt(index), index, listView.getAdapter().getItemId(index));
        }
        // Jika komponen menggunakan GridView
        else if (navigationObject instanceof GridView) {
            // For a GridView the top back-stack entry is popped before the click is replayed.
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            final GridView gridView = (GridView) navigationObject;
            gridView.performItemClick(gridView.getChildAt(index), index, gridView.getAdapter().getItemId(index));
        }
        // Jika komponen menggunakan RecyclerView
        else if (navigationObject instanceof RecyclerView) {
            // For a RecyclerView an Account is built from the app's balance_total and currency,
            // then passed to loadComponentFromGrid together with the index.
            Account account = new Account();
            account.balance_total = app.balance_total;
            account.currency = app.currency;

            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            // Load component dari grid
            appgen.loadComponentFromGrid(getContext(), app, index, prefManager, strReq, account);
        }
    }

    @Override
    public void onStop() {
        // Hilangkan onScrollChangedListener
        swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);

        // Cancels a pending request so its callback does not run after the fragment stops.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Bersihkan view dari AppViewFragment
        FrameLayout appView = rootView.findViewById(R.id.app_view);
        // Clears the generated layout from the container when the fragment's view is destroyed.
        appView.removeAllViews();

        super.onDestroyView();
    }
}
