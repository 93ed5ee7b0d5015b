/*
 * Shows one list item fetched from the server and picks a screen for it based on the item's type.
 * onCreate reads the item's identity from the launching Intent, and viewItem posts it through
 * Volley. The response builds an Item and adds a matching fragment to the container; premium
 * call-to-action items run their action and close instead. For web-based items, the activity
 * builds a WebChromeClient that the web fragment fetches through getWebChromeClient. That client
 * routes file-upload, camera, location and media permission requests back through onActivityResult
 * and the permission helpers below. Back navigation and onStop check the courier fragment's buy
 * state and the web fragment's history before the default behaviour runs.
 */
package com.renberel.kiospasjambi.act.item;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.fragment.item.ItemViewBlogFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewCourrierFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewPPOBFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewPlaceFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewProductFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewServiceFragment;
import com.renberel.kiospasjambi.fragment.item.ItemViewWebFragment;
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
import com.renberel.kiospasjambi.model.CTAButton;
import com.renberel.kiospasjambi.model.Item;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the fetched item, the chosen fragment and any pending WebView upload callback as instance
 * state, which the fragments reach through the public getters and setters at the end.
 */
public class ItemViewActivity extends CustomActivity{
    private static final String TAG = ItemViewActivity.class.getSimpleName();

    /**
     * Keys of the POST parameters sent in getParams and of the JSON response fields read in
     * onResponse; TAG_VIEW_ITEM also tags the request in the Volley queue and in log lines.
     */
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VIEW_ITEM = "view_item";
    private static final String TAG_VERSION = "version";
    private static final String TAG_ITEM = "item";

    // ITEM CONTENT
    private static final String TAG_CODENAME = "codename";
    private static final String TAG_LIST_ID = "list_id";

    /**
     * Request codes matched to the switch cases in check_permission: 1 checks fine location and 2
     * checks external storage writing.
     */
    private static final int loc_perm = 1;
    private static final int file_perm = 2;

    /**
     * codename and listId are read from the Intent only when no view_uid was passed, so exactly
     * one of the two identity forms is sent to the server.
     */
    private String codename, listId;
    private String view_uid;
    private String parent_view_uid;
    private String parent_name;
    private final boolean closeLogin = false;
    /**
     * The last item-view request; onStop cancels it and onStart uses its cancelled state to decide
     * whether to fetch again.
     */
    private StringRequest strReq;

    /**
     * Assigned in viewItem before the request is queued, so getParams and the call-to-action
     * branch can read it; onCreate uses its own local instance only to pick the layout.
     */
    private PrefManager prefManager;
    private Item item;
    /**
     * Stays null until a successful response picks a fragment, and it also stays null on the
     * call-to-action path; finishFragment and onBackPressed branch on it.
     */
    private Fragment fragment = null;
    /**
     * When true, a premium call-to-action that reports no handled action leaves the activity open
     * instead of finishing it.
     */
    private boolean link_view_open = false;

    // webview

    private WebView webView = null;

    /**
     * Copied from SmartWebView when the class loads; they gate file upload and camera capture in
     * the chooser and permission code.
     */
    static boolean ASWP_FUPLOAD = SmartWebView.ASWP_FUPLOAD;
    static boolean ASWP_CAMUPLOAD = SmartWebView.ASWP_CAMUPLOAD;
    /**
     * Request code that ties the chooser result in onActivityResult to the pending WebView upload
     * callbacks.
     */
    private static final int asw_file_req = 23;
    private static final String ASWV_F_TYPE = SmartWebView.ASWV_F_TYPE;
    /**
     * "file:" URI of the temporary camera image; onActivityResult uses it when the result Intent
     * is null, which is the case when the camera wrote straight to EXTRA_OUTPUT.
     */
    private String asw_cam_message;
    /**
     * Pending multi-file callback from onShowFileChooser; it is cleared after each delivery so a
     * later chooser starts fresh.
     */
    private ValueCallback<Uri[]> asw_file_path;
    private ValueCallback<Uri> asw_file_message;
    /**
     * Only built for link items, premium widget items, or after the WebView permission result;
     * until then getWebChromeClient returns null.
     */
    private WebChromeClient webChromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The black layout is used when the icon-colour preference is set; both layouts must
        // contain R.id.toolbar and R.id.container.
        PrefManager prefManager = new PrefManager(this);
        if(prefManager.getLayoutColorIcon()){
            setContentView(R.layout.activity_item_default_black);
        }else{
            setContentView(R.layout.activity_item_default);
        }


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            CustomColor.changeBackgroundColor(this, toolbar);
            CustomColor.changeTextColorFont(this, toolbar.findViewById(R.id.toolbar_title));
        }

        final Intent intent = getIntent();

        // A list view id takes precedence; codename and list number are the fallback identity used
        // when it is absent.
        view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);
        if (view_uid == null) {
            codename = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_APP_CODENAME);
            listId = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_NUMBER_ID);
        }

        // Parent id and name are optional; the parent id is sent to the server only when present.
        parent_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID);
        parent_name = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME);
        link_view_open = intent.getBooleanExtra(ConstantsExtras.EXTRA_SELECTED_LINK_VIEW_OPEN, false);

        // A recreated activity has no item yet, so the restored fragments are removed and the
        // item is fetched again; the response adds a new fragment.
        if (savedInstanceState != null) removeRestoredFragments();
        // The fetch runs on every create, including recreation, because the item is not kept
        // across instances.
        viewItem();
    }

    /**
     * When offline it only shows a toast and sends nothing, so strReq is not replaced and
     * onStart's retry condition does not change.
     */
    private void viewItem() {
        if (FunctionsGlobal.isOnline(this)) {
            prefManager = new PrefManager(this);
            viewItemOnline();
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the POST request whose listener decodes the item and mounts its fragment; nothing is
     * shown until that listener runs on the main thread.
     */
    private void viewItemOnline() {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ITEM_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, ConstantsTag.TAG_LOG_RESPONSE, response));

                JSONObject jObj;
                try {
                    jObj = new JSONObject(response);

                    // Only a false error flag with a non-null item adds a fragment; an error flag
                    // shows the server message, and a null item leaves the container empty.
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {

                        if (!jObj.isNull(TAG_ITEM)) {
                            JSONObject jObjItem = jObj.getJSONObject(TAG_ITEM);
                            // Parsed with FROM_ITEM_VIEW; its type, premium_flag, style, content
                            // and label_search drive the branches below.
                            item = new Item(jObjItem, Item.FROM_ITEM_VIEW);

                            // the item type decides which fragment shows it
                            fragment = null;
                            // Premium status decides between the specialised screen and the blog
                            // screen for courier, widget and call-to-action items. For example, a
                            // courier item without premium_flag gets ItemViewBlogFragment, and any
                            // unmatched type falls back to ItemViewProductFragment.
                            if (item.type == Item.TYPE_PRODUCT) {
                                fragment = new ItemViewProductFragment();
                            } else if (item.type == Item.TYPE_SERVICE) {
                                fragment = new ItemViewServiceFragment();
                            } else if (item.type == Item.TYPE_BLOG) {
                                fragment = new ItemViewBlogFragment();
                            } else if (item.type == Item.TYPE_COURRIER) {
                                if (item.premium_flag) {
                                    fragment = new ItemViewCourrierFragment();
                                }else{
                                    fragment = new ItemViewBlogFragment();
                                }
                            } else if (item.type == Item.TYPE_PLACE) {
                                fragment = new ItemViewPlaceFragment();
                            } else if (item.type == Item.TYPE_PPOB) {
                                fragment = new ItemViewPPOBFragment();
                            } else if (item.type == Item.TYPE_LINK) {
                                // The chrome client is created before the web fragment, so the
                                // fragment can fetch it through getWebChromeClient once it is
                                // attached.
                                makeWebChromeClient();
                                fragment = new ItemViewWebFragment();
                            } else if (item.type == Item.TYPE_WIDGET) {
                                if (item.premium_flag) {
                                    makeWebChromeClient();
                                    fragment = new ItemViewWebFragment();
                                }else {
                                    fragment = new ItemViewBlogFragment();
                                }
                            }else if (item.type == Item.TYPE_CTA) {
                                if (item.premium_flag) {
                                    // The item's content, style and label_search become the
                                    // button's value, type and label, so a premium call-to-action
                                    // item acts like a tapped button and shows no fragment.
                                    CTAButton ctaButton = new CTAButton();
                                    ctaButton.value = item.content;
                                    ctaButton.type = item.style;
                                    ctaButton.label = item.label_search;
                                    // The current strReq and the field prefManager are handed over
                                    // to CTAOnClick, and the boolean it returns is used only in
                                    // the check below.
                                    boolean cta = FunctionsGlobal.CTAOnClick(ItemViewActivity.this, ctaButton, prefManager, strReq, null);

                                    // Both returns skip the fragment transaction, so fragment
                                    // stays null. The activity stays open only when link_view_open
                                    // is set and CTAOnClick returned false; every other outcome
                                    // finishes it.
                                    if(link_view_open && !cta){
                                        return;
                                    }
                                    finish();
                                    return;
                                }else {
                                    fragment = new ItemViewBlogFragment();
                                }

                            }else {
                                // The fragment is added rather than replaced, so any fragment
                                // already in R.id.container stays below it.
                                fragment = new ItemViewProductFragment();
                            }

                            // Pada saat kode di bawah ini dijalankan
                            // maka halaman data item akan tampil pada view
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.container, fragment).commit();
                        }

                    } else {
                        // Error. Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        // The message comes from the response's error-message field; a missing
                        // field throws JSONException, which the catch below only prints.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(ItemViewActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; no toast is shown and no fragment is
                // added.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ITEM, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            // Posting parameters ke item view url
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it sends the request, so it reads the field values
                // current at that moment.
                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                // Mirrors onCreate: codename and list_id are sent only when view_uid is null,
                // otherwise only view_uid.
                if (view_uid == null) {
                    params.put(TAG_CODENAME, codename);
                    params.put(TAG_LIST_ID, listId);
                } else {
                    params.put(TAG_VIEW_UID, view_uid);
                }

                if (parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, parent_view_uid);
                }

                // The version parameter is always the string "1".
                params.put(TAG_VERSION, "1");
                return params;
            }

        };


        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ITEM);
    }

    /**
     * Handles three kinds of results: the upload chooser, a nested item view that returns a menu
     * view id, and a form view.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        // The status bar colour is reset to colorPrimary on every chooser return, including
        // cancels.
        if (requestCode == asw_file_req) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ItemViewActivity.this.getResources().getColor(R.color.colorPrimary));
            // results stays null on cancel or when no Uri can be recovered, and null is still
            // delivered below so the WebView's pending chooser is released.
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                if (requestCode == asw_file_req) {
                    // If no callback is pending there is nothing to deliver, so the method returns
                    // before the clean-up below.
                    if (asw_file_path == null && asw_file_message == null) {
                        return;
                    }
                    // A null Intent means the camera saved to the file named in asw_cam_message;
                    // otherwise the picked content Uri comes from getDataString.
                    if (intent == null) {
                        if (asw_cam_message != null) {
                            results = new Uri[]{Uri.parse(asw_cam_message)};
                        }
                    } else {
                        String dataString = intent.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
            }
            // Each callback is nulled after it is invoked once, so a later result cannot reach a
            // stale callback.
            if (asw_file_path != null) {
                asw_file_path.onReceiveValue(results);
                asw_file_path = null;
            } else if (asw_file_message != null) {
                // The single-Uri callback receives only the first Uri, or null.
                asw_file_message.onReceiveValue(results == null ? null : results[0]);
                asw_file_message = null;
            }
        } else if(requestCode == ConstantRequests.REQUEST_ITEM_VIEW){
            // A nested item view that returns a menu view id passes it up to this activity's
            // caller and closes this screen as well.
            if (resultCode == RESULT_OK) {
                String view_uid = intent.getStringExtra(Constants.RESULT_MENU_VIEW_UID);
                if(view_uid != null){
                    Intent result = new Intent();
                    result.putExtra(Constants.RESULT_MENU_VIEW_UID, view_uid);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        }else if (requestCode == ConstantRequests.REQUEST_FORM_VIEW) {
            // A form view closes this activity whatever its result code is.
            finish();
        }
    }

    /**
     * Builds a new chrome client each time it is called; anything that already fetched the earlier
     * one through getWebChromeClient keeps that instance.
     */
    private void makeWebChromeClient() {
        webChromeClient = new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> f_path, FileChooserParams fileChooserParams) {
                // The permission request sent from here is asynchronous, so the chooser below
                // opens without waiting for the user's answer.
                get_file();
                if (!ASWP_FUPLOAD) return true;
                // Only one multi-file callback is held at a time; an earlier unanswered one
                // receives null before it is replaced.
                if (asw_file_path != null) {
                    asw_file_path.onReceiveValue(null);
                }
                asw_file_path = f_path;

                Intent chooserIntent;
                Intent[] intentArray;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(ASWV_F_TYPE);
                // A camera option is offered only when an app handles ACTION_IMAGE_CAPTURE and the
                // temporary file was created; if file creation fails, the camera intent is
                // dropped.
                if (ASWP_CAMUPLOAD) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        File photoFile = null;
                        try {
                            photoFile = create_image();
                            takePictureIntent.putExtra("PhotoPath", asw_cam_message);
                        } catch (IOException ex) {
                            Log.e(TAG, "Image file creation failed", ex);
                        }
                        // The camera is told to write to the temporary file, and the same path is
                        // kept as a "file:" URI for onActivityResult.
                        if (photoFile != null) {
                            asw_cam_message = "file:" + photoFile.getAbsolutePath();
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        } else {
                            takePictureIntent = null;
                        }
                    }
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        intentArray = new Intent[0];
                    }
                } else {
                    intentArray = new Intent[0];
                }

                // The content picker is the chooser's main intent, and EXTRA_INITIAL_INTENTS adds
                // the camera option beside it; the array is empty when there is no camera option.
                chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                startActivityForResult(chooserIntent, asw_file_req);
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // The dialog cannot be dismissed by tapping outside it, so the origin always gets
                // an answer through one of the two buttons.
                new AlertDialog.Builder(ItemViewActivity.this)
                        .setTitle(origin)
                        .setMessage("Location")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The last argument false means WebView does not remember the
                                // decision, so the origin asks again on its next request.
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .show();
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Lists every requested resource, one per line, and grants or denies them as one
                // group.
                new AlertDialog.Builder(ItemViewActivity.this)
                        .setTitle(String.valueOf(request.getOrigin()))
                        .setMessage(TextUtils.join("\n", request.getResources()))
                        .setCancelable(false)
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
                        .show();
            }

            // The single-Uri form of the chooser; it offers no camera option, and its result comes
            // back through asw_file_message. When file upload is disabled it does nothing, so the
            // callback is never answered.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                if (ASWP_FUPLOAD) {
                    asw_file_message = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType(ASWV_F_TYPE);
                    startActivityForResult(Intent.createChooser(i, ItemViewActivity.this.getString(R.string.fl_chooser)), asw_file_req);
                }
            }
        };
    }

    /**
     * Only the WebView permission code is handled, and it rebuilds the chrome client; results for
     * the file_perm code are not acted on here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == ConstantRequests.REQUEST_PERMISSION_WEBVIEW){
            makeWebChromeClient();
        }
    }

    /**
     * Requests storage, camera, or both, depending on the flags and on what is missing. For
     * example, with both flags on and only camera missing, the first branch fails because storage
     * is granted, the second fails, and the third asks for CAMERA alone. Every branch uses request
     * code file_perm.
     */
    public void get_file() {
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
        if (ASWP_FUPLOAD && ASWP_CAMUPLOAD && !check_permission(file_perm) && !check_permission(3)) {
            ActivityCompat.requestPermissions(this, perms, file_perm);
        } else if (ASWP_FUPLOAD && !check_permission(file_perm)) {
            String[] p = {perms[0]};
            ActivityCompat.requestPermissions(ItemViewActivity.this, p, file_perm);
        } else if (ASWP_CAMUPLOAD && !check_permission(3)) {
            String[] p = {perms[1]};
            ActivityCompat.requestPermissions(ItemViewActivity.this, p, file_perm);
        }
    }

    /**
     * Maps 1 to fine location, 2 to external storage writing and 3 to camera; any other code
     * reports not granted.
     */
    public boolean check_permission(int permission) {
        switch (permission) {
            case 1: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
            case 2: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
            case 3: {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }

            }
            default:
                return false;
        }
    }

    /**
     * createTempFile inserts a random part between the prefix and the ".jpg" suffix, so two
     * captures with the same date stamp still get different files in the public Pictures
     * directory.
     */
    private File create_image() throws IOException {
        SimpleDateFormat date_stamp = new SimpleDateFormat("yyyy_MM_ss");
        String image_time = date_stamp.format(new Date());
        String imageName = "file_" + image_time + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageName, ".jpg", storageDir);
    }

    /**
     * Fetches again only when onStop cancelled the request before any item arrived; once item is
     * set, returning to the screen sends no new request.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (strReq != null && strReq.isCanceled() && item == null) {
            viewItem();
        }
    }

    /**
     * While the courier fragment has a buy request in progress, the item request is not cancelled
     * and a pending-checkout toast is shown instead.
     */
    @Override
    public void onStop() {

        if (fragment instanceof ItemViewCourrierFragment && ((ItemViewCourrierFragment) fragment).isOnBuyRequest()) {
            Toast.makeText(this, R.string.cart_checkout_pending_process, Toast.LENGTH_SHORT).show();
        } else {
            if (strReq != null) {
                strReq.cancel();
            }
        }
        super.onStop();
    }

    /**
     * Routes the toolbar's up arrow through onBackPressed, so the courier and web guards apply to
     * it too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {

        // The checks run in order: a pending courier purchase blocks leaving; the courier pick
        // state goes back to the form; the web fragment goes back in its history; everything else
        // closes normally.
        if (fragment instanceof ItemViewCourrierFragment && ((ItemViewCourrierFragment) fragment).isOnBuyRequest()) {
            Toast.makeText(this, R.string.cart_checkout_pending_process, Toast.LENGTH_SHORT).show();
        } else if (fragment instanceof ItemViewCourrierFragment && ((ItemViewCourrierFragment) fragment).getState() == ItemViewCourrierFragment.STATE_PICK) {

            // Style 1 returns the courier fragment to the call state and any other style to the
            // route state; the picked location is saved before the form animation plays.
            if (item.style == 1) {
                ((ItemViewCourrierFragment) fragment).changeState(ItemViewCourrierFragment.STATE_CALL);
            }else{
                ((ItemViewCourrierFragment) fragment).changeState(ItemViewCourrierFragment.STATE_ROUTE);
            }
            ((ItemViewCourrierFragment) fragment).saveLocation();
            ((ItemViewCourrierFragment) fragment).changeAnimation(ItemViewCourrierFragment.ANIMATION_SHOW_FORM);
        }else if(fragment instanceof ItemViewWebFragment){
            // webView is set by the fragment through setWebView; while it is null or has no
            // history, the activity closes.
            if(webView != null && webView.canGoBack()){
                webView.goBack();
            }else{
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes the activity only when no fragment was chosen, for example after an error response or
     * a call-to-action that kept the screen open.
     */
    public void finishFragment() {

        if (fragment == null) {
            finish();
        }
    }


    /**
     * Returns null until a successful response has been parsed.
     */
    public Item getItem() {

        return item;
    }

    /**
     * Returns null unless the item is a link, a premium widget, or the WebView permission result
     * has arrived.
     */
    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    /**
     * Lets the web fragment register its WebView so that back presses can walk its history.
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }
}
