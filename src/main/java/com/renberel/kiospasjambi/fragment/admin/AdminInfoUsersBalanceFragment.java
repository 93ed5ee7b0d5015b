/*
 * Shows admins a paged, searchable list of user accounts with balances, fetched from the balance
 * report endpoint. It needs a parent AdminInfoUsersFragment passed through setParentFragment
 * before its view is created. init wires the parent's SearchView and starts the first load only
 * when that parent is present. Both the request's status filter and the list title read the
 * parent's current user state. Each load POSTs the status, the page and an optional query with
 * bearer and language headers, then parses pagination data, fills the shared accounts list,
 * refreshes the RecyclerView and shows or hides a load-more button. Submitting a search, or
 * clearing a previous one, restarts from page 1.
 */
package com.renberel.kiospasjambi.fragment.admin;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminInfoUsersBalanceFragment extends Fragment {
    private static final String TAG = AdminInfoUsersBalanceFragment.class.getSimpleName();
    private static final String TAG_PAGE = "page";
    private static final String TAG_QUERY = "query";
    private static final String TAG_BALANCE_STATUS = "balance_status";
    private static final String TAG_LOAD_ADMIN_BALANCE_DETAIL = "load_admin_balance_detail";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_CURRENT_PAGE = "current_page";
    private static final String TAG_LAST_PAGE = "last_page";

    /**
     * Filter codes compared against parentFragment.getStateUser(). They are sent as balance_status
     * and also choose the report title.
     */
    public static int USER_ACTIVE = 0;
    public static int USER_BLOCKED = 1;
    public static int USER_ALL = 2;
    public static int USER_HAVE_BALANCE = 3;

    /**
     * Total user count from the server, kept as text and parsed with Integer.parseInt when the
     * title is formatted.
     */
    private String countUser;
    /**
     * currentPage is the page to request and is overwritten by the server's current_page on
     * success. lastPage comes from the server's last_page. The load-more button shows only while
     * currentPage is below lastPage.
     */
    private int currentPage, lastPage;
    private PrefManager prefManager;
    /**
     * Decides whether the reload button advances the page. It becomes true on a successful
     * response and in the error listener, and stays false when the server reports success false.
     */
    public boolean isLoaded = false;
    private ViewHolder viewHolder;

    private ArrayList<Account> accounts;
    private StringRequest strReq;

    private String query;
    private AdminInfoUsersFragment parentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_admin_balance_detail, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getActivity());
        currentPage = 1;
        isLoaded = false;
        accounts = new ArrayList<>();
        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a successful page 2, a click requests page 3. After a failed page 2, the
                // error listener already lowered currentPage to 1, so the increment requests page
                // 2 again. After a success-false response, isLoaded is still false, so the same
                // page is retried.
                if(isLoaded) currentPage++;
                isLoaded = false;
                loadAdminBalanceDetail();
            }
        });

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Without a parent set before onCreateView, neither search nor the first load is wired.
        if(parentFragment != null) {
            SearchView searchView = parentFragment.getSearchUser();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setFocusable(false);
            searchView.setIconifiedByDefault(false);
            searchView.clearFocus();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    clearData();
                    query = s;
                    loadAdminBalanceDetail();
                    // Returning false leaves the SearchView to perform its default submit action
                    // after the reload has started.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Reloads only when the text goes from a non-empty stored query to empty,
                    // meaning the user cleared the search. query then becomes "", which is
                    // non-null and is still sent as the query parameter.
                    if(query != null && query.length() > 0 && s.length() == 0) {
                        clearData();
                        query = s;
                        loadAdminBalanceDetail();
                    }
                    return false;
                }
            });

            CustomColor.changeBackgroundColor(getContext(), viewHolder.reloadButton);
            loadAdminBalanceDetail();
        }
    }

    /**
     * Empties the list in place rather than replacing it, so the adapter that was built on this
     * list sees the change at the next notifyDataSetChanged.
     */
    public void clearData() {
        currentPage = 1;
        accounts.clear();
    }

    public void loadAdminBalanceDetail() {
        // Offline or logged out, the method only shows a toast; no request is sent and the loading
        // views are left unchanged.
        if(FunctionsGlobal.isOnline(getActivity())) {
            if(prefManager.isLoggedIn()) {
                loadAdminBalanceDetailOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadAdminBalanceDetailOnline() {
        // Picks the loading view before the request: a footer spinner when accounts are already
        // shown, or a full loader when the list is empty.
        setLoadingLayout();

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_BALANCE_REPORT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_BALANCE_DETAIL, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A success flag with a non-null data object updates the counts and pages and
                    // fills accounts. A success flag with null data sets RESULT_OK and closes the
                    // host activity.
                    if(jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        isLoaded = true;
                        if(!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject objectData = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                            countUser = objectData.getString(TAG_TOTAL);
                            currentPage = objectData.getInt(TAG_CURRENT_PAGE);
                            lastPage = objectData.getInt(TAG_LAST_PAGE);
                            Account.fromJsonAdminBalanceDetail(objectData.getJSONArray(ConstantsTag.TAG_DATA), accounts);
                            loadAdminBalance();
                            setReloadButton();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMessage = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_BALANCE_DETAIL, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        setReloadButton();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setReloadButton();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // currentPage is lowered so the reload button's increment retries the same page.
                // For example, a failed request for page 3 leaves currentPage at 2, and the next
                // click asks for page 3 again.
                isLoaded = true;
                currentPage--;
                NetworkResponse networkResponse = error.networkResponse;
                // When the server returns a readable error body with a message, the empty-list
                // text shows and the title is set with a count of 0. Without a body, a connection
                // toast is shown instead.
                if(networkResponse != null && networkResponse.data != null) {
                    String serverError = new String(networkResponse.data);
                    Log.i(TAG, serverError);
                    try {
                        JSONObject jsonObject = new JSONObject(serverError);
                        String errorMessage = jsonObject.getString(ConstantsTag.TAG_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_BALANCE_DETAIL, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                        viewHolder.noListBalance.setVisibility(View.VISIBLE);
                        countUser = "0";
                        viewHolder.loadingFirst.setVisibility(View.GONE);
                        loadAdminBalance();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        setReloadButton();
                    }
                } else {
                    setReloadButton();
                    Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Any state outside the four codes sends no balance_status parameter at all.
                int status = parentFragment.getStateUser();
                if(status == USER_ACTIVE) {
                    params.put(TAG_BALANCE_STATUS, String.valueOf(USER_ACTIVE));
                } else if(status == USER_BLOCKED) {
                    params.put(TAG_BALANCE_STATUS, String.valueOf(USER_BLOCKED));
                } else if(status == USER_ALL) {
                    params.put(TAG_BALANCE_STATUS, String.valueOf(USER_ALL));
                } else if(status == USER_HAVE_BALANCE) {
                    params.put(TAG_BALANCE_STATUS, String.valueOf(USER_HAVE_BALANCE));
                }

                // currentPage is read when Volley builds the request body, so it reflects any
                // change made before the request is sent.
                params.put(TAG_PAGE, String.valueOf(currentPage));
                if(query != null) params.put(TAG_QUERY, query);

                return params;
            }
        };

        // Queued under TAG_LOAD_ADMIN_BALANCE_DETAIL; onStop cancels the most recent request
        // through strReq.
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_ADMIN_BALANCE_DETAIL);
    }

    /**
     * Both branches hide the reload button while a request is in flight. Only the empty-list
     * branch also hides the empty-list text.
     */
    private void setLoadingLayout() {
        if(accounts.size() != 0) {
            viewHolder.reloadButton.setVisibility(View.GONE);
            viewHolder.loadingLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.GONE);
            viewHolder.loadingLayout.setVisibility(View.GONE);
            viewHolder.noListBalance.setVisibility(View.GONE);
            viewHolder.loadingFirst.setVisibility(View.VISIBLE);
        }
    }

    private void setReloadButton() {
        // Example: currentPage 2, lastPage 5 and 20 loaded accounts show the button; at page 5, or
        // with no accounts, it is hidden.
        if(currentPage < lastPage && accounts.size() > 0) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.GONE);
        }
        viewHolder.loadingLayout.setVisibility(View.GONE);
        viewHolder.loadingFirst.setVisibility(View.GONE);
    }

    /**
     * Any state other than active, blocked or all falls back to the have-balance title. The chosen
     * title is a format string that receives countUser as an integer.
     */
    public void loadAdminBalance() {
        String title;
        int status = parentFragment.getStateUser();
        if(status == USER_ACTIVE) {
            title = getActivity().getString(R.string.admin_balance_title_active);
        } else if(status == USER_BLOCKED) {
            title = getActivity().getString(R.string.admin_balance_title_blocked);
        } else if(status == USER_ALL) {
            title = getActivity().getString(R.string.admin_balance_title_all);
        } else {
            title = getActivity().getString(R.string.admin_balance_title_have_balance);
        }

        if(accounts != null) {
            parentFragment.setTitleReport(String.format(Locale.getDefault(), title, Integer.parseInt(countUser)));
            // The adapter is built once with the shared list, prefManager, the request held at
            // that moment and this fragment. Later loads only notify it of changes.
            if(viewHolder.accountList.getAdapter() != null) {
                viewHolder.accountList.getAdapter().notifyDataSetChanged();
            } else {
                AdminBalanceDetailAdapter adminBalanceDetailAdapter = new AdminBalanceDetailAdapter(getActivity(), accounts, prefManager, strReq, this);
                viewHolder.accountList.setAdapter(adminBalanceDetailAdapter);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
                viewHolder.accountList.setLayoutManager(linearLayoutManager);
            }
        } else {
            parentFragment.setTitleReport(String.format(Locale.getDefault(), title, Integer.parseInt(countUser)));
        }
    }

    public static class ViewHolder {
        public final RecyclerView accountList;
        public final TextView noListBalance;
        public final Button reloadButton;
        public final SearchView searchView;
        public final RelativeLayout loadingLayout, loadingFirst;

        public ViewHolder(View rootView) {
            accountList = rootView.findViewById(R.id.account_list);
            noListBalance = rootView.findViewById(R.id.no_balance_report);
            reloadButton = rootView.findViewById(R.id.reload_button);
            searchView = rootView.findViewById(R.id.search_users);
            loadingLayout = rootView.findViewById(R.id.loading);
            loadingFirst = rootView.findViewById(R.id.loading_first);
        }
    }

    @Override
    public void onStop() {
        // Cancelling the pending request means Volley will not deliver its response to these
        // listeners after the fragment has stopped.
        if(strReq != null) strReq.cancel();
        super.onStop();
    }

    /**
     * Must be called before the fragment's view is created, because init and every load read this
     * parent.
     */
    public void setParentFragment(AdminInfoUsersFragment parentFragment) {
        this.parentFragment = parentFragment;
    }
}
