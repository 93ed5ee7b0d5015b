/*
 * Shows the logged-in customer's invoices in two lists, pending invoices and all invoices, loaded
 * from a server endpoint with Volley and filtered by a term typed in the toolbar's search view.
 * onAttach keeps the context, and onCreateView binds the views, builds the PrefManager and starts
 * the first load. Later loads come from a submitted search, a cleared query, or a successful
 * return from the invoice detail request code. Every load goes through the connection and login
 * checks in getAllInvoice before getAllInvoiceOnline sends a GET request, and the response
 * replaces the adapters of both lists. Only the most recent request is kept, and onStop cancels
 * it.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.adapter.account.AccountInvoiceAllAdapter;
import com.renberel.kiospasjambi.adapter.account.AccountInvoicePendingAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Invoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInvoiceFragment extends Fragment {
    
    private static final String TAG = "AccountInvoiceFragment";
    private static final String TAG_INVOICES = "invoices";
    private static final String TAG_PENDING_INVOICES = "pending_invoices";
    private static final String TAG_SEARCH = "search";
    private static final String TAG_GET_ALL_INVOICE = "get_all_invoice";
    /**
     * Set in onAttach and used by init, the chat intent and the pending list's layout manager, so
     * it is null before the fragment is attached.
     */
    private Context mContext;
    
    /**
     * Each load overwrites this field, so onStop can cancel only the request sent last.
     */
    private StringRequest strReq;
    private ViewHolder viewHolder;
    
    /**
     * Sent as the search query parameter on every load; it starts empty, so the first load asks
     * for an empty search value.
     */
    private String searchInvoice = ""; // parameter for search 
    
    private PrefManager prefManager;
    
    /**
     * Replaced on every successful response, never appended to, so the lists always show only the
     * latest result.
     */
    private ArrayList<Invoice> pending_invoices;
    private ArrayList<Invoice> invoices;
    
    /**
     * Looks up the toolbar title in the host activity, not in the fragment layout, because the
     * toolbar belongs to the activity; the other four views come from the inflated fragment
     * layout.
     */
    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final LinearLayout invoicePendingLayout;
        public final RecyclerView invoicePendingList;
        public final RecyclerView invoiceAllList;
        public final LinearLayout invoiceAllLayout;
    
        public ViewHolder(View parent, Activity act) {
            this.toolbarTitle = act.findViewById(R.id.toolbar_title);
            this.invoicePendingLayout = parent.findViewById(R.id.invoice_pending_layout);
            this.invoicePendingList = parent.findViewById(R.id.invoice_pending_list);
            this.invoiceAllList = parent.findViewById(R.id.invoice_all_list);
            this.invoiceAllLayout = parent.findViewById(R.id.invoice_all_layout);
        }
    }
    
    public AccountInvoiceFragment() {
        // Without this call the framework would never invoke onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        this.setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    
        // Reads prefManager, which init creates in onCreateView, so this relies on the menu being
        // built after the view. A hide-message value of 0 picks a menu that has the chat item, and
        // the icon-colour flag picks black or white icons. All four menu resources must contain
        // R.id.search, because it is looked up with no null check.
        if (prefManager.getHideMessage() == 0) {
            if (prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.invoice_chat_black, menu);
            } else {
                inflater.inflate(R.menu.invoice_chat_white, menu);
            }
        } else {
            if (prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.invoice_black, menu);
            } else {
                inflater.inflate(R.menu.invoice_white, menu);
            }
        }
        
        
        // Returning true from both callbacks lets the search action view expand and collapse
        // normally.
        MenuItem.OnActionExpandListener onActionExpandListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        };
        MenuItem menuItem = menu.findItem(R.id.search);
        menuItem.setOnActionExpandListener(onActionExpandListener);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(this.getString(R.string.fragment_invoice_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchInvoice = s;
                getAllInvoice();
                return true;
            }
            
            @Override
            public boolean onQueryTextChange(String newText) {
                // an emptied query reloads the unfiltered list
                if (newText.equals("")) {
                    onQueryTextSubmit("");
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The chat item exists only in the two chat menu variants, so this branch can run only
        // when the hide-message preference is 0. The extras open a conversation addressed to the
        // view id taken from the app's string resources.
        if (item.getItemId() == R.id.chat) {
            Intent intent = new Intent(mContext, MessageConversationActivity.class);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, getString(R.string.app_view_uid));
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account_invoice, container, false);
        viewHolder = new AccountInvoiceFragment.ViewHolder(view, getActivity());
        view.setTag(viewHolder);
    
        // init must run before getAllInvoice, because the login check reads prefManager.
        init();
        getAllInvoice();
    
        return view;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from the invoice detail screen may have changed an invoice, so both
        // lists are fetched again with the current search term.
        if (requestCode == ConstantRequests.REQUEST_INVOICE_DETAIL && resultCode == Activity.RESULT_OK) {
            getAllInvoice();
        }
    }
    
    /**
     * init object
     */
    private void init() {
        prefManager = new PrefManager(mContext);
        viewHolder.toolbarTitle.setText(getString(R.string.fragment_invoice_toolbar));
    }
    
    /**
     * checking internet connection and login before loading all invoices
     */
    private void getAllInvoice() {
        // When offline or logged out, nothing is sent and the current lists stay on screen; only a
        // short toast is shown.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                getAllInvoiceOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * load invoices from URL_CUSTOMER_INVOICE api using Volley
     */
    private void getAllInvoiceOnline() {
        // Uri.encode escapes the term, so "inv 01" becomes search=inv%2001, and an empty term
        // sends search= with no value.
        strReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s", ConstantsUrl.URL_CUSTOMER_INVOICE, TAG_SEARCH, Uri.encode(searchInvoice)), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_GET_ALL_INVOICE, ConstantsTag.TAG_LOG_RESPONSE, response));
                
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A response whose success flag is false, or whose data is null, leaves the
                    // views untouched and shows nothing to the user.
                    if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
    
                            JSONObject jsonObjectData = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
    
    
    
                            // A missing pending_invoices or invoices array throws JSONException,
                            // which is only printed. If the pending array is the one missing,
                            // neither list is refreshed.
                            pending_invoices = Invoice.fromJsonInvoice(jsonObjectData.getJSONArray(TAG_PENDING_INVOICES));
                            // An empty array hides the whole section, heading included, instead of
                            // showing an empty list.
                            if (pending_invoices.size() != 0) {
                                viewHolder.invoicePendingLayout.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.invoicePendingLayout.setVisibility(View.GONE);
                            }
                            // A new adapter and layout manager are attached on every load, so the
                            // lists are rebuilt rather than updated in place. The fragment is
                            // passed to the adapter as well.
                            AccountInvoicePendingAdapter accountInvoicePendingAdapter = new AccountInvoicePendingAdapter(getActivity(), pending_invoices, AccountInvoiceFragment.this);
                            viewHolder.invoicePendingList.setAdapter(accountInvoicePendingAdapter);
                            LinearLayoutManager pendingLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
                            viewHolder.invoicePendingList.setLayoutManager(pendingLayoutManager);
    
                            invoices = Invoice.fromJsonInvoice(jsonObjectData.getJSONArray(TAG_INVOICES));
                            if (invoices.size() != 0) {
                                viewHolder.invoiceAllLayout.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.invoiceAllLayout.setVisibility(View.GONE);
                            }
                            AccountInvoiceAllAdapter accountInvoiceAllAdapter = new AccountInvoiceAllAdapter(getActivity(), invoices, AccountInvoiceFragment.this);
                            viewHolder.invoiceAllList.setAdapter(accountInvoiceAllAdapter);
                            LinearLayoutManager allLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                            viewHolder.invoiceAllList.setLayoutManager(allLayoutManager);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // Failures with no response body, such as timeouts or no network, end here without
                // any message to the user.
                if (response != null && response.data != null) {
                    // Decodes the error body with the platform default charset and, if it is JSON
                    // with a message field, shows that server text in a long toast.
                    String json = new String(response.data);
                    Log.i(TAG, json);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String error_message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
    
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_GET_ALL_INVOICE, ConstantsTag.TAG_LOG_ERROR, error_message));
    
                            Toast.makeText(getContext(), error_message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Each request sends JSON as the accepted type, the stored bearer token and the
                // stored language, all read from preferences when the request is sent.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        
        // Queued under the get_all_invoice tag in the app-wide request queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_GET_ALL_INVOICE);
    }
    
    @Override
    public void onStop() {
        // Cancelling stops the listeners from updating views after the fragment stops; a request
        // never sent leaves the field null.
        if (this.strReq != null) {
            this.strReq.cancel();
        }
        super.onStop();
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }
}
