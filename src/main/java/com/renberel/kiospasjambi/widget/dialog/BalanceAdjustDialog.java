/*
 * Dialog that adds to or subtracts from an account's balance by posting the amount, direction,
 * note and an optional admin flag to the balance-adjust endpoint. On success it writes the
 * returned balance into the Account, notifies the adapter and closes. The caller must provide
 * account, adapter, app uid, context and pref manager through the setters before showing it.
 * onCreateView reads account at once, adjust casts context to an Activity, and the request reads
 * prefManager. The spinner position is also the request type, and viewHolder is nulled in
 * onDestroyView so late network callbacks can tell the view is gone.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.admin.AdminBalanceDetailAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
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

public class BalanceAdjustDialog extends DialogFragment {
    private static final String TAG = BalanceAdjustDialog.class.getSimpleName();

    /**
     * Form field names of the POST body.
     */
    private static final String TAG_ACCOUNT_VIEW_UID = "account_view_uid";
    private static final String TAG_VALUE = "value";
    private static final String TAG_TYPE = "type";
    private static final String TAG_NOTE = "note";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_BALANCE = "balance";
    private static final String TAG_ADJUST_BALANCE_ADMIN = "adjust_balance_admin";
    private static final String TAG_BALANCE_ADJUST = "balance_adjust";

    /**
     * Sent under adjust_balance_admin only when the checkbox is ticked; otherwise the field is
     * left out of the request.
     */
    public final int ADJUST_BALANCE_ADMIN = 1;

    /**
     * Order matches spinner positions: index 0 adds and index 1 subtracts, and that index is
     * posted as the type. The labels also become the submit button text.
     */
    private final String[] typeStatus = new String[] {"Tambahkan", "Kurangkan"};

    private Context context;

    private ViewHolder viewHolder;

    private Account account;

    private String app_view_uid;

    private PrefManager prefManager;

    /**
     * Holds the latest request; adjustOnline replaces whatever setStrReq stored.
     */
    private StringRequest strReq;

    private AdminBalanceDetailAdapter adapter;

    public static class ViewHolder {
        public final TextView usernameText;

        public final TextView balanceText;

        public final EditText valueText;

        public final Spinner typeSpinner;

        public final Button submitButton;
        public final EditText noteText;

        public final CheckBox balanceAdminCheckBox;

        public ViewHolder(View view) {
            usernameText = view.findViewById(R.id.dialog_username_value);
            balanceText = view.findViewById(R.id.dialog_balance_value);
            valueText = view.findViewById(R.id.dialog_adjust_type_value);
            typeSpinner = view.findViewById(R.id.dialog_adjust_type);
            submitButton = view.findViewById(R.id.dialog_adjust_submit);
            noteText = view.findViewById(R.id.dialog_note);
            balanceAdminCheckBox = view.findViewById(R.id.dialog_adjust_balance_admin);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the account and the setters' fields are gone, so the dialog closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dialog_balance_adjust, container);

        // Drops the title bar; a window feature has to be requested before the dialog's content is
        // set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        viewHolder.usernameText.setText(account.username);
        // Currency plus the balance grouped for the default locale, e.g. "Rp" and 150000 in an
        // Indonesian locale give "Rp 150.000".
        viewHolder.balanceText.setText(String.format(
                Locale.getDefault(), "%s %s", account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance)));

        if (getContext() != null) {
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item, typeStatus);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            viewHolder.typeSpinner.setAdapter(adapter);
            viewHolder.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Spinner reports its first selection after layout, so the button and checkbox
                    // labels are also set for position 0 on open.
                    changeSubmitText();

                    if (position == 0) {
                        viewHolder.balanceAdminCheckBox.setText(getString(R.string.dialog_balance_adjust_balance_admin_add));
                    } else {
                        viewHolder.balanceAdminCheckBox.setText(getString(R.string.dialog_balance_adjust_balance_admin_reduce));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        CustomColor.changeBackgroundColor(getContext(), viewHolder.submitButton);
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 adjust();
            }
        });

        return rootView;
    }

    /**
     * Button label is the entry of typeStatus at the selected position, so the position must be 0
     * or 1.
     */
    public void changeSubmitText() {
        viewHolder.submitButton.setText(typeStatus[viewHolder.typeSpinner.getSelectedItemPosition()]);
    }

    private void adjust() {
        // Disabled first to block a second tap; each rejecting branch below enables it again.
        viewHolder.submitButton.setEnabled(false);
        final boolean isOnline = FunctionsGlobal.isOnline((Activity) context);

        if (isOnline) {
            if (prefManager.isLoggedIn()) {
                try {
                    // Empty text, non-digits or a number above int range throw and land in the
                    // catch. "0" or "-5" reach the else branch; both show the same message.
                    final int value = Integer.parseInt(viewHolder.valueText.getText().toString());
                    if (value > 0) {
                        // The value is sent as parsed, so an entry of "007" is posted as "7"; the
                        // type is the spinner index as text.
                        adjustOnline(account.view_uid, String.valueOf(value), String.valueOf(viewHolder.typeSpinner.getSelectedItemPosition()));
                    } else {
                        viewHolder.submitButton.setEnabled(true);
                        Toast.makeText(getContext(), R.string.dialog_balance_adjust_value_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    viewHolder.submitButton.setEnabled(true);
                    Toast.makeText(getContext(), R.string.dialog_balance_adjust_value_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                viewHolder.submitButton.setEnabled(true);
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            viewHolder.submitButton.setEnabled(true);
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void adjustOnline(final String account_view_uid, final String value, final String type) {
        viewHolder.submitButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_BALANCE_ADJUST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_BALANCE_ADJUST, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    // The response must carry the error flag; on success it also has the new
                    // balance, on failure an error message.
                    final boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);

                    // If the view was destroyed, nothing is applied, including the account and
                    // adapter update.
                    if (viewHolder != null) {
                        if (!error) {
                            // The shared Account is changed in place, then the adapter is told its
                            // data changed so the list can redraw.
                            account.balance = jsonObject.getLong(TAG_BALANCE);
                            adapter.notifyDataSetChanged();

                            BalanceAdjustDialog.this.dismiss();
                        } else {
                            String errorMessage = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after success, server error and JSON parse failure alike, as long as the
                // view still exists.
                if (viewHolder != null) viewHolder.submitButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors arriving after the view is gone are not logged.
                if (viewHolder != null) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_BALANCE_ADJUST, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                    viewHolder.submitButton.setEnabled(true);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_ACCOUNT_VIEW_UID, account_view_uid);
                params.put(TAG_VALUE, value);
                params.put(TAG_TYPE, type);
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                params.put(TAG_NOTE, viewHolder.noteText.getText().toString());

                if (viewHolder.balanceAdminCheckBox.isChecked()) {
                    params.put(TAG_ADJUST_BALANCE_ADMIN, String.valueOf(ADJUST_BALANCE_ADMIN));
                }

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_BALANCE_ADJUST);
    }

    @Override
    public void onDestroyView() {
        // Cleared so response callbacks that arrive after the view is destroyed skip all UI work.
        viewHolder = null;
        super.onDestroyView();
    }

    //<editor-fold defaultstate="collapsed" desc="setter">
    public void setAccount(Account account) {
        this.account = account;
    }

    public void setAdapter(final AdminBalanceDetailAdapter adapter) {
        this.adapter = adapter;
    }

    public void setAppViewUid(String app_view_uid) {
        this.app_view_uid = app_view_uid;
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
