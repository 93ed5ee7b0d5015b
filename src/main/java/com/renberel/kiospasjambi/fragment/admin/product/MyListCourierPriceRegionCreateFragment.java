/*
 * Creates a courier price region: the admin picks a city from a searchable server list, enters an
 * adjustment, and POSTs both with the list view uid. onCreateView runs init, which reads ids from
 * the intent and creates PrefManager. On the first creation it also sets the title and fetches
 * cities with a bearer-token GET. On success the city row is wired to open a searchable dialog.
 * The dialog's adapter receives this fragment, and the public setNameCity and setCloseDialog store
 * the chosen city and dismiss the dialog. The check item validates, disables itself while saving
 * and finishes the activity with RESULT_OK on success. strReq holds whichever request was made
 * last, and onStop cancels it.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.admin.product.MyListCourierCityAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.City;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyListCourierPriceRegionCreateFragment extends Fragment {

    private final static String TAG = "MyListCourierPriceRegionCreateFragment";
    private static final String TAG_SAVE_PRICE_REGION = "save_price_region";
    /**
     * Form field names for the save request, plus the queue tag of the city list request.
     */
    private static final String TAG_LIST_VUID = "list_vuid",
            TAG_CITY_ID = "city_id",
            TAG_ADJUSTMENT = "adjustment",
            TAG_LIST_CITY = "list_city";
    /**
     * Cleared after the first onCreateView so a recreated view does not re-fetch; onCreate sets it
     * back to true.
     */
    private boolean isFirst = true;
    /**
     * query holds the current search text and is null until the user types.
     */
    private String list_unique_id, list_view_uid, query;
    /**
     * 0 means no city has been chosen; validatePriceRegion relies on that.
     */
    private int cityId;
    private PrefManager prefManager;
    private StringRequest strReq;
    private ViewHolder viewHolder;
    /**
     * Null until the city list has loaded.
     */
    private ArrayList<City> cities;
    /**
     * RecyclerView inside the city dialog, re-found each time the dialog opens.
     */
    private RecyclerView listCity;
    private AlertDialog.Builder builder;
    /**
     * Only set once the dialog has been shown; setCloseDialog dismisses it.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_courier_price_region_form, container, false);
        view.setTag(viewHolder = new ViewHolder(view, getActivity()));
        init();
        // Title and city fetch run once per fragment instance, not on each view recreation.
        if (isFirst) {
            isFirst = false;
            loadPriceRegion();
            listCity();
        }
        return view;
    }

    public MyListCourierPriceRegionCreateFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.check, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            savePriceRegion(item);
        }
        // The check item is handled but the superclass result is still returned.
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        Intent intent = getActivity().getIntent();
        list_unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID);
        list_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);
        // Placeholder label shown until setNameCity replaces it.
        viewHolder.cityName.setText(getString(R.string.fragment_my_list_courier_price_region_form_city_label));
        // Created here because listCity, called right after init, checks login through it.
        prefManager = new PrefManager(getActivity());
    }

    private void loadPriceRegion() {
        viewHolder.toolbarText.setText(getString(R.string.my_list_courier_price_region_create_title));
    }

    private void listCity() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                listCityOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void listCityOnline() {
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_LIST_CITY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_LIST_CITY, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Unlike the province city endpoint, this one reports a positive
                            // success flag.
                            boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (success) {
                                // With no data the city row gets no click listener, so the picker
                                // cannot open.
                                if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONArray jsonArray = jsonObject.getJSONArray(ConstantsTag.TAG_DATA);
                                    cities = City.fromJsonListCity(jsonArray);
                                    loadCity();
                                }
                            } else {
                                String errorMessage = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_LIST_CITY, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LIST_CITY, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                        // Server body of a failed request is logged when present.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            String response = new String(error.networkResponse.data);
                            Log.i(TAG, response);
                        }
                        Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                        // After a failure, tapping the city row retries the fetch; a later success
                        // replaces this listener via loadCity.
                        viewHolder.cityNameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                listCity();
                            }
                        });
                    }
                }) {

            /**
             * Passing some request headers
             **/
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Authenticates with the bearer token saved in preferences.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LIST_CITY);
    }

    private void loadCity() {
        viewHolder.cityNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog, search view and adapter are built on each tap, starting from the
                // full city list.
                builder = new AlertDialog.Builder(getContext());
                View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_list_city, null);
                listCity = rootView.findViewById(R.id.list_city);

                SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                SearchView searchView = rootView.findViewById(R.id.search_city);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                // The search view is kept from taking focus when the dialog opens.
                searchView.setFocusable(false);
                searchView.setIconifiedByDefault(false);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String newText) {
                        // Returning false leaves submit to the default SearchView handling;
                        // filtering happens on each change instead.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Each keystroke stores the text and rebuilds the list adapter with the
                        // filtered cities.
                        query = newText;
                        loadListCity();
                        return false;
                    }
                });

                MyListCourierCityAdapter adapter = new MyListCourierCityAdapter(getContext(), cities, MyListCourierPriceRegionCreateFragment.this);
                listCity.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                listCity.setLayoutManager(layoutManager);
                builder.setView(rootView);
                dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void loadListCity() {
        // Starts as the full list; an empty or null query shows every city unchanged.
        ArrayList<City> dataFilter = cities;
        if (query != null) {
            if (query.length() > 0) {
                dataFilter = searchCity(dataFilter);
            }
        }
        // Null when the city list never loaded, in which case the list is left as is.
        if (dataFilter != null) {
            MyListCourierCityAdapter adapter = new MyListCourierCityAdapter(getContext(), dataFilter, MyListCourierPriceRegionCreateFragment.this);
            listCity.setAdapter(adapter);
        }
    }

    private void savePriceRegion(final MenuItem item) {
        // Disabled first to block double submits; each path that sends no request re-enables it,
        // and the request listeners re-enable it on failure.
        item.setEnabled(false);
        if (validatePriceRegion()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    savePriceRegionOnline(item);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    private void savePriceRegionOnline(final MenuItem item) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PRICE_REGION,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_PRICE_REGION, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (success) {
                                // On success the activity closes and its caller receives
                                // RESULT_OK.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMessage = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_PRICE_REGION, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Error bodies are parsed as JSON for a message field; a non-JSON body is
                        // only logged.
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            String response = new String(error.networkResponse.data);
                            Log.i(TAG, response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                                    String errorMessage = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                    Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_PRICE_REGION, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Re-enabled on every error, whether or not a message was shown.
                        item.setEnabled(true);
                    }
                }) {

            /**
             * Passing some request headers
             **/
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // Adjustment is sent as typed; validation already rejected an empty field.
                if (viewHolder.adjustmentText.getText() != null) {
                    map.put(TAG_ADJUSTMENT, viewHolder.adjustmentText.getText().toString());
                }
                // Chosen city id and the list view uid read from the intent identify the region
                // and its list.
                map.put(TAG_CITY_ID, String.valueOf(cityId));
                map.put(TAG_LIST_VUID, list_view_uid);
                return map;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_PRICE_REGION);
    }

    /**
     * Case-insensitive substring match on city_name, for example query "AB" keeps "xaby". Entries
     * with a null name are dropped, and a new list is returned so cities stays whole. It reads the
     * query field, so callers only call it with a non-empty query.
     */
    private ArrayList<City> searchCity(ArrayList<City> contacts) {
        ArrayList<City> filteredContactList = new ArrayList<>();
        for (City contact : contacts) {
            if (contact.city_name != null) {
                if (contact.city_name.toLowerCase().contains(query.toLowerCase())) {
                    filteredContactList.add(contact);
                }

            }
        }
        return filteredContactList;
    }

    public void setCloseDialog() {
        // Assumes the dialog has been shown at least once.
        dialog.dismiss();
    }

    public void setNameCity(String cityName, int city_id) {
        // Stored id is what validation checks and what the save request sends.
        cityId = city_id;
        viewHolder.cityName.setText(cityName);
    }

    /**
     * Both checks always run so the field error and the city toast can appear together.
     */
    private Boolean validatePriceRegion() {
        Boolean valid = true;
        String emptyError = getString(R.string.form_error_empty);
        String adjustmentName = getString(R.string.my_list_courier_adjustment_name);
        if (viewHolder.adjustmentText.length() == 0) {
            // The resource is a format string filled with the adjustment's display name.
            viewHolder.adjustmentLayout.setError(String.format(emptyError, adjustmentName));
            valid = false;
        }

        // Zero means setNameCity has never been called.
        if (cityId == 0) {
            Toast.makeText(getContext(), R.string.my_list_courier_price_region_form_empty_city, Toast.LENGTH_SHORT).show();
            valid = false;
        }
        return valid;
    }

    @Override
    public void onStop() {
        if (strReq != null)
            strReq.cancel();
        // Rebuilds the options menu, so the check item is freshly inflated the next time it is
        // shown.
        getActivity().invalidateOptionsMenu();
        super.onStop();
    }

    /**
     * toolbarText comes from the activity layout, and every other view from the fragment's own
     * layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText, cityName;
        public final AppCompatEditText adjustmentText;
        public final TextInputLayout adjustmentLayout;
        public final RelativeLayout cityNameLayout;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            cityName = view.findViewById(R.id.city_name);
            cityNameLayout = view.findViewById(R.id.city_name_layout);
            adjustmentText = view.findViewById(R.id.adjustment);
            adjustmentLayout = view.findViewById(R.id.adjustment_layout);
        }
    }
}
