/*
 * Shows the confirmation screen for a PPOB purchase: it reads the product and customer details
 * from the fragment arguments, fetches the confirmation data from the server with an authenticated
 * Volley GET request, and fills the views from the resulting ComponentPPOB. When the discount
 * section is enabled, the user can enter a voucher code. The code is checked with a second
 * request, and on success the confirmation is fetched again with the voucher applied, so prices
 * are redrawn with the discount. The confirm button opens ConfirmPPOBDialog with the total price
 * and identifiers. The fields componentPPOB, voucher_code and strReq are shared by the request
 * callbacks, onStart and onStop.
 */
package com.renberel.kiospasjambi.fragment.component;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.ComponentPPOB;
import com.renberel.kiospasjambi.widget.dialog.ConfirmPPOBDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on arguments stored under the TAG_* keys below; without arguments every String field
 * stays null.
 */
public class ComponentPPOBConfirmFragment extends Fragment {
    // Log
    private static final String TAG = ComponentPPOBConfirmFragment.class.getSimpleName();

    /**
     * Request names, used both as the Volley queue tag and as the prefix in log lines.
     */
    private final static String TAG_VIEW_DATA = "view_data";
    private final static String TAG_CHECK_DISCOUNT = "check_discount";
    private final static String TAG_BUTTON_CONFIRM = "button_confirm";

    /**
     * Keys shared by the argument Bundle, the query strings and the discount response JSON.
     */
    private final static String TAG_TITLE = "title";
    private final static String TAG_CODE = "code";
    private final static String TAG_PRODUCT_CODE = "product_code";
    private final static String TAG_VIEW_UID = "view_uid";
    /**
     * Only used as the query name under which view_uid is sent to the discount check.
     */
    private final static String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private final static String TAG_USER_GAMES = "user_games";
    private final static String TAG_VOUCHER_CODE = "voucher_code";
    private final static String TAG_VOUCHER_NOTE = "voucher_note";
    private final static String TAG_DISCOUNT_FLAG = "discount_flag";

    // Variable
    private String title;
    /**
     * Value "1" switches the screen to games mode: the game icon is shown instead of the number
     * row, and user_games is passed to the dialog instead of componentPPOB.num.
     */
    private String code;
    /**
     * Inserted into query strings without Uri.encode, so it must already be URL-safe.
     */
    private String product_code;
    /**
     * Inserted into both query strings without Uri.encode, so it must already be URL-safe.
     */
    private String view_uid;
    private String user_games;
    /**
     * Starts empty, so the first confirmation request sends "voucher_code=" with no value. It is
     * replaced only by the code the discount check returns.
     */
    private String voucher_code = "";
    /**
     * Only the value 1 shows the discount section; Bundle.getInt returns 0 when the key is absent,
     * which hides it.
     */
    private int discount_flag;

    // Variable Data
    private ComponentPPOB componentPPOB;

    private PrefManager prefManager;
    /**
     * Holds whichever request was sent last, confirmation or discount check, so onStop can cancel
     * it and onStart can see that it was cancelled.
     */
    private StringRequest strReq;

    /**
     * Lets a recreated view reuse data: after the first fetch, a new onCreateView with
     * componentPPOB already set redraws from memory without a network call.
     */
    private boolean isFirst = true;

    private ViewHolder viewHolder;

    public ComponentPPOBConfirmFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ppob_confirm, container, false);
        // Tagging the root view with its holder keeps the lookups with the view.
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // Arguments are read before init because init uses title and discount_flag.
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString(TAG_TITLE);
            product_code = bundle.getString(TAG_PRODUCT_CODE);
            view_uid = bundle.getString(TAG_VIEW_UID);
            code = bundle.getString(TAG_CODE);
            user_games = bundle.getString(TAG_USER_GAMES);
            discount_flag = bundle.getInt(TAG_DISCOUNT_FLAG);

        }

        // Must run before viewData, because prefManager is created here and the request code reads
        // it.
        init();

        // Check Fragment
        if (isFirst || componentPPOB == null) {
            isFirst = false;
            viewData();
        } else {
            loadData();
        }

        return rootView;
    }

    // Init
    private void init() {
        viewHolder.titleView.setText(title);

        prefManager = new PrefManager(getContext());

        if (discount_flag==1){
            viewHolder.discountLayout.setVisibility(View.VISIBLE);
        }
        else{
            viewHolder.discountLayout.setVisibility(View.GONE);
        }

        viewHolder.discountPPOBButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty voucher field only shows a toast; no request is made.
                if(!viewHolder.discountText.getText().toString().isEmpty()){
                    checkDiscount();
                }
                else{
                    Toast.makeText(getContext(), "Masukkan Kode Voucher terlebih dahulu", Toast.LENGTH_SHORT).show();
                }
            }
        });

        CustomColor.changeTextColor(getContext(), viewHolder.discountPPOBButton);
    }

    // Load
    private void viewData() {
        // Sends a request only when the device is online and the user is logged in. Otherwise it
        // shows a toast and leaves componentPPOB unchanged.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()){
                viewDataOnline();
            }  else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDataOnline() {
        // code and voucher_code are encoded, product_code and view_uid are used as given. The four
        // pairs are appended to URL_CONFIRM_PPOB in the order code, product_code, view_uid,
        // voucher_code.
        String url = String.format("%s?" +
                        "%s=%s" +
                        "&%s=%s" +
                        "&%s=%s" +
                        "&%s=%s",
                ConstantsUrl.URL_CONFIRM_PPOB,
                TAG_CODE, Uri.encode(code),
                TAG_PRODUCT_CODE, product_code,
                TAG_VIEW_UID, view_uid,
                TAG_VOUCHER_CODE, Uri.encode(voucher_code));

        // Request a string response from the provided URL.
        strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DATA, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            // A body that is not valid JSON, or that lacks the success flag,
                            // throws JSONException; the exception is only printed and the screen
                            // stays unchanged.
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                // If success is true but data is null, nothing is drawn and no
                                // message is shown.
                                if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject jsonData = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);

                                    // Keeps the parsed data in the field so that onCreateView,
                                    // onStart and the confirm button can use it later.
                                    componentPPOB = new ComponentPPOB(jsonData, ComponentPPOB.FROM_CONFIRM);
                                    loadData();
                                }
                            } else {
                                String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DATA, ConstantsTag.TAG_LOG_ERROR, message));
                                // The server message is shown as is when success is false.
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures of the confirmation request are only logged; the user
                // sees nothing, and onStart retries only if the request was cancelled.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DATA, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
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

        // Add the request to the RequestQueue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DATA);
    }

    // Check Discount
    private void checkDiscount() {
        // Uses the same online-and-logged-in checks as viewData.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()){
                checkDiscountOnline();
            }  else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkDiscountOnline() {
        // The voucher is read straight from the text field and encoded; view_uid goes under
        // component_view_uid rather than view_uid.
        String url = String.format("%s?" +
                        "%s=%s" +
                        "&%s=%s" +
                        "&%s=%s",
                ConstantsUrl.URL_CHECK_DISCOUNT_PREPAID,
                TAG_PRODUCT_CODE, product_code,
                TAG_COMPONENT_VIEW_UID, view_uid,
                TAG_VOUCHER_CODE, Uri.encode(viewHolder.discountText.getText().toString()));

        // Request a string response from the provided URL.
        strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject jsonData = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);

                                    String voucher_code;
                                    String voucher_note;

                                    // A missing or null voucher_code becomes "", which turns the
                                    // voucher off in the next confirmation request; a null
                                    // voucher_note clears the info text.
                                    voucher_code = jsonData.isNull(ComponentPPOBConfirmFragment.TAG_VOUCHER_CODE) ? "" : jsonData.getString(ComponentPPOBConfirmFragment.TAG_VOUCHER_CODE);
                                    voucher_note = jsonData.isNull(ComponentPPOBConfirmFragment.TAG_VOUCHER_NOTE) ? null : jsonData.getString(ComponentPPOBConfirmFragment.TAG_VOUCHER_NOTE);

                                    // The local variable shadows the field, so the qualified name
                                    // is needed to store the accepted code.
                                    ComponentPPOBConfirmFragment.this.voucher_code = voucher_code;

                                    viewHolder.discountInfoText.setText(voucher_note);

                                    // Fetches the confirmation again with the new voucher_code, so
                                    // loadData redraws the prices as the server returns them after
                                    // the voucher.
                                    viewData();

                                }
                            } else {
                                String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the confirmation request, the HTTP error body is parsed here so that the
                // server's rejection message (such as an invalid voucher) reaches the user.
                // Failures without a body, such as timeouts, show nothing.
                NetworkResponse networkResponse = error.networkResponse;
                if(networkResponse != null && networkResponse.data!=null){
                    // Decodes the bytes with the platform default charset.
                    String jsonError = new String(networkResponse.data);

                    Log.i(TAG, jsonError);

                    try {
                        JSONObject jsonObject = new JSONObject(jsonError);

                        if(!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)){
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);

                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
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

        // Add the request to the RequestQueue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_DISCOUNT);
    }

    // Load Data
    private void loadData() {
        // Needs componentPPOB to be set; it is called only after a successful parse or when the
        // cached data is reused.
        viewHolder.numView.setText(componentPPOB.num);

        // The logo value is appended to the base URL with no separator added.
        String image_url = ConstantsUrl.URL_ITEM_IMAGE + componentPPOB.logo;

        // Image
        Glide.with(getContext())
                .load(image_url)
                .into(viewHolder.logoView);

        // The same image goes into both image views; the code check below decides which one is
        // visible.
        Glide.with(getContext())
                .load(image_url)
                .into(viewHolder.iconGames);

        // Example: code "1" hides the number row and shows the game icon; any other value, such as
        // "2", does the reverse.
        if(code.equals("1")){
            viewHolder.iconGames.setVisibility(View.VISIBLE);
            viewHolder.numLayout.setVisibility(View.GONE);
        }
        else{
            viewHolder.iconGames.setVisibility(View.GONE);
            viewHolder.numLayout.setVisibility(View.VISIBLE);
        }

        // The comparison uses the localized title string, so it only matches when the title was
        // built from the same resource in the same language. Credit products show the nominal
        // inserted into a format string; all others show product_name.
        if(title.equals(getString(R.string.component_ppob_credit_title))){
            viewHolder.productNameView.setText(String.format(Locale.getDefault(), getString(R.string.component_ppob_confirm_product_name_credit), componentPPOB.nominal));
        }
        else{
            viewHolder.productNameView.setText(componentPPOB.product_name);
        }


        // Uses the device locale's grouping, so a price of 25000 shows as "Rp 25,000" in an
        // English locale and "Rp 25.000" in an Indonesian one.
        viewHolder.nominalView.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(componentPPOB.price)));

        // Service charge
        if (componentPPOB.service_charge!=0){
            viewHolder.serviceChargeLayout.setVisibility(View.VISIBLE);
            viewHolder.serviceChargeView.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(componentPPOB.service_charge)));
        }
        else{
            viewHolder.serviceChargeLayout.setVisibility(View.GONE);
        }

        // total_price comes from the server and is not computed here from price and
        // service_charge.
        viewHolder.totalPriceView.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(componentPPOB.total_price)));

        viewHolder.disclaimerHeaderView.setText(componentPPOB.disclaimer_header);
        viewHolder.disclaimerMessageView.setText(componentPPOB.disclaimer_message);

        // Each redraw replaces the listener. The listener reads componentPPOB and voucher_code
        // when clicked, so a voucher applied later is included.
        viewHolder.confirmPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In games mode, user_games is sent as the customer identifier; otherwise
                // componentPPOB.num is sent. Both branches pass the same total, product code,
                // view_uid and voucher.
                if(getActivity()!=null && code.equals("1")){
                    // Show Dialog
                    ConfirmPPOBDialog confirmPPOBDialog = new ConfirmPPOBDialog();
                    //icon games
                    confirmPPOBDialog.init(componentPPOB.total_price, product_code, user_games, view_uid, 0, voucher_code);
                    confirmPPOBDialog.show(getActivity().getSupportFragmentManager(), TAG_BUTTON_CONFIRM);
                }
                else{
                    // Show Dialog
                    ConfirmPPOBDialog confirmPPOBDialog = new ConfirmPPOBDialog();
                    // getActivity is not checked in this branch.
                    confirmPPOBDialog.init(componentPPOB.total_price, product_code, componentPPOB.num, view_uid, 0, voucher_code);
                    confirmPPOBDialog.show(getActivity().getSupportFragmentManager(), TAG_BUTTON_CONFIRM);
                }
            }
        });

        // Custom Color
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.disclaimerLayout, 15);
        // Colours are reapplied on every redraw, after the views are filled.
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.confirmPaymentButton, 10);
        CustomColor.changeTextColorFont(getContext(), viewHolder.disclaimerHeaderView);
        CustomColor.changeTextColorFont(getContext(), viewHolder.disclaimerMessageView);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-sends the confirmation request only if the view exists, no data has arrived, and the
        // last request was cancelled by onStop. If that request was a discount check, the
        // confirmation is re-fetched with the voucher_code stored so far.
        if (viewHolder != null && componentPPOB == null && strReq != null && strReq.isCanceled()) {
            viewData();
        }
    }

    @Override
    public void onStop() {
        // A cancelled Volley request delivers no callbacks, so no response can update views after
        // the fragment stops.
        if (strReq != null)
            strReq.cancel();

        super.onStop();
    }

    // View Holder
    public static class ViewHolder {
        public final TextView titleView;
        public final TextView numView;
        public final ImageView logoView;
        public final TextView productNameView;
        public final TextView nominalView;
        public final RelativeLayout serviceChargeLayout;
        public final TextView serviceChargeView;
        public final TextView totalPriceView;
        public final LinearLayout disclaimerLayout;
        public final TextView disclaimerHeaderView;
        public final TextView disclaimerMessageView;
        public final Button confirmPaymentButton;
        public final ImageView iconGames;
        public final LinearLayout numLayout;
        public final LinearLayout discountLayout;
        public final RelativeLayout discountPPOBLayout;
        public final EditText discountText;
        public final Button discountPPOBButton;
        public final TextView discountInfoText;

        public ViewHolder(View v) {
            titleView = v.findViewById(R.id.title);
            numView = v.findViewById(R.id.num);
            logoView = v.findViewById(R.id.logo);
            productNameView = v.findViewById(R.id.product_name);
            nominalView = v.findViewById(R.id.nominal);
            serviceChargeLayout = v.findViewById(R.id.service_charge_layout);
            serviceChargeView = v.findViewById(R.id.service_charge);
            totalPriceView = v.findViewById(R.id.total_price);
            disclaimerLayout = v.findViewById(R.id.disclaimer_layout);
            disclaimerHeaderView = v.findViewById(R.id.disclaimer_header);
            disclaimerMessageView = v.findViewById(R.id.disclaimer_message);
            confirmPaymentButton = v.findViewById(R.id.button_confirm_payment);
            iconGames = v.findViewById(R.id.icon_games);
            numLayout = v.findViewById(R.id.num_layout);
            discountLayout = v.findViewById(R.id.discount_layout);
            discountPPOBLayout = v.findViewById(R.id.discount_ppob_layout);
            discountText = v.findViewById(R.id.discount);
            discountPPOBButton = v.findViewById(R.id.discount_ppob_button);
            discountInfoText = v.findViewById(R.id.discount_info);

        }
    }
}
