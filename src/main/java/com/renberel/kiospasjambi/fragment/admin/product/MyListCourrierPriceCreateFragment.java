/*
 * A form screen for adding one courier price tier, made of a "greater than" threshold and a price,
 * to the list whose id arrives in the hosting activity's intent. Tapping the check menu item runs
 * a chain of checks: both fields must be filled, the device must be online, and the user must be
 * logged in. It then sends a Volley POST carrying a bearer token. On success the activity finishes
 * with RESULT_OK. Each failure path shows a toast and re-enables the item, which stays disabled
 * while a save is in progress so that only one request is outstanding.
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

public class MyListCourrierPriceCreateFragment extends Fragment {
    private static final String TAG = MyListCourrierPriceCreateFragment.class.getSimpleName();
    /**
     * Serves two roles: the prefix in every log line, and the request-queue tag under which the
     * save request is queued.
     */
    private static final String TAG_CREATE_MY_LIST_COURRIER_PRICE_CREATE = "my_list_courrier_price_create";

    /**
     * These three names are the form keys of the POST body built in getParams.
     */
    private static final String TAG_LIST_VUID = "list_vuid";
    private static final String TAG_GREATER_THAN = "greater_than";
    private static final String TAG_PRICE = "price";

    private ViewHolder mViewHolder;

    private StringRequest strReq;
    private PrefManager prefManager;
    private String list_vuid;

    /**
     * Reset to true in onCreate and cleared after the first onCreateView. If the view is recreated
     * without a new onCreate, the toolbar title is therefore not set again.
     */
    private boolean isFirst = true;

    public MyListCourrierPriceCreateFragment(){
        // Called in the constructor so that the check item is contributed through
        // onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_courrier_price_form, container, false);

        // Gets the activity as well as the view, because the toolbar title lives in the activity's
        // layout and not in this fragment's.
        mViewHolder = new ViewHolder(view, getActivity());
        view.setTag(mViewHolder);

        // Must run before the check item can be used, because savePrice relies on prefManager and
        // list_vuid, which are assigned here.
        init();

        if(isFirst) {
            isFirst = false;
            loadPrice();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.check, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the check item is handled here. Every item, including check, still returns the
        // result of super.
        if(item.getItemId() == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());

            savePrice(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // Read again on each view creation. If the extra is absent the value is null, and it is
        // sent as is.
        list_vuid = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);

        prefManager = new PrefManager(getActivity());

        // Clears the error that validatePriceCustom shows as soon as the user edits the field, so
        // a stale message never stays under new input.
        mViewHolder.greaterThanText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                mViewHolder.greaterThanLayout.setErrorEnabled(false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        mViewHolder.priceText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                mViewHolder.priceLayout.setErrorEnabled(false);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
    }

    private void loadPrice(){
        mViewHolder.toolbarText.setText(getString(R.string.my_list_courrier_price_create_title));
    }

    private void savePrice(MenuItem item){
        // Disabled before any check so that repeated taps cannot queue duplicate requests. Every
        // branch that sends nothing re-enables it at once. The request path leaves re-enabling to
        // the response and error listeners.
        item.setEnabled(false);

        if(validatePriceCustom()) {
            if(FunctionsGlobal.isOnline(getActivity())){
                // Both getText results are checked for null here, so saveListOnline always
                // receives non-null strings.
                if(prefManager.isLoggedIn() && mViewHolder.greaterThanText.getText() != null && mViewHolder.priceText.getText() != null){
                    saveListOnline(item, mViewHolder.greaterThanText.getText().toString(), mViewHolder.priceText.getText().toString());
                }
                else{
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            }
            else{
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        }
        else{
            item.setEnabled(true);
        }
    }

    private void saveListOnline(final MenuItem menuItem, final String greaterThan, final String price){
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MY_LIST_COURRIER_PRICE_ADMIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_COURRIER_PRICE_CREATE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObj = new JSONObject(response);

                    // On success the item is left disabled, because the activity is closing.
                    if (jsonObj.getBoolean(ConstantsTag.TAG_SUCCESS) == true) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    else{
                        // If the error message key is missing, getString throws, and the catch
                        // below still re-enables the item.
                        String errMsg = jsonObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_COURRIER_PRICE_CREATE, ConstantsTag.TAG_LOG_ERROR, errMsg));

                        Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG).show();
                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP response arrived, for example on a timeout.
                // In that case only the item is re-enabled and no toast is shown.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // The body bytes are decoded with the platform default charset.
                    String errorString = new String(response.data);
                    Log.i(TAG, errorString);

                    try {
                        JSONObject jsonObj = new JSONObject(errorString);

                        // A toast appears only when the body has a non-null message. A well-formed
                        // body without one fails silently apart from re-enabling the item.
                        if(!jsonObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObj.getString(ConstantsTag.TAG_MESSAGE);

                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_COURRIER_PRICE_CREATE, ConstantsTag.TAG_LOG_ERROR, message));

                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached on every error outcome, so the user can always retry after a failed
                // request.
                menuItem.setEnabled(true);
            }
        }) {
            //headers
            @Override
            public Map<String, String> getHeaders() {
                // Built when Volley prepares the request, so the token and language are read from
                // preferences at send time and not when the item was tapped.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Sent as the form-encoded POST body. The two values are the raw field text and
                // are not parsed as numbers here.
                Map<String, String> params = new HashMap<String, String>();
                params.put(TAG_LIST_VUID, list_vuid);
                params.put(TAG_GREATER_THAN, greaterThan);
                params.put(TAG_PRICE, price);

                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_COURRIER_PRICE_CREATE);
    }

    /**
     * Checks both fields before returning, so all empty fields are flagged together. With both
     * fields empty, both layouts show an error and the result is false. With only the price
     * filled, just the threshold is flagged. Only emptiness is tested.
     */
    private Boolean validatePriceCustom() {
        // A format string into which each field's display name is inserted.
        String requiredString = getString(R.string.form_error_empty);
        String name = getString(R.string.my_list_courrier_greater_than_name);

        Boolean ret = true;

        if(mViewHolder.greaterThanText.length()==0){
            mViewHolder.greaterThanLayout.setError(String.format(requiredString, name));
            ret = false;
        }

        name = getString(R.string.my_list_courrier_price_name);

        if(mViewHolder.priceText.length()==0){
            mViewHolder.priceLayout.setError(String.format(requiredString, name));
            ret = false;
        }

        return ret;
    }

    @Override
    public void onStop() {
        // strReq remains set after any save attempt, so this runs on every stop that follows one.
        // Cancelling keeps the listeners from touching the fragment after it stops.
        // invalidateOptionsMenu rebuilds the menu so the check item is inflated afresh.
        if(strReq!=null){
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }

        super.onStop();
    }

    /**
     * Caches the form's views, looked up once per onCreateView, and is also stored as the root
     * view's tag.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final AppCompatEditText greaterThanText;
        public final TextInputLayout greaterThanLayout;
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;

        public ViewHolder(View view, Activity activity){
            // Looked up in the activity because the title view is outside this fragment's inflated
            // layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            greaterThanText = view.findViewById(R.id.button_greater_than);
            greaterThanLayout = view.findViewById(R.id.button_greater_than_layout);
            priceText = view.findViewById(R.id.button_price);
            priceLayout = view.findViewById(R.id.button_price_layout);
        }
    }
}
