/*
 * Lists reward options, each showing a point cost and a money reward next to a button that redeems
 * it. A tap checks connectivity and login, asks for confirmation, then posts to the exchange
 * endpoint with the option's unique id appended. The bearer token and language come from the
 * shared PrefManager. On success it shows the server message and asks the owning fragment to
 * reload the balance; on failure it shows the server's message when one is present. The context
 * must be an Activity, because the connectivity check casts it.
 */
package com.renberel.kiospasjambi.adapter.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.account.AccountExchangeRewardFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Point;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountExchangeRewardAdapter extends RecyclerView.Adapter<AccountExchangeRewardAdapter.ViewHolder> {
    private static final String TAG = AccountExchangeRewardAdapter.class.getSimpleName();
    /**
     * Used both as the log prefix and as the tag the request is queued under in the shared request
     * queue.
     */
    private static final String TAG_EXCHANGE_REWARD = "exchange_reward";

    private final Context context;
    private final ArrayList<Point> points;
    private final AccountExchangeRewardFragment accountExchangeRewardFragment;
    private final PrefManager prefManager;
    /**
     * Replaced by a new request on every confirmed exchange, so the value the constructor received
     * is kept only until the first exchange.
     */
    private StringRequest strReq;

    public AccountExchangeRewardAdapter(Context context, ArrayList<Point> points, AccountExchangeRewardFragment accountExchangeRewardFragment, PrefManager prefManager, StringRequest strReq){
        this.context = context;
        this.points = points;
        this.accountExchangeRewardFragment = accountExchangeRewardFragment;
        this.prefManager = prefManager;
        this.strReq = strReq;
    }

    @NonNull
    @Override
    public AccountExchangeRewardAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_point, parent, false);
        return new AccountExchangeRewardAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AccountExchangeRewardAdapter.ViewHolder holder, final int position) {
        final Point point = points.get(position);

        String messageExchangePoint = String.format(Locale.getDefault(), context.getString(R.string.account_exchange_list_point), point.points);
        holder.pointText.setText(messageExchangePoint);
        // The reward text is the currency followed by the amount, grouped for the device locale.
        // For example, currency Rp and reward 15000 give "Rp 15.000" under an Indonesian locale
        // and "Rp 15,000" under US English.
        String messageExchangeReward = String.format(Locale.getDefault(), "%s %s", point.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(point.reward));
        holder.rewardText.setText(messageExchangeReward);

        // Tints the row background, the divider and the button with the app's custom color on
        // every bind.
        CustomColor.changeBackgroundColor(context, holder.backgroundLine);
        CustomColor.changeBackgroundColor(context, holder.linePoint);
        CustomColor.changeBackgroundColor(context, holder.exchangeButton);

        holder.exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the option's unique id is passed on; the request carries no other data
                // about the row.
                exchangeReward(point.unique_id);
            }
        });

    }

    /**
     * Runs before any network call. Offline shows a no-connection toast, logged out shows a
     * not-logged-in toast, and only otherwise does the confirmation dialog appear. The request
     * itself is sent from the Yes button.
     */
    private void exchangeReward(final String unique_id) {
        //check if device has internet connection
        if(FunctionsGlobal.isOnline((Activity) context)){
            if(prefManager.isLoggedIn()) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.account_exchange_title))
                        .setMessage(context.getString(R.string.account_exchange_message))
                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                exchangeRewardOnline(unique_id);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.cancel), null)
                        .create();
                // The show listener must be attached before show so that it runs when the dialog
                // first appears.
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, dialog));
                dialog.show();
            }
            else {
                Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void exchangeRewardOnline(final String unique_id) {

        // The id is appended to the base URL as is, and the POST carries no form parameters.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_EXCHANGE_REWARD +unique_id, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_EXCHANGE_REWARD, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject obj = new JSONObject(response);
                    // A missing success or message key throws JSONException, which is only
                    // printed, so the user sees nothing in that case.
                    boolean success = obj.getBoolean(ConstantsTag.TAG_SUCCESS);
                    String message = obj.getString(ConstantsTag.TAG_MESSAGE);

                    if (success) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        // The balance is reloaded only after a successful exchange, so the
                        // displayed points stay unchanged on failure.
                        accountExchangeRewardFragment.viewBalance();
                    } else {
                        // Reads the same message key again and shows it longer than the success
                        // toast.
                        String errorMessage = obj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_EXCHANGE_REWARD, ConstantsTag.TAG_LOG_RESPONSE, errorMessage));
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // Failures such as timeouts or no connection carry no response, so they end here
                // without any message to the user.
                if (networkResponse != null && networkResponse.data != null) {
                    // The body is decoded with the platform default charset, which is UTF-8 on
                    // Android.
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);

                    try {
                        JSONObject obj = new JSONObject(jsonError);
                        // An error body with no message, or with a null one, shows nothing.
                        if (! obj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = obj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_EXCHANGE_REWARD, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // The request runs asynchronously once queued, so exchangeReward returns before any
        // response arrives.
        AppController.getInstance().addToRequestQueue(strReq, TAG_EXCHANGE_REWARD);
    }

    @Override
    public int getItemCount() {
        return points.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout backgroundLine;
        public final ImageView iconPoint;
        public final TextView pointText;
        public final TextView rewardText;
        public final Button exchangeButton;
        public final TextView linePoint;

        public ViewHolder(View v) {
            super(v);
            backgroundLine = v.findViewById(R.id.background_line);
            iconPoint = v.findViewById(R.id.icon_point);
            pointText = v.findViewById(R.id.point);
            rewardText = v.findViewById(R.id.reward);
            exchangeButton = v.findViewById(R.id.btn_exchange);
            linePoint = v.findViewById(R.id.line_point);
        }
    }
}
