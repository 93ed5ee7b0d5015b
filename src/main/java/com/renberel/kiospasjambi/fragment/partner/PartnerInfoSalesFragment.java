/*
 * Shows a partner's sales screen: a list of orders fetched by a form POST, dashboard totals
 * (balance, transaction count, product count, partner name and an order-accepting switch) fetched
 * by a GET with a bearer token, plus a notification-sound picker and an optional QR scanner.
 * onCreateView builds the ViewHolder, wires every listener in init, and then queues the order
 * request and the dashboard request in that order. Their responses arrive later on Volley
 * callbacks and fill the views. Every request is stored in the single strReq field, which onStop
 * cancels. The loaded flag stays false until the dashboard has set the switch, so that first
 * programmatic change sends nothing back to the server.
 */
package com.renberel.kiospasjambi.fragment.partner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountBalanceActivity;
import com.renberel.kiospasjambi.act.main.QRScanActivity;
import com.renberel.kiospasjambi.adapter.partner.PartnerInfoSalesAdapter;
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
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.Order;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerInfoSalesFragment extends Fragment {
    private static final String TAG = "PartnerInfoSalesFragment";

    private static final String TAG_BALANCE = "balance";
    private static final String TAG_BALANCE_CURRENCY = "currency";
    private static final String TAG_BALANCE_TOTAL = "total_balance";

    /**
     * Key of the order array in the sales response; a null value there means the partner has no
     * orders to list.
     */
    private static final String TAG_ORDER = "order";
    /**
     * Optional key in a successful switch-update response; when present, its text is shown as a
     * long toast.
     */
    private static final String TAG_MESSAGE = "message";

    /**
     * POST parameter carrying the switch state as the string "1" (checked) or "0" (unchecked).
     */
    private static final String TAG_PARTNER_ORDER = "partner_order";
    /**
     * Sales-response key; only the integer 1 makes the scan button visible, and a missing, null or
     * other value hides it.
     */
    private static final String TAG_ALLOW_QR = "allow_qr";

    /**
     * These three tags are both the Volley queue tags and the bracketed prefixes in the log lines
     * of their requests.
     */
    private static final String TAG_VIEW_ACCOUNT_SALES = "view_account_sales";
    private static final String TAG_UPDATE_ACCOUNT_PARTNER_ORDER = "update_account_partner_order";
    private static final String TAG_VIEW_DASHBOARD = "view_dashboard";

    /**
     * Bundle key read back as the scroll position in onCreateView and onViewStateRestored; getInt
     * returns 0 when the key is absent.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Assigned in onCreateView and set to null in onDestroyView; the network callbacks below
     * dereference it, so they require the view to still exist when they run.
     */
    private ViewHolder viewHolder;

    /**
     * Created in init and recreated in viewOrder; it supplies the login state, tokens, language,
     * the saved notification sound and the icon-colour flag.
     */
    private PrefManager prefManager;
    /**
     * Holds whichever request was queued last, because each request method overwrites it. After
     * onCreateView it is the dashboard request, and onStop cancels only that one.
     */
    private StringRequest strReq;

    /**
     * Parsed from the sales response and handed to the adapter; stays null until the first
     * successful response that carries orders.
     */
    private ArrayList<Order> orders;
    /**
     * Dashboard data; it is read only in loadDashboard, which runs right after this field is
     * assigned.
     */
    private Account account;

    /**
     * Index of the first visible row. init seeds it from the default shared preferences under
     * "lastPos", saved state overrides it, and the scroll listener keeps it current.
     */
    private int listPosition;

    /**
     * Local request codes for the ringtone picker and the QR scanner; onActivityResult tells them
     * apart from the ConstantRequests codes.
     */
    private final static int NOTIFICATION_SOUND_PICKER = 15;
    private static final int QR_CODE_SCAN = 23;

    /**
     * Guards the switch listener: while false, checking the switch in code only updates its label
     * and posts no update.
     */
    private boolean loaded = false;

    /**
     * Caches the views once per created view. The toolbar title is looked up on the activity, not
     * on the fragment layout, because the toolbar belongs to the activity.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final RecyclerView listOrder;
        public final TextView noOrderView;
        public final TextView totalBalanceView;
        public final TextView totalTransactionView;
        public final TextView totalProductView;
        public final LinearLayout totalBalanceLayout;
        public final ImageButton partnerNotificationButton;
        public final TextView partnerNotificationView;
        public final TextView orderLabel;
        public final CustomFontSwitch orderButton;
        public final TextView partnerNameView;
        public final ImageButton scanQr;

        /**
         * The activity must already contain toolbar_title when this runs; findViewById returns
         * null for any id that its root does not contain.
         */
        public ViewHolder(View view, Activity activity) {
            this.toolbarText = activity.findViewById(R.id.toolbar_title);
            this.listOrder = view.findViewById(R.id.order_list);
            this.noOrderView = view.findViewById(R.id.no_order);
            this.totalBalanceView = view.findViewById(R.id.total_balance);
            this.totalTransactionView = view.findViewById(R.id.total_transaction);
            this.totalProductView = view.findViewById(R.id.total_product);
            this.totalBalanceLayout = view.findViewById(R.id.total_balance_layout);
            this.partnerNotificationButton = view.findViewById(R.id.partner_notification);
            this.partnerNotificationView = view.findViewById(R.id.partner_notification_text);
            this.orderLabel = view.findViewById(R.id.partner_order_label);
            this.orderButton = view.findViewById(R.id.partner_order);
            this.partnerNameView = view.findViewById(R.id.partner_name);
            this.scanQr = view.findViewById(R.id.scan_qr);
        }
    }

    /**
     * The ViewHolder must exist before init, because init attaches listeners to it. init must run
     * before the two requests, because it creates the prefManager that viewDashboard reads.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_partner_info_sales, container, false);
        this.viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(this.viewHolder);

        init();

        // This replaces the field only. init has already scrolled the list to the preference
        // value; loadOrders scrolls to the restored index once the orders arrive.
        if (savedInstanceState != null) {
            this.listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }

        viewOrder();
        viewDashboard();

        return rootView;
    }

    /**
     * Re-reads the same key after the framework restores view state, so the field ends up holding
     * the saved index even if onCreateView ran before any state was available.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            this.listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SCROLL_POSITION, this.listPosition);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads the order list on return from that request code whatever the result code is, so
        // a cancelled screen still triggers a refresh.
        if (requestCode == ConstantRequests.REQUEST_PARTNER_VIEW_ORDER_SALES) {
            viewOrder();
        }

        // The picked sound URI is shown by its ringtone title and persisted as a string, so init
        // can show the same title the next time the view is built.
        if (resultCode == Activity.RESULT_OK && requestCode == NOTIFICATION_SOUND_PICKER) {
            Uri uri = data.getParcelableExtra (RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            Ringtone ringtone = uri != null ? RingtoneManager.getRingtone(getContext(), uri) : null;
            if (ringtone != null) {
                this.viewHolder.partnerNotificationView.setText(ringtone.getTitle(getContext()));
            }

            this.prefManager.setPartnerNotificationUri(uri != null ? uri.toString() : null);

            Toast.makeText(getContext(), getString(R.string.account_partner_notification_done), Toast.LENGTH_SHORT).show();
        } else if (requestCode == QR_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            String qrText = data.getStringExtra(Constants.RESULT_QR_TEXT);
            if (qrText != null) {
                RequestsGlobal.checkQRCode(getActivity(), this.prefManager, this.strReq, TAG, qrText);
            }
        }
    }

    /**
     * Wires listeners and initial view state only; it sends no request itself.
     */
    private void init() {
        this.prefManager = new PrefManager(getActivity());

        // Reset here because a re-created view starts with an unchecked switch until the dashboard
        // response sets it again.
        this.loaded = false;

        // Tapping the balance opens the balance screen; its request code is not handled in
        // onActivityResult, so returning from it reloads nothing.
        this.viewHolder.totalBalanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AccountBalanceActivity.class);
                startActivityForResult(intent, ConstantRequests.REQUEST_PARTNER_VIEW_ORDER_BALANCE);
            }
        });

        // The label starts as inactive to match the switch, which is unchecked until loadDashboard
        // sets it.
        this.viewHolder.orderLabel.setText(getString(R.string.account_partner_form_order_inactive));
        // The label always follows the switch, but a server update is sent only once loaded is
        // true. Example: the dashboard reports partner_order 1, setChecked(true) changes the label
        // to active, and because loaded is still false nothing is posted; a later user tap to off
        // then posts "0".
        this.viewHolder.orderButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    viewHolder.orderLabel.setText(getString(R.string.account_partner_form_order_active));
                } else {
                    viewHolder.orderLabel.setText(getString(R.string.account_partner_form_order_inactive));
                }
                if (loaded) {
                    updatePartner();
                }
            }
        });

        // Shows the title of the previously chosen notification sound; with no saved URI the text
        // keeps its layout value.
        String uri = this.prefManager.getPartnerNotificationUri();
        if (uri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(uri));
            if (ringtone != null) {
                this.viewHolder.partnerNotificationView.setText(ringtone.getTitle(getContext()));
            }
        }

        // One listener is shared by the icon button and the text, so tapping either opens the same
        // notification-type ringtone picker.
        View.OnClickListener partnerNotificationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.account_partner_notification_picker_title));
                // A null existing URI opens the picker with no current sound preselected.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                startActivityForResult(intent, NOTIFICATION_SOUND_PICKER);
            }
        };

        // Kept final so the scroll listener can ask this same manager for the first visible row.
        final LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        this.viewHolder.listOrder.setLayoutManager(llm);
        this.listPosition = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("lastPos", 0);
        this.viewHolder.listOrder.scrollToPosition(this.listPosition);

        // The position is recorded on every scroll-state change, including the transition to idle,
        // so it reflects where the list stopped.
        this.viewHolder.listOrder.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                listPosition = llm.findFirstVisibleItemPosition();
            }
        });

        this.viewHolder.partnerNotificationButton.setOnClickListener(partnerNotificationClickListener);
        this.viewHolder.partnerNotificationView.setOnClickListener(partnerNotificationClickListener);

        // The preference flag picks between the dark outline icon and the white icon for the scan
        // button.
        if (this.prefManager.getLayoutColorIcon()) {
            this.viewHolder.scanQr.setImageResource(R.drawable.outline_qr_code_scanner_black_48dp);
        } else {
            this.viewHolder.scanQr.setImageResource(R.drawable.ic_qr_code_white);
        }

        CustomColor.changeTextColor(getContext(), this.viewHolder.totalBalanceView);
        CustomColor.changeBackgroundColorOval(getContext(), this.viewHolder.scanQr);
    }

    /**
     * Proceeds only when the device is online and the user is logged in; otherwise it shows a
     * toast and the list keeps its current state. prefManager is recreated here so the login check
     * reads current preferences.
     */
    private void viewOrder() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            this.prefManager = new PrefManager(getActivity());

            if (this.prefManager.isLoggedIn()) {
                viewOrderOnline();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The list is set INVISIBLE, keeping its layout space, until loadOrders or the null-orders
     * branch decides its final visibility. After an error response, a JSON failure or a network
     * error it stays invisible.
     */
    private void viewOrderOnline() {
        this.viewHolder.listOrder.setVisibility(View.INVISIBLE);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_VIEW_SALES, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SALES, ConstantsTag.TAG_LOG_RESPONSE, response));
                if (viewHolder == null) {
                    return;
                }

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // An explicit null or missing order key shows the no-order text. A present
                        // but empty array is handled the same way inside loadOrders.
                        if (!jObj.isNull(TAG_ORDER)) {
                            orders = Order.fromJsonAccountSales(jObj.getJSONArray(TAG_ORDER));
                            loadOrders();
                        } else {
                            viewHolder.listOrder.setVisibility(View.GONE);
                            viewHolder.noOrderView.setVisibility(View.VISIBLE);
                        }

                        // The scan button's click listener is attached only when the server allows
                        // QR scanning; otherwise the button is hidden.
                        if (!jObj.isNull(TAG_ALLOW_QR) && jObj.getInt(TAG_ALLOW_QR) == 1) {
                            viewHolder.scanQr.setVisibility(View.VISIBLE);
                            viewHolder.scanQr.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Without the camera permission, this tap only requests it.
                                    // The scanner is started only on a tap made while the
                                    // permission is already granted.
                                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, ConstantRequests.REQUEST_PERMISSION_CAMERA);
                                    } else {
                                        Intent qrIntent = new Intent(getContext(), QRScanActivity.class);
                                        startActivityForResult(qrIntent, QR_CODE_SCAN);
                                    }
                                }
                            });
                        } else {
                            viewHolder.scanQr.setVisibility(View.GONE);
                        }
                    } else {
                        // The server's error message is logged and shown. The list is left
                        // invisible and the QR button keeps its previous state.
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SALES, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SALES, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            // Sent as form fields in the POST body: user token, language and the app view uid
            // string resource.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_SALES);
    }

    /**
     * The switch is disabled while a request is in flight, so a second toggle cannot overlap it.
     * It is re-enabled on every response or error, or at once when offline.
     */
    private void updatePartner() {
        this.viewHolder.orderButton.setEnabled(false);

        if (FunctionsGlobal.isOnline(getActivity())) {
            // The value sent is read from the switch's current state, which the listener has
            // already changed by the time this runs.
            updatePartnerOnline(this.viewHolder.orderButton.isChecked() ? "1" : "0");
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            this.viewHolder.orderButton.setEnabled(true);
        }
    }

    private void updatePartnerOnline(final String orderCheck) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_PARTNER_UPDATE_ORDER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER_ORDER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        if (!jObj.isNull(TAG_MESSAGE)) {
                            String message = jObj.getString(TAG_MESSAGE);
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // An error response reverts the switch to its previous position before the
                        // message is shown.
                        loaded = false;
                        viewHolder.orderButton.setChecked(!viewHolder.orderButton.isChecked());
                        loaded = true;

                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER_ORDER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after the try block, so the switch is re-enabled even when the response
                // could not be parsed.
                viewHolder.orderButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER_ORDER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.orderButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                // orderCheck is captured when the request is built, so the POST carries the state
                // at the moment of the toggle.
                params.put(TAG_PARTNER_ORDER, orderCheck);
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_PARTNER_ORDER);
    }

    /**
     * Uses the prefManager created in init; it does not recreate it the way viewOrder does.
     */
    private void viewDashboard() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (this.prefManager.isLoggedIn()) {
                viewDashboardOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the form POSTs, this endpoint authenticates with a bearer header and signals its
     * result with a success flag rather than an error flag.
     */
    private void viewDashboardOnline() {
        this.strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_VIEW_DASHBOARD, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DASHBOARD, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                    if (success) {
                        // A successful response with a null data key changes nothing, so loaded
                        // stays false and the switch never posts.
                        if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject data = jObj.getJSONObject(ConstantsTag.TAG_DATA);
                            account = new Account(data, 14);
                            loadDashboard();
                        }
                    } else {
                        String message = jObj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DASHBOARD, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // HTTP error bodies are decoded with the platform default charset and parsed as
                // JSON for a message field. With no body or no message, the error is not shown to
                // the user.
                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null) {
                    String errorMsg = new String(response.data);
                    Log.i(TAG, errorMsg);

                    try {
                        JSONObject jObj = new JSONObject(errorMsg);
                        if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DASHBOARD, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            // The bearer token, JSON accept type and language all go in headers; this request
            // sends no body parameters.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(this.strReq, TAG_VIEW_DASHBOARD);
    }

    /**
     * Fills the dashboard views from account. It must run before loaded becomes true, so that
     * setChecked below does not post an update.
     */
    private void loadDashboard() {
        this.viewHolder.totalTransactionView.setText(String.valueOf(this.account.total_transaction));
        this.viewHolder.totalProductView.setText(String.valueOf(this.account.total_product));

        // Only the integer 1 checks the switch; any other partner_order value leaves it unchecked.
        this.viewHolder.orderButton.setChecked(this.account.partner_order == 1);
        this.viewHolder.partnerNameView.setText(String.format(Locale.getDefault(), getString(R.string.account_partner_name), this.account.partner_name));

        // total_balance must be a whole-number string. Example: currency "IDR" and "1500000"
        // become "IDR 1,500,000" in an English locale. A decimal or empty value makes
        // Integer.parseInt throw NumberFormatException, which is not a JSONException.
        this.viewHolder.totalBalanceView.setText(String.format(Locale.getDefault(), "%s %s", this.account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.parseInt(this.account.total_balance))));

        // From here on the switch listener sends user changes to the server.
        this.loaded = true;
    }

    @Override
    public void onDestroyView() {
        // Drops the view references so the destroyed view is not held by this fragment.
        this.viewHolder = null;

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (strReq != null && strReq.isCanceled() && account == null) {
            viewDashboard();
        }
    }

    @Override
    public void onStop() {
        // Cancels only the request currently held in strReq; earlier requests that were
        // overwritten in the field keep running.
        if(strReq != null)
            strReq.cancel();

        super.onStop();
    }

    /**
     * A null or empty list shows the no-order text. Otherwise a new adapter is built over the
     * parsed orders and given this fragment.
     */
    private void loadOrders() {
        if (this.orders != null && this.orders.size() > 0) {
            this.viewHolder.listOrder.setVisibility(View.VISIBLE);
            this.viewHolder.noOrderView.setVisibility(View.GONE);

            PartnerInfoSalesAdapter adapter = new PartnerInfoSalesAdapter(getActivity(), this.orders, this);
            this.viewHolder.listOrder.setAdapter(adapter);
            this.viewHolder.listOrder.scrollToPosition(this.listPosition);

            this.viewHolder.listOrder.setVisibility(View.VISIBLE);
        } else {
            this.viewHolder.listOrder.setVisibility(View.GONE);
            this.viewHolder.noOrderView.setVisibility(View.VISIBLE);
        }
    }
}
