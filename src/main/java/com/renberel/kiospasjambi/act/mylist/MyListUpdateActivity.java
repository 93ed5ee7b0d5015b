/*
 * Opens the list form for an existing entry, which must first be fetched. onCreate reads the
 * component and list ids from the intent. On each creation, viewList checks connectivity and then
 * posts them through Volley to the partner view endpoint, along with the user token, language and
 * app id. A successful response becomes the Item, and only then is the MyListFormFragment added,
 * so getItem and getMyListFormFragment return null until that happens. onStop cancels any pending
 * request.
 */
package com.renberel.kiospasjambi.act.mylist;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.mylist.MyListFormFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListUpdateActivity extends MyListActivity {
    private static final String TAG = MyListUpdateActivity.class.getSimpleName();

    // Initialization components
    private StringRequest strReq;
    /**
     * viewList assigns this before building the request. getParams reads it when Volley sends the
     * request, so it must be set before viewListOnline runs.
     */
    private PrefManager prefManager;
    public MyListFormFragment myListFormFragment;

    // Variables
    private Item item;

    // Values
    private String component_view_uid;
    /**
     * Sent as the view_uid parameter and written onto the fetched Item after parsing.
     */
    private String view_uid;

    // Tag parameters
    private static final String TAG_VIEW_MY_LIST = "view_my_list";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_LIST = "list";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get preference
        PrefManager prefManager = new PrefManager(this);
        // Set content
        if (prefManager.getLayoutColorIcon()){
            setContentView(R.layout.activity_default_black);
        }else {
            setContentView(R.layout.activity_default);
        }

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            CustomColor.changeBackgroundColor(this, toolbar);
            CustomColor.changeTextColorFont(this, toolbar.findViewById(R.id.toolbar_title));
        }

        // Get intent
        Intent intent = getIntent();
        component_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID);
        // These are read before viewList so that getParams and the response handler can use them.
        view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID);

        // A recreated activity has no item yet, so the restored form fragments are removed and
        // the list is fetched again; the response adds a new form fragment.
        if (savedInstanceState != null) removeRestoredFragments();
        viewList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Method view list (Partner)
     */
    private void viewList() {
        // When offline, only a toast is shown: no request is made and the container stays empty.
        if (FunctionsGlobal.isOnline(this)) {
            prefManager = new PrefManager(this);
            viewListOnline();
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method view list (Partner) to online server
     */
    private void viewListOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The server reports failure with a true error flag and a message. A false
                    // flag with a null list leaves the screen without a form fragment.
                    if (!jsonObject.getBoolean(ConstantsTag.TAG_ERROR)) {
                        if (!jsonObject.isNull(TAG_LIST)) {
                            JSONObject objList = jsonObject.getJSONObject(TAG_LIST);
                            // The ids from the intent are written after construction, so they
                            // override any values parsed from the list object.
                            item = new Item(objList, Item.FROM_UPDATE_MY_LIST);
                            item.component_view_uid = component_view_uid;
                            item.view_uid = view_uid;

                            // The fragment is added only after item is set, because it reads its
                            // data through getItem.
                            myListFormFragment = new MyListFormFragment();
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.container, myListFormFragment)
                                    .commit();
                        }
                    } else {
                        // Tampilkan pesan kesalahan
                        String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, error_message));
                        Toast.makeText(MyListUpdateActivity.this, error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed body is printed and its parse message is shown to the user.
                    e.printStackTrace();
                    Toast.makeText(MyListUpdateActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged: the user sees nothing and no fragment is
                // added.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when sending, building the POST form body from the token,
                // language, the two ids and the app id string resource.
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, component_view_uid);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        // Add request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A request cancelled in onStop before an item arrived is issued again on return.
        if (strReq != null && strReq.isCanceled() && item == null) {
            viewList();
        }
    }

    @Override
    public void onStop() {
        // strReq is null if viewListOnline never ran, for example when offline. Cancelling keeps
        // the response listener from running after the screen has stopped, so no fragment
        // transaction starts on a stopped activity.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public Item getItem() {
        return item;
    }

    @Override
    public MyListFormFragment getMyListFormFragment() {
        return myListFormFragment;
    }

    @Override
    public int getState() {
        // 1 marks the update screen; the create screen returns 0.
        return 1;
    }
}
