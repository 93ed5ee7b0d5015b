/*
 * Bottom sheet that tops up the user's own balance. It shows the account's total balance and any
 * top-up fee, then posts the entered amount to the top-up checkout endpoint. On success it opens
 * the payment check screen for the returned order id and closes. Account, context and pref manager
 * come from setters and are not saved, so a recreated sheet closes itself. The submit button is
 * disabled only while a request is pending; input and login errors only show a toast. When
 * dismissed inside ItemViewActivity, it asks that activity to finish its fragment.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceTopupDialog extends BottomSheetDialogFragment {
    private static final String TAG = BalanceTopupDialog.class.getSimpleName();

    /**
     * Form and response field names; TAG_BALANCE_TOPUP also labels log lines and the queued
     * request.
     */
    private static final String TAG_VALUE = "value";
    private static final String TAG_ORDER_UNIQUE_ID = "order_unique_id";
    private static final String TAG_BALANCE_TOPUP = "balance_topup";

    private Context context;

    private ViewHolder viewHolder;

    private Account account;

    private PrefManager prefManager;

    private StringRequest strReq;

    public static class ViewHolder {
        public final TextView balanceText;

        public final EditText valueText;

        public final Button submitButton;

        public final TextView balanceOrderFeeView;

        public ViewHolder(View view) {
            balanceText = view.findViewById(R.id.dialog_balance_value);
            balanceOrderFeeView = view.findViewById(R.id.balance_order_fee);
            valueText = view.findViewById(R.id.dialog_topup_type_value);
            submitButton = view.findViewById(R.id.dialog_topup_submit);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the account and the setters' fields are gone, so the sheet closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public void onResume() {
        // Forces full width and content height on each resume, before the base class resumes.
        if (getDialog() != null && getDialog().getWindow() != null) getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_balance_topup, container);
        // Extra bottom padding of 25dp when window insets are applied on newer Android versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Paddings are captured once, so each insets pass sets the same values instead of
            // adding 25dp again and again.
            final int padLeft = rootView.getPaddingLeft();
            final int padRight = rootView.getPaddingRight();
            final int padTop = rootView.getPaddingTop();
            final int padBottom = rootView.getPaddingBottom();

            // 25dp in pixels, rounded: at density 2.75 that is 68.75, stored as 69.
            final int additionalPaddingPx = Math.round(25 * rootView.getResources().getDisplayMetrics().density);

            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                v.setPadding(padLeft, padTop, padRight, padBottom + additionalPaddingPx);
                // Insets are returned unconsumed, so other views still receive them.
                return insets;
            });
        }

        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        // Transparent window background, so only the layout's own background is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // Shows balance_total, not the balance field used by the adjust dialog.
        viewHolder.balanceText.setText(String.format(
                Locale.getDefault(), "%s %s", account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance_total)));

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.submitButton, 10);
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topup();
            }
        });

        // The fee line is shown only when a pref manager is set and the fee is above zero;
        // charge_order_fee is filled with the currency and the grouped fee.
        if (prefManager != null && prefManager.getOrderFeeTopup() > 0) {
            viewHolder.balanceOrderFeeView.setVisibility(View.VISIBLE);
            viewHolder.balanceOrderFeeView.setText(String.format(
                    Locale.getDefault(),
                    getString(R.string.charge_order_fee),
                    account.currency,
                    NumberFormat.getNumberInstance(Locale.getDefault()).format(prefManager.getOrderFeeTopup())
            ));
        } else {
            viewHolder.balanceOrderFeeView.setVisibility(View.GONE);
        }

        return rootView;
    }

    private void topup() {
        // Unlike the adjust dialog, the button stays enabled while input is checked and is
        // disabled only once the request starts.
        final boolean isOnline = FunctionsGlobal.isOnline((Activity) context);

        if (isOnline) {
            if (prefManager.isLoggedIn()) {
                try {
                    // Empty, non-numeric or out-of-range text throws into the catch; zero or a
                    // negative value reaches the else branch; both show the same message.
                    final int value = Integer.parseInt(viewHolder.valueText.getText().toString());
                    if (value > 0) {
                        topupOnline(String.valueOf(value));
                    } else {
                        Toast.makeText(getContext(), R.string.dialog_balance_value_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.dialog_balance_value_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void topupOnline(final String value) {
        viewHolder.submitButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_CHECKOUT_TOPUP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_BALANCE_TOPUP, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    final boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);

                    if (viewHolder != null) {
                        // Enabled again before either branch runs; a missing order id below is
                        // still handled by the catch.
                        viewHolder.submitButton.setEnabled(true);
                        if (!error) {
                            final Intent intent = new Intent(getContext(), OrderCheckPaymentActivity.class);
                            // getString throws JSONException if order_unique_id is absent, so no
                            // activity starts and the catch enables the button.
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jsonObject.getString(TAG_ORDER_UNIQUE_ID));
                            startActivity(intent);

                            // Dismissing here also runs onDismiss, which may finish the host's
                            // fragment.
                            BalanceTopupDialog.this.dismiss();
                        } else {
                            String errorMessage = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {

                    e.printStackTrace();

                    if (viewHolder != null) viewHolder.submitButton.setEnabled(true);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (viewHolder != null) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_BALANCE_TOPUP, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                    viewHolder.submitButton.setEnabled(true);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VALUE, value);
                // The app uid comes from a string resource here, not from a setter as in the
                // adjust dialog.
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_BALANCE_TOPUP);
    }

    @Override
    public void onDestroyView() {
        viewHolder = null;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (getContext() != null) {
            // The host is notified only when the dialog's context is an ItemViewActivity; other
            // hosts get no call.
            if (getContext() instanceof ItemViewActivity) {
                ((ItemViewActivity) getContext()).finishFragment();
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="setter">
    public void setAccount(Account account) {
        this.account = account;
    }

    public void setContext(final Context context) {
        this.context = context;
    }

    public void setPrefManager(PrefManager prefManager) {
        this.prefManager = prefManager;
    }

    public void setStrReq(StringRequest strReq) {
        this.strReq = strReq;
    }
    //</editor-fold>
}
