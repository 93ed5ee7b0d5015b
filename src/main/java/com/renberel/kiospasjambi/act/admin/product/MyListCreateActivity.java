/*
 * Opens the list-entry form for a component. onCreate builds an Item from intent extras, then
 * fetches that component's list settings with an authenticated GET. A successful reply copies
 * quantity and flag settings onto the Item, and only then is a MyListFormFragment placed in the
 * container. The Item, the form fragment and a fixed state of 0 are exposed through the
 * MyListActivity getters. The request is cancelled in onStop and sent again in onStart if it was
 * cancelled before the form appeared.
 */
package com.renberel.kiospasjambi.act.admin.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.admin.product.MyListFormFragment;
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

/**
 * Activity for creating a list entry; loads the list info and shows the form
 */

public class MyListCreateActivity extends MyListActivity {
    private static final String TAG = MyListCreateActivity.class.getSimpleName();
    /**
     * Name of the query parameter used in the info URL.
     */
    private static final String TAG_COMPONENT_VUID = "component_vuid";
    /**
     * Keys read from the data object of the info reply.
     */
    private static final String TAG_USE_QUANTITY = "use_quantity";
    private static final String TAG_PREMIUM_FLAG = "premium_flag";
    private static final String TAG_COURRIER_SHOW_WARNING = "courrier_show_warning";
    private static final String TAG_PLATINUM_FLAG = "platinum_flag";
    private static final String TAG_USE_LABEL_FLAG = "use_label_flag";

    // request tag
    private static final String TAG_VIEW_MY_LIST_INFO = "view_my_list_info";

    /**
     * Built in onCreate and filled further by the info reply. getItem returns this same object, so
     * later changes are visible to whoever holds it.
     */
    private Item item;
    private PrefManager prefManager;
    /**
     * The last info request, kept so that onStop can cancel it and onStart can tell whether it was
     * cancelled. Still null if viewList found no connection.
     */
    private StringRequest strReq;
    /**
     * Stays null until a successful reply with data arrives. onStart and
     * MyListActivity.onBackPressed both treat null as meaning the form is not shown yet.
     */
    private MyListFormFragment myListFormFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(this);

        if (prefManager.getLayoutColorIcon()) {
            setContentView(R.layout.activity_default_black);
        } else {
            setContentView(R.layout.activity_default);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);
            // change background color
            CustomColor.changeBackgroundColor(this, toolbar);

            // change text color
            CustomColor.changeTextColorFont(this, toolbar.findViewById(R.id.toolbar_title));
        }

        Intent intent = getIntent();
        // A fresh Item on each creation. A missing extra leaves the matching field null.
        item = new Item();
        item.component_unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID);
        item.component_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID);
        item.component_name = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME);

        // Parent fields are copied only when a parent id was passed; otherwise they keep whatever
        // a new Item holds.
        if (intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID) != null) {
            item.parent_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID);
            item.parent_name = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME);
        }

        item.type = 0;

        // Sent only after the item is filled, because the request URL uses
        // item.component_view_uid.
        viewList();
    }

    private void viewList() {
        // When offline, only a toast is shown and no request is made, so onStart has nothing
        // cancelled to retry.
        if (FunctionsGlobal.isOnline(this)) {
            viewListOnline();
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The URL appends one query parameter. With a view uid of abc, the request goes to
     * URL_MY_LIST_INFO followed by ?component_vuid=abc; a null uid is formatted as the text null.
     */
    private void viewListOnline() {
        // prepare the Request
        strReq = new StringRequest(Request.Method.GET,
                String.format("%s?%s=%s", ConstantsUrl.URL_MY_LIST_INFO, TAG_COMPONENT_VUID, item.component_view_uid),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, ConstantsTag.TAG_LOG_RESPONSE, response));

                        JSONObject jObj;

                        try {
                            // A reply that is not a JSON object, or that lacks the success key,
                            // throws here and ends in the catch below with nothing shown to the
                            // user.
                            jObj = new JSONObject(response);

                            // check for success flag in json
                            if (jObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                // json object data
                                if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                    // Reached only when data is present. A successful reply with
                                    // null data shows neither the form nor a message.
                                    JSONObject jsonData = jObj.getJSONObject(ConstantsTag.TAG_DATA);

                                    // use_quantity has no null check, so a missing or non-numeric
                                    // value throws JSONException and the form is never added.
                                    item.app_use_quantity = jsonData.getInt(TAG_USE_QUANTITY);
                                    // A flag counts as set only when it is present and equal to 1:
                                    // a value of 1 gives true, while 0, 2 or null give false.
                                    item.premium_flag = !jsonData.isNull(TAG_PREMIUM_FLAG) && jsonData.getInt(TAG_PREMIUM_FLAG) == 1;
                                    item.courrier_show_warning = !jsonData.isNull(TAG_COURRIER_SHOW_WARNING) && jsonData.getInt(TAG_COURRIER_SHOW_WARNING) == 1;
                                    // Unlike the boolean flags, use_label_flag keeps its integer
                                    // value, and null is read as 0.
                                    item.use_label_flag = !jsonData.isNull(TAG_USE_LABEL_FLAG) ? jsonData.getInt(TAG_USE_LABEL_FLAG) : 0;
                                    item.platinum_flag = !jsonData.isNull(TAG_PLATINUM_FLAG) && jsonData.getInt(TAG_PLATINUM_FLAG) == 1;

                                    // Created only after the Item holds the reply's settings, so
                                    // those settings are already on the Item when the form is
                                    // added.
                                    myListFormFragment = new MyListFormFragment();
                                    // replace rather than add, so anything already in the
                                    // container is removed first.
                                    getSupportFragmentManager().beginTransaction().replace(R.id.container, myListFormFragment).commit();
                                }
                            } else {
                                // error in fetching json data, get the error msg
                                String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(MyListCreateActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP reply came back, such as on a timeout; in
                // that case nothing is logged or shown.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // The body bytes are decoded with the platform default charset.
                    String json = new String(response.data);
                    Log.i(TAG, json);

                    JSONObject jObj;
                    try {
                        jObj = new JSONObject(json);

                        // json object message
                        if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);

                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(MyListCreateActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }) {

            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() {
                // Built for each send of this request. It asks for JSON, passes the stored bearer
                // token as Authorization and sends the saved language as Accept-Language.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST_INFO);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Retries only when a request exists, onStop cancelled it and the form never arrived. On
        // the first start, onCreate has already sent a request that is not cancelled, so nothing
        // is repeated.
        if (strReq != null && strReq.isCanceled() && myListFormFragment == null) viewList();
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // Cancelling stops Volley from delivering the reply while the activity is stopped, so
            // no fragment transaction runs in that state.
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Here item is the MenuItem parameter, which hides the Item field of the same name.
        int id = item.getItemId();
        // The up arrow goes through onBackPressed, so the list reload in MyListActivity also runs
        // for it.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public MyListFormFragment getMyListFormFragment() {
        return myListFormFragment;
    }

    @Override
    public Item getItem() {
        return item;
    }

    @Override
    public int getState() {
        // The create screen always reports state 0.
        return 0;
    }
}
