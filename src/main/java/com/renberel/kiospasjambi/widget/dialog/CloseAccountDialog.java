/*
 * Shows the confirmation and sends the close request. onAttach keeps the context, and onCreateView
 * inflates the layout and wires the buttons through init. Submit goes to closeAccount, which
 * checks the connection and the login before closeAccountOnline posts the request on the shared
 * Volley queue. The response decides whether the dialog closes or the submit button is enabled
 * again. onStop cancels a request that is still pending. The profile form is refreshed only if
 * setFragment was called before the answer arrives.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.account.AccountProfileFormFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the user to confirm closing the account (from the profile form). On confirmation it sends
 * the request; once the server accepts it, the closed state is kept in the preferences
 * (setCloseAccount(1)) and the profile form greys out its close account button.
 */
public class CloseAccountDialog extends DialogFragment {
    private static final String TAG = CloseAccountDialog.class.getSimpleName();

    // Request tag
    private static final String TAG_CLOSE_ACCOUNT = "close_account";

    // Path of the account closing under ConstantsUrl.URL_AUTH
    private static final String PATH_CLOSE = "close";

    /**
     * Holds the views from dialog_close_account, found once in onCreateView.
     */
    public static class ViewHolder {
        public final Button submitButton;
        public final Button cancelButton;
        public final ImageView closeDialog;
        public final TextView messageDialog;

        public ViewHolder(View view) {
            submitButton = view.findViewById(R.id.submit_button);
            cancelButton = view.findViewById(R.id.cancel_button);
            closeDialog = view.findViewById(R.id.close_dialog);
            messageDialog = view.findViewById(R.id.message_dialog);
        }
    }

    private ViewHolder viewHolder;
    /**
     * The fragment may be null when setFragment was never called, so each use of it is checked
     * first.
     */
    private AccountProfileFormFragment fragment;
    private PrefManager prefManager;
    /**
     * Kept in a field so that onStop can cancel the request.
     */
    private StringRequest strReq;
    /**
     * Set in onAttach, so it is available to init and to the request callbacks that run later.
     */
    private Context mContext;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onResume() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Makes the window as wide as the screen and only as tall as its content, instead of
            // the dialog's default size.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        super.onResume();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_close_account, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        if (getDialog() != null && getDialog().getWindow() != null) {
            // requestFeature only works before content is set on the window, which is why it is
            // called here, before the inflated view is returned.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background means only the inflated layout's own background is
            // drawn.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // A tap outside the dialog no longer dismisses it, but the back key still can.
            getDialog().setCanceledOnTouchOutside(false);
        }
        // init uses viewHolder, so it must run after the holder is created above.
        init();
        return view;
    }

    private void init() {
        prefManager = new PrefManager(mContext);

        viewHolder.messageDialog.setText(getString(R.string.dialog_close_account_message));
        viewHolder.submitButton.setText(getString(R.string.yes));
        viewHolder.cancelButton.setText(getString(R.string.cancel));

        viewHolder.closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAccount();
            }
        });
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.cancelButton, 15);
    }

    private void closeAccount() {
        if (FunctionsGlobal.isOnline(mContext)) {
            if (prefManager.isLoggedIn()) {
                // Submit is disabled before sending so that repeated taps cannot queue a second
                // request. Every failure path below enables it again.
                viewHolder.submitButton.setEnabled(false);
                closeAccountOnline();
            } else {
                Toast.makeText(mContext, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            // With no connection nothing is sent and the button stays enabled.
            Toast.makeText(mContext, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void closeAccountOnline() {
        // The app uid is read now into a final local, because getParams uses it later when Volley
        // builds the request body.
        final String appViewUid = getString(R.string.app_view_uid);

        // The request is posted to ConstantsUrl.URL_AUTH followed by "close".
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_AUTH + PATH_CLOSE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CLOSE_ACCOUNT, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String message = jsonObject.isNull(ConstantsTag.TAG_MESSAGE) ? null
                                    : jsonObject.getString(ConstantsTag.TAG_MESSAGE);

                            // getBoolean throws when the success key is missing or unreadable,
                            // which lands in the catch branch below.
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                // The stored value 1 marks the account as closed for the rest of
                                // the app.
                                prefManager.setCloseAccount(1);

                                if (message != null) {
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }

                                // The form may have been removed while the request was running, so
                                // it is refreshed only while it is still added.
                                if (fragment != null && fragment.isAdded()) {
                                    fragment.refreshButton();
                                }

                                dismiss();
                            } else {
                                viewHolder.submitButton.setEnabled(true);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CLOSE_ACCOUNT, ConstantsTag.TAG_LOG_ERROR, message));
                                if (message != null) {
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            // A response that is not JSON, or has no success flag, enables the
                            // button again and is only logged.
                            viewHolder.submitButton.setEnabled(true);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CLOSE_ACCOUNT, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs for an HTTP error status or a network failure. The button is enabled again
                // and the error body, if present, is logged, but no toast is shown.
                viewHolder.submitButton.setEnabled(true);

                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // new String(byte[]) decodes the body with the platform's default charset.
                    String json = new String(response.data);
                    Log.i(TAG, json);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Sends the stored bearer token with the POST request, along with the stored
                // language.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The form body carries only the app uid.
                params.put(ConstantsTag.TAG_APPUID, appViewUid);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CLOSE_ACCOUNT);
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // A cancelled Volley request delivers neither listener, so no callback touches the
            // dialog after it stops.
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Set by the profile form before it shows the dialog, so the dialog can refresh that form's
     * button after a successful close.
     */
    public void setFragment(AccountProfileFormFragment fragment) {
        this.fragment = fragment;
    }
}
