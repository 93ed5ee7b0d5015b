/*
 * Lets an admin edit or delete one courier service entry. onCreateView builds the ViewHolder. init
 * then reads the hosting activity's intent extras and attaches watchers that clear field errors,
 * and loadService fills the form. The check menu item runs saveService, which validates, checks
 * connectivity and login, then calls saveServiceOnline to send a PUT with the form values. The
 * delete item asks for confirmation before deleteServiceOnline sends a DELETE. Both requests go to
 * the admin URL plus view_uid and carry the bearer token; success sets RESULT_OK and finishes the
 * activity, while failure re-enables the menu item.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListCourrierServiceUpdateFragment extends Fragment {
    private static final String TAG = MyListCourrierServiceUpdateFragment.class.getSimpleName();

    // untuk pengecekan apakah telah terjadi rotate screen
    private boolean isFirst = true;

    private ViewHolder viewHolder;


    // Tags used in the JSON
    private static final String TAG_LIST_VUID = "list_vuid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_REQUIRED = "required";
    private static final String TAG_MAX_QTY = "max_qty";
    private static final String TAG_EXCLUDE_REGION = "exclude_region";

    /**
     * Tags used both to label log lines and to register the update and delete requests in the
     * shared Volley queue.
     */
    private static final String TAG_UPDATE_MY_LIST_COURRIER_SERVICE_UPDATE = "my_list_courrier_service_update";
    private static final String TAG_UPDATE_MY_LIST_COURRIER_SERVICE_DELETE = "my_list_courrier_service_delete";

    /**
     * Sent as the list_vuid body parameter of the PUT, whereas view_uid becomes the last path
     * segment of both request URLs.
     */
    private String list_vuid;
    private String view_uid;
    /**
     * Initial form values copied from the intent extras; they only seed the form and are not read
     * again after loadService.
     */
    private String init_name;
    private int init_price;
    private int init_required;
    private int init_max_qty;
    private int init_exclude_region;

    // Session Manager Class
    private PrefManager prefManager;

    // request
    private StringRequest strReq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // saat fragment ini di buat
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_my_list_courrier_service_form_admin, container, false);


        // The holder must exist before init, because init attaches its watchers to the holder's
        // fields.
        view.setTag(viewHolder = new ViewHolder(view, getActivity()));

        init();

        // isFirst is reset to true only in onCreate, so the form is filled from the extras only on
        // the first view created after onCreate; a later view built by the same instance does not
        // call loadService.
        if (isFirst) {
            // tidak terjadi rotate screen
            isFirst = false;

            // load service
            loadService();
        }
        return view;
    }


    public MyListCourrierServiceUpdateFragment() {
        // Needed so the host calls onCreateOptionsMenu and routes check and delete taps to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.check_del, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Both actions hide the keyboard first; either way the method falls through to the
        // superclass result instead of returning true itself.
        if (itemId == R.id.check) {
            // hide keyboard
            FunctionsGlobal.HideSoftKeyboard(getActivity());

            // save service
            saveService(item);
        } else if (itemId == R.id.delete) {
            // hide keyboard
            FunctionsGlobal.HideSoftKeyboard(getActivity());

            // delete service
            deleteService(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {

        // The data comes from the hosting activity's intent, not from fragment arguments, so the
        // activity must be launched with these extras.
        Intent setup = getActivity().getIntent();

        list_vuid = setup.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_ID);
        view_uid = setup.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_VIEW_ID);

        init_name = setup.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_NAME);
        // Defaults when an extra is absent: price -1, required 0 (unchecked), max quantity 1 and
        // exclude region 0 (unchecked).
        init_price = setup.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_PRICE, -1);
        init_required = setup.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_REQUIRED, 0);
        init_max_qty = setup.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_MAX_QTY, 1);
        init_exclude_region = setup.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_SERVICE_EXCLUDE_REGION, 0);


        // Session Manager
        prefManager = new PrefManager(getActivity());


        // Removes the error that validateServiceCustom put on the name field as soon as the user
        // edits it.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editable) {
                // clear error
                viewHolder.nameLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });


        // Same error clearing for the price field.
        viewHolder.priceText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable editable) {
                // clear error
                viewHolder.priceLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });
    }

    private void loadService() {
        viewHolder.toolbarText.setText(getString(R.string.my_list_courrier_service_update_title));

        viewHolder.nameText.setText(String.valueOf(init_name));
        viewHolder.priceText.setText(String.valueOf(init_price));
        // A checkbox is ticked only when its value is exactly 1; any other number, such as 2,
        // leaves it unticked.
        viewHolder.requiredCheck.setChecked(init_required == 1);
        viewHolder.maxQtyText.setText(String.valueOf(init_max_qty));
        viewHolder.excludeRegionCheck.setChecked(init_exclude_region == 1);
    }

    private void saveService(final MenuItem item) {
        // The item is disabled first so repeated taps cannot start a second request. Every branch
        // that sends nothing enables it again, while a sent request leaves it disabled until a
        // Volley callback runs.
        item.setEnabled(false);

        if (validateServiceCustom()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // Checkbox states are sent as the strings "1" or "0", and every field value is
                // passed as text.
                if (prefManager.isLoggedIn() && viewHolder.nameText.getText() != null && viewHolder.priceText.getText() != null && viewHolder.maxQtyText.getText() != null) {
                    // save service
                    saveServiceOnline(item, viewHolder.nameText.getText().toString(), viewHolder.priceText.getText().toString(), viewHolder.requiredCheck.isChecked() ? "1" : "0", viewHolder.maxQtyText.getText().toString(), viewHolder.excludeRegionCheck.isChecked() ? "1" : "0");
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

    /**
     * For example, a view_uid of "abc" makes the target URL the admin base URL followed by "/abc".
     * The request is kept in strReq so that onStop can cancel it.
     */
    private void saveServiceOnline(final MenuItem item, final String name, final String price, final String required, final String max_qty, final String exclude_region) {
        //reset request
        strReq = new StringRequest(Request.Method.PUT,
                String.format("%s/%s", ConstantsUrl.URL_MY_LIST_COURRIER_SERVICE_ADMIN, view_uid),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_SERVICE_UPDATE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            // Convert String to json object
                            JSONObject json = new JSONObject(response);

                            // The PUT reports success through the success flag. On success the
                            // activity returns RESULT_OK so its caller can react, and it is
                            // closed.
                            if (json.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                // Error in update. Get the error message
                                String errorMsg = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_SERVICE_UPDATE, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                                Toast.makeText(getContext(),
                                        errorMsg, Toast.LENGTH_LONG).show();

                                // enable save button
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();

                            // enable save button
                            item.setEnabled(true);
                        }

                    }
                }, new Response.ErrorListener() {

            // When the server sent an error body with a message field, that message is shown. With
            // no network response, no toast appears, but the item is still re-enabled.
            @Override
            public void onErrorResponse(VolleyError error) {
                String json = null;

                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // The raw body bytes are decoded with the platform default charset before
                    // being parsed as JSON.
                    json = new String(response.data);
                    Log.i(TAG, json);

                    try {
                        JSONObject errorResponse = new JSONObject(json);
                        if (!errorResponse.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMsg = errorResponse.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_SERVICE_UPDATE, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                            Toast.makeText(getContext(),
                                    errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // enable save button
                item.setEnabled(true);
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Each request is authorised with the stored bearer token, and the stored language
                // asks the server for localised messages.
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley encodes this map as a form body, keyed by the TAG_ constants above.
                Map<String, String> params = new HashMap<>();

                params.put(TAG_LIST_VUID, list_vuid);
                params.put(TAG_NAME, name);
                params.put(TAG_PRICE, price);
                params.put(TAG_REQUIRED, required);
                params.put(TAG_MAX_QTY, max_qty);
                params.put(TAG_EXCLUDE_REGION, exclude_region);

                return params;
            }

        };

        // menambah request ke request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_COURRIER_SERVICE_UPDATE);
    }

    private void deleteService(final MenuItem item) {
        // The item is disabled while the dialog is open. Yes keeps it disabled until the delete
        // request answers; No or cancelling the dialog enables it again.
        item.setEnabled(false);

        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_courrier_service_confirmation_title))
                        .setMessage(getString(R.string.my_list_courrier_service_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // delete service online
                                deleteServiceOnline(item);

                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                item.setEnabled(true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                item.setEnabled(true);
                            }
                        })
                        .create();
                // untuk mendapatkan tombol di dalam dialog
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

                item.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

            item.setEnabled(true);
        }
    }

    /**
     * Deletes the same entry as the update URL but sends no body parameters. Its headers and
     * response handling mirror saveServiceOnline.
     */
    private void deleteServiceOnline(final MenuItem item) {
        //reset request
        strReq = new StringRequest(Request.Method.DELETE,
                String.format("%s/%s", ConstantsUrl.URL_MY_LIST_COURRIER_SERVICE_ADMIN, view_uid),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_SERVICE_DELETE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            // Convert String to json object
                            JSONObject json = new JSONObject(response);

                            // On success the activity returns RESULT_OK and closes, so the deleted
                            // entry's screen is not left open.
                            if (json.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                // Error in delete. Get the error message
                                String errorMsg = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_SERVICE_DELETE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(),
                                        errorMsg, Toast.LENGTH_LONG).show();

                                // enable delete button
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();

                            // enable delete button
                            item.setEnabled(true);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String json = null;

                NetworkResponse response = error.networkResponse;
                // An error with no network response is only reflected by re-enabling the delete
                // item.
                if (response != null && response.data != null) {
                    json = new String(response.data);
                    Log.i(TAG, json);

                    try {
                        JSONObject errorResponse = new JSONObject(json);
                        if (!errorResponse.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMsg = errorResponse.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER_SERVICE_DELETE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(),
                                    errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // enable delete button
                item.setEnabled(true);
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // menambah request ke request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_COURRIER_SERVICE_DELETE);
    }

    /**
     * Both fields are checked before returning, so an empty name and an empty price show their
     * errors together. Only these two fields are validated; the max quantity field is not checked
     * here.
     */
    private Boolean validateServiceCustom() {
        Boolean valid = true;

        String formErrorEmpty = getString(R.string.form_error_empty);

        // name
        String nameName = getString(R.string.my_list_courrier_service_name);
        if (viewHolder.nameText.length() == 0) {
            // The shared empty-field template is formatted with the field's display name.
            viewHolder.nameLayout.setError(String.format(formErrorEmpty, nameName));
            valid = false;
        }

        // price
        String priceName = getString(R.string.my_list_courrier_service_price_name);
        if (viewHolder.priceText.length() == 0) {
            viewHolder.priceLayout.setError(String.format(formErrorEmpty, priceName));
            valid = false;
        }

        return valid;
    }

    @Override
    public void onStop() {
        // cancel request
        if (strReq != null) {
            // Once a Volley request is cancelled, its callbacks are not delivered, so nothing
            // would re-enable a disabled menu item. Rebuilding the options menu from its resource
            // replaces that item. This happens whenever a request was ever created, even one that
            // already finished.
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }

        super.onStop();
    }

    /**
     * Holds the form's views. The toolbar title is found in the activity, because the toolbar is
     * part of the activity layout, while the other views come from the fragment layout.
     */
    public static class ViewHolder {
        //Toolbar
        public final TextView toolbarText;

        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;

        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;

        public final CheckBox requiredCheck;

        public final AppCompatEditText maxQtyText;
        public final TextInputLayout maxQtyLayout;

        public final CheckBox excludeRegionCheck;

        public ViewHolder(View view, Activity activity) {
            //Toolbar
            toolbarText = activity.findViewById(R.id.toolbar_title);

            nameText = view.findViewById(R.id.button_name);
            nameLayout = view.findViewById(R.id.button_name_layout);

            priceText = view.findViewById(R.id.button_price);
            priceLayout = view.findViewById(R.id.button_price_layout);

            requiredCheck = view.findViewById(R.id.required);

            maxQtyText = view.findViewById(R.id.button_max_qty);
            maxQtyLayout = view.findViewById(R.id.button_max_qty_layout);

            excludeRegionCheck = view.findViewById(R.id.exclude_region);
        }
    }
}
