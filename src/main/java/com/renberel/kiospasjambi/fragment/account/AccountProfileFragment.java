/*
 * Shows the signed-in user's account screen. It fetches the profile and a driver/partner settings
 * record from the server with Volley, fills a held set of views from the responses, and wires menu
 * rows that open other account screens or send logout, email-verification and partner/driver
 * requests. onCreateView inflates the layout, builds the ViewHolder and calls init. init fetches
 * the messaging token, starts both fetches and builds the Google sign-in client that logout later
 * uses. The profile response feeds loadAccount, and the settings response fills five int fields
 * that loadDriver reads; onResume repeats both, while results from launched screens come back
 * through onActivityResult.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountBalanceActivity;
import com.renberel.kiospasjambi.act.account.AccountExchangeRewardActivity;
import com.renberel.kiospasjambi.act.account.AccountInvoiceActivity;
import com.renberel.kiospasjambi.act.account.AccountPartnerSettingActivity;
import com.renberel.kiospasjambi.act.account.AccountProfileUpdateActivity;
import com.renberel.kiospasjambi.act.account.AccountReferralActivity;
import com.renberel.kiospasjambi.act.account.AccountSettingActivity;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.act.auth.VerifyEmailActivity;
import com.renberel.kiospasjambi.act.auth.VerifyPhoneActivity;
import com.renberel.kiospasjambi.act.driver.DriverRegisterActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.service.LocationService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the account tab. Its state lives in fields shared by the Volley callbacks, and
 * every view it touches is reached through the ViewHolder built in onCreateView, so no method here
 * that reads viewHolder may run before onCreateView.
 */
public class AccountProfileFragment extends Fragment {
    /**
     * Log tag built from the class name, passed to every Log call in this class.
     */
    private static final String TAG = AccountProfileFragment.class.getSimpleName();
    
    /**
     * JSON keys read from the server responses. This one names the object nested inside the
     * profile data that carries the referral flag.
     */
    private static final String TAG_INFOS = "infos";
    /**
     * Keys inside the "app" object of the settings response. getInt on the driver flag throws if
     * the key is missing, while the status keys fall back to 0 when null.
     */
    private static final String TAG_DRIVER_FLAG = "driver_flag";
    private static final String TAG_REFERRAL_FLAG = "referral_flag";
    private static final String TAG_DRIVER_STATUS = "driver_status";
    /**
     * Key of the verify-email response; when its value is 1 the fragment opens the email
     * verification screen.
     */
    private static final String TAG_VERIFIED_EMAIL_TYPE = "verified_email_type";

    /**
     * Each of these labels serves twice: as the first bracketed part of the log lines and as the
     * request-queue tag passed to AppController.
     */
    private static final String TAG_VIEW_ACCOUNT_PROFILE = "view_account_profile";
    private static final String TAG_ACCOUNT_VERIFY_EMAIL = "account_verify_email";
    private static final String TAG_LOGOUT_USER = "logout_user";

    /**
     * Partner keys of the "app" object. The all-flag picks between the register/cancel branch (0)
     * and the settings-only branch (1) in loadDriver.
     */
    private static final String TAG_PARTNER_ALL_FLAG = "partner_all_flag";
    private static final String TAG_PARTNER_FLAG = "partner_flag";
    private static final String TAG_PARTNER_STATUS = "partner_status";

    /**
     * Key of the settings object; a null value makes the fragment finish its host activity instead
     * of loading driver rows.
     */
    private static final String TAG_APP = "app";
    /**
     * Optional success message in the cancel responses, shown as a long toast when present.
     */
    private static final String TAG_MESSAGE = "message";
    /**
     * Labels for the two cancel requests, used in logs and as queue tags.
     */
    private static final String TAG_CANCEL_ACCOUNT_PARTNER = "cancel_account_partner";
    private static final String TAG_CANCEL_ACCOUNT_DRIVER = "cancel_account_driver";
    /**
     * Form field name under which the messaging token is sent with the logout request.
     */
    private static final String TAG_FIREBASE_TOKEN = "firebase_token";
    /**
     * Second form field that carries the app view uid string in the settings request, next to
     * TAG_APPUID with the same value.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    /**
     * Label for the settings request, used in logs and as the queue tag.
     */
    private static final String TAG_VIEW_APP_DRIVER = "view_app_driver";

    /**
     * Settings copied from the "app" object of the settings response. They stay 0 until that
     * response is parsed, and loadDriver compares them with 0, 1 and 2, so with all zeros it
     * leaves every driver and partner row hidden.
     */
    private int app_driver_flag;
    private int app_driver_status;
    private int app_partner_status;
    private int app_partner_all;
    private int app_partner_flag;

    /**
     * Messaging registration token, filled asynchronously by the getToken task started in init. It
     * stays null until that task succeeds, and logoutUserOnline sends it only when non-null.
     */
    private String firebaseToken;
    /**
     * Profile parsed from the last successful profile response. loadAccount and the referral click
     * read it, so both rely on that response having arrived.
     */
    private Account account;
    /**
     * The most recently built request. Each online method overwrites it, so onStop can cancel only
     * whichever request was assigned last.
     */
    private StringRequest strReq;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Referral flag as a string from the infos object; loadAccount shows the referral row only
     * when it equals "1".
     */
    private String referralFlag;
    /**
     * Context kept from onAttach and used in init to build the Google sign-in client; onAttach
     * runs before onCreateView, so it is set by then.
     */
    private Context mContext;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set the first time logoutUser opens the login screen, so later calls skip the launch.
     * Nothing in this class sets it back to false.
     */
    private boolean launchLogin = false;

    // new instance
    public static AccountProfileFragment newInstance() {
        return new AccountProfileFragment();
    }

    /**
     * Dispatches results from the screens this fragment started. Profile update, phone
     * verification and email verification reload the profile only on RESULT_OK. Settings update
     * restarts the whole app on RESULT_OK. The login result, with any result code, replaces the
     * host with AppViewActivity. Request codes not listed here, such as the referral one, get no
     * action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ConstantRequests.REQUEST_ACCOUNT_PROFILE_UPDATE
                || requestCode == ConstantRequests.REQUEST_ACCOUNT_VERIFY_PHONE) {
            if (resultCode == Activity.RESULT_OK) {
                viewAccountProfile();
            }
        } else if(requestCode == ConstantRequests.REQUEST_ACCOUNT_SETTING_UPDATE) {
            if (resultCode == Activity.RESULT_OK) {
                restartApp();
            }
        } else if (requestCode == ConstantRequests.REQUEST_LOGIN) {
            // The login result is handled whatever its code; the activity check guards against the
            // fragment having been detached while the login screen was open.
            if (getActivity() != null) {
                Intent intent = new Intent(getContext(), AppViewActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        } else if (requestCode == ConstantRequests.REQUEST_ACCOUNT_VERIFY_EMAIL) {
            if (resultCode == Activity.RESULT_OK) {
                viewAccountProfile();
            }
        }
    }

    /**
     * Restarts the app. It schedules AppViewActivity through AlarmManager 100 ms ahead and then
     * ends the process, so the relaunch runs in a fresh process. The alarm has to be set first,
     * because nothing after System.exit runs. Example: if the wall clock reads 1,000,000 ms, the
     * alarm fires at 1,000,100 ms.
     */
    private void restartApp() {
        int delayMillis = 100;
        Intent intent = new Intent(getContext(), AppViewActivity.class);
        PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), 112233,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AlarmManager mAlarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake a sleeping device, so the relaunch waits
        // until the device is awake.
        mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, mPendingIntent);
        // Kills the current process. Any pending requests and UI state are dropped here.
        System.exit(0);
    }

    /**
     * Inflates the layout and builds the ViewHolder before init runs, because init and everything
     * it triggers read views through viewHolder. The holder is also stored as the root view's tag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initiate view holder
        final View view = inflater.inflate(R.layout.fragment_account_profile, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        init();

        return view;
    }

    /**
     * Sets up the screen in a fixed order. PrefManager comes first because the label text, the
     * fetches and the logout path all read it. Then the click listeners are wired, the token fetch
     * and both server fetches start, and the Google client is built last.
     */
    private void init() {
        prefManager = new PrefManager(getActivity());

        // Fills the driver-apply label by formatting a string resource with the driver wording
        // stored in preferences.
        viewHolder.confirmDriverLabel.setText(String.format(Locale.getDefault(), getString(R.string.account_driver_apply_new),
                prefManager.getTextDriver()));

        // The retry button re-runs viewAccountProfile, which checks connectivity again and swaps
        // the no-connection layout back to the profile when online.
        viewHolder.noConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAccountProfile();
            }
        });

        // Opened for a result so that a RESULT_OK from the edit screen reloads the profile in
        // onActivityResult.
        viewHolder.editProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AccountProfileUpdateActivity.class);
                startActivityForResult(intent, ConstantRequests.REQUEST_ACCOUNT_PROFILE_UPDATE);
            }
        });

        // Opened for a result so that a RESULT_OK from settings triggers restartApp in
        // onActivityResult.
        viewHolder.settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AccountSettingActivity.class);
                startActivityForResult(intent, ConstantRequests.REQUEST_ACCOUNT_SETTING_UPDATE);
            }
        });

        // Passes the username of the loaded account. The referral row is made visible only inside
        // loadAccount, which runs after account is set, so a click here finds account filled.
        viewHolder.referralLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AccountReferralActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_USERNAME, account.username);

                startActivityForResult(intent, ConstantRequests.REQUEST_ACCOUNT_REFERRAL);
            }
        });

        // Asks for confirmation before logging out. Connectivity is checked when Yes is tapped:
        // online, the server is told first and local logout follows only on success; offline, only
        // the local state is cleared.
        viewHolder.logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog confirmDialog = new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.account_profile_logout_confirmation_title))
                        .setMessage(getContext().getString(R.string.account_profile_logout_confirmation_message))
                        .setPositiveButton(
                                getContext().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (FunctionsGlobal.isOnline(getActivity())) {
                                            logoutUserOnline();
                                        } else {
                                            logoutUser();
                                        }
                                    }
                                }
                        )
                        .setNegativeButton(getContext().getString(R.string.cancel), null)
                        .create();
                confirmDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), confirmDialog));
                confirmDialog.show();
            }
        });

        // Subscribes to the app's messaging topic each time init runs, then asks for the
        // registration token. The token arrives later on the task listener, so a logout sent
        // before that has no token field.
        FirebaseMessaging.getInstance().subscribeToTopic(ConstantsTag.TAG_FIREBASE_TOPIC);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure the field keeps its earlier value, which is null on the first
                        // run.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        firebaseToken = task.getResult();
                    }
                });

        // check if need for load data
        viewAccountProfile();
        // Shows the driver wording from preferences as the driver label text.
        viewHolder.accountDriverLabel.setText(prefManager.getTextDriver());
        // The settings fetch runs alongside the profile fetch started just above. The two
        // responses may arrive in either order, since each one fills its own views.
        viewAppDriver();

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
    }

    /**
     * Clears the local session and ends every sign-in. It marks the user logged out, resets the
     * close-account flag to 0, logs out of Facebook and Google, and stops LocationService if it is
     * running. It then opens LoginActivity for a result, and onActivityResult replaces the host
     * activity when that screen returns. It is called from the offline logout path, after a
     * successful server logout, and when the profile request fails with AuthFailureError.
     */
    private void logoutUser() {
        prefManager.setLogout();
        prefManager.setCloseAccount(0);

        // logout facebook login
        if (getActivity() != null) {
            // The Facebook SDK is initialised with the application context before LoginManager is
            // used; the check skips both when the fragment has no activity.
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
            LoginManager.getInstance().logOut();
        }

        // Uses the client built at the end of init.
        mGoogleSignInClient.signOut();

        // stop service driver gps
        if (FunctionsGlobal.isMyServiceRunning(getContext(), LocationService.class)) {
            Intent intent = new Intent(getContext(), LocationService.class);
            getContext().stopService(intent);
        }

        // Guards against opening two login screens when logoutUser runs more than once. For
        // example, a profile auth failure and a logout tap together would both reach this line.
        if (!launchLogin) {
            launchLogin = true;
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, ConstantRequests.REQUEST_LOGIN);
        }
    }

    /**
     * Tells the server about the logout before clearing local state. The row is disabled first to
     * block repeated taps. Every failure path enables it again, while on success logoutUser leaves
     * it disabled because the login flow takes over the screen.
     */
    private void logoutUserOnline() {
        viewHolder.logoutLayout.setEnabled(false);

        // for logout user
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_LOGOUT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOGOUT_USER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when the error key is missing, which lands
                    // in the catch and enables the row again.
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        logoutUser();
                    } else {
                        // get error massage
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        // The server-side error message is only logged; the user sees the row
                        // enabled again but no toast.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOGOUT_USER, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        viewHolder.logoutLayout.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.logoutLayout.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure also enables the row again, so the user can retry.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOGOUT_USER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.logoutLayout.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                if (firebaseToken != null) {
                    params.put(TAG_FIREBASE_TOKEN, firebaseToken);
                }

                return params;
            }

        };

        // add request to queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOGOUT_USER);
    }

    /**
     * Picks the layout from connectivity and login state. Online and logged in, it shows the
     * profile layout and fetches the profile. Online but not logged in, it changes nothing.
     * Offline, it shows the no-connection layout with its retry button.
     */
    private void viewAccountProfile() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewHolder.profileLayout.setVisibility(View.VISIBLE);
                viewHolder.noConnectionLayout.setVisibility(View.GONE);

                viewAccountProfileOnline();
            }
        } else {
            viewHolder.profileLayout.setVisibility(View.GONE);
            viewHolder.noConnectionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the profile with a GET request. Unlike the other calls here, it sends the user's
     * credentials as a Bearer header rather than as form parameters.
     */
    private void viewAccountProfileOnline() {

        // for get account profile
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_ACCOUNT_PROFILE_NEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response can arrive after the fragment has left its activity; in that case
                // it is dropped before any view or activity is touched.
                if (getActivity() == null) {
                    return;
                }

                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // This endpoint reports its outcome under the success key, while the other
                    // endpoints in this class use the error key with the opposite meaning.
                    if (jObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {

                        // A success with null data finishes the host activity with RESULT_OK
                        // instead of filling the screen.
                        if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject jsonData = jObj.getJSONObject(ConstantsTag.TAG_DATA);

                            // get account data
                            account = new Account(jsonData, 0);

                            // getJSONObject and getString throw when infos or its referral flag is
                            // missing. The catch then skips loadAccount, but account has already
                            // been replaced at that point.
                            JSONObject infos = jsonData.getJSONObject(TAG_INFOS);
                            referralFlag = infos.getString(TAG_REFERRAL_FLAG);

                            // loadAccount runs only after both account and referralFlag are
                            // assigned, since it reads both.
                            loadAccount();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }

                    } else {
                        // get error massage
                        String verifyErrorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);

                        // A response without success is only logged; the screen keeps whatever it
                        // showed before.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_ERROR, verifyErrorMsg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Logs the raw error body when the server sent one. Volley reports HTTP 401 and
                // 403 as AuthFailureError, and only that error type triggers a local logout.
                NetworkResponse errorRes = error.networkResponse;

                if (errorRes != null && errorRes.data != null) {
                    String jsonError = new String(errorRes.data);

                    Log.i(TAG, jsonError);
                }

                if (error instanceof AuthFailureError) {
                    logoutUser();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());

                return params;
            }

        };

        // add request to queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_PROFILE);
    }

    /**
     * Fills the profile views from account and decides which optional rows appear. The photo URL
     * is the photo base URL followed by account.photo. Glide loads it as a bitmap with center
     * crop, and the target wraps the bitmap in a circular RoundedBitmapDrawable instead of setting
     * it directly.
     */
    private void loadAccount() {
        String url = ConstantsUrl.URL_USER_PHOTO + account.photo;

        if (getContext() != null) {
            Glide.with(getContext()).asBitmap()
                    .load(url)
                    .apply(FunctionsGlobal.centerCropRequestOptions())
                    .into(new BitmapImageViewTarget(viewHolder.photoView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // The image callback can fire after the fragment is detached, so the
                            // context is checked before resources are read.
                            if (resource != null && getContext() != null) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                viewHolder.photoView.setImageDrawable(circularBitmapDrawable);
                            }
                        }
                    });
        }

        viewHolder.usernameView.setText(account.username);
        viewHolder.nameView.setText(account.name);
        viewHolder.emailValueText.setText(account.email);

        // The balance row needs balance_flag 1 and either driver status 2 or balance_customer_flag
        // 1. Example: balance_flag 1, driver_status 0 and customer flag 1 shows it, while
        // balance_flag 0 hides it whatever the other values are.
        if (account.balance_flag == 1 &&
                (account.driver_status == 2 || account.balance_customer_flag == 1)) {
            viewHolder.balanceLayout.setVisibility(View.VISIBLE);

            // Shows the currency, a space, then the balance grouped by the device locale. Example:
            // 1234567 under a US locale appears as "1,234,567" after the currency.
            viewHolder.balanceValueText
                    .setText(String.format(Locale.getDefault(), "%s %s", account.currency,
                            NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance)));
            CustomColor.changeTextColor(getContext(), viewHolder.balanceValueText);

            // Opens the balance screen without asking for a result, so the profile is not reloaded
            // on return except through onResume.
            viewHolder.balanceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), AccountBalanceActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            viewHolder.balanceLayout.setVisibility(View.GONE);
        }

        // check email verified
        if (account.verified_email != 1 &&
                account.need_verified_email == 1) {

            // The email warning appears when verified_email is anything but 1 and
            // need_verified_email is exactly 1. Its click asks for confirmation and then sends the
            // verification request.
            CustomColor.changeTextColorFont(getContext(), viewHolder.verifiedEmailButton);
            viewHolder.verifiedEmailButton.setVisibility(View.VISIBLE);

            viewHolder.verifiedEmailButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    AlertDialog confirmDialog = new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.account_profile_verified_email_send_title))
                            .setMessage(getString(R.string.account_profile_verified_email_send_message))
                            .setPositiveButton(
                                    getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            verifyEmail();
                                        }
                                    }
                            )
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create();
                    confirmDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), confirmDialog));
                    confirmDialog.show();

                }
            });
        } else {
            viewHolder.verifiedEmailButton.setVisibility(View.GONE);
        }

        // check phone verified
        if (account.verified_phone != 1 &&
                account.need_verified_phone >= 1) {

            // The phone warning uses need_verified_phone >= 1, so a value of 2 shows it too,
            // unlike the exact check used for email.
            CustomColor.changeTextColorFont(getContext(), viewHolder.verifiedPhoneButton);
            viewHolder.verifiedPhoneButton.setVisibility(View.VISIBLE);

            // Opened for a result so that a RESULT_OK from phone verification reloads the profile.
            viewHolder.verifiedPhoneButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent(getContext(), VerifyPhoneActivity.class);
                    startActivityForResult(intent, ConstantRequests.REQUEST_ACCOUNT_VERIFY_PHONE);

                }
            });
        } else {
            viewHolder.verifiedPhoneButton.setVisibility(View.GONE);
        }

        // Points views are hidden first on every load, so a flag turned off since the last load
        // hides them again.
        viewHolder.driverPointsView.setVisibility(View.GONE);
        viewHolder.driverPointsLabelView.setVisibility(View.GONE);
        viewHolder.customerPointsLayout.setVisibility(View.GONE);

        // With the customer points flag at 1, the count is shown grouped by locale and the row
        // opens the reward exchange screen.
        if (account.customer_points_flag == 1) {
            viewHolder.customerPointsLayout.setVisibility(View.VISIBLE);

            viewHolder.customerPointsView
                    .setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(account.customer_points));
            CustomColor.changeTextColor(getContext(), viewHolder.customerPointsView);

            viewHolder.customerPointsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), AccountExchangeRewardActivity.class);
                    startActivity(intent);
                }
            });
        }

        // if this user is a driver
        if (account.driver_status == 2) {
            // The pattern ".##" keeps at most two fraction digits and drops trailing zeros.
            // Example: 4.567 becomes "4.57", 4.50 becomes "4.5" and 4.0 becomes "4".
            DecimalFormat df = new DecimalFormat(".##");

            // show rating information
            viewHolder.driverLayout.setVisibility(View.VISIBLE);
            viewHolder.lineDriverLayout.setVisibility(View.VISIBLE);
            viewHolder.lineVerifiedLayout.setVisibility(View.VISIBLE);

            // A rating of exactly 0 hides both the number and the stars.
            if (account.driver_rating != 0) {
                viewHolder.driverRatingNumberView.setVisibility(View.VISIBLE);
                viewHolder.driverRatingLayout.setVisibility(View.VISIBLE);

                viewHolder.driverRatingNumberView.setText(String.format(Locale.getDefault(),
                        getString(R.string.account_profile_driver_rating_number),
                        df.format(account.driver_rating)));
                // The stars get the rounded rating. Example: 4.5 rounds to 5 and 4.49 rounds to 4.
                FunctionsGlobal.setRating(getActivity(), viewHolder.driverRatingLayout,
                        (int) Math.round(account.driver_rating));
            } else {
                viewHolder.driverRatingNumberView.setVisibility(View.GONE);
                viewHolder.driverRatingLayout.setVisibility(View.GONE);
            }

            // Driver points appear only for drivers with points_flag 1; otherwise the reset above
            // keeps them hidden.
            if (account.driver_points_flag == 1) {
                viewHolder.driverPointsView.setVisibility(View.VISIBLE);
                viewHolder.driverPointsLabelView.setVisibility(View.VISIBLE);

                viewHolder.driverPointsView.setText(String.valueOf(account.driver_points));
            }

            // The finished-order count is shown as a plain integer string without grouping.
            viewHolder.driverOrderFinishView.setText(String.valueOf(account.driver_order_finish));
        } else {
            // For non-drivers the driver block and both divider lines are hidden.
            viewHolder.driverLayout.setVisibility(View.GONE);
            viewHolder.lineVerifiedLayout.setVisibility(View.GONE);
            viewHolder.lineDriverLayout.setVisibility(View.GONE);
        }

        // The referral row needs both the server flag "1" and the platinum layout preference.
        if (referralFlag.equals("1") && prefManager.getLayoutPlatinumFlag()) {
            viewHolder.referralLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.referralLayout.setVisibility(View.GONE);
        }

        // check invoice flag
        if (account.invoice_flag != 0) {
            // The invoice row is visible for any non-zero invoice flag.
            viewHolder.invoiceLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.invoiceLayout.setVisibility(View.GONE);
        }

        // The invoice flag is saved to preferences whether or not the row is shown. The title is
        // formatted with the count of pending invoices.
        prefManager.setInvoiceFlag(account.invoice_flag);
        viewHolder.invoiceTitle.setText(String.format(Locale.getDefault(),
                getString(R.string.account_profile_invoice_title), account.cnt_invoice_pending));
        // Loads the invoice icon from the URL or path given in account.invoice_icon.
        Glide.with(getContext())
                .load(account.invoice_icon)
                .into(viewHolder.invoiceIcon);

        // set click layout
        viewHolder.invoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the invoice list without asking for a result.
                Intent intent = new Intent(getActivity(), AccountInvoiceActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Checks connectivity and login before sending. The button is disabled only when the request
     * will actually be sent, and the two toast paths leave it enabled.
     */
    private void verifyEmail() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewHolder.verifiedEmailButton.setEnabled(false);
                verifyEmailOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server to send a verification email. On success it hides the warning and toasts the
     * server message. When verified_email_type is 1 it also opens VerifyEmailActivity, whose
     * RESULT_OK reloads the profile. Each failure path enables the button again.
     */
    private void verifyEmailOnline() {

        // for send verify email
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VERIFY_EMAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ACCOUNT_VERIFY_EMAIL, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        viewHolder.verifiedEmailButton.setVisibility(View.GONE);

                        // get success massage
                        String verifyMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                        Toast.makeText(getContext(), verifyMsg, Toast.LENGTH_SHORT).show();

                        // The type key is optional, and a missing or null value skips the
                        // verification screen.
                        if (!jObj.isNull(TAG_VERIFIED_EMAIL_TYPE)) {
                            if (jObj.getInt(TAG_VERIFIED_EMAIL_TYPE) == 1) {
                                Intent intent = new Intent(getContext(), VerifyEmailActivity.class);
                                startActivityForResult(intent, ConstantRequests.REQUEST_ACCOUNT_VERIFY_EMAIL);
                            }
                        }
                    } else {
                        // On a server error the button comes back first, and the error message is
                        // then logged and toasted.
                        viewHolder.verifiedEmailButton.setEnabled(true);

                        // get error massage
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ACCOUNT_VERIFY_EMAIL, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.verifiedEmailButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ACCOUNT_VERIFY_EMAIL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // Network failures are only logged, apart from enabling the button again.
                viewHolder.verifiedEmailButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                return params;
            }

        };

        // add request to queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_ACCOUNT_VERIFY_EMAIL);
    }

    /**
     * Starts the settings fetch when online. PrefManager is created again here before the request
     * reads from it. Offline only shows a toast, and the app_* fields keep their earlier values.
     */
    private void viewAppDriver() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());

            viewAppDriverOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the driver and partner settings with a POST carrying the app uid, the token and the
     * language. It fills the app_* fields and then calls loadDriver.
     */
    private void viewAppDriverOnline() {
        // for get app driver and partner settings
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_APP_VIEW_DRIVER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    // Drops responses that arrive after the fragment has left its activity.
                    if (getActivity() == null) {
                        return;
                    }

                    Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER, ConstantsTag.TAG_LOG_RESPONSE, response));

                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {

                        if (!jObj.isNull(TAG_APP)) {
                            JSONObject jApp = jObj.getJSONObject(TAG_APP);

                            // The driver, partner and partner-all flags must be present, because
                            // getInt throws otherwise and loadDriver is skipped. The two status
                            // fields fall back to 0 when null.
                            app_driver_flag = jApp.getInt(TAG_DRIVER_FLAG);
                            app_driver_status = !jApp.isNull(TAG_DRIVER_STATUS) ?
                                    jApp.getInt(TAG_DRIVER_STATUS) : 0;
                            app_partner_flag = jApp.getInt(TAG_PARTNER_FLAG);
                            app_partner_all = jApp.getInt(TAG_PARTNER_ALL_FLAG);
                            app_partner_status = !jApp.isNull(TAG_PARTNER_STATUS) ?
                                    jApp.getInt(TAG_PARTNER_STATUS) : 0;

                            // Called only after all five fields are assigned from this response.
                            loadDriver();
                        } else {
                            // A null app object finishes the host activity with RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // get error massage
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the driver and partner rows keep their current
                // state.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The app view uid is sent under two field names, TAG_APPUID and TAG_VIEW_UID.
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // add request to queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER);
    }

    /**
     * Rebuilds the driver and partner menu rows from the app_* fields. All five rows are hidden
     * first, then re-shown by the checks below. A block is shown when at least one of three
     * conditions holds: the gold layout flag is off, the matching hide-main preference is 0, or
     * the app_type resource matches. The server flags must also allow it. Example: gold flag on,
     * driver hide flag 1 and app_type 2 skips the driver block.
     */
    private void loadDriver() {
        viewHolder.cancelDriver.setVisibility(View.GONE);
        viewHolder.confirmDriver.setVisibility(View.GONE);
        viewHolder.cancelPartner.setVisibility(View.GONE);
        viewHolder.partnerSettingLayout.setVisibility(View.GONE);
        viewHolder.confirmPartner.setVisibility(View.GONE);

        if ((!prefManager.getLayoutGoldFlag() || prefManager.getDriverHideMainFlag() == 0 ||
                getActivity().getResources().getInteger(R.integer.app_type) == 1) &&
            app_driver_flag == 1) {
            // Status 0 offers registration and status 2 offers cancellation. Any other value, such
            // as 1, leaves both driver rows hidden.
            if (app_driver_status == 0) {
                viewHolder.confirmDriver.setVisibility(View.VISIBLE);

                viewHolder.confirmDriver.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), DriverRegisterActivity.class);
                        startActivity(intent);
                    }
                });
            } else if (app_driver_status == 2) {
                viewHolder.confirmDriver.setVisibility(View.GONE);
                viewHolder.cancelDriver.setVisibility(View.VISIBLE);

                // The cancel label and the dialog title and message all insert the driver wording
                // from preferences into their string resources.
                viewHolder.cancelDriverLabel.setText(String.format(Locale.getDefault(),
                        getString(R.string.account_driver_cancel_new), prefManager.getTextDriver()));
                viewHolder.cancelDriver.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        AlertDialog confirmDialog = new AlertDialog.Builder(getContext())
                                .setTitle(String.format(Locale.getDefault(),
                                        getContext().getString(R.string.account_driver_cancel_confirmation_title),
                                        prefManager.getTextDriver()))
                                .setMessage(String.format(Locale.getDefault(),
                                        getContext().getString(R.string.account_driver_cancel_confirmation_message),
                                        prefManager.getTextDriver()))
                                .setPositiveButton(
                                        getContext().getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Passes the cancel row itself so the request can
                                                // disable it and enable it again on failure.
                                                cancelDriver(viewHolder.cancelDriver);
                                            }
                                        }
                                )
                                .setNegativeButton(getContext().getString(R.string.cancel), null)
                                .create();
                        confirmDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), confirmDialog));
                        confirmDialog.show();

                    }
                });
            }
        }

        // This partner block needs partner_flag 1 and partner_all 0. Status 0 offers registration
        // behind a confirmation dialog, and status 2 offers cancellation plus the partner settings
        // row.
        if ((!prefManager.getLayoutGoldFlag() || prefManager.getPartnerHideMainFlag() == 0 ||
                getActivity().getResources().getInteger(R.integer.app_type) == 2) &&
                app_partner_flag == 1 && app_partner_all == 0) {
            if (app_partner_status == 0) {
                viewHolder.confirmPartner.setVisibility(View.VISIBLE);

                viewHolder.confirmPartner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog confirmDialog = new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.account_partner_register_confirmation_title))
                                .setMessage(getContext().getString(R.string.account_partner_register_confirmation_message))
                                .setPositiveButton(
                                        getContext().getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirmation sends status 1 together with the
                                                // register row.
                                                savePartner(viewHolder.confirmPartner, 1);
                                            }
                                        }
                                )
                                .setNegativeButton(getContext().getString(R.string.cancel), null)
                                .create();
                        confirmDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), confirmDialog));
                        confirmDialog.show();
                    }
                });
            } else if (app_partner_status == 2) {
                viewHolder.confirmPartner.setVisibility(View.GONE);
                viewHolder.cancelPartner.setVisibility(View.VISIBLE);

                viewHolder.cancelPartner.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        AlertDialog confirmDialog = new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.account_partner_cancel_confirmation_title))
                                .setMessage(getContext().getString(R.string.account_partner_cancel_confirmation_message))
                                .setPositiveButton(
                                        getContext().getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                cancelPartner(viewHolder.cancelPartner);
                                            }
                                        }
                                )
                                .setNegativeButton(getContext().getString(R.string.cancel), null)
                                .create();
                        confirmDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), confirmDialog));
                        confirmDialog.show();

                    }
                });

                // Registered partners also get the settings row, which opens the partner settings
                // screen.
                viewHolder.partnerSettingLayout.setVisibility(View.VISIBLE);
                viewHolder.partnerSettingLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), AccountPartnerSettingActivity.class);
                        startActivity(intent);
                    }
                });
            }
        } else if ((!prefManager.getLayoutGoldFlag() || prefManager.getPartnerHideMainFlag() == 0 ||
                getActivity().getResources().getInteger(R.integer.app_type) == 2) &&
                app_partner_flag == 1 && app_partner_all == 1) {
            // With partner_all 1 there is no register or cancel step; only the settings row is
            // shown.
            viewHolder.partnerSettingLayout.setVisibility(View.VISIBLE);
            viewHolder.partnerSettingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), AccountPartnerSettingActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Disables the row, then hands the request to RequestsGlobal.savePartnerNewOnline along with
     * the status, the row and the shared strReq. When the user is offline or logged out, it toasts
     * and enables the row again.
     */
    private void savePartner(LinearLayout layout, int status) {
        layout.setEnabled(false);

        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                RequestsGlobal.savePartnerNewOnline(getContext(), prefManager, strReq, status, layout, 1);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                layout.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            layout.setEnabled(true);
        }
    }

    /**
     * Same pre-checks as savePartner. The row stays disabled only when the cancel request is sent,
     * and its callbacks enable it again.
     */
    private void cancelPartner(LinearLayout layout) {
        layout.setEnabled(false);

        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                cancelPartnerOnline(layout);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                layout.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            layout.setEnabled(true);
        }
    }

    /**
     * Mirrors cancelPartner for the driver cancel row.
     */
    private void cancelDriver(LinearLayout layout) {
        layout.setEnabled(false);

        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                cancelDriverOnline(layout);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                layout.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            layout.setEnabled(true);
        }
    }

    /**
     * Sends the partner cancellation with the token, language and app uid. On success it toasts
     * the optional message and finishes the host activity with RESULT_OK. Server errors, bad JSON
     * and network failures all enable the row again.
     */
    private void cancelPartnerOnline(final LinearLayout item) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_PARTNER_CANCEL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                            if (!error) {

                                if (!jObj.isNull(TAG_MESSAGE)) {
                                    String message = jObj.getString(TAG_MESSAGE);
                                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                }

                                // Success ends the host activity instead of refreshing this
                                // screen.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                // get error massage
                                String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setEnabled(true);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // add request to queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL_ACCOUNT_PARTNER);
    }

    /**
     * Driver counterpart of cancelPartnerOnline, with the same success and failure handling but
     * the driver cancel URL and labels.
     */
    private void cancelDriverOnline(final LinearLayout item) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_DRIVER_CANCEL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                            if (!error) {

                                if (!jObj.isNull(TAG_MESSAGE)) {
                                    String message = jObj.getString(TAG_MESSAGE);
                                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                                }

                                // Success ends the host activity instead of refreshing this
                                // screen.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                // get error massage
                                String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setEnabled(true);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // add request to queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL_ACCOUNT_DRIVER);
    }

    /**
     * Reloads the profile and redraws the driver rows each time the fragment resumes. loadDriver
     * uses whatever app_* values are held at that point; before the first settings response they
     * are all 0, so no driver or partner row shows until that response calls loadDriver again.
     */
    @Override
    public void onResume() {
        super.onResume();

        viewAccountProfile();
        loadDriver();
    }

    /**
     * Cancels the request held in strReq before the fragment stops. Volley does not deliver
     * callbacks for a cancelled request, so its listeners will not touch the views afterwards.
     */
    @Override
    public void onStop() {

        // cancel all process while the fragment stop
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Keeps the attached context for init, which runs later in onCreateView.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    /**
     * Holds every view the fragment touches, each looked up once from the inflated layout. The
     * fields are final and assigned in the constructor. An id missing from the layout leaves its
     * field null, so the first method that calls that view would throw.
     */
    public static class ViewHolder {
        // Layout related to account profile information
        public final RelativeLayout profileLayout;
        public final RelativeLayout noConnectionLayout;
        public final RelativeLayout driverLayout;
        public final Button verifiedEmailButton;
        public final Button verifiedPhoneButton;
        public final ImageView photoView;
        public final TextView usernameView;
        public final TextView nameView;
        public final TextView driverPointsView;
        public final TextView driverPointsLabelView;
        public final TextView emailValueText;
        public final TextView balanceValueText;
        public final LinearLayout balanceLayout;
        public final TextView accountDriverLabel;
        public final LinearLayout driverRatingLayout;
        public final TextView driverRatingNumberView;
        public final TextView driverOrderFinishLabelView;
        public final TextView driverOrderFinishView;
        public final LinearLayout customerPointsLayout;
        public final TextView customerPointsLabelView;
        public final TextView customerPointsView;

        // for menu
        public final LinearLayout confirmDriver;
        public final LinearLayout cancelDriver;

        public final LinearLayout confirmPartner;
        public final LinearLayout cancelPartner;

        public final TextView confirmDriverLabel;
        public final TextView cancelDriverLabel;

        public final LinearLayout editProfileLayout;
        public final LinearLayout settingLayout;
        public final LinearLayout partnerSettingLayout;
        public final LinearLayout referralLayout;
        public final Button noConnectionButton;
        public final TextView lineDriverLayout;
        public final TextView lineVerifiedLayout;
        public final LinearLayout logoutLayout;

        public final RelativeLayout invoiceLayout;
        public final TextView invoiceTitle;
        public final ImageView invoiceIcon;

        /**
         * Looks up each view by id in the given root. It must be given the view inflated from
         * fragment_account_profile.
         */
        public ViewHolder(View v) {

            noConnectionLayout = v.findViewById(R.id.no_connection_layout);
            noConnectionButton = v.findViewById(R.id.no_connection_button);

            // init layout related to account profile information
            profileLayout = v.findViewById(R.id.profile_layout);
            photoView = v.findViewById(R.id.account_photo);
            usernameView = v.findViewById(R.id.account_username);
            nameView = v.findViewById(R.id.account_name);
            emailValueText = v.findViewById(R.id.text_email_value);
            verifiedPhoneButton = v.findViewById(R.id.phone_verified_warning);
            verifiedEmailButton = v.findViewById(R.id.email_verified_warning);
            driverLayout = v.findViewById(R.id.driver_layout);
            driverPointsView = v.findViewById(R.id.driver_points);
            driverPointsLabelView = v.findViewById(R.id.driver_points_label);
            balanceValueText = v.findViewById(R.id.text_balance_value);
            balanceLayout = v.findViewById(R.id.layout_balance);
            accountDriverLabel = v.findViewById(R.id.account_driver_label);
            driverRatingLayout = v.findViewById(R.id.account_driver_rating_layout);
            driverRatingNumberView = v.findViewById(R.id.account_driver_rating_number);
            driverOrderFinishView = v.findViewById(R.id.account_driver_order_finish);
            driverOrderFinishLabelView = v.findViewById(R.id.account_driver_order_finish_label);
            customerPointsLayout = v.findViewById(R.id.customer_points_layout);
            customerPointsLabelView = v.findViewById(R.id.customer_points_label);
            customerPointsView = v.findViewById(R.id.customer_points);

            editProfileLayout = v.findViewById(R.id.layout_edit_profile);
            settingLayout = v.findViewById(R.id.layout_setting);
            partnerSettingLayout = v.findViewById(R.id.layout_partner_setting);
            referralLayout = v.findViewById(R.id.layout_referral);
            logoutLayout = v.findViewById(R.id.layout_logout);
            lineDriverLayout = v.findViewById(R.id.line_driver_layout);
            lineVerifiedLayout = v.findViewById(R.id.line_verified_layout);

            // init layout for menu
            confirmDriver = v.findViewById(R.id.confirm_driver_layout);
            cancelDriver = v.findViewById(R.id.cancel_driver_layout);
            confirmPartner = v.findViewById(R.id.confirm_partner_layout);
            cancelPartner = v.findViewById(R.id.cancel_partner_layout);

            confirmDriverLabel = v.findViewById(R.id.confirm_driver_label);
            cancelDriverLabel = v.findViewById(R.id.cancel_driver_label);

            invoiceLayout = v.findViewById(R.id.invoice_layout);
            invoiceTitle = v.findViewById(R.id.invoice_title);
            invoiceIcon = v.findViewById(R.id.invoice_icon);
        }
    }
}
