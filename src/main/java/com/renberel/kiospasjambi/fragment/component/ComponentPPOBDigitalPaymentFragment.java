/*
 * Shows a digital-payment product screen where the user types a customer code, picks a product
 * from a grid and submits to open a confirmation screen. On the first view creation it reads the
 * arguments and pre-fills the code with the phone argument. If the device is online and logged in,
 * it then fetches the product detail with an authorized GET. The response header is the product
 * shown above the grid, and the details array feeds the grid adapter, which is handed this
 * fragment. productCode stores the product code the submit handler needs. A request that onStop
 * cancels is sent again in onStart if no header has arrived.
 */
package com.renberel.kiospasjambi.fragment.component;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.component.ComponentPPOBDigitalPaymentAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.ComponentPPOB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentPPOBDigitalPaymentFragment extends Fragment {

    private static final String TAG = ComponentPPOBDigitalPaymentFragment.class.getSimpleName();

    /**
     * Argument keys read in onCreateView. TAG_CODE and TAG_VIEW_UID are also used as query
     * parameter names and as keys in the bundle sent to the confirmation screen.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_COLUMN = "column";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_CODE = "code";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";
    private static final String TAG_PHONE = "phone";

    /**
     * Lives on the fragment instance, not the view, so the prefill and the fetch run only for the
     * first view this instance inflates.
     */
    private boolean isFirst = true;

    /**
     * Missing arguments leave these at 0. column is the grid span count and must be at least 1,
     * because GridLayoutManager rejects a smaller span count.
     */
    private int
            column,
            category,
            discount_flag;
    /**
     * product_code stays null until productCode is called, and while it is null the submit button
     * only shows a warning.
     */
    private String
            view_uid,
            code,
            phone,
            product_code;

    /**
     * Kept so onStop can cancel it and onStart can tell whether it was cancelled before finishing.
     */
    private StringRequest strReq;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Header product parsed from the response; null means the detail never loaded, which is what
     * onStart checks before retrying.
     */
    private ComponentPPOB componentPPOB;
    private ArrayList<ComponentPPOB> listPPOB;

    /**
     * Keys used only in the bundle handed to the confirmation fragment.
     */
    private static final String TAG_TITLE = "title";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_CODE_VALUE = "code_value";

    /** variable tag for [view_digital_payment] **/
    private static final String TAG_VIEW_DIGITAL_PAYMENT = "view_digital_payment";
    private static final String TAG_PRODUCT_CODE = "product_code";
    private static final String TAG_HEADER = "header";
    private static final String TAG_DETAILS = "details";

    public ComponentPPOBDigitalPaymentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = pInflater.inflate(R.layout.fragment_ppob_digital_payment, pContainer, false);
        // The holder is kept both as the view tag and in the field, and the listeners and
        // callbacks reach the views through the field.
        rootView.setTag(viewHolder = new ViewHolder(rootView));

        Bundle bundle = getArguments();
        if (bundle != null) {
            view_uid = bundle.getString(TAG_VIEW_UID);
            column = bundle.getInt(TAG_COLUMN);
            category = bundle.getInt(TAG_CATEGORY);
            code = bundle.getString(TAG_CODE);
            discount_flag = bundle.getInt(TAG_DISCOUNT_FLAG);
            phone = bundle.getString(TAG_PHONE);
        }

        // checkFirst runs before init, so setting the prefilled text does not reach the watcher;
        // that is why checkFirst sets the button visibility itself.
        if (isFirst) {
            isFirst = false;
            checkFirst();

            viewDigitalPayment();
        }

        // Runs on every view creation so the listeners attach to the newly inflated views.
        init();

        return rootView;
    }

    private void init() {
        this.viewHolder.codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence pCharSequence, int pStart, int pBefore, int pCount) {
            }

            @Override
            public void beforeTextChanged(CharSequence pCharSequence, int pStart, int pCount, int pAfter) {
            }

            @Override
            public void afterTextChanged(Editable pEditable) {
                // Typing one character gives length 1 and shows both buttons; clearing gives 0 and
                // hides them, and INVISIBLE keeps their layout space.
                int length = pEditable.length();

                if (length > 0) {
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                    viewHolder.submitButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deleteButton.setVisibility(View.INVISIBLE);
                    viewHolder.submitButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        this.viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                // Clearing fires afterTextChanged with length 0, which hides the delete and submit
                // buttons.
                viewHolder.codeText.getText().clear();
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.submitButton, 10);
    }

    private void checkFirst() {
        // With no phone argument the field is emptied and the buttons keep their layout default
        // visibility.
        if (phone != null) {
            viewHolder.codeText.setText(phone);

            this.viewHolder.deleteButton.setVisibility(View.VISIBLE);
            this.viewHolder.submitButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.codeText.setText("");
        }
    }

    private void viewDigitalPayment() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            // prefManager is assigned only here, and both the login check and getHeaders of the
            // request depend on it.
            prefManager = new PrefManager(getContext());

            if (prefManager.isLoggedIn()) {
                viewDigitalPaymentOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDigitalPaymentOnline() {
        // For example, category 3, code "abc" and view uid "x1" give
        // URL_PRODUCT_DETAIL?category=3&code=abc&view_uid=x1. A null string argument is formatted
        // as the text null.
        strReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s&%s=%s&%s=%s",
                ConstantsUrl.URL_PRODUCT_DETAIL, TAG_CATEGORY, category, TAG_CODE, code, TAG_VIEW_UID, view_uid),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DIGITAL_PAYMENT, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObject = new JSONObject(response);

                            // A missing success key throws JSONException, which is only printed
                            // below, so the screen stays empty without a message.
                            boolean status = jObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (status) {
                                // A null data value with success true leaves the grid, logo and
                                // warning unset.
                                if (!jObject.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject dataObject = jObject.getJSONObject(ConstantsTag.TAG_DATA);

                                    // Both header and details are required, and a missing one
                                    // throws before any view is changed.
                                    JSONObject headerObject = dataObject.getJSONObject(TAG_HEADER);
                                    JSONArray listArray = dataObject.getJSONArray(TAG_DETAILS);

                                    componentPPOB = new ComponentPPOB(headerObject, ComponentPPOB.FROM_PRODUCT_DETAIL_HEADER);
                                    listPPOB = ComponentPPOB.fromJsonComponentPPOBDetails(listArray);

                                    ComponentPPOBDigitalPaymentAdapter digitalPaymentAdapter = new ComponentPPOBDigitalPaymentAdapter(getActivity(), listPPOB, ComponentPPOBDigitalPaymentFragment.this);
                                    viewHolder.listDigitalPayment.setAdapter(digitalPaymentAdapter);
                                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), column);
                                    viewHolder.listDigitalPayment.setLayoutManager(gridLayoutManager);

                                    // Must run after componentPPOB and listPPOB are assigned
                                    // above, since it reads both.
                                    loadDigitalPayment();
                                }
                            } else {
                                String message = jObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DIGITAL_PAYMENT, ConstantsTag.TAG_LOG_ERROR, message));

                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP response arrived, and in that case nothing
                // is logged or shown.
                NetworkResponse response = error.networkResponse;

                if (response != null && response.data != null) {
                    String errorResponse = new String(response.data);
                    Log.i(TAG, errorResponse);

                    try {
                        JSONObject jsonObject = new JSONObject(errorResponse);

                        // A toast appears only when the error body parses as JSON and carries a
                        // message.
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DIGITAL_PAYMENT, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            // Volley calls this when it sends the request, so the token and language are read at
            // that time, not when the request is built.
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> map = new HashMap<>();
                map.put("Accept", "application/json");
                map.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                map.put("Accept-Language", prefManager.getLanguage());

                return map;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DIGITAL_PAYMENT);
    }

    private void loadDigitalPayment() {
        // The no-list text is filled with the product name even when the list is not empty, but it
        // is only made visible for an empty list.
        this.viewHolder.noList.setText(String.format(Locale.getDefault(), getString(R.string.fragment_ppob_digital_payment_label_warning_no_list), this.componentPPOB.name));

        // The header's image value is appended directly to the image base URL.
        String urlImage = ConstantsUrl.URL_ITEM_IMAGE + componentPPOB.image;

        Glide.with(getContext())
                .load(urlImage)
                .into(this.viewHolder.logoView);

        // The submit click handler is attached only here, so with an empty list the button has no
        // handler from this code.
        if (listPPOB.size() > 0) {
            this.viewHolder.listDigitalPaymentLayout.setVisibility(View.VISIBLE);
            this.viewHolder.noList.setVisibility(View.INVISIBLE);

            this.viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pView) {
                    // product_code is null until a grid item has been chosen through productCode,
                    // and the warning toast covers that case.
                    if (product_code != null && getActivity() != null) {
                        FunctionsGlobal.HideSoftKeyboard(getActivity());

                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        Bundle bundle = new Bundle();
                        bundle.putString(TAG_TITLE, componentPPOB.name);
                        bundle.putString(TAG_IMAGE, componentPPOB.image);
                        bundle.putString(TAG_VIEW_UID, view_uid);
                        bundle.putString(TAG_PRODUCT_CODE, product_code);
                        // The text currently typed is sent as code, while the code argument this
                        // screen was opened with goes out as code_value.
                        bundle.putString(TAG_CODE, viewHolder.codeText.getText().toString());
                        bundle.putInt(TAG_DISCOUNT_FLAG, discount_flag);
                        bundle.putString(TAG_CODE_VALUE, code);

                        ComponentPPOBConfirmPrepaidFragment componentPPOBConfirmPrepaidFragment = new ComponentPPOBConfirmPrepaidFragment();

                        fragmentTransaction.setCustomAnimations(
                                R.anim.basic_animation_enter,
                                R.anim.basic_animation_leave,
                                R.anim.basic_animation_leave_back,
                                R.anim.basic_animation_enter_back);
                        // add, rather than replace, keeps this fragment and its view beneath the
                        // confirmation screen, and the back stack entry lets back return here.
                        fragmentTransaction.add(R.id.container, componentPPOBConfirmPrepaidFragment);
                        fragmentTransaction.addToBackStack(componentPPOBConfirmPrepaidFragment.getClass().getName());
                        fragmentTransaction.commit();

                        componentPPOBConfirmPrepaidFragment.setArguments(bundle);
                    } else {
                        Toast.makeText(getContext(), R.string.component_ppob_prepaid_warning, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            this.viewHolder.listDigitalPaymentLayout.setVisibility(View.INVISIBLE);
            this.viewHolder.noList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Retries only when a request was made, onStop cancelled it, and no header was parsed. On
        // the first start the request is not cancelled, so it is not sent twice.
        if (strReq != null && strReq.isCanceled() && componentPPOB == null) {
            viewDigitalPayment();
        }
    }

    @Override
    public void onStop() {
        // After cancel Volley delivers no response or error to the listeners, so callbacks cannot
        // touch the views while the fragment is stopped.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Stores the chosen product code for the submit handler and returns the same value unchanged.
     */
    public String productCode(String pProduct_code) {
        this.product_code = pProduct_code;

        return pProduct_code;
    }

    /**
     * Looks up the layout's views once per inflation so the callbacks can reach them without
     * repeated lookups.
     */
    public static class ViewHolder {
        public final TextView
                noList,
                labelCode;
        public final Button submitButton;
        public final ImageView
                logoView,
                deleteButton;
        public final EditText codeText;
        public final LinearLayout listDigitalPaymentLayout;
        public final RecyclerView listDigitalPayment;

        public ViewHolder(View pView) {
            this.labelCode = pView.findViewById(R.id.label_code);
            this.codeText = pView.findViewById(R.id.code);
            this.deleteButton = pView.findViewById(R.id.delete);
            this.listDigitalPaymentLayout = pView.findViewById(R.id.list_digital_payment_layout);
            this.listDigitalPayment = pView.findViewById(R.id.list_digital_payment);
            this.submitButton = pView.findViewById(R.id.button_submit);
            this.noList = pView.findViewById(R.id.no_list);
            this.logoView = pView.findViewById(R.id.logo);
        }
    }
}
