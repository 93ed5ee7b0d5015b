/*
 * Admin screen that loads one courier price-region entry by the id in the host activity's intent,
 * shows its city name and adjustment, and lets the user save a new adjustment or delete the entry.
 * onCreateView reads the id and builds the views, then sends a GET only the first time for this
 * fragment instance. A successful GET fills the shared city field, which the form display,
 * validation and the PUT body all depend on. The check and delete menu items send a PUT or a
 * DELETE to the same URL, and success on either sets RESULT_OK and finishes the activity. All
 * three requests share strReq: onStop cancels it, and onStart sends the GET again if that request
 * was cancelled while city was still null.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.City;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_DATA;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_RESPONSE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_SUCCESS;

/**
 * The host activity's intent must carry the selected entry id; if it is absent, listId is -1 and
 * every request is built with that value.
 */
public class MyListCourierPriceRegionUpdateFragment extends Fragment {

    private static final String TAG = MyListCourierPriceRegionUpdateFragment.class.getSimpleName();

    /**
     * Tags for the request queue, also used as log prefixes; each request kind is queued under its
     * own tag.
     */
    private static final String TAG_VIEW_PRICE_REGION = "view_price_region";
    private static final String TAG_DELETE_PRICE_REGION = "delete_price_region";
    private static final String TAG_UPDATE_PRICE_REGION = "update_price_region";

    /**
     * Form keys for the PUT body built in getParams.
     */
    private static final String TAG_ADJUSTMENT = "adjustment";
    private static final String TAG_CITY_ID = "city_id";

    /**
     * Set only by a successful GET whose data is not null; while it is null, validation fails and
     * onStart may retry the load.
     */
    private City city;
    private ViewHolder viewHolder;

    private PrefManager prefManager;

    /**
     * Holds the most recently created request; each new request overwrites the reference, so
     * onStop cancels only the latest one.
     */
    private StringRequest strReq;

    /**
     * The check item, kept so the PUT callbacks can re-enable it after any failure.
     */
    private MenuItem saveMenuItem;

    private int listId;

    /**
     * Limits the initial GET to once per fragment instance; onCreateView can run again without
     * onCreate, and then the load is skipped.
     */
    private boolean isFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    public MyListCourierPriceRegionUpdateFragment(){
        // Required empty public constructor
        setHasOptionsMenu(true); // <--- Allows this fragment to populate the menu options
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu supplies the check and delete items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.check_del, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions hide the soft keyboard first and pass the item on so the handlers can
        // re-enable it; the superclass result is returned for every item.
        int id = item.getItemId();
        if(id == R.id.check){
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            updatePriceRegion(item);
        } else if(id == R.id.delete){
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            deletePriceRegion(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_my_list_courier_price_region_form, container, false);
        // Building the ViewHolder sets the toolbar title from the activity layout; the other views
        // come from rootView.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // -1 when the extra is missing.
        listId = getActivity().getIntent().getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURIER_PRICE_REGION_ID, -1);

        // Must run before viewPriceRegion, because it creates prefManager, which the login check
        // and the request headers use.
        init();

        if(isFirst){
            isFirst = false;
            viewPriceRegion();
        }

        return rootView;
    }

    private void init(){
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.my_list_courier_price_region_update_title));
    }

    /**
     * Checks connectivity first, then login, and shows the matching toast instead of sending; the
     * GET is only built when both checks pass.
     */
    private void viewPriceRegion() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewPriceRegionOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends listId to the base URL, for example listId 12 gives "<URL_PRICE_REGION>/12".
     */
    private void viewPriceRegionOnline(){
        strReq = new StringRequest(
                Request.Method.GET,
                String.format("%s/%s", ConstantsUrl.URL_PRICE_REGION, listId),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseText) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PRICE_REGION, TAG_LOG_RESPONSE, responseText));
                        try {
                            JSONObject response = new JSONObject(responseText);
                            if (response.getBoolean(TAG_SUCCESS)) {
                                // If success is true but data is null, city stays null and the
                                // form keeps its empty values.
                                if(!response.isNull(TAG_DATA)){
                                    JSONObject data = response.getJSONObject(TAG_DATA);
                                    // loadPriceRegion copies this City's fields into the form.
                                    city = new City(data, 3);
                                    loadPriceRegion();
                                }
                            } else {
                                String errorMessage = response.getString(TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PRICE_REGION, TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed response body is reported to the user with the parser's
                            // message.
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley leaves networkResponse null when no response arrived at all, so
                        // that case falls through to the no-connection toast.
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            // Decodes the error body with the platform default charset.
                            String errorString = new String(response.data);
                            Log.i(TAG, errorString);
                            try {
                                JSONObject errorObject = new JSONObject(errorString);
                                // An error body without a message field is only logged raw, with
                                // no toast.
                                if(!errorObject.isNull(TAG_MESSAGE)){
                                    String message = errorObject.getString(TAG_MESSAGE);
                                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PRICE_REGION, TAG_LOG_ERROR, message));
                                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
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
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PRICE_REGION);
    }

    /**
     * The DELETE is sent only when "yes" is chosen in the confirmation dialog; cancel just closes
     * it. The item is not disabled here, although the DELETE callbacks call setEnabled(true) on
     * failure.
     */
    private void deletePriceRegion(MenuItem menuItem) {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_courier_price_region_confirmation_title))
                        .setMessage(getString(R.string.my_list_courier_price_region_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deletePriceRegionOnline(menuItem);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same URL as the GET, so it deletes the entry with id listId.
     */
    private void deletePriceRegionOnline(final MenuItem menuItem){
        strReq = new StringRequest(
                Request.Method.DELETE,
                String.format("%s/%s", ConstantsUrl.URL_PRICE_REGION, listId),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseText) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_PRICE_REGION, TAG_LOG_RESPONSE, responseText));
                        try {
                            JSONObject response = new JSONObject(responseText);
                            if (response.getBoolean(TAG_SUCCESS)) {
                                // On success, the launching screen receives RESULT_OK and this
                                // activity closes.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMessage = response.getString(TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_PRICE_REGION, TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                                menuItem.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            // A body that cannot be parsed shows no toast here; it only re-enables
                            // the item.
                            e.printStackTrace();
                            menuItem.setEnabled(true);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        // Unlike the GET and PUT handlers, the DELETE error handler only logs the
                        // server message and never shows a toast.
                        if (response != null && response.data != null) {
                            String errorString = new String(response.data);
                            Log.i(TAG, errorString);
                            try {
                                JSONObject errorObject = new JSONObject(errorString);
                                if(!errorObject.isNull(TAG_MESSAGE)){
                                    String message = errorObject.getString(TAG_MESSAGE);
                                    Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_PRICE_REGION, TAG_LOG_ERROR, message));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs in every error branch, including when there is no response, so the
                        // item is re-enabled after any failed DELETE.
                        menuItem.setEnabled(true);
                    }
                }
        ) {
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
        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_PRICE_REGION);
    }

    private void updatePriceRegion(MenuItem menuItem) {
        // Disabled right away so repeated taps cannot queue duplicate PUTs; each early exit below
        // re-enables it, and on success it stays disabled because the activity finishes.
        menuItem.setEnabled(false);
        //Validating others input field
        if (validatePriceRegion()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // Stored in a field because the anonymous callbacks in updatePriceRegionOnline
                    // re-enable the item through saveMenuItem.
                    saveMenuItem = menuItem;
                    updatePriceRegionOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                }
            }else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        }else {
            menuItem.setEnabled(true);
        }
    }

    /**
     * Sends a PUT to the same entry URL, with the form values from getParams as the body.
     */
    private void updatePriceRegionOnline(){
        strReq = new StringRequest(
                Request.Method.PUT,
                String.format("%s/%s", ConstantsUrl.URL_PRICE_REGION, listId),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseText) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_PRICE_REGION, TAG_LOG_RESPONSE, responseText));
                        try {
                            JSONObject response = new JSONObject(responseText);
                            if(response.getBoolean(TAG_SUCCESS)){
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMessage = response.getString(TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_PRICE_REGION, TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                                // The server's message is shown and the item re-enabled, so the
                                // user can correct the value and retry.
                                saveMenuItem.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            saveMenuItem.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            String errorString = new String(response.data);
                            Log.i(TAG, errorString);
                            try {
                                JSONObject errorObject = new JSONObject(errorString);
                                if(!errorObject.isNull(TAG_MESSAGE)){
                                    String message = errorObject.getString(TAG_MESSAGE);
                                    Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_PRICE_REGION, TAG_LOG_ERROR, message));
                                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs in every error branch, so a failed PUT always leaves the check item
                        // usable again.
                        saveMenuItem.setEnabled(true);
                    }
                }
        ) {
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
                Map<String, String> params = new HashMap<>();
                params.put(TAG_ADJUSTMENT, viewHolder.adjustmentText.getText().toString());
                // city is not null here, because updatePriceRegion only sends after
                // validatePriceRegion has confirmed it.
                params.put(TAG_CITY_ID, String.valueOf(city.city_id));
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_PRICE_REGION);
    }

    private void loadPriceRegion(){
        // The numeric adjustment is converted to text so that saving without edits sends the same
        // value back.
        viewHolder.adjustmentText.setText(String.valueOf(city.adjustment));

        viewHolder.cityName.setText(city.city_name);
    }

    private Boolean validatePriceRegion(){
        // Both checks always run, so the empty-field error appears even when city is also missing.
        Boolean valid = true;
        //Holding value for the form
        String errorMessage, name;
        // Set error message
        errorMessage = getString(R.string.form_error_empty);

        name = getString(R.string.my_list_courier_adjustment_name);
        if(viewHolder.adjustmentText.length()==0){
            // The empty-field message is formatted with the adjustment field's display name; this
            // method sets the error but never clears it.
            viewHolder.adjustmentLayout.setError(String.format(errorMessage, name));
            valid = false;
        }
        // A null city means the GET has not succeeded; this fails validation without any message,
        // and the item is simply re-enabled.
        if(city == null){
            valid = false;
        }

        return valid;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resends the GET only when the last request was cancelled, which happens in onStop, and
        // no city has loaded yet, so returning to the screen after an interrupted load tries
        // again.
        if(strReq!=null && strReq.isCanceled() && city==null){
            viewPriceRegion();
        }
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering the response to this stopped fragment.
        // Rebuilding the options menu re-inflates the items, so an item disabled for a cancelled
        // request becomes enabled again.
        if(strReq!=null){
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }
        super.onStop();
    }

    /**
     * Holds the looked-up views so the request callbacks and validation can reach them without new
     * lookups.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final TextView cityName;

        public final AppCompatEditText adjustmentText;

        public final TextInputLayout adjustmentLayout;

        public ViewHolder(View v, Activity activity) {
            // The toolbar title belongs to the activity layout, not to this fragment's view, so it
            // is looked up through the activity.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            cityName = v.findViewById(R.id.city_name);

            adjustmentText = v.findViewById(R.id.adjustment);

            adjustmentLayout = v.findViewById(R.id.adjustment_layout);
        }
    }

}
