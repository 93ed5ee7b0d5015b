/*
 * Shows the edit screen for one stored list entry, chosen by three ids passed in the launching
 * intent. onCreate picks a layout from a preference, styles the toolbar, reads the ids and sends
 * an authenticated GET for the entry. A successful response builds the shared Item and swaps a new
 * MyListFormFragment into the container. The menu-driven methods and the getters then reach the
 * item and fragment through this activity. onStop cancels the request, and onStart sends it again
 * only if no item arrived before the cancel.
 */
package com.renberel.kiospasjambi.act.admin.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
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

public class MyListUpdateActivity extends MyListActivity {

    private static final String TAG = MyListUpdateActivity.class.getSimpleName();
    private static final String TAG_VIEW_MY_LIST = "view_my_list";
    private static final String TAG_PLATINUM_FLAG = "platinum_flag";

    private String component_unique_id;
    private String component_view_uid;
    private String unique_id;

    private PrefManager prefManager;
    private StringRequest strReq;

    private Item item;
    public MyListFormFragment myListFormFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A local PrefManager used only for the layout choice; the field of the same name is set
        // later in viewList.
        PrefManager prefManager = new PrefManager(this);
        if (prefManager.getLayoutColorIcon()) {
            setContentView(R.layout.activity_default_black);
        }
        else {
            setContentView(R.layout.activity_default);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            CustomColor.changeBackgroundColor(this, toolbar);
            TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
            CustomColor.changeTextColorFont(this, toolbarTitle);
        }

        Intent intent = getIntent();
        component_unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID);
        component_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID);
        // All three ids are copied onto the Item once the response arrives; the last one also
        // forms the request path.
        unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID);
        // A recreated activity has no item yet, so the restored form fragments are removed and
        // the list is fetched again; the response adds a new form fragment.
        if (savedInstanceState != null) removeRestoredFragments();
        viewList();
    }

    @Override
    public int getState() {
        return 1;
    }

    /**
     * This and the next three methods pass menu actions to the form fragment, so they may only be
     * called after a successful response has created it.
     */
    public void getPullUp() {
        myListFormFragment.changePullUp();
    }

    public void getVisibility() {
        myListFormFragment.changeVisible();
    }

    public void duplicateProduct() {
        myListFormFragment.duplicateProduct();
    }

    public void getLinkView() {
        myListFormFragment.linkView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void viewList() {
        if (FunctionsGlobal.isOnline(this)) {
            // The field must be set before the request is queued, because getHeaders reads the
            // token and language from it when Volley sends the request.
            prefManager = new PrefManager(this);
            viewListOnline();
        }
        else Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void viewListOnline() {
        // The URL is the list endpoint followed by the entry id, for example ".../<list url>/42"
        // when unique_id is "42".
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", ConstantsUrl.URL_MY_LIST, unique_id), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);
                    boolean success = json.getBoolean(ConstantsTag.TAG_SUCCESS);
                    // If success is true but data is null, no item or fragment is created and no
                    // message is shown.
                    if (success) {
                        if (!json.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject data = json.getJSONObject(ConstantsTag.TAG_DATA);
                            // The fields set below come from the intent rather than the response,
                            // so the form sees the same ids that opened this screen.
                            item = new Item(data, Item.FROM_UPDATE_MY_LIST);
                            item.component_unique_id = component_unique_id;
                            item.component_view_uid = component_view_uid;
                            item.unique_id = unique_id;
                            // True only when the key is present and holds 1; a missing key, null,
                            // 0 or 2 all give false.
                            item.platinum_flag = !data.isNull(TAG_PLATINUM_FLAG) && data.getInt(TAG_PLATINUM_FLAG) == 1;
                            myListFormFragment = new MyListFormFragment();
                            // replace rather than add, so a second response cannot stack a second
                            // form in the container.
                            getSupportFragmentManager().beginTransaction().replace(R.id.container, myListFormFragment).commit();
                        }
                    }
                    else {
                        String message = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(MyListUpdateActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body or a missing success key lands here and shows the parser's
                    // message as a toast.
                    Toast.makeText(MyListUpdateActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String responseData = new String(response.data);
                    Log.i(TAG, responseData);
                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        // The toast only appears when the error body is JSON with a non-null
                        // message; otherwise the failure is only logged.
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(MyListUpdateActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-fetches only after onStop cancelled an unfinished request; once an item exists,
        // returning to the screen sends nothing.
        if (strReq != null && strReq.isCanceled() && item == null) viewList();
    }

    @Override
    public void onStop() {
        // Cancelling before super.onStop keeps the listener from touching the screen while it is
        // stopped.
        if (strReq != null) strReq.cancel();
        super.onStop();
    }

    @Override
    public Item getItem() { return item; }
    @Override
    public MyListFormFragment getMyListFormFragment() { return myListFormFragment; }

}
