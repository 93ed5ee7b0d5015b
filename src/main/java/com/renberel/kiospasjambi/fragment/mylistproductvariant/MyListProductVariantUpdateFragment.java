/*
 * Shows the variant form prefilled from the intent so an existing variant of a list can be edited
 * or deleted on the server. onCreateView builds the ViewHolder, runs init to read the list id,
 * variant id and initial values, then loadPrice fills the fields once per fragment instance. The
 * check item runs savePrice, which validates name and price, checks connectivity and login, and
 * has savePriceOnline POST the edited values. The delete item runs deletePrice, which asks for
 * confirmation before deletePriceOnline posts the ids. Both requests share the strReq field and on
 * success close the activity with RESULT_OK.
 */
package com.renberel.kiospasjambi.fragment.mylistproductvariant;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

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

    private static final String TAG = MyListProductVariantUpdateFragment.class.getSimpleName();

    /**
     * Form field keys; view_uid identifies the variant and is sent by both the update and the
     * delete request.
     */
    private static final String TAG_LIST_VIEW_UID = "list_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";

    /**
     * Queue tags and log prefixes, one per request type.
     */
    private static final String TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE = "my_list_product_variant_delete";
    private static final String TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE = "my_list_product_variant_update";

    private PrefManager prefManager;

    /**
     * Filled by init from the intent: the two ids go out with every request, while init_name and
     * the two ints only seed the form.
     */
    private String list_view_uid, view_uid, init_name;
    /**
     * init_price falls back to -1 and init_quantity to 0 when their extras are missing, and those
     * numbers then appear in the fields.
     */
    private int init_price, init_quantity;

    private View rootView;
    private ViewHolder viewHolder;

    /**
     * The most recently created request, update or delete; onStop cancels only this one.
     */
    private StringRequest strReq;

    /**
     * Set in onCreate and cleared on the first onCreateView, so loadPrice fills the fields once
     * per instance and a recreated view is not refilled from the intent.
     */
    private boolean isFirst = true;

    public MyListProductVariantUpdateFragment() {

        // Lets this fragment add the check and delete items and receive their clicks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst=true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_my_list_product_variant_form, container,
                false);
        // The toolbar title view comes from the activity, so the activity layout must already
        // contain it when the view is created.
        viewHolder = new ViewHolder(rootView,getActivity());
        rootView.setTag(viewHolder);

        init();

        if (isFirst == true)
        {
            isFirst=false;
            loadPrice();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Either menu resource must define both the check and delete ids handled in
        // onOptionsItemSelected.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_delete_black, menu);
        } else {
            inflater.inflate(R.menu.check_delete, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            savePrice(item);
        } else if (id == R.id.delete) {
            // Delete does not send at once; deletePrice first shows a confirmation dialog.
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            deletePrice(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {

        Intent i = getActivity().getIntent();
        list_view_uid=i.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID);
        view_uid=i.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID);
        init_name=i.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_NAME);
        init_price=i.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_PRICE,-1);
        // Quantity seed; with the field hidden by the check below, this prefilled value is still
        // posted on save.
        init_quantity=i.getIntExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PRODUCT_VARIANT_QUANTITY,0);

        // The quantity input is visible only when this extra is exactly 1; a missing extra
        // defaults to 0 and hides it.
        if (i.getIntExtra(ConstantsExtras.EXTRA_SELECTED_APP_USE_QUANTITY, 0) == 1) {
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.quantityLayout.setVisibility(View.GONE);
        }

        // Assigned here rather than in onCreate; onCreateOptionsMenu and all request code read it.
        prefManager = new PrefManager(getActivity());

        viewHolder.nameText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                viewHolder.nameLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Clears the price error once the price is edited, matching the name watcher above.
        viewHolder.priceText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                viewHolder.priceLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    private void loadPrice() {

        viewHolder.toolbarText.setText(getString(R.string.my_list_product_variant_update_title));

        // String.valueOf shows a missing name as the text null and the ints in decimal, e.g. a
        // price extra of 15000 appears as 15000 and a missing one as -1.
        viewHolder.nameText.setText(String.valueOf(init_name));
        viewHolder.priceText.setText(String.valueOf(init_price));
        viewHolder.quantityText.setText(String.valueOf(init_quantity));
    }

    private void savePrice(final MenuItem item) {

        // Disabled first to block repeat taps; every path that does not send the request
        // re-enables it.
        item.setEnabled(false);

        if (validatePriceCustom()) {

            if (FunctionsGlobal.isOnline(getActivity())) {

                if (prefManager.isLoggedIn()) {

                    // Field text is sent unparsed, so price and quantity reach the server as the
                    // typed strings.
                    savePriceOnline(item,
                            viewHolder.nameText.getText().toString(),
                            viewHolder.priceText.getText().toString(),
                            viewHolder.quantityText.getText().toString());
                } else {
                    Toast.makeText(getContext(),R.string.not_login_error, Toast.LENGTH_SHORT).show();

                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(),R.string.no_connection_error, Toast.LENGTH_SHORT)
                        .show();

                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    private void savePriceOnline(final MenuItem item, final String name, final String price, final String quantity) {

        // Success closes the activity with RESULT_OK; a server error, a non-JSON body or a missing
        // key toasts a message and re-enables the item.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_PARTNER_PRODUCT_VARIANT_UPDATE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG,
                        String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE,
                                ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing or non-boolean error key throws JSONException and is handled in
                    // the catch.
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {

                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        // getString also throws when the message key is missing, which again ends
                        // in the catch.
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE,
                                ConstantsTag.TAG_LOG_ERROR, errorMsg));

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

                // Transport failures are only logged; the item is re-enabled without a toast.
                Log.e(TAG,
                        String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE,
                                ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                item.setEnabled(true);
            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_LIST_VIEW_UID, list_view_uid);
                // Identifies which variant to change; if the extra was absent this value is null.
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_NAME, name);
                params.put(TAG_PRICE, price);
                params.put(TAG_QUANTITY, quantity);

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_UPDATE);
    }

    /**
     * Prompts only when online and logged in; the item stays disabled while the dialog is open and
     * is re-enabled by the cancel button, by cancelling the dialog, or by a failed delete request.
     */
    private void deletePrice(final MenuItem item) {

        item.setEnabled(false);

        if (FunctionsGlobal.isOnline(getActivity())) {

            if (prefManager.isLoggedIn()) {

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_product_variant_confirmation_title))
                        .setMessage(
                                getString(R.string.my_list_product_variant_confirmation_message))
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {

                                        // Confirming sends the request; the item stays disabled
                                        // until its response or error arrives, or the activity
                                        // finishes on success.
                                        deletePriceOnline(item);
                                    }
                                }).setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    // The cancel button re-enables the delete item because no
                                    // request is sent.
                                    public void onClick(DialogInterface dialog, int id) {
                                        item.setEnabled(true);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Covers cancelling the dialog without pressing a button, such as with
                            // back, so the item is not left disabled.
                            public void onCancel(DialogInterface dialog) {
                                item.setEnabled(true);
                            }
                        })
                        .create();

                // Set before show so the listener runs when the dialog first appears.
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(),
                        dialog));

                dialog.show();
            } else {
                Toast.makeText(getContext(),R.string.not_login_error, Toast.LENGTH_SHORT).show();

                item.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(),R.string.no_connection_error, Toast.LENGTH_SHORT).show();

            item.setEnabled(true);
        }
    }

    private void deletePriceOnline(final MenuItem item) {

        // Response handling matches the update request, logged under the delete tag; success also
        // finishes the activity with RESULT_OK.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_PARTNER_PRODUCT_VARIANT_DELETE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG,
                        String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE,
                                ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {

                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE,
                                ConstantsTag.TAG_LOG_ERROR, errorMsg));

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

                // Delete transport failures are logged only and the item is re-enabled.
                Log.e(TAG,
                        String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE,
                                ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                item.setEnabled(true);
            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                // Only the two ids identify what to delete; no form values are sent, which is why
                // deletePrice skips validation.
                params.put(TAG_LIST_VIEW_UID, list_view_uid);
                params.put(TAG_VIEW_UID, view_uid);

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PRODUCT_VARIANT_DELETE);
    }

    /**
     * Name and price must both be non-empty; each empty field gets its own error, so both can show
     * at once. E.g. name "Red" with an empty price sets only the price error and returns false.
     */
    private Boolean validatePriceCustom() {

        String textError = getString(R.string.form_error_empty);
        String title = getString(R.string.my_list_product_variant_name);
        boolean valid = true;

        if (viewHolder.nameText.length() == 0) {

            viewHolder.nameLayout.setError(String.format(textError, title));

            valid = false;
        }

        // title is replaced before the price check so the price message names the price field.
        title = getString(R.string.my_list_product_variant_price_button_description);

        if (viewHolder.priceText.length() == 0) {

            viewHolder.priceLayout.setError(String.format(textError, title));

            valid = false;
        }

        return valid;
    }

    @Override
    public void onStop() {
        // Cancels whichever request was created last and rebuilds the menu, dropping the disabled
        // state of an interrupted save or delete.
        if (strReq != null) {
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }

        super.onStop();
    }

    /**
     * Same view lookups as the create fragment's ViewHolder, since both fragments inflate the same
     * layout.
     */
    public static class ViewHolder {

        public final TextView toolbarText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;
        public final AppCompatEditText quantityText;
        public final TextInputLayout quantityLayout;

        public ViewHolder(View view, Activity activity) {

            // Found through the activity, not the inflated view; loadPrice writes the update title
            // into it.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            nameText = view.findViewById(R.id.button_name);
            nameLayout = view.findViewById(R.id.button_name_layout);
            priceText = view.findViewById(R.id.button_price);
            priceLayout = view.findViewById(R.id.button_price_layout);
            quantityText = view.findViewById(R.id.button_quantity);
            quantityLayout = view.findViewById(R.id.button_quantity_layout);
        }
    }
}
