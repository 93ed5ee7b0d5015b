/*
 * Static helpers that send Volley POST requests for account actions and then steer the UI from the
 * server's JSON reply. Most flows pair a public or private entry method with a private *Online
 * method. The entry method checks FunctionsGlobal.isOnline and sometimes PrefManager.isLoggedIn.
 * The *Online method builds a StringRequest, supplies form parameters from PrefManager and string
 * resources in getParams, and queues it on AppController under a per-action tag.
 * loadAccountProfile stores the fetched profile in the shared static _account and then branches on
 * a CTAButton type, which can chain into savePartner, cancelDriver or cancelPartner through
 * confirmation dialogs. Other helpers log out, refresh the bearer token, resolve a scanned QR code
 * to an order screen, and write one multipart form field.
 */
package com.renberel.kiospasjambi.helper.utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.act.driver.DriverInfoActivity;
import com.renberel.kiospasjambi.act.driver.DriverRegisterActivity;
import com.renberel.kiospasjambi.act.form.FormViewActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.act.partner.PartnerInfoActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.CTAButton;
import com.renberel.kiospasjambi.service.LocationService;
import com.renberel.kiospasjambi.widget.dialog.BalanceTopupDialog;
import com.renberel.kiospasjambi.widget.dialog.BalanceWithdrawDialog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, and _account is the only mutable field that
 * requests write to.
 */
public class RequestsGlobal {

    /**
     * Class-level log tag. loadBearerTokenOnline and checkQRCodeOnline take a parameter also named
     * TAG that shadows this one, so their logs use the caller's tag.
     */
    private static final String TAG = RequestsGlobal.class.getSimpleName();
    /**
     * JSON key in the login-token reply whose value is stored as the bearer token.
     */
    private static final String TAG_BEARER_TOKEN = "token";
    /**
     * Key inside the QR check result that carries the order id forwarded to the detail screens.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";
    /**
     * Form parameter name for the step number posted by the partner-update requests.
     */
    private static final String TAG_STEP = "step";
    private static final String TAG_PARTNER_STATUS = "partner_status";
    /**
     * Optional reply field; when it equals 1 and the step is 1, the partner update opens a form
     * screen.
     */
    private static final String TAG_PARTNER_REGISTER_FORM_FLAG = "partner_register_form_flag";
    /**
     * Optional reply field holding the form id passed to FormViewActivity; it stays null when the
     * reply omits it.
     */
    private static final String TAG_PARTNER_REGISTER_FORM_VIEW_UID = "partner_register_form_view_uid";
    /**
     * Each TAG_* action name below serves two purposes: it is the bracketed prefix in log lines
     * and the tag under which the request is added to the AppController queue.
     */
    private static final String TAG_LOAD_BEARER_TOKEN = "load_bearer_token";
    private static final String TAG_UPDATE_ACCOUNT_PARTNER = "update_account_partner";
    private static final String TAG_LOGOUT_USER = "logout_user";
    private static final String TAG_ACCESS_TOKEN = "access_token";
    private static final String TAG_LOAD_ACCOUNT_PROFILE = "load_account_profile";
    private static final String TAG_CANCEL_ACCOUNT_PARTNER = "cancel_account_partner";
    private static final String TAG_CANCEL_ACCOUNT_DRIVER = "cancel_account_driver";
    private static final String TAG_BALANCE_TOPUP = "balance_topup";
    private static final String TAG_BALANCE_WITHDRAW = "balance_withdraw";
    private static final String TAG_CHECK_QR_CODE = "check_qr_code";
    /**
     * Form parameter carrying the raw scanned text to the QR check endpoint.
     */
    private static final String TAG_QR_TEXT = "qr_text";
    /**
     * Key in the QR result object whose integer value picks the handling; only 1 leads to an order
     * screen.
     */
    private static final String TAG_CATEGORY = "category";
    /**
     * Key of the nested object in the QR check reply; when it is null or absent, no feedback is
     * shown.
     */
    private static final String TAG_RESULT = "result";
    /**
     * Key of the nested profile object that is parsed into _account.
     */
    private static final String TAG_PROFILE = "profile";

    /**
     * Last profile loaded by loadAccountProfileOnline, replaced on every successful reply and
     * handed to the balance dialogs. It is null until the first success and keeps its old value
     * when a load fails.
     */
    public static Account _account;

    /**
     * Source codes compared against the from argument in checkQRCodeOnline. Only SCAN_FROM_DRIVER
     * and SCAN_FROM_CUSTOMER get their own branch; admin, partner and any other value open the
     * sales order screen.
     */
    public static int SCAN_FROM_ADMIN = 1;
    public static int SCAN_FROM_PARTNER = 0;
    public static int SCAN_FROM_DRIVER = 2;
    public static int SCAN_FROM_CUSTOMER = 3;

    /**
     * Does nothing, with no message, when offline or not logged in. strReq is forwarded into both
     * request slots of the online method.
     */
    public static void loadAccountProfile(Context context, PrefManager prefManager, StringRequest strReq, CTAButton item) {
        if (FunctionsGlobal.isOnline(context)) {
            if (prefManager.isLoggedIn()) {
                loadAccountProfileOnline(context, prefManager, strReq, strReq, item);
            }
        }
    }

    /**
     * Fetches the account profile, rebuilds _account from it, and then acts on cta.type. The same
     * strReq is passed on to the balance dialogs and to the save or cancel calls that the
     * confirmation buttons trigger.
     */
    private static void loadAccountProfileOnline(final Context context, final PrefManager prefManager, final StringRequest strReq, final StringRequest request, CTAButton item) {
        // Final copy so the anonymous response listener can read the button after the request
        // completes.
        final CTAButton cta = item;
        StringRequest strReqCategories = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_PROFILE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException when the error key is missing or not a
                    // boolean; the catch below only prints the trace, so the user sees nothing.
                    final boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        JSONObject categoryObject = jsonObject.getJSONObject(TAG_PROFILE);
                        // _account is replaced before any branch runs, so the status checks and
                        // the dialogs below all use this reply's values.
                        _account = new Account(categoryObject, Account.FROM_ACCOUNT_PROFILE_BALANCE);

                        // A dialog is only shown when the context is an AppCompatActivity, because
                        // show needs its support fragment manager; for other contexts the dialog
                        // is built and configured but never displayed.
                        if (cta.type == CTAButton.TYPE_TOPUP) {
                            BalanceTopupDialog dialog = new BalanceTopupDialog();
                            dialog.setAccount(_account);
                            dialog.setStrReq(strReq);
                            dialog.setPrefManager(prefManager);
                            dialog.setContext(context);
                            if (context instanceof AppCompatActivity) {
                                dialog.show(((AppCompatActivity)context).getSupportFragmentManager(), TAG_BALANCE_TOPUP);
                            }
                            dialog.setStyle(1, R.style.DialogSlideAnim);
                        }
                        else if (cta.type == CTAButton.TYPE_WITHDRAW) {
                            BalanceWithdrawDialog dialog = new BalanceWithdrawDialog();
                            dialog.setAccount(_account);
                            dialog.setStrReq(strReq);
                            dialog.setPrefManager(prefManager);
                            dialog.setContext(context);
                            if (context instanceof AppCompatActivity) {
                                dialog.show(((AppCompatActivity)context).getSupportFragmentManager(), TAG_BALANCE_WITHDRAW);
                            }
                            dialog.setStyle(1, R.style.DialogSlideAnim);
                        }
                        else if (cta.type == CTAButton.TYPE_REGISTER_DRIVER) {
                            // Status 2 with the premium layout flag opens the driver info screen,
                            // and status 1 with the flag shows the wait toast. Every other case
                            // opens registration, including status 2 while the flag is false.
                            if (_account.driver_status == 2 && prefManager.getLayoutPremiumFlag()) {
                                Intent intent = new Intent(context, DriverInfoActivity.class);
                                context.startActivity(intent);
                            }
                            else if (_account.driver_status == 1 && prefManager.getLayoutPremiumFlag()) {
                                Toast.makeText(context, context.getString(R.string.account_driver_register_wait), Toast.LENGTH_LONG).show();
                            }
                            else {
                                Intent intent = new Intent(context, DriverRegisterActivity.class);
                                context.startActivity(intent);
                            }
                        }
                        else if (cta.type == CTAButton.TYPE_REGISTER_PARTNER) {
                            // A partner-all flag of 1 counts as registered whatever partner_status
                            // is. For example, status 0 with partner-all 1 and the premium flag
                            // opens PartnerInfoActivity, while status 0 with partner-all 0 falls
                            // through to the register confirmation.
                            if ((_account.partner_status == 2 || prefManager.getPartnerAllFlag() == 1) && prefManager.getLayoutPremiumFlag()) {
                                Intent intent = new Intent(context, PartnerInfoActivity.class);
                                context.startActivity(intent);
                            }
                            else if (_account.partner_status == 1 && prefManager.getLayoutPremiumFlag()) {
                                Toast.makeText(context, context.getString(R.string.account_partner_register_wait), Toast.LENGTH_LONG).show();
                            }
                            else {
                                // Choosing yes calls savePartner with status 1 and no button to
                                // re-enable; cancel only dismisses, since its listener is null.
                                AlertDialog alertConfirm = new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.account_partner_register_confirmation_title))
                                        .setMessage(context.getString(R.string.account_partner_register_confirmation_message))
                                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                savePartner(context, prefManager, strReq, 1, null);
                                            }
                                        }).setNegativeButton(context.getString(R.string.cancel), null).create();
                                // The default on-show listener is attached before show() so that
                                // it runs when the dialog appears.
                                alertConfirm.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, alertConfirm));
                                alertConfirm.show();
                            }
                        }
                        else if (cta.type == CTAButton.TYPE_DRIVER_MAPS ||
                                cta.type == CTAButton.TYPE_DRIVER_WAITING ||
                                cta.type == CTAButton.TYPE_DRIVER_DONE) {
                            if ((_account.driver_status == 2) && prefManager.getLayoutPremiumFlag()) {
                                Intent intent = new Intent(context, CustomFragmentActivity.class);
                                // This branch casts context to Activity to start the screen,
                                // unlike the branches above, which call context.startActivity
                                // directly.
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, cta.type);
                                ((Activity) context).startActivity(intent);
                            } else if (_account.driver_status == 1 && prefManager.getLayoutPremiumFlag()) {
                                Toast.makeText(context, context.getString(R.string.account_driver_register_wait), Toast.LENGTH_LONG).show();
                            } else {
                                Intent intent = new Intent(context, DriverRegisterActivity.class);
                                context.startActivity(intent);
                            }
                        } else if (cta.type == CTAButton.TYPE_PARTNER_SALES ||
                                cta.type == CTAButton.TYPE_PARTNER_PRODUCT ||
                                cta.type == CTAButton.TYPE_PARTNER_DISCOUNT) {
                            // The same partner gate as the register-partner branch: status 2 or
                            // partner-all flag 1, together with the premium layout flag, opens the
                            // fragment selected by cta.type.
                            if ((_account.partner_status == 2 || prefManager.getPartnerAllFlag() == 1) && prefManager.getLayoutPremiumFlag()) {
                                Intent intent = new Intent(context, CustomFragmentActivity.class);
                                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, cta.type);
                                ((Activity) context).startActivity(intent);
                            } else if (_account.partner_status == 1 && prefManager.getLayoutPremiumFlag()) {
                                Toast.makeText(context, context.getString(R.string.account_partner_register_wait), Toast.LENGTH_LONG).show();
                            } else {
                                // Same confirmation as the register-partner case; accepting it
                                // posts partner status 1 through savePartner.
                                AlertDialog alertConfirm = new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.account_partner_register_confirmation_title))
                                        .setMessage(context.getString(R.string.account_partner_register_confirmation_message))
                                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                savePartner(context, prefManager, strReq, 1, null);
                                            }
                                        }).setNegativeButton(context.getString(R.string.cancel), null).create();
                                alertConfirm.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, alertConfirm));
                                alertConfirm.show();
                            }
                        }
                        else if (cta.type == CTAButton.TYPE_DRIVER_CANCEL) {
                            if (_account.driver_status == 2 && prefManager.getLayoutPremiumFlag()) {
                                // The title and message are format strings filled with the driver
                                // label from PrefManager.getTextDriver, so the wording follows
                                // that stored label.
                                AlertDialog alertConfirm = new AlertDialog.Builder(context)
                                        .setTitle(String.format(Locale.getDefault(), context.getString(R.string.account_driver_cancel_confirmation_title), prefManager.getTextDriver())) //title
                                        .setMessage(String.format(Locale.getDefault(), context.getString(R.string.account_driver_cancel_confirmation_message), prefManager.getTextDriver())) //pesan
                                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Runs only after the user confirms; cancelDriver
                                                // repeats the online and login checks before
                                                // posting.
                                                cancelDriver(context, prefManager, strReq);
                                            }
                                        })
                                        .setNegativeButton(context.getString(R.string.cancel), null).create();
                                alertConfirm.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, alertConfirm));
                                alertConfirm.show();
                            }
                            else if (_account.driver_status == 1 && prefManager.getLayoutPremiumFlag()) {
                                Toast.makeText(context, context.getString(R.string.account_driver_register_wait), Toast.LENGTH_LONG).show();
                            }
                            else if (_account.driver_status == 0 && prefManager.getLayoutPremiumFlag()) {
                                // Status 0 with the premium flag shows a not-driver notice that
                                // names the driver label.
                                Toast.makeText(context, String.format(Locale.getDefault(), context.getString(R.string.account_driver_not_driver), prefManager.getTextDriver()), Toast.LENGTH_LONG).show();
                            }
                        }
                        else if (cta.type == CTAButton.TYPE_PARTNER_CANCEL) {
                            // Partner cancel uses the same access rule as the partner screens. Its
                            // final else also catches the case where the premium flag is false and
                            // shows the not-partner toast.
                            if ((_account.partner_status == 2 || prefManager.getPartnerAllFlag() == 1) && prefManager.getLayoutPremiumFlag()) {
                                AlertDialog alertConfirm = new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.account_partner_cancel_confirmation_title)) //title
                                        .setMessage(context.getString(R.string.account_partner_cancel_confirmation_message)) //pesan
                                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                cancelPartner(context, prefManager, strReq);
                                            }
                                        })
                                        .setNegativeButton(context.getString(R.string.cancel), null).create();
                                alertConfirm.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, alertConfirm));
                                alertConfirm.show();
                            }
                            else if (_account.partner_status == 1 && prefManager.getLayoutPremiumFlag()) {
                                Toast.makeText(context, context.getString(R.string.account_partner_register_wait), Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(context, context.getString(R.string.account_partner_not_partner), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else {
                        // A server-side error only reaches the log here; the user gets no toast
                        // for a failed profile load.
                        String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_ERROR, error_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures are only logged; error.getMessage() can be null, which
                // String.format prints as "null".
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                // The app view uid comes from a string resource, so every request from this build
                // sends the same value.
                params.put(ConstantsTag.TAG_APPUID, context.getString(R.string.app_view_uid));
                return params;
            }
        };
        // Nothing runs until the queue dispatches the request; the listener above fires later on
        // the main thread, after this method has returned.
        AppController.getInstance().addToRequestQueue(strReqCategories, TAG_LOAD_ACCOUNT_PROFILE);
    }

    /**
     * Reports offline or logged-out states with a short toast instead of sending anything.
     * Otherwise it posts with step 1, which lets the reply open the registration form.
     */
    private static void savePartner(Context context, PrefManager prefManager, StringRequest strReq, int status, Button item) {
        if (FunctionsGlobal.isOnline(context)) {
            if (prefManager.isLoggedIn()) {
                savePartnerOnline(context, prefManager, strReq, status, item, 1);
            } else {
                Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public variant with no connectivity or login check. It posts the partner status and step
     * and, on success, finishes the context Activity. The optional button is re-enabled when the
     * reply or the error arrives.
     */
    public static void savePartnerOnline(final Context context, final PrefManager prefManager, final StringRequest request, final int status, Button item, int step) {
        // Final copy so both listeners can re-enable the same button.
        final Button button = item;
        StringRequest strReqCategories = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_PARTNER_UPDATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    final boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        // Defaults used when the reply omits these fields: flag 0 and a null form
                        // id, which means no form is opened.
                        int partner_register_form_flag = 0;
                        String partner_register_form_view_uid = null;
                        if (!jsonObject.isNull(TAG_PARTNER_REGISTER_FORM_FLAG)) {
                            partner_register_form_flag = jsonObject.getInt(TAG_PARTNER_REGISTER_FORM_FLAG);
                        }
                        if (!jsonObject.isNull(TAG_PARTNER_REGISTER_FORM_VIEW_UID)) {
                            partner_register_form_view_uid = jsonObject.getString(TAG_PARTNER_REGISTER_FORM_VIEW_UID);
                        }

                        // The server's message is optional; it is toasted only when present and
                        // not JSON null.
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }

                        // Both conditions must hold. Flag 1 with step 1 opens FormViewActivity
                        // with the form id and partner flag 1, while flag 1 with step 2 opens
                        // nothing. In both cases the context Activity is then finished.
                        if (partner_register_form_flag == 1 && step == 1) {
                            Intent intent = new Intent(context, FormViewActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, partner_register_form_view_uid);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_PARTNER_FLAG, 1);
                            context.startActivity(intent);
                        }

                        ((Activity) context).finish();
                    } else {
                        // getString throws JSONException when error_message is missing, which
                        // skips the toast and goes to the catch.
                        String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, error_message));
                        Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try/catch so the button is re-enabled even when parsing throws.
                if (button != null) button.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // Failed requests re-enable the button too, so the user can retry.
                if (button != null) button.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_PARTNER_STATUS, String.valueOf(status));
                params.put(ConstantsTag.TAG_APPUID, context.getString(R.string.app_view_uid));
                params.put(TAG_STEP, String.valueOf(step));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReqCategories, TAG_UPDATE_ACCOUNT_PARTNER);
    }

    /**
     * Same request and reply handling as savePartnerOnline. The only difference is the view
     * re-enabled at the end, which here is a LinearLayout instead of a Button.
     */
    public static void savePartnerNewOnline(final Context context, final PrefManager prefManager, final StringRequest request, final int status, LinearLayout item, int step) {
        final LinearLayout button = item;
        StringRequest strReqCategories = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_PARTNER_UPDATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    final boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        int partner_register_form_flag = 0;
                        String partner_register_form_view_uid = null;
                        if (!jsonObject.isNull(TAG_PARTNER_REGISTER_FORM_FLAG)) {
                            partner_register_form_flag = jsonObject.getInt(TAG_PARTNER_REGISTER_FORM_FLAG);
                        }
                        if (!jsonObject.isNull(TAG_PARTNER_REGISTER_FORM_VIEW_UID)) {
                            partner_register_form_view_uid = jsonObject.getString(TAG_PARTNER_REGISTER_FORM_VIEW_UID);
                        }

                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }

                        // As above: the form opens only when the reply flag is 1 and the step is
                        // 1, and the Activity is finished either way on success.
                        if (partner_register_form_flag == 1 && step == 1) {
                            Intent intent = new Intent(context, FormViewActivity.class);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, partner_register_form_view_uid);
                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_PARTNER_FLAG, 1);
                            context.startActivity(intent);
                        }

                        ((Activity) context).finish();
                    } else {
                        String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, error_message));
                        Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after both success and parse failure, because it sits outside the try
                // block.
                if (button != null) button.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // The network error path re-enables the layout as well.
                if (button != null) button.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_PARTNER_STATUS, String.valueOf(status));
                params.put(ConstantsTag.TAG_APPUID, context.getString(R.string.app_view_uid));
                params.put(TAG_STEP, String.valueOf(step));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReqCategories, TAG_UPDATE_ACCOUNT_PARTNER);
    }

    /**
     * Guard for the driver cancel flow: a toast explains offline or not-logged-in states, and
     * otherwise the cancel request is posted.
     */
    private static void cancelDriver(Context context, PrefManager prefManager, StringRequest strReq) {
        if (FunctionsGlobal.isOnline(context)) {
            if (prefManager.isLoggedIn()) {
                cancelDriverOnline(context, prefManager, strReq);
            } else {
                Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the driver cancel request. On success it toasts any message and finishes the context
     * Activity with RESULT_OK, so the screen that started it can refresh in onActivityResult.
     */
    private static void cancelDriverOnline(final Context context, final PrefManager prefManager, final StringRequest request) {
        StringRequest strReqCategories = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_DRIVER_CANCEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    final boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                        ((Activity) context).setResult(Activity.RESULT_OK);
                        ((Activity) context).finish();
                    } else {
                        // Server errors are both logged and toasted, and the Activity stays open.
                        String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_ERROR, error_message));
                        Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, and the Activity stays open.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, context.getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReqCategories, TAG_CANCEL_ACCOUNT_DRIVER);
    }

    /**
     * Guard for the partner cancel flow, mirroring cancelDriver with the same toasts.
     */
    private static void cancelPartner(Context context, PrefManager prefManager, StringRequest strReq) {
        if (FunctionsGlobal.isOnline(context)) {
            if (prefManager.isLoggedIn()) {
                cancelPartnerOnline(context, prefManager, strReq);
            } else {
                Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the partner cancel request; success toasts any message, sets RESULT_OK and finishes
     * the context Activity.
     */
    private static void cancelPartnerOnline(final Context context, final PrefManager prefManager, final StringRequest request) {
        StringRequest strReqCategories = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_PARTNER_CANCEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    final boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                        ((Activity) context).setResult(Activity.RESULT_OK);
                        ((Activity) context).finish();
                    } else {
                        // A server rejection is shown to the user and does not close the screen.
                        String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, error_message));
                        Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, context.getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReqCategories, TAG_CANCEL_ACCOUNT_PARTNER);
    }

    /**
     * Local logout only, with no network call. It calls setLogout on PrefManager, stops
     * LocationService if it is running, and opens LoginActivity for the REQUEST_LOGIN result.
     */
    public static void logoutUser(Context context, PrefManager prefManager) {
        prefManager.setLogout();

        // The running check keeps stopService from being issued when the service was never
        // started.
        if (FunctionsGlobal.isMyServiceRunning(context, LocationService.class)) {
            context.stopService(new Intent(context, LocationService.class));
        }

        ((Activity)context).startActivityForResult(new Intent(context, LoginActivity.class), ConstantRequests.REQUEST_LOGIN);
    }

    /**
     * Tells the server first and clears local state only when the reply has error false. A server
     * error or network failure is just logged and leaves the user logged in on the device.
     */
    public static void logoutUserOnline(final Context context, final PrefManager prefManager, final StringRequest strReq) {
        StringRequest strReqLogout = new StringRequest(Request.Method.POST, ConstantsUrl.URL_LOGOUT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOGOUT_USER, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);

                    if(!error) {
                        // The local logout happens inside the success callback, after the request
                        // has already sent the token.
                        logoutUser(context, prefManager);
                    } else {
                        String errorMsg = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOGOUT_USER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOGOUT_USER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The token read here is sent before logoutUser calls setLogout, because getParams
                // runs at send time.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, context.getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReqLogout, TAG_LOGOUT_USER);
    }

    /**
     * Writes one text part of a multipart/form-data body: the boundary line, a Content-Disposition
     * header naming the field, a blank line, the value, and a line end. boundaryLine is written
     * verbatim, so it must already carry its leading dashes and line end. For name "qty", value
     * "2" and lineEnd "\r\n", the part is the boundary, then Content-Disposition: form-data;
     * name="qty", then an empty line, then 2.
     */
    public static void putParams(DataOutputStream dos, String lineEnd, String boundaryLine, String param_name, String value) {
        try {
            dos.writeBytes(boundaryLine);
            // writeBytes keeps only the low byte of each char, so param_name must be plain ASCII
            // to arrive intact.
            dos.writeBytes("Content-Disposition: form-data; name=\""
                    + param_name + "\"" + lineEnd);
            dos.writeBytes(lineEnd);

            // The value is encoded as UTF-8 bytes, so non-ASCII text survives, unlike the header
            // written with writeBytes.
            dos.write(value.getBytes(StandardCharsets.UTF_8));
            dos.writeBytes(lineEnd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only when online; there is no login check, so the current user token is posted as it
     * stands.
     */
    public static void loadBearerToken(Activity activity, PrefManager prefManager, StringRequest request, String TAG, boolean isFinished) {
        if (FunctionsGlobal.isOnline(activity)) {
            loadBearerTokenOnline(activity, prefManager, request, TAG, isFinished);
        }
    }

    /**
     * Exchanges the stored user token, sent as access_token, for a bearer token saved through
     * setBearerToken. When isFinished is true, the Activity is finished with RESULT_OK after any
     * reply.
     */
    private static void loadBearerTokenOnline(final Activity activity, final PrefManager prefManager, final StringRequest request, final String TAG, final boolean isFinished) {
        StringRequest strReqCategories = new StringRequest(Request.Method.POST, ConstantsUrl.URL_LOGIN_TOKEN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_BEARER_TOKEN, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // If the reply has no token, or the token is JSON null, the stored bearer
                    // token is left unchanged.
                    if (!jsonObject.isNull(TAG_BEARER_TOKEN)) {
                        prefManager.setBearerToken(jsonObject.getString(TAG_BEARER_TOKEN));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The Activity is finished even if parsing failed or no token came back, but it is
                // not finished on a network error, because the error listener does not do this.
                if (isFinished) {
                    activity.setResult(Activity.RESULT_OK, null);
                    activity.finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_BEARER_TOKEN, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            // Passing parameters to login url
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // This endpoint receives only the access token, without the language or app uid
                // that the other requests send.
                params.put(TAG_ACCESS_TOKEN, prefManager.getUserToken());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReqCategories, TAG_LOAD_BEARER_TOKEN);
    }

    /**
     * Short form that treats the scan as coming from a partner (SCAN_FROM_PARTNER), which opens
     * the sales order screen.
     */
    public static void checkQRCode(Activity activity, PrefManager prefManager, StringRequest request, String TAG, String qr_text) {
        if (FunctionsGlobal.isOnline(activity)) {
            checkQRCodeOnline(activity, prefManager, request, TAG, qr_text, SCAN_FROM_PARTNER);
        }
    }

    /**
     * Full form; from selects which order screen a recognized code opens.
     */
    public static void checkQRCode(Activity activity, PrefManager prefManager, StringRequest request, String TAG, String qr_text, final int from) {
        if (FunctionsGlobal.isOnline(activity)) {
            checkQRCodeOnline(activity, prefManager, request, TAG, qr_text, from);
        }
    }

    /**
     * Posts the scanned text and, for a result of category 1 with a unique_id, opens an order
     * screen chosen by from with startActivityForResult. Each target uses its own request code.
     */
    private static void checkQRCodeOnline(final Activity activity, final PrefManager prefManager, final StringRequest request, final String TAG, final String qr_text, final int from) {
        StringRequest strReqCategories = new StringRequest(Request.Method.POST, ConstantsUrl.URL_APP_CHECK_QR_CODE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_QR_CODE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    final boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        if (!jsonObject.isNull(TAG_RESULT)) {
                            JSONObject object = jsonObject.getJSONObject(TAG_RESULT);
                            if (!object.isNull(TAG_CATEGORY)) {
                                // Category 1 without a unique_id, or any other category, shows the
                                // unknown-format toast. A missing result or category shows nothing
                                // at all.
                                if (object.getInt(TAG_CATEGORY) == 1 && !object.isNull(TAG_UNIQUE_ID)) {
                                    // A driver scan opens OrderDetailActivity with driver flag 1
                                    // and REQUEST_DRIVER_DETAIL; a customer scan opens it without
                                    // the flag and with REQUEST_ORDER_DETAIL.
                                    if (from == SCAN_FROM_DRIVER) {
                                        Intent intent = new Intent(activity, OrderDetailActivity.class);
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, object.getString(TAG_UNIQUE_ID));
                                        intent.putExtra(ConstantsExtras.EXTRA_DRIVER_FLAG, 1);
                                        activity.startActivityForResult(intent, ConstantRequests.REQUEST_DRIVER_DETAIL);
                                    }
                                    else if (from == SCAN_FROM_CUSTOMER) {
                                        Intent intent = new Intent(activity, OrderDetailActivity.class);
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, object.getString(TAG_UNIQUE_ID));
                                        activity.startActivityForResult(intent, ConstantRequests.REQUEST_ORDER_DETAIL);
                                    }
                                    else {
                                        // All remaining sources land here. For example, from =
                                        // SCAN_FROM_ADMIN (1) matches neither branch above and
                                        // opens OrderSellDetailActivity with
                                        // REQUEST_PARTNER_VIEW_ORDER_SALES.
                                        Intent intent = new Intent(activity, OrderSellDetailActivity.class);
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, object.getString(TAG_UNIQUE_ID));
                                        // The admin flag extra is added only when the app_type
                                        // integer resource equals 3; otherwise the sales screen
                                        // opens without it.
                                        if (activity.getResources().getInteger(R.integer.app_type) == 3) {
                                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 1);
                                        }
                                        activity.startActivityForResult(intent, ConstantRequests.REQUEST_PARTNER_VIEW_ORDER_SALES);
                                    }
                                }
                                else {
                                    Toast.makeText(activity, activity.getString(R.string.format_unknown), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else {
                        String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_QR_CODE, ConstantsTag.TAG_LOG_ERROR, error_message));
                        // A server rejection of the code is logged and shown to the user as a
                        // short toast.
                        Toast.makeText(activity, error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_QR_CODE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, activity.getString(R.string.app_view_uid));
                // The scanned text is sent unchanged, and the server decides its category and
                // order id.
                params.put(TAG_QR_TEXT, qr_text);
                return params;
            }
        };
        // The result screen opens from the response callback, after this method has returned.
        AppController.getInstance().addToRequestQueue(strReqCategories, TAG_CHECK_QR_CODE);
    }
}
