/*
 * Fetches the tracking history of one sell order from the server and shows its expedition,
 * service, waybill and list of track entries. onCreateView reads the order id from the host
 * activity's intent, init creates the PrefManager, and viewOrder checks connectivity and login
 * before viewOrderOnline posts the request. On a good reply the JSON is turned into an Order and
 * loadOrder fills the views. The request is kept in strReq so onStop can cancel it, and isFirst
 * limits the fetch to the first view creation until onDestroy resets it.
 */
package com.renberel.kiospasjambi.fragment.ordersell;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.ordersell.OrderSellTracksAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Order;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSellTrackFragment extends Fragment  {

    private static final String TAG = OrderSellTrackFragment.class.getSimpleName();
    /**
     * Used both as the log prefix and as the request queue tag for this call.
     */
    private static final String TAG_SELL_VIEW_TRACK = "sell_view_track";
    private static final String TAG_ORDER = "order";
    private static final String TAG_UNIQUE_ID = "unique_id";

    /**
     * Null if the intent carries no such extra; it is then put into the params as-is.
     */
    private String unique_id;
    private Order order;

    private View rootView;
    private ViewHolder viewHolder;
    /**
     * Set to false before the fetch, so a view recreated before onDestroy does not send a second
     * request.
     */
    private Boolean isFirst = true;

    private StringRequest strReq;
    private PrefManager prefManager;
    public OrderSellTrackFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_track,container, false);
        viewHolder = new ViewHolder(rootView,getActivity());
        rootView.setTag(viewHolder);
        // Must be read before viewOrder, because getParams reads this field when the request is
        // sent.
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);
        init();
        if(isFirst){
            isFirst = false;
            viewOrder();
        }else if(order != null){
            loadOrder();
        }
        return rootView;
    }

    private void init(){
        // Created here so the PrefManager exists before viewOrder checks login and getParams reads
        // the token and language.
        prefManager = new PrefManager(getContext());
        viewHolder.toolbarText.setText(getString(R.string.order_track_title));

    }

    private void viewOrder(){
        // Each failed check only shows a toast; no request is made and the views keep their layout
        // defaults.
        if(FunctionsGlobal.isOnline(getActivity())){
            if(prefManager.isLoggedIn()){
                viewOrderOnline();
            }else{
                Toast.makeText(getContext(),R.string.not_login_error,Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getContext(),R.string.no_connection_error,Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline(){
        // A POST request, so the map from getParams is sent as the form body.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_SELL_PARTNER_VIEW_TRACK, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG,String.format("[%s][%s] %s",TAG_SELL_VIEW_TRACK, ConstantsTag.TAG_LOG_RESPONSE,response));
                try{
                    JSONObject json = new JSONObject(response);

                    // A missing flag throws JSONException, which is only printed below; the user
                    // then sees nothing.
                    boolean error = json.getBoolean(ConstantsTag.TAG_ERROR);

                    if(!error){
                        // A null or absent order is treated as nothing to show: no error toast,
                        // and the views stay unchanged.
                        if(!json.isNull(TAG_ORDER)){
                            JSONObject jsonOrder = json.getJSONObject(TAG_ORDER);
                            order = new Order(jsonOrder,5);
                            loadOrder();
                        }
                    }else{
                        String message = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG,String.format("[%s][%s] %s",TAG_SELL_VIEW_TRACK, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; no toast is shown.
                Log.e(TAG,String.format("[%s][%s] %s",TAG_SELL_VIEW_TRACK, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String,String> params = new HashMap<>();
                // Authenticates with the stored user token in the body, not in a header.
                params.put(ConstantsTag.TAG_TOKEN,prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL,prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID,unique_id);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq,TAG_SELL_VIEW_TRACK);
    }

    private void loadOrder(){
        viewHolder.expeditionView.setText(order.expedition);
        viewHolder.expeditionTypeView.setText(order.service);
        viewHolder.waybillView.setText(order.waybill);
        // A new adapter is made on every load, so the list always shows only the latest order's
        // tracks.
        viewHolder.trackList.setAdapter(new OrderSellTracksAdapter(getContext(), R.layout.list_order_sell_track,order.Tracks));
    }

    @Override
    public void onStart(){
        super.onStart();
        if(strReq!=null && strReq.isCanceled() && order==null){
            viewOrder();
        }
    }

    @Override
    public void onStop(){
        // strReq is still null if no request was ever sent, for example when offline or not logged
        // in.
        if(strReq!=null){
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Allows the next instance lifecycle to fetch again.
        isFirst = true;
    }

    public static class ViewHolder {

        public final TextView toolbarText;
        public final TextView expeditionView;
        public final TextView expeditionTypeView;
        public final TextView waybillView;
        public final ListView trackList;

        public ViewHolder(View v, Activity a) {
            toolbarText = a.findViewById(R.id.toolbar_title);
            expeditionView = v.findViewById(R.id.expedition_text);
            expeditionTypeView = v.findViewById(R.id.expedition_type_text);
            waybillView = v.findViewById(R.id.waybill_text);
            trackList = v.findViewById(R.id.track_list);
        }
    }
}
