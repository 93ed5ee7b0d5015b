/*
 * Shows the logged-in user's balance entries and an account header (app name, total, icon) from
 * one POST request, and enables the top-up and withdraw dialogs once the account is known.
 * onCreateView builds the ViewHolder and sets the toolbar title in init. Then viewBalance checks
 * connectivity and login before viewBalanceOnline sends the token, language and app id. The
 * response listener fills the list and the header separately, each only when its key is present
 * and non-null. The request is kept in strReq so onStop can cancel it, and it is handed to both
 * dialogs together with prefManager and account.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.cta.AccountBalanceAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.Balance;
import com.renberel.kiospasjambi.widget.dialog.BalanceTopupDialog;
import com.renberel.kiospasjambi.widget.dialog.BalanceWithdrawDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class untuk AccountBalanceFragment
 *
 */
public class AccountBalanceFragment extends Fragment {
    private static final String TAG = AccountBalanceFragment.class.getSimpleName();
    /**
     * Used both as the log prefix for this request and as its tag in the shared Volley request
     * queue.
     */
    private static final String TAG_VIEW_ACCOUNT_BALANCE = "view_account_balance";

    /**
     * JSON keys read from the balance response; the two after the first pair are fragment-manager
     * tags for the dialogs, not response keys.
     */
    private static final String TAG_PROFILE = "profile";
    private static final String TAG_BALANCE = "balance";
    private static final String TAG_BALANCE_TOPUP = "balance_topup";
    private static final String TAG_BALANCE_WITHDRAW = "balance_withdraw";

    private ViewHolder viewHolder;
    /**
     * Latest balance request; it is cancelled in onStop and passed to whichever dialog is opened.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Stays null until a response carries a non-null "balance" array; loadBalances treats null the
     * same as empty.
     */
    private ArrayList<Balance> balances;
    /**
     * Set only when the response carries a profile; the button listeners that read it are
     * registered right after, so it is non-null whenever they run.
     */
    private Account account;

    /**
     * Instantiates a new Account balance fragment.
     *
     */
    public static AccountBalanceFragment newInstance() {
        return new AccountBalanceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewHolder must exist before init, which writes the toolbar title, and before
        // viewBalance, whose request hides the list.
        View rootView = inflater.inflate(R.layout.fragment_account_balance, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();
        viewBalance();
        return rootView;
    }

    /**
     * Title choice: an app_type resource of 1 shows the app name; any other value shows the
     * balance title.
     */
    private void init() {
        prefManager = new PrefManager(getActivity());
        if(getResources().getInteger(R.integer.app_type) == 1) {
            viewHolder.toolbarText.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarText.setText(getString(R.string.account_balance_title));
        }
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.balanceTopUpView, 10);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.balanceWithdrawView, 10);
    }

    private void viewBalance() {
        if(FunctionsGlobal.isOnline(getActivity())) {
            // Recreated on every load; getParams reads this field when Volley builds the request
            // body, so it must be set before the request is queued.
            prefManager = new PrefManager(getActivity());
            // When offline or logged out, only a toast appears and no request is sent, so the
            // views keep their inflated state.
            if (prefManager.isLoggedIn()) {
                viewBalanceOnline();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewBalanceOnline() {
        // The list stays hidden until loadBalances runs; if the request fails or the response
        // lacks "balance", it remains invisible.
        viewHolder.listBalance.setVisibility(View.INVISIBLE);
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_BALANCE_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        // A missing or null "balance" key skips the list update entirely, leaving
                        // any earlier balances and adapter in place.
                        if(!jObj.isNull(TAG_BALANCE)) {
                            JSONArray jsonArray = jObj.getJSONArray(TAG_BALANCE);
                            balances = Balance.fromJsonAccountBalance(jsonArray);
                            loadBalances();
                        }
                        // The profile is handled independently of the balances, so a response may
                        // update either one, both, or neither.
                        if(!jObj.isNull(TAG_PROFILE)) {
                            JSONObject jsonObject = jObj.getJSONObject(TAG_PROFILE);
                            account = new Account(jsonObject, 8);
                            loadAccount();
                        }
                    } else {
                        // With error true, the server message is shown as-is and neither the list
                        // nor the header changes.
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, ConstantsTag.TAG_LOG_ERROR, e.getMessage()));
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    // After malformed JSON, the list is redrawn from whatever balances already
                    // holds. On a first load that is null, so the empty view appears instead of a
                    // blank area.
                    loadBalances();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, with no toast, so the list stays invisible.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_BALANCE, ConstantsTag.TAG_LOG_ERROR, error.getMessage() ));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams lazily, so the token and language are those stored when
                // the request is sent.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_BALANCE);
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering the response, so neither listener updates views
        // or shows toasts after the fragment has stopped.
        if(strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    private void loadBalances() {
        // Null and empty lists both fall through to the "no balance" view.
        if(balances != null && balances.size() > 0) {
            viewHolder.listBalance.setVisibility(View.VISIBLE);
            viewHolder.noBalanceView.setVisibility(View.GONE);
            // A new adapter is built on each load instead of updating the old one, so the list
            // always reflects the latest parsed array.
            viewHolder.listBalance.setAdapter(new AccountBalanceAdapter(getActivity(), R.layout.list_account_balance, balances));
            viewHolder.listBalance.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listBalance.setVisibility(View.GONE);
            viewHolder.noBalanceView.setVisibility(View.VISIBLE);
        }
    }

    private void loadAccount() {
        viewHolder.balanceAppView.setText(account.app_name);
        // Groups the total with the device locale's separators. For example, currency "IDR" and
        // total 1500000 give "IDR 1.500.000" under an Indonesian locale and "IDR 1,500,000" under
        // a US locale.
        viewHolder.balanceTotalView.setText(String.format(Locale.getDefault(), "%s %s", account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance_total)));

        String url = ConstantsUrl.URL_APP_ICON + account.app_icon;
        // The icon file name from the profile is appended to the base icon URL and drawn with
        // 15-pixel rounded corners.
        Glide.with(getContext()).load(url).apply(RequestOptions.bitmapTransform(new RoundedCorners(15))).into(viewHolder.balancePhoto);

        // Until a profile has arrived, neither button has a listener, so clicks before then do
        // nothing.
        viewHolder.balanceTopUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BalanceTopupDialog balanceDialog = new BalanceTopupDialog();
                balanceDialog.setAccount(account);
                balanceDialog.setStrReq(strReq);
                balanceDialog.setPrefManager(prefManager);
                balanceDialog.setContext(getContext());
                // The cast requires the hosting context to be an AppCompatActivity; any other host
                // throws ClassCastException here.
                balanceDialog.show(((AppCompatActivity)getContext()).getSupportFragmentManager(), TAG_BALANCE_TOPUP);
                balanceDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
            }
        });

        viewHolder.balanceWithdrawView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BalanceWithdrawDialog balanceDialog = new BalanceWithdrawDialog();
                balanceDialog.setAccount(account);
                balanceDialog.setStrReq(strReq);
                balanceDialog.setPrefManager(prefManager);
                balanceDialog.setContext(getContext());
                balanceDialog.show(((AppCompatActivity)getContext()).getSupportFragmentManager(), TAG_BALANCE_WITHDRAW);
                balanceDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
            }
        });
    }

    /**
     * Looks up views once per inflation and is stored as the root view's tag; the toolbar title
     * comes from the activity layout, so the activity must already contain toolbar_title.
     */
    public static class ViewHolder {

        public final TextView toolbarText;
        public final ListView listBalance;
        public final TextView noBalanceView;
        public final TextView balanceAppView;
        public final TextView balanceTotalView;
        public final Button balanceTopUpView;
        public final Button balanceWithdrawView;
        public final ImageView balancePhoto;

        public ViewHolder(View view, Activity activity) {
            // action bar
            toolbarText = activity.findViewById(R.id.toolbar_title);
            // view
            listBalance = view.findViewById(R.id.balance_list);
            noBalanceView = view.findViewById(R.id.no_balance);
            balanceAppView = view.findViewById(R.id.account_balance_app);
            balanceTotalView = view.findViewById(R.id.account_balance_total);
            balanceTopUpView = view.findViewById(R.id.account_balance_topup);
            balanceWithdrawView = view.findViewById(R.id.account_balance_withdraw);
            balancePhoto = view.findViewById(R.id.account_balance_photo);
        }

    }

}
