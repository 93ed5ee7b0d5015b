/*
 * Lets the admin edit or delete one product or service variant on the server. onCreateView
 * inflates the form, init reads the variant's ids, name, price, quantity and flags from the host
 * activity's intent, and loadPrice copies them into the fields only on the first view creation.
 * The check menu item validates the form and sends a PUT with the edited values; the delete item
 * asks for confirmation and then sends a DELETE. Each action disables its menu item while it runs
 * and re-enables it when the action fails or is abandoned, while success finishes the activity
 * with RESULT_OK. strReq keeps the latest request so onStop can cancel it.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class MyListProductVariantUpdateFragment extends Fragment {

    private static final String TAG = "MyListProductVariantUpdateFragment";

    // server tag
    private static final String TAG_LIST_VUID = "list_vuid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";

    // server request
    private static final String TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE = "my_list_product_variant_update";
    private static final String TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE = "my_list_product_variant_delete";

    private ViewHolder viewHolder;

    /**
     * toolbarText lives in the activity's layout rather than the fragment's, so it is looked up on
     * the activity; the other views come from the inflated form.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;
        public final AppCompatEditText quantityText;
        public final TextInputLayout quantityLayout;

        public ViewHolder(View v, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            nameText = v.findViewById(R.id.button_name);
            nameLayout = v.findViewById(R.id.button_name_layout);
            priceText = v.findViewById(R.id.button_price);
            priceLayout = v.findViewById(R.id.button_price_layout);
            quantityText = v.findViewById(R.id.button_quantity);
            quantityLayout = v.findViewById(R.id.button_quantity_layout);
        }
    }

    private PrefManager prefManager;

    /**
     * Shared by save and delete, so whichever request was created last is the one onStop can
     * cancel.
     */
    private StringRequest strReq;

    /**
     * list_vuid is sent as a body field, while view_uid is appended to the URL path of both PUT
     * and DELETE.
     */
    private String list_vuid;
    private String view_uid;
    private String init_name;
    private int init_price;
    private int init_quantity;

    /**
     * A value of 1 switches the toolbar title and the quantity hint to the service wording in
     * loadPrice.
     */
    private int serviceFlag;

    /**
     * Set in onCreate and cleared on the first onCreateView, so a later view creation for the same
     * instance does not overwrite the fields with the intent values again.
     */
    private boolean isFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_product_variant_form_admin, container, false);
        // Built before init because init reads the layouts and installs watchers through it.
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);
        // init must run before loadPrice, since loadPrice displays the fields that init reads from
        // the intent.
        init();
        if (isFirst) {
            isFirst = false;
            loadPrice();
        }
        return view;
    }

    public MyListProductVariantUpdateFragment () {
        // Without this the fragment would not receive onCreateOptionsMenu and the check and delete
        // items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.check_del, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both branches hide the keyboard first; the result of super is returned, so the click is
        // not reported as consumed here.
        int itemId = item.getItemId();
        if (itemId == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            savePrice(item);
        } else if (itemId == R.id.delete) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            deletePrice(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the intent extras into fields, decides whether the quantity field is shown, and
     * clears the field errors set by validatePriceCustom as soon as the user edits a field.
     */
    private void init() {
        Intent intent = getActivity().getIntent();
        list_vuid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);
        view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID);
        init_name = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_NAME);
        // A missing price extra yields -1, which loadPrice then shows as the text "-1".
        init_price = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_PRICE, -1);
        init_quantity = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_QUANTITY, 0);
        // The quantity field is shown only when the extra equals 1; a missing extra defaults to 0
        // and hides it.
        if (intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_APP_USE_QUANTITY, 0) == 1)
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        else viewHolder.quantityLayout.setVisibility(View.GONE);
        serviceFlag = intent.getIntExtra(ConstantsExtras.EXTRA_SELECTED_SERVICE_FLAG, 0);

        prefManager = new PrefManager(getActivity());

        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Removes the empty-field error from the layout on any edit, so the message
                // disappears once the user starts typing.
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });
    }

    /**
     * String.valueOf turns a missing name extra into the text "null"; the quantity is filled even
     * when its layout is hidden, so the PUT still carries it.
     */
    private void loadPrice() {
        if (serviceFlag == 1) {
            viewHolder.toolbarText.setText(getString(R.string.my_list_service_variant_update_title));
            // Only the service case changes the quantity hint; products keep the hint from the
            // layout.
            viewHolder.quantityLayout.setHint(getString(R.string.my_list_product_variant_availability_button_description));
        } else viewHolder.toolbarText.setText(getString(R.string.my_list_product_variant_update_title));
        viewHolder.nameText.setText(String.valueOf(init_name));
        viewHolder.priceText.setText(String.valueOf(init_price));
        viewHolder.quantityText.setText(String.valueOf(init_quantity));
    }

    /**
     * Disables the item first so a second tap cannot start a parallel request, then requires a
     * valid form, a connection and a login, restoring the item at each early exit.
     */
    private void savePrice(final MenuItem item) {
        item.setEnabled(false);
        if (validatePriceCustom()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // The getText null checks keep toString from failing; the texts are sent
                // unchanged, with no trimming or numeric parsing.
                if (prefManager.isLoggedIn() && viewHolder.nameText.getText() != null && viewHolder.priceText.getText() != null && viewHolder.quantityText.getText() != null)
                    savePriceOnline(item, viewHolder.nameText.getText().toString(), viewHolder.priceText.getText().toString(), viewHolder.quantityText.getText().toString());
                else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else item.setEnabled(true);
    }

    /**
     * Sends the edited fields as a PUT to the variant URL ending in view_uid; a JSON body whose
     * success field is true closes the screen, and otherwise the server's error message is shown
     * and the item is re-enabled.
     */
    private void savePriceOnline(final MenuItem item, final String name, final String price, final String quantity) {
        strReq = new StringRequest(Request.Method.PUT, String.format("%s/%s", ConstantsUrl.URL_MY_LIST_PRODUCT_VARIANT_ADMIN, view_uid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        // RESULT_OK tells the activity that started this screen that the variant
                        // changed.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A body that is not the expected JSON shows the parser message and re-enables
                    // the item instead of leaving it disabled.
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An HTTP error carries a body that may hold a message; a failure with no
                // response, such as a timeout, skips straight to re-enabling the item.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                    try {
                        JSONObject jObj = new JSONObject(json);
                        // The message is shown only when the error body has a non-null message
                        // field, so other error bodies fail silently apart from the log.
                        if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                item.setEnabled(true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();
                params.put(TAG_LIST_VUID, list_vuid);
                params.put(TAG_NAME, name);
                params.put(TAG_PRICE, price);
                params.put(TAG_QUANTITY, quantity);
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE);
    }

    /**
     * Shows a confirmation dialog before deleting; the Yes button starts deletePriceOnline with
     * the item still disabled, while Cancel or dismissing the dialog re-enables it.
     */
    private void deletePrice(final MenuItem item) {
        item.setEnabled(false);
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                AlertDialog ad = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_product_variant_confirmation_title))
                        .setMessage(getString(R.string.my_list_product_variant_confirmation_message))
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        deletePriceOnline(item);
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        item.setEnabled(true);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                item.setEnabled(true);
                            }
                        })
                        .create();
                ad.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), ad));
                ad.show();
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
     * Sends a DELETE to the same variant URL with only headers and no body parameters, then
     * handles success and failure exactly like savePriceOnline.
     */
    private void deletePriceOnline(final MenuItem item) {
        strReq = new StringRequest(Request.Method.DELETE, String.format("%s/%s", ConstantsUrl.URL_MY_LIST_PRODUCT_VARIANT_ADMIN, view_uid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        // Finishing with RESULT_OK lets the previous screen refresh its list after
                        // the deletion.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                    try {
                        JSONObject jObj = new JSONObject(json);
                        if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                item.setEnabled(true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE);
    }

    /**
     * Checks both fields without stopping at the first failure, so both errors can show at once;
     * e.g. an empty name with price "5000" marks only the name and returns false. Only emptiness
     * is checked, not whether the price is a number.
     */
    private Boolean validatePriceCustom() {
        Boolean valid = true;
        String form = getString(R.string.form_error_empty);
        if (viewHolder.nameText.length() == 0) {
            String field = getString(R.string.my_list_product_variant_name);
            // form_error_empty is formatted with the field's label to build the message.
            viewHolder.nameLayout.setError(String.format(form, field));
            valid = false;
        }
        if (viewHolder.priceText.length() == 0) {
            String field = getString(R.string.my_list_product_variant_price_button_description);
            viewHolder.priceLayout.setError(String.format(form, field));
            valid = false;
        }
        return valid;
    }

    @Override
    public void onStop() {
        // A canceled Volley request calls neither listener, so the menu item it disabled would
        // stay disabled; invalidating the options menu rebuilds the items from check_del.
        if (strReq != null) {
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }
        super.onStop();
    }
}
