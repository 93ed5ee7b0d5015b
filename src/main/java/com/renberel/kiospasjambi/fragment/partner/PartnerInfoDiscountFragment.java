/*
 * Shows the logged-in partner's discounts in a non-scrolling list, with a floating button that
 * opens the create-discount screen. onCreateView builds the view holder, wires the button, then
 * checks connectivity and login before sending an authenticated GET. A successful response
 * replaces the discounts list, and loadAppDiscount rebuilds the adapter and switches between the
 * list and an empty-state text. The same request object is cancelled in onStop and resent in
 * onStart only if it was cancelled before any list arrived. A RESULT_OK return from the create or
 * update screen reloads the list, and deleteAppDiscount drops one entry by position and redraws.
 */
package com.renberel.kiospasjambi.fragment.partner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.discount.DiscountCreateActivity;
import com.renberel.kiospasjambi.adapter.discount.DiscountAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Discount;
import com.renberel.kiospasjambi.widget.NonScrollLV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerInfoDiscountFragment extends Fragment {

    private static final String TAG = PartnerInfoDiscountFragment.class.getSimpleName();
    /**
     * Used both as the log prefix and as the request-queue tag this fragment's request is added
     * under.
     */
    private static final String TAG_VIEW_PARTNER_INFO_DISCOUNT = "view_my_app_discount";

    private PrefManager prefManager;

    private ArrayList<Discount> discounts;
    private ViewHolder viewHolder;
    /**
     * Kept so onStop can cancel it and onStart can see whether it was cancelled; it is also handed
     * to each new adapter.
     */
    private StringRequest strReq;

    public static PartnerInfoDiscountFragment newInstance() {
        return new PartnerInfoDiscountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_partner_info_discount, container, false);
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);
        init();
        // The fetch starts on every onCreateView, so a recreated view loads the list again.
        viewAppDiscount();

        return view;
    }

    public PartnerInfoDiscountFragment() {
        setHasOptionsMenu(true);
    }

    private void init() {
        prefManager = new PrefManager(getActivity());

        viewHolder.addFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent createDiscountIntent = new Intent(getContext(), DiscountCreateActivity.class);
                // The outcome arrives in onActivityResult, which reloads only on RESULT_OK.
                startActivityForResult(createDiscountIntent, ConstantRequests.REQUEST_MY_DISCOUNT_CREATE);
            }
        });

        CustomColor.changeBackgroundTintColor(getContext(), viewHolder.addFab);
        // When this preference is true the black plus drawable replaces the button's layout icon.
        if (prefManager.getLayoutColorIcon() == true) {
            viewHolder.addFab.setImageResource(R.drawable.plus_black);
        }
    }

    private void viewAppDiscount(){
        if (FunctionsGlobal.isOnline(getActivity()) == true) {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewAppDiscountOnline();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Offline or logged out, no request is sent and the list views keep whatever they
            // showed before.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAppDiscountOnline() {
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_APP_PARTNER_DISCOUNT,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_INFO_DISCOUNT, ConstantsTag.TAG_LOG_RESPONSE, response));

                    try {
                        JSONObject jObj = new JSONObject(response);
                        boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
                        if (success) {
                            // A success with null or empty data leaves this empty list, so
                            // loadAppDiscount shows the empty-state text instead of keeping old
                            // entries.
                            discounts = new ArrayList<>();
                            if (jObj.isNull(ConstantsTag.TAG_DATA) == false) {
                                if (jObj.getJSONArray(ConstantsTag.TAG_DATA).length() > 0) {
                                    discounts = Discount.fromJsonPartnerInfoDiscount(jObj.getJSONArray(ConstantsTag.TAG_DATA));
                                }
                            }
                            loadAppDiscount();
                        } else {
                            // On success false the server's message is shown and the current list
                            // is left untouched.
                            String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_INFO_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_INFO_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                    Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                    // The error can arrive after onDestroyView has nulled the holder, so views are
                    // only touched while it exists; an earlier list is kept, otherwise an empty
                    // one makes the empty-state text show.
                    if (viewHolder != null) {
                        if (discounts == null) {
                            discounts = new ArrayList<>();
                        }
                        loadAppDiscount();
                    }
                }
            }){
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    // Headers are built when Volley sends the request, so they carry the token and
                    // language stored at that moment.
                    headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                    headers.put("Accept-Language", prefManager.getLanguage());
                    return headers;
                }
            };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PARTNER_INFO_DISCOUNT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the create and the update request codes trigger a fresh fetch when the screen
        // returns RESULT_OK.
        if ((requestCode == ConstantRequests.REQUEST_MY_DISCOUNT_CREATE ||
                requestCode == ConstantRequests.REQUEST_MY_DISCOUNT_UPDATE)
                && resultCode == Activity.RESULT_OK) {
            viewAppDiscount();
        }
    }

    private void loadAppDiscount() {
        // A new adapter is built on every redraw; it gets this fragment, the request and the
        // preferences along with the list.
        DiscountAdapter partnerInfoDiscountAdapter = new DiscountAdapter(
                getContext(), R.layout.list_partner_info_discount, discounts,
                this, strReq, prefManager);
        viewHolder.discountList.setAdapter(partnerInfoDiscountAdapter);

        // discounts must be non-null here; every caller assigns it before calling.
        if (discounts.size() > 0) {
            viewHolder.discountList.setVisibility(View.VISIBLE);
            viewHolder.noVoucherList.setVisibility(View.GONE);
        } else {
            viewHolder.discountList.setVisibility(View.GONE);
            viewHolder.noVoucherList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * position must be a valid index into the current list; only the local list changes, and
     * removing the last entry switches to the empty-state text.
     */
    public void deleteAppDiscount(int position) {
        discounts.remove(position);
        loadAppDiscount();
    }

    @Override
    public void onDestroyView() {
        // Nulling the holder lets the late error callback skip view work once the view is gone.
        viewHolder = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resends only when the earlier request was cancelled before a list was stored; once
        // discounts is set, even to an empty list, a restart does not refetch.
        if (strReq != null && strReq.isCanceled() && discounts == null) {
            viewAppDiscount();
        }
    }

    @Override
    public void onStop() {
        if (strReq != null){
            // A cancelled Volley request does not deliver its response, so no callback touches the
            // views after stop.
            strReq.cancel();
        }
        super.onStop();
    }

    public static class ViewHolder {

        public final TextView toolbarText;
        public final FloatingActionButton addFab;
        public final NonScrollLV discountList;
        public final TextView noVoucherList;

        public ViewHolder (View rootView, Activity activity) {
            // The toolbar title lives in the host activity's layout, not in this fragment's view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            addFab = rootView.findViewById(R.id.add_discount_fab);
            discountList = rootView.findViewById(R.id.discount_list);
            noVoucherList = rootView.findViewById(R.id.no_voucher_list);
        }
    }
}
