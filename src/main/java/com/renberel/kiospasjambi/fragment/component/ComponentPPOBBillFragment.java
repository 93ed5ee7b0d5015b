/*
 * A screen for looking up a bill before paying it. The user enters a customer number, may pick a
 * region or item from a dialog, and the screen checks the bill with the server. When the view is
 * first created, the arguments are read and a product-detail request is sent. Its response fills a
 * header plus either a list of details (codes "PD" and "INP") or one detail object (any other
 * code), and loadBill then wires the picker. The submit button validates the input and calls
 * checkBill, which sends the product code and customer number. On success it stacks
 * ComponentPPOBConfirmBillFragment on top. onStop cancels whichever request is pending, and
 * onStart re-sends the detail request if it was cancelled before a header arrived.
 */
package com.renberel.kiospasjambi.fragment.component;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import com.renberel.kiospasjambi.widget.dialog.RegionBillDialog;
import com.renberel.kiospasjambi.widget.dialog.WarningDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State comes from the argument bundle, the detail response and sendData. The value of code
 * decides which URL, parser and navigation branch each step takes.
 */
public class ComponentPPOBBillFragment extends Fragment {
    private static final String TAG = ComponentPPOBBillFragment.class.getSimpleName();

    /**
     * These tags serve as the log prefix for each request and as the Volley queue tag it is added
     * under. The last two are fragment-manager tags for the dialogs shown here.
     */
    private static final String TAG_VIEW_BILL = "view_bill";
    private static final String TAG_CHECK_BILL = "check_bill";
    private static final String TAG_WARNING_CHECK_BILL = "warning_check_bill";
    private static final String TAG_DIALOG_REGION = "dialog_region";

    /**
     * Keys shared by the incoming argument bundle and the detail response. TAG_HEADER and
     * TAG_DETAILS name the two parts of the response's data object.
     */
    private static final String TAG_NAME = "name";
    private static final String TAG_INPUT = "input";
    private static final String TAG_LABEL = "label";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_HEADER = "header";
    private static final String TAG_DETAILS = "details";


    /**
     * Used as query parameter names in the request URLs. The same keys are also used for the
     * bundle handed to the confirm fragment.
     */
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_CODE = "code";
    private static final String TAG_CODE_PPOB = "code_ppob";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_CUSTOMER_NO = "customer_no";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";

    private PrefManager prefManager;

    /**
     * Sent unchanged as the category query parameter of the detail request.
     */
    private int category;

    private String name;
    private String image;
    /**
     * A value of 2 shows the region picker and turns on the region checks in submit validation;
     * any other value hides the picker. It is sent as a query parameter only for codes other than
     * "PD" and "INP".
     */
    private int input;
    private String label;
    /**
     * Every branch compares this with "PD" and "INP" using code.equals, so it has to be non-null
     * before any request is built.
     */
    private String code;
    private String view_uid;
    /**
     * Not read here; it is only forwarded to the confirm fragment.
     */
    private int discount_flag;


    /**
     * Filled from the details array only for "PD" and "INP". It feeds the region dialog and must
     * be non-null for the first two success branches of checkBill.
     */
    private ArrayList<ComponentPPOB> listPDAM;
    /**
     * Stays null until a detail response with data arrives. onStart uses null here to decide
     * whether to fetch again.
     */
    private ComponentPPOB componentPPOBHeader;
    /**
     * Filled only for codes other than "PD" and "INP". Its product_code goes into the check URL,
     * and while it is null, submit fetches the detail again instead of checking.
     */
    private ComponentPPOB componentPPOBDetail;

    /**
     * Holds whichever request was sent last, detail or check. onStop cancels it, and onStart
     * inspects it.
     */
    private StringRequest strReq;

    private ViewHolder viewHolder;

    /**
     * This is an instance field, so a later onCreateView on the same fragment instance skips the
     * detail fetch and only runs init again.
     */
    private boolean isFirst = true;

    /**
     * Stays null until sendData stores a choice. For "PD" and "INP" it is the product code sent to
     * the check request and passed to the confirm fragment.
     */
    private String product_code;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The holder is stored as the view's tag so the lookups are done once per inflated view.
        View view = inflater.inflate(R.layout.fragment_ppob_bill, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        Bundle bundle = getArguments();

        // Without arguments, every field keeps its default, and name, label and code stay null.
        if (bundle != null) {
            name = bundle.getString(TAG_NAME);
            view_uid = bundle.getString(TAG_VIEW_UID);
            input = bundle.getInt(TAG_INPUT);
            label = bundle.getString(TAG_LABEL);
            image = bundle.getString(TAG_IMAGE);
            category = bundle.getInt(TAG_CATEGORY);
            code = bundle.getString(TAG_CODE);
            discount_flag = bundle.getInt(TAG_DISCOUNT_FLAG);
        }

        // The fetch is asynchronous, so loadBill runs after init has already set up the view,
        // whatever the call order here.
        if (isFirst) {
            isFirst = false;
            viewBill();
        }

        init();

        return view;
    }

    /**
     * Checks connectivity first, then login. prefManager is created here before the request is
     * built, because getHeaders reads the token and language from it when the request is sent.
     */
    private void viewBill() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());

            if (prefManager.isLoggedIn()) {
                viewBillOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void viewBillOnline() {

        // Example: category 3, code "XY", view_uid "abc" and input 1 give
        // URL_PRODUCT_DETAIL?category=3&code=XY&view_uid=abc&input=1. For "PD" and "INP" the input
        // pair is left off.
        String url = "";

        if (code.equals("PD"))
            url = String.format("%s?%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_PRODUCT_DETAIL, TAG_CATEGORY, category, TAG_CODE, code, TAG_VIEW_UID, view_uid);
        else if (code.equals("INP"))
            url = String.format("%s?%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_PRODUCT_DETAIL, TAG_CATEGORY, category, TAG_CODE, code, TAG_VIEW_UID, view_uid);
        else
            url = String.format("%s?%s=%s&%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_PRODUCT_DETAIL, TAG_CATEGORY, category, TAG_CODE, code, TAG_VIEW_UID, view_uid, TAG_INPUT, input);

        strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_BILL, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);

                    // A success response whose data is null changes nothing: loadBill is not
                    // called and componentPPOBHeader stays null.
                    if (success) {
                        JSONObject data;
                        // For "PD" and "INP", details is parsed as an array into listPDAM. The
                        // other codes read it as a single object.
                        if (code.equals("PD")) {
                            if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                data = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);

                                JSONObject object = data.getJSONObject(TAG_HEADER);
                                componentPPOBHeader = new ComponentPPOB(object, ComponentPPOB.FROM_PRODUCT_DETAIL_HEADER);

                                JSONArray array = data.getJSONArray(TAG_DETAILS);
                                listPDAM = ComponentPPOB.fromJsonComponentPPOBDetails(array);

                                loadBill();
                            }
                        } else if (code.equals("INP")) {

                            if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                data = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);

                                JSONObject object = data.getJSONObject(TAG_HEADER);
                                componentPPOBHeader = new ComponentPPOB(object, ComponentPPOB.FROM_PRODUCT_DETAIL_HEADER);

                                JSONArray array = data.getJSONArray(TAG_DETAILS);
                                listPDAM = ComponentPPOB.fromJsonComponentPPOBDetails(array);

                                loadBill();
                            }

                        } else {
                            if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                data = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);

                                JSONObject object = data.getJSONObject(TAG_HEADER);
                                componentPPOBHeader = new ComponentPPOB(object, ComponentPPOB.FROM_PRODUCT_DETAIL_HEADER);

                                // Here details is read as an object. A response that holds an
                                // array under the same key would throw JSONException and be
                                // swallowed below.
                                object = data.getJSONObject(TAG_DETAILS);
                                componentPPOBDetail = new ComponentPPOB(object, ComponentPPOB.FROM_PRODUCT_DETAIL_DETAIL);

                                loadBill();
                            }
                        }
                    } else {
                        // On failure, the server's message is both logged and shown to the user.
                        String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_BILL, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, including HTTP error statuses, is reported as a connection
                // error.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_BILL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_BILL);
    }

    /**
     * An empty add_info hides the warning text. Otherwise it is shown with its HTML rendered.
     */
    private void loadBill() {
        if (componentPPOBHeader.add_info.equals(""))
            viewHolder.addInfoWarning.setVisibility(View.GONE);
        else
            viewHolder.addInfoWarning.setVisibility(View.VISIBLE);

        String html = componentPPOBHeader.add_info;
        viewHolder.addInfoWarning.setText(Html.fromHtml(html));

        // Only "PD" and "INP" get a click listener on the region layout. For any other code the
        // layout does nothing, and it is visible only when input is 2.
        if (code.equals("PD")) {
            viewHolder.regionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        // The dialog gets the detail list and this fragment. sendData is this
                        // fragment's public entry for storing the chosen product code and display
                        // name. The "PD" branch passes a null title.
                        RegionBillDialog regionBillDialog = new RegionBillDialog();
                        regionBillDialog.init(listPDAM, ComponentPPOBBillFragment.this,null);
                        regionBillDialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_REGION);
                        regionBillDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                        regionBillDialog.setCancelable(true);
                    }

                }
            });
        } else if (code.equals("INP")) {
            // For "INP", the header's name replaces the picker's label and prompt text, and the
            // same name is passed to the dialog.
            viewHolder.regionLabel.setText(componentPPOBHeader.name);
            viewHolder.regionBill.setText("Pilih " + componentPPOBHeader.name);

            viewHolder.regionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        RegionBillDialog regionBillDialog = new RegionBillDialog();
                        regionBillDialog.init(listPDAM, ComponentPPOBBillFragment.this,componentPPOBHeader.name);
                        regionBillDialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_REGION);
                        regionBillDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                        regionBillDialog.setCancelable(true);
                    }
                }
            });
        }
    }

    /**
     * Sets up the static parts of the screen from the arguments and attaches the submit and clear
     * handlers. It runs on every onCreateView.
     */
    private void init() {
        viewHolder.titleBill.setText(name);

        // The image URL is the base URL followed directly by the image argument. Glide scales it
        // to fit within 600 by 200.
        String url = String.format("%s%s", ConstantsUrl.URL_ITEM_IMAGE, image);
        Glide.with(getContext()).load(url).override(600, 200).fitCenter().into(viewHolder.iconBill);

        if (input == 2) {
            viewHolder.regionLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.regionLayout.setVisibility(View.GONE);
        }

        viewHolder.valueLabel.setText(label);
        viewHolder.valueBill.setHint(label);

        // Checks run in order, and the first match wins. With input 2, no product code and empty
        // text, one combined warning is shown. With input 2, no product code but text entered,
        // "PD" asks for a region, and other codes show the value warning using the header name or,
        // before the header arrives, the label. Empty text then shows the value warning. If none
        // of these match, a missing detail object triggers a refetch, and everything else goes on
        // to checkBill.
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (product_code == null && viewHolder.valueBill.getText().toString().isEmpty() && input == 2) {
                    Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.fragment_component_ppob_bill_warning_region_and_value_empty), label), Toast.LENGTH_SHORT).show();
                } else if (product_code == null && input == 2 && !viewHolder.valueBill.getText().toString().isEmpty()) {
                    if (code.equals("PD"))
                        Toast.makeText(getContext(), R.string.fragment_component_ppob_bill_warning_region_empty, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.fragment_component_ppob_bill_warning_value_empty), componentPPOBHeader != null ? componentPPOBHeader.name : label), Toast.LENGTH_SHORT).show();
                } else if (viewHolder.valueBill.getText().toString().isEmpty() && input == 2) {
                    Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.fragment_component_ppob_bill_warning_value_empty), label), Toast.LENGTH_SHORT).show();
                } else if (viewHolder.valueBill.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.fragment_component_ppob_bill_warning_value_empty), label), Toast.LENGTH_SHORT).show();
                } else if (componentPPOBDetail == null && !code.equals("PD") && !code.equals("INP")) {
                    viewBill();
                } else {
                    checkBill();
                }
            }
        });

        viewHolder.valueBill.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // INVISIBLE rather than GONE keeps the delete button's space, so the layout does not
            // shift while typing.
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0)
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                else
                    viewHolder.deleteButton.setVisibility(View.INVISIBLE);
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged with length 0, which hides the delete
                // button.
                viewHolder.valueBill.getText().clear();
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.submitButton, 15);
    }

    /**
     * Uses the same connectivity and login gate as viewBill and renews prefManager for the
     * headers.
     */
    private void checkBill() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());

            if (prefManager.isLoggedIn()) {
                checkBillOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void checkBillOnline() {

        // Disabled to block repeat submits. It is enabled again on success, failure, JSON error,
        // network error and in onStop.
        viewHolder.submitButton.setEnabled(false);

        String url = "";

        // "PD" and "INP" send the code picked through sendData, while other codes send the
        // detail's product_code. The customer number is URI-encoded, so "12 34" becomes "12%2034".
        if (code.equals("PD")) {
            url = String.format("%s?%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_CONFIRM_PPOB_BILL, TAG_CODE_PPOB, product_code, TAG_CUSTOMER_NO, Uri.encode(viewHolder.valueBill.getText().toString()), TAG_VIEW_UID, view_uid);
        } else if (code.equals("INP")) {
            url = String.format("%s?%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_CONFIRM_PPOB_BILL, TAG_CODE_PPOB, product_code, TAG_CUSTOMER_NO, Uri.encode(viewHolder.valueBill.getText().toString()), TAG_VIEW_UID, view_uid);
        } else {
            url = String.format("%s?%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_CONFIRM_PPOB_BILL, TAG_CODE_PPOB, componentPPOBDetail.product_code, TAG_CUSTOMER_NO, Uri.encode(viewHolder.valueBill.getText().toString()), TAG_VIEW_UID, view_uid);
        }

        strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_BILL, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);

                    // Each success branch pushes the confirm fragment with the same bundle shape.
                    // If none matches, for example "PD" with listPDAM still null, success does
                    // nothing except re-enable the button.
                    if (success) {
                        if (listPDAM != null && code.equals("PD") && getActivity() != null && product_code != null) {

                            // The keyboard is hidden before the transaction so it does not stay
                            // over the new screen.
                            FunctionsGlobal.HideSoftKeyboard(getActivity());

                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            Bundle bundle = new Bundle();
                            bundle.putString(TAG_VIEW_UID, view_uid);
                            bundle.putString(TAG_CODE_PPOB, product_code);
                            // The bundle carries the raw typed text, not the encoded form used in
                            // the URL.
                            bundle.putString(TAG_CUSTOMER_NO, viewHolder.valueBill.getText().toString());
                            bundle.putString(TAG_CODE, code);
                            bundle.putString(TAG_NAME, name);
                            bundle.putInt(TAG_DISCOUNT_FLAG, discount_flag);

                            Fragment fragment = new ComponentPPOBConfirmBillFragment();

                            fragmentTransaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                            // The confirm fragment is added over R.id.container, not swapped in,
                            // so this fragment stays underneath. Back pops to it, with its entered
                            // value still in place.
                            fragmentTransaction.add(R.id.container, fragment);
                            fragmentTransaction.addToBackStack(fragment.getClass().getName());
                            fragmentTransaction.commit();

                            fragment.setArguments(bundle);
                        } else if (listPDAM != null && code.equals("INP") && getActivity() != null && product_code != null) {
                            FunctionsGlobal.HideSoftKeyboard(getActivity());

                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            Bundle bundle = new Bundle();
                            bundle.putString(TAG_VIEW_UID, view_uid);
                            bundle.putString(TAG_CODE_PPOB, product_code);
                            bundle.putString(TAG_CUSTOMER_NO, viewHolder.valueBill.getText().toString());
                            bundle.putString(TAG_CODE, code);
                            bundle.putString(TAG_NAME, name);
                            bundle.putInt(TAG_DISCOUNT_FLAG, discount_flag);

                            Fragment fragment = new ComponentPPOBConfirmBillFragment();

                            fragmentTransaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                            fragmentTransaction.add(R.id.container, fragment);
                            fragmentTransaction.addToBackStack(fragment.getClass().getName());
                            fragmentTransaction.commit();

                            fragment.setArguments(bundle);
                        } else if (getActivity() != null && componentPPOBDetail != null) {
                            FunctionsGlobal.HideSoftKeyboard(getActivity());

                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            Bundle bundle = new Bundle();
                            bundle.putString(TAG_VIEW_UID, view_uid);
                            bundle.putString(TAG_CODE_PPOB, componentPPOBDetail.product_code);
                            bundle.putString(TAG_CUSTOMER_NO, viewHolder.valueBill.getText().toString());
                            bundle.putString(TAG_CODE, code);
                            bundle.putString(TAG_NAME, name);
                            bundle.putInt(TAG_DISCOUNT_FLAG, discount_flag);

                            Fragment fragment = new ComponentPPOBConfirmBillFragment();

                            fragmentTransaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                            fragmentTransaction.add(R.id.container, fragment);
                            fragmentTransaction.addToBackStack(fragment.getClass().getName());
                            fragmentTransaction.commit();

                            fragment.setArguments(bundle);
                        }
                    } else {
                        // A failed check shows the server's message as a long toast, and the user
                        // stays on this screen.
                        String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_BILL, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                    viewHolder.submitButton.setEnabled(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.submitButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error with a response body is parsed as JSON. Its message is shown in a
                // WarningDialog that closes itself after 3000 ms.
                NetworkResponse errorResponse = error.networkResponse;

                if (errorResponse != null && errorResponse.data != null) {
                    // The body bytes are decoded with the platform's default charset.
                    String jsonError = new String(errorResponse.data);
                    Log.i(TAG, jsonError);

                    try {
                        JSONObject jsonObject = new JSONObject(jsonError);

                        // No dialog appears if the message is null or absent, or if the fragment
                        // is no longer attached to an activity.
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            if (getActivity() != null) {
                                String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_BILL, ConstantsTag.TAG_LOG_ERROR, message));

                                final WarningDialog warningDialog = new WarningDialog();
                                warningDialog.init(message);
                                warningDialog.show(getActivity().getSupportFragmentManager(), TAG_WARNING_CHECK_BILL);

                                Runnable runnable = new Runnable() {
                                    public void run() {
                                        // dismissAllowingStateLoss lets the delayed dismiss run
                                        // even if the activity state has already been saved by
                                        // then.
                                        warningDialog.dismissAllowingStateLoss();
                                    }
                                };

                                Handler handler = new Handler();
                                handler.postDelayed(runnable, 3000);
                            }
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }
                }

                // Runs for every error, with or without a body, so the button never stays
                // disabled.
                viewHolder.submitButton.setEnabled(true);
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_BILL);
    }

    /**
     * Stores the chosen product code, which the "PD" and "INP" checks require, and shows the
     * chosen name in the picker.
     */
    public void sendData(String product_code, String name) {
        this.product_code = product_code;
        viewHolder.regionBill.setText(name);
    }

    /**
     * Fetches again only when the last request was cancelled, normally by onStop, and no header
     * has arrived. Because strReq may be the check request, a cancelled check also triggers this
     * refetch while the header is missing.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (strReq != null && strReq.isCanceled() && componentPPOBHeader == null)
            viewBill();
    }

    /**
     * Volley does not deliver responses for cancelled requests, so the button is enabled here;
     * otherwise no listener would run to enable it.
     */
    @Override
    public void onStop() {
        if (strReq != null)
            strReq.cancel();
        viewHolder.submitButton.setEnabled(true);

        super.onStop();
    }

    /**
     * Holds the views that are looked up once per inflated layout. Every field is final and set in
     * the constructor.
     */
    public static class ViewHolder {
        public final ImageView iconBill;
        public final TextView titleBill;
        public final RelativeLayout regionLayout;
        public final TextView regionBill;
        public final TextView regionLabel;
        public final TextView valueLabel;
        public final EditText valueBill;
        public final TextView addInfoWarning;
        public final Button submitButton;
        public final ImageView deleteButton;

        public ViewHolder(View rootView) {
            this.iconBill = rootView.findViewById(R.id.icon_bill);
            this.titleBill = rootView.findViewById(R.id.title_bill);
            this.regionLayout = rootView.findViewById(R.id.region_layout);
            this.regionBill = rootView.findViewById(R.id.region_bill);
            this.regionLabel = rootView.findViewById(R.id.region_label);
            this.valueLabel = rootView.findViewById(R.id.value_label);
            this.valueBill = rootView.findViewById(R.id.value_bill);
            this.addInfoWarning = rootView.findViewById(R.id.info_warning);
            this.submitButton = rootView.findViewById(R.id.button_submit);
            this.deleteButton = rootView.findViewById(R.id.delete_bill);
        }
    }
}
