/*
 * Shows a web link preview inside a WebView and, when the check menu item is chosen, hands the
 * previewed address back to the calling activity as its result. onCreateView builds the
 * ViewHolder, then init configures the WebView and reads the starting address from the host
 * activity's intent. The starting address and every link the page navigates to are stored in url
 * and routed through openURL. openURL passes dial, WhatsApp and Google Maps links to other apps
 * and loads any other valid address in the WebView.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.net.URISyntaxException;

public class MyComponentLinkPreviewFragment extends Fragment {

    private static final String TAG = "MyComponentLinkPreviewFragment";

    private ViewHolder viewHolder;
    /**
     * Address currently being handled; each intercepted navigation overwrites it before openURL
     * reads it.
     */
    private String url;
    /**
     * Address returned as the result. It starts as the initial address and later changes only when
     * openURL loads a valid address in-app, so links handed to other apps never replace it.
     */
    private String previewUrl;


    public static MyComponentLinkPreviewFragment newInstance() {
        return new MyComponentLinkPreviewFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_component_link_preview, container, false);
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);
        init();
        return view;

    }


    /**
     * Without this call the fragment never receives onCreateOptionsMenu, so the check item would
     * not appear.
     */
    public MyComponentLinkPreviewFragment() {
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.check, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ends the host activity with RESULT_OK and previewUrl, not url, so the result is the last
        // page shown rather than the last link tapped.
        if (item.getItemId() == R.id.check) {
            Intent i = new Intent();
            i.putExtra(Constants.RESULT_MY_COMPONENT_PREVIEW_URL, previewUrl);
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }


    private void init() {

        // Get webSettings
        WebSettings webSettings = viewHolder.webView.getSettings();
        // Set viewPort
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Enable zoom
        webSettings.setBuiltInZoomControls(true);
        // Enable and accept third party cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(viewHolder.webView, true);
        // Handle links in-app and hide loading when the page is finished
        viewHolder.webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels the WebView's own navigation, so openURL alone decides
                // whether the link loads in-app or goes to another app. This overload serves older
                // platforms.
                MyComponentLinkPreviewFragment.this.url = url;
                openURL();
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same routing as the string overload, for platforms that pass a
                // WebResourceRequest.
                MyComponentLinkPreviewFragment.this.url = request.getUrl().toString();
                openURL();
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reverses the state set in openURL just before loadUrl, so the spinner shows for
                // each page load.
                viewHolder.loadingLayout.setVisibility(View.GONE);
                viewHolder.webView.setVisibility(View.VISIBLE);
            }

        });

        // Retrieve URL to open
        url = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_PREVIEW_URL);
        // Set before openURL runs, so an initial address that openURL rejects or sends elsewhere
        // is still the result.
        previewUrl = url;
        openURL();

    }


    private void openURL() {

        // Connectivity is checked before the scheme, so even dial links show the no-connection
        // toast while offline.
        if (FunctionsGlobal.isOnline(getActivity())) {

            // Prefixes are tested in order, and only addresses matching none of them reach the
            // isValidUrl check.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else if (url.startsWith("whatsapp:")) {
                Intent intent;
                try {
                    // Adding BROWSABLE and clearing the component and selector keep the parsed
                    // link from naming a specific component. If no activity resolves, nothing
                    // happens.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(intent);
                    }
                } catch (URISyntaxException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else if (url.startsWith("https://www.google.com/maps")) {
                Uri gmmIntentUri = Uri.parse(url);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricting the package sends the link to the Google Maps app rather than a
                // chooser.
                mapIntent.setPackage("com.google.android.apps.maps");
                getContext().startActivity(mapIntent);
            } else {

                if (FunctionsGlobal.isValidUrl(url)) {

                    previewUrl = url;
                    viewHolder.toolbarText.setText(url);
                    viewHolder.loadingLayout.setVisibility(View.VISIBLE);
                    viewHolder.webView.setVisibility(View.GONE);
                    viewHolder.webView.loadUrl(url);

                } else
                    Toast.makeText(getContext(), R.string.wrong_url_format, Toast.LENGTH_SHORT).show();

            }

        } else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

    }


    public static class ViewHolder {

        public final TextView toolbarText;
        public final WebView webView;
        public final RelativeLayout loadingLayout;


        public ViewHolder(View root, Activity activity) {

            // Looked up in the activity rather than the fragment's root, because the toolbar
            // belongs to the host activity's layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            webView = root.findViewById(R.id.web_view);
            loadingLayout = root.findViewById(R.id.loading);

        }

    }


}
