/*
 * Runs the whole sign-in screen: it fetches the app's sign-in settings, shows the log-in fragment
 * they pick, and takes log-in, registration and social sign-in calls from those fragments. Every
 * session request goes through sendSession, and any success ends in setSession. The settings must
 * be read by setAuth before startLogin runs, because newLoginFragment, newRegisterFragment and the
 * plugin getters all read the fields setAuth fills. A social sign-in can take two rounds:
 * socialLogin keeps the provider and token, the registration form activity returns form data, and
 * onActivityResult sends the sign-in again with that data.
 */
package com.renberel.kiospasjambi.act.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.act.form.FormViewActivity;
import com.renberel.kiospasjambi.fragment.auth.Login1Fragment;
import com.renberel.kiospasjambi.fragment.auth.Login2FragmentAdapter;
import com.renberel.kiospasjambi.fragment.auth.Login3Fragment;
import com.renberel.kiospasjambi.fragment.auth.Login4Fragment;
import com.renberel.kiospasjambi.fragment.auth.Login5Fragment;
import com.renberel.kiospasjambi.fragment.auth.LoginDefaultFragment;
import com.renberel.kiospasjambi.fragment.auth.OnboardFragment;
import com.renberel.kiospasjambi.fragment.auth.Register1Fragment;
import com.renberel.kiospasjambi.fragment.auth.Register3Fragment;
import com.renberel.kiospasjambi.fragment.auth.Register4Fragment;
import com.renberel.kiospasjambi.fragment.auth.Register5Fragment;
import com.renberel.kiospasjambi.fragment.auth.RegisterDefaultFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;
import com.renberel.kiospasjambi.model.Plugin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in and registration. Screens that need a user start it for a result
 * (ConstantRequests.REQUEST_LOGIN) and get RESULT_OK once a session is stored.
 *
 * On start it loads the app's sign-in settings (GET ConstantsUrl.URL_AUTH + app_view_uid, the
 * same address OnboardFragment reads its slides from): which of the login/register layouts to
 * show (LoginDefault, Login1..Login5 with their Register fragment; layout 2 keeps both in the tabs
 * of Login2FragmentAdapter), the Facebook and Google plugins, the optional registration form and
 * the referral flag. The fragments call back into this activity for the requests.
 *
 * A log-in or registration that succeeds stores the user token, the user's view uid and the
 * close-account state through PrefManager, then RequestsGlobal.loadBearerToken exchanges the token
 * for the bearer token and ends this activity with RESULT_OK.
 *
 * Google and Facebook sign-in go through their client libraries; the token they give is sent to
 * the backend (ConstantsUrl.URL_AUTH + "social"), which may ask for the registration form first.
 */
public class LoginActivity extends CustomActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    // Request tags
    private static final String TAG_VIEW_AUTH = "view_auth";
    /**
     * Each request tag is both the Volley queue tag given to addToRequestQueue and the first
     * bracket of the log lines of that request.
     */
    private static final String TAG_LOGIN = "login";
    private static final String TAG_REGISTER = "register";
    private static final String TAG_SOCIAL_LOGIN = "social_login";

    // Paths under ConstantsUrl.URL_AUTH
    private static final String PATH_LOGIN = "login";
    private static final String PATH_REGISTER = "register";
    private static final String PATH_SOCIAL = "social";

    // Json keys of the sign-in settings
    private static final String TAG_LOGIN_LAYOUT = "login_layout";
    private static final String TAG_PLUGINS = "plugins";
    private static final String TAG_UNIQUE_NAME = "unique_name";
    private static final String TAG_FORM_FLAG = "form_flag";
    private static final String TAG_FORM_VIEW_UID = "form_view_uid";
    private static final String TAG_REFERRAL_FLAG = "referral_flag";
    private static final String TAG_ONBOARD_FLAG = "onboard_flag";

    // Json keys of a session
    private static final String TAG_TOKEN = "token";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_CLOSE_ACCOUNT = "close_account";
    private static final String TAG_NEED_FORM = "need_form";

    // Params
    private static final String TAG_NAME = "name";
    private static final String TAG_USERNAME = "username";
    private static final String TAG_EMAIL = "email";
    private static final String TAG_PHONE = "phone";
    private static final String TAG_PASSWORD = "password";
    private static final String TAG_REFERRAL = "referral";
    private static final String TAG_FORM_DATA = "form_data";
    private static final String TAG_PROVIDER = "provider";
    private static final String TAG_ACCESS_TOKEN = "access_token";

    // Plugin names
    private static final String PLUGIN_FACEBOOK = "facebook";
    private static final String PLUGIN_GOOGLE = "google";

    // Login layouts
    private static final int LAYOUT_DEFAULT = 0;
    private static final int LAYOUT_ONE = 1;
    private static final int LAYOUT_TWO = 2;
    private static final int LAYOUT_THREE = 3;
    private static final int LAYOUT_FOUR = 4;
    private static final int LAYOUT_FIVE = 5;

    // Tab of the register fragment in Login2FragmentAdapter
    private static final int TAB_REGISTER = 1;

    /**
     * Request code for the Google sign-in intent; onActivityResult checks it before the
     * register-form codes and before handing the rest to the Facebook CallbackManager.
     */
    private static final int REQUEST_GOOGLE_SIGN_IN = 9001;

    private PrefManager prefManager;
    private ProgressDialog pDialog;
    /**
     * Holds the most recent request, whether it is the settings GET or a session POST; setSession
     * passes it on to RequestsGlobal.loadBearerToken.
     */
    private StringRequest strReq;

    /**
     * Stays LAYOUT_DEFAULT until the settings arrive; any value other than 1 to 5 falls through to
     * the default fragments in newLoginFragment and newRegisterFragment.
     */
    private int loginLayout = LAYOUT_DEFAULT;
    /**
     * Both plugins stay null until setAuth finds an entry with that unique_name; initFacebook sets
     * pluginFacebook back to null if the SDK rejects its values.
     */
    private Plugin pluginFacebook;
    private Plugin pluginGoogle;
    /**
     * Kept as a string; openSocialRegisterForm opens the registration form only when it equals
     * "1".
     */
    private String formFlag;
    private String formViewUid;
    /**
     * Set through setFormData, sent as form_data with registration and social sign-in, and cleared
     * only by setSession after a session is stored.
     */
    private String formData;
    private String referralFlag = "0";

    /**
     * Created in code by initFacebook and never put into this activity's layout; it is null unless
     * the Facebook plugin is active and the SDK started.
     */
    private LoginButton loginButton;
    private CallbackManager callbackManager;
    /**
     * Null unless the Google plugin is active; googleLogin checks for that before starting the
     * sign-in intent.
     */
    private GoogleSignInClient googleSignInClient;

    // Social sign-in waiting for the registration form
    private String pendingProvider;
    /**
     * Set by socialLogin before its request so that a need_form answer can be followed by the same
     * sign-in after the form; setSession clears both.
     */
    private String pendingAccessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_toolbar);

        prefManager = new PrefManager(this);

        // Not cancelable, so the user can't dismiss it while a request is in flight; the same
        // dialog serves every request of this activity.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // The settings are fetched on every creation because they live only in fields, but a
        // fragment is put in only on a fresh start; after recreation the fragment manager restores
        // the fragments it already had.
        viewAuth(savedInstanceState == null);
    }

    //region sign-in settings
    private void viewAuth(final boolean openFragment) {
        if (FunctionsGlobal.isOnline(this)) {
            viewAuthOnline(openFragment);
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            // Offline, the default layout is shown without onboarding, and neither social plugin
            // is set up.
            if (openFragment) startLogin(false);
        }
    }

    private void viewAuthOnline(final boolean openFragment) {
        // GET of URL_AUTH followed by the app_view_uid string resource, sent with whatever bearer
        // token PrefManager holds at this time.
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_AUTH + getString(R.string.app_view_uid),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_AUTH, ConstantsTag.TAG_LOG_RESPONSE, response));

                        // Onboarding stays off unless the answer succeeds with data and
                        // onboard_flag is 1. A JSON error still reaches startLogin, so a fragment
                        // is shown whenever openFragment is true. For example,
                        // {"success":true,"data":{"login_layout":2,"onboard_flag":1}} makes
                        // setAuth pick layout 2, and then startLogin(true) shows
                        // Login2FragmentAdapter with OnboardFragment over it.
                        boolean onboard = false;
                        try {
                            JSONObject bodyRequest = new JSONObject(response);

                            if (bodyRequest.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                if (!bodyRequest.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject data = bodyRequest.getJSONObject(ConstantsTag.TAG_DATA);
                                    setAuth(data);
                                    // Read only after setAuth returns, so if setAuth throws
                                    // partway the onboarding stays off while the fields it already
                                    // set are kept.
                                    onboard = !data.isNull(TAG_ONBOARD_FLAG) && data.getInt(TAG_ONBOARD_FLAG) == 1;
                                }
                            } else {
                                String errorMessage = bodyRequest.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_AUTH, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_AUTH, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }

                        if (openFragment) startLogin(onboard);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // The error body is only logged; the user sees no message from this request.
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                }

                // Without the settings the default log-in still works
                if (openFragment) startLogin(false);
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
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_AUTH);
    }

    private void setAuth(JSONObject data) throws JSONException {
        // JSONObject.isNull is true both for a missing key and for a JSON null, so each setting
        // may be left out and then takes the default shown.
        loginLayout = data.isNull(TAG_LOGIN_LAYOUT) ? LAYOUT_DEFAULT : data.getInt(TAG_LOGIN_LAYOUT);
        formFlag = data.isNull(TAG_FORM_FLAG) ? null : data.getString(TAG_FORM_FLAG);
        formViewUid = data.isNull(TAG_FORM_VIEW_UID) ? null : data.getString(TAG_FORM_VIEW_UID);
        referralFlag = data.isNull(TAG_REFERRAL_FLAG) ? "0" : data.getString(TAG_REFERRAL_FLAG);

        if (!data.isNull(TAG_PLUGINS)) {
            JSONArray plugins = data.getJSONArray(TAG_PLUGINS);
            // Entries with another or no unique_name are skipped; if two entries share a name, the
            // later one replaces the earlier.
            for (int i = 0; i < plugins.length(); i++) {
                JSONObject object = plugins.getJSONObject(i);
                String name = object.isNull(TAG_UNIQUE_NAME) ? null : object.getString(TAG_UNIQUE_NAME);

                if (PLUGIN_FACEBOOK.equals(name)) {
                    pluginFacebook = new Plugin(object);
                } else if (PLUGIN_GOOGLE.equals(name)) {
                    pluginGoogle = new Plugin(object);
                }
            }
        }

        // Each SDK is set up only for a plugin whose active_flag is 1.
        if (pluginFacebook != null && pluginFacebook.active_flag == 1) initFacebook();
        if (pluginGoogle != null && pluginGoogle.active_flag == 1) initGoogle();
    }
    //endregion

    //region fragments
    /**
     * Shows the log-in fragment of the chosen layout, with the onboarding slides over it when the
     * app has them; OnboardFragment's start button pops them off again.
     */
    private void startLogin(boolean onboard) {
        // startLogin is called from network callbacks that can arrive after the activity is
        // finishing or has saved its state, and a commit at that point would throw
        // IllegalStateException.
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) return;

        // The log-in fragment is committed first without a back-stack entry, so it is the bottom
        // screen that popping the onboarding returns to.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, newLoginFragment())
                .commit();

        if (onboard) {
            // Added in its own transaction with a back-stack entry, so a single pop removes the
            // onboarding and shows the log-in fragment committed just above.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new OnboardFragment())
                    .addToBackStack(OnboardFragment.class.getName())
                    .commit();
        }
    }

    private Fragment newLoginFragment() {
        if (loginLayout == LAYOUT_ONE) return new Login1Fragment();
        if (loginLayout == LAYOUT_TWO) return Login2FragmentAdapter.newInstance();
        if (loginLayout == LAYOUT_THREE) return new Login3Fragment();
        if (loginLayout == LAYOUT_FOUR) return new Login4Fragment();
        if (loginLayout == LAYOUT_FIVE) return new Login5Fragment();
        return new LoginDefaultFragment();
    }

    /**
     * Layout 2 has no register fragment of its own here; it gets RegisterDefaultFragment only when
     * openRegister finds no added Login2FragmentAdapter.
     */
    private Fragment newRegisterFragment() {
        if (loginLayout == LAYOUT_ONE) return new Register1Fragment();
        if (loginLayout == LAYOUT_THREE) return new Register3Fragment();
        if (loginLayout == LAYOUT_FOUR) return new Register4Fragment();
        if (loginLayout == LAYOUT_FIVE) return new Register5Fragment();
        return new RegisterDefaultFragment();
    }

    /**
     * Back to the log-in fragment: the register fragment (or the onboarding) was put over it on the
     * back stack, so it is popped; with nothing over it, the log-in fragment is put in place.
     */
    public void openLogin() {
        // Pops only the top entry, which is either the register fragment or the onboarding, since
        // each is pushed one level over the log-in fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, newLoginFragment())
                    .commit();
        }
    }

    /**
     * Shows the register fragment of the chosen layout over the log-in fragment (back returns to
     * it). Layout 2 holds both in tabs, so it only switches to the register tab.
     */
    public void openRegister() {
        // getInstance is static, so isAdded makes sure the instance is the one now in this
        // activity before its tab is switched.
        if (loginLayout == LAYOUT_TWO && Login2FragmentAdapter.getInstance() != null
                && Login2FragmentAdapter.getInstance().isAdded()) {
            Login2FragmentAdapter.getInstance().changeTabRegister(TAB_REGISTER);
            return;
        }

        Fragment fragment = newRegisterFragment();
        // The back-stack entry is named after the fragment's class.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    /**
     * Removes the top back-stack entry asynchronously, the same way openLogin does when something
     * is stacked.
     */
    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }
    //endregion

    //region log-in and registration
    public void login(final String username, final String password) {
        // Values are not trimmed, so a username of spaces passes this check and goes to the
        // server.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            Toast.makeText(this, R.string.login_error_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!FunctionsGlobal.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put(TAG_USERNAME, username);
        params.put(TAG_PASSWORD, password);

        pDialog.setMessage(getString(R.string.login_progress));
        sendSession(ConstantsUrl.URL_AUTH + PATH_LOGIN, TAG_LOGIN, params);
    }

    public void register(final String name, final String username, final String email,
                         final String phone, final String password, final String referral) {
        // The arguments must not be null. Name, username, email and password must be non-empty,
        // while phone and referral may be empty and are sent as they are.
        if (name.isEmpty() || username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.register_error_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // The input checks come before the connection check, so a wrong email is reported even
        // when offline.
        if (!FunctionsGlobal.isValidEmail(email)) {
            Toast.makeText(this, R.string.register_error_email, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!FunctionsGlobal.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put(TAG_NAME, name);
        params.put(TAG_USERNAME, username);
        params.put(TAG_EMAIL, email);
        params.put(TAG_PHONE, phone);
        params.put(TAG_PASSWORD, password);
        params.put(TAG_REFERRAL, referral);
        // form_data is added only when registration form data was set earlier through setFormData.
        if (formData != null) {
            params.put(TAG_FORM_DATA, formData);
        }

        pDialog.setMessage(getString(R.string.register_progress));
        sendSession(ConstantsUrl.URL_AUTH + PATH_REGISTER, TAG_REGISTER, params);
    }

    private void socialLogin(String provider, String accessToken) {
        // Offline, the call returns before the pending provider and token are stored.
        if (!FunctionsGlobal.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        pendingProvider = provider;
        pendingAccessToken = accessToken;

        Map<String, String> params = new HashMap<>();
        params.put(TAG_PROVIDER, provider);
        params.put(TAG_ACCESS_TOKEN, accessToken);
        // On the second round after the form, formData is set and goes with the request;
        // openSocialRegisterForm won't open the form again while it is set.
        if (formData != null) {
            params.put(TAG_FORM_DATA, formData);
        }

        pDialog.setMessage(getString(R.string.login_progress));
        sendSession(ConstantsUrl.URL_AUTH + PATH_SOCIAL, TAG_SOCIAL_LOGIN, params);
    }

    /**
     * Sends a log-in, registration or social sign-in; all three answer with a session.
     */
    private void sendSession(String url, final String requestTag, final Map<String, String> sessionParams) {
        // Adds the app uid and language to the caller's map itself; getParams then returns this
        // same map when Volley builds the body.
        sessionParams.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
        sessionParams.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

        // The dialog opens before the request is queued; every listener branch hides it, and on
        // success setSession does so.
        showDialog();

        strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", requestTag, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                JSONObject data = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);

                                // need_form is honoured only for social sign-in; a log-in or
                                // registration answer goes straight to setSession.
                                if (requestTag.equals(TAG_SOCIAL_LOGIN) && !data.isNull(TAG_NEED_FORM)
                                        && data.getInt(TAG_NEED_FORM) == 1) {
                                    // A new user signing in with Google or Facebook fills the
                                    // registration form first, then the sign-in is sent again.
                                    hideDialog();
                                    openSocialRegisterForm();
                                    return;
                                }

                                // setSession throws JSONException when token is missing; the catch
                                // below then hides the dialog and shows login_social_error,
                                // whatever the request was.
                                setSession(data);
                            } else {
                                hideDialog();

                                String errorMsg = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", requestTag, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            hideDialog();
                            Log.e(TAG, String.format("[%s][%s] %s", requestTag, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                            Toast.makeText(LoginActivity.this, R.string.login_social_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                FunctionsGlobal.getVolleyError(LoginActivity.this, error, requestTag);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return sessionParams;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, requestTag);
    }

    /**
     * Stores the session and swaps the user token for the bearer token; loadBearerToken then sets
     * RESULT_OK and finishes this activity.
     */
    private void setSession(JSONObject data) throws JSONException {
        // token is required, since getString throws without it, while view_uid and close_account
        // fall back to null and 0.
        prefManager.setLogin(data.getString(TAG_TOKEN),
                data.isNull(TAG_VIEW_UID) ? null : data.getString(TAG_VIEW_UID));
        prefManager.setCloseAccount(data.isNull(TAG_CLOSE_ACCOUNT) ? 0 : data.getInt(TAG_CLOSE_ACCOUNT));

        // The form data and pending social sign-in are cleared so that a later sign-in in this
        // activity starts without them.
        formData = null;
        pendingProvider = null;
        pendingAccessToken = null;

        hideDialog();
        RequestsGlobal.loadBearerToken(this, prefManager, strReq, TAG, true);
    }

    private void openSocialRegisterForm() {
        // The form is offered only once per sign-in: if the backend asks for it again after
        // form_data was sent, the user gets the error toast instead of another form. For example,
        // with formFlag "1" the first need_form opens the form, and a second need_form after it
        // finds formData set.
        if (formFlag != null && formFlag.equals("1") && formData == null) {
            Intent intent = new Intent(this, FormViewActivity.class);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_REGISTER_FORM, true);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, formViewUid);
            // The request code records the provider, but onActivityResult handles both codes alike
            // and resends with pendingProvider.
            startActivityForResult(intent, PLUGIN_GOOGLE.equals(pendingProvider)
                    ? ConstantRequests.REQUEST_REGISTER_FORM_GOOGLE
                    : ConstantRequests.REQUEST_REGISTER_FORM_FACEBOOK);
        } else {
            Toast.makeText(this, R.string.login_social_error, Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    //region Google and Facebook
    /**
     * Sets the Facebook SDK up with the app id and client token of the plugin. When the SDK can't
     * start with them, the plugin is dropped so the fragments hide their Facebook buttons.
     */
    private void initFacebook() {
        try {
            // The id and client token are set before sdkInitialize, which starts the SDK with
            // them.
            FacebookSdk.setApplicationId(pluginFacebook.fb_app_id);
            FacebookSdk.setClientToken(pluginFacebook.client_token);
            FacebookSdk.sdkInitialize(getApplicationContext());
        } catch (FacebookException e) {
            Log.e(TAG, String.format("[%s][%s] %s", TAG_SOCIAL_LOGIN, ConstantsTag.TAG_LOG_ERROR, e.getMessage()));
            pluginFacebook = null;
            return;
        }

        // Receives Facebook's activity results through the last branch of onActivityResult.
        callbackManager = CallbackManager.Factory.create();

        loginButton = new LoginButton(this);
        // Asks Facebook for the email and public_profile permissions; TAG_EMAIL doubles as the
        // permission name "email".
        loginButton.setPermissions(TAG_EMAIL, "public_profile");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                socialLogin(PLUGIN_FACEBOOK, loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, R.string.login_social_cancel, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SOCIAL_LOGIN, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(LoginActivity.this, R.string.login_social_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initGoogle() {
        // An ID token is requested only when the plugin has a web client id; account.getIdToken()
        // in onActivityResult is filled only in that case.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail();
        if (pluginGoogle.web_client_id != null) {
            builder.requestIdToken(pluginGoogle.web_client_id);
        }

        googleSignInClient = GoogleSignIn.getClient(this, builder.build());
    }

    public void googleLogin() {
        // The client is null when the Google plugin is missing or inactive, or when the settings
        // never arrived.
        if (googleSignInClient == null) {
            Toast.makeText(this, R.string.login_social_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // The result comes back in onActivityResult under REQUEST_GOOGLE_SIGN_IN.
        startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_GOOGLE_SIGN_IN);
    }

    public LoginButton getLoginButton() {
        return loginButton;
    }

    /**
     * Both plugin getters return null when the settings had no such plugin; for Facebook also when
     * the SDK failed to start.
     */
    public Plugin getPluginFacebook() {
        return pluginFacebook;
    }

    public Plugin getPluginGoogle() {
        return pluginGoogle;
    }
    //endregion

    //region registration settings
    public String getFormFlag() {
        return formFlag;
    }

    public String getFormViewUid() {
        return formViewUid;
    }

    /**
     * Stores the registration form data that register and socialLogin send as form_data;
     * onActivityResult also calls it with the form activity's result.
     */
    public void setFormData(String formData) {
        this.formData = formData;
    }

    /**
     * Returns the referral flag as a string exactly as received, or "0" when the settings had
     * none.
     */
    public String referralFlag() {
        return referralFlag;
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Google's code is checked first, then the register-form codes, and any other code goes to
        // the Facebook CallbackManager when one exists.
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in fails or is cancelled; both cases log
                // the status code and show the cancel message.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                socialLogin(PLUGIN_GOOGLE, account.getIdToken());
            } catch (ApiException e) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SOCIAL_LOGIN, ConstantsTag.TAG_LOG_ERROR, e.getStatusCode()));
                Toast.makeText(this, R.string.login_social_cancel, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ConstantRequests.REQUEST_REGISTER_FORM_GOOGLE
                || requestCode == ConstantRequests.REQUEST_REGISTER_FORM_FACEBOOK) {
            // Only an OK result with data and a stored token resends the sign-in; a cancelled form
            // leaves the pending values in place and sends nothing.
            if (resultCode == Activity.RESULT_OK && data != null && pendingAccessToken != null) {
                setFormData(data.getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_DATA));
                socialLogin(pendingProvider, pendingAccessToken);
            }
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStop() {
        // The dialog is dismissed whenever the activity stops; a response that arrives later still
        // runs its listener and calls hideDialog again.
        hideDialog();

        super.onStop();
    }

    private void showDialog() {
        // The isShowing checks make showDialog and hideDialog safe to call repeatedly, as the
        // listeners and onStop do.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
