/*
 * Builds a bottom-anchored dialog that collects a name, a price and a quantity for a new variant
 * and posts them to the server. The caller must call init before showing it, because onCreateView
 * and the save path read the list uid, both flags and the target fragment. Pressing save runs a
 * local check, a connectivity check and a login check, then sends a Volley POST. On success the
 * dialog dismisses itself after asking that fragment to reload its list; on any failure it
 * re-enables the button. A request still pending is cancelled in onStop.
 */
package com.renberel.kiospasjambi.widget.dialog;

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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.mylist.MyListServiceUpdateFragment;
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

    private PrefManager prefManager;
    private String listViewUid;
    /**
     * A value of 1 switches the title and the quantity label to the service wording; any other
     * value keeps the product title.
     */
    private int serviceFlag;
    /**
     * A value of 1 shows the quantity row; any other value, including the default 0, hides it.
     */
    private int appUseQuantity;
    private ViewHolder viewHolder;
    /**
     * Makes loadVariant run only on the first onCreateView of this instance.
     */
    private boolean isFirst = true;
    private MyListServiceUpdateFragment fragment;

    private static final String TAG = "MyListServiceVariantCreateDialog";
    private static final String TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE = "my_list_product_variant_create";

    private static final String TAG_LIST_VIEW_UID = "list_view_uid";
    private static final String TAG_NAME = "name";
    private static final String TAG_PRICE = "price";
    private static final String TAG_QUANTITY = "quantity";

    /**
     * Kept in a field so onStop can cancel the request if the dialog stops before a reply arrives.
     */
    private StringRequest strReq;

    @Override
    public void onResume() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Sets full width and wrap-content height on every resume, once the dialog window
            // exists.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_my_list_product_variant_form, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        // Anchors the window to the bottom of the screen. The transparent background lets the
        // layout's own shape show.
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

    /**
     * Sets the title, and for services also the quantity label, from serviceFlag. Because of
     * isFirst this runs once per instance.
     */
    private  void loadVariant() {
        if (serviceFlag == 1) {
            viewHolder.titleView.setText(getString(R.string.my_list_service_variant_create_title));
            viewHolder.quantityLabel.setText(getString(R.string.my_list_product_variant_availability_button_description));
        } else {
            viewHolder.titleView.setText(getString(R.string.my_list_product_variant_create_title));
        }
    }

    /**
     * Builds a new PrefManager each time the view is created; saveVariant later uses it for the
     * login check and the request parameters.
     */
    private void _init() {
        prefManager = new PrefManager(getActivity());

        if (appUseQuantity == 1) {
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.quantityLayout.setVisibility(View.GONE);
        }

        viewHolder.saveButton.setText(getString(R.string.my_list_service_variant_button_save));
        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveVariant();
            }
        });

        // Restyles the save button with a background whose corner value is 10.
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.saveButton, 10);
    }

    /**
     * The button is disabled first so repeated taps cannot send duplicate requests. Every path
     * that does not end in a dismiss re-enables it.
     */
    private void saveVariant() {
        viewHolder.saveButton.setEnabled(false);

        // Only the name is checked here. Price and quantity are sent exactly as typed, even if
        // empty.
        if (validatePriceCustom()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    saveVariantOnline(viewHolder.nameText.getText().toString(),
                            viewHolder.priceText.getText().toString(),
                            viewHolder.quantityText.getText().toString()
                    );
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

    /**
     * The three arguments are final so the anonymous getParams below can read them when Volley
     * builds the request body.
     */
    private void saveVariantOnline(final String nameParam, final String priceParam, final String quantityParam) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_PRODUCT_VARIANT_CREATE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject json = new JSONObject(response);

                            // The server reply must be a JSON object with a boolean error field.
                            // False means the variant was created.
                            if (!json.getBoolean(ConstantsTag.TAG_ERROR)) {
                                // Marks the host activity's result as OK, then calls viewList on
                                // the fragment passed to init before the dialog closes.
                                getActivity().setResult(Activity.RESULT_OK);
                                fragment.viewList();
                                dismiss();
                            } else {
                                String errorMsg = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // On network or HTTP failures only the log receives the message; the user sees no
                // toast.
                viewHolder.saveButton.setEnabled(true);
            }
        })

        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_LIST_VIEW_UID, listViewUid);
                params.put(TAG_NAME, nameParam);
                params.put(TAG_PRICE, priceParam);
                params.put(TAG_QUANTITY, quantityParam);
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PRODUCT_VARIANT_CREATE);
    }

    /**
     * Sets an inline error on the name field when it is empty and returns false. Any non-empty
     * name passes.
     */
    private Boolean validatePriceCustom() {
        boolean valid = true;

        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameText.setError( String.format(getString(R.string.form_error_empty),
                    getString(R.string.my_list_product_variant_name)));
            valid = false;
        }

        return valid;
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Must be called before the dialog is shown, because these values are read when the view is
     * created and when saving.
     */
    public void init(String listViewUid, int appFlag, int appUseQuantity, MyListServiceUpdateFragment fragment) {
        this.listViewUid = listViewUid;
        this.serviceFlag = appFlag;
        this.appUseQuantity = appUseQuantity;
        this.fragment = fragment;
    }


    /**
     * Looks up each form view once from the inflated layout, so the other methods can reach them
     * without repeated findViewById calls.
     */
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
