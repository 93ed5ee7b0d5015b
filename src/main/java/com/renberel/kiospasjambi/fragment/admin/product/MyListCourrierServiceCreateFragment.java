/*
 * Shows an admin form for creating a courier service entry with a name, price, maximum quantity
 * and two checkboxes, then sends it to the server. Tapping the check menu item disables that item,
 * validates name and price, checks connectivity and login, and posts the fields through Volley
 * with the list id taken from the host activity's intent. On success the host activity finishes
 * with RESULT_OK; every failure path re-enables the menu item so the user can retry. The pending
 * request is kept in a field so that onStop can cancel it.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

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
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListCourrierServiceCreateFragment extends Fragment {

    private static final String TAG = "MyListCourrierServiceCreateFragment";
    /**
     * Used both as the label inside log lines and as the request-queue tag for the create request.
     */
    private static final String TAG_CREATE_MY_LIST_COURRIER_SERVICE_CREATE = "my_list_courrier_service_create";

    /**
     * The constants below are the POST parameter keys sent by getParams.
     */
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_REQUIRED = "required";
    private static final String TAG_MAX_QTY = "max_qty";
    private static final String TAG_EXCLUDE_REGION = "exclude_region";
    private static final String TAG_LIST_VUID = "list_vuid";

    private ViewHolder viewHolder;
    private String list_vuid;
    private PrefManager prefManager;
    /**
     * Kept so onStop can cancel a request that is still in flight.
     */
    private StringRequest strReq;
    /**
     * Reset to true in onCreate and cleared on the first onCreateView, so loadService runs once
     * per onCreate and not again when only the view is recreated.
     */
    private boolean isFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_courrier_service_form_admin, container, false);

        // The toolbar title is looked up on the activity rather than the inflated view, so the
        // activity's layout must already contain it or loadService will fail on a null view.
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        init();

        if (isFirst) {
            isFirst = false;
            loadService();
        }

        return view;
    }

    public MyListCourrierServiceCreateFragment() {
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked for the check item.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.check, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The super call still runs afterwards, and its result is returned even when the check
        // item was handled here.
        if (menuItem.getItemId() == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());

            saveService(menuItem);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void init() {
        // Null when the host activity was started without this extra; the value is sent as-is in
        // the request parameters.
        list_vuid = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);

        prefManager = new PrefManager(getActivity());

        // Clears the error set by validateServiceCustom as soon as the user edits the field, so a
        // stale "empty" message does not linger.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });

    }

    private void loadService() {
        viewHolder.toolbarText.setText(getString(R.string.my_list_courrier_service_create_title));
    }

    private void saveService(MenuItem menuItem) {
        // Disabled first so repeated taps cannot queue duplicate create requests; each branch
        // below that does not send a request turns it back on.
        menuItem.setEnabled(false);

        if (validateServiceCustom()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // Besides the login state, the non-null text checks guard the toString calls
                // below.
                if ((prefManager.isLoggedIn()) && viewHolder.nameText.getText() != null
                        && viewHolder.priceText.getText() != null
                        && viewHolder.maxQtyText.getText() != null) {
                    String name = viewHolder.nameText.getText().toString();
                    String price = viewHolder.priceText.getText().toString();
                    // Checkbox states are sent as the strings "1" or "0".
                    String required = viewHolder.requiredCheck.isChecked() ? "1" : "0";
                    // Max quantity is not validated, so an empty field is sent as an empty string.
                    String max_qty = viewHolder.maxQtyText.getText().toString();
                    String exclude_region = viewHolder.excludeRegionCheck.isChecked() ? "1" : "0";
                    saveListOnline(menuItem, name, price, required, max_qty, exclude_region);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        } else {
            menuItem.setEnabled(true);
        }
    }

    private void saveListOnline(final MenuItem menuItem, final String name, final String price,
                                final String required, final String max_qty,
                                final String exclude_region) {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_MY_LIST_COURRIER_SERVICE_ADMIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_COURRIER_SERVICE_CREATE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {

                    JSONObject responseObj = new JSONObject(response);

                    // Check for success node in json
                    if (responseObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        // The result is set before finish so the calling activity receives
                        // RESULT_OK; getBoolean throws JSONException when the success key is
                        // missing, which falls into the catch below.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();

                    } else {
                        // Error in create. Get the error message
                        String errorMsg = responseObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        // On a server-reported failure the message is both logged and shown to the
                        // user, and the item is re-enabled for another attempt.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_COURRIER_SERVICE_CREATE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // A response body that is not the expected JSON surfaces the parser's message
                    // in a toast.
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    menuItem.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When no HTTP response is available, for example on a timeout, this is null and
                // the user gets no toast; only the menu item is re-enabled.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // The body bytes are decoded with the platform default charset.
                    String json = new String(response.data);
                    Log.i(TAG, json);

                    try {
                        JSONObject errorObj = new JSONObject(json);
                        // A message is shown only when the error body has a non-null message
                        // field; other error bodies are logged but stay silent to the user.
                        if (!errorObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMsg = errorObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_COURRIER_SERVICE_CREATE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        //Handle a malformed json response
                        e.printStackTrace();
                    }
                }

                // Runs on every error path, including the malformed-JSON case.
                menuItem.setEnabled(true);
            }
        }) {

            /**
             * Passing parameters in the request body
             * */
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when building the form-encoded POST body, so the values
                // captured from saveService at tap time are what get sent.
                Map<String, String> params = new HashMap<>();

                params.put(TAG_LIST_VUID, list_vuid);
                params.put(TAG_NAME, name);
                params.put(TAG_PRICE, price);
                params.put(TAG_REQUIRED, required);
                params.put(TAG_MAX_QTY, max_qty);
                params.put(TAG_EXCLUDE_REGION, exclude_region);

                return params;
            }

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                // Token and language are read from preferences when Volley asks for headers, not
                // when the request object is created.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_COURRIER_SERVICE_CREATE);
    }

    private Boolean validateServiceCustom() {
        // The form_error_empty string is a format pattern that receives the field title, for
        // example producing an "empty" message naming the price field.
        String error = getString(R.string.form_error_empty);
        String title;
        boolean status = true;

        // Both fields are checked without returning early so all errors show at once; with name
        // empty and price "5000", only the name layout gets an error and the method returns false.
        if (viewHolder.nameText.length() == 0) {
            title = getString(R.string.my_list_courrier_service_name);
            viewHolder.nameLayout.setError(String.format(error, title));
            status = false;
        }

        if (viewHolder.priceText.length() == 0) {
            title = getString(R.string.my_list_courrier_service_price_name);
            viewHolder.priceLayout.setError(String.format(error, title));
            status = false;
        }

        return status;
    }

    @Override
    public void onStop() {
        // Cancelling stops the response and error listeners from firing after the fragment has
        // stopped, so the activity is never finished or toasted from the background.
        if (strReq != null) {
            strReq.cancel();
            if (getActivity() != null) {
                // Rebuilding the menu inflates a fresh check item, which replaces one left
                // disabled by the cancelled save.
                getActivity().invalidateOptionsMenu();
            }
        }
        super.onStop();
    }

    /**
     * Caches the form's views once per onCreateView; the toolbar title comes from the activity and
     * all other views come from the fragment's inflated layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;
        public final AppCompatEditText maxQtyText;
        public final TextInputLayout maxQtyLayout;
        public final CheckBox requiredCheck;
        public final CheckBox excludeRegionCheck;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);

            nameText = view.findViewById(R.id.button_name);
            nameLayout = view.findViewById(R.id.button_name_layout);

            priceText = view.findViewById(R.id.button_price);
            priceLayout = view.findViewById(R.id.button_price_layout);

            maxQtyText = view.findViewById(R.id.button_max_qty);
            maxQtyLayout = view.findViewById(R.id.button_max_qty_layout);

            requiredCheck = view.findViewById(R.id.required);

            excludeRegionCheck = view.findViewById(R.id.exclude_region);
        }
    }

}
