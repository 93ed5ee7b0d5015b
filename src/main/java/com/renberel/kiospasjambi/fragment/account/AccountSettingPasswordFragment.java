/*
 * Checks a three-field password form on the device and then posts it to the server with Volley.
 * The check menu item drives the flow: changePassword disables the item and validatePassword marks
 * every bad field. Only a valid form from a logged-in, online user reaches changePasswordOnline,
 * whose listeners enable the item again. The request is kept in strReq so onStop can cancel it.
 * The PrefManager built in onAttach supplies the menu icon choice, the login state, the bearer
 * token and the language.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password of the logged-in user: the old password, the new one and the new one
 * repeated. Shown as the second tab of AccountSettingActivity and on its own in
 * CustomFragmentActivity (fragment 25), which set the toolbar title themselves. The check menu
 * item sends the change; on success the form is cleared and the server's message shown.
 */
public class AccountSettingPasswordFragment extends Fragment {
    private static final String TAG = AccountSettingPasswordFragment.class.getSimpleName();

    // Request tag
    private static final String TAG_CHANGE_PASSWORD = "change_password";

    // Params
    private static final String TAG_OLD_PASSWORD = "old_password";
    private static final String TAG_NEW_PASSWORD = "new_password";
    private static final String TAG_REPEAT_PASSWORD = "repeat_password";

    // Path of the password change under ConstantsUrl.URL_AUTH
    private static final String PATH_PASSWORD = "password";

    /**
     * Set in onCreateView; every form method reads the fields through it, so none of them may run
     * before the view exists.
     */
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * The last request sent, kept so that onStop can cancel it.
     */
    private StringRequest strReq;
    /**
     * Context kept from onAttach for the toasts shown from the network callbacks.
     */
    private Context mContext;

    public AccountSettingPasswordFragment() {
        // Asked for in the constructor, so the check item is offered by every host.
        setHasOptionsMenu(true);
    }

    public static AccountSettingPasswordFragment newInstance() {
        return new AccountSettingPasswordFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        prefManager = new PrefManager(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_setting_password, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        init();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Chooses the black or the default check menu from the user's layout preference.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        } else {
            inflater.inflate(R.menu.check, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            // The item itself is passed so it can stay disabled while the change is in flight.
            changePassword(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {
        setPasswordField(viewHolder.oldPasswordText, viewHolder.oldPasswordLayout);
        setPasswordField(viewHolder.newPasswordText, viewHolder.newPasswordLayout);
        setPasswordField(viewHolder.repeatPasswordText, viewHolder.repeatPasswordLayout);
    }

    private void setPasswordField(AppCompatEditText text, final TextInputLayout layout) {
        text.setTypeface(Typeface.DEFAULT);
        // Masks the typed characters in the field.
        text.setTransformationMethod(new PasswordTransformationMethod());

        text.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Any edit hides the field's error, including the clearing done after a successful
                // change.
                layout.setErrorEnabled(false);
            }
        });
    }

    private void changePassword(MenuItem item) {
        // Disabled first so a second tap cannot send a duplicate request; each branch that sends
        // nothing enables it again, and the request's listeners do so otherwise.
        item.setEnabled(false);

        // Validation comes first, so field errors show even when the device is offline or the user
        // is logged out.
        if (validatePassword()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    changePasswordOnline(item,
                            getText(viewHolder.oldPasswordText),
                            getText(viewHolder.newPasswordText),
                            getText(viewHolder.repeatPasswordText));
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    private void changePasswordOnline(final MenuItem item, final String oldPassword,
                                      final String newPassword, final String repeatPassword) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_AUTH + PATH_PASSWORD,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CHANGE_PASSWORD, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing or JSON-null message is kept as null, and then no toast is
                            // shown.
                            String message = jsonObject.isNull(ConstantsTag.TAG_MESSAGE) ? null
                                    : jsonObject.getString(ConstantsTag.TAG_MESSAGE);

                            // getBoolean throws JSONException when success is missing or not a
                            // boolean; that case is logged in the catch below.
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                // Clearing the fields also clears their errors through the text
                                // watchers.
                                viewHolder.oldPasswordText.setText(null);
                                viewHolder.newPasswordText.setText(null);
                                viewHolder.repeatPasswordText.setText(null);

                                if (message != null) {
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_PASSWORD, ConstantsTag.TAG_LOG_ERROR, message));
                                if (message != null) {
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_PASSWORD, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }

                        // Placed after the try, so the item is enabled again even when the
                        // response cannot be parsed.
                        item.setEnabled(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                item.setEnabled(true);

                // The raw body of an HTTP error, if there is one, is only logged; the message the
                // user sees comes from FunctionsGlobal.getVolleyError.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                }

                FunctionsGlobal.getVolleyError(mContext, error, TAG_CHANGE_PASSWORD);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Built when Volley sends the request, so the token and language are read from
                // PrefManager at that moment.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Posted as form fields; the repeated password is sent as well as being checked on
                // the device.
                Map<String, String> params = new HashMap<>();
                params.put(TAG_OLD_PASSWORD, oldPassword);
                params.put(TAG_NEW_PASSWORD, newPassword);
                params.put(TAG_REPEAT_PASSWORD, repeatPassword);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHANGE_PASSWORD);
    }

    private Boolean validatePassword() {
        // Each field is checked without stopping at the first failure, so every bad field shows
        // its error at once.
        boolean isValid = true;

        String emptyError = getString(R.string.form_error_empty);
        String minLengthError = getString(R.string.form_error_min_length);

        // Each field's minimum length comes from its own integer resource.
        if (!validateField(viewHolder.oldPasswordText, viewHolder.oldPasswordLayout,
                getString(R.string.account_setting_password_form_old_password),
                getResources().getInteger(R.integer.account_setting_password_form_old_password_min_length),
                emptyError, minLengthError)) {
            isValid = false;
        }

        if (!validateField(viewHolder.newPasswordText, viewHolder.newPasswordLayout,
                getString(R.string.account_setting_password_form_new_password),
                getResources().getInteger(R.integer.account_setting_password_form_new_password_min_length),
                emptyError, minLengthError)) {
            isValid = false;
        }

        if (!validateField(viewHolder.repeatPasswordText, viewHolder.repeatPasswordLayout,
                getString(R.string.account_setting_password_form_repeat_password),
                getResources().getInteger(R.integer.account_setting_password_form_repeat_password_min_length),
                emptyError, minLengthError)) {
            isValid = false;
        } else if (!getText(viewHolder.repeatPasswordText).equals(getText(viewHolder.newPasswordText))) {
            viewHolder.repeatPasswordLayout.setError(getString(R.string.account_setting_password_form_not_match));
            isValid = false;
        }

        return isValid;
    }

    private boolean validateField(AppCompatEditText text, TextInputLayout layout, String fieldName,
                                  int minLength, String emptyError, String minLengthError) {
        // Empty comes before too short: with minLength 6, "" gives the empty error with the field
        // name, and "abc" gives the min-length error formatted with the field name and 6.
        if (text.length() == 0) {
            layout.setError(String.format(emptyError, fieldName));
            return false;
        } else if (text.length() < minLength) {
            layout.setError(String.format(minLengthError, fieldName, minLength));
            return false;
        }

        return true;
    }

    private String getText(AppCompatEditText text) {
        // Returns "" for a null Editable, so callers can compare and post the text without null
        // checks.
        return text.getText() == null ? "" : text.getText().toString();
    }

    @Override
    public void onStop() {
        // strReq stays set after a request ends, so this runs after any first submission; Volley
        // delivers no callback to a cancelled request, so the menu is rebuilt to bring back the
        // check item that the listeners would have enabled again.
        if (strReq != null) {
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }

        super.onStop();
    }

    /**
     * Holds the six form views once they are found; it is also stored as the root view's tag.
     */
    public static class ViewHolder {
        public final AppCompatEditText oldPasswordText;
        public final TextInputLayout oldPasswordLayout;
        public final AppCompatEditText newPasswordText;
        public final TextInputLayout newPasswordLayout;
        public final AppCompatEditText repeatPasswordText;
        public final TextInputLayout repeatPasswordLayout;

        public ViewHolder(View v) {
            oldPasswordText = v.findViewById(R.id.old_password);
            oldPasswordLayout = v.findViewById(R.id.old_password_layout);
            newPasswordText = v.findViewById(R.id.new_password);
            newPasswordLayout = v.findViewById(R.id.new_password_layout);
            repeatPasswordText = v.findViewById(R.id.repeat_password);
            repeatPasswordLayout = v.findViewById(R.id.repeat_password_layout);
        }
    }
}
