/*
 * Shows an admin a paged list of sales orders and, above it, a collapsible summary of successful
 * transactions with a total and a per-category list. onCreateView builds the ViewHolder, init
 * wires the list, filter, reload and expand controls, and then two independent GET requests run:
 * the paged sales list (viewOrder to viewOrderOnline) and the success summary (successTransaction
 * to successTransactionOnline). The paging fields currentPage, lastPage and perPage are shared by
 * the reload button, the response and error handlers and setReloadButton. The orders list is
 * handed to the parser on every page and is only emptied by clearData or by init creating a new
 * list. The filter dialog works through the public getters, setters, clearData and viewOrder, and
 * the QR scan button appears only when the sales response allows it.
 */
package com.renberel.kiospasjambi.fragment.admin;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.QRScanActivity;
import com.renberel.kiospasjambi.adapter.account.TransactionSuccessAdapter;
import com.renberel.kiospasjambi.adapter.admin.AdminInfoSalesAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;
import com.renberel.kiospasjambi.model.Order;
import com.renberel.kiospasjambi.widget.dialog.FilterOrderDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminInfoSalesFragment extends Fragment {

    private static final String TAG = "AdminInfoSalesFragment";

    /**
     * Bundle key that the creation and restore callbacks read into listPosition.
     */
    private final static String SCROLL_POSITION = "SCROLL_POSITION";

    private static final String TAG_PAGE = "page";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_ORDER_STATUS = "order_status";
    private static final String TAG_DIALOG_FILTER = "dialog_filter";

    private static final String TAG_VIEW_ACCOUNT_SALES = "view_account_sales";
    private static final String TAG_SUCCESS_TRANSACTION = "success_transaction";

    private static final String TAG_APP_VIEW_UID = "app_view_uid";

    private ViewHolder viewHolder;

    /**
     * Request code passed to startActivityForResult for the scanner, and matched again in
     * onActivityResult.
     */
    private static final int QR_CODE_SCAN = 23;
    private static final String TAG_ALLOW_QR = "allow_qr";

    private static final String TAG_SALES = "sales";

    private static final String TAG_CURRENT_PAGE = "current_page";
    private static final String TAG_LAST_PAGE = "last_page";
    private static final String TAG_PER_PAGE = "per_page";
    /**
     * Created in init and created again on each viewOrder call; the header overrides of both
     * requests read the token and language from it.
     */
    private PrefManager prefManager;
    /**
     * Page to request next. Starts at 1, goes up before a reload request, is replaced by the
     * server's current_page on success, and goes back down by one on a network error.
     */
    private int currentPage;
    /**
     * Paging bounds from the last successful sales response; setReloadButton compares against
     * them.
     */
    private int lastPage;
    private int perPage;

    /**
     * Parsed orders from every page loaded so far; loadOrders hands this same list to a new
     * adapter each time.
     */
    private ArrayList<Order> orders;

    /**
     * Filter values inserted into the sales URL; the empty defaults send the category and
     * order_status parameters with no value.
     */
    private String categoryOrder = "";
    private String statusOrder = "";

    /**
     * Spinner positions kept on behalf of the filter dialog; nothing in this class reads them
     * itself.
     */
    private int statusPosition = 0;
    private int categoryPosition = 0;

    /**
     * Request for the success summary; also passed to RequestsGlobal.checkQRCode and cancelled in
     * onStop.
     */
    private StringRequest strReq;
    /**
     * Request for the paged sales list, cancelled in onDestroyView rather than onStop.
     */
    private StringRequest salesReq;

    /**
     * First visible row of the order list, updated by the scroll listener and by a saved-state
     * bundle.
     */
    private int listPosition;

    private static final String TAG_CNT_ALL = "cnt_all";
    private static final String TAG_CNT_CATEGORY = "cnt_category";

    /**
     * Total and per-category rows from the success-transaction response, shown by
     * loadTransactionSuccess.
     */
    private int cnt_all;
    private ArrayList<Order> transaction;

    public static AdminInfoSalesFragment newInstance() {
        return new AdminInfoSalesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewHolder has to exist before init runs, because init reads its views directly.
        View itemView = inflater.inflate(R.layout.fragment_admin_info_sales, container, false);

        viewHolder = new ViewHolder(itemView, getActivity());
        itemView.setTag(viewHolder);

        init();

        // Runs after init, so a saved bundle value replaces the position init read from default
        // preferences; the scrollToPosition done in init is not repeated with it.
        if (savedInstanceState != null){
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }

        // Both requests start every time the view is created, and the sales request asks for page
        // 1 because init has just reset currentPage.
        viewOrder(categoryOrder,statusOrder);
        successTransaction();

        return itemView;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState!=null){
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for this request code need no handling and fall through.
        if (requestCode == ConstantRequests.REQUEST_ADMIN_VIEW_ORDER_SALES) {
            // nothing to handle for sales order results
        }
        else if (requestCode == QR_CODE_SCAN) {
            // Only a confirmed scan with non-null text is passed on; a cancelled scan does
            // nothing.
            if (resultCode == Activity.RESULT_OK) {
                final String result = data.getStringExtra(Constants.RESULT_QR_TEXT);
                if (result != null) {
                    RequestsGlobal.checkQRCode(getActivity(), prefManager, strReq,TAG,result);
                }
            }
        }

    }

    private void init() {
        prefManager = new PrefManager(getActivity());
        // Paging restarts from the first page each time the view is rebuilt.
        currentPage = 1;

        // A fresh list, so pages loaded before the view was rebuilt are not kept.
        orders = new ArrayList<>();

        // The icon variant follows the user's layout colour preference before the oval background
        // is tinted.
        if (prefManager.getLayoutColorIcon()){
            viewHolder.scanQr.setImageResource(R.drawable.outline_qr_code_scanner_black_48dp);
        }else {
            viewHolder.scanQr.setImageResource(R.drawable.ic_qr_code_white);
        }
        CustomColor.changeBackgroundColorOval(getContext(),viewHolder.scanQr);


        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        viewHolder.listOrder.setLayoutManager(layoutManager);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Scroll position remembered under "lastPos" in default shared preferences, falling back
        // to 0 when absent.
        listPosition = sharedPref.getInt("lastPos", 0);
        viewHolder.listOrder.scrollToPosition(listPosition);
        viewHolder.listOrder.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Records the first visible row whenever scrolling starts, settles or stops.
                listPosition = layoutManager.findFirstVisibleItemPosition();
            }
        });

        viewHolder.transactionSuccessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility decides the direction: a GONE list expands and the arrow turns to 180
                // degrees, anything else collapses and the arrow turns back.
                if (viewHolder.listLayout.getVisibility() == View.GONE) {
                    FunctionsGlobal.expand( viewHolder.listLayout);
                    expandIcon();
                } else {
                    FunctionsGlobal.collapse(viewHolder.listLayout);
                    collapseIcon();
                }
            }
        });

        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the next page before the request; the error handler subtracts one
                // again, so a failed load of page 3 leaves currentPage at 2.
                currentPage += 1;
                viewOrder(categoryOrder,statusOrder);
            }
        });

        viewHolder.filterOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterOrderDialog filterOrderDialog = new FilterOrderDialog();
                // The dialog receives this fragment so it can reach the filter getters and
                // setters.
                filterOrderDialog.init(AdminInfoSalesFragment.this);
                filterOrderDialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_FILTER);
                filterOrderDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                filterOrderDialog.setCancelable(true);
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(getContext(),viewHolder.reloadButton,10);
        CustomColor.changeTextColor(getContext(),viewHolder.allTransaction);
    }

    /**
     * Public entry point for loading sales. It sends the request only when the device is online
     * and the user is logged in, and otherwise shows a toast and changes no paging state.
     */
    public void viewOrder (String category, String orderStatus){
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewOrderOnline(category,orderStatus);
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline(final String category, final String orderStatus){
        // Shows the spinner and hides the reload button while the request is in flight.
        setLoadingLayout();
        // With currentPage 1 and both filters empty, the query part becomes
        // "?page=1&category=&order_status=".
        salesReq = new StringRequest(Request.Method.GET,
                String.format("%s?%s=%s&%s=%s&%s=%s",
                        ConstantsUrl.URL_ADMIN_VIEW_SALES,TAG_PAGE,currentPage,TAG_CATEGORY,category,TAG_ORDER_STATUS,orderStatus),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s",
                                TAG_VIEW_ACCOUNT_SALES, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject obj = new JSONObject(response);
                            boolean success = obj.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (success) {
                                // A successful response with null data still reaches
                                // setReloadButton, so the spinner is hidden.
                                if (!obj.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject objData = obj.getJSONObject(ConstantsTag.TAG_DATA);

                                    if (!objData.isNull(TAG_SALES)) {
                                        JSONObject objectSales = objData.getJSONObject(TAG_SALES);
                                        // The server's paging values replace the local ones, so
                                        // setReloadButton judges against what was actually
                                        // returned.
                                        currentPage = objectSales.getInt(TAG_CURRENT_PAGE);
                                        lastPage = objectSales.getInt(TAG_LAST_PAGE);
                                        perPage = objectSales.getInt(TAG_PER_PAGE);

                                        // Rows from the nested data array of the sales object are
                                        // parsed into the shared orders list.
                                        Order.fromJsonAccountSalesAdmin(objectSales.getJSONArray(ConstantsTag.TAG_DATA), orders);

                                        loadOrders();
                                    }

                                    // The scan button shows only when allow_qr is present and
                                    // equals 1, and is hidden for any other value, or for null.
                                    if (!objData.isNull(TAG_ALLOW_QR) && objData.getInt(TAG_ALLOW_QR) == 1) {
                                        viewHolder.scanQr.setVisibility(View.VISIBLE);

                                        viewHolder.scanQr.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Without camera permission the tap only asks for it
                                                // and does not open the scanner, so the user taps
                                                // again once it is granted.
                                                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, ConstantRequests.REQUEST_PERMISSION_CAMERA);
                                                } else {
                                                    Intent qr = new Intent(getContext(), QRScanActivity.class);
                                                    startActivityForResult(qr, QR_CODE_SCAN);
                                                }
                                            }
                                        });
                                    } else {
                                        viewHolder.scanQr.setVisibility(View.GONE);
                                    }
                                }
                                setReloadButton();
                            } else {
                                // A false success flag reads its text from the error-message key,
                                // unlike the success-summary request below, which uses the message
                                // key.
                                String message = obj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SALES, ConstantsTag.TAG_LOG_ERROR, message));
                                Toast.makeText(getActivity(), message,
                                        Toast.LENGTH_SHORT).show();
                                setReloadButton();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            setReloadButton();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // Error bodies are parsed as JSON only to show their message; a body without a
                // message, or one that is not JSON, only ends up in the log.
                if (networkResponse != null && networkResponse.data != null) {
                    final String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    try {
                        JSONObject obj = new JSONObject(jsonError);
                        if (!obj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = obj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s",
                                    TAG_VIEW_ACCOUNT_SALES, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // setReloadButton runs while currentPage still holds the failed page number; the
                // following lines undo the increment and force the reload button visible so the
                // user can retry.
                setReloadButton();
                currentPage -= 1;
                viewHolder.reloadButton.setVisibility(View.VISIBLE);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(salesReq, TAG_VIEW_ACCOUNT_SALES);
    }

    private void setLoadingLayout(){
        // INVISIBLE rather than GONE keeps the button's space in the layout while loading.
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    private void setReloadButton(){
        // The reload button shows only when more pages exist and the list holds at least a full
        // page. For example, currentPage 1, lastPage 3, perPage 10 and 10 orders shows it, while 7
        // orders hides it.
        if (currentPage < lastPage && orders.size() > 0 && orders.size() >= perPage) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.GONE);
        }
        // The spinner is hidden whatever the outcome, since every response path ends here.
        viewHolder.loadingLayout.setVisibility(View.GONE);
    }

    private void successTransaction() {
        // Skips the request when the fragment is detached. It relies on prefManager having been
        // created by init.
        if (getActivity() != null) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    successTransactionOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void successTransactionOnline() {
        // Sends the app view id from string resources as the only query parameter.
        strReq = new StringRequest(Request.Method.GET,
                String.format("%s?%s=%s", ConstantsUrl.URL_SUCCESS_TRANSACTION, TAG_APP_VIEW_UID, getString(R.string.app_view_uid)),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s",
                                TAG_SUCCESS_TRANSACTION, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject obj = new JSONObject(response);
                            boolean success = obj.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (success) {
                                if (!obj.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject objData = obj.getJSONObject(ConstantsTag.TAG_DATA);
                                    // cnt_all holds the overall count, and the cnt_category array
                                    // becomes one Order per category row.
                                    cnt_all = objData.getInt(TAG_CNT_ALL);
                                    transaction = Order.fromJsonTransactionSuccess(objData.getJSONArray(TAG_CNT_CATEGORY));
                                    loadTransactionSuccess();
                                }
                            } else {
                                String message = obj.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s",
                                        TAG_SUCCESS_TRANSACTION, ConstantsTag.TAG_LOG_ERROR, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_SUCCESS_TRANSACTION, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }

        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_SUCCESS_TRANSACTION);
    }

    /**
     * Builds a new adapter and layout manager on every call, so the list always shows the latest
     * transaction list.
     */
    private void loadTransactionSuccess() {
        viewHolder.allTransaction.setText(String.valueOf(cnt_all));
        TransactionSuccessAdapter successAdapter = new TransactionSuccessAdapter(getContext(),transaction);
        viewHolder.listTransactionSuccess.setAdapter(successAdapter);
        LinearLayoutManager llm =
                new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        viewHolder.listTransactionSuccess.setLayoutManager(llm);
    }

    @Override
    public void onStop() {
        // Cancels the summary request when the fragment stops; a sales request in flight keeps
        // running until onDestroyView.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (salesReq != null) {
            salesReq.cancel();
        }
        super.onDestroyView();
    }

    private void loadOrders() {
        // A null or empty list swaps the RecyclerView for the no-order message.
        if (orders == null || orders.size() <= 0) {
            viewHolder.listOrder.setVisibility(View.GONE);
            viewHolder.noOrderView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listOrder.setVisibility(View.VISIBLE);
            viewHolder.noOrderView.setVisibility(View.GONE);

            AdminInfoSalesAdapter adapter =
                    new AdminInfoSalesAdapter(getActivity(), orders,AdminInfoSalesFragment.this);
            viewHolder.listOrder.setAdapter(adapter);

            viewHolder.listOrder.setVisibility(View.VISIBLE);
        }
    }

    private void collapseIcon() {
        // Turns the arrow from 180 degrees back to 0 over 500 ms, mirroring expandIcon; the start
        // angle is fixed rather than taken from the current rotation.
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(viewHolder.arrowView, "rotation", 180f, 0f);
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    private void expandIcon() {
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(viewHolder.arrowView, "rotation", 0f, 180f);
        objectAnimator.setDuration(500);
        objectAnimator.start();
    }

    /**
     * Holds the views looked up once at creation. toolbarText comes from the host activity's
     * layout, not from this fragment's view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final RecyclerView listOrder;
        public final TextView noOrderView;
        public final ImageButton scanQr;

        public final TextView allTransaction;
        public final RecyclerView listTransactionSuccess;
        public final LinearLayout listLayout;
        public final ImageView arrowView;
        public final LinearLayout transactionSuccessLayout;

        public final Button reloadButton;
        public final RelativeLayout loadingLayout;

        public final ImageView filterOrder;

        public ViewHolder(View itemView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);

            listOrder = itemView.findViewById(R.id.order_list);
            noOrderView = itemView.findViewById(R.id.no_order);
            scanQr = itemView.findViewById(R.id.scan_qr);

            allTransaction = itemView.findViewById(R.id.all_transaction);
            listTransactionSuccess = itemView.findViewById(R.id.list_transaction_success);
            listLayout = itemView.findViewById(R.id.list_layout);
            arrowView = itemView.findViewById(R.id.arrow);
            transactionSuccessLayout =itemView.findViewById(R.id.transaction_success_layout);

            reloadButton = itemView.findViewById(R.id.list_sales_reload_button);
            loadingLayout = itemView.findViewById(R.id.list_sales_reload_loading);

            filterOrder = itemView.findViewById(R.id.filter_order);
        }
    }

    /**
     * Resets paging and empties the shared list, so the next viewOrder call starts again from page
     * 1 without earlier rows.
     */
    public void clearData(){
        currentPage = 1;
        orders.clear();
    }

    public int getStatusPosition() {
        return statusPosition;
    }

    /**
     * Setters store the value and return the same value they were given.
     */
    public int setStatusPosition(int statusPosition) {
        this.statusPosition = statusPosition;
        return statusPosition;
    }

    public int getCategoryPosition() {
        return categoryPosition;
    }

    public int setCategoryPosition(int categoryPosition) {
        this.categoryPosition = categoryPosition;
        return categoryPosition;
    }

    public String getStatusOrder() {
        return statusOrder;
    }

    public String setStatus(String statusOrder) {
        this.statusOrder = statusOrder;
        return statusOrder;
    }

    public String getCategoryOrder() {
        return categoryOrder;
    }

    public String setCategory(String categoryOrder) {
        this.categoryOrder = categoryOrder;
        return categoryOrder;
    }
}
