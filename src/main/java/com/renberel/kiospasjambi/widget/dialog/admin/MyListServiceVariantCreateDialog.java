/*
 * Lets an admin add a variant with a name, price and optional quantity to a listed service or
 * product, then posts it to the server. The caller must call init with the listing's id, the
 * service and quantity flags and the owning update fragment before showing the dialog.
 * onCreateView styles the window and wires the save button. saveVariant validates the form and
 * checks login and connectivity, then saveVariantOnline sends a Volley form POST whose success
 * callback refreshes the fragment's list and closes the dialog. The save button is disabled during
 * each attempt and re-enabled on every path that leaves the dialog open.
 */
package com.renberel.kiospasjambi.widget.dialog.admin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.admin.product.MyListServiceUpdateFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.widget.customfont.CustomFontEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListServiceVariantCreateDialog extends DialogFragment {
    private static final String TAG = MyListServiceVariantCreateDialog.class.getSimpleName();

    /**
     * Used both as the Volley queue tag for the request and as the prefix in its log lines.
     */
    private static final String TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE = "my_list_product_variant_create";

    /**
     * Field names used as the keys of the POST body.
     */
    private static final String TAG_LIST_VUID = "list_vuid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";

    private PrefManager prefManager;

    private MyListServiceUpdateFragment fragment;

    /**
     * Kept so onStop can cancel a request that is still in flight.
     */
    private StringRequest strReq;

    private ViewHolder viewHolder;
    private String view_uid;
    private int serviceFlag;

    private int appUseQuantity;

    /**
     * Guards loadVariant so the title text is set only on the first view creation of this dialog
     * instance.
     */
    private boolean isFirst = true;

    @Override
    public void onResume() {
        // Widening the window here, once it exists, makes the dialog span the screen width while
        // its height follows the content.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_my_list_product_variant_form_admin, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        // Pins the dialog to the bottom of the screen, clears the default window background and
        // lets a tap outside dismiss it.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        _init();
        if (isFirst) {
            isFirst = false;
            loadVariant();
        }

        return view;
    }

    private void loadVariant() {
        // serviceFlag 1 uses the service title and relabels the quantity row as availability.
        // Other values keep the product title and the layout's default label.
        if (serviceFlag == 1) {
            viewHolder.titleView.setText(getString(R.string.my_list_service_variant_create_title));
            viewHolder.quantityLabel.setText(getString(R.string.my_list_product_variant_availability_button_description));
        } else {
            viewHolder.titleView.setText(getString(R.string.my_list_product_variant_create_title));
        }
    }

    private void _init() {
        prefManager = new PrefManager(getActivity());

        // appUseQuantity 1 shows the quantity row; otherwise the row is hidden, though saveVariant
        // still reads and posts the quantity field's text.
        if (appUseQuantity == 1) {
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.quantityLayout.setVisibility(View.GONE);
        }

        viewHolder.saveButton.setText(getString(R.string.my_list_service_variant_button_save));
        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVariant();
            }
        });
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.saveButton, 10);
    }

    private void saveVariant() {
        // Disabling first stops repeated taps from queueing duplicate requests while this attempt
        // is in progress.
        viewHolder.saveButton.setEnabled(false);

        if(validatePriceCustom()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // A null text in any field is reported with the same not-logged-in message as a
                // missing login.
                if (prefManager.isLoggedIn() && viewHolder.nameText.getText() != null && viewHolder.priceText.getText() != null && viewHolder.quantityText.getText() != null) {
                    // Once the request is sent, its callbacks, not this method, decide whether to
                    // re-enable the button.
                    saveVariantOnline(viewHolder.nameText.getText().toString(), viewHolder.priceText.getText().toString(), viewHolder.quantityText.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.saveButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.saveButton.setEnabled(true);
            }
        } else {
            viewHolder.saveButton.setEnabled(true);
        }
    }

    private void saveVariantOnline(final String name, final String price, final String quantity) {
        // Posts to the variant endpoint as form fields; Volley builds the body from getParams and
        // the headers from getHeaders when it runs the request.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MY_LIST_PRODUCT_VARIANT_ADMIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jo = new JSONObject(response);
                    // getBoolean throws if the success key is missing or not a boolean, which
                    // lands in the catch that re-enables the button.
                    boolean success = jo.getBoolean(ConstantsTag.TAG_SUCCESS);

                    // Check the success flag in json
                    if (success) {
                        // On success the host activity receives RESULT_OK, the owning fragment
                        // reloads its list so the new variant appears, and the dialog closes, so
                        // the button stays disabled.
                        getActivity().setResult(Activity.RESULT_OK);
                        fragment.viewList();
                        dismiss();
                    } else {
                        String message = jo.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();

                        viewHolder.saveButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.saveButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error.networkResponse is null for failures with no HTTP reply, such as timeouts;
                // in that case only the button is re-enabled.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String errors = new String(response.data);
                    Log.i(TAG, errors);
                    try {
                        JSONObject jo = new JSONObject(errors);
                        // A message in the body is shown as a long toast; a body that is not JSON
                        // or has no message is only logged.
                        if (!jo.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jo.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                viewHolder.saveButton.setEnabled(true);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                // Authenticates with the saved bearer token and asks for replies in the saved app
                // language.
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // view_uid identifies the listing the variant belongs to; name, price and quantity
                // are the final strings captured from the form.
                params.put(TAG_LIST_VUID, view_uid);
                params.put(TAG_NAME, name);
                params.put(TAG_PRICE, price);
                params.put(TAG_QUANTITY, quantity);

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE);
    }

    /**
     * Checks only that the name is not empty, marking the field with the formatted empty-field
     * error; price and quantity are not validated here.
     */
    private Boolean validatePriceCustom() {
        boolean valid = true;

        String error = getString(R.string.form_error_empty);
        String field = getString(R.string.my_list_product_variant_name);

        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameText.setError(String.format(error, field));
            valid = false;
        }
        return valid;
    }

    @Override
    public void onStop() {
        // Volley delivers no callbacks for a cancelled request, so a reply arriving after the
        // dialog stops will not touch its views.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Must be called before the dialog is shown, because onCreateView and the request both read
     * these values.
     */
    public void init(String view_uid, int serviceFlag, int appUseQuantity, MyListServiceUpdateFragment fragment) {
        this.view_uid = view_uid;
        this.serviceFlag = serviceFlag;
        this.appUseQuantity = appUseQuantity;
        this.fragment = fragment;
    }

    public static class ViewHolder {
        public final TextView titleView;

        public final CustomFontEditText nameText;
        public final CustomFontEditText priceText;
        public final LinearLayout quantityLayout;
        public final TextView quantityLabel;
        public final CustomFontEditText quantityText;
        public final Button saveButton;

        public ViewHolder(View view) {
            titleView = view.findViewById(R.id.title);

            nameText = view.findViewById(R.id.variant_name);
            priceText = view.findViewById(R.id.variant_price);
            quantityLayout = view.findViewById(R.id.variant_quantity_layout);
            quantityLabel = view.findViewById(R.id.variant_quantity_label);
            quantityText = view.findViewById(R.id.variant_quantity);
            saveButton = view.findViewById(R.id.variant_button_save);
        }
    }
}
