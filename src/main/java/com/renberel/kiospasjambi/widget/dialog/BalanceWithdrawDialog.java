/*
 * Shows the account balance in a bottom sheet, collects a withdrawal amount and bank details, and
 * posts them to the withdraw endpoint. On success it opens the order detail screen for the order
 * id the server returns. The caller must pass the context, account and PrefManager through the
 * setters before the sheet is shown, because onCreateView reads the account and PrefManager and
 * withdraw() casts the context. A tap on submit runs withdraw(), which validates the input and
 * calls withdrawOnline(), which queues a Volley POST. The viewHolder field is shared by the view
 * code and the network callbacks, and it is nulled when the view is destroyed.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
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

public class BalanceWithdrawDialog extends BottomSheetDialogFragment {
    private static final String TAG = BalanceWithdrawDialog.class.getSimpleName();
    /**
     * Serves as both the log label and the request-queue tag for the withdraw call.
     */
    private static final String TAG_BALANCE_WITHDRAW = "balance_withdraw";
    /**
     * TAG_VALUE and TAG_NOTE are form keys of the POST body, and TAG_ORDER_UNIQUE_ID is read from
     * a successful response.
     */
    private static final String TAG_VALUE = "value";
    private static final String TAG_NOTE = "note";
    private static final String TAG_ORDER_UNIQUE_ID = "order_unique_id";
    /**
     * Used only by the connectivity check in withdraw(), where it is cast to Activity.
     */
    private Context context;
    private Account account;
    private PrefManager prefManager;
    /**
     * Holds the most recent withdraw request built by withdrawOnline(), or whatever setStrReq()
     * last stored.
     */
    private StringRequest strReq;
    private ViewHolder viewHolder;

    /**
     * Looks up every view of the sheet once so the click handler and the network callbacks can
     * reach them without further findViewById calls.
     */
    public static class ViewHolder {
        public final TextView balanceText;
        public final EditText valueText;
        public final EditText bankAccountText;
        public final EditText bankAccountNameText;
        public final EditText bankAccountNumberText;
        public final Button submitButton;
        public final TextView balanceWithdrawNote;
        public final TextView balanceOrderFeeView;

        public ViewHolder(View view) {
            balanceText = view.findViewById(R.id.dialog_balance_value);
            valueText = view.findViewById(R.id.dialog_withdraw_type_value);
            bankAccountText = view.findViewById(R.id.dialog_withdraw_bank_name_value);
            bankAccountNameText = view.findViewById(R.id.dialog_withdraw_bank_account_name_value);
            bankAccountNumberText = view.findViewById(R.id.dialog_withdraw_bank_account_number_value);
            submitButton = view.findViewById(R.id.dialog_withdraw_submit);
            balanceWithdrawNote = view.findViewById(R.id.balance_withdraw_note);
            balanceOrderFeeView = view.findViewById(R.id.balance_order_fee);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the account and the setters' fields are gone, so the sheet closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public void onResume() {
        // Widens the dialog window to full width with content height on every resume, because a
        // dialog window does not fill the width on its own.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.onResume();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_balance_withdraw, container);
        if (Build.VERSION.SDK_INT >= 35) {
            // Keep the original padding and add extra bottom space whenever insets are applied
            int initialPaddingLeft = view.getPaddingLeft();
            int initialPaddingRight = view.getPaddingRight();
            int initialPaddingTop = view.getPaddingTop();
            int initialPaddingBottom = view.getPaddingBottom();
            // Converts the fixed 25dp extra bottom space into pixels, for example 25 × 2.75 =
            // 68.75, which rounds to 69 px. The listener always starts from the captured initial
            // padding, so repeated inset dispatches do not pile up extra space.
            float density = view.getResources().getDisplayMetrics().density;
            int paddingDp = 25;
            int additionalPaddingPixels = Math.round(paddingDp * density);

            ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
                v.setPadding(
                        initialPaddingLeft,
                        initialPaddingTop,
                        initialPaddingRight,
                        initialPaddingBottom + additionalPaddingPixels
                );
                // Returns the insets unconsumed so that child views still receive them.
                return windowInsets;
            });
        }
        // Anchors the window to the bottom and clears the window background so that only the
        // layout's own background is drawn.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        // Prints the currency followed by the balance with locale grouping, for example 1500000
        // becomes "1,500,000" in an English locale.
        viewHolder.balanceText.setText(String.format(Locale.getDefault(),"%s %s", account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance_total)));
        CustomColor.changeBackgroundColor(getContext(), viewHolder.submitButton);
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                withdraw();
            }
        });
        viewHolder.balanceWithdrawNote.setText(prefManager.getBalanceWithdrawNote());
        // The order-fee line appears only when the configured withdraw fee is positive. A fee of 0
        // hides the line completely.
        if (prefManager != null && prefManager.getOrderFeeWithdraw() > 0) {
            viewHolder.balanceOrderFeeView.setVisibility(View.VISIBLE);
            // The charge_order_fee format takes the currency and the grouped fee, in that order.
            viewHolder.balanceOrderFeeView.setText(String.format(Locale.getDefault(), getString(R.string.charge_order_fee), account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(prefManager.getOrderFeeWithdraw())));
        } else {
            viewHolder.balanceOrderFeeView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Checks connectivity first and login second, then parses the amount. Any exception inside the
     * try block, such as an empty or non-numeric amount or a number beyond int range, shows the
     * generic value error instead of the more specific messages.
     */
    private void withdraw() {
        if (FunctionsGlobal.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                try {
                    int value = Integer.parseInt(viewHolder.valueText.getText().toString());
                    String bank_account = viewHolder.bankAccountText.getText().toString();
                    String bank_account_name = viewHolder.bankAccountNameText.getText().toString();
                    String bank_account_number = viewHolder.bankAccountNumberText.getText().toString();

                    // A parsed amount of zero or less, for example "-5", is rejected before the
                    // bank fields are checked.
                    if (value>0) {
                        // Each of the three bank fields must be non-empty. The text is not
                        // trimmed, so a field holding only spaces still passes.
                        if (bank_account.length()>0 && bank_account_name.length()>0 && bank_account_number.length()>0) {
                            // Packs the bank details into one note of labelled lines, each ending
                            // with a space and a newline, which is sent as a single form field.
                            String note = " \n" +
                                    getString(R.string.dialog_balance_withdraw_note_bank_name_hint) +": " + bank_account +" \n" +
                                    getString(R.string.dialog_balance_withdraw_note_bank_account_name_hint) +": " + bank_account_name +" \n" +
                                    getString(R.string.dialog_balance_withdraw_note_bank_account_number_hint) +": " + bank_account_number +" \n";
                            // The amount is sent in re-stringified form, so input such as "007" is
                            // sent as "7".
                            withdrawOnline(String.valueOf(value), note);
                        } else {
                            Toast.makeText(getContext(), R.string.dialog_balance_withdraw_note_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.dialog_balance_withdraw_value_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(getContext(), R.string.dialog_balance_value_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables submit so that a second tap cannot queue a duplicate withdrawal while one is in
     * flight. Each callback path enables it again, but only while the view still exists.
     */
    private void withdrawOnline(final String value, final String note) {
        viewHolder.submitButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_CHECKOUT_WITHDRAW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_BALANCE_WITHDRAW, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws when the error key is missing, which falls through to the
                    // JSON catch block below.
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    // A null viewHolder means the view was destroyed while the request was
                    // pending. In that case the whole response, including a success, leads to no
                    // navigation and no message.
                    if (viewHolder != null) {
                        viewHolder.submitButton.setEnabled(true);
                        if (!error) {
                            Intent orderDetailIntent = new Intent(getContext(), OrderDetailActivity.class);
                            orderDetailIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jObj.getString(TAG_ORDER_UNIQUE_ID));
                            startActivity(orderDetailIntent);
                            // Dismissing after the detail screen starts also triggers onDismiss
                            // and its host check.
                            dismiss();
                        } else {
                            String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // A malformed response only re-enables submit and shows the user nothing.
                    if (viewHolder != null) viewHolder.submitButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures show no toast. They only log and re-enable submit, and only
                // while the view exists.
                if (viewHolder != null) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_BALANCE_WITHDRAW, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                    viewHolder.submitButton.setEnabled(true);
                }
            }
        }) {
            /**
             * Passing the request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it encodes the body, so the token and language are
                // read at send time rather than when the request is built.
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VALUE, value);
                params.put(TAG_NOTE, note);
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_BALANCE_WITHDRAW);
    }

    @Override
    public void onDestroyView() {
        // Clearing the holder tells late network callbacks that the views are gone.
        viewHolder = null;
        super.onDestroyView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether after a successful withdrawal or a tap outside, and
        // asks an ItemViewActivity host to finish its fragment.
        if(getContext() != null && getContext() instanceof ItemViewActivity) {
            ((ItemViewActivity) getContext()).finishFragment();
        }
    }

    /**
     * The setters only store their argument. They must be called before the sheet is shown,
     * because nothing here fills these fields again after recreation.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setPrefManager(PrefManager prefManager) {
        this.prefManager = prefManager;
    }

    public void setStrReq(StringRequest strReq) {
        this.strReq = strReq;
    }
}
