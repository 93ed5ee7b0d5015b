/*
 * Shows web content in a WebView and sends every URL, including the starting one, through openURL,
 * which either loads it in place or hands it to another app. init configures the view, reads the
 * starting URL from the activity's intent extra and opens it. Both shouldOverrideUrlLoading
 * overloads store the requested URL in the shared url field and call openURL, returning true so
 * the WebView never navigates on its own. A loading layout replaces the WebView while a page loads
 * and is hidden again in onPageFinished.
 */
package com.renberel.kiospasjambi.fragment.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.net.URISyntaxException;

public class WebViewFragment extends Fragment {

    private static final String TAG = WebViewFragment.class.getSimpleName();

    private ViewHolder viewHolder;
    private View rootView;
    /**
     * Shared between the WebViewClient callbacks and openURL; it is assigned just before each
     * openURL call.
     */
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.fragment_web_view, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        return rootView;
    }

    private void init(){
        WebSettings webSettings = viewHolder.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(viewHolder.webView, true);
        // Together with overview mode, the page is laid out at its declared viewport width and
        // zoomed out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        viewHolder.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String stringUrl) {
                url = stringUrl;
                openURL();
                // Returning true cancels the WebView's own navigation, leaving openURL to decide
                // whether to load in place.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                url = request.getUrl().toString();
                openURL();
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                viewHolder.loadingLayout.setVisibility(View.GONE);
                viewHolder.webView.setVisibility(View.VISIBLE);
            }

        });
        // The starting URL comes from the hosting activity's intent extra; openURL calls
        // startsWith on it, so it has to be present.
        url = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_URL);
        openURL();
    }

    private void openURL(){
        // Connectivity is checked before any branch, so even tel and close links only work while
        // online.
        if(FunctionsGlobal.isOnline(getActivity())) {
            if(url.startsWith("tel:")){
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }
            }else if(url.startsWith("whatsapp:")){
                try {
                    // Adding BROWSABLE and clearing the component, selector and flags limits the
                    // parsed intent to activities that accept browsable links; it starts only if
                    // one resolves.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(0);
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(intent);
                    }
                } catch (URISyntaxException e) {
                    Log.e(TAG, e.getMessage());
                }
            }else if(url.startsWith("https://www.google.com/maps")){
                Uri gmmIntentUri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Maps links are sent to the Maps app package instead of loading in the WebView.
                intent.setPackage("com.google.android.apps.maps");
                getContext().startActivity(intent);
            }else if(url.equals("close") || url.equals("https://close/")) {
                getActivity().finish();
            } else if (FunctionsGlobal.isValidUrl(url)) {
                // The loading layout is shown and the WebView hidden until onPageFinished swaps
                // them back.
                viewHolder.loadingLayout.setVisibility(View.VISIBLE);
                viewHolder.webView.setVisibility(View.GONE);
                viewHolder.webView.loadUrl(url);
            } else {
                // Anything that matches no branch and is not a valid URL only shows a toast.
                Toast.makeText(getContext(), R.string.wrong_url_format, Toast.LENGTH_SHORT).show();
            }
        } else{
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the WebView and the loading overlay that are swapped during page loads.
     */
    public static class ViewHolder {
        public final WebView webView;
        public final RelativeLayout loadingLayout;

        public ViewHolder(@NonNull View rootView, @NonNull Activity context) {
            webView = rootView.findViewById(R.id.web_view);
            loadingLayout = rootView.findViewById(R.id.loading);
        }
    }
}
