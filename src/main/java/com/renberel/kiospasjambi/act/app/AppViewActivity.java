/*
 * onCreate picks the app uid, sets the non-drawer layout, builds the shared WebChromeClient and
 * calls viewApp, which fetches the app with Volley and, on success, stores the admin role,
 * settings and pending orders before setApp switches the layout and showAppView replaces the
 * container's fragment. A failed load shows a message only while nothing has been loaded;
 * otherwise the old app stays. While the fragment state is saved, the app view redraw waits for
 * onPostResume, and the pending-order dialog and component selection are dropped. A page's file
 * upload is held in asw_file_path between onShowFileChooser and onActivityResult. onStop cancels
 * the request, and onRestart retries a first load it cut short.
 */
package com.renberel.kiospasjambi.act.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoFragment;
import com.renberel.kiospasjambi.fragment.app.AppViewFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.SmartWebView;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.AdminRole;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.Component;
import com.renberel.kiospasjambi.model.Notifications;
import com.renberel.kiospasjambi.widget.dialog.PendingOrderDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: loads the app's definition from the backend (the app of this build, or the app
 * of a seller when EXTRA_SELECTED_APP_VIEW_ID names one) and shows it. The app's layout decides
 * the screen: a drawer (activity_app_view_drawer) or tabs, a list, a grid or tiles
 * (activity_app_view); AppViewFragment draws the app into R.id.container with appgenerator and
 * lets the user pull it down to load it again.
 *
 * The fragments, adapters and web pages of the app reach the app, the admin's role, the
 * component selection and the shared WebChromeClient through this activity.
 */
public class AppViewActivity extends CustomActivity {

    private static final String TAG = AppViewActivity.class.getSimpleName();
    /**
     * Tag of the app request in the Volley queue and prefix of its log lines.
     */
    private static final String TAG_VIEW_APP = "view_app";
    /**
     * Keys read from the data object of the app response; each is checked with isNull before use.
     */
    private static final String TAG_ADMIN_ROLE = "admin_role";
    private static final String TAG_SETTINGS = "settings";
    private static final String TAG_PENDING_ORDERS = "pending_orders";
    /**
     * Fragment tag under which a shown pending-order dialog is found again to be replaced.
     */
    private static final String TAG_PENDING_ORDER_DIALOG = "pending_order";
    /**
     * Extras key of the Bitmap a camera app returns when no output file was given to it.
     */
    private static final String TAG_CAMERA_DATA = "data";

    /**
     * Request codes: asw_file_req for the file chooser result, file_perm for the camera permission
     * request.
     */
    private static final int asw_file_req = 23;
    private static final int file_perm = 2;

    /**
     * Upload, camera, multiple-file and location switches taken from SmartWebView when the class
     * loads; they gate the branches of the WebChromeClient.
     */
    static boolean ASWP_FUPLOAD = SmartWebView.ASWP_FUPLOAD;
    static boolean ASWP_CAMUPLOAD = SmartWebView.ASWP_CAMUPLOAD;
    static boolean ASWP_MULFILE = SmartWebView.ASWP_MULFILE;
    static boolean ASWP_LOCATION = SmartWebView.ASWP_LOCATION;
    private static final String ASWV_F_TYPE = SmartWebView.ASWV_F_TYPE;

    private PrefManager prefManager;
    /**
     * The last app request, kept so a new load or onStop can cancel it and onRestart can tell a
     * first load was cut short.
     */
    private StringRequest strReq;

    /**
     * Uid of the app to load, from the intent or from this build's resources.
     */
    private String appViewUid;
    /**
     * Null until the first successful load; the full-screen message is used only while it is null.
     */
    private App app;
    private AdminRole adminRole;
    /**
     * Pending orders of the last load, an empty list when the response had none.
     */
    private ArrayList<Notifications> pendingOrders;

    // views of the current content layout
    private int contentLayout = 0;
    /**
     * Looked up again by setContentLayout on each layout change, since a new content view replaces
     * all of these views.
     */
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private FrameLayout container;
    private SwipeRefreshLayout messageLayout;
    private TextView messageText;

    /**
     * The fragment last put in the container; never set in the admin app, where showComponent then
     * does nothing.
     */
    private AppViewFragment appViewFragment;
    // an app that arrived while the fragments' state was saved, shown on resume
    private boolean showAppPending = false;

    // web pages of the app's components
    private WebChromeClient webChromeClient;
    /**
     * Callback of the page waiting for picked files; it is answered once, with null when nothing
     * was picked, and then cleared.
     */
    private ValueCallback<Uri[]> asw_file_path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(this);

        // A seller's app when the caller names one, otherwise the app this build was made for.
        appViewUid = getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID);
        if (appViewUid == null) {
            appViewUid = getString(R.string.app_view_uid);
        }

        // The non-drawer layout first, so the message views exist for the loading indicator;
        // setApp may switch to the drawer layout later.
        setContentLayout(R.layout.activity_app_view);

        // Made before the first load so that every page created later gets this one client from
        // getWebChromeClient.
        makeWebChromeClient();

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // back from a component opened from the list or grid: the app's title again
                updateToolbarTitle();
            }
        });

        viewApp();
    }

    //region layout
    private void setContentLayout(int layoutId) {
        // The same layout is not set again, so a reload of an app with an unchanged layout keeps
        // the current views.
        if (contentLayout == layoutId) {
            return;
        }
        // contentLayout starts at 0, which no resource id equals, so the first call always sets
        // the view.
        contentLayout = layoutId;
        setContentView(layoutId);

        // Each layout has its own toolbar, so it is found, set as action bar and colored again
        // here.
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The name goes into the custom toolbar_title view instead of the action bar's own
            // title.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        CustomColor.changeBackgroundColor(this, toolbar);
        CustomColor.changeTextColorFont(this, toolbarTitle);

        container = findViewById(R.id.container);
        messageLayout = findViewById(R.id.app_view_refresh);
        messageText = findViewById(R.id.app_view_message);

        // Pulling the message layout down reloads the app, which is how the user retries after a
        // failed first load.
        messageLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshApp();
            }
        });

        // After a layout switch the new title view is empty, so the loaded app's name is put back.
        if (app != null) {
            toolbarTitle.setText(app.name);
        }
    }

    // the loading indicator, or the message of a failed load, instead of the app
    private void showMessage(String message, boolean loading) {
        // With loading true and a null message only the spinner shows; with loading false the text
        // shows without a spinner.
        container.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        messageLayout.setRefreshing(loading);
        messageText.setText(message);
    }

    private void updateToolbarTitle() {
        // Before any layout or load, for example on an early back stack change, nothing is done.
        if (toolbarTitle == null || app == null) {
            return;
        }
        String title = app.name;

        // a single component fills the screen: in the drawer, or opened from the list or grid
        if (app.selectedComponent >= 0 && app.selectedComponent < app.components.size()
                && (app.layout == App.LAYOUT_LEFT || getSupportFragmentManager().getBackStackEntryCount() > 0)) {
            // A null or empty component name keeps the app's name as the title.
            String name = app.components.get(app.selectedComponent).name;
            if (name != null && name.length() > 0) {
                title = name;
            }
        }
        toolbarTitle.setText(title);
    }
    //endregion

    //region loading the app
    private void viewApp() {
        // Offline, a loaded app stays on screen and only the pull spinner stops; with nothing
        // loaded the no-connection text replaces it, and the toast shows in both cases.
        if (FunctionsGlobal.isOnline(this)) {
            // The full-screen spinner appears only on a first load; a reload keeps the app visible
            // under the pull indicator.
            if (app == null) {
                showMessage(null, true);
            }
            viewAppOnline();
        } else {
            if (app == null) {
                showMessage(getString(R.string.no_connection_text), false);
            } else {
                messageLayout.setRefreshing(false);
            }
            Toast.makeText(this, R.string.no_connection_text, Toast.LENGTH_LONG).show();
        }
    }

    private void viewAppOnline() {
        // A load still under way is cancelled, so only the newest response reaches setApp; two
        // quick pull-downs give one redraw.
        if (strReq != null) {
            strReq.cancel();
        }

        // GET of URL_APP_APP_VIEW followed by a slash and the app uid.
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", ConstantsUrl.URL_APP_APP_VIEW, appViewUid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);
                    // getBoolean throws when success is missing, which ends in the JSONException
                    // branch as a failed load.
                    boolean success = json.getBoolean(ConstantsTag.TAG_SUCCESS);
                    if (success) {
                        if (!json.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject data = json.getJSONObject(ConstantsTag.TAG_DATA);

                            App newApp = new App(data, App.FROM_APP_VIEW);
                            // Replaced on every successful load, null when the response has no
                            // admin role.
                            adminRole = !data.isNull(TAG_ADMIN_ROLE)
                                    ? new AdminRole(data.getJSONObject(TAG_ADMIN_ROLE), AdminRole.FROM_ADMIN_ROLE)
                                    : null;
                            // the app's settings, and the admin's kinds of list, for the screens that read them
                            if (!data.isNull(TAG_SETTINGS)) {
                                prefManager.setSettings(data.getJSONObject(TAG_SETTINGS));
                            }
                            if (adminRole != null) {
                                // Reached only when adminRole was built, so this key holds an
                                // object here; it is written after the app's settings.
                                prefManager.setSettings(data.getJSONObject(TAG_ADMIN_ROLE));
                            }
                            pendingOrders = !data.isNull(TAG_PENDING_ORDERS)
                                    ? Notifications.fromJsonNotifications(data.getJSONArray(TAG_PENDING_ORDERS))
                                    : new ArrayList<Notifications>();

                            // The app is drawn before the dialog opens over it; showPendingOrders
                            // skips itself while state is saved.
                            setApp(newApp);
                            showPendingOrders();
                        } else {
                            // A success with null data counts as a failed load with the default
                            // text.
                            loadFailed(null);
                        }
                    } else {
                        // The backend's message or null; loadFailed turns null into the default
                        // text.
                        String message = !json.isNull(ConstantsTag.TAG_MESSAGE) ? json.getString(ConstantsTag.TAG_MESSAGE) : null;
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP, ConstantsTag.TAG_LOG_ERROR, message));
                        loadFailed(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadFailed(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                // the backend's own message, when it answered with one (e.g. an unknown app)
                String message = null;
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // Decoded with the platform's default charset.
                    String responseData = new String(response.data);
                    Log.i(TAG, responseData);
                    try {
                        JSONObject json = new JSONObject(responseData);
                        if (!json.isNull(ConstantsTag.TAG_MESSAGE)) {
                            message = json.getString(ConstantsTag.TAG_MESSAGE);
                        }
                    } catch (JSONException e) {
                        // not JSON: no message of the backend
                    }
                }
                loadFailed(message);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Built each time the request is sent, so the token and language of that moment
                // are used.
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // Queued under TAG_VIEW_APP; cancelling goes through the strReq reference.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP);
    }

    private void loadFailed(String message) {
        // A null or empty message falls back to the generic load-failed text.
        String text = (message != null && message.length() > 0) ? message : getString(R.string.app_view_load_failed);

        // With no app yet the text fills the screen and pulling down retries; otherwise only the
        // pull spinner stops.
        if (app == null) {
            showMessage(text, false);
        } else {
            // keep showing the app that was loaded before
            messageLayout.setRefreshing(false);
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void setApp(App newApp) {
        // after a reload, stay on the component the user was on
        if (app != null && app.selectedComponent >= 0 && app.selectedComponent < newApp.components.size()) {
            newApp.lastPosition = app.selectedComponent;
        }
        app = newApp;

        // The drawer layout only for LAYOUT_LEFT; setContentLayout skips the switch when the
        // layout is unchanged.
        setContentLayout(app.layout == App.LAYOUT_LEFT ? R.layout.activity_app_view_drawer : R.layout.activity_app_view);

        // Reset after the possible switch, so these are the views of the layout now shown.
        messageLayout.setRefreshing(false);
        messageLayout.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
        toolbarTitle.setText(app.name);

        showAppView();
    }

    // (re)draws the app: a new AppViewFragment in the container, over nothing else
    private void showAppView() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Fragment transactions are not allowed once state is saved; onPostResume runs this again.
        if (fragmentManager.isStateSaved()) {
            showAppPending = true;
            return;
        }
        showAppPending = false;

        // Pops every pushed component so the new app is not drawn under an old one.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        if (getResources().getInteger(R.integer.app_type) == 3) {
            // the admin app: the admin's tabs, as the admin's role allows, in place of the components
            AdminInfoFragment adminInfoFragment = new AdminInfoFragment();
            // commitNow adds the fragment at once, so loadAdmin is called on an added fragment;
            // appViewFragment and the title are left untouched.
            fragmentManager.beginTransaction().replace(R.id.container, adminInfoFragment).commitNow();
            adminInfoFragment.loadAdmin();
            return;
        }

        // A new fragment each time, so the app is drawn from scratch; the commit runs later, after
        // the title below is set.
        appViewFragment = new AppViewFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.container, appViewFragment)
                .commit();

        updateToolbarTitle();
    }

    private void showPendingOrders() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // No orders, a signed-out user or saved state: no dialog, and it is not retried later.
        if (pendingOrders == null || pendingOrders.size() == 0 || !prefManager.isLoggedIn()
                || fragmentManager.isStateSaved()) {
            return;
        }

        // A dialog from an earlier load is dismissed, so only one is open, listing the latest
        // orders.
        PendingOrderDialog shown = (PendingOrderDialog) fragmentManager.findFragmentByTag(TAG_PENDING_ORDER_DIALOG);
        if (shown != null) {
            shown.dismiss();
        }

        PendingOrderDialog dialog = new PendingOrderDialog();
        dialog.init(pendingOrders);
        dialog.show(fragmentManager, TAG_PENDING_ORDER_DIALOG);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Finishes a redraw that setApp could not do while the state was saved.
        if (showAppPending && app != null) {
            showAppView();
        }
    }
    //endregion

    //region used by the app's fragments, adapters and pages
    public App getApp() {
        // Null until the first successful load; callers check for it.
        return app;
    }

    /**
     * Null before the first load and when the response had no admin role.
     */
    public AdminRole getAdminRole() {
        return adminRole;
    }

    /**
     * Loads the app from the backend again and redraws it (pull-to-refresh, after signing in,
     * after an order changed).
     */
    public void refreshApp() {
        viewApp();
    }

    /**
     * The selected component changed: the toolbar follows it.
     */
    public void changeMenu() {
        updateToolbarTitle();
    }

    /**
     * Shows the component with the given view uid (or, failing that, name), as a tap on its tab,
     * drawer entry, list row or tile would.
     */
    public void selectComponent(String componentViewUid) {
        // A null app or uid is ignored, for example a link arriving before the first load.
        if (app == null || componentViewUid == null) {
            return;
        }

        // Looked up by view_uid first, then by name; the first match wins, so with duplicate names
        // the earliest component is chosen.
        int index = -1;
        for (int i = 0; i < app.components.size(); i++) {
            if (componentViewUid.equals(app.components.get(i).view_uid)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            for (int i = 0; i < app.components.size(); i++) {
                if (componentViewUid.equals(app.components.get(i).name)) {
                    index = i;
                    break;
                }
            }
        }
        // An unknown uid or name is only logged; the screen does not change.
        if (index < 0) {
            Log.e(TAG, String.format("[%s] no component %s", TAG_VIEW_APP, componentViewUid));
            return;
        }

        // after the fragment transaction under way, if any (a link of a component being drawn
        // may name another component)
        final int selected = index;
        // Posted to the main looper, so it runs after the message under way, for example after a
        // pending commit of the app view fragment.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showComponent(selected);
            }
        });
    }

    private void showComponent(int index) {
        // back to the app's own screen first, when a component was opened over it
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With state saved the selection is dropped, not kept for later as showAppView does.
        if (fragmentManager.isStateSaved()) {
            return;
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // Only when the app view fragment has its view; in the admin app or before its commit has
        // run, nothing is selected.
        if (appViewFragment != null && appViewFragment.getView() != null) {
            appViewFragment.selectComponent(index);
        }
    }

    /**
     * The one client made in onCreate, shared by every page so uploads and permission prompts come
     * back to this activity.
     */
    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }
    //endregion

    //region web pages
    private void makeWebChromeClient() {
        webChromeClient = new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> f_path, FileChooserParams fileChooserParams) {
                // false tells the WebView this client will not answer the callback.
                if (!ASWP_FUPLOAD) {
                    return false;
                }
                // A callback left from an earlier chooser gets null first, so that page is not
                // left waiting.
                if (asw_file_path != null) {
                    asw_file_path.onReceiveValue(null);
                }
                asw_file_path = f_path;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(ASWV_F_TYPE);
                // Multiple selection only when both the switch and the page's input allow it.
                if (ASWP_MULFILE && fileChooserParams != null
                        && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }

                // Empty by default, so the chooser then offers only the content pickers.
                Intent[] intentArray = new Intent[0];
                // 3 is the camera case of check_permission.
                if (ASWP_CAMUPLOAD && check_permission(3)) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    }
                } else if (ASWP_CAMUPLOAD) {
                    // the camera is offered from the next upload on, once allowed
                    ActivityCompat.requestPermissions(AppViewActivity.this, new String[]{Manifest.permission.CAMERA}, file_perm);
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.fl_chooser));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                try {
                    startActivityForResult(chooserIntent, asw_file_req);
                } catch (ActivityNotFoundException e) {
                    // No app can handle the chooser: the page gets null at once and false is
                    // returned.
                    asw_file_path.onReceiveValue(null);
                    asw_file_path = null;
                    return false;
                }
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Location permission is asked for when missing, while the origin is answered at
                // once with ASWP_LOCATION and not retained, so the page asks again next time.
                if (ASWP_LOCATION && !check_permission(1)) {
                    ActivityCompat.requestPermissions(AppViewActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            ConstantRequests.REQUEST_PERMISSION_WEBVIEW);
                }
                callback.invoke(origin, ASWP_LOCATION, false);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // the user decides, seeing the page's origin and what it asks for
                new AlertDialog.Builder(AppViewActivity.this)
                        .setMessage(request.getOrigin() + "\n" + TextUtils.join("\n", request.getResources()))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.grant(request.getResources());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.deny();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a tap outside also denies, so every request gets one
                                // answer.
                                request.deny();
                            }
                        })
                        .show();
            }
        };
    }

    /**
     * 1 checks fine location and 3 the camera; any other value gives false.
     */
    private boolean check_permission(int permission) {
        switch (permission) {
            case 1:
                return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            case 3:
                return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            default:
                return false;
        }
    }

    // the files picked for a page's file input, or the photo just taken
    private Uri[] fileChooserResults(int resultCode, Intent intent) {
        // A cancelled chooser or a missing intent gives null, telling the page nothing was picked.
        if (resultCode != RESULT_OK || intent == null) {
            return null;
        }

        // Several files come as ClipData: three picked files give a Uri array of length 3.
        ClipData clipData = intent.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
            Uri[] results = new Uri[clipData.getItemCount()];
            for (int i = 0; i < clipData.getItemCount(); i++) {
                results[i] = clipData.getItemAt(i).getUri();
            }
            return results;
        }

        // A single pick comes as the intent's data.
        String dataString = intent.getDataString();
        if (dataString != null) {
            return new Uri[]{Uri.parse(dataString)};
        }

        // the camera gives its picture back as a Bitmap: kept as a file for the page
        if (intent.getExtras() != null && intent.getExtras().get(TAG_CAMERA_DATA) instanceof Bitmap) {
            Bitmap photo = (Bitmap) intent.getExtras().get(TAG_CAMERA_DATA);
            // Named after the current time in milliseconds, in the app's cache directory.
            File file = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream output = new FileOutputStream(file)) {
                // JPEG at quality 100; a write failure is logged and null is returned.
                photo.compress(Bitmap.CompressFormat.JPEG, 100, output);
                return new Uri[]{Uri.fromFile(file)};
            } catch (IOException e) {
                Log.e(TAG, "Image file creation failed", e);
            }
        }
        return null;
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The page's callback is answered and cleared, so a later result for this request code is
        // ignored.
        if (requestCode == asw_file_req) {
            if (asw_file_path != null) {
                asw_file_path.onReceiveValue(fileChooserResults(resultCode, intent));
                asw_file_path = null;
            }
        } else if (requestCode == ConstantRequests.REQUEST_ITEM_VIEW) {
            // a web item asked to show one of the app's components
            if (resultCode == RESULT_OK && intent != null) {
                // Only RESULT_OK with a view uid leads anywhere; selectComponent ignores an
                // unknown uid.
                String view_uid = intent.getStringExtra(Constants.RESULT_MENU_VIEW_UID);
                if (view_uid != null) {
                    selectComponent(view_uid);
                }
            }
        } else if (requestCode == ConstantRequests.REQUEST_LOGIN
                || requestCode == ConstantRequests.REQUEST_ORDER_DETAIL) {
            // signed in, or an order changed: the app (balance, admin menus, pending orders) too
            refreshApp();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the drawer layout has this view; in other layouts it is null and the check is
        // skipped.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }

        // a web page of the shown component goes back in its own history first
        if (app != null && app.selectedComponent >= 0 && app.selectedComponent < app.components.size()
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Only with an empty back stack; a pushed component is popped first through super
            // instead.
            Component component = app.components.get(app.selectedComponent);
            if (component.webView != null && component.webView.canGoBack()) {
                component.webView.goBack();
                return;
            }
        }

        // Default back: pops the fragment back stack, or finishes the activity.
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // a first load that onStop cancelled starts again
        if (app == null && strReq != null && strReq.isCanceled()) {
            // Only a first load is retried; a reload cut short keeps the old app until the next
            // pull or trigger.
            viewApp();
        }
    }

    @Override
    public void onStop() {
        // No response reaches a stopped activity; onRestart reads isCanceled to restart a first
        // load.
        if (strReq != null) {
            strReq.cancel();
        }
        if (messageLayout != null) {
            // The spinner stops with the request, so it is not still turning on return.
            messageLayout.setRefreshing(false);
        }
        super.onStop();
    }
}
