/*
 * Lists candidate drivers for one order, each with name, username, distance and call, chat and
 * notify buttons. Call opens the dialer, and chat opens a conversation from the supplier to the
 * driver. Notify passes connectivity and login checks, then POSTs the driver's view uid and the
 * order uid through Volley. It sends the bearer token and language from PrefManager. On success
 * the button is hidden and the server's message is toasted. The context is cast to Activity for
 * these checks, so it must be an Activity.
 */
package com.renberel.kiospasjambi.adapter.ordersell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectDriverAdapter extends RecyclerView.Adapter<SelectDriverAdapter.ViewHolder> {

    /**
     * TAG is the log tag for this class.
     */
    private static final String TAG = SelectDriverAdapter.class.getSimpleName();
    /**
     * TAG_SEND_NOTIFICATION prefixes the log lines and is the tag the request is queued under.
     */
    private static final String TAG_SEND_NOTIFICATION = "send_notification";

    /**
     * These two names are the POST form fields sent with a notification.
     */
    private static final String TAG_DRIVER_VUID = "driver_vuid";
    private static final String TAG_ORDER_HEADER_UID = "order_header_uid";

    /**
     * Keeps at most two decimals and drops trailing zeros. For example, 3.456 shows as "3.46" and
     * 2.0 as "2". The separator follows the default locale at class load.
     */
    private static final DecimalFormat df2 = new DecimalFormat("#.##");

    private final Context context;
    private final String supplier_view_uid;
    private final String order_unique_id;
    private final ArrayList<Account> accounts;
    private final PrefManager prefManager;
    /**
     * Replaced by each new notification request, so it holds only the most recent one.
     */
    private StringRequest strReq;

    public SelectDriverAdapter(Context context, String supplier_view_uid, String order_unique_id, ArrayList<Account> accounts, PrefManager prefManager, StringRequest strReq) {
        this.context = context;
        this.supplier_view_uid = supplier_view_uid;
        this.order_unique_id = order_unique_id;
        this.accounts = accounts;
        this.prefManager = prefManager;
        this.strReq = strReq;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_select_driver, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        final Account account = accounts.get(position);

        viewHolder.nameText.setText(account.name);
        viewHolder.usernameText.setText(account.username);
        // Shown as the formatted distance followed by " km".
        viewHolder.distanceText.setText(String.format(Locale.getDefault(), "%s km", df2.format(account.distance)));

        // The call button is shown only when a phone number exists. INVISIBLE, unlike GONE, keeps
        // its space, so the other buttons stay in the same place in every row.
        if (account.phone != null) {
            viewHolder.callButton.setVisibility(View.VISIBLE);
            viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    intent.setData(Uri.parse("tel:" + account.phone));
                    context.startActivity(intent);
                }
            });
        } else {
            viewHolder.callButton.setVisibility(View.INVISIBLE);
        }

        viewHolder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MessageConversationActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 1); //supplier
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, supplier_view_uid); //view from supplier
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, account.view_uid); //view to driver
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0); //driver
                context.startActivity(intent);
            }
        });

        // Visibility is reset on every bind, because a successful send hides the button on this
        // holder's view and the holder may be reused for another driver.
        viewHolder.notificationButton.setVisibility(View.VISIBLE);
        viewHolder.notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is passed along so the response callback can hide exactly this view.
                sendNotification(account, viewHolder.notificationButton);
            }
        });

        // The three icons are tinted on every bind through the helper, each with its own drawable.
        CustomColor.changeIconColorPrimaryCustom(context, viewHolder.notificationButton, R.drawable.ic_notification_driver);
        CustomColor.changeIconColorPrimaryCustom(context, viewHolder.callButton, R.drawable.ic_call_black);
        CustomColor.changeIconColorPrimaryCustom(context, viewHolder.chatButton, R.drawable.ic_chat_driver_black);
    }

    /**
     * The checks run in order: connectivity, then login, then whether the Activity is finishing. A
     * finishing Activity ends the call silently, with no toast and no request. Both casts fail if
     * the context is not an Activity.
     */
    private void sendNotification(Account account, final ImageButton notificationButton) {
        if (FunctionsGlobal.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                if (!((Activity) context).isFinishing()) {
                    sendNotificationOnline(account, notificationButton);
                }
            } else {
                Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendNotificationOnline(Account account, final ImageButton notificationButton) {
        // POSTs to the driver notification URL. The listeners run after the response arrives, so
        // they may run after this row has been rebound to another account.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_SELL_SEND_NOTIFICATION_DRIVER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SEND_NOTIFICATION, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The body must be a JSON object with a boolean success field. On
                            // success the data field is read as the text to toast.
                            boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (success) {
                                String message = jsonObject.getString(ConstantsTag.TAG_DATA);
                                // Hiding the button after a successful send stops the same driver
                                // from being notified again from this view.
                                notificationButton.setVisibility(View.INVISIBLE);
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            } else {
                                // On failure the server's error_message is logged and toasted.
                                String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_SEND_NOTIFICATION, ConstantsTag.TAG_LOG_ERROR, error_message));
                                Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON, or a missing field, is only printed, so the user
                            // sees no feedback.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        // Only HTTP errors with a body are handled. Timeouts or connection
                        // failures with no networkResponse show nothing.
                        if (networkResponse != null && networkResponse.data != null) {
                            String string_json = new String(error.networkResponse.data);
                            Log.i(TAG, string_json);
                            try {
                                JSONObject jsonObject = new JSONObject(string_json);
                                // The message is toasted only when the error body has a non-null
                                // message field. Other error bodies are logged at info level and
                                // then dropped.
                                if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                                    String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                    Log.e(TAG, String.format("[%s][%s] %s", TAG_SEND_NOTIFICATION, ConstantsTag.TAG_LOG_ERROR, message));
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // The bearer token and language are read from PrefManager when Volley asks for the
                // headers, not when the request object is built.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // For a POST, Volley sends these parameters as a form-encoded body.
                Map<String, String> params = new HashMap<>();
                params.put(TAG_DRIVER_VUID, account.view_uid);
                params.put(TAG_ORDER_HEADER_UID, order_unique_id);

                return params;
            }
        };

        // Queues the request through the app-wide controller, tagged so it can be told apart from
        // other requests.
        AppController.getInstance().addToRequestQueue(strReq, TAG_SEND_NOTIFICATION);
    }

    @Override
    public int getItemCount() {
        // The row count follows the accounts list handed to the constructor.
        return accounts.size();
    }

    /**
     * Caches the row's views once per holder, so binding does no lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameText;
        public final TextView usernameText;
        public final TextView distanceText;
        public final ImageButton callButton;
        public final ImageButton chatButton;
        public final ImageButton notificationButton;

        public ViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.name);
            usernameText = view.findViewById(R.id.username);
            distanceText = view.findViewById(R.id.distance);
            callButton = view.findViewById(R.id.call);
            chatButton = view.findViewById(R.id.chat);
            notificationButton = view.findViewById(R.id.notification);
        }
    }
}
