/*
 * Builds the on-screen view for one app component and wires its behaviour. generateView wraps the
 * result in a FrameLayout: a loaded Component is rendered at once, and an unloaded one is fetched
 * first, with the built view swapped into that same frame when the response arrives.
 * generateViewComponent picks a layout by category: text, web content, a map with a marker list, a
 * paged item list, call-to-action buttons, a PPOB fragment or custom segments. The list and CTA
 * branches hand off to setListAdapter and setCTAAdapter to choose a grid or list style. Web
 * content goes through setSmartWebView and openURL, which send special schemes and in-app action
 * links to other apps, activities or CTA handlers and load all other valid URLs back into the
 * WebView. Paged lists fetch more rows through loadList, and every call shares the static strReq,
 * prefManager and flag_loading; prefManager is assigned only in generateView, so that call has to
 * come first.
 */
package com.renberel.kiospasjambi.helper;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.form.FormViewActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.adapter.app.AppCTAGridAdapter;
import com.renberel.kiospasjambi.adapter.app.AppCTAGridInfoAdapter;
import com.renberel.kiospasjambi.adapter.app.AppCTAGridSpaceAdapter;
import com.renberel.kiospasjambi.adapter.app.AppCTAListAdapter;
import com.renberel.kiospasjambi.adapter.app.AppCTAListDetailAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListCustomAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListGridAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListGridInfoAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListGridSpaceAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListListAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListListDetailAdapter;
import com.renberel.kiospasjambi.adapter.app.AppListMapsAdapter;
import com.renberel.kiospasjambi.fragment.component.ComponentPPOBFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomWebView;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.CTAButton;
import com.renberel.kiospasjambi.model.Component;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.ColorTransparentUtils;
import com.renberel.kiospasjambi.widget.ExpandableHeightGridView;
import com.renberel.kiospasjambi.widget.SpeedyLinearLayoutManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is never instantiated; every component built through it reads and
 * writes the same static strReq, prefManager and flag_loading.
 */
public class componentgenerator {
    private static final String TAG = componentgenerator.class.getSimpleName();

    // Tag for check version
    private static final String TAG_VERSION = "version";
    /**
     * POST keys sent with the component request in viewComponentOnline, alongside the app_version
     * string resource sent under TAG_VERSION; these two carry the integer app version and app type
     * resources as text.
     */
    private static final String TAG_APP_VERSION = "app_version";
    private static final String TAG_APP_TYPE = "app_type";

    // Tag Component View
    private final static String TAG_COMPONENT = "component";
    /**
     * Used both as the POST key naming the component in loadListOnline and viewComponentOnline,
     * and as the Bundle key handed to ComponentPPOBFragment.
     */
    private final static String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    /**
     * POST key for the load version; viewComponentOnline always sends the value 1 under it.
     */
    private final static String TAG_LOAD_VERSION = "load_version";
    /**
     * Serves both as the log label and as the Volley queue tag for the component fetch.
     */
    private final static String TAG_VIEW_COMPONENT = "view_component";
    /**
     * Log tag used only by openURL when a URL neither passes isValidUrl nor starts with the
     * action-protocol prefix.
     */
    private final static String TAG_WEB_VIEW = "web_view";
    /**
     * POST key for the app's own view_uid, which is separate from the component uid sent under
     * TAG_COMPONENT_VIEW_UID.
     */
    private static final String TAG_VIEW_UID = "view_uid";

    // Tag Load List
    private final static String TAG_LOAD_LIST = "load_list";

    // Tag for currentPage and numPage
    private static final String TAG_CURRENT_PAGE = "currentPage";
    /**
     * Keys read from the lists object of a page response. TAG_CURRENT_PAGE is also the POST key
     * for the page being requested, so the page number goes out and comes back under the same
     * name.
     */
    private static final String TAG_NUM_PAGE = "numPage";
    private static final String TAG_LISTS = "lists";
    private static final String TAG_LIST = "list";
    /**
     * True while a page request is in flight or when no pages remain, and the scroll listener
     * checks it before loading. Because it is static, one flag covers every list component at
     * once.
     */
    private static boolean flag_loading;

    /**
     * Holds the request most recently assigned. generateView sets it to the caller's request, and
     * loadListOnline and viewComponentOnline replace it with their own, so adapters created later
     * receive whichever request was assigned last.
     */
    private static StringRequest strReq;
    /**
     * Assigned only in generateView. The HTML web view, the CTA title colour, openURL's action
     * buttons and both request parameter maps read it, so they depend on generateView having run
     * first.
     */
    private static PrefManager prefManager;

    /**
     * Copied from SmartWebView once, when this class is initialized. setSmartWebView reads
     * ASWP_ZOOM, ASWP_OFFLINE, ASWP_JSCRIPT, ASWP_SFORM and ASWP_LOCATION from these copies.
     */
    static boolean ASWP_JSCRIPT = SmartWebView.ASWP_JSCRIPT;
    static boolean ASWP_MULFILE = SmartWebView.ASWP_MULFILE;
    static boolean ASWP_LOCATION = SmartWebView.ASWP_LOCATION;
    static boolean ASWP_RATINGS = SmartWebView.ASWP_RATINGS;
    static boolean ASWP_PBAR = SmartWebView.ASWP_PBAR;
    static boolean ASWP_ZOOM = SmartWebView.ASWP_ZOOM;
    static boolean ASWP_SFORM = SmartWebView.ASWP_SFORM;
    static boolean ASWP_OFFLINE = SmartWebView.ASWP_OFFLINE;
    static boolean ASWP_EXTURL = SmartWebView.ASWP_EXTURL;

    /**
     * Entry point; returns a new FrameLayout holding the component's view. A loaded component is
     * rendered synchronously. An unloaded one gets an empty placeholder now and is fetched over
     * the network, after which viewComponentOnline puts the real view into this same FrameLayout.
     * A null component or a missing inflater yields only the placeholder.
     */
    public static View generateView(final Context context, final ViewGroup container, final Component component,
                                    final int lastColor, App app, StringRequest strRequest, SwipeRefreshLayout refreshLayout) {
        FrameLayout view = new FrameLayout(context);
        // Creates a new PrefManager on every call, and the static field then serves every later
        // reader for this context.
        prefManager = new PrefManager(context);
        // Keeps the caller's request so that the adapters and the HTML web view built below
        // receive it.
        strReq = strRequest;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Turns pull-to-refresh back on for every build, because the map branch switches it off
        // and the custom branch toggles it while scrolling; every other category starts with
        // refresh allowed.
        if (refreshLayout != null) {
            refreshLayout.setEnabled(true);
        }

        // if component already loaded
        View content;
        // Nothing can be inflated without an inflater, so a missing inflater falls through to the
        // empty placeholder, the same as a null component.
        if (component != null && inflater != null) {
            if (component.isLoaded) {
                // generate view component
                content = generateViewComponent(context, container, component, lastColor, app, strRequest, view, inflater, refreshLayout);

            }
            else {
                // Placeholder that stays in the frame until the fetch completes;
                // viewComponentOnline clears the frame with removeAllViews before adding the real
                // content.
                content = new View(context);
                // The returned FrameLayout is passed both as view and as the frame to fill, so the
                // asynchronous result lands in the container the caller already holds.
                viewComponent(context, container, component, lastColor, app, strRequest, view, inflater, view, refreshLayout);
            }
        }
        else {
            content = new View(context);
        }
        // If the device is offline or the fetch fails, this placeholder remains the frame's only
        // child.
        view.addView(content);

        return view;
    }

    /**
     * Inflates and fills the layout for component.category and returns it unattached. Each branch
     * reads the attr fields differently: text uses attr1 as the body; web content uses attr1 as
     * HTML or a URL and attr2 as the scale; the map uses attr1 and attr2 as latitude and
     * longitude; the list uses attr1 as the style and attr3 as the column count; the CTA uses
     * attr1 as the body, attr3 as the style and attr4 as the column count.
     */
    public static View generateViewComponent(final Context context, final ViewGroup container, final Component component,
                                             final int lastColor, App app, StringRequest strRequest, View view, LayoutInflater inflater, SwipeRefreshLayout refreshLayout) {
        // prepare
        component.webView = null;
        // Cleared first so that a component rebuilt into another category does not keep a previous
        // WebView and loading overlay; only the web branch sets them again.
        component.loadingLayout = null;

        View content;
        // text
        if (component.category == Component.CATEGORY_TEXT) {
            // create view
            content = inflater.inflate(R.layout.app_view_menu_text, container, false);

            // get the elements
            TextView title = content.findViewById(R.id.component_title);
            TextView text = content.findViewById(R.id.component_content);

            // set the elements
            title.setText(component.name);
            text.setText(component.attr1);

            // Glide loads the background asynchronously into a SimpleTarget that handles only
            // onResourceReady, so the frame keeps its layout background until the image arrives.
            if (component.background != null) {
                final NestedScrollView frame = content.findViewById(R.id.component_frame);
                // The component's background value is appended to the background base URL to form
                // the image address.
                String url = ConstantsUrl.URL_COMP_BACKGROUND + component.background;
                Glide.with(context)
                        .load(url)
                        .apply(FunctionsGlobal.defaultRequestOptions())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                frame.setBackground(resource);
                                // scaleToAlphaInt converts component.alpha into the 0 to 255 range
                                // that Drawable.setAlpha accepts, and the result is applied to the
                                // drawable just set.
                                frame.getBackground().setAlpha(FunctionsGlobal.scaleToAlphaInt(component.alpha));
                            }
                        });
            }
        }
        else if (component.category == 3 || (component.category == 5 && app.premium_flag)) {
            // create view
            content = inflater.inflate(R.layout.app_view_menu_link, container, false);

            // get the elements
            final WebView webView = content.findViewById(R.id.web_view);
            // Web content branch, entered for category 3, or for category 5 only when the app has
            // premium_flag set. A category 5 component without the flag goes on to the later
            // category checks.
            final RelativeLayout loadingLayout = content.findViewById(R.id.loading);

            // Third-party cookies are accepted on this WebView, so cookies set by other domains
            // inside the page are kept.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

            // SmartWebView
            setSmartWebView(context, webView, loadingLayout, component.attr2);

            // attr2 was passed to setSmartWebView above as the initial scale. For CATEGORY_HTML,
            // attr1 is markup rendered through CustomWebView with the app uid, the shared
            // PrefManager and the request; every other category in this branch treats attr1 as a
            // URL and routes it through openURL.
            if (component.category == Component.CATEGORY_HTML) {
                String htmlString = component.attr1;
                CustomWebView.showWebViewHTML(context.getString(R.string.app_view_uid), context, prefManager, strReq, htmlString, webView);
            }
            else {
                // open to webView
                openURL((Activity) container.getContext(), webView, loadingLayout, component.attr1);
            }

            // set webView
            component.webView = webView;
            // Stored on the component so that code holding the component can reach this WebView
            // and its loading overlay later.
            component.loadingLayout = loadingLayout;
        }
        else if (component.category == Component.CATEGORY_MAP) {
            // Map components switch off pull-to-refresh, so a downward drag on the map is not
            // taken as a refresh gesture; the next generateView call turns it back on.
            if (refreshLayout != null) {
                refreshLayout.setEnabled(false);
            }
            // create view
            content = inflater.inflate(R.layout.app_view_menu_map, container, false);

            // get the elements
            MapView mapView = content.findViewById(R.id.map_view);
            final RecyclerView list_maps = content.findViewById(R.id.list_maps);
            // The horizontal list under the map shows the same component.maps entries that become
            // markers, so marker entry i and adapter position i refer to the same place.
            final AppListMapsAdapter adapter = new AppListMapsAdapter(context, component.maps);
            list_maps.setAdapter(adapter);

            RecyclerView.LayoutManager layoutManager = new SpeedyLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            list_maps.setLayoutManager(layoutManager);

            // prepare data
            Bundle savedInstanceState = new Bundle();

            // MapView draws only when its lifecycle methods are called. It gets a new empty Bundle
            // because a generated view keeps no saved map state.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();// needed to get the map to display immediately

            // Markers, the camera and the marker click listener are all set up inside this
            // callback, which runs once the map is ready; the adapter receives the same GoogleMap
            // instance.
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    // set google map
                    adapter.setGoogleMap(googleMap);

                    // A non-empty maps list turns every entry into a marker. Otherwise a single
                    // marker comes from attr1 and attr2 when both are present, and when neither
                    // source exists the map stays at its default camera with no markers.
                    if (component.maps != null && component.maps.size() > 0) {
                        // set the marker
                        for (int i = 0; i < component.maps.size(); i++) {
                            // Each entry's lat and lng are turned into text and parsed back into
                            // doubles; for example, lat 1.5 and lng 103.5 give LatLng(1.5, 103.5).
                            double lat = Double.parseDouble(String.valueOf(component.maps.get(i).lat));
                            double lng = Double.parseDouble(String.valueOf(component.maps.get(i).lng));
                            LatLng coordinate = new LatLng(lat, lng);

                            googleMap.addMarker(new MarkerOptions().position(coordinate).title(component.maps.get(i).name));

                            // zoom to main address
                            if (component.maps.get(i).main_address == 1) {
                                // Only entries whose main_address equals 1 move the camera, at the
                                // my_component_default_zoom_map zoom. If several entries match,
                                // the last one decides the view; if none match, the camera stays
                                // at the map default.
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, context.getResources().getInteger(R.integer.my_component_default_zoom_map)));
                            }
                        }

                        // my location
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            // location not granted, keep my location disabled
                        }
                        else {
                            // My-location is enabled when either fine or coarse location
                            // permission is granted, since the condition above is true only when
                            // both are missing. No permission is requested here.
                            googleMap.setMyLocationEnabled(true);
                        }
                    }
                    else {
                        if (component.attr1 != null && component.attr2 != null) {
                            // Only in this fallback are attr1 and attr2 parsed as latitude and
                            // longitude, and the marker takes the component name as its title
                            // instead of an entry name.
                            double lat = Double.parseDouble(component.attr1);
                            double lng = Double.parseDouble(component.attr2);
                            LatLng coordinate = new LatLng(lat, lng);

                            googleMap.addMarker(new MarkerOptions().position(coordinate).title(component.name));
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, context.getResources().getInteger(R.integer.my_component_default_zoom_map)));

                            // my location
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // location not granted, keep my location disabled
                            }
                            else {
                                googleMap.setMyLocationEnabled(true);
                            }
                        }
                    }

                    // Tapping a marker centres the camera on it at zoom 13 and scrolls the list to
                    // the matching entry. Returning false also lets the map run its default marker
                    // handling.
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(final Marker marker) {
                            // set position from marker
                            LatLng coord = marker.getPosition();

                            // select position in maps
                            int index = -1;
                            // The entry is found by exact double comparison of the marker position
                            // with each entry's lat and lng. When positions repeat, the last match
                            // wins. With no match, as for the attr1/attr2 fallback marker, index
                            // stays -1 and the list does not scroll.
                            for (int i = 0; component.maps != null && i < component.maps.size(); i++) {
                                if (coord.latitude == component.maps.get(i).lat && coord.longitude == component.maps.get(i).lng) {
                                    index = i;
                                }
                            }

                            CameraPosition cameraPosition = new CameraPosition.Builder().target(coord).zoom(13).build();
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            // Rebinds every row of the list after each marker tap.
                            adapter.notifyDataSetChanged();
                            if (index >= 0) {
                                list_maps.smoothScrollToPosition(index);
                            }

                            return false;
                        }
                    });
                }
            });
        }
        // list
        else if (component.category == Component.CATEGORY_LIST) {
            // create view
            content = inflater.inflate(R.layout.app_view_menu_list, container, false);

            // get the elements
            final FrameLayout frameList = content.findViewById(R.id.frame_list);
            // reload_loading is shown while a page is being fetched, and reload_button asks for
            // the next page; setReloadButton decides which of the two is visible from currentPage
            // and numPage.
            final RelativeLayout loadingLayout = content.findViewById(R.id.reload_loading);
            final Button reloadButton = content.findViewById(R.id.reload_button);
            // Handed to the list adapters as the cart summary view.
            final RelativeLayout cartSummaryLayout = content.findViewById(R.id.cart_summary_layout);

            // set list
            if (component.Items != null && component.Items.size() > 0) {
                // setListAdapter inflates the chosen style into frameList and returns the GridView
                // or RecyclerView it bound, and later pages are rebound onto that same object in
                // setLists. With no initial Items, the list, the reload button and scroll paging
                // are all skipped.
                final Object componentList = setListAdapter(context, frameList, component, lastColor, cartSummaryLayout, app);

                reloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // A tap calls loadList directly without checking flag_loading, unlike the
                        // scroll listener below.
                        loadList(context, loadingLayout, reloadButton, component, componentList, lastColor, cartSummaryLayout, app);
                    }
                });

                // Sets the starting button state from the component's page counters before any
                // page is fetched; for example, currentPage 1 of numPage 3 shows the button.
                setReloadButton(loadingLayout, reloadButton, component);

                // Runs after setReloadButton, so flag_loading ends up false here whatever the page
                // counters are.
                flag_loading = false;

                NestedScrollView nested = content.findViewById(R.id.component_frame);
                // The end of the content is reached when scrollY equals the child's height minus
                // the viewport height. For example, a 2400 px child in an 800 px view triggers at
                // scrollY 1600. Because the test is exact equality, scroll positions in between
                // never trigger a load.
                nested.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(final NestedScrollView nested, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
                        // check if we have reached the end of the component
                        if (Math.abs(scrollY) == Math.abs(nested.getMeasuredHeight() - nested.getChildAt(0).getMeasuredHeight())) {
                            // Stops repeated scroll events at the bottom from queuing another page
                            // while one is still loading.
                            if (!flag_loading) {
                                // set loading layout
                                loadList(context, loadingLayout, reloadButton, component, componentList, lastColor, cartSummaryLayout, app);
                            }
                        }
                    }
                });
            }

            // Uses the same background handling as the text layout, applied to this layout's
            // component_frame.
            if (component.background != null) {
                final NestedScrollView frame = content.findViewById(R.id.component_frame);
                String url = ConstantsUrl.URL_COMP_BACKGROUND + component.background;
                Glide.with(context)
                        .load(url)
                        .apply(FunctionsGlobal.defaultRequestOptions())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                frame.setBackground(resource);
                                frame.getBackground().setAlpha(FunctionsGlobal.scaleToAlphaInt(component.alpha));
                            }
                        });
            }
        }
        else if (component.category == Component.CATEGORY_CTA) {
            // create view
            content = inflater.inflate(R.layout.app_view_component_cta, container, false);

            // get the elements
            ImageView icon = content.findViewById(R.id.component_icon);
            TextView title = content.findViewById(R.id.component_title);
            TextView text = content.findViewById(R.id.component_content);
            CardView textLayout = content.findViewById(R.id.component_content_layout);

            // The title colour follows the icon-colour layout preference: grey when
            // getLayoutColorIcon is true, white otherwise.
            if (prefManager.getLayoutColorIcon()) {
                title.setTextColor(ContextCompat.getColor(context, R.color.colorGrey));
            }
            else {
                title.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            }

            // load the icon
            String url = ConstantsUrl.URL_COMP_ICON + component.icon;
            // The icon URL is the icon base URL plus component.icon, and the image is cropped to a
            // circle.
            Glide.with(context)
                    .load(url)
                    .apply(FunctionsGlobal.defaultRequestOptions())
                    .circleCrop()
                    .into(icon);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // set the elements
            title.setText(component.name);
            text.setText(component.attr1);
            // The body background starts from white, is passed with 50 to ColorTransparentUtils to
            // get a colour string, and is parsed back into an int.
            text.setBackgroundColor(Color.parseColor(ColorTransparentUtils.transparentColor(ContextCompat.getColor(context, R.color.colorWhite), 50)));

            // An empty attr1 hides the whole card that wraps the body text, so no empty box is
            // shown.
            if (component.attr1.equals("")) {
                textLayout.setVisibility(View.GONE);
            }
            else {
                textLayout.setVisibility(View.VISIBLE);
            }

            if (component.background != null) {
                final NestedScrollView frame = content.findViewById(R.id.component_frame);
                String backgroundUrl = ConstantsUrl.URL_COMP_BACKGROUND + component.background;
                Glide.with(context)
                        .load(backgroundUrl)
                        .apply(FunctionsGlobal.defaultRequestOptions())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                frame.setBackground(resource);
                                frame.getBackground().setAlpha(FunctionsGlobal.scaleToAlphaInt(component.alpha));
                            }
                        });
            }

            FrameLayout frameList = content.findViewById(R.id.frame_list);
            // The CTA grid or list is built only when the component has at least one CTA;
            // setCTAAdapter takes its style from attr3.
            if (component.ctas.size() > 0) {
                setCTAAdapter(context, frameList, component, app);
            }
        }
        else if (component.category == Component.CATEGORY_PPOB) {
            // create view
            content = inflater.inflate(R.layout.app_view_component_ppob, container, false);

            // The PPOB fragment learns which component to show only from the view_uid placed in
            // this bundle.
            Bundle bundle = new Bundle();
            bundle.putString(TAG_COMPONENT_VIEW_UID, component.view_uid);

            ComponentPPOBFragment fragment = new ComponentPPOBFragment();
            // The cast requires the context to be an AppCompatActivity. commit only schedules the
            // transaction, so the arguments set just after it are already attached when the
            // fragment is created.
            FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_list, fragment)
                    .commit();

            // send the bundle to fragment
            fragment.setArguments(bundle);
        }
        // custom component
        else if (component.category == Component.CATEGORY_CUSTOM) {
            // create view
            content = inflater.inflate(R.layout.app_view_menu_custom, container, false);

            // get the elements
            RecyclerView listView = content.findViewById(R.id.list_custom);

            // A custom component is a vertical list of component.segments, each rendered by
            // AppListCustomAdapter with the shared request and app.
            AppListCustomAdapter adapter = new AppListCustomAdapter(context, component.segments, strReq, app);
            listView.setAdapter(adapter);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            listView.setLayoutManager(layoutManager);

            // When a refresh layout exists, refresh is allowed only while the first laid-out
            // child's top edge is at 0 or below the top. For example, a top of -40 px once that
            // row begins scrolling off disables refresh, and a top of 0 enables it again.
            if (refreshLayout != null) {
                listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                        int position;
                        // An empty or missing RecyclerView counts as position 0, which keeps
                        // refresh enabled.
                        if (recyclerView == null || recyclerView.getChildCount() == 0) {
                            //Return 0 if there's no views.
                            position = 0;
                        }
                        else {
                            View topView = recyclerView.getChildAt(0);
                            position = topView.getTop();
                        }
                        refreshLayout.setEnabled(position >= 0);
                    }

                    @Override
                    public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                });
            }


        }
        // unknown
        else {
            // create view
            content = inflater.inflate(R.layout.app_view_menu_text, container, false);

            // get the elements
            TextView title = content.findViewById(R.id.component_title);
            // Unknown categories reuse the text layout with the name and attr1, so the component
            // still shows its title and body.
            TextView text = content.findViewById(R.id.component_content);

            // set the elements
            title.setText(component.name);
            text.setText(component.attr1);

            if (component.background != null) {
                final NestedScrollView frame = content.findViewById(R.id.component_frame);
                String url = ConstantsUrl.URL_COMP_BACKGROUND + component.background;
                Glide.with(context)
                        .load(url)
                        .apply(FunctionsGlobal.defaultRequestOptions())
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                frame.setBackground(resource);
                                frame.getBackground().setAlpha(FunctionsGlobal.scaleToAlphaInt(component.alpha));
                            }
                        });
            }
        }
        // Returned unattached; generateView or viewComponentOnline adds it to the frame.
        return content;
    }

    /**
     * Configures a WebView for component content: zoom from scaleValue, the copied SmartWebView
     * flags, downloads through DownloadManager, and a client that sends every navigation back
     * through openURL and hides loadingLayout when a page finishes. scaleValue is the component's
     * attr2.
     */
    private static void setSmartWebView(final Context context, final WebView webView, final RelativeLayout loadingLayout, final String scaleValue) {
        // WebView Settings
        WebSettings webSettings = webView.getSettings();

        // Fit the page to the screen width
        webSettings.setLoadWithOverviewMode(true);

        // check scale
        if (FunctionsGlobal.isInteger(scaleValue) && Integer.parseInt(scaleValue) > 0) {
            // A positive integer scaleValue sets the initial scale as a percentage and turns zoom
            // off; for example, "80" sets 80. Zero, negative or non-numeric values keep the
            // default scale, with built-in zoom on and ASWP_ZOOM deciding zoom support.
            webView.setInitialScale(Integer.parseInt(scaleValue));
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
        }
        else {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(ASWP_ZOOM);
        }

        // Enable Javascript
        if (!ASWP_OFFLINE) {
            // In offline mode JavaScript keeps the WebView default, which is disabled; otherwise
            // ASWP_JSCRIPT decides.
            webSettings.setJavaScriptEnabled(ASWP_JSCRIPT);
        }

        // Allow saving Form Data
        webSettings.setSaveFormData(ASWP_SFORM);

        // Allow access to Current location
        webSettings.setGeolocationEnabled(ASWP_LOCATION);

        // Other Settings
        webSettings.setAllowFileAccess(true);
        // File URLs may be loaded, but scripts running from them cannot read other file URLs or
        // other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // Download Manager
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Each download goes to the system DownloadManager with the page's cookies and
                // user agent. The file name is guessed from the URL, the Content-Disposition and
                // the MIME type, the file is saved in the public Downloads directory, and a
                // notification shows on completion.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(context.getString(R.string.dl_downloading));
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(context, context.getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
            }
        });

        // Advanced WebView Settings
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Compatibility mode lets an https page load some http resources instead of blocking all
        // mixed content.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setVerticalScrollBarEnabled(false);

        // Every link the page follows goes through openURL, and returning true stops the WebView
        // from loading it on its own. openURL then either hands the URL to another app or activity
        // or loads it back into this same WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openURL((Activity) view.getContext(), webView, loadingLayout, url);
                return true;
            }

            // The WebResourceRequest variant used on newer platform versions; it routes URLs
            // exactly like the String variant above.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                openURL((Activity) view.getContext(), webView, loadingLayout, url);
                return true;
            }

            // Reverses the loading state that openURL sets before loadUrl, showing the WebView
            // again and hiding the overlay once the page finishes.
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });


        // use the activity's chrome client
        if (context instanceof AppViewActivity) {
            // Only an AppViewActivity host supplies a chrome client; in any other host the WebView
            // gets no custom chrome client.
            webView.setWebChromeClient(((AppViewActivity) context).getWebChromeClient());
        }

        // with a fixed scale, enable pinch zoom shortly afterwards without the zoom buttons
        if (FunctionsGlobal.isInteger(scaleValue) && Integer.parseInt(scaleValue) > 0) {
            // When a fixed initial scale was applied, built-in zoom is turned back on 500 ms
            // later, with its on-screen buttons hidden.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebSettings settings = webView.getSettings();
                    settings.setBuiltInZoomControls(true);
                    settings.setDisplayZoomControls(false);
                }
            }, 500);
        }
    }


    /**
     * Fetches the next page only when online. Offline, it shows a toast and leaves the reload
     * button and flag_loading unchanged.
     */
    private static void loadList(final Context context, final RelativeLayout loadingLayout, final Button reloadButton,
                                 final Component component, final Object componentList, final int lastColor, final RelativeLayout cartSummaryLayout, App app) {
        if (FunctionsGlobal.isOnline((Activity) context)) {
            loadListOnline(context, loadingLayout, reloadButton, component, componentList, lastColor, cartSummaryLayout, app);
        }
        else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the loading overlay and sets flag_loading, then posts the language, the component uid
     * and the current page number. On success the rows are parsed into component.Items, the list
     * is rebound and the page counters are updated. A success, an error flag, bad JSON and a
     * network error each end in setReloadButton, so the overlay is always replaced.
     */
    private static void loadListOnline(final Context context, final RelativeLayout loadingLayout, final Button reloadButton,
                                       final Component component, final Object componentList, final int lastColor, final RelativeLayout cartSummaryLayout, App app) {
        // set loading layout
        setLoadingLayout(loadingLayout, reloadButton);

        // Initialize the request data
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_APP_VIEW_LIST, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject responseObj = new JSONObject(response);

                    // getBoolean throws JSONException when the error key is missing, and the catch
                    // below handles it.
                    boolean error = responseObj.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        JSONObject listObj = responseObj.getJSONObject(TAG_LISTS);

                        // get items
                        setLists(context, component, listObj.getJSONArray(TAG_LIST), componentList, lastColor, cartSummaryLayout, app);

                        // set current page
                        component.currentPage = listObj.getInt(TAG_CURRENT_PAGE);
                        // The page counters are taken from the response, not incremented locally.
                        // For example, a response with currentPage 2 and numPage 3 keeps the
                        // button visible, and the next request sends currentPage=2.
                        component.numPage = listObj.getInt(TAG_NUM_PAGE);

                        // set reload button
                        setReloadButton(loadingLayout, reloadButton, component);
                    }
                    else {
                        String errorMsg = responseObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        // set reload button
                        setReloadButton(loadingLayout, reloadButton, component);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // set reload button
                    setReloadButton(loadingLayout, reloadButton, component);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                // set reload button
                setReloadButton(loadingLayout, reloadButton, component);
            }
        }) {

            // Volley calls getParams when it builds the request body, so the page sent is
            // component.currentPage as it stands at that moment.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, component.view_uid);
                params.put(TAG_CURRENT_PAGE, String.valueOf(component.currentPage));
                return params;
            }

        };
        // Queued in Volley under the TAG_LOAD_LIST tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST);
    }

    /**
     * Parses the page's JSON rows into component.Items through Item.fromJsonAppListView, then
     * binds a new adapter over component.Items. A GridView always gets AppListGridAdapter; a
     * RecyclerView gets the adapter for the style in attr1, chosen the same way setListAdapter
     * chose it.
     */
    private static void setLists(final Context context, final Component component, final JSONArray listArray, final Object componentList, final int lastColor, final RelativeLayout cartSummaryLayout, App app) {
        // Parsing json
        Item.fromJsonAppListView(component.Items, listArray);

        // Rebind the list with a new adapter
        if (componentList instanceof GridView) {
            ((GridView) componentList).setAdapter(new AppListGridAdapter(context, R.layout.list_app_list_grid, component.Items, strReq, app.premium_flag));
        }
        // Anything other than grid-info, grid-space or list-detail gets the plain list adapter. A
        // new layout manager is set on every rebind.
        if (componentList instanceof RecyclerView) {
            if (FunctionsGlobal.isInteger(component.attr1) && Integer.parseInt(component.attr1) == Component.LIST_STYLE_GRID_INFO) {
                // Grid-info columns come from attr3 with a floor of 1 and no upper limit, and
                // default to 3 when attr3 is missing or not an integer; for example, "0" gives 1
                // and "5" gives 5.
                int numColumn = 1;
                if (component.attr3 != null && FunctionsGlobal.isInteger(component.attr3)) {
                    numColumn = Integer.parseInt(component.attr3);
                    if (numColumn < 1) {
                        numColumn = 1;
                    }
                }
                else {
                    numColumn = 3;
                }

                // set list information
               AppListGridInfoAdapter adapter = new AppListGridInfoAdapter(context, component.Items, strReq, app.premium_flag, numColumn);
                RecyclerView listView = (RecyclerView) componentList;
                listView.setLayoutManager(new GridLayoutManager(context, numColumn));
                listView.setAdapter(adapter);
            }
            else if (FunctionsGlobal.isInteger(component.attr1) && Integer.parseInt(component.attr1) == Component.LIST_STYLE_GRID_SPACE) {
                // Grid-space columns are kept between 1 and 4 and default to 3; for example, "7"
                // gives 4 and "-2" gives 1.
                int numColumn = 1;
                if (component.attr3 != null && FunctionsGlobal.isInteger(component.attr3)) {
                    numColumn = Integer.parseInt(component.attr3);
                    if (numColumn < 1) {
                        numColumn = 1;
                    }
                    else {
                        numColumn = Math.min(numColumn, 4);
                    }
                }
                else {
                    numColumn = 3;
                }

                // set list information
               AppListGridSpaceAdapter adapter = new AppListGridSpaceAdapter(context, component.Items, strReq, app.premium_flag, numColumn, cartSummaryLayout);
                RecyclerView listView = (RecyclerView) componentList;
                listView.setLayoutManager(new GridLayoutManager(context, numColumn));
                listView.setAdapter(adapter);
            }
            else if (FunctionsGlobal.isInteger(component.attr1) && Integer.parseInt(component.attr1) == Component.LIST_STYLE_LIST_DETAIL) {
                // set list information
               AppListListDetailAdapter adapter = new AppListListDetailAdapter(context, component.Items, lastColor, cartSummaryLayout, strReq, app.premium_flag);
                // The list-detail and plain list adapters both receive lastColor and the cart
                // summary view, and each is laid out as a vertical list.
                RecyclerView listView = (RecyclerView) componentList;
                listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                listView.setAdapter(adapter);
            }
            else {
                // set list information
               AppListListAdapter adapter = new AppListListAdapter(context, component.Items, lastColor, cartSummaryLayout, strReq, app.premium_flag);
                RecyclerView listView = (RecyclerView) componentList;
                listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                listView.setAdapter(adapter);
            }
        }
    }


    /**
     * Enters the loading state. INVISIBLE keeps the button's space in the layout, so the overlay
     * appears without moving the views around it.
     */
    private static void setLoadingLayout(final RelativeLayout loadingLayout, final Button reloadButton) {
        reloadButton.setVisibility(View.INVISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);

        // set loading flag
        flag_loading = true;
    }

    /**
     * Leaves the loading state according to paging. While currentPage is below numPage, the button
     * shows and loading is allowed again. Otherwise both views are removed from the layout and
     * flag_loading stays true, which stops the scroll listener from asking for pages past the
     * last. For example, page 3 of 3 hides both, and page 1 of 3 shows the button.
     */
    private static void setReloadButton(final RelativeLayout loadingLayout, final Button reloadButton, final Component component) {
        // remove loading layout
        if (component.currentPage < component.numPage) {
            reloadButton.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.INVISIBLE);

            // set loading flag
            flag_loading = false;
        }
        else {
            reloadButton.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);

            // set loading flag
            flag_loading = true;
        }
    }

    /**
     * Routes a URL that comes from component content or from a page link. Offline, only a toast
     * appears. Otherwise the checks run in order: dial links, the next custom scheme, map links,
     * in-app action links with either action prefix, then any other valid URL, which is loaded
     * into the given WebView. A URL matching none of these is only logged.
     */
    private static void openURL(Activity activity, WebView webView, RelativeLayout loadingLayout, String url) {
        if (FunctionsGlobal.isOnline(activity)) {
            // Phone URI is custom, opening external app used for handling it
            if (url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call itself.
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            }
            // Handle WhatsApp URI
            else if (url.startsWith("whatsapp:")) {
                // Starting an activity fails when no installed app handles this scheme, so the
                // exception is caught and logged.
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse(url));
                    activity.startActivity(sendIntent);
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            // Open through Google Maps
            else if (url.startsWith("https://www.google.com/maps")) {
                // Map URLs skip the WebView and are sent by package name to the Google Maps app.
                Uri gmmIntentUri = Uri.parse(url);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                activity.startActivity(mapIntent);
            }
            // other HTTP requests
            else if (FunctionsGlobal.isValidUrl(url) || url.startsWith(Constants.PATTERN_PROTOCOL_ACTION)) {
                // view link
                if (url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_LINK_VIEW) ||
                        url.startsWith(Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_LINK_VIEW)) {
                    // Action links are accepted even when isValidUrl rejects them, as long as they
                    // start with PATTERN_PROTOCOL_ACTION. Each kind is matched under both
                    // prefixes, and its id is whatever follows the matched prefix; for example,
                    // with prefix P and view pattern V, the URL P+V+"42" gives linkViewId "42".
                    String linkViewId = url.substring(url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_LINK_VIEW) ?
                            (Constants.PATTERN_LINK_ACTION + Constants.PATTERN_LINK_VIEW).length() :
                            (Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_LINK_VIEW).length());
                    // open link view activity
                    Intent intent = new Intent(activity, ItemViewActivity.class);
                    // The item activity receives the id and a flag marking it as opened from a
                    // link. It is started for a result with REQUEST_ITEM_VIEW, so its result comes
                    // back to this activity under that request code.
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, linkViewId);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LINK_VIEW_OPEN, true);
                    activity.startActivityForResult(intent, ConstantRequests.REQUEST_ITEM_VIEW);
                }
                // view component
                else if (url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_COMPONENT_VIEW) ||
                        url.startsWith(Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_COMPONENT_VIEW)) {
                    // Component links switch the screen to another component by uid, but only when
                    // the host is AppViewActivity; in any other host they do nothing.
                    String componentViewId = url.substring(url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_COMPONENT_VIEW) ?
                            (Constants.PATTERN_LINK_ACTION + Constants.PATTERN_COMPONENT_VIEW).length() :
                            (Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_COMPONENT_VIEW).length());
                    // select the component
                    if (activity instanceof AppViewActivity) {
                        ((AppViewActivity) activity).selectComponent(componentViewId);
                    }
                }
                // action view
                else if (url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_ACTION_VIEW) ||
                        url.startsWith(Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_ACTION_VIEW)) {
                    // Keeps whichever prefix matched, so each action below is compared as that
                    // prefix plus the action pattern.
                    String protocolAction = (url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_ACTION_VIEW) ?
                            Constants.PATTERN_LINK_ACTION :
                            Constants.PATTERN_PROTOCOL_ACTION);
                    // new CTA button
                    CTAButton button = new CTAButton();
                    // Starts with no value and type 10, which stays when no action pattern below
                    // matches. Whatever button results is then passed to
                    // FunctionsGlobal.CTAOnClick with the shared PrefManager and request.
                    button.value = null;
                    button.type = 10;

                    // detect cta type
                    if (url.equals(protocolAction + Constants.PATTERN_ACTION_ADMIN)) {
                        // admin CTA
                        button.type = 10;
                    }
                    else if (url.equals(protocolAction + Constants.PATTERN_ACTION_TOPUP)) {
                        // topup CTA
                        button.type = 8;
                    }
                    else if (url.equals(protocolAction + Constants.PATTERN_ACTION_WITHDRAW)) {
                        // withdraw CTA
                        button.type = 9;
                    }
                    else if (url.startsWith(protocolAction + Constants.PATTERN_ACTION_NEARME)) {
                        // nearme CTA
                        button.type = 12;

                        // manual set label
                        if (url.length() > (protocolAction + Constants.PATTERN_ACTION_NEARME).length() + 1) {
                            // The text after the near-me pattern and one separator character
                            // becomes the label; for example, pattern plus "/Shops" gives the
                            // label "Shops". With nothing after the separator, the label is left
                            // unset.
                            button.label = url.substring((protocolAction + Constants.PATTERN_ACTION_NEARME).length() + 1);
                        }
                    }
                    else if (url.equals(protocolAction + Constants.PATTERN_ACTION_CART)) {
                        // cart CTA
                        button.type = 13;
                    }
                    else if (url.equals(protocolAction + Constants.PATTERN_ACTION_ACCOUNT)) {
                        // account CTA
                        button.type = 14;
                    }
                    else if (url.startsWith(protocolAction + Constants.PATTERN_ACTION_SEARCH)) {
                        // search CTA
                        button.type = 15;

                        // search value and label
                        if (url.length() > (protocolAction + Constants.PATTERN_ACTION_SEARCH).length() + 1) {
                            // The text after the search pattern and one separator is split on '/':
                            // the first piece becomes the search value and the second the label.
                            // For example, "/shoes/Shoes" gives the value "shoes" and the label
                            // "Shoes"; any further pieces are ignored.
                            String value = url.substring((protocolAction + Constants.PATTERN_ACTION_SEARCH).length() + 1);

                            if (value.length() > 0) {
                                String m_search[] = value.split("/");

                                if (m_search.length >= 1) {
                                    button.value = m_search[0];
                                }
                                if (m_search.length >= 2) {
                                    button.label = m_search[1];
                                }
                            }
                        }
                    }
                    else if (url.equals(protocolAction + Constants.PATTERN_ACTION_REGISTER_DRIVER)) {
                        // register driver CTA
                        button.type = 16;
                    }
                    else if (url.equals(protocolAction + Constants.PATTERN_ACTION_REGISTER_PARTNER)) {
                        // register partner CTA
                        button.type = 17;
                    }
                    else if (url.equals(protocolAction + Constants.PATTERN_ACTION_SHOPPING)) {
                        // shopping CTA
                        button.type = 19;
                    }
                    else if (url.startsWith(protocolAction + Constants.PATTERN_ACTION_BASIC)) {
                        // manual set cta action type
                        button.type = FunctionsGlobal.getHTMLActionBasic(url.substring((protocolAction + Constants.PATTERN_ACTION_BASIC).length()));
                    }

                    // on click CTA button
                    FunctionsGlobal.CTAOnClick(activity, button, prefManager, strReq, null);
                }
                // show form
                else if (url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_FORM_VIEW) ||
                        url.startsWith(Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_FORM_VIEW)) {
                    // Form links pass the text after the form pattern to FormViewActivity as the
                    // form id, and no result is awaited.
                    String formId = url.substring(url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_FORM_VIEW) ?
                            (Constants.PATTERN_LINK_ACTION + Constants.PATTERN_FORM_VIEW).length() :
                            (Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_FORM_VIEW).length());
                    Intent intent = new Intent(activity, FormViewActivity.class);
                    // send the form id
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, formId);

                    activity.startActivity(intent);
                }
                // Handle other URLs
                else {
                    // A null user agent puts the WebView back on its default agent string, and two
                    // specific hosts get the fixed agent "customapp" instead. The match is a
                    // substring test on the lowercased URL. Because the agent is set on every
                    // load, leaving those hosts restores the default.
                    String userAgent = null;
                    String url_lower = url.toLowerCase();
                    if (url_lower.contains("https://www.pulsaku.id") || url_lower.contains("https://pulsaku.id")) {
                        userAgent = "customapp";
                    }

                    // set loading layout
                    loadingLayout.setVisibility(View.VISIBLE);
                    // The WebView stays hidden with the overlay showing until onPageFinished in
                    // setSmartWebView swaps them back.
                    webView.setVisibility(View.GONE);

                    // set smart webview setting
                    webView.getSettings().setUserAgentString(userAgent);

                    // send request
                    webView.loadUrl(url);
                }
            }
            else {
                // Malformed URLs without the action prefix are only logged; the user sees no
                // message.
                Log.d(TAG_WEB_VIEW, activity.getString(R.string.wrong_url_format));
            }
        }
        else {
            Toast.makeText(activity, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces frameList's contents with the list layout for the style number in attr1, which is 0
     * when attr1 is not an integer, and binds component.Items to it. Returns the GridView or
     * RecyclerView so setLists can rebind later pages to it; the return type is Object because the
     * view type depends on the style.
     */
    public static Object setListAdapter(Context context, FrameLayout frameList, Component component, int lastColor, RelativeLayout cartSummaryLayout, App app) {
        frameList.removeAllViews();

        // category list
        int typeID = 0;
        if (FunctionsGlobal.isInteger(component.attr1)) {
            typeID = Integer.parseInt(component.attr1);
        }

        // Plain grid columns come straight from attr3 with no floor or cap, defaulting to 3. This
        // is the only style that returns a GridView, which setLists rebinds through its GridView
        // branch.
        if (typeID == Component.LIST_STYLE_GRID) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.app_list_style_grid, null);
            frameList.addView(content);

            // get the elements
            ExpandableHeightGridView listGrid = content.findViewById(R.id.list_grid);
            listGrid.setExpanded(true);

            // set number of item every row in grid list
            int numColumn = 3;
            if (component.attr3 != null && FunctionsGlobal.isInteger(component.attr3)) {
                numColumn = Integer.parseInt(component.attr3);
            }
            listGrid.setNumColumns(numColumn);

            // set grid adapter
            AppListGridAdapter adapter = new AppListGridAdapter(context, R.layout.list_app_list_grid, component.Items, strReq, app.premium_flag);
            listGrid.setAdapter(adapter);

            return listGrid;
        }
        else if (typeID == Component.LIST_STYLE_GRID_INFO) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.app_list_style_grid_info, null);
            frameList.addView(content);

            // get the elements
            RecyclerView listView = content.findViewById(R.id.list_grid_info);

            // Grid-info columns follow the same rule as in setLists: attr3 with a floor of 1,
            // defaulting to 3.
            int numColumn;
            if (component.attr3 != null && FunctionsGlobal.isInteger(component.attr3)) {
                numColumn = Integer.parseInt(component.attr3);
                if (numColumn < 1) {
                    numColumn = 1;
                }
            }
            else {
                numColumn = 3;
            }

            // set list information
            AppListGridInfoAdapter adapter = new AppListGridInfoAdapter(context, component.Items, strReq, app.premium_flag, numColumn);
            listView.setLayoutManager(new GridLayoutManager(context, numColumn));
            listView.setAdapter(adapter);

            return listView;
        }
        else if (typeID == Component.LIST_STYLE_GRID_SPACE) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.app_list_style_grid_space, null);
            frameList.addView(content);

            // get the elements
            RecyclerView listView = content.findViewById(R.id.list_grid_space);

            // Grid-space columns cap attr3 at 4 first and then raise anything below 1 to 1; for
            // example, "9" gives 4 and "0" gives 1.
            int numColumn;
            if (component.attr3 != null && FunctionsGlobal.isInteger(component.attr3)) {
                numColumn = Math.min(Integer.parseInt(component.attr3), 4);
                if (numColumn < 1) {
                    numColumn = 1;
                }
            }
            else {
                numColumn = 3;
            }

            // set list information
            AppListGridSpaceAdapter adapter = new AppListGridSpaceAdapter(context, component.Items, strReq, app.premium_flag, numColumn, cartSummaryLayout);
            listView.setLayoutManager(new GridLayoutManager(context, numColumn));
            listView.setAdapter(adapter);

            return listView;
        }
        else if (typeID == Component.LIST_STYLE_LIST_DETAIL) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Both list styles pass lastColor to their adapters; among the grid styles, only
            // grid-space receives the cart summary view.
            View content = inflater.inflate(R.layout.app_list_style_list_detail, null);
            frameList.addView(content);

            // get the elements
            RecyclerView listView = content.findViewById(R.id.list);

            // set list information
            AppListListDetailAdapter adapter = new AppListListDetailAdapter(context, component.Items, lastColor, cartSummaryLayout, strReq, app.premium_flag);
            listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            listView.setAdapter(adapter);

            return listView;
        }
        else {
            // Any style number not matched above, including 0 for a missing or non-numeric attr1,
            // falls back to the plain list.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.app_list_style_list, null);
            frameList.addView(content);

            // get the elements
            RecyclerView listView = content.findViewById(R.id.list);

            // set list information
            AppListListAdapter adapter = new AppListListAdapter(context, component.Items, lastColor, cartSummaryLayout, strReq, app.premium_flag);
            listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            listView.setAdapter(adapter);

            return listView;
        }
    }

    /**
     * Builds CTA buttons the same way: frameList is cleared and filled with the layout for the CTA
     * style in attr3, which is 0 when attr3 is not an integer, then bound to component.ctas, and
     * the RecyclerView is returned. The three grid styles take their column count from attr4, with
     * a floor of 1 and a default of 3; list-detail and plain list are single-column vertical
     * lists.
     */
    public static RecyclerView setCTAAdapter(Context context, FrameLayout frameList, Component component, App app) {
        frameList.removeAllViews();

        // category list
        int typeID = 0;
        if (FunctionsGlobal.isInteger(component.attr3)) {
            typeID = Integer.parseInt(component.attr3);
        }

        if (typeID == Component.CTA_STYLE_GRID) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.app_cta_grid, null);
            frameList.addView(content);

            // get the elements
            RecyclerView listGrid = content.findViewById(R.id.list_grid);

            // set number of item every row in grid list
            int numColumn = 3;
            // For example, attr4 "4" gives 4 columns, "0" or "-1" gives 1, and a missing or
            // non-numeric attr4 keeps 3.
            if (component.attr4 != null && FunctionsGlobal.isInteger(component.attr4)) {
                numColumn = Integer.parseInt(component.attr4);
                if (numColumn < 1) {
                    numColumn = 1;
                }
            }

            // set grid adapter
            AppCTAGridAdapter adapter = new AppCTAGridAdapter(context, component.ctas, numColumn, app, strReq);
            listGrid.setLayoutManager(new GridLayoutManager(context, numColumn));
            listGrid.setAdapter(adapter);

            return listGrid;
        }
        else if (typeID == Component.CTA_STYLE_GRID_INFO) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.app_cta_grid_info, null);
            frameList.addView(content);

            // get the elements
            RecyclerView listView = content.findViewById(R.id.list_grid_info);

            int numColumn = 3;
            if (component.attr4 != null && FunctionsGlobal.isInteger(component.attr4)) {
                numColumn = Integer.parseInt(component.attr4);
                if (numColumn < 1) {
                    numColumn = 1;
                }
            }

            // set list information
            AppCTAGridInfoAdapter adapter = new AppCTAGridInfoAdapter(context, component.ctas, numColumn, app, strReq);
            listView.setLayoutManager(new GridLayoutManager(context, numColumn));
            listView.setAdapter(adapter);

            return listView;
        }
        else if (typeID == Component.CTA_STYLE_GRID_SPACE) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.app_cta_grid_space, null);
            frameList.addView(content);

            // get the elements
            RecyclerView listView = content.findViewById(R.id.list_grid_space);

            int numColumn = 3;
            if (component.attr4 != null && FunctionsGlobal.isInteger(component.attr4)) {
                numColumn = Integer.parseInt(component.attr4);
                if (numColumn < 1) {
                    numColumn = 1;
                }
            }

            // set list information
            AppCTAGridSpaceAdapter adapter = new AppCTAGridSpaceAdapter(context, component.ctas, numColumn, app, strReq);
            listView.setLayoutManager(new GridLayoutManager(context, numColumn));
            listView.setAdapter(adapter);

            return listView;
        }
        else if (typeID == Component.CTA_STYLE_LIST_DETAIL) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.app_cta_list_detail, null);
            frameList.addView(content);

            // get the elements
            RecyclerView listView = content.findViewById(R.id.list_detail);

            // set list information
            AppCTAListDetailAdapter adapter = new AppCTAListDetailAdapter(context, component.ctas, app, strReq);
            listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            listView.setAdapter(adapter);

            return listView;
        }
        else {
            // The plain CTA list is the fallback for any unmatched style, and its adapter is the
            // only CTA adapter that also receives the component.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.app_cta_list, null);
            frameList.addView(content);

            // get the elements
            RecyclerView listView = content.findViewById(R.id.list);

            // set list information
            AppCTAListAdapter adapter = new AppCTAListAdapter(context, component.ctas, app, strReq, component);
            listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            listView.setAdapter(adapter);

            return listView;
        }
    }

    /**
     * Fetches the component only when online. Offline, it shows a toast and the placeholder from
     * generateView stays in the frame.
     */
    private static void viewComponent(final Context context, final ViewGroup container, final Component component,
                                      final int lastColor, App app, final StringRequest strRequest, View view, LayoutInflater inflater,
                                      FrameLayout frameLayout, SwipeRefreshLayout refreshLayout) {
        if (FunctionsGlobal.isOnline(context)) {
            viewComponentOnline(context, container, component, lastColor, app, strRequest, frameLayout, inflater, frameLayout, refreshLayout);
        }
        else {
            // no network connection
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts the language, the app and component uids, version data, the user token and the app uid
     * to URL_APP_VIEW. A success with a component object fills the Component, builds its view with
     * generateViewComponent and replaces the placeholder. A server error message is logged and
     * shown; a null component leaves the placeholder silently; bad JSON or a network error is only
     * logged.
     */
    private static void viewComponentOnline(final Context context, final ViewGroup container, final Component component,
                                            final int lastColor, App app, final StringRequest originalRequest, View view, LayoutInflater inflater,
                                            FrameLayout frameLayout, SwipeRefreshLayout refreshLayout) {
        // Initialize the request data
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_APP_VIEW, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_COMPONENT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject responseObj = new JSONObject(response);

                    boolean error = responseObj.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        if (!responseObj.isNull(TAG_COMPONENT)) {
                            JSONObject componentObj = responseObj.getJSONObject(TAG_COMPONENT);

                            // Fills the existing Component object in place, so the object the
                            // caller holds now carries the loaded data.
                            component.loadComponentFromAppView(componentObj);

                            // generate view component
                            View content = generateViewComponent(context, container, component, lastColor, app, originalRequest, frameLayout, inflater, refreshLayout);
                            // The placeholder is removed before the built view is added, leaving
                            // the built view as the frame's only child.
                            frameLayout.removeAllViews();
                            frameLayout.addView(content);
                        }
                    }
                    else {
                        String errorMsg = responseObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_COMPONENT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        // Only a server-reported error reaches the user; JSON and network failures
                        // are just logged.
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_COMPONENT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            // Volley calls this when it builds the body. The user token and language come from the
            // shared PrefManager, and the version values are read from the app's resources on each
            // call.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, app.view_uid);
                params.put(TAG_COMPONENT_VIEW_UID, component.view_uid);
                params.put(TAG_VERSION, context.getString(R.string.app_version));
                params.put(TAG_APP_VERSION, String.valueOf(context.getResources().getInteger(R.integer.app_version)));
                params.put(TAG_APP_TYPE, String.valueOf(context.getResources().getInteger(R.integer.app_type)));
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_APPUID, context.getString(R.string.app_view_uid));
                params.put(TAG_LOAD_VERSION, String.valueOf(1));
                return params;
            }

        };
        // Queued in Volley under the TAG_VIEW_COMPONENT tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_COMPONENT);
    }


}
