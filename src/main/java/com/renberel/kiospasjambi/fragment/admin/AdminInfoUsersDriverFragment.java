/*
 * A fragment that shows an admin a paged, searchable list of driver accounts fetched over Volley,
 * plus a title with the total count. When the view is created, init wires the reload button and
 * the parent fragment's search view, then requests courier icons. Whatever way that icon request
 * ends, it calls loadAdminDriverDetail, which posts the current page, the driver status and any
 * query. Each result is put into the shared accounts list and shown through one adapter. The
 * fields currentPage, lastPage and isLoaded decide which page comes next and whether the "load
 * more" button shows.
 */
package com.renberel.kiospasjambi.fragment.admin;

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

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.admin.AdminDriverDetailAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.CourrierIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.app.Activity.RESULT_OK;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_DATA;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_RESPONSE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_SUCCESS;

public class AdminInfoUsersDriverFragment extends Fragment {
    /**
     * Compared with the parent's user state in loadAdminDriver to pick the register title over the
     * accepted one; it is never assigned in this class, so unless other code sets it, it holds
     * Java's default of 0.
     */
    public static int ACCOUNT_DRIVER_REGISTER;
    private ViewHolder viewHolder;

    private static final String TAG = AdminInfoUsersDriverFragment.class.getSimpleName();

    /**
     * Queue tags for the two requests, also used as prefixes in log lines.
     */
    private static final String TAG_LOAD_ADMIN_DRIVER_DETAIL = "load_admin_driver_detail";
    private static final String TAG_VIEW_APP_DRIVER_ICON = "view_app_driver_icon";
    //Params
    private static final String TAG_DRIVER_STATUS = "driver_status";
    /**
     * The keys total, current_page and last_page are read from the response data object, while
     * page, query and driver_status are sent as POST parameters.
     */
    private static final String TAG_LAST_PAGE = "last_page";
    private static final String TAG_CURRENT_PAGE = "current_page";
    private static final String TAG_PAGE = "page";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_QUERY = "query";

    private PrefManager prefManager;
    /**
     * Holds only the most recently built request, either the icon or the list request; onStop
     * cancels it, and it is also handed to the adapter.
     */
    private StringRequest strReq;

    private AdminInfoUsersFragment parentFragment;
    /**
     * Becomes true when a list response succeeds or a network error arrives. The reload click only
     * moves to the next page when it is true, so after a success=false reply the next click
     * retries the same page.
     */
    public boolean isLoaded = false;

    private String query;
    /**
     * Sent as the page parameter and overwritten from the server's current_page on success.
     */
    private int currentPage;
    private int lastPage;
    /**
     * Kept as the server's string and parsed with Integer.parseInt only when the title is
     * formatted.
     */
    private String countUser;

    /**
     * Rows of every loaded page go into this one list, which is also the adapter's data. clearData
     * empties it in place, so the adapter keeps a valid reference.
     */
    private ArrayList<Account> accounts;
    /**
     * Passed to the adapter only when the adapter is first created.
     */
    private ArrayList<CourrierIcon> courierIcons;

    public AdminInfoUsersDriverFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_admin_driver_detail, container,
                false);
        viewHolder = new ViewHolder(rootView);
        // Stores the holder as the root view's tag so other code can fetch the bound views from
        // the view.
        rootView.setTag(viewHolder);

        // Runs before the view is returned, so listeners and the first load start as soon as the
        // fragment is created.
        init();
        return rootView;
    }

    private void init(){
        prefManager = new PrefManager(getActivity());
        currentPage = 1;
        isLoaded = false;

        accounts = new ArrayList<>();

        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: page 1 loaded (isLoaded true), click moves to page 2 and sends it;
                // clearing isLoaded means a failed reply won't advance the page again on the next
                // click.
                if(isLoaded) currentPage++;
                isLoaded = false;
                loadAdminDriverDetail();
            }
        });

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Search setup and the icon load that chains into the first list load only happen if
        // setParentFragment was called before onCreateView.
        if(parentFragment!=null){
            SearchView searchView = parentFragment.getSearchUser();

            // Binds the parent's search view to the host activity's searchable configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setFocusable(false);
            searchView.setIconifiedByDefault(false);
            searchView.clearFocus();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A new search starts again from page 1 with an empty list before the query is
                    // stored and sent.
                    clearData();
                    AdminInfoUsersDriverFragment.this.query = query;
                    loadAdminDriverDetail();
                    // Returning false leaves SearchView's default submit handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Reloads only when a non-empty query was active and the box is now cleared.
                    // Example: submit "abc", erase it, and query becomes "" and page 1 reloads;
                    // other edits do nothing until submitted.
                    if (AdminInfoUsersDriverFragment.this.query != null ){
                        if(AdminInfoUsersDriverFragment.this.query.length() > 0){
                            if(newText.length() == 0){
                                clearData();
                                AdminInfoUsersDriverFragment.this.query = newText;
                                loadAdminDriverDetail();
                            }
                        }
                    }
                    return false;
                }
            });

            CustomColor.changeBackgroundColor(getContext(),viewHolder.reloadButton);
            // Loads the icons first; the first list page is requested from its response or error
            // callback.
            viewAppDriverIcon();
        }
    }
    public void clearData(){
        // lastPage and isLoaded are left as they were; the next response sets them.
        currentPage = 1;
        accounts.clear();
    }

    //Setup App Driver Icon
    private void viewAppDriverIcon(){
        if(FunctionsGlobal.isOnline(getActivity())){
            viewAppDriverIconOnline();
        }
        else {
            Toast.makeText(getContext(),R.string.no_connection_error,Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAppDriverIconOnline(){
        // Starts from an empty parse so courierIcons is not null even if the request below fails.
        courierIcons = CourrierIcon.fromJsonCourrierIcon(new JSONArray(), getContext());
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_APP_COURRIER_ICON_VIEW_ALL+ getString(R.string.app_view_uid), (String result) -> {
            //Response Success
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, TAG_LOG_RESPONSE, result));
            try {
                JSONObject response = new JSONObject(result);
                boolean status = response.getBoolean(TAG_SUCCESS);
                //Jika Success True
                if (status) {
                    // A success with null data ends the host activity with RESULT_OK instead of
                    // keeping icons.
                    if (!response.isNull(TAG_DATA)) {
                        courierIcons = CourrierIcon.fromJsonCourrierIcon(response.getJSONArray(TAG_DATA), getContext());
                    } else {
                        getActivity().setResult(RESULT_OK);
                        getActivity().finish();
                    }
                } else {
                    //Jika Success False
                    String message = response.getString(TAG_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, TAG_LOG_ERROR, message));
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sits after the try/catch, so the list still loads when the icon JSON cannot be
            // parsed; the error callback does the same.
            loadAdminDriverDetail();
        }, (VolleyError error) -> {
            //Response Error
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null && networkResponse.data != null){
                String body = new String(networkResponse.data);
                Log.i(TAG,body);
            }
            loadAdminDriverDetail();
        }){
            //Header
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Accept", "application/json");
                // The token and language are read from preferences each time Volley builds the
                // headers.
                map.put("Authorization", String.format("Bearer %s",prefManager.getBearerToken()));
                map.put("Accept-Language", prefManager.getLanguage());
                return map;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER_ICON);
    }

    //Setup Account
    public void loadAdminDriverDetail(){
        // When offline or logged out, only a toast appears; no loading layout is shown and page
        // state is unchanged.
        if(FunctionsGlobal.isOnline(getActivity())){
            if(prefManager.isLoggedIn()){
                loadAdminDriverDetailOnline();
            }
            else {
                Toast.makeText(getContext(),R.string.not_login_error,Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getContext(),R.string.no_connection_error,Toast.LENGTH_SHORT).show();
        }
    }

    private void loadAdminDriverDetailOnline(){
        // Loading indicators go up before the request is queued so the reload button cannot be
        // clicked twice.
        setLoadingLayout();
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_DRIVER_REPORT, (String result) -> {
            //Response Success
            Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_DRIVER_DETAIL, TAG_LOG_RESPONSE, result));
            try {
                JSONObject response = new JSONObject(result);
                boolean status = response.getBoolean(TAG_SUCCESS);
                //Jika Success True
                if (status) {

                    // Set before the data check, so even a null-data reply counts as loaded.
                    isLoaded = true;
                    //Check If Data Not Null
                    if(!response.isNull(TAG_DATA)){
                        JSONObject data = response.getJSONObject(TAG_DATA);
                        countUser = data.getString(TAG_TOTAL);
                        currentPage = data.getInt(TAG_CURRENT_PAGE);
                        lastPage = data.getInt(TAG_LAST_PAGE);
                        // Hands the shared list to the parser along with the nested data array of
                        // this page.
                        Account.fromJsonAdminDriverDetail(data.getJSONArray(TAG_DATA), accounts);
                        // The title and adapter are refreshed first, then setReloadButton uses the
                        // new currentPage and lastPage.
                        loadAdminDriver();
                        setReloadButton();
                    }
                    else {
                        getActivity().setResult(RESULT_OK);
                        getActivity().finish();
                    }
                } else {
                    //Jika Success False
                    String message = response.getString(TAG_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_DRIVER_DETAIL, TAG_LOG_ERROR, message));
                    // isLoaded stays false here, so a retry asks for the same page number.
                    setReloadButton();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                setReloadButton();
            }
        }, (VolleyError error) -> {
            //Response Error
            isLoaded = true;
            // Undoes the increment from the reload click. Example: the request for page 3 fails,
            // so currentPage goes back to 2 and the next click asks for 3 again; a failed first
            // page goes to 0, and a click gives 1.
            currentPage--;
            setReloadButton();
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null && networkResponse.data != null){
                String body = new String(networkResponse.data);
                Log.i(TAG,body);
                try{
                    JSONObject response = new JSONObject(body);
                    String message = response.getString(TAG_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ADMIN_DRIVER_DETAIL, TAG_LOG_ERROR, message));
                    // Runs only when the error body parses as JSON with a message; then the empty
                    // label shows and the title count is forced to 0.
                    viewHolder.noListDriver.setVisibility(View.VISIBLE);

                    countUser = "0";
                    viewHolder.loadingFirst.setVisibility(View.GONE);
                    loadAdminDriver();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }){
            //Header
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("Accept", "application/json");
                map.put("Authorization", String.format("Bearer %s",prefManager.getBearerToken()));
                map.put("Accept-Language", prefManager.getLanguage());
                return map;
            }

            //PostParam
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Parent state 0 sends driver_status 1 and state 1 sends 2; any other state sends
                // no driver_status.
                int account = parentFragment.getStateUser();

                if(account==0){
                    params.put(TAG_DRIVER_STATUS,String.valueOf(1));
                }
                else if (account==1){
                    params.put(TAG_DRIVER_STATUS,String.valueOf(2));
                }
                // Read when Volley builds the body, so it uses the page number current at send
                // time.
                params.put(TAG_PAGE, String.valueOf(currentPage));
                // Omitted only while no search has happened; an erased search sends an empty
                // query.
                if(query!=null){
                    params.put(TAG_QUERY,query);
                }
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_ADMIN_DRIVER_DETAIL);
    }

    private void setLoadingLayout(){
        // With rows already shown, only the footer spinner appears; an empty list gets the
        // full-screen spinner and hides the "no drivers" label.
        if(accounts.size()!=0){
            viewHolder.reloadButton.setVisibility(View.GONE);
            viewHolder.loadingLayout.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.reloadButton.setVisibility(View.GONE);
            viewHolder.loadingLayout.setVisibility(View.GONE);
            viewHolder.noListDriver.setVisibility(View.GONE);
            viewHolder.loadingFirst.setVisibility(View.VISIBLE);
        }
    }

    private void setReloadButton(){
        // Example: page 2 of 5 with rows shows the button, and page 5 of 5 hides it; an empty list
        // always hides it.
        if(currentPage<lastPage && accounts.size()>0){
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.reloadButton.setVisibility(View.GONE);
        }
        // Both spinners are hidden whichever branch ran.
        viewHolder.loadingLayout.setVisibility(View.GONE);
        viewHolder.loadingFirst.setVisibility(View.GONE);

    }
    public void loadAdminDriver(){
        String title;
        // Any state other than ACCOUNT_DRIVER_REGISTER gets the accepted-drivers title.
        int type = parentFragment.getStateUser();
        if(type==ACCOUNT_DRIVER_REGISTER){
            title = getActivity().getString(R.string.admin_driver_title_register);
        }
        else {
            title = getActivity().getString(R.string.admin_driver_title_accepted);
        }
        if(this.accounts!=null){
            // The title resource is a format string filled with the parsed total. Example: total
            // "12" becomes 12 in the default locale.
            parentFragment.setTitleReport(String.format(Locale.getDefault(), title, Integer.parseInt(countUser)));
            // The adapter and layout manager are created once; later pages only notify, since the
            // adapter shares the accounts list.
            if(viewHolder.accountList.getAdapter()!=null){
                viewHolder.accountList.getAdapter().notifyDataSetChanged();
            }
            else {
                AdminDriverDetailAdapter adapter = new AdminDriverDetailAdapter(getActivity(),accounts, prefManager,strReq,this,courierIcons);
                viewHolder.accountList.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
                viewHolder.accountList.setLayoutManager(layoutManager);
            }
        }
        else {
            parentFragment.setTitleReport(String.format(Locale.getDefault(), title, Integer.parseInt(countUser)));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the driver detail screen returns OK, the list is rebuilt from page 1 to show its
        // changes.
        if(requestCode==ConstantRequests.REQUEST_DRIVER_DETAIL && resultCode==RESULT_OK){
            clearData();
            loadAdminDriverDetail();
        }
    }

    @Override
    public void onStop() {
        // Cancels the pending request held in strReq so its callbacks do not update views after
        // the fragment stops.
        if(strReq!=null)
            strReq.cancel();
        super.onStop();
    }

    /**
     * Must be set before onCreateView, because init and the request parameters read the parent.
     */
    public void setParentFragment(AdminInfoUsersFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    /**
     * Looks up the layout's views once so callbacks reuse them.
     */
    public static class ViewHolder {
        public final RecyclerView accountList;
        public final Button reloadButton;
        public final TextView noListDriver;
        public final SearchView searchView;
        public final RelativeLayout loadingLayout;
        public final RelativeLayout loadingFirst;

        public ViewHolder(View view) {
            accountList = view.findViewById(R.id.account_list);
            noListDriver = view.findViewById(R.id.no_driver_report);
            reloadButton = view.findViewById(R.id.reload_button);
            searchView = view.findViewById(R.id.search_users);
            loadingLayout = view.findViewById(R.id.loading);
            loadingFirst = view.findViewById(R.id.loading_first);
        }
    }
}
