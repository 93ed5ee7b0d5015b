/*
 * Shows one item in a WebView, either rendering widget HTML through CustomWebView or loading the
 * item's content as a URL, and routes every link the page follows through openURL. onCreateView
 * inflates the layout and, on first creation, takes the item from the hosting ItemViewActivity;
 * loadItem then sets the title, configures the WebView in setSmartWebView and starts the load.
 * openURL picks a target by URL prefix: the dialer, WhatsApp, Maps, another item, a form, an app
 * action, a menu result returned to the caller, or an in-place page load. The isFirst flag is true
 * until the first onCreateView finishes and is reset in onDestroy; it decides whether handling an
 * in-app link also finishes the activity.
 */
package com.renberel.kiospasjambi.fragment.item;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.form.FormViewActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.SmartWebView;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.CustomWebView;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.CTAButton;
import com.renberel.kiospasjambi.model.Item;

public class ItemViewWebFragment extends Fragment {
    private static final String TAG = "ItemViewBlogFragment";
    private static final String TAG_WEB_VIEW = "web_view";
    private static final String TAG_LIKE_ITEM = "like_item";
    private static final String TAG_FLAG_LIKE = "flag_like";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VIEW_ACCOUNT_BALANCE = "view_account_balance";
    private static final String TAG_PROFILE = "profile";

    /**
     * Static copies of SmartWebView's flags, read once when this class is initialised;
     * setSmartWebView uses them to configure the WebView.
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

    private View rootView;
    private ViewHolder viewHolder;

    /**
     * Request handle passed to CustomWebView and CTAOnClick; onStop cancels it when it is
     * non-null.
     */
    private StringRequest strReq;

    /**
     * Must be non-null before loadItem runs, because loadItem reads its title, type, style and
     * content without a check.
     */
    private Item item;

    private PrefManager prefManager;

    /**
     * True while the initial content is being routed, so openURL can tell the item's own URL apart
     * from later taps inside the page.
     */
    private Boolean isFirst = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web, container, false);
        // The toolbar title is looked up in the activity rather than in the inflated view, so the
        // fragment must already be attached.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();
        // The item is only fetched on the first view creation; if the view is recreated later, the
        // item kept from before is shown again.
        if (isFirst) {
            if (getActivity() instanceof ItemViewActivity) {
                item = ((ItemViewActivity) getActivity()).getItem();
            }
        }
        // loadItem runs before isFirst is cleared, so any openURL call made for the item's own
        // content still sees isFirst as true.
        loadItem();
        isFirst = false;

        return rootView;
    }

    private void init(){
        prefManager = new PrefManager(getContext());
    }

    private void loadItem() {
        viewHolder.toolbarText.setText(item.title);

        // Third-party cookies are enabled for this WebView before anything loads, so embedded
        // pages that set them keep their sessions.
        CookieManager.getInstance().setAcceptThirdPartyCookies(viewHolder.webView,true);
        setSmartWebView();
        // Widget items carry HTML, which CustomWebView renders. Any other item is treated as a URL
        // and goes through openURL, the same routing used for clicked links, so item content can
        // itself be a tel:, Maps or in-app action link.
        if (item.type == Item.TYPE_WIDGET) {
                CustomWebView.showWebViewHTML(getContext().getString(R.string.app_view_uid), getContext(), prefManager, strReq, item.content, viewHolder.webView);
        }else {
            openURL(item.content);
        }
    }

    @Override
    public void onStop() {
        // Cancelling the pending Volley request stops its response from being delivered after the
        // fragment has stopped.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setSmartWebView() {
        WebSettings webSettings = viewHolder.webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);

        // A positive style turns zoom off completely. A style of zero or less shows the built-in
        // zoom controls and lets ASWP_ZOOM decide whether zoom is supported.
        if (item.style > 0) {
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
        } else {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(ASWP_ZOOM);
        }

        // The JavaScript flag is only applied when offline mode is off; otherwise the WebView
        // keeps its default, with JavaScript disabled.
        if (!ASWP_OFFLINE)
            webSettings.setJavaScriptEnabled(ASWP_JSCRIPT);

        webSettings.setSaveFormData(ASWP_SFORM);
        webSettings.setGeolocationEnabled(ASWP_LOCATION);
        // File access is allowed, but the next two settings stop pages loaded from file URLs from
        // reading other files or other origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // download support
        viewHolder.webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Downloads are handed to the system DownloadManager. The page's cookies and user
            // agent are copied into the request so downloads that need a session still work. The
            // file is named by URLUtil.guessFileName and saved under the public Downloads
            // directory with a completion notification.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            String cookies = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("cookie", cookies);
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription(getString(R.string.dl_downloading));
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
            DownloadManager dManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            dManager.enqueue(request);

            Toast.makeText(getContext(), getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
        });

        viewHolder.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        viewHolder.webView.setVerticalScrollBarEnabled(false);

        // Both overloads pass the URL to openURL and return true, so the WebView never navigates
        // on its own; openURL decides whether to call loadUrl.
        viewHolder.webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openURL(url);

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                openURL(url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Undoes the hiding done in openURL's last branch: the loading layout goes away
                // and the WebView is shown once the page has finished.
                viewHolder.loadingLayout.setVisibility(View.GONE);
                viewHolder.webView.setVisibility(View.VISIBLE);
            }
        });

        // When the host is ItemViewActivity, it supplies the chrome client and is given a
        // reference to this WebView.
        if (getContext() instanceof ItemViewActivity) {
            viewHolder.webView.setWebChromeClient(((ItemViewActivity) getContext()).getWebChromeClient());
            ((ItemViewActivity) getContext()).setWebView(viewHolder.webView);
        }
    }

    private void openURL(String url) {
        // Connectivity is checked first. When offline, no branch runs, even for tel: links, and
        // only a toast is shown.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                getContext().startActivity(intent);
            } else if (url.startsWith("whatsapp:")) {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse(url));
                    getContext().startActivity(sendIntent);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            } else if (url.startsWith("https://www.google.com/maps")) {
                Uri gmmIntentUri = Uri.parse(url);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                try {
                    getContext().startActivity(mapIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else if (!FunctionsGlobal.isValidUrl(url) && !url.startsWith(Constants.PATTERN_PROTOCOL_ACTION)) {
                Log.d(TAG_WEB_VIEW, getString(R.string.wrong_url_format));
            } else if (url.startsWith(Constants.PATTERN_LINK_ACTION+Constants.PATTERN_LINK_VIEW) || url.startsWith(Constants.PATTERN_PROTOCOL_ACTION+Constants.PATTERN_LINK_VIEW)) {
                String uid;
                uid = url.startsWith(Constants.PATTERN_LINK_ACTION+Constants.PATTERN_LINK_VIEW) ? url.substring((Constants.PATTERN_LINK_ACTION+Constants.PATTERN_LINK_VIEW).length()) : url.substring((Constants.PATTERN_PROTOCOL_ACTION+Constants.PATTERN_LINK_VIEW).length());

                Intent intentItemView = new Intent(getContext(), ItemViewActivity.class);
                intentItemView.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, uid);
                intentItemView.putExtra(ConstantsExtras.EXTRA_SELECTED_LINK_VIEW_OPEN, true);
                if (getContext() != null) {
                    getContext().startActivity(intentItemView);
                }
                // Finishing only when isFirst is set replaces this screen when the item's own
                // content is such a link; a link tapped later leaves this screen on the back
                // stack.
                if (isFirst)
                    getActivity().finish();
            } else if (url.startsWith(Constants.PATTERN_LINK_ACTION+Constants.PATTERN_COMPONENT_VIEW) || url.startsWith(Constants.PATTERN_PROTOCOL_ACTION+Constants.PATTERN_COMPONENT_VIEW)) {
                String menuViewId;
                menuViewId = url.startsWith(Constants.PATTERN_LINK_ACTION+Constants.PATTERN_COMPONENT_VIEW) ? url.substring((Constants.PATTERN_LINK_ACTION+Constants.PATTERN_COMPONENT_VIEW).length()) : url.substring((Constants.PATTERN_PROTOCOL_ACTION+Constants.PATTERN_COMPONENT_VIEW).length());

                Intent intent = new Intent();
                intent.putExtra(Constants.RESULT_MENU_VIEW_UID, menuViewId);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else if (url.startsWith(Constants.PATTERN_LINK_ACTION+Constants.PATTERN_ACTION_VIEW) || url.startsWith(Constants.PATTERN_PROTOCOL_ACTION+Constants.PATTERN_ACTION_VIEW)) {
                // actionString records which prefix matched, so the exact comparisons below use
                // that same prefix. The default type of 10, also used for the admin action, covers
                // any action name not matched below.
                String actionString = url.startsWith(Constants.PATTERN_LINK_ACTION+Constants.PATTERN_ACTION_VIEW) ? Constants.PATTERN_LINK_ACTION : Constants.PATTERN_PROTOCOL_ACTION;
                CTAButton button = new CTAButton();
                button.value = null;
                button.type = 10;
                if (url.equals(actionString + Constants.PATTERN_ACTION_ADMIN)) {
                    button.type = 10;
                } else if (url.equals(actionString + Constants.PATTERN_ACTION_TOPUP)) {
                    button.type = 8;
                } else if (url.equals(actionString + Constants.PATTERN_ACTION_WITHDRAW)) {
                    button.type = 9;
                } else if (url.startsWith(actionString + Constants.PATTERN_ACTION_NEARME)) {
                    button.type = 12;
                    // For the near-me action, the text after the prefix and one separator
                    // character becomes the label; with nothing after the separator, no label is
                    // set. For example, the prefix followed by "/food" gives the label "food".
                    if (url.length() > (actionString + Constants.PATTERN_ACTION_NEARME).length() + 1) {
                        button.label = url.substring((actionString + Constants.PATTERN_ACTION_NEARME).length() + 1);
                    }
                } else if (url.equals(actionString + Constants.PATTERN_ACTION_CART)) {
                    button.type = 13;
                } else if (url.equals(actionString + Constants.PATTERN_ACTION_ACCOUNT)) {
                    button.type = 14;
                } else if (url.startsWith(actionString + Constants.PATTERN_ACTION_SEARCH)) {
                    button.type = 15;
                    // For search, the remainder is split on "/": the first part is the value and
                    // the second the label. For example, "shoes/Sepatu" gives value "shoes" and
                    // label "Sepatu", while "shoes" alone sets only the value.
                    if (url.length() > (actionString + Constants.PATTERN_ACTION_SEARCH).length() + 1) {
                        String labelValue = url.substring((actionString + Constants.PATTERN_ACTION_SEARCH).length() + 1);
                        if (labelValue.length() > 0) {
                            String[] labelValues = labelValue.split("/");
                            if (labelValues.length>=1)
                                button.value = labelValues[0];
                            if (labelValues.length>=2)
                                button.label = labelValues[1];
                        }
                    }
                } else if (url.equals(actionString + Constants.PATTERN_ACTION_REGISTER_DRIVER)) {
                    button.type = 16;
                } else if (url.equals(actionString + Constants.PATTERN_ACTION_REGISTER_PARTNER)) {
                    button.type = 17;
                } else if (url.equals(actionString + Constants.PATTERN_ACTION_SHOPPING)) {
                    button.type = 19;
                } else if (url.startsWith(actionString + Constants.PATTERN_ACTION_BASIC)) {
                    // For a basic action, the text after the basic prefix is mapped to a button
                    // type by getHTMLActionBasic.
                    button.type = FunctionsGlobal.getHTMLActionBasic(url.substring((actionString + Constants.PATTERN_ACTION_BASIC).length()));
                }
                FunctionsGlobal.CTAOnClick(getContext(), button, prefManager, strReq, null);
                if (isFirst) {
                    getActivity().finish();
                }
            } else if (url.startsWith(Constants.PATTERN_LINK_ACTION+Constants.PATTERN_FORM_VIEW) || url.startsWith(Constants.PATTERN_PROTOCOL_ACTION+Constants.PATTERN_FORM_VIEW)) {
                String formId = url.startsWith(Constants.PATTERN_LINK_ACTION+Constants.PATTERN_FORM_VIEW) ? url.substring((Constants.PATTERN_LINK_ACTION+Constants.PATTERN_FORM_VIEW).length()) : url.substring((Constants.PATTERN_PROTOCOL_ACTION+Constants.PATTERN_FORM_VIEW).length());
                Intent intent = new Intent(getContext(), FormViewActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, formId);
                // The form is started from the activity, so its result is delivered to the
                // activity's onActivityResult under REQUEST_FORM_VIEW, not to this fragment.
                getActivity().startActivityForResult(intent, ConstantRequests.REQUEST_FORM_VIEW);
            } else {
                // Any other URL loads in place. The WebView stays hidden behind the loading layout
                // until onPageFinished swaps them back.
                viewHolder.loadingLayout.setVisibility(View.VISIBLE);
                viewHolder.webView.setVisibility(View.GONE);

                String userAgent = null;
                // The host match is a substring test on the lowercased URL. Other URLs pass null,
                // which restores the default user agent, so the custom one never carries over to
                // the next load.
                if (url.toLowerCase().contains("https://www.pulsaku.id") || url.toLowerCase().contains("https://pulsaku.id")) {
                    userAgent = "customapp";
                }

                viewHolder.webView.getSettings().setUserAgentString(userAgent);
                viewHolder.webView.loadUrl(url);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resetting the flag means a later onCreateView fetches the item from the activity again
        // and treats its content as a first load.
        isFirst = true;
    }

    /**
     * Holds the toolbar title from the activity, plus the WebView and the loading layout from the
     * fragment's own view.
     */
    public static class ViewHolder {
        public final RelativeLayout loadingLayout;
        public final TextView toolbarText;
        public final WebView webView;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            webView = view.findViewById(R.id.web_view);
            loadingLayout = view.findViewById(R.id.loading);
        }
    }
}
