/*
 * Shows the accounts the user has referred, fetched with a bearer-authenticated GET into a
 * RecyclerView, and filters them locally as the user types in the search view. The full list is
 * kept in accounts, and each query change builds a new adapter over the matching subset, so no
 * further request is made for searching. The isFirst flag is shared by onCreateView, onStart,
 * onStop and onDestroy so that the list is loaded once per fragment instance. It is reloaded when
 * the fragment was stopped before a response arrived, or after it is destroyed.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.account.AccountReferralListAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountReferralListFragment extends Fragment{

    private static final String TAG = AccountReferralListFragment.class.getSimpleName();
    private static final String TAG_LOAD_LIST_REFERRAL  = "load_list_referral";

    /**
     * true means the list still needs loading. The first of onCreateView or onStart to see it
     * clears it and starts the request; onStop and onDestroy can set it again.
     */
    private Boolean isFirst = true;

    private ViewHolder viewHolder;
    private View rootView;

    private StringRequest strReq;
    private PrefManager prefManager;
    private AccountReferralListAdapter adapter;
    private ArrayList<Account> accounts;
    private String query;

    public AccountReferralListFragment() { }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_referral_list, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // init runs before loading, so the search view is already wired when the data arrives.
        init();

        if(isFirst) {
            isFirst = false;
            loadListReferral();
        } else if (adapter != null) {
            viewHolder.listContent.setAdapter(adapter);
            viewHolder.listContent.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        return rootView;
    }

    private void loadListReferral(){
        //check internet connection
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            loadListReferralOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadListReferralOnline(){
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_LIST_REFERRAL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_REFERRAL, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject object = new JSONObject(response);
                    boolean success = object.getBoolean(ConstantsTag.TAG_SUCCESS);

                    if (success) {
                        if (!object.isNull(ConstantsTag.TAG_DATA)) {
                            // Replaces the cached full list that every later search filters.
                            accounts = Account.fromJsonListReferral(object.getJSONArray(ConstantsTag.TAG_DATA));
                            adapter = new AccountReferralListAdapter(getContext(), accounts, AccountReferralListFragment.this);
                            viewHolder.listContent.setAdapter(adapter);
                            viewHolder.listContent.setLayoutManager(new LinearLayoutManager(getContext()));
                        }
                        // Also fires when data was null and no list was cached before; an existing
                        // list from an earlier load suppresses it.
                        if (accounts == null || accounts.size()==0) {
                            Toast.makeText(getContext(), R.string.data_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_REFERRAL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // Any network failure is reported to the user as "data not found" as well as being
                // logged.
                Toast.makeText(getContext(), R.string.data_not_found, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST_REFERRAL);
    }

    private void loadSearchListReferral() {
        // Starts from the cached list itself, not a copy, so an empty or null query shows every
        // account.
        ArrayList<Account> listSearch = accounts;

        if (query != null && query.length()>0) {
            listSearch = searchUser(listSearch);
        }
        // Before the first load succeeds, typing changes nothing on screen.
        if (accounts!=null) {
            // This local adapter shadows the field, so the field keeps the unfiltered adapter that
            // onCreateView reattaches.
            AccountReferralListAdapter adapter = new AccountReferralListAdapter(getContext(), listSearch, this);
            viewHolder.listContent.setAdapter(adapter);
        }
    }
    /**
     * Keeps accounts whose name or username contains the query, ignoring case. For example, the
     * query "ab" matches a username "xAByz". Null fields are skipped, and a null or empty input
     * gives an empty list.
     */
    private ArrayList<Account> searchUser(ArrayList<Account> listSearch) {
        ArrayList<Account> returnListSearch = new ArrayList<>();
        if (listSearch!= null && listSearch.size()>0) {
            for (Account data:listSearch) {
                if ((data.name!=null && data.name.toLowerCase().contains(query.toLowerCase()))
                        || (data.username!=null && data.username.toLowerCase().contains(query.toLowerCase())) ) {
                    returnListSearch.add(data);
                }
            }
        }
        return  returnListSearch;
    }

    /* Function */
    private void init() {
        // Wires the search view to the activity's searchable configuration and clears its focus so
        // the field is not focused when the screen opens.
        viewHolder.toolbarText.setText(getString(R.string.referral_list_title));

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = viewHolder.searchView;
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting does nothing extra, because filtering already happens on each text
                // change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Stored in a field because loadSearchListReferral and searchUser read the query
                // from there.
                query = s;
                loadSearchListReferral();
                return false;
            }

        });

        CustomColor.changeBackgroundColor(getContext(), viewHolder.searchLayout);
    }

    /* Life Cycle */
    @Override
    public void onStart() {
        // Covers a restart after onStop reset isFirst, since onCreateView does not run again in
        // that case.
        super.onStart();
        if (isFirst) {
            isFirst = false;
            loadListReferral();
        }
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // If the request was still pending when the fragment stopped, the flag is reset so the
            // next onStart loads the list again.
            if (!strReq.hasHadResponseDelivered()) {
                isFirst = true;
            }
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting here makes a reused instance load fresh data on its next view creation.
        isFirst = true;
    }

    /* Inner Class */
    public static class ViewHolder {

        public final TextView toolbarText;
        public final SearchView searchView;
        public final LinearLayout searchLayout;
        public final RecyclerView listContent;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            searchLayout = view.findViewById(R.id.search);
            listContent  = view.findViewById(R.id.list_content);
            searchView = view.findViewById(R.id.search_view);

        }
    }
}
