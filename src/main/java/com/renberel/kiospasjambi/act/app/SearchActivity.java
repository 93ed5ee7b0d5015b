/*
 * Runs a product search screen with an optional row of selectable labels above the results. On
 * start the query, label string and parent fields come from the intent or, after recreation, from
 * the saved bundle. It then fetches the app's settings: they decide whether labels are shown,
 * which default labels exist and the search hint, and only then is a SearchFragment attached to
 * load results. Later searches arrive through onNewIntent or a cleared query and ask the fragment
 * to reload. getQuery and getLabel rebuild the current query and the comma-joined selected labels
 * from the SearchView and the label list.
 */
package com.renberel.kiospasjambi.act.app;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.SearchLabelActivity;
import com.renberel.kiospasjambi.adapter.app.SearchLabelAdapter;
import com.renberel.kiospasjambi.fragment.app.SearchFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.App;
import com.renberel.kiospasjambi.model.Label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends SearchLabelActivity {

    private static final String TAG = SearchActivity.class.getSimpleName();
    private static final String TAG_VIEW_APP = "view_app";
    private static final String STATE_QUERY = "state_query";
    private static final String STATE_LABEL = "state_label";
    private static final String STATE_PARENT_VIEW_UID = "state_parent_view_uid";
    private static final String STATE_PARENT_NAME = "state_parent_name";

    public static final int CATEGORY_POPULAR = 0;
    public static final int CATEGORY_LATEST = 1;
    public static final int CATEGORY_CHEAPEST = 2;
    public static final int CATEGORY_MOST_EXPENSIVE = 3;

    private RecyclerView labelList;

    private PrefManager prefManager;
    private StringRequest strReq;

    private ArrayList<Label> labelArr;

    private SearchFragment searchFragment;
    private SearchView searchView;

    /**
     * These four values are read from the intent on a fresh start and from the saved bundle on
     * recreation; the bundle copies are written by onSaveInstanceState.
     */
    public String query;
    public String label;
    public String parent_view_uid;
    public String parent_name;

    private App app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar colour comes from a preference rather than the layout.
        toolbar.setBackgroundColor(CustomColor.getColorByPref(this));
        setSupportActionBar(toolbar);

        labelArr = new ArrayList<>();
        prefManager = new PrefManager(this);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            query = intent.getStringExtra(ConstantsExtras.EXTRA_SEARCH_QUERY);
            label = intent.getStringExtra(ConstantsExtras.EXTRA_SEARCH_LABEL);
            parent_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID);
            parent_name = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME);
        }
        else {
            query = savedInstanceState.getString(STATE_QUERY);
            label = savedInstanceState.getString(STATE_LABEL);
            parent_view_uid = savedInstanceState.getString(STATE_PARENT_VIEW_UID);
            parent_name = savedInstanceState.getString(STATE_PARENT_NAME);
        }

        labelList = findViewById(R.id.label_list);
        // The request is queued before the SearchView is set up, but its reply arrives later on
        // the main thread, which is why the reply checks searchView before setting the hint.
        viewApp();

        if (getSupportActionBar() != null) {
            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // The SearchView and title block exist only when an action bar was installed;
            // otherwise searchView stays null.
            searchView = findViewById(R.id.main_toolbar_search);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            if (query != null)
                searchView.setQuery(query, false);

            // Clearing focus keeps the keyboard from opening on entry even though the view is
            // shown expanded.
            searchView.setFocusable(false);
            searchView.setIconifiedByDefault(false);
            searchView.clearFocus();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false lets the SearchView run its default submit, which sends an
                    // ACTION_SEARCH intent that handleIntent processes when it is delivered
                    // through onNewIntent.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Reload the results once the query is cleared
                    if ((newText == null) || (newText.length() == 0)) {
                        search();
                    }
                    return false;
                }
            });

            TextView toolbarTitle = findViewById(R.id.toolbar_title);
            CustomColor.changeTextColorFont(this, toolbarTitle);

            if (parent_view_uid != null) {
                toolbarTitle.setVisibility(View.VISIBLE);
                toolbarTitle.setText(parent_name);
            }
            else toolbarTitle.setVisibility(View.GONE);
        }
    }

    private void viewApp() {
        if (FunctionsGlobal.isOnline(this)) viewAppOnline();
        else Toast.makeText(this, R.string.no_connection_text, Toast.LENGTH_LONG).show();
    }

    private void viewAppOnline() {
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", ConstantsUrl.URL_APP_APP_VIEW, getString(R.string.app_view_uid)), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);
                    boolean success = json.getBoolean(ConstantsTag.TAG_SUCCESS);
                    if (success) {
                        if (!json.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject data = json.getJSONObject(ConstantsTag.TAG_DATA);
                            app = new App(data, App.FROM_APP_VIEW);
                            // The label row stays hidden unless labels are enabled and at least
                            // one label results.
                            labelList.setVisibility(View.GONE);
                            if (app.use_label_flag == 1) {
                                labelArr = new ArrayList<>();
                                if (app.label_default != null) {
                                    // Default labels are trimmed, lower-cased and have "%20"
                                    // turned into a space, and all start unselected (status 0).
                                    String[] tempArr = app.label_default.split(",");
                                    for (String temp : tempArr) {
                                        labelArr.add(new Label(temp.trim().toLowerCase().replace("%20", " "), 0));
                                    }
                                }
                                if ((label != null) && (label.length() > 0)) {
                                    // Each label from the request string is normalised the same
                                    // way; a label matching a default is marked selected, an
                                    // unknown one is appended already selected. Example: defaults
                                    // "Shoes, Bags%20Leather" and label "bags leather,hats" give
                                    // shoes(0), bags leather(1), hats(1).
                                    String[] tempArr = label.split(",");
                                    for (String temp : tempArr) {
                                        boolean available = true;
                                        for (Label listedLabel : labelArr) {
                                            // No break after a match, so every default with the
                                            // same name is marked, and a repeated request label
                                            // adds nothing new.
                                            if (listedLabel.name.equals(temp.trim().toLowerCase().replace("%20", " "))) {
                                                listedLabel.status = 1;
                                                available = false;
                                            }
                                        }
                                        if (available)
                                            labelArr.add(new Label(temp.trim().toLowerCase().replace("%20", " "), 1));
                                    }
                                }
                                if (labelArr.size() > 0) {
                                    labelList.setVisibility(View.VISIBLE);
                                    SearchLabelAdapter adapter = new SearchLabelAdapter(labelArr);
                                    labelList.setAdapter(adapter);
                                }
                            }
                            if ((searchView != null) && (app.search_hint != null) && (app.search_hint.length() > 0)) {
                                searchView.setQueryHint(app.search_hint);
                            }

                            // After recreation the restored fragment is already in the container,
                            // so it is reused instead of adding a second one.
                            searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                            if (searchFragment == null) {
                                searchFragment = new SearchFragment();
                                getSupportFragmentManager().beginTransaction().add(R.id.container, searchFragment).commit();
                            }
                        }
                    }
                    else {
                        // On failure no fragment is added, so no results load until the screen is
                        // opened again.
                        String message = json.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(SearchActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // Failed requests are only logged; the user sees nothing and the fragment is
                    // never attached.
                    String responseData = new String(response.data);
                    Log.i(TAG, responseData);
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP);
    }

    /**
     * Also overwrites the query field with the live text, so later readers of the field see what
     * is typed; needs searchView to exist.
     */
    public String getQuery() { return query = searchView.getQuery().toString(); }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The live SearchView text wins over the stored field, so edits typed since the last
        // search survive rotation.
        outState.putString(STATE_QUERY, (searchView != null) ? searchView.getQuery().toString() : query);
        // labelArr only holds the request labels after the settings reply, so before that the
        // original string is saved unchanged.
        outState.putString(STATE_LABEL, (app != null) ? getLabel() : label);
        outState.putString(STATE_PARENT_VIEW_UID, parent_view_uid);
        outState.putString(STATE_PARENT_NAME, parent_name);
    }

    /**
     * Joins the names of selected labels with commas: for shoes(0), bags leather(1), hats(1) it
     * builds ",bags leather,hats" and drops the leading comma; with nothing selected it returns
     * "".
     */
    public String getLabel() {
        String text = "";
        for (Label label : labelArr) {
            if (label.status == 1) {
                text += "," + label.name;
            }
        }
        return (text.length() > 1) ? text.substring(1) : text;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // The fragment is expected to read the updated query from this activity when it
            // reloads; before the settings reply there is no fragment and the search is skipped.
            if (searchFragment != null) searchFragment.loadSearchProduct();
        }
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

    @Override
    public void search() {
        // Also called when the query text is cleared, so emptying the box reloads results.
        if (searchFragment != null) searchFragment.loadSearchProduct();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-fetches the settings only when onStop cancelled the request before any reply was
        // stored in app.
        if (strReq != null && strReq.isCanceled() && app == null) viewApp();
    }

    @Override
    public void onStop() {
        // Cancelling before super.onStop keeps a late reply from changing the views after the
        // screen stops.
        if (strReq != null) strReq.cancel();
        super.onStop();
    }

    public String getParentViewUid() { return parent_view_uid; }

}
