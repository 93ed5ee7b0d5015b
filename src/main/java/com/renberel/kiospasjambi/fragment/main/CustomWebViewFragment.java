/*
 * Hosts a WebView that renders HTML passed in through the fragment arguments and routes every link
 * tap through app-specific handling. onCreateView builds the ViewHolder and, when arguments exist,
 * init configures the view through setSmartWebView, renders the HTML with
 * CustomWebView.showWebViewHTML, wires pull-to-refresh and starts the location permission prompt.
 * The WebViewClient hands each navigation to openURL, which dials, opens other apps, starts item
 * or form screens, runs CTA actions, or loads the page in this same view. For in-view loads,
 * openURL shows the loading layout and onPageFinished hides it again. The background-location
 * prompt runs across checkBackgroundLocationPermission and onRequestPermissionsResult, linked by a
 * request code.
 */
package com.renberel.kiospasjambi.fragment.main;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.form.FormViewActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.SmartWebView;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.CustomWebView;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.CTAButton;

/**
 * Fragment whose state is the HTML from its arguments plus the views held in ViewHolder; the view
 * must be created before init or onStart touch viewHolder.
 */
public class CustomWebViewFragment extends Fragment {
    /**
     * Tag for error logs when an external intent cannot be started.
     */
    private static final String TAG = "CustomWebViewFragment";
    /**
     * Separate tag used only for the debug log of URLs that fail validation in openURL.
     */
    private static final String TAG_CUSTOM_WEB_VIEW = "custom_web_view";
    private static boolean flag_loading = false;

    private String url;
    /**
     * Set from the TAG_HTML_CODE argument and rendered again unchanged on every pull-to-refresh.
     */
    private String htmlCode;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Passed as-is to showWebViewHTML and CTAOnClick so those helpers share one request slot.
     */
    private StringRequest strReq;
    private View rootView;
    /**
     * Held in a field so onStart can unregister the current listener before adding a new one.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    public CustomWebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Views are always inflated, but init runs only when arguments exist; without arguments the
     * fragment shows an empty WebView with no refresh or scroll handling.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        // The holder is stored on the root view so it can be fetched back from the view itself.
        rootView.setTag(viewHolder);
        if (this.getArguments() != null) {
            htmlCode = this.getArguments().getString(ConstantsTag.TAG_HTML_CODE);
            init();
        }
        return rootView;
    }

    /**
     * Order matters: the WebView settings and client are set before the first HTML render, so
     * links in that first page already go through openURL.
     */
    public void init() {
        prefManager = new PrefManager(this.getContext());
        // Third-party cookies are allowed for this WebView, so embedded content from other domains
        // can keep its session.
        CookieManager.getInstance().setAcceptThirdPartyCookies(viewHolder.webView, true);
        setSmartWebView(getContext(), viewHolder.webView, viewHolder.loadingLayout, "1");
        // First render of htmlCode; the refresh listener below repeats this exact call.
        CustomWebView.showWebViewHTML(getString(R.string.app_view_uid), getContext(), prefManager, strReq, htmlCode, viewHolder.webView);

        viewHolder.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CustomWebView.showWebViewHTML(
                    getString(R.string.app_view_uid),
                    getContext(),
                    prefManager,
                    strReq,
                    htmlCode,
                    viewHolder.webView
                );
                // The spinner is stopped as soon as the reload starts, not when the page finishes,
                // so the gesture only triggers the reload.
                viewHolder.swipeRefreshLayout.setRefreshing(false);
            }
        });

        // webview scroll change listener
        mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (viewHolder.webView != null) {
                    // Pull-to-refresh is enabled only when the WebView is scrolled to its top; for
                    // example at scrollY 250 a downward drag scrolls the page instead of
                    // refreshing.
                    if (viewHolder.webView.getScrollY() == 0) viewHolder.swipeRefreshLayout.setEnabled(true);
                    else viewHolder.swipeRefreshLayout.setEnabled(false);
                }
            }
        };
        // Registered on the swipe layout's tree observer; onStart, which runs after onCreateView,
        // removes this instance and registers an equivalent one.
        viewHolder.swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);

        // The boolean result is ignored here; the prompt and the follow-up request run through
        // dialog callbacks.
        checkBackgroundLocationPermission(); // Request to use background location usage after this opened
    }

    /**
     * Returns true only when the explanation dialog is shown; it returns false on Android below 10
     * (Q), when the need_background_location integer is not 1, when there is no context, or when
     * background location is already granted.
     */
    private boolean checkBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getResources().getInteger(R.integer.need_background_location) == 1 && this.getContext() != null) {
            if (ActivityCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The dialog explains the request before any system prompt is shown; the actual
                // request happens only once the dialog is dismissed.
                final AlertDialog alertDialog = new AlertDialog.Builder(this.getContext()).create();
                alertDialog.setTitle(getString(R.string.background_location_access_title));
                alertDialog.setMessage(getString(R.string.background_location_access_content));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.background_location_access_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                // The dismiss listener fires for the OK button and for any other dismissal such as
                // back or a touch outside, so each path leads to a request.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (getActivity() != null) {
                            // When neither fine nor coarse location is granted, the foreground
                            // permissions are asked first under the background-location request
                            // code, so onRequestPermissionsResult can follow up with the
                            // background request; otherwise background location is asked for
                            // directly.
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                    && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // Request permissions to use location
                                requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                }, ConstantRequests.REQUEST_PERMISSION_ACCESS_BACKGROUND_LOCATION);

                            } else {
                                // Request permissions to use background location
                                requestPermissions(new String[]{
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                }, ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY);

                            }
                        }
                    }
                });
                // True tells the caller a dialog is now showing and the permission outcome arrives
                // later.
                return true;

            }

        }
        return false;
    }

    /**
     * Second step of the permission chain, reached after the foreground request issued from the
     * first dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the background-location request code is handled; results for other codes, including
        // the direct background request, pass through to the super call alone.
        if (requestCode == ConstantRequests.REQUEST_PERMISSION_ACCESS_BACKGROUND_LOCATION && this.getContext() != null) {
            // grantResults is not read; the choice rests only on whether background location is
            // granted right now, whatever the user chose for fine or coarse.
            if (ActivityCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                final AlertDialog alertDialog = new AlertDialog.Builder(this.getContext()).create();
                alertDialog.setTitle(getString(R.string.background_location_access_title));
                alertDialog.setMessage(getString(R.string.background_location_access_content));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.background_location_access_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                // After this explanation is dismissed, background location is requested under
                // REQUEST_PERMISSION_LOCATION_ONMAPREADY, a code this method does not act on, so
                // the chain stops here.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (getActivity() != null) {
                            // Request permissions to use background location
                            requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            }, ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                        }
                    }
                });

            }
        }
    }

    /**
     * Routing order: offline shows a toast; then tel:, whatsapp: and map links go to other apps;
     * then valid URLs or the custom action protocol go to in-app screens or the WebView; anything
     * else is only logged.
     */
    private void openURL(Activity activity, final WebView webView, final RelativeLayout loadingLayout, String url) {
        if (FunctionsGlobal.isOnline(activity)) {
            if (url.startsWith("tel:")) {
                try {
                    // ACTION_DIAL opens the dialer with the number filled in and needs no call
                    // permission; a device without a dialer only logs the error.
                    activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else if (url.startsWith("whatsapp:")) {
                try {
                    // Any exception is caught here, so a missing app for the whatsapp: scheme only
                    // logs instead of crashing.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            } else if (url.startsWith("https://www.google.com/maps")) {
                Uri gmmIntentUri = Uri.parse(url);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Pinning the package makes the maps app, not a browser, handle the link.
                mapIntent.setPackage("com.google.android.apps.maps");
                activity.startActivity(mapIntent);
            } else {
                // The custom action protocol is accepted even when isValidUrl rejects it, since
                // such links are not web URLs.
                if (FunctionsGlobal.isValidUrl(url) || (url.startsWith(Constants.PATTERN_PROTOCOL_ACTION))) {
                    if (url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_LINK_VIEW) ||
                            url.startsWith(Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_LINK_VIEW)) {
                        // The item id is whatever follows the matched prefix; if the URL begins
                        // with the link-action form, that prefix is stripped, otherwise the
                        // protocol-action form is.
                        String itemId = url.substring((url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_LINK_VIEW) ?
                                (Constants.PATTERN_LINK_ACTION + Constants.PATTERN_LINK_VIEW)
                                : (Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_LINK_VIEW)
                        ).length());

                        Intent i = new Intent(activity, ItemViewActivity.class);
                        i.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, itemId);
                        i.putExtra(ConstantsExtras.EXTRA_SELECTED_LINK_VIEW_OPEN, true);
                        // Started for a result under REQUEST_ITEM_VIEW, so the host activity gets
                        // the outcome in its onActivityResult.
                        activity.startActivityForResult(i, ConstantRequests.REQUEST_ITEM_VIEW);
                    } else if (url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_COMPONENT_VIEW) ||
                            url.startsWith(Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_COMPONENT_VIEW)) {
                        String componentName = url.substring((url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_COMPONENT_VIEW) ?
                                (Constants.PATTERN_LINK_ACTION + Constants.PATTERN_COMPONENT_VIEW)
                                : (Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_COMPONENT_VIEW)
                        ).length());

                        // Switching components works only inside AppViewActivity; in any other
                        // host the link does nothing.
                        if (activity instanceof AppViewActivity) {
                            ((AppViewActivity) activity).selectComponent(componentName);
                        }

                    } else if (url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_ACTION_VIEW) ||
                            url.startsWith(Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_ACTION_VIEW)) {
                        // Only the base prefix is kept, without the action-view part; each
                        // sub-action below is compared against prefix plus its own action
                        // constant.
                        String prefix =
                                (url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_ACTION_VIEW) ?
                                        Constants.PATTERN_LINK_ACTION
                                        : Constants.PATTERN_PROTOCOL_ACTION
                                );

                        // Defaults to type 10 with a null value, so an action path matching none
                        // of the checks below acts like the admin action.
                        CTAButton button = new CTAButton();
                        button.value = null;
                        button.type = 10;

                        // Most actions need an exact match; nearme, search and basic use
                        // startsWith because they carry trailing data.
                        if (url.equals(prefix + Constants.PATTERN_ACTION_ADMIN)) {
                            button.type = 10;
                        } else if (url.equals(prefix + Constants.PATTERN_ACTION_TOPUP)) {
                            button.type = 8;
                        } else if (url.equals(prefix + Constants.PATTERN_ACTION_WITHDRAW)) {
                            button.type = 9;
                        } else if (url.startsWith(prefix + Constants.PATTERN_ACTION_NEARME)) {
                            button.type = 12;
                            // The +1 skips one separator character after the nearme part; with a
                            // 20-character base and a 25-character URL, the label is the last 4
                            // characters.
                            if (url.length() > (prefix + Constants.PATTERN_ACTION_NEARME).length() + 1) {
                                // If nothing follows the separator, the label stays unset and only
                                // the type is sent.
                                button.label = url.substring((prefix + Constants.PATTERN_ACTION_NEARME).length() + 1);
                            }
                        } else if (url.equals(prefix + Constants.PATTERN_ACTION_CART)) {
                            button.type = 13;
                        } else if (url.equals(prefix + Constants.PATTERN_ACTION_ACCOUNT)) {
                            button.type = 14;
                        } else if (url.startsWith(prefix + Constants.PATTERN_ACTION_SEARCH)) {
                            button.type = 15;
                            // Same one-character skip as nearme; the remainder then splits on
                            // slashes into value and label.
                            if (url.length() > (prefix + Constants.PATTERN_ACTION_SEARCH).length() + 1) {
                                String search = url.substring((prefix + Constants.PATTERN_ACTION_SEARCH).length() + 1);

                                if (search.length() > 0) {
                                    // For example a remainder of shoes/Footwear gives value shoes
                                    // and label Footwear; segments beyond the second are ignored.
                                    String[] values = search.split("/");
                                    if (values.length >= 1) {
                                        button.value = values[0];
                                    }
                                    if (values.length >= 2) {
                                        button.label = values[1];
                                    }
                                }
                            }
                        } else if (url.equals(prefix + Constants.PATTERN_ACTION_REGISTER_DRIVER)) {
                            button.type = 16;
                        } else if (url.equals(prefix + Constants.PATTERN_ACTION_REGISTER_PARTNER)) {
                            button.type = 17;
                        } else if (url.equals(prefix + Constants.PATTERN_ACTION_SHOPPING)) {
                            button.type = 19;
                        } else if (url.startsWith(prefix + Constants.PATTERN_ACTION_BASIC)) {
                            // Everything after the basic-action prefix, with no separator skipped,
                            // is mapped to a button type by getHTMLActionBasic.
                            button.type = FunctionsGlobal.getHTMLActionBasic(url.substring((prefix + Constants.PATTERN_ACTION_BASIC).length()));
                        }

                        // The built button is run through the shared CTA handler, the same path
                        // native CTA buttons use.
                        FunctionsGlobal.CTAOnClick(activity, button, prefManager, strReq, null);
                    } else if (url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_FORM_VIEW) ||
                            url.startsWith(Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_FORM_VIEW)) {
                        String formId = url.substring((url.startsWith(Constants.PATTERN_LINK_ACTION + Constants.PATTERN_FORM_VIEW) ?
                                (Constants.PATTERN_LINK_ACTION + Constants.PATTERN_FORM_VIEW)
                                : (Constants.PATTERN_PROTOCOL_ACTION + Constants.PATTERN_FORM_VIEW)
                        ).length());

                        Intent i = new Intent(activity, FormViewActivity.class);
                        i.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, formId);
                        // Forms start without a result request, unlike the item view above.
                        activity.startActivity(i);
                    } else {
                        // The loading layout replaces the WebView until onPageFinished swaps them
                        // back.
                        loadingLayout.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        // Matching is case-insensitive, and the custom agent string is sent only
                        // to the two listed site addresses.
                        if (url.toLowerCase().contains("https://www.pulsaku.id") || url.toLowerCase().contains("https://pulsaku.id")) {
                            webView.getSettings().setUserAgentString("customapp");
                        } else {
                            // A null user agent returns the WebView to its default, so the custom
                            // string does not carry over to other sites.
                            webView.getSettings().setUserAgentString(null);
                        }
                        webView.loadUrl(url);
                    }
                } else {
                    // Invalid URLs are only logged; the user sees no message and the page stays as
                    // it was.
                    Log.d(TAG_CUSTOM_WEB_VIEW, activity.getString(R.string.wrong_url_format));
                }
            }
        } else {
            // No scheme is checked while offline, so even tel: links only show this toast.
            Toast.makeText(activity, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * LockScreenRotate is a string flag; init passes "1", which is an integer above 0, so zoom is
     * turned off on that path.
     */
    private void setSmartWebView(Context context, final WebView webView, final RelativeLayout loadingLayout, final String LockScreenRotate) {

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);

        // Zoom stays enabled only when the flag is not an integer or is 0 or less; then the
        // SmartWebView zoom setting decides.
        if (FunctionsGlobal.isInteger(LockScreenRotate) && Integer.parseInt(LockScreenRotate) > 0)
        {
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
        }
        else
        {
            // else, apply the default
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(ASWP_ZOOM);
        }

        // if javascript enabled
        if (!ASWP_OFFLINE) webSettings.setJavaScriptEnabled(ASWP_JSCRIPT);
        // Saved form data and geolocation follow the static copies of the SmartWebView flags at
        // the bottom of this class.
        webSettings.setSaveFormData(ASWP_SFORM);

        webSettings.setGeolocationEnabled(ASWP_LOCATION);

        // Tell the WebView to enable file access
        webSettings.setAllowFileAccess(true);
        // Local files may load, but file URLs may not read other files or other origins through
        // scripts.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // Enable wide viewport support
        webSettings.setUseWideViewPort(true);
        // DOM storage lets pages use localStorage and sessionStorage.
        webSettings.setDomStorageEnabled(true);

        // fit the layout to screen
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // if download from web content is expected
        webView.setDownloadListener(new DownloadListener() {
            // Downloads go to the system DownloadManager, which runs them outside this fragment
            // and notifies the user when done.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // Only http and https URLs reach DownloadManager, which rejects other schemes;
                // data or blob downloads are silently ignored.
                if (!URLUtil.isNetworkUrl(url)) return;
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setMimeType(mimetype);
                String cookies = CookieManager.getInstance().getCookie(url);
                // The WebView's cookies and user agent are forwarded so downloads that need the
                // page's logged-in session still work.
                request.addRequestHeader("cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(context.getString(R.string.dl_downloading) );
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file name is guessed with the same inputs as the title, so the notification
                // title matches the saved file in the public Downloads folder.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));

                // Uses the context passed to setSmartWebView, not the fragment, for the service
                // and the strings.
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);

                Toast.makeText(context, context.getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
            }
        });

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null );
        // Compatibility mode lets a secure page load some insecure content instead of blocking all
        // of it.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setVerticalScrollBarEnabled(false);
        // Each navigation goes through openURL, and both overrides return true, so the WebView
        // never follows a link by itself.
        webView.setWebViewClient(new WebViewClient(){

            // Legacy shouldOverrideUrlLoading
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The view's context is cast to Activity, since openURL needs it to start
                // activities.
                openURL((Activity)view.getContext(), webView, loadingLayout, url);
                return true;
            }

            // Modern shouldOverrideUrlLoading
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // Newer WebViews call this overload; it passes the same URL string to openURL as
                // the older one.
                String url = request.getUrl().toString();
                openURL((Activity)view.getContext(), webView, loadingLayout, url);
                return true;
            }

            public void onPageFinished(WebView view, String url)
            {
                // Undoes openURL's loading state; it also runs after HTML rendered by
                // showWebViewHTML.
                loadingLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });

        // The chrome client comes from AppViewActivity only; in other hosts none is set here.
        if (context instanceof AppViewActivity) {
            webView.setWebChromeClient(((AppViewActivity) context).getWebChromeClient());
        }
    }

    /**
     * Runs on every start; the current listener is removed before a new one is added, so only one
     * scroll listener is active at a time.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mOnScrollChangedListener != null) {
            viewHolder.swipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        }
        mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (viewHolder.webView != null) {
                    if (viewHolder.webView.getScrollY() == 0) {
                        viewHolder.swipeRefreshLayout.setEnabled(true);
                    }
                    else {
                        viewHolder.swipeRefreshLayout.setEnabled(false);
                    }
                }
            }
        };
        viewHolder.swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
    }

    /**
     * Holds the three views this fragment uses, found once from the inflated root view.
     */
    public static class ViewHolder {
        public final WebView webView;
        public final RelativeLayout loadingLayout;
        public final SwipeRefreshLayout swipeRefreshLayout;

        /**
         * The activity argument is not used in the lookups.
         */
        public ViewHolder(View rootView, Activity activity) {
            // Set-up layouts
            webView = rootView.findViewById(R.id.web_view);
            loadingLayout = rootView.findViewById(R.id.loading);
            swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
        }
    }

    /**
     * Static copies of the SmartWebView flags, taken when this class is initialized;
     * setSmartWebView reads these copies.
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
}
