package com.renberel.kiospasjambi.fragment.driver;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.QRScanActivity;
import com.renberel.kiospasjambi.adapter.driver.DriverPointsAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.CourrierIcon;
import com.renberel.kiospasjambi.model.DriverType;
import com.renberel.kiospasjambi.model.Order;
import com.renberel.kiospasjambi.service.LocationService;
import com.renberel.kiospasjambi.widget.dialog.BalanceTopupDialog;
import com.renberel.kiospasjambi.widget.dialog.DriverActiveDialog;
import com.renberel.kiospasjambi.widget.dialog.DriverOrderActiveDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the map renderer choice that onCreate asks MapsInitializer for; everything else in the
 * class is driven by the fragment lifecycle and Volley callbacks.
 */
public class DriverInfoDashboardFragment extends Fragment implements OnMapsSdkInitializedCallback {
    private static final String TAG = DriverInfoDashboardFragment.class.getSimpleName();
    /**
     * These strings do double duty: some are Volley queue tags and log prefixes, others are JSON
     * keys, and the driver order, auto-accept, lat, lng, types flag and budget keys are both sent
     * as PUT form fields and read back from the PUT response under the same names.
     */
    private static final String TAG_VIEW_ACCOUNT_DRIVER = "view_account_driver";
    private static final String TAG_DRIVER_ORDER = "driver_order";
    private static final String TAG_DRIVER_AUTO_ACCEPT = "driver_auto_accept";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_ORDER = "update_account_driver_order";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_DRIVER_LNG = "driver_lng";
    private static final String TAG_DRIVER_ORDERS = "driver_orders";
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_DRIVER_TYPES_ACTIVE_FLAG = "driver_types_active_flag";
    private static final String TAG_DRIVER_BUDGET_MIN = "driver_budget_min";
    private static final String TAG_DRIVER_BUDGET_MAX = "driver_budget_max";
    private static final String TAG_VIEW_APP_DRIVER_ICON = "view_app_driver_icon";
    private static final String TAG_DIALOG_ACTIVE_SERVICE = "dialog_active_service";
    private static final String TAG_DIALOG_ACTIVE_ORDER = "dialog_active_order";
    private static final String TAG_BALANCE_TOP_UP = "balance_top_up";
    private static final String TAG_VIEW_DRIVER_HEATMAP = "view_driver_heatmap";
    private static final String TAG_CUT_LIMIT = "cut_limit";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_HIGHLIGHT_MESSAGE = "highlight_message";
    private static final String TAG_ALLOW_QR = "allow_qr";
    private static final String TAG_UPDATE_LOCATION_DURATION = "update_location_duration";
    private static final String TAG_GUIDE_LINK = "guide_link";
    /**
     * Request code for the scanner activity; onActivityResult matches it together with RESULT_OK
     * before reading the scanned text.
     */
    private static final int QR_CODE_SCAN = 23;
    /**
     * Holds only the most recently built request; each network method replaces it, so onStop
     * cancels just that one, and the same reference is handed to the top-up dialog and to the QR
     * check.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Created in onCreateView and set to null in onDestroyView; response handlers that may arrive
     * after the view is gone check it or getActivity before touching widgets.
     */
    private ViewHolder viewHolder;
    private Marker driverMarker;
    /**
     * Guards the one-time start of the repeating marker updater in setLocationService; onCreate
     * and onDestroy set it back to true.
     */
    private Boolean isFirst = true;
    private Boolean loaded = false;
    /**
     * Lets the completion listener in updateDriver tell whether the success listener ran: set
     * false before getLastLocation and true inside onSuccess, so only a task that never reached
     * onSuccess triggers the fallback there.
     */
    private Boolean successGetLocation = false;
    private GoogleMap mMap;
    /**
     * Heat points from the last heatmap response; replaced with a new list on every response or
     * error, so points from an earlier request are not drawn on a new map.
     */
    ArrayList<LatLng> latLngs;
    /**
     * Filled from the courier icon response and used only to build types.
     */
    private ArrayList<CourrierIcon> courrierIcons;
    /**
     * types holds every driver type with its selected and active marks; typesFiltered is the
     * subset whose active entries make up the types flag sent in the PUT, rebuilt by setTypes or
     * replaced by driverTypes.
     */
    private ArrayList<DriverType> types;
    private ArrayList<DriverType> typesFiltered;
    private Account account;
    /**
     * Auto-accept value to send; loaded from the account in loadDriver, changed through
     * getAutoBid, and copied into account.driver_auto_accept at the start of each PUT because
     * getParams reads it from there.
     */
    private int autoBid;
    /**
     * Time stamp of the last stored driver location applied to the marker, compared with
     * prefManager.getDriverLocationUpdateTime on each tick; zero means none applied yet.
     */
    private long updateTime;
    /**
     * Budget bounds sent in the PUT; copied from the account on load and replaceable through
     * setBudgetMin and setBudgetMax without touching the account.
     */
    private int driver_budget_min;
    private int driver_budget_max;
    /**
     * Only the value 1 shows the scan button; anything else, including an absent field, hides it.
     */
    private int allowQr = 0;
    private String highlight_message;
    /**
     * When non-null and non-empty, onCreateOptionsMenu adds the help item, and selecting that item
     * opens this link.
     */
    private String guideLink;

    /**
     * Counts resumes that found no location permission; onResume keeps calling viewDriver while it
     * is below 6 and opens the app settings page when it equals 5.
     */
    private int askLocationPermission = 0;
    /**
     * Makes checkBackgroundLocationPermission show its dialog at most once until onCreate resets
     * it.
     */
    private boolean backgroundLocationChecked = false;

    FusedLocationProviderClient mFusedLocationClient;
    /**
     * Fallback high-accuracy request and its callback, built when no last location is known; the
     * callback removes itself after its first result, and onStop also removes it.
     */
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Enabling the options menu here makes the activity call onCreateOptionsMenu and
     * onOptionsItemSelected on this fragment.
     */
    public DriverInfoDashboardFragment() {
        latLngs = new ArrayList<>();
        this.setHasOptionsMenu(true);
    }

    /**
     * Three results re-enter the flow: returning from the driver register detail screen or from
     * the overlay permission screen reloads the account with viewDriver whatever the result code,
     * and a successful scan hands the scanned text to RequestsGlobal.checkQRCode with the driver
     * scan source; a scan result with no text is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ConstantRequests.REQUEST_DRIVER_REGISTER_DETAIL) {
            viewDriver();
        } else if (requestCode == ConstantRequests.REQUEST_DRIVER_ASK_PERMISSION) {
            viewDriver();
        } else if(requestCode == QR_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            final String qr = data.getStringExtra(Constants.RESULT_QR_TEXT);
            if(qr != null) {
                RequestsGlobal.checkQRCode(getActivity(), prefManager, strReq, TAG, qr,RequestsGlobal.SCAN_FROM_DRIVER);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public static DriverInfoDashboardFragment newInstance() {
        return new DriverInfoDashboardFragment();
    }

    /**
     * Resets the per-instance counters and flags before anything else runs, so a recreated
     * fragment starts with a fresh permission count and can show the background location dialog
     * again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        isFirst = true;
        backgroundLocationChecked = false;
        askLocationPermission = 0;
        allowQr = 0;
        super.onCreate(savedInstanceState);

        /* Start to use the latest renderer */
        MapsInitializer.initialize(getContext(), MapsInitializer.Renderer.LATEST, this);
    }

    /**
     * Only logs which renderer the SDK picked; the rest of the map code does not depend on it.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
        }
    }

    /**
     * ViewHolder reads the toolbar title from the activity's own layout, so the activity must
     * already have inflated it; init then styles the new views and starts the map view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driver_info_dashboard, container, false);

        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        init();

        return view;
    }

    /**
     * Built when the menu is first created and again after invalidateOptionsMenu, which
     * viewDriverOnline calls once guideLink is known, so the help item is absent until the account
     * loads. The black or white variant follows the layout icon colour preference, and the
     * notification settings item is added only on Xiaomi devices.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(guideLink != null && guideLink.length() > 0) {
            if(prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.help_black, menu);
            } else {
                inflater.inflate(R.menu.help, menu);
            }
        }

        if(isXiaomi()) {
            if (prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.notification_settings_black, menu);
            } else {
                inflater.inflate(R.menu.notification_settings, menu);
            }
        }

    }

    /**
     * The item checks are separate ifs, but each compares the same id, so at most one branch runs
     * before the call falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.help) {
            // guideLink is parsed as a URI here; the help item only exists when guideLink was
            // non-empty when the menu was built.
            Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(guideLink));
            startActivity(helpIntent);
        }

        if(id == R.id.scan_qr) {
            // The camera permission is requested through the activity, and this fragment's
            // onRequestPermissionsResult has no branch for that code, so after granting the user
            // has to select the item again to open the scanner.
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, ConstantRequests.REQUEST_PERMISSION_CAMERA);
            } else {
                Intent qrScanIntent = new Intent(getContext(), QRScanActivity.class);
                startActivityForResult(qrScanIntent, QR_CODE_SCAN);
            }

        }

        // Explains the MIUI notification setting and, on its button, runs the same two-step Xiaomi
        // dialog chain used for the overlay permission.
        if (id == R.id.notification_settings) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.permission_notification_check_xiaomi))
                    .setMessage(getString(R.string.permission_notification_check_xiaomi_note))
                    .setPositiveButton(getString(R.string.permission_notification_check_settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            checkXiaomiPermissions();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every new view: it creates the preference helper that the request headers use,
     * styles widgets from the saved colour, asks for the overlay permission if it is not granted,
     * sets up the location client and title, starts the map view and checks the location
     * providers. It loads no data; onResume does that through viewDriver or the permission flow.
     */
    private void init() {
        loaded = false;

        prefManager = new PrefManager(getActivity());


        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.activeServiceLayout, 10);
        CustomColor.changeTextColorFont(getContext(), viewHolder.activeServiceLabel);
        CustomColor.changeTextColorFont(getContext(), viewHolder.orderLabel);

        CustomColor.changeTextColorFont(getContext(), viewHolder.warningMessage);
        // Both warning banners use a darker shade of the preference colour as background so they
        // stand apart from the themed panels.
        viewHolder.warningMessage.setBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(getContext())));

        CustomColor.changeTextColorFont(getContext(), viewHolder.warningHeatmapMessage);
        viewHolder.warningHeatmapMessage.setBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(getContext())));

        if(prefManager.getLayoutColorIcon()) {
            viewHolder.updateButton.setImageResource(R.drawable.ic_reload_black);
        } else {
            viewHolder.updateButton.setImageResource(R.drawable.ic_reload_white);
        }
        // Drawing over other apps needs a runtime grant from API 23; without it the Xiaomi dialogs
        // are shown on Xiaomi devices, a toast explains, and the system overlay screen opens. Its
        // result returns to onActivityResult with REQUEST_DRIVER_ASK_PERMISSION, which reloads the
        // account.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getContext())) {
                if(getActivity() != null) {
                    checkXiaomiPermissions();
                    Toast.makeText(getContext(), R.string.permission_floating_windows_error, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                    startActivityForResult(intent, ConstantRequests.REQUEST_DRIVER_ASK_PERMISSION);
                }
            }
        }

        //location
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // The app_type integer resource picks the title: when it is 1 the app name is shown,
        // otherwise the driver label stored in preferences.
        if(getResources().getInteger(R.integer.app_type) == 1) {
            viewHolder.toolbarText.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarText.setText(prefManager.getTextDriver());
        }

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.updateButton, 50);

        // When the details section starts collapsed, the balance and point texts are centred
        // vertically so they sit in the middle of the smaller card.
        if(viewHolder.contentDriver.getVisibility() == View.GONE)  {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.balanceView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            viewHolder.balanceView.setLayoutParams(layoutParams);
            layoutParams = (RelativeLayout.LayoutParams) viewHolder.pointView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            viewHolder.pointView.setLayoutParams(layoutParams);
        }

        // MapView needs its host's lifecycle forwarded by hand. It gets an empty bundle, so no
        // saved map state is restored, and is resumed at once so it draws; onResume, onPause,
        // onLowMemory and onDestroyView keep forwarding afterwards.
        Bundle mapViewBundle = new Bundle();
        viewHolder.mapView.onCreate(mapViewBundle);
        viewHolder.mapView.onResume();

        if(prefManager.getLayoutColorIcon()) {
            viewHolder.scanQr.setImageResource(R.drawable.outline_qr_code_scanner_black_48dp);
        } else {
            viewHolder.scanQr.setImageResource(R.drawable.ic_qr_code_white);
        }
        CustomColor.changeBackgroundColorOval(getContext(), viewHolder.scanQr);

        //check location gps enabled
        checkLocationEnabled();
    }

    /**
     * Lower-cases the manufacturer with Locale.ROOT so a device locale with special casing rules,
     * such as the Turkish dotted i, cannot change the comparison.
     */
    private boolean isXiaomi() {
        String manufacturer = "xiaomi";
        String m = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        if (manufacturer.equals(m)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * On Xiaomi devices with a context, shows two chained dialogs: the first opens the MIUI
     * permission editor for this package, and its button then shows the second, which opens the
     * system notification settings. Both are non-cancelable, so only their buttons close them. On
     * other devices it does nothing.
     */
    private void checkXiaomiPermissions() {
        if(isXiaomi()) {
            if(getContext() != null) {
                final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter","com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", getContext().getPackageName());

                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.permission_floating_windows_error_xiaomi))
                        .setMessage(getString(R.string.permission_floating_windows_note))
                        .setPositiveButton(getString(R.string.permission_floating_windows_settings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(intent);
                                new AlertDialog.Builder(getContext())
                                        .setTitle(getString(R.string.permission_sound_error_xiaomi))
                                        .setMessage(getString(R.string.permission_sound_error_xiaomi_note))
                                        .setPositiveButton(getString(R.string.permission_sound_error_settings), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The notification settings screen takes the package
                                                // through EXTRA_APP_PACKAGE from Android O; older
                                                // releases read the app_package and app_uid extras
                                                // instead.
                                                final Intent i = new Intent();
                                                i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                if (getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    i.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                                                } else if(getActivity() != null) {
                                                    // for Android 5-7
                                                    i.putExtra("app_package", getActivity().getPackageName());
                                                    i.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                                                }
                                                // Started from the activity, so the result arrives
                                                // in the activity's onActivityResult rather than
                                                // this fragment's.
                                                getActivity().startActivityForResult(i, ConstantRequests.REQUEST_NOTIFICATIONS_SETTINGS_REQUEST_CODE);
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setCancelable(false)
                                        .show();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setCancelable(false)
                        .show();

            }
        }
    }


    /**
     * Each provider is queried in its own try block, so an exception from one leaves only that
     * flag false. The dialog appears only when both the GPS and network providers are off; its
     * negative button has no listener and simply closes it.
     */
    private void checkLocationEnabled() {
        if(getContext() != null) {
            LocationManager lm = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            try {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception e){
                e.printStackTrace();
            }

            try {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception e){
                e.printStackTrace();
            }

            if(!gps_enabled && !network_enabled) {
                new android.app.AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.need_gps_enabled))
                        .setPositiveButton(getString(R.string.need_gps_enabled_yes),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton(getString(R.string.need_gps_enabled_no),null)
                        .show();

            }
        }
    }

    /**
     * Entry point for loading the dashboard, called from onResume, onActivityResult and the
     * background location permission result. It hides the refresh button while loading; on the
     * online path, the chain that follows shows it again after the PUT.
     */
    private void viewDriver() {
        viewHolder.updateButton.setVisibility(View.GONE);

        if (FunctionsGlobal.isOnline(getActivity())) {
            viewDriverOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the driver account. On success with data it stores the location update interval,
     * builds the Account, reads the highlight message and budgets, fills the panels through
     * loadDriver and then sets the guide link and the QR button. A success without data marks the
     * activity result OK and finishes the activity; a failure shows the server error text.
     * Responses arriving after the fragment is detached are dropped by the getActivity check.
     */
    private void viewDriverOnline() {
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_ORDER_VIEW_DRIVER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_RESPONSE, response));

                if (getActivity() != null) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // getBoolean throws JSONException when the success field is absent, and
                        // the catch below then drops the whole response without any message to the
                        // user.
                        boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
                        if (success) {
                            if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                JSONObject data = jObj.getJSONObject(ConstantsTag.TAG_DATA);
                                // Stored before loadDriver runs because loadDriver reaches
                                // setLocationService, which on its first call reads this value
                                // from preferences as seconds to time the marker updater.
                                prefManager.setUpdateLocationDuration(data.getInt(TAG_UPDATE_LOCATION_DURATION));

                                //account
                                JSONObject jAccount = data.getJSONObject(TAG_ACCOUNT);
                                account = new Account(jAccount, Account.FROM_ACCOUNT_DRIVER_VIEW_NEW);

                                highlight_message = data.getString(TAG_HIGHLIGHT_MESSAGE);

                                // Copied into fields so later changes through setBudgetMin and
                                // setBudgetMax stay separate from the account until the PUT sends
                                // them.
                                driver_budget_min = account.driver_budget_min;
                                driver_budget_max = account.driver_budget_max;

                                loadDriver();

                                // A null or empty guide_link clears the field, so the help item
                                // disappears once the menu is rebuilt below.
                                if(!data.isNull(TAG_GUIDE_LINK) && data.getString(TAG_GUIDE_LINK).length() > 0) {
                                    guideLink = data.getString(TAG_GUIDE_LINK);
                                } else {
                                    guideLink = null;
                                }


                                // An absent or null allow_qr counts as 0; only exactly 1 shows the
                                // scan button and gives it the same permission check and scanner
                                // launch as the menu item.
                                allowQr = !data.isNull(TAG_ALLOW_QR) ? data.getInt(TAG_ALLOW_QR) : 0;
                                if(allowQr == 1){
                                    viewHolder.scanQr.setVisibility(View.VISIBLE);
                                    viewHolder.scanQr.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, ConstantRequests.REQUEST_PERMISSION_CAMERA);
                                            } else {
                                                Intent qrScanIntent = new Intent(getContext(), QRScanActivity.class);
                                                startActivityForResult(qrScanIntent, QR_CODE_SCAN);
                                            }
                                        }
                                    });
                                } else {
                                    viewHolder.scanQr.setVisibility(View.GONE);
                                }
                                // Rebuilds the options menu so the help item reflects the guide
                                // link just read.
                                getActivity().invalidateOptionsMenu();
                            } else {
                                // Success with no data ends the whole screen with RESULT_OK.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        } else {
                            String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a response with a body is handled: the body is parsed as JSON and its
                // message field toasted; a non-JSON body is only logged, and errors without a
                // response, such as timeouts, show nothing.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String errorMessage = new String(error.networkResponse.data);

                    Log.i(TAG, errorMessage);
                    try {
                        JSONObject jObj = new JSONObject(errorMessage);
                        if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }) {
            // Every request in this class sends the same three headers; the bearer token and
            // language are read from preferences when Volley asks for the headers, not when the
            // request object is created.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_DRIVER);
    }

    /**
     * Fills the dashboard from account: the highlight banner, the refresh button action, the order
     * count, the balance and points card, the points list and the active service dialog. Along the
     * way it starts the courier icon request, whose response leads to the PUT, and applies the
     * location service state from the account.
     */
    private void loadDriver() {
        autoBid = account.driver_auto_accept;

        viewHolder.updateButton.setVisibility(View.GONE);
        if(highlight_message != null && highlight_message.length() > 0) {
            viewHolder.warningMessage.setVisibility(View.VISIBLE);
            viewHolder.warningMessage.setText(highlight_message);
        } else {
            viewHolder.warningMessage.setVisibility(View.GONE);
        }

        // The refresh button only gets a listener for driver_status 2; for other values any
        // earlier listener is left as it was.
        if (account.driver_status == 2) {
            viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDriver();
                }
            });
        }

        // app driver icon
        viewAppDriverIcon();

        this.loaded = true;

        // Applies driver_order from the freshly loaded account at once, without waiting for the
        // PUT that the icon request started above eventually triggers; the PUT response calls this
        // again with the value the server returns.
        setLocationService();

        // The order count fills the label's number placeholder, e.g. an account with three orders
        // shows 3.
        viewHolder.orderLabel.setText(String.format(Locale.getDefault(), getString(R.string.fragment_driver_info_dashboard_order_label), account.orders.size()));
        // No orders greys out the order card and removes its click action; otherwise the card
        // takes the theme colour and opens the active order dialog for this account.
        if(account.orders != null && account.orders.size() == 0) {
            viewHolder.orderLayout.setEnabled(false);
            viewHolder.orderLayout.setBackgroundResource(R.drawable.background_no_order);
            viewHolder.orderLayout.setOnClickListener(null);

        } else {
            CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.orderLayout, 10);
            viewHolder.orderLayout.setEnabled(true);
            viewHolder.orderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        DriverOrderActiveDialog fragment = new DriverOrderActiveDialog();
                        fragment.init(R.layout.dialog_driver_order_active, account);
                        fragment.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_ACTIVE_ORDER);
                        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                        fragment.setCancelable(true);
                    }
                }
            });
        }
        // Card visibility follows two flags, e.g. balance_flag 1 and driver_points_flag 0 show the
        // card with only the balance row and hide the details section, and the branch below turns
        // the balance into a tap target for top-up; both flags 0 hide the card entirely.
        if (account.balance_flag == 1) {
            viewHolder.topView.setVisibility(View.VISIBLE);
            viewHolder.balanceLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.balanceLayout.setVisibility(View.GONE);
        }
        if (account.driver_points_flag == 1) {
            viewHolder.topView.setVisibility(View.VISIBLE);
            viewHolder.pointLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.pointLayout.setVisibility(View.GONE);
            viewHolder.contentDriver.setVisibility(View.GONE);
        }

        if(account.balance_flag == 0 && account.driver_points_flag == 0) {
            viewHolder.topView.setVisibility(View.GONE);
        }
        // With only the balance shown, the label, top-up text and arrow are hidden and the balance
        // text itself opens the top-up dialog, since the card gets no expand action in this case.
        if(account.balance_flag == 1 && account.driver_points_flag == 0) {
            viewHolder.balanceLabel.setVisibility(View.GONE);
            viewHolder.balanceTopUp.setVisibility(View.GONE);
            viewHolder.arrowView.setVisibility(View.GONE);
            CustomColor.changeTextColor(getContext(), viewHolder.balanceView);
            viewHolder.balanceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        final BalanceTopupDialog balanceTopupDialog = new BalanceTopupDialog();
                        balanceTopupDialog.setAccount(account);
                        balanceTopupDialog.setStrReq(strReq);
                        balanceTopupDialog.setPrefManager(prefManager);
                        balanceTopupDialog.setContext(getContext());
                        balanceTopupDialog.show(getActivity().getSupportFragmentManager(), TAG_BALANCE_TOP_UP);
                        balanceTopupDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                    }

                }
            });
        }

        // More than five point entries cap the list height at 150; LayoutParams heights are raw
        // pixels, not dp, so the visible size varies with screen density.
        if(account.driverPoints.size()>5){
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.listPointDriver.getLayoutParams();
            layoutParams.height = 150;
            viewHolder.listPointDriver.setLayoutParams(layoutParams);
        }

        // The balance uses the default locale's grouping, e.g. currency X and balance 1500000 show
        // as X 1,500,000 in an English locale and X 1.500.000 in an Indonesian one.
        viewHolder.balanceView.setText(String.format(Locale.getDefault(), "%s %s", account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance_total)));
        viewHolder.pointView.setText(String.valueOf(account.driver_point));

        // A new adapter and layout manager are set on every load, so the list always shows the
        // current account's points.
        DriverPointsAdapter driverPointsAdapter = new DriverPointsAdapter(getContext(), account.driverPoints);
        viewHolder.listPointDriver.setAdapter(driverPointsAdapter);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        viewHolder.listPointDriver.setLayoutManager(layoutManager);

        // The top-up text opens the same dialog as the balance tap; the dialog receives the
        // account, the current strReq, the preference helper and the context.
        viewHolder.balanceTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    final BalanceTopupDialog balanceTopupDialog = new BalanceTopupDialog();
                    balanceTopupDialog.setAccount(account);
                    balanceTopupDialog.setStrReq(strReq);
                    balanceTopupDialog.setPrefManager(prefManager);
                    balanceTopupDialog.setContext(getContext());
                    balanceTopupDialog.show(getActivity().getSupportFragmentManager(), TAG_BALANCE_TOP_UP);
                    balanceTopupDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                }
            }
        });

        // Only with points enabled does the card toggle: expanding shows the details section,
        // labels and top-up text and turns the arrow to 180 degrees; collapsing hides them and
        // turns it back. A disabled balance row is kept INVISIBLE when expanded, holding its
        // space, but GONE when collapsed.
        if(account.driver_points_flag == 1) {
            viewHolder.topView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.contentDriver.getVisibility() == View.GONE) {
                        FunctionsGlobal.expand(viewHolder.contentDriver);
                        if (account.balance_flag == 1) {
                            viewHolder.balanceLayout.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.balanceLayout.setVisibility(View.INVISIBLE);
                        }
                        if (account.driver_points_flag == 1) {
                            viewHolder.pointLayout.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.pointLayout.setVisibility(View.INVISIBLE);
                        }
                        viewHolder.pointLabel.setVisibility(View.VISIBLE);
                        viewHolder.balanceTopUp.setVisibility(View.VISIBLE);
                        viewHolder.balanceLabel.setVisibility(View.VISIBLE);
                        expandIcon();
                    } else {
                        FunctionsGlobal.collapse(viewHolder.contentDriver);
                        if (account.balance_flag == 1) {
                            viewHolder.balanceLayout.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.balanceLayout.setVisibility(View.GONE);
                        }
                        if (account.driver_points_flag == 1) {
                            viewHolder.pointLayout.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.pointLayout.setVisibility(View.GONE);
                        }
                        viewHolder.pointLabel.setVisibility(View.GONE);
                        viewHolder.balanceTopUp.setVisibility(View.GONE);
                        viewHolder.balanceLabel.setVisibility(View.GONE);
                        collapseIcon();
                    }
                }
            });
        }
        
        // An empty points list shows the placeholder text in place of the list.
        if(account.driverPoints.size() == 0){
            viewHolder.noListPointDriverView.setVisibility(View.VISIBLE);
            viewHolder.listPointDriver.setVisibility(View.GONE);
        } else {
            viewHolder.noListPointDriverView.setVisibility(View.GONE);
            viewHolder.listPointDriver.setVisibility(View.VISIBLE);
        }

        // The active service dialog gets the type list, the account and this fragment; the public
        // methods below change typesFiltered, the auto-accept value and the budgets that the next
        // PUT reads, and updateDriver sends it.
        viewHolder.activeServiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    DriverActiveDialog fragment = new DriverActiveDialog();
                    fragment.init(types, account, DriverInfoDashboardFragment.this);
                    fragment.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_ACTIVE_SERVICE);
                    fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                    fragment.setCancelable(true);
                }

            }
        });

        viewHolder.driverPointNoteView.setVisibility(View.VISIBLE);
        viewHolder.driverPointNoteView.setText(account.driver_point_note);

        CustomColor.changeTextColor(getContext(), viewHolder.balanceTopUp);
    }

    /**
     * Replaces typesFiltered with the given list itself and returns it unchanged; the next PUT
     * sends the types of its active, named, non-null entries.
     */
    public ArrayList<DriverType> driverTypes(ArrayList<DriverType> active){
        typesFiltered = active;
        return active;
    }

    /**
     * Stores the given auto-accept value and returns it; the value reaches the server once
     * updateDriverOnline copies it into the account.
     */
    public int getAutoBid(int status){
        autoBid = status;
        return status;
    }

    /**
     * Stores the upper budget bound for the next PUT and returns it; the account's own value
     * changes only through the PUT response.
     */
    public int setBudgetMax(int budgetMax){
        driver_budget_max = budgetMax;
        return budgetMax;
    }

    /**
     * Lower-bound counterpart of setBudgetMax, likewise sent as driver_budget_min in the next PUT.
     */
    public int setBudgetMin(int budgetMin){
        driver_budget_min = budgetMin;
        return budgetMin;
    }

    /**
     * Rebuilds typesFiltered from types, keeping non-null selected entries in order, e.g. [A
     * selected, null, B unselected, C selected] gives [A, C]. When types is null nothing changes
     * and typesFiltered keeps its previous list.
     */
    public void setTypes(){
        if(types != null) {
            typesFiltered = new ArrayList<>();
            for(DriverType t: types) {
                if (t != null && t.selected) {
                    typesFiltered.add(t);
                }
            }
        }
    }

    /**
     * Starts the courier icon request when online; offline it only toasts, and the PUT that the
     * icon response would trigger is not sent.
     */
    private void viewAppDriverIcon() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewAppDriverIconOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the driver type list from the app's courier icons. The URL is the icon endpoint
     * followed by the app_view_uid string resource. On success with data, types is rebuilt,
     * setTypes filters it and updateDriver sends the PUT; success without data finishes the
     * activity, and a failure shows the server message.
     */
    private void viewAppDriverIconOnline() {
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_APP_COURRIER_ICON_VIEW_ALL + getString(R.string.app_view_uid), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, ConstantsTag.TAG_LOG_RESPONSE, response));

                if (getActivity() != null) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
                        if (success) {
                            if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                JSONArray data = jObj.getJSONArray(ConstantsTag.TAG_DATA);
                                courrierIcons = CourrierIcon.fromJsonCourrierIcon(data, getContext());
                                if (getContext() != null) {
                                    // With no icons, every entry of the vehicle_type array becomes
                                    // a type whose id is its array index.
                                    if (courrierIcons == null) {

                                        String[] vehTypes = getResources().getStringArray(R.array.vehicle_type);
                                        types = new ArrayList<>();
                                        for (int v = 0; v < vehTypes.length; v++) {
                                            DriverType driverType = new DriverType(v, vehTypes[v]);
                                            // An entry is marked selected when the account's
                                            // driverTypes list contains its type, and active when
                                            // driverTypesActive contains it; empty or null lists
                                            // leave both marks false.
                                            if (account != null && account.driverTypes != null && account.driverTypes.size() > 0 && account.driverTypes.contains(driverType.type)) {
                                                driverType.selected = true;
                                            }
                                            if (account != null && account.driverTypesActive != null && account.driverTypesActive.size() > 0 && account.driverTypesActive.contains(driverType.type)) {
                                                driverType.active = true;
                                            }
                                            types.add(driverType);

                                        }
                                    }
                                }
                                if (getContext() != null) {
                                    // With icons, each named icon becomes a type keyed by its
                                    // courrier_type. A null or unnamed icon falls back to the
                                    // vehicle_type entry at the same index, or to a null
                                    // placeholder past the array's end, so positions line up with
                                    // the icon list, e.g. three icons with the middle one unnamed
                                    // and a one-entry array give [icon0, null, icon2].
                                    if (courrierIcons != null) {
                                        String[] vehTypes = getResources().getStringArray(R.array.vehicle_type);
                                        types = new ArrayList<>();
                                        int driverTypeAccount = account.driver_type;

                                        for (int i = 0, size = courrierIcons.size(); i < size; i++) {
                                            CourrierIcon c = courrierIcons.get(i);
                                            if (c != null && c.name != null) {
                                                DriverType driverType = new DriverType(c.courrier_type, c.name);
                                                if (account != null && account.driverTypes != null && account.driverTypes.size() > 0 && account.driverTypes.contains(driverType.type)) {
                                                    driverType.selected = true;
                                                }
                                                if (account != null && account.driverTypesActive != null && account.driverTypesActive.size() > 0 && account.driverTypesActive.contains(driverType.type)) {
                                                    driverType.active = true;
                                                }
                                                types.add(driverType);
                                            } else {
                                                if (i < vehTypes.length) {
                                                    DriverType driverType = new DriverType(i, vehTypes[i]);
                                                    if (account != null && account.driverTypes != null && account.driverTypes.size() > 0 && account.driverTypes.contains(driverType.type)) {
                                                        driverType.selected = true;
                                                    }
                                                    if (account != null && account.driverTypesActive != null && account.driverTypesActive.size() > 0 && account.driverTypesActive.contains(driverType.type)) {
                                                        driverType.active = true;
                                                    }
                                                    types.add(driverType);
                                                } else {
                                                    types.add(null);
                                                }
                                            }

                                            if (c != null) {
                                                if (c.courrier_type == driverTypeAccount) {
                                                }
                                            } else {
                                            }

                                        }
                                    }
                                }
                                // types stays null only when the context was gone; typesFiltered
                                // then becomes an empty list so the PUT's loop over it still has a
                                // list to read.
                                if (types != null) {
                                    setTypes();
                                } else {
                                    typesFiltered = new ArrayList<>();
                                }

                                // Every successful icon load ends in a location lookup and the
                                // PUT.
                                updateDriver();
                            } else {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        } else {
                            String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Icon request failures are only logged, so no PUT follows them.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String errorMessage = new String(error.networkResponse.data);

                    Log.i(TAG, errorMessage);

                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER_ICON);
    }

    /**
     * Fetches a location and sends the PUT like updateDriver, but without the completion fallback,
     * after first writing autoBid into the account. Without location permission it requests it,
     * adding background location on Android Q and later when app_type is 1, and the grant result
     * re-enters through updateDriver.
     */
    private void updateBid() {
        viewHolder.updateButton.setVisibility(View.GONE);

        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {

                account.driver_auto_accept = autoBid;

                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getResources().getInteger(R.integer.app_type) == 1) {
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                    } else {
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                    }

                    Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_SHORT).show();
                    viewHolder.updateButton.setVisibility(View.VISIBLE);
                } else {

                    mFusedLocationClient.getLastLocation()
                            .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {

                                    if (location != null) {
                                        updateDriverOnline(location);
                                    } else {
                                        viewHolder.updateButton.setVisibility(View.VISIBLE);

                                        if(!FunctionsGlobal.isLocationEnabled(getContext())) {
                                            Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_SHORT).show();
                                        }

                                        // With no last known location, a high-accuracy request
                                        // every 3000 ms starts; its callback sends the PUT for
                                        // each location in the first result and then unregisters
                                        // itself, so it acts once.
                                        locationRequest = LocationRequest.create();
                                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                        locationRequest.setInterval(3000);

                                        locationCallback = new LocationCallback() {
                                            @Override
                                            public void onLocationResult(LocationResult locationResult) {
                                                if(locationResult == null) {
                                                    return;
                                                }
                                                for (Location location : locationResult.getLocations()) {
                                                    if (location != null) {
                                                        updateDriverOnline(location);
                                                    }
                                                }
                                                if(mFusedLocationClient != null) {
                                                    mFusedLocationClient.removeLocationUpdates(locationCallback);
                                                }
                                            }
                                        };

                                        // Permission is checked again right before
                                        // requestLocationUpdates, which needs it at call time and
                                        // throws SecurityException without it.
                                        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                            return;
                                        }

                                        mFusedLocationClient.requestLocationUpdates(locationRequest,
                                                locationCallback,
                                                Looper.myLooper());
                                    }

                                }
                            });
                }

            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.updateButton.setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.updateButton.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Public so code holding this fragment can resend the driver state. It hides the refresh
     * button, checks connection, login and location permission, then gets the last known location
     * and sends the PUT. Each early exit shows the button again; on the PUT path it reappears two
     * seconds after the response.
     */
    public void updateDriver() {
        viewHolder.updateButton.setVisibility(View.GONE);

        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                // Only both fine and coarse being absent counts as no permission; either one is
                // enough to continue. The request here returns through onRequestPermissionsResult,
                // which calls updateDriver again when the first listed permission is granted.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getResources().getInteger(R.integer.app_type) == 1) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY);

                    }

                    Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_SHORT).show();
                    viewHolder.updateButton.setVisibility(View.VISIBLE);

                } else {
                    // Reset before each attempt so the completion listener judges only this call.
                    successGetLocation = false;

                    mFusedLocationClient.getLastLocation()
                            .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    successGetLocation = true;

                                    if (location != null) {
                                        updateDriverOnline(location);
                                    } else {
                                        viewHolder.updateButton.setVisibility(View.VISIBLE);

                                        if(!FunctionsGlobal.isLocationEnabled(getContext())) {
                                            Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_SHORT).show();
                                        }

                                        // Removes the callback of any earlier fallback request
                                        // first, because removeLocationUpdates matches by the
                                        // callback object and this field is about to be replaced.
                                        if(mFusedLocationClient != null && locationCallback != null) {
                                            mFusedLocationClient.removeLocationUpdates(locationCallback);
                                        }

                                        locationRequest = LocationRequest.create();
                                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                        locationRequest.setInterval(3000);

                                        locationCallback = new LocationCallback() {
                                            @Override
                                            public void onLocationResult(LocationResult locationResult) {
                                                if(locationResult == null) {
                                                    return;
                                                }
                                                for (Location location : locationResult.getLocations()) {
                                                    if (location != null) {
                                                        updateDriverOnline(location);
                                                    }
                                                }
                                                if(mFusedLocationClient != null) {
                                                    mFusedLocationClient.removeLocationUpdates(locationCallback);
                                                }
                                            }
                                        };

                                        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                            return;
                                        }

                                        mFusedLocationClient.requestLocationUpdates(locationRequest,
                                                locationCallback,
                                                Looper.myLooper());

                                    }

                                }

                            })
                            .addOnCompleteListener(new OnCompleteListener<Location>() {
                                // Runs after the task finishes either way. On success the flag is
                                // already true and nothing happens here, e.g. a null last location
                                // starts the fallback once, from onSuccess only. When the task
                                // fails the success listener never ran, so the flag is still false
                                // and the same fallback request starts from here.
                                @Override
                                public void onComplete(@NonNull Task<Location> task) {
                                    if(!successGetLocation) {
                                        viewHolder.updateButton.setVisibility(View.VISIBLE);
                                        if(!FunctionsGlobal.isLocationEnabled(getContext())) {
                                            Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_SHORT).show();
                                        }

                                        if(mFusedLocationClient != null && locationCallback != null) {
                                            mFusedLocationClient.removeLocationUpdates(locationCallback);
                                        }

                                        locationRequest = LocationRequest.create();
                                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                        locationRequest.setInterval(3000);

                                        locationCallback = new LocationCallback() {
                                            @Override
                                            public void onLocationResult(LocationResult locationResult) {
                                                if(locationResult == null) {
                                                    return;
                                                }
                                                for (Location location : locationResult.getLocations()) {
                                                    if (location != null) {
                                                        updateDriverOnline(location);
                                                    }
                                                }
                                                if(mFusedLocationClient != null) {
                                                    mFusedLocationClient.removeLocationUpdates(locationCallback);
                                                }
                                            }
                                        };

                                        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                            return;
                                        }

                                        mFusedLocationClient.requestLocationUpdates(locationRequest,
                                                locationCallback,
                                                Looper.myLooper());

                                    }
                                }
                            });
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.updateButton.setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.updateButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Sends the driver's state with a PUT: the auto-accept value, the location when given, the
     * active type ids and the budgets, with driver_order always 1. The response may carry a
     * message, driver coordinates that start the heatmap and map, confirmed account values, the
     * active type list and the orders, and it reapplies the location service state through
     * setLocationService.
     */
    public void updateDriverOnline(Location location) {
        // getParams runs later, when Volley builds the body, and reads the auto-accept value from
        // the account, so it is copied in first.
        account.driver_auto_accept = autoBid;
        strReq = new StringRequest(Request.Method.PUT, ConstantsUrl.URL_ACCOUNT_DRIVER_UPDATE_ORDER_NEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (getContext() != null) {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, ConstantsTag.TAG_LOG_RESPONSE, response));

                    try {
                        JSONObject jObj = new JSONObject(response);
                        boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
                        if (success) {
                            if (!jObj.isNull(TAG_MESSAGE)) {
                                String message = jObj.getString(TAG_MESSAGE);
                                // A message with that fixed prefix is shown in a dialog titled
                                // with the prefix and closed by its button; any other message
                                // becomes a short toast.
                                if(message.startsWith("Akun ditangguhkan")) {
                                    final AlertDialog alert = new AlertDialog.Builder(getContext()).create();
                                    alert.setTitle("Akun ditangguhkan");
                                    alert.setMessage(message);
                                    alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.background_location_access_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alert.show();
                                } else {
                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            }

                            if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                JSONObject data = jObj.getJSONObject(ConstantsTag.TAG_DATA);
                                // Both coordinates present start the heatmap request, whose
                                // handler then draws the map centred on them; they are passed on
                                // as strings and parsed only in loadDriverMap.
                                if (!data.isNull(TAG_DRIVER_LAT) && !data.isNull(TAG_DRIVER_LNG)) {
                                    viewDriverHeatmap(data.getString(TAG_DRIVER_LAT), data.getString(TAG_DRIVER_LNG));
                                }

                                // Values the server returns are written back into the account; a
                                // null or absent field leaves the account's value as it was.
                                if (!data.isNull(TAG_DRIVER_ORDER)) {
                                    account.driver_order = data.getInt(TAG_DRIVER_ORDER);
                                }

                                if (!data.isNull(TAG_DRIVER_AUTO_ACCEPT)) {
                                    account.driver_auto_accept = data.getInt(TAG_DRIVER_AUTO_ACCEPT);
                                }

                                if (!data.isNull(TAG_DRIVER_BUDGET_MIN)) {
                                    account.driver_budget_min = data.getInt(TAG_DRIVER_BUDGET_MIN);
                                }

                                if (!data.isNull(TAG_DRIVER_BUDGET_MAX)) {
                                    account.driver_budget_max = data.getInt(TAG_DRIVER_BUDGET_MAX);
                                }

                                // A null holder means the view was destroyed before the response
                                // arrived, so labels, orders and the location service step are
                                // skipped.
                                if (viewHolder != null) {
                                    if (!data.isNull(TAG_DRIVER_TYPES_ACTIVE_FLAG)) {
                                        // The flag is a comma-separated list of type ids, counted
                                        // by splitting, e.g. 1,3,4 gives 3 active services; an
                                        // empty string gives 0, and a lone comma also gives 0
                                        // because split drops trailing empty strings.
                                        String types_active_flag = data.getString(TAG_DRIVER_TYPES_ACTIVE_FLAG);
                                        int activeType = 0;
                                        if (types_active_flag.length() > 0) {
                                            activeType = types_active_flag.split(",").length;
                                        }
                                        viewHolder.activeServiceLabel.setText(String.format(Locale.getDefault(), getString(R.string.account_driver_form_order_service_active), activeType));
                                    }

                                    if (!data.isNull(TAG_DRIVER_ORDERS)) {
                                        JSONArray driverOrders = data.getJSONArray(TAG_DRIVER_ORDERS);
                                        // Orders are replaced by the response's list, or set to
                                        // null when the field is absent; the label then counts
                                        // null as 0, while a null list takes the else branch
                                        // below.
                                        account.orders = Order.fromJsonAccountDriverView(driverOrders);
                                    } else {
                                        account.orders = null;
                                    }

                                    viewHolder.orderLabel.setText(String.format(Locale.getDefault(), getString(R.string.fragment_driver_info_dashboard_order_label), account.orders != null ? account.orders.size() : 0));
                                    if(account.orders != null && account.orders.size() == 0) {
                                        viewHolder.orderLayout.setEnabled(false);
                                        viewHolder.orderLayout.setBackgroundResource(R.drawable.background_no_order);
                                        viewHolder.orderLayout.setOnClickListener(null);
                                    } else {
                                        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.orderLayout, 10);
                                        viewHolder.orderLayout.setEnabled(true);
                                        viewHolder.orderLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (getActivity() != null) {
                                                    DriverOrderActiveDialog fragment = new DriverOrderActiveDialog();
                                                    fragment.init(R.layout.dialog_driver_order_active, account);
                                                    fragment.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_ACTIVE_ORDER);
                                                    fragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                                                    fragment.setCancelable(true);
                                                }
                                            }
                                        });
                                    }

                                    // Applies the driver_order just returned by the server,
                                    // starting or stopping the location service.
                                    setLocationService();
                                }

                            }
                        } else {
                            String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        }
                        // The refresh button comes back two seconds after any parsed response,
                        // success or not, so it stays hidden briefly after each update. Handler()
                        // binds to the current looper, the main one for Volley responses, and the
                        // try catches the case where the holder became null during the wait.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    viewHolder.updateButton.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 2000);

                    } catch (JSONException e) {
                        e.printStackTrace();

                        // A response that fails to parse also shows the button again after the
                        // same delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    viewHolder.updateButton.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 2000);
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Transport or HTTP errors only log, then bring the refresh button back after two
            // seconds if the view still exists.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_ORDER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewHolder != null) {
                            viewHolder.updateButton.setVisibility(View.VISIBLE);
                        }

                    }
                }, 2000);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            // Volley sends these as the form-encoded body of the PUT.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_DRIVER_ORDER, String.valueOf(1));
                params.put(TAG_DRIVER_AUTO_ACCEPT, String.valueOf(account.driver_auto_accept));

                if (location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }

                // Joins the ids of active, named entries of typesFiltered, e.g. active ids 2 and 5
                // build ,2,5 and the leading comma is cut to give 2,5; with none active a lone
                // comma is sent. typesFiltered must be non-null here, as the icon response sets it
                // before calling updateDriver.
                String types_active_flag = "";
                for (DriverType driverType : typesFiltered) {
                    if (driverType != null && driverType.name != null) {
                        if (driverType.active) {
                            types_active_flag += "," + driverType.type;
                        }
                    }
                }
                if (types_active_flag.length() > 0) {
                    params.put(TAG_DRIVER_TYPES_ACTIVE_FLAG, types_active_flag.substring(1));
                } else {
                    params.put(TAG_DRIVER_TYPES_ACTIVE_FLAG, ",");
                }

                params.put(TAG_DRIVER_BUDGET_MIN, String.valueOf(driver_budget_min));
                params.put(TAG_DRIVER_BUDGET_MAX, String.valueOf(driver_budget_max));
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_DRIVER_ORDER);
    }

    /**
     * On Android Q and later, when the need_background_location resource is 1, checks once per
     * instance whether background location is granted. If not, it shows an explanation dialog
     * whose dismissal requests the permissions, and returns true so onResume skips its own
     * loading; the permission results then call viewDriver. It returns false in every other case,
     * including when the permission is already held.
     */
    private boolean checkBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !backgroundLocationChecked && getResources().getInteger(R.integer.need_background_location) == 1) {
            backgroundLocationChecked = true;
            if (getContext() != null && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog alert = new AlertDialog.Builder(getContext()).create();
                alert.setTitle(getString(R.string.background_location_access_title));
                alert.setMessage(getString(R.string.background_location_access_content));
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.background_location_access_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
                // Set after show, which still takes effect because the user dismisses the dialog
                // later. Without any foreground location the plain location pair is requested
                // first, and its grant result asks again with background location added, since
                // background location can only be granted once foreground access is held.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (getActivity() != null) {
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ConstantRequests.REQUEST_PERMISSION_ACCESS_LOCATION_FOR_BACKGROUND_LOCATION);
                            } else {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, ConstantRequests.REQUEST_PERMISSION_ACCESS_BACKGROUND_LOCATION);
                            }
                        }
                    }
                });

                return true;
            }
        }
        return false;
    }

    /**
     * Keeps LocationService in line with account.driver_order: 1 starts it if not already running,
     * any other value stops a running one. On Android P and later the FOREGROUND_SERVICE
     * permission is checked first, and its grant result continues in onRequestPermissionsResult.
     * The first call per instance also starts the repeating marker updater.
     */
    private void setLocationService() {
        if (account.driver_order == 1) {
            if (!FunctionsGlobal.isMyServiceRunning(getContext(), LocationService.class)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.FOREGROUND_SERVICE}, ConstantRequests.REQUEST_PERMISSION_FOREGROUND_SERVICE);
                        Toast.makeText(getContext(), getString(R.string.permission_foreground_service), Toast.LENGTH_SHORT).show();
                    } else {
                        startLocationForegroundService();
                    }
                } else {
                    startLocationForegroundService();
                }
            }
        } else {
            if(FunctionsGlobal.isMyServiceRunning(getContext(), LocationService.class)) {
                Intent serviceIntent = new Intent(getContext(), LocationService.class);
                getContext().stopService(serviceIntent);
            }
        }

        if(isFirst) {
            isFirst = false;
            updateTime = 0;

            // The interval is stored in seconds, e.g. 10 gives 10000 ms between ticks; a stored 0
            // makes the runnable repost itself with no delay.
            final int updateLocationDurationInSeconds = prefManager.getUpdateLocationDuration();
            final int updateLocationDuration = updateLocationDurationInSeconds * 1000;
            final Handler repeatHandler = new Handler();
            repeatHandler.postDelayed(new Runnable() {

                public void run() {
                    if(getContext() != null) {
                        // Moves the marker only when preferences hold a location newer than the
                        // one last applied; the stored lat and lng are strings parsed here.
                        // updateTime advances only when a marker exists, so a newer location seen
                        // before the map is drawn is applied on a later tick.
                        if(updateTime < prefManager.getDriverLocationUpdateTime() ) {
                            LatLng pos = new LatLng(Double.parseDouble(prefManager.getDriverLat()), Double.parseDouble(prefManager.getDriverLng()) );
                            if(driverMarker != null) {
                                driverMarker.setPosition(pos);

                                CameraUpdate cameraUpdate =  CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                        .target(pos)
                                        .zoom(getContext().getResources().getInteger(R.integer.account_driver_default_zoom_map))
                                        .build());

                                if(mMap != null) {
                                    mMap.animateCamera(cameraUpdate);
                                }

                                //add update time
                                updateTime = prefManager.getDriverLocationUpdateTime();
                            }

                        }

                        // Reposts itself while the fragment is attached; once getContext is null
                        // the loop ends because nothing reposts it.
                        repeatHandler.postDelayed(this, updateLocationDuration);
                    }
                }
            }, updateLocationDuration);
        }
    }

    //location service
    public void startLocationForegroundService() {
        // Starts LocationService only when fine or coarse location is held; otherwise it does
        // nothing. From Android O the start goes through startForegroundService, after which the
        // service has to call startForeground within a few seconds.
        if(getContext() != null && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            Intent serviceIntent = new Intent(getContext(), LocationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(serviceIntent);
            } else {
                getContext().startService(serviceIntent);
            }
        }
    }

    /**
     * Routes grants back into the flow. Only the first entry of grantResults is checked, e.g. for
     * a fine and coarse request where fine is denied and coarse granted, nothing is retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // A granted foreground service permission first gives the background location dialog
            // its chance, then starts the service.
            if (requestCode == ConstantRequests.REQUEST_PERMISSION_FOREGROUND_SERVICE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getContext() != null) {
                        checkBackgroundLocationPermission();
                        startLocationForegroundService();
                    }
                }
            }
        }

        // A granted location permission retries updateDriver, which now passes its permission
        // check.
        if(requestCode == ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (getContext() != null) {
                    updateDriver();
                }
            }
        }

        // Foreground location granted: ask again with background location added, reporting under
        // the background code.
        if(requestCode == ConstantRequests.REQUEST_PERMISSION_ACCESS_LOCATION_FOR_BACKGROUND_LOCATION) {
            if (getContext() != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, ConstantRequests.REQUEST_PERMISSION_ACCESS_BACKGROUND_LOCATION);
            }
        }

        // After the background location request, whatever its outcome, the dashboard loads.
        if(requestCode == ConstantRequests.REQUEST_PERMISSION_ACCESS_BACKGROUND_LOCATION) {
            if (getContext() != null) {
                viewDriver();
            }
        }

    }

    /**
     * Forwards resume to the map and loads the dashboard unless the background dialog has just
     * been shown. Without any location permission loading still happens, since its chain reaches
     * updateDriver, which asks for the permission, but only while the count is below 6: resumes
     * one to five call viewDriver, the sixth also opens the app details settings, and later ones
     * only increment the count.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (viewHolder != null) {
            viewHolder.mapView.onResume();
        }
        if(!checkBackgroundLocationPermission()) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (askLocationPermission < 6) {
                    viewDriver();
                    if (askLocationPermission == 5) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        getActivity().startActivity(intent);
                    }
                }
                askLocationPermission++;
            } else {
                viewDriver();
            }
        }

    }

    /**
     * Starts the heatmap request when online; offline it only toasts and the map is not drawn.
     */
    private void viewDriverHeatmap(String latCustomer, String lngCustomer) {
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewDriverHeatmapOnline(latCustomer, lngCustomer);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches heat points and then draws the map. Points come from the cut_limit array of the data
     * object, each kept only when both lat and lng are non-null. A false success, absent data, or
     * a parse error part way through keeps whatever points were collected, possibly none, and the
     * map is still drawn; a request error draws it with no points.
     */
    private void viewDriverHeatmapOnline(String latCustomer, String lngCustomer) {
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_ORDER_VIEW_DRIVER_HEATMAP, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER_HEATMAP, ConstantsTag.TAG_LOG_RESPONSE, response));

                if (getActivity() != null) {
                    latLngs = new ArrayList<>();

                    try {
                        JSONObject jObj = new JSONObject(response);
                        boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
                        if (success) {
                            if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                JSONObject data = jObj.getJSONObject(ConstantsTag.TAG_DATA);
                                if (!data.isNull(TAG_CUT_LIMIT)) {
                                    JSONArray jCut = data.getJSONArray(TAG_CUT_LIMIT);
                                    for (int i = 0; i < jCut.length(); i++) {
                                        if (!jCut.getJSONObject(i).isNull(TAG_LAT) && !jCut.getJSONObject(i).isNull(TAG_LNG)) {
                                            latLngs.add(new LatLng(jCut.getJSONObject(i).getDouble(TAG_LAT), jCut.getJSONObject(i).getDouble(TAG_LNG)));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    loadDriverMap(latCustomer, lngCustomer);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER_HEATMAP, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                latLngs = new ArrayList<>();
                loadDriverMap(latCustomer, lngCustomer);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DRIVER_HEATMAP);
    }

    /**
     * Needs both coordinate strings; otherwise the map stays as it was. When the map is ready it
     * clears earlier markers and overlays, places the driver marker, moves the camera to the zoom
     * level from resources, then, only with a location permission, turns on the my-location layer
     * and adds the heat points; without permission it returns before either.
     */
    private void loadDriverMap(final String latCustomer, final String lngCustomer) {
        if(latCustomer != null && lngCustomer != null) {
            viewHolder.mapView.setVisibility(View.VISIBLE);
            viewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if(getContext() != null) {
                        mMap = googleMap;

                        googleMap.clear();

                        double lat = Double.parseDouble(latCustomer);
                        double lng = Double.parseDouble(lngCustomer);

                        LatLng customerLaLng = new LatLng(lat, lng);
                        driverMarker = googleMap.addMarker(new MarkerOptions().position(customerLaLng).title(getString(R.string.account_driver_map_marker)));

                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(customerLaLng, getContext().getResources().getInteger(R.integer.account_driver_default_zoom_map)));
                        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        googleMap.setMyLocationEnabled(true);

                        // add heat map
                        addHeatMap();
                    }
                }
            });
        }
    }

    /**
     * Draws the collected points as a tile overlay on mMap, which loadDriverMap assigns before
     * calling this, and shows a banner that hides itself on tap. With no points the banner is
     * hidden and no overlay is added; earlier overlays were already removed by googleMap.clear.
     */
    private void addHeatMap() {
        if(viewHolder != null) {
            if (latLngs != null && latLngs.size() > 0) {
                viewHolder.warningHeatmapMessage.setVisibility(View.VISIBLE);

                HeatmapTileProvider mProvider;
                // Create a heat map tile provider from the collected points.
                mProvider = new HeatmapTileProvider.Builder()
                        .data(latLngs)
                        .radius(50)
                        .build();
                mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mProvider));

                viewHolder.warningHeatmapMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.warningHeatmapMessage.setVisibility(View.GONE);
                    }
                });


            } else {
                viewHolder.warningHeatmapMessage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the map and holder references after destroying the map view, so handlers that arrive
     * later find them null and skip their UI work.
     */
    @Override
    public void onDestroyView() {
        mMap = null;
        if (viewHolder != null) {
            viewHolder.mapView.onDestroy();
        }
        viewHolder = null;
        super.onDestroyView();
    }

    /**
     * Pause is forwarded to the map view before the fragment itself pauses.
     */
    @Override
    public void onPause() {
        if (viewHolder != null) {
            viewHolder.mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (viewHolder != null) {
            viewHolder.mapView.onLowMemory();
        }
    }

    /**
     * Cancelling strReq stops delivery of the last request's response; earlier requests whose
     * reference was overwritten are not cancelled here. The fallback location callback is
     * unregistered so it sends no PUT while the fragment is stopped.
     */
    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }

        if (mFusedLocationClient != null && locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }

        super.onStop();

    }

    /**
     * Resetting isFirst lets a later setLocationService call start a new marker updater.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    /**
     * Turns the expand arrow back from 180 to 0 degrees over 500 ms; expandIcon below does the
     * reverse.
     */
    private void collapseIcon() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(viewHolder.arrowView, "rotation", 180, 0);
        anim.setDuration(500);
        anim.start();
    }

    private void expandIcon() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(viewHolder.arrowView, "rotation", 0, 180);
        anim.setDuration(500);
        anim.start();
    }

    /**
     * Looks up the dashboard widgets once per view. The toolbar title comes from the activity's
     * layout; all other views come from the fragment's own layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ImageView updateButton;
        public final MapView mapView;
        public final LinearLayout activeServiceLayout;
        public final TextView activeServiceLabel;
        public final LinearLayout orderLayout;
        public final TextView orderLabel;
        public final CardView topView;
        public final RelativeLayout balanceLayout;
        public final RelativeLayout pointLayout;
        public final LinearLayout contentDriver;
        public final TextView balanceLabel;
        public final TextView balanceTopUp;
        public final TextView pointLabel;
        public final ImageView balanceIcon;
        public final TextView balanceView;
        public final TextView pointView;
        public final TextView noListPointDriverView;
        public final TextView driverPointNoteView;
        public final ImageView arrowView;
        public final RecyclerView listPointDriver;
        public final TextView warningMessage;
        public final TextView warningHeatmapMessage;
        public final ImageButton scanQr;

        public ViewHolder(View view, Activity act) {
            toolbarText = act.findViewById(R.id.toolbar_title);
            updateButton = view.findViewById(R.id.button_update);
            mapView = view.findViewById(R.id.map_view);
            activeServiceLayout = view.findViewById(R.id.active_service_layout);
            activeServiceLabel = view.findViewById(R.id.active_service_label);
            orderLayout = view.findViewById(R.id.order_layout);
            orderLabel = view.findViewById(R.id.order_label);
            topView = view.findViewById(R.id.button_top);
            arrowView = view.findViewById(R.id.arrow_button);
            contentDriver = view.findViewById(R.id.content_driver);
            balanceLabel = view.findViewById(R.id.balance_label);
            balanceTopUp = view.findViewById(R.id.balance_top_up);
            pointLabel = view.findViewById(R.id.point_label);
            balanceView = view.findViewById(R.id.balance);
            pointView = view.findViewById(R.id.point);
            driverPointNoteView = view.findViewById(R.id.driver_point_note);
            balanceLayout = view.findViewById(R.id.balance_layout);
            listPointDriver = view.findViewById(R.id.list_point_driver);
            pointLayout = view.findViewById(R.id.point_layout);
            balanceIcon = view.findViewById(R.id.balance_icon);
            noListPointDriverView = view.findViewById(R.id.no_list_point_driver);
            warningMessage = view.findViewById(R.id.warning_message);
            warningHeatmapMessage = view.findViewById(R.id.warning_heatmap_message);
            scanQr = view.findViewById(R.id.scan_qr);

        }

    }
}
