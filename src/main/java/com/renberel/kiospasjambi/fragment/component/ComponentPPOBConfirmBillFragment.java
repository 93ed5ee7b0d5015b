/*
 * Shows the confirmation screen for a postpaid bill payment. It reads the bill identifiers from
 * the fragment arguments and fetches the bill from the server with a bearer-token GET request. The
 * parsed ComponentPPOB model then fills the views. An optional voucher is checked against a second
 * endpoint; when the check succeeds, the returned voucher code is stored and the bill is fetched
 * again with it, and the confirm button passes the total, the identifiers and any accepted voucher
 * code to a dialog. Both requests share the strReq field, which onStop cancels and onStart answers
 * by fetching the bill again.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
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

public class ComponentPPOBConfirmBillFragment extends Fragment {

    private static final String TAG = "ComponentPPOBConfirmBillFragment";
    private ViewHolder viewHolder;
    /**
     * Becomes false after the first view creation, so a later onCreateView on the same instance
     * redraws the model it already has instead of sending another request.
     */
    private boolean isFirst = true;
    /**
     * Holds whichever request was queued last. viewDataOnline and checkDiscountOnline both
     * overwrite it, so onStop cancels only the most recent request.
     */
    private StringRequest strReq;
    private static final String TAG_VIEW_DATA = "view_data";
    private static final String TAG_PRODUCT_CODE = "product_code";
    private static final String TAG_CUSTOMER_NO = "customer_no";
    private static final String TAG_CODE_PPOB = "code_ppob";
    private static final String TAG_CODE = "code";
    private static final String TAG_NAME = "name";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_CHECK_DISCOUNT = "check_discount";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";
    private static final String TAG_VOUCHER_CODE = "voucher_code";
    private static final String TAG_VOUCHER_NOTE = "voucher_note";
    /**
     * Read from the arguments, where Bundle.getInt gives 0 if the key is missing. Only the value 1
     * makes init show the voucher entry area.
     */
    public int discount_flag;
    private String view_uid;
    private String code_ppob;
    private String customer_no;
    private String code;
    private String name;
    /**
     * Starts empty, so the first bill request sends an empty voucher parameter. It is replaced by
     * the code the server returns after a successful discount check, and it is handed to the
     * confirm dialog.
     */
    private String voucher_code = "";
    /**
     * Stays null until a bill response with data arrives. loadData reads it without a null check,
     * so it is only called once this is set.
     */
    private ComponentPPOB componentPPOB;
    private PrefManager prefManager;
    private static final String TAG_BUTTON_CONFIRM = "button_confirm";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ppob_confirm_bill, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // The arguments are read before init runs, because init decides the visibility of the
        // discount area from discount_flag. Without arguments every identifier stays null, yet
        // loadData calls equals on code.
        Bundle bundle = getArguments();
        if (bundle != null) {
            view_uid = bundle.getString(TAG_VIEW_UID);
            code_ppob = bundle.getString(TAG_CODE_PPOB);
            customer_no = bundle.getString(TAG_CUSTOMER_NO);
            code = bundle.getString(TAG_CODE);
            name = bundle.getString(TAG_NAME);
            discount_flag = bundle.getInt(TAG_DISCOUNT_FLAG);
        }

        init();

        // Only the first creation goes to the network. If that first fetch never produced a model,
        // a recreated view stays unfilled, because componentPPOB is still null.
        if (isFirst) {
            isFirst = false;

            viewData();
        } else if (componentPPOB != null) {
            loadData();
        }

        return view;
    }

    /**
     * Looks up every child view once, and the root view keeps the holder as its tag. The layout
     * must contain every id listed here.
     */
    public static class ViewHolder {

        public final ImageView iconBill;
        public final TextView productName;
        public final LinearLayout noCustomerLayout;
        public final TextView noCustomer;
        public final LinearLayout regionLayout;
        public final TextView regionValue;
        public final LinearLayout nameCustomerLayout;
        public final TextView nameCustomer;
        public final LinearLayout periodLayout;
        public final TextView periodValue;
        public final LinearLayout billLayout;
        public final TextView billLabel;
        public final TextView billValue;
        public final LinearLayout fineLayout;
        public final TextView fineValue;
        public final LinearLayout additionalCostLayout;
        public final TextView additionalCost;
        public final TextView totalPayment;
        public final TextView adminFee;
        public final TextView totalBill;
        public final Button confirmPaymentButton;
        public final TextView disclaimerHeaderView;
        public final TextView disclaimerMessageView;
        public final LinearLayout disclaimerLayout;
        public final LinearLayout discountLayout;
        public final RelativeLayout discountPPOBLayout;
        public final EditText discountText;
        public final Button discountPPOBButton;
        public final TextView discountInfoText;

        public ViewHolder(View v) {
            iconBill = v.findViewById(R.id.icon_bill);
            productName = v.findViewById(R.id.product_name);
            noCustomerLayout = v.findViewById(R.id.no_customer_layout);
            noCustomer = v.findViewById(R.id.no_customer);
            regionLayout = v.findViewById(R.id.region_layout);
            regionValue = v.findViewById(R.id.region_value);
            nameCustomerLayout = v.findViewById(R.id.name_customer_layout);
            nameCustomer = v.findViewById(R.id.name_customer);
            periodLayout = v.findViewById(R.id.period_layout);
            periodValue = v.findViewById(R.id.period_value);
            billLayout = v.findViewById(R.id.bill_layout);
            billLabel = v.findViewById(R.id.bill_label);
            billValue = v.findViewById(R.id.bill_value);
            fineLayout = v.findViewById(R.id.fine_layout);
            fineValue = v.findViewById(R.id.fine_value);
            additionalCostLayout = v.findViewById(R.id.additional_cost_layout);
            additionalCost = v.findViewById(R.id.additional_cost);
            totalPayment = v.findViewById(R.id.total_payment);
            adminFee = v.findViewById(R.id.admin_fee);
            totalBill = v.findViewById(R.id.total_bill);
            confirmPaymentButton = v.findViewById(R.id.button_confirm_payment);
            disclaimerHeaderView = v.findViewById(R.id.disclaimer_header);
            disclaimerMessageView = v.findViewById(R.id.disclaimer_message);
            disclaimerLayout = v.findViewById(R.id.disclaimer_layout);
            discountLayout = v.findViewById(R.id.discount_layout);
            discountPPOBLayout = v.findViewById(R.id.discount_ppob_layout);
            discountText = v.findViewById(R.id.discount);
            discountPPOBButton = v.findViewById(R.id.discount_ppob_button);
            discountInfoText = v.findViewById(R.id.discount_info);
        }
    }

    /**
     * Sends the bill request only when the device is online and a user is logged in; otherwise it
     * shows a short toast. It is also re-entered after a successful voucher check and from
     * onStart.
     */
    private void viewData() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewDataOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDataOnline() {
        // customer_no and voucher_code are URI-encoded, while code_ppob and view_uid go in as they
        // are. For example, customer_no "12 34" with no voucher ends the query in
        // "customer_no=12%2034&voucher_code=".
        strReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s&%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_CONFIRM_PPOB_BILL,
                TAG_CODE_PPOB, code_ppob,
                TAG_CUSTOMER_NO, Uri.encode(customer_no),
                TAG_VIEW_UID, view_uid,
                TAG_VOUCHER_CODE, Uri.encode(voucher_code)),
                response -> {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DATA, ConstantsTag.TAG_LOG_RESPONSE, response));
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A successful response whose data is null does nothing at all, with no
                        // toast, so the screen keeps its previous or empty content.
                        if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                            if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                JSONObject dataObject = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                                // Each response replaces the whole model, and loadData then
                                // rewrites every field. A refetch after a voucher check therefore
                                // shows the discounted totals.
                                componentPPOB = new ComponentPPOB(dataObject, ComponentPPOB.FROM_CONFIRM_BILL);
                                loadData();
                            }
                        } else {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DATA, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        // A response that is not valid JSON shows the parser's message as a long
                        // toast. Network failures go only to the log through the error listener
                        // below.
                        e.printStackTrace();
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }, error -> Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DATA, ConstantsTag.TAG_LOG_ERROR, error.getMessage()))) {
            /*
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // The headers are built each time Volley asks for them, using the token and
                // language from prefManager. init has already created prefManager by then.
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }
        };

        // Queued under its own tag, separate from the discount check.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DATA);
    }

    private void loadData() {
        // For the "INP" code the product name comes from the server. Every other code shows the
        // name passed in the arguments.
        if (code.equals("INP")) {
            viewHolder.productName.setText(componentPPOB.product_name);
        } else {
            viewHolder.productName.setText(name);
        }

        // The logo path from the response is appended to the image base URL, and Glide resizes the
        // image to 600x200, fitted to the center.
        Glide.with(getContext())
                .load(ConstantsUrl.URL_ITEM_IMAGE + componentPPOB.logo)
                .override(600, 200)
                .fitCenter()
                .into(viewHolder.iconBill);

        viewHolder.noCustomer.setText(componentPPOB.customer_no);
        viewHolder.nameCustomer.setText(componentPPOB.customer_name);
        // Only the three listed codes set a bill label. Any other code keeps the label defined in
        // the layout.
        switch (code) {
            case "PL":
                viewHolder.billLabel.setText(getString(R.string.fragment_confirm_bill_pln_label));
                break;
            case "PD":
                viewHolder.billLabel.setText(getString(R.string.fragment_confirm_bill_pdam_label));
                break;
            case "GASN":
                viewHolder.billLabel.setText(getString(R.string.fragment_confirm_bill_gasn_label));
                break;
        }

        // The region row appears only for "PD", and it reuses the server's product_name as its
        // text.
        if (code.equals("PD")) {
            viewHolder.regionLayout.setVisibility(View.VISIBLE);
            viewHolder.regionValue.setText(componentPPOB.product_name);
        } else {
            viewHolder.regionLayout.setVisibility(View.GONE);
        }

        // Every pass writes to the same views, so when there are several detail entries the last
        // entry decides both the values and the visibility. For example, if the first entry has a
        // period and the second has none, the period row ends up hidden.
        for (int i = 0; i < componentPPOB.detail.size(); i++) {
            if (componentPPOB.detail.get(i).periode != null) {
                viewHolder.periodLayout.setVisibility(View.VISIBLE);
                viewHolder.periodValue.setText(componentPPOB.detail.get(i).periode);
            } else {
                viewHolder.periodLayout.setVisibility(View.GONE);
            }

            if (componentPPOB.detail.get(i).nilai_tagihan != null) {
                viewHolder.billLayout.setVisibility(View.VISIBLE);
                // The amount arrives as text and is parsed with Integer.parseInt, which throws
                // NumberFormatException on text that is not a whole number. It is then grouped by
                // the default locale: "150000" becomes "Rp 150,000" in an English locale and "Rp
                // 150.000" in an Indonesian one.
                viewHolder.billValue.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.parseInt(componentPPOB.detail.get(i).nilai_tagihan))));
            } else {
                viewHolder.billLayout.setVisibility(View.GONE);
            }

            if (componentPPOB.detail.get(i).denda != null) {
                viewHolder.fineLayout.setVisibility(View.VISIBLE);
                viewHolder.fineValue.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.parseInt(componentPPOB.detail.get(i).denda))));
            } else {
                viewHolder.fineLayout.setVisibility(View.GONE);
            }

            if (componentPPOB.detail.get(i).biaya_lain != null) {
                viewHolder.additionalCostLayout.setVisibility(View.VISIBLE);
                viewHolder.additionalCost.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.parseInt(componentPPOB.detail.get(i).biaya_lain))));
            } else {
                viewHolder.additionalCostLayout.setVisibility(View.GONE);
            }
        }

        // These three totals are already numeric in the model, so they are formatted without
        // parsing, with the same "Rp" prefix and locale grouping as above.
        viewHolder.totalPayment.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(componentPPOB.nominal_before)));
        viewHolder.adminFee.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(componentPPOB.pay_admin)));
        viewHolder.totalBill.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(componentPPOB.total_price)));

        viewHolder.disclaimerHeaderView.setText(componentPPOB.disclaimer_header);
        viewHolder.disclaimerMessageView.setText(componentPPOB.disclaimer_message);

        // The listener is reassigned on every loadData. It reads voucher_code at click time, so
        // the dialog gets the most recently accepted voucher. It also passes customer_no from the
        // arguments, not the number echoed by the server.
        viewHolder.confirmPaymentButton.setOnClickListener(view -> {
            ConfirmPPOBDialog confirmPPOBDialog = new ConfirmPPOBDialog();
            confirmPPOBDialog.init(componentPPOB.total_price, code_ppob, customer_no, view_uid, 1, voucher_code);
            confirmPPOBDialog.show(getActivity().getSupportFragmentManager(), TAG_BUTTON_CONFIRM);
        });
    }

    private void init() {
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.confirmPaymentButton, 15);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.disclaimerLayout, 10);
        CustomColor.changeTextColor(getContext(), viewHolder.discountPPOBButton);

        // Created here so that checkDiscount and the request headers have a PrefManager even
        // before viewData runs.
        prefManager = new PrefManager(getContext());

        if (discount_flag == 1) {
            viewHolder.discountLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }

        viewHolder.discountPPOBButton.setOnClickListener(view -> {
            // An empty voucher field gives a warning instead of a request. Text that contains only
            // spaces is not empty and is sent as it is.
            if (!viewHolder.discountText.getText().toString().isEmpty()) {
                checkDiscount();
            } else {
                Toast.makeText(getContext(), R.string.component_ppob_confirm_warning_discount, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Applies the same online and login checks as viewData, but reuses the prefManager that init
     * created.
     */
    private void checkDiscount() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                checkDiscountOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkDiscountOnline() {
        // Sends the typed voucher text URI-encoded, together with code_ppob under product_code and
        // view_uid under component_view_uid, so the server checks the voucher against this
        // particular bill.
        strReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s&%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_CHECK_DISCOUNT_POSTPAID,
                TAG_PRODUCT_CODE, code_ppob,
                TAG_COMPONENT_VIEW_UID, view_uid,
                TAG_VOUCHER_CODE, Uri.encode(viewHolder.discountText.getText().toString()),
                TAG_CUSTOMER_NO, Uri.encode(customer_no)),
                response -> {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_RESPONSE, response));
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                            if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                JSONObject dataObject = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                                // A null voucher_code in the data clears the stored code. A null
                                // note is set on the text view as null, which empties it. viewData
                                // then fetches the bill again with the new code, and that is how
                                // the discount reaches the totals.
                                voucher_code = !dataObject.isNull(TAG_VOUCHER_CODE) ? dataObject.getString(TAG_VOUCHER_CODE) : "";
                                String voucher_note = !dataObject.isNull(TAG_VOUCHER_NOTE) ? dataObject.getString(TAG_VOUCHER_NOTE) : null;
                                viewHolder.discountInfoText.setText(voucher_note);
                                viewData();
                            }
                        } else {
                            // When the server rejects the voucher, its message is shown and the
                            // voucher code accepted earlier stays in place.
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        // Unlike the bill fetch, a malformed response here is only printed and the
                        // user sees nothing.
                        e.printStackTrace();
                    }
                }, error -> {
            // HTTP error bodies are parsed for a message field. Errors without a response body,
            // such as a lost connection, produce no toast.
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null && networkResponse.data != null) {
                // The bytes are decoded with the platform's default charset.
                String errorResponse = new String(networkResponse.data);
                Log.i(TAG, errorResponse);
                try {
                    JSONObject jsonObject = new JSONObject(errorResponse);

                    if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                        String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            /*
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_DISCOUNT);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateView has already queued a request that is not yet cancelled, so the first start
        // does not fetch twice. Volley's cancel marks a request cancelled even after it has
        // finished, so each return after onStop fetches the bill again, also when the last request
        // was the voucher check.
        if (strReq != null && strReq.isCanceled()) {
            viewData();
        }
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // Cancelling stops Volley from delivering the response, so the listeners do not update
            // views or show toasts while the fragment is stopped.
            strReq.cancel();
        }

        super.onStop();
    }
}
