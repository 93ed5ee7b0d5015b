package com.renberel.kiospasjambi.helper.utility;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.SmartWebView;

/**
 * Shows HTML that the backend keeps as text (an HTML component of the app, a web item, payment
 * instructions, a payment type's details) in a WebView.
 *
 * The HTML is loaded with the backend's address as its base, so that its relative links and
 * pictures point at the backend; a fragment of HTML (or text whose line breaks the caller turned
 * into &lt;br /&gt;) is put into a page of the device's width first. Requests that the page makes
 * to the backend carry, as cookies, which app shows it, the user's language and token, and the
 * order it is about when there is one.
 */
public class CustomWebView {

    private static final String COOKIE_APPUID = ConstantsTag.TAG_APPUID;
    private static final String COOKIE_HL = ConstantsTag.TAG_HL;
    private static final String COOKIE_TOKEN = ConstantsTag.TAG_TOKEN;
    private static final String COOKIE_UNIQUE_ID = "unique_id";

    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "UTF-8";

    private CustomWebView() {
    }

    /**
     * Settings for a WebView that shows a short piece of HTML inside a screen (payment
     * instructions, a payment type's details): JavaScript and DOM storage on, the text at its
     * normal size in the width of the view, no zoom and no scroll bars of its own.
     */
    public static void setSmartWebViewCommon(Context context, WebView webView) {
        WebSettings webSettings = webView.getSettings();

        if (!SmartWebView.ASWP_OFFLINE) {
            webSettings.setJavaScriptEnabled(SmartWebView.ASWP_JSCRIPT);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setSaveFormData(SmartWebView.ASWP_SFORM);
        webSettings.setGeolocationEnabled(SmartWebView.ASWP_LOCATION);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);

        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * Shows html in webView.
     *
     * @param appUid     the app that shows the page (R.string.app_view_uid)
     * @param context    the screen
     * @param prefManager the user's settings: language and, when signed in, token
     * @param strReq     the screen's request (the page is made here, without one)
     * @param html       the HTML, or plain text with line breaks turned into &lt;br /&gt;
     * @param webView    where to show it
     */
    public static void showWebViewHTML(String appUid, Context context, PrefManager prefManager, StringRequest strReq,
                                       String html, WebView webView) {
        showWebViewHTML(appUid, context, prefManager, strReq, html, webView, null);
    }

    /**
     * Shows html in webView, for the order with the given unique id (payment instructions).
     */
    public static void showWebViewHTML(String appUid, Context context, PrefManager prefManager, StringRequest strReq,
                                       String html, WebView webView, String uniqueId) {
        if (webView == null) {
            return;
        }

        String language = prefManager != null ? prefManager.getLanguage() : null;

        setCookies(webView, appUid, prefManager, language, uniqueId);

        webView.loadDataWithBaseURL(ConstantsUrl.BASE_URL, toPage(html, language), MIME_TYPE, ENCODING, null);
    }

    // the cookies that requests from the page to the backend carry
    private static void setCookies(WebView webView, String appUid, PrefManager prefManager, String language, String uniqueId) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        String url = ConstantsUrl.BASE_URL;
        if (!TextUtils.isEmpty(appUid)) {
            cookieManager.setCookie(url, COOKIE_APPUID + "=" + appUid);
        }
        if (!TextUtils.isEmpty(language)) {
            cookieManager.setCookie(url, COOKIE_HL + "=" + language);
        }
        if (prefManager != null && prefManager.isLoggedIn() && !TextUtils.isEmpty(prefManager.getUserToken())) {
            cookieManager.setCookie(url, COOKIE_TOKEN + "=" + prefManager.getUserToken());
        }
        if (!TextUtils.isEmpty(uniqueId)) {
            cookieManager.setCookie(url, COOKIE_UNIQUE_ID + "=" + uniqueId);
        } else {
            cookieManager.setCookie(url, COOKIE_UNIQUE_ID + "=; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        }
        cookieManager.flush();
    }

    // a whole page as it is; a fragment inside a page as wide as the device
    private static String toPage(String html, String language) {
        String content = html != null ? html : "";
        if (content.toLowerCase().contains("<html")) {
            return content;
        }
        return "<!DOCTYPE html><html" + (TextUtils.isEmpty(language) ? "" : " lang=\"" + language + "\"") + ">"
                + "<head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>img{max-width:100%;height:auto;}body{word-wrap:break-word;}</style>"
                + "</head><body>" + content + "</body></html>";
    }
}
