/*
 * Shows the referral screen: it works out whose referral data to show, fetches the referral note,
 * and lets the user share their link or enter someone else's referral code. If the launching
 * intent carries a username, init runs at once; otherwise a profile POST supplies the username
 * first and then calls init. init fills the toolbar, the username text and the copy and list
 * buttons, then starts a bearer-authenticated GET for the referral note, whose response fills the
 * texts and buttons in loadReferralNote. InputReferralDialog calls back into inputReferral, which
 * posts the code and, on success, fetches the note again and closes the dialog. Every request is
 * stored in the single strReq field, so onStop can cancel only the latest one.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountReferralListActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.widget.dialog.InputReferralDialog;
import com.renberel.kiospasjambi.widget.dialog.ReferralTermAndConditionDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountReferralFragment extends Fragment {

    private static final String TAG = AccountReferralFragment.class.getSimpleName();
    /**
     * The TAG_VIEW_* and TAG_INPUT_REFERRAL values serve both as log prefixes and as request-queue
     * tags; the other constants are JSON keys read from the server responses.
     */
    private static final String
            TAG_VIEW_ACCOUNT_PROFILE = "view_account_profile",
            TAG_VIEW_REFERRAL_NOTE = "view_referral_note",
            TAG_INPUT_REFERRAL = "input_referral",
            TAG_ACCOUNT = "account",
            TAG_MESSAGE = "message",
            TAG_TERM_AND_CONDITION = "term_and_condition",
            TAG_TERM = "term",
            TAG_CONDITION = "condition",
            TAG_REFERRAL_USED = "referral_used",
            TAG_REFERRAL = "referral",
            TAG_REFERRAL_URL = "referral_url",
            TAG_CONDITION_DIALOG = "condition_dialog";

    private ViewHolder viewHolder;

    /**
     * Overwritten by each new request, so only the most recent request can be cancelled in onStop.
     */
    private StringRequest strReq;
    /**
     * Assigned only in viewAccount and viewReferralNote. inputReferral and the request header
     * builders read it, so one of those two methods must have run first.
     */
    private PrefManager prefManager;
    private String userName;
    private String message;
    private String termAndCondition;
    private String term;
    private String condition;
    /**
     * 0 means the user has not yet entered a referral code and the input button is shown; any
     * other value hides it.
     */
    private int referral_used;
    private String referral_url;
    /**
     * Kept in a field so the success response of inputReferralOnline can dismiss the same dialog
     * instance that was opened.
     */
    private InputReferralDialog dialog;

    public AccountReferralFragment() { }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_referral, container, false);
        // The activity is passed because the toolbar title lives in the activity's layout, not in
        // this fragment's view.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // A username from the intent skips the profile request entirely; without one, the profile
        // response supplies it and then calls init.
        userName = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_USERNAME);
        if (userName != null) {
            init();
        } else {
            viewAccount();
        }

        return rootView;
    }

    private void viewAccount() {
        //check internet connection
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewAccountOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAccountOnline() {
        // Sends a form POST with the token, language and app uid, and reads a boolean error flag
        // rather than the success flag used by the other endpoints.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_PROFILE_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject object = new JSONObject(response);
                    boolean error = object.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // When the account is JSON null, the activity is closed with RESULT_OK
                        // instead of showing the screen.
                        if (!object.isNull(TAG_ACCOUNT)) {
                            JSONObject jsonObject = object.getJSONObject(TAG_ACCOUNT);
                            Account account = new Account(jsonObject, 1);

                            // Only the username is taken from the parsed account; init then shows
                            // it and starts the note request.
                            userName = account.username;
                            init();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = object.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A malformed body is only printed, so the screen stays without a username or
                    // note.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the user gets no toast here.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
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
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_PROFILE);
    }


    private void viewReferralNote(){
        //check internet connection
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewReferralNoteOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewReferralNoteOnline() {
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_REFERRAL_NOTE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response can arrive after the fragment is detached, so nothing is touched
                // unless it still has an activity.
                if (getActivity() != null) {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_REFERRAL_NOTE, ConstantsTag.TAG_LOG_RESPONSE, response));
                    try {
                        JSONObject object = new JSONObject(response);
                        boolean success = object.getBoolean(ConstantsTag.TAG_SUCCESS);

                        // The note is applied only when success is true and data is present;
                        // otherwise the views keep their previous content.
                        if (success && !object.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject dataObject = object.getJSONObject(ConstantsTag.TAG_DATA);

                            message = dataObject.getString(TAG_MESSAGE);
                            termAndCondition = dataObject.getString(TAG_TERM_AND_CONDITION);
                            term = dataObject.getString(TAG_TERM);
                            condition = dataObject.getString(TAG_CONDITION);
                            // getInt throws if the key is missing; the catch then skips
                            // loadReferralNote, but the strings assigned above are already
                            // overwritten.
                            referral_used = dataObject.getInt(TAG_REFERRAL_USED);
                            // A missing key and a JSON null both give null, which keeps the
                            // username on screen and the clipboard copy behaviour from init.
                            referral_url = !dataObject.isNull(TAG_REFERRAL_URL) ? dataObject.getString(TAG_REFERRAL_URL) : null;

                            loadReferralNote();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // The error body is only logged here, with no toast.
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                // This endpoint authenticates with a bearer token header rather than the form
                // token used by the profile request.
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_REFERRAL_NOTE);
    }

    /**
     * Html.fromHtml renders the server's HTML markup. The condition text is not shown on screen;
     * it is only passed to the terms dialog.
     */
    private void loadReferralNote(){
        viewHolder.referralMessage.setText(Html.fromHtml(message));
        viewHolder.referralTermAndCondition.setText(Html.fromHtml(termAndCondition));
        viewHolder.referralTerm.setText(Html.fromHtml(term));
        // OR-ing in the underline flag keeps the paint flags already set on the view.
        viewHolder.referralTermAndCondition.setPaintFlags(viewHolder.referralTermAndCondition.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        viewHolder.referralTermAndCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ReferralTermAndConditionDialog dialog = new ReferralTermAndConditionDialog();
                    // Both texts are handed over before show so the dialog has its content when
                    // its view is created.
                    dialog.init(termAndCondition, condition);
                    dialog.show(getActivity().getSupportFragmentManager(), TAG_CONDITION_DIALOG);
                    dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                    dialog.setCancelable(true);
                }
            }
        });

        if(referral_used == 0){
            viewHolder.referralButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.referralButton.setVisibility(View.GONE);
        }
        viewHolder.referralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    dialog = new InputReferralDialog();
                    // Gives the dialog a reference to this fragment so it can call inputReferral
                    // with the entered code.
                    dialog.setFragment(AccountReferralFragment.this);
                    dialog.show(getActivity().getSupportFragmentManager(), "Input");
                    dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                    dialog.setCancelable(true);
                }
            }
        });

        // When a URL is present it replaces the username text. The listener set below replaces the
        // clipboard listener from init, so tapping copy now opens a share chooser for the URL
        // instead.
        if(referral_url != null) {
            viewHolder.referralUsernameText.setText(referral_url);

            if (userName != null) {
                viewHolder.copyButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.copyButton.setVisibility(View.GONE);
            }
            viewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, referral_url);
                    // The chooser always asks which app to use, titled with the list_share_chooser
                    // string.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.list_share_chooser)));
                }
            });
        }
    }

    /**
     * Public entry point called by InputReferralDialog. It requires both a connection and a
     * logged-in user before posting, and shows a toast otherwise.
     */
    public void inputReferral(String inputReferral){
        //check internet connection
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                inputReferralOnline(inputReferral);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the code as the form field "referral", with the same bearer, accept and language
     * headers as the note request.
     */
    private void inputReferralOnline(final String inputReferral) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_INPUT_REFERRAL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_INPUT_REFERRAL, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject object = new JSONObject(response);
                    boolean success = object.getBoolean(ConstantsTag.TAG_SUCCESS);

                    // On success, any data string is shown as a toast. The note is then fetched
                    // again so referral_used updates and the input button hides, and the dialog is
                    // dismissed. When success is false, the dialog stays open with no message.
                    if (success) {
                        if (!object.isNull(ConstantsTag.TAG_DATA)) {
                            String message = object.getString(ConstantsTag.TAG_DATA);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        viewReferralNote();
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // A non-2xx body is parsed for a message that is shown as a long toast; an
                // unparsable or message-less body is only logged.
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    try {
                        JSONObject object = new JSONObject(jsonError);
                        if (!object.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMsg = object.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_INPUT_REFERRAL, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Uses the final parameter captured when the request was built, so getParams
                // always sends the code that was passed to inputReferralOnline.
                params.put(TAG_REFERRAL, inputReferral);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_INPUT_REFERRAL);
    }

    /* Function */
    private void init() {
        // Runs once the username is known, whether from the intent or from the profile response,
        // and ends by requesting the referral note.
        viewHolder.toolbarText.setText(getString(R.string.account_profile_referral));
        // Shown first; loadReferralNote later replaces it with the referral URL when the server
        // returns one.
        viewHolder.referralUsernameText.setText(userName);

        if (userName != null) {
            viewHolder.copyButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.copyButton.setVisibility(View.GONE);
        }
        // Copies whatever the username view shows at tap time, and is replaced by the share
        // listener once a referral URL loads.
        viewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", viewHolder.referralUsernameText.getText().toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), "Username Copied", Toast.LENGTH_SHORT).show();
            }
        });

        CustomColor.changeBackgroundColor(getContext(), viewHolder.referralList);
        CustomColor.changeTextColor(getContext(), viewHolder.referralTermAndCondition);
        CustomColor.changeTextColor(getContext(), viewHolder.copyButton);
        CustomColor.changeTextColor(getContext(), viewHolder.referralButton);

        viewHolder.referralList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), AccountReferralListActivity.class);
                // Opens the referral list screen, tagged with REQUEST_ACCOUNT_REFERRAL_LIST as its
                // request code.
                startActivityForResult(intent, ConstantRequests.REQUEST_ACCOUNT_REFERRAL_LIST);
            }
        });

        // Must come after the copy listener above, because a loaded referral URL overrides that
        // listener.
        viewReferralNote();
    }

    /* Life Cycle */
    @Override
    public void onStop() {
        // Cancelling stops the latest request's listener from firing after the fragment is
        // stopped; earlier requests are not tracked.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /* Inner Class */
    public static class ViewHolder {

        public final TextView
                toolbarText,
                referralUsernameText,
                referralTermAndCondition,
                referralTerm,
                referralMessage,
                copyButton;
        public final Button referralList, referralButton;

        /**
         * The toolbar title is looked up in the activity; every other view is looked up in the
         * fragment's inflated layout.
         */
        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            referralUsernameText = view.findViewById(R.id.referral_username);
            referralList = view.findViewById(R.id.referral_list);
            copyButton = view.findViewById(R.id.referral_copy);
            referralMessage = view.findViewById(R.id.referral_message);
            referralTermAndCondition = view.findViewById(R.id.referral_term_and_condition);
            referralTerm = view.findViewById(R.id.referral_term);
            referralButton = view.findViewById(R.id.referral_button);
        }
    }

}
