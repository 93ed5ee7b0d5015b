/*
 * Shows a paged list of partner accounts for an admin, fetched by POST with a bearer token, a page
 * number, a status derived from the parent's status spinner and an optional search query.
 * setParentFragment must be called before the view is created, because init uses the parent's
 * search field and starts the first load only when a parent is set. Each successful response
 * updates the page counters and total from the server, adds the page's accounts to the shared list
 * and rebuilds the adapter. The reload button, the search listeners, the parent's calls to
 * clearData and loadAdminPartnerDetail, and the request builder all share currentPage, query and
 * isLoaded.
 */
package com.renberel.kiospasjambi.fragment.admin;

import static android.app.Activity.RESULT_OK;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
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

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.admin.AdminPartnerDetailAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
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

public class AdminInfoUsersPartnerFragment extends Fragment {
    private static final String TAG = AdminInfoUsersPartnerFragment.class.getSimpleName();
    private ViewHolder viewHolder;
    /**
     * Tag used both for log lines and for the Volley request queue.
     */
    private static final String TAG_LOAD_ADMIN_PARTNER_DETAIL = "load_admin_partner_detail";
    /**
     * Form parameter and JSON keys exchanged with the partner report endpoint.
     */
    private static final String TAG_PAGE = "page";
    private static final String TAG_QUERY = "query";
    private static final String TAG_PARTNER_STATUS = "partner_status";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_CURRENT_PAGE = "current_page";
    private static final String TAG_LAST_PAGE = "last_page";
    /**
     * Holds accounts across pages until clearData, a search or a detail result resets it.
     */
    private ArrayList<Account> accounts;
    /**
     * The page requested next by getParams. A success overwrites it with the server's
     * current_page, and a failure steps it back by one.
     */
    private int currentPage;
    private int lastPage;
    private String query;
    /**
     * The total count text from the server, parsed as an integer in loadAdminPartner; set to "0"
     * on an error response.
     */
    private String countUser;
    private PrefManager prefManager;
    /**
     * The latest request; it is cancelled in onStop and also handed to the list adapter.
     */
    private StringRequest strReq;
    private AdminInfoUsersFragment parentFragment;
    /**
     * Becomes true once any response or error has arrived. The parent reloads on a status change
     * only while this is true.
     */
    public boolean isLoaded = false;
    /**
     * The status spinner position that selects the registration title text.
     */
    public static int ACCOUNT_PARTNER_REGISTER = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_admin_partner_detail, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        init();
        return view;
    }

    private void init(){
        prefManager = new PrefManager(getActivity());
        // Each new view starts from page 1 with an empty list and no completed load.
        currentPage = 1;
        isLoaded = false;
        accounts = new ArrayList<>();

        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a completed load, the click moves to the next page; otherwise it retries
                // the same page. For example, after page 2 loads, a click requests page 3. If page
                // 3 then fails, the error handler steps back to 2, and the next click asks for 3
                // again.
                if (isLoaded) currentPage++;
                isLoaded = false;
                loadAdminPartnerDetail();
            }
        });

        SearchManager searchManager =(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Without a parent there is no search wiring and no initial request.
        if (parentFragment != null){
            SearchView searchUser = parentFragment.getSearchUser();
            searchUser.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchUser.setFocusable(false);
            searchUser.setIconifiedByDefault(false);
            searchUser.clearFocus();

            searchUser.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submitted query restarts from page 1 with an empty list, so its results
                    // are not mixed with the previous listing.
                    clearData();
                    AdminInfoUsersPartnerFragment.this.query = query;
                    loadAdminPartnerDetail();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Typing does not trigger requests. A reload happens only when a non-empty
                    // submitted query is cleared, and it resets to page 1 with query set to "", so
                    // an empty query parameter is still sent.
                    if (AdminInfoUsersPartnerFragment.this.query != null){
                        if (AdminInfoUsersPartnerFragment.this.query.length() > 0 && newText.length() == 0){
                            accounts.clear();
                            currentPage = 1;
                            AdminInfoUsersPartnerFragment.this.query = newText;
                            loadAdminPartnerDetail();
                        }
                    }
                    return false;
                }
            });

            CustomColor.changeBackgroundColor(getContext(), viewHolder.reloadButton);

            loadAdminPartnerDetail();
        }
    }

    /**
     * Resets paging and the list but keeps the current query and leaves the views as they are
     * until the next response.
     */
    public void clearData(){
        currentPage = 1;
        accounts.clear();
    }

    /**
     * Starts a request only when a connection is available and the user is logged in; otherwise it
     * shows a toast and changes no state.
     */
    public void loadAdminPartnerDetail() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()){
                loadAdminPartnerDetailOnline();
            }
            else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadAdminPartnerDetailOnline(){
        // The loading views are switched before the request is queued, so the spinner is visible
        // for its whole duration.
        setLoadingLayout();
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_REPORT,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_PARTNER_DETAIL, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                            if (success){
                                // Marked as loaded before parsing, so a later JSON error still
                                // lets the reload button advance the page.
                                isLoaded = true;

                                if (!jObj.isNull(ConstantsTag.TAG_DATA)){
                                    JSONObject jData = jObj.getJSONObject(ConstantsTag.TAG_DATA);

                                    countUser = jData.getString(TAG_TOTAL);
                                    // The server's values replace the local ones, so
                                    // setReloadButton compares real page numbers. For example,
                                    // current_page 2 with last_page 5 keeps the button visible.
                                    currentPage = jData.getInt(TAG_CURRENT_PAGE);
                                    lastPage = jData.getInt(TAG_LAST_PAGE);

                                    // The shared list is passed to the parser as the target for
                                    // this page's entries, and the adapter is then rebuilt from
                                    // the whole list.
                                    Account.fromJsonAdminPartnerDetail(jData.getJSONArray(ConstantsTag.TAG_DATA), accounts);
                                    loadAdminPartner();
                                    setReloadButton();
                                }
                                else {
                                    // A null data field ends the host activity with RESULT_OK
                                    // instead of showing a list.
                                    getActivity().setResult(RESULT_OK);
                                    getActivity().finish();
                                }
                            }
                            else {
                                // On an unsuccessful response, isLoaded and currentPage are left
                                // as they were, and only the button and loading views are updated.
                                String errorMessage = jObj.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_PARTNER_DETAIL, ConstantsTag.TAG_LOG_ERROR, errorMessage));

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
                // Stepping currentPage back lets the next reload click request the same page
                // again. A failure on page 1 leaves 0, and the click then requests 1.
                isLoaded = true;
                currentPage--;
                setReloadButton();
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);

                    JSONObject jObj = null;
                    try {
                        jObj = new JSONObject(jsonError);
                        String errorMessage = jObj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_PARTNER_DETAIL, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        // The error body is shown as an empty result: the no-partner message
                        // appears, the total is set to zero and the title is rebuilt.
                        viewHolder.noListPartner.setVisibility(View.VISIBLE);
                        countUser = "0";
                        viewHolder.loadingFirst.setVisibility(View.GONE);
                        loadAdminPartner();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Sends the stored bearer token and language preference with every page request.
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();

                // Status position 0 sends status 1 and position 1 sends status 2. Any other
                // position, such as -1 when nothing is selected, sends no status at all.
                int partnerStatus = parentFragment.getStateUser();
                if (partnerStatus == 0){
                    params.put(TAG_PARTNER_STATUS, String.valueOf(1));
                }
                else if (partnerStatus == 1){
                    params.put(TAG_PARTNER_STATUS, String.valueOf(2));
                }

                params.put(TAG_PAGE, String.valueOf(currentPage));

                // Only a null query omits the parameter; after a cleared search, an empty string
                // is sent.
                if (query != null){
                    params.put(TAG_QUERY, query);
                }

                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_ADMIN_PARTNER_DETAIL);
    }

    /**
     * The title is a format string filled with the integer total. For example, a countUser of "12"
     * puts 12 into the registered or accepted text chosen by the status position. countUser must
     * hold a decimal integer before this runs. The adapter and layout manager are recreated on
     * every call.
     */
    public void loadAdminPartner(){
        String countUserText;
        if (parentFragment.getStateUser() == ACCOUNT_PARTNER_REGISTER){
            countUserText = getActivity().getString(R.string.admin_partner_title_register);
        }
        else {
            countUserText = getActivity().getString(R.string.admin_partner_title_accepted);
        }

        if (accounts != null){
            parentFragment.setTitleReport(String.format(Locale.getDefault(), countUserText, Integer.parseInt(countUser)));

            AdminPartnerDetailAdapter adapter = new AdminPartnerDetailAdapter(getActivity(), accounts, prefManager, strReq, this);
            viewHolder.accountList.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            viewHolder.accountList.setLayoutManager(layoutManager);
        }
        else {
            parentFragment.setTitleReport(String.format(Locale.getDefault(), countUserText, Integer.parseInt(countUser)));
        }
    }

    /**
     * When rows are already shown, only the bottom loading indicator appears. With an empty list,
     * the empty message is hidden and the full-screen first-load indicator appears instead.
     */
    private void setLoadingLayout(){
        if (accounts.size() != 0){
            viewHolder.reloadButton.setVisibility(View.GONE);
            viewHolder.loadingLayout.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.reloadButton.setVisibility(View.GONE);
            viewHolder.loadingLayout.setVisibility(View.GONE);
            viewHolder.noListPartner.setVisibility(View.GONE);
            viewHolder.loadingFirst.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ConstantRequests.REQUEST_PARTNER_DETAIL){
            if (resultCode == RESULT_OK){
                accounts = new ArrayList<>();
                currentPage = 1;
                loadAdminPartnerDetail();
            }
        }
    }

    /**
     * Shows the button only when more pages remain and something is listed. For example, current 5
     * of last 5 hides it. Both loading indicators are hidden in every case.
     */
    private void setReloadButton(){
        if (currentPage < lastPage && accounts.size() > 0){
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.reloadButton.setVisibility(View.GONE);
        }
        viewHolder.loadingLayout.setVisibility(View.GONE);
        viewHolder.loadingFirst.setVisibility(View.GONE);
    }

    /**
     * Each field holds a view from this fragment's layout; searching itself is done through the
     * parent's search field.
     */
    public static class ViewHolder{
        public final RecyclerView accountList;
        public final TextView noListPartner;
        public final Button reloadButton;
        public final SearchView searchView;
        public final RelativeLayout loadingLayout;
        public final RelativeLayout loadingFirst;

        public ViewHolder(View v){
            accountList = v.findViewById(R.id.account_list);
            noListPartner = v.findViewById(R.id.no_partner_report);
            reloadButton = v.findViewById(R.id.reload_button);
            searchView = v.findViewById(R.id.search_users);
            loadingLayout = v.findViewById(R.id.loading);
            loadingFirst = v.findViewById(R.id.loading_first);
        }
    }

    @Override
    public void onStop() {
        if (strReq != null){
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Must be called before the view is created, because init reads this field and getParams and
     * loadAdminPartner dereference it.
     */
    public void setParentFragment(AdminInfoUsersFragment parentFragment) {
        this.parentFragment = parentFragment;
    }
}
