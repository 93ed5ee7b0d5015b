/*
 * Android fragment where a logged-in user picks which expeditions their partner account offers and
 * sets a COD cost. On first view creation, init prepares the dialog and preferences, then
 * viewPartner posts for the account, and its success handler chains into viewExpedition, which
 * loads all expeditions, builds expeditionsList with a selected flag per entry, shows the COD
 * field if needed, attaches the adapter and fills the form. The check menu item runs saveAccount,
 * which posts the cost and the view uids of the selected entries and closes the activity with
 * RESULT_OK on success. Each step reuses strReq, and onStop cancels whichever request it holds.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.account.PartnerExpeditionsAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.Expedition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountPartnerSettingFragment extends Fragment {

    /**
     * Log tag; the TAG_VIEW_ and TAG_UPDATE_ constants below serve both as the Volley queue tag
     * and as the bracketed label in each log line, while the others are JSON or form keys.
     */
    private static final String TAG = "AccountPartnerSettingFragment";
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_EXPEDITION = "expedition";
    private static final String TAG_EXPEDITION_NAME = "expedition_name";
    private static final String TAG_TYPE = "type";
    private static final String TAG_VERSION = "version";
    private static final String TAG_PARTNER_EXPEDITIONS = "partner_expeditions";
    private static final String TAG_PARTNER_EXPEDITION_COD_COST = "partner_expedition_cod_cost";
    private static final String TAG_PARTNER_VERSION = "partner_version";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_VIEW_ACCOUNT_PARTNER_SETTING = "view_account_partner";
    private static final String TAG_VIEW_EXPEDITION = "view_expedition";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_COST = "cost";
    private static final String TAG_UPDATE_ACCOUNT_PARTNER_SETTING = "update_account_partner_setting";


    /* --- ROUTINE OBJ --- */
    private PrefManager prefManager;
    private ViewHolder viewHolder;
    private ProgressDialog pDialog;
    /**
     * Guards the network load so it runs once per fragment instance even if onCreateView runs
     * again; onCreate and onDestroy set it back to true.
     */
    private Boolean isFirst = true;
    /**
     * Holds only the most recently built request; each chained step overwrites it, so onStop
     * cancels just the one still pending.
     */
    private StringRequest strReq;
    /* --- END OF ROUTINE OBJ --- */


    /* --- OBJ --- */
    private Account account;
    private String[] expeditions;
    /**
     * Null until the expedition response arrives, then rebuilt on each load; the adapter receives
     * this same list object and saveAccountOnline scans it for selected entries.
     */
    private ArrayList<Expedition> expeditionsList;
    /* --- END OF OBJ --- */


    public AccountPartnerSettingFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A new instance, or one recreated from saved state, starts with isFirst true so its first
        // onCreateView triggers the load.
        isFirst = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_partner_setting, container, false);
        // The activity is passed because the toolbar title view is looked up in the host
        // activity's layout, not in the inflated fragment view.
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        // init must run before the load because it creates prefManager, which every request's
        // getParams and onCreateOptionsMenu read.
        init();
        if (isFirst) {
            isFirst = false;

            viewPartner();
        }

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The preference chooses between two menu resources; onOptionsItemSelected expects the
        // item R.id.check in whichever one is inflated.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        } else {
            inflater.inflate(R.menu.check, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the check item saves; the call still falls through so the superclass decides the
        // return value.
        if (id == R.id.check) {
            saveAccount(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * method init
     *
     * */
    private void init() {
        viewHolder.toolbarText.setText(getString(R.string.account_partner_setting_title));
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        prefManager = new PrefManager(getContext());
        // When the preference has no COD text the layout's own hint stays; otherwise the label
        // format string gets the stored text inserted with the default locale.
        if (prefManager.getTextCod() != null) {
            viewHolder.codCostLayout.setHint(String.format(Locale.getDefault(), getString(R.string.account_partner_setting_expedition_cod_cost_label), prefManager.getTextCod()));
        }
    }

    /**
     *
     * viewPartner
     *
     * call this method for view partner
     * */
    private void viewPartner() {
        // Offline at first load only shows a toast; since isFirst is already false, the form is
        // not loaded again by this instance.
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewPartnerOnline();
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *
     * viewPartner
     * method viewPartnerOnline
     * @see #viewPartner()
     * */
    private void viewPartnerOnline() {
        // Posts the user token, language and app view uid; the response must carry an error flag
        // and, on success, an account object.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_PARTNER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER_SETTING, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    // convert response to JSONObject
                    JSONObject jObject = new JSONObject(response);

                    // check for "error" only, no need to convert to Boolean
                    if (!jObject.getBoolean(ConstantsTag.TAG_ERROR)) {

                        // check for an object named "account", and make sure it is not null
                        if (!jObject.isNull(TAG_ACCOUNT)) {
                            JSONObject jAccount = jObject.getJSONObject(TAG_ACCOUNT);
                            // The chained expedition load starts only after account is assigned,
                            // because its loop needs account.partner_expeditions.
                            account = new Account(jAccount, 6);

                            // call method viewExpedition
                            viewExpedition();
                        }
                        else {
                            // A successful response with a null account closes the host activity
                            // with RESULT_OK instead of showing the form.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }

                    } else {
                        // get error message and show toast
                        String errorMsg = jObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER_SETTING, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        // A server-side error stops the chain here, so the expedition list is
                        // never loaded and the form stays empty.
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    // exception json
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the user sees no message and the form stays
                // empty.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER_SETTING, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            /**
             * Passing request params
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding String request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_PARTNER_SETTING);
    }

    /**
     *
     * viewExpedition
     *
     * call this method to load the available expeditions
     * */
    private void viewExpedition() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            // Replaces the PrefManager from init with one built on the activity context before the
            // next request reads the token and language.
            prefManager = new PrefManager(getActivity());
            viewExpeditionOnline();
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *
     * viewExpedition
     * method viewExpeditionOnline
     * @see #viewExpedition()
     * */
    private void viewExpeditionOnline() {
        // Besides token and language, this request sends fixed version values "2" and "1"; each
        // entry in the "expedition" array must have a name and an integer type.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VIEW_EXPEDITION_COURRIER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    // convert response to JSONObject
                    JSONObject jObject = new JSONObject(response);

                    // check for "error" only, no need to convert to Boolean
                    if (!jObject.getBoolean(ConstantsTag.TAG_ERROR)) {

                        // check for an object named "expedition", and make sure it is not null
                        if (!jObject.isNull(TAG_EXPEDITION)) {
                            JSONArray jExpedition = jObject.getJSONArray(TAG_EXPEDITION);
                            int expeditionsCount = jExpedition.length();
                            // Names are stored by index in a parallel array sized to the response,
                            // alongside the Expedition objects in expeditionsList.
                            expeditions = new String[expeditionsCount];
                            expeditionsList = new ArrayList<>();
                            List<String> partners = new ArrayList<>();
                            if (account.partner_expeditions != null) {
                                // The stored value is a comma-separated list of view uids: "A,B"
                                // yields A and B, while "," splits into no parts at all, so no
                                // expedition is selected.
                                String[] splitter = account.partner_expeditions.split(",");
                                partners = Arrays.asList(splitter);
                            }
                            // A missing name or type throws JSONException and abandons the whole
                            // list; view_uid falls back to null and cost to 0 when absent or JSON
                            // null.
                            for (int x = 0; x < expeditionsCount; x++) {
                                expeditions[x] = jExpedition.getJSONObject(x).getString(TAG_EXPEDITION_NAME);
                                Expedition expedition = new Expedition();
                                expedition.service_name = jExpedition.getJSONObject(x).getString(TAG_EXPEDITION_NAME);
                                expedition.type = jExpedition.getJSONObject(x).getInt(TAG_TYPE);
                                expedition.view_uid = !jExpedition.getJSONObject(x).isNull(TAG_VIEW_UID)? jExpedition.getJSONObject(x).getString(TAG_VIEW_UID) : null;
                                expedition.cost = !jExpedition.getJSONObject(x).isNull(TAG_COST)? jExpedition.getJSONObject(x).getInt(TAG_COST) : 0;
                                // all expeditions are selected when the account has no partner expeditions yet
                                expedition.selected = account.partner_expeditions == null || partners.contains(expedition.view_uid);
                                // An entry with a null view_uid can be selected only when
                                // partner_expeditions is null, since the split list never contains
                                // null.
                                expeditionsList.add(expedition);
                            }

                            // Runs on the finished list before the adapter is attached; it only
                            // ever reveals the COD field, never hides it.
                            checkCod();
                            // The adapter gets the fragment itself together with the very list
                            // that saveAccountOnline later reads the selected flags from.
                            PartnerExpeditionsAdapter adapter = new PartnerExpeditionsAdapter(getContext(), expeditionsList, AccountPartnerSettingFragment.this);
                            viewHolder.expeditionsView.setAdapter(adapter);
                            viewHolder.expeditionsView.setLayoutManager(new LinearLayoutManager(getContext()));

                            // Runs last, once account and the list are both in place, to put the
                            // stored COD cost into the form.
                            loadPartner();
                        }
                        else {
                            // A successful response without an expedition array closes the host
                            // activity with RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }

                    } else {
                        // get error message and show toast
                        String errorMsg = jObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    // exception json
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            /**
             * Passing request params
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, getString(R.string.app_view_uid));
                params.put(TAG_VERSION, "2");
                params.put(TAG_PARTNER_VERSION, "1");

                return params;
            }

        };

        // Adding String request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_EXPEDITION);
    }

    /**
     * method loadPartner
     *
     * fills the form with the partner data of the account
     * */
    private void loadPartner() {
        // The stored cost is shown as text, and that text is what gets sent back on save unless
        // the user edits it.
        viewHolder.codCostText.setText(String.valueOf(account.partner_expedition_cod_cost));
    }

    /**
     *
     * saveAccount
     *
     * call this method when the save option is selected
     * */
    private void saveAccount(MenuItem item) {
        // Disabled at once so repeated taps cannot queue duplicate saves; every failure path below
        // and in saveAccountOnline enables it again, while success closes the activity.
        item.setEnabled(false);
        if (validateAccount()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // Login is checked only here at save time; the earlier loads send whatever token
                // is stored.
                if (prefManager.isLoggedIn()) {
                    saveAccountOnline(item);
                }
                else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            }
            else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        }
        else {
            item.setEnabled(true);
        }
    }

    /**
     *
     * saveAccount
     * method saveAccountOnline
     * @see #saveAccount(MenuItem)
     * */
    private void saveAccountOnline(final MenuItem item) {
        // Posts the token, language, app uid, COD cost text and selected expedition uids; a false
        // error flag means the update succeeded.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_PARTNER_SETTING_UPDATE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER_SETTING, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    // convert response to JSONObject
                    JSONObject jObject = new JSONObject(response);

                    // check for "error" only, no need to convert to Boolean
                    if (!jObject.getBoolean(ConstantsTag.TAG_ERROR)) {

                        // On success the host activity receives RESULT_OK and closes, so the item
                        // is not enabled again here.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        // get error message and show toast
                        String errorMsg = jObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER_SETTING, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // exception json
                    e.printStackTrace();
                    // A response that is not valid JSON, or lacks the expected keys, enables the
                    // item again so the user can retry.
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER_SETTING, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // Network failures enable the item again but show no message.
                item.setEnabled(true);
            }
        }) {

            /**
             * Passing request params
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                // The raw field text is sent as typed, even when the COD layout is hidden.
                params.put(TAG_PARTNER_EXPEDITION_COD_COST, viewHolder.codCostText.getText().toString());

                // comma separated view uids of the selected expeditions, "," when none is selected
                String expedition = "";
                // Worked example: with A and C selected the loop builds ",A,C" and substring(1)
                // sends "A,C"; with nothing selected the string stays empty and "," is sent
                // instead.
                for (Expedition mExpedition : expeditionsList) {
                    if (mExpedition.selected) {
                        expedition += ","+mExpedition.view_uid;
                    }
                }
                // The "," value survives a round trip: loading it back splits into no parts and
                // selects nothing, unlike a null value, which selects every expedition.
                params.put(TAG_PARTNER_EXPEDITIONS, expedition.length() == 0? "," : expedition.substring(1));

                return params;
            }

        };

        // Adding String request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_PARTNER_SETTING);
    }

    /**
     * method checkCod
     *
     * shows the COD cost field when a COD expedition is available
     * */
    private void checkCod() {
        // The field appears only when some entry's view_uid equals "COD" exactly, including case.
        for (int i = 0, size = expeditionsList.size(); i < size; i++) {
            if ("COD".equals(expeditionsList.get(i).view_uid)) {
                viewHolder.codCostLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * method validate
     *
     *
     * @see #saveAccount(MenuItem)
     * */
    private Boolean validateAccount() {
        // Always returns true, so saveAccount moves straight on to the connectivity and login
        // checks.
        final String emptyError = getString(R.string.form_error_empty);
        final String minLengthError = getString(R.string.form_error_min_length);

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load cancelled by onStop starts again when the fragment returns.
        if (strReq != null && strReq.isCanceled() && (account == null || expeditionsList == null)) {
            viewPartner();
        }
    }

    @Override
    public void onStop() {
        // Volley does not deliver callbacks for a cancelled request, so a pending load or save
        // ends silently when the fragment stops.
        if (strReq != null) {
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }
        super.onStop();
    }

    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets a later onCreateView on the same object load again after the fragment is destroyed.
        isFirst = true;
    }

    /*
     * --- <CLASS> ViewHolder ---
     * EXTENDS : Object
     *
     * Class has member variables represent views
     * */
    public static class ViewHolder {

        /**
         * Views used across the fragment: the toolbar title from the activity, and the expedition
         * list and COD cost input and layout from the fragment view.
         */
        public final TextView toolbarText;
        public final RecyclerView expeditionsView;
        public final AppCompatEditText codCostText;
        public final TextInputLayout codCostLayout;

        /**
         *
         * --- <CONSTRUCTOR> Constructor ---
         * To initiate and initialize each view
         * @param view parent view
         * @param activity parent activity
         * */
        public ViewHolder(View view, Activity activity) {
            // Requires the host activity's layout to contain R.id.toolbar_title; the remaining
            // views must come from fragment_account_partner_setting.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            expeditionsView = view.findViewById(R.id.partner_expeditions);
            codCostText = view.findViewById(R.id.partner_expedition_cod_cost);
            codCostLayout = view.findViewById(R.id.partner_expedition_cod_cost_layout);
        }
    }
}
