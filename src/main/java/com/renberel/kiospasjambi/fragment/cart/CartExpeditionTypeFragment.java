/*
 * Fetches the shipping services the server offers for the current cart's courier and lets the user
 * pick one of them. On view creation, init() takes the Cart from the hosting CartActivity and sets
 * the toolbar title. If the device is online, it then posts the cart's courier, weight, origin and
 * destination along with the user token and language. The nested expedition_type response is
 * flattened into one Expedition per service, and their display names fill a ListView. Tapping a
 * row writes the choice into the shared Cart and goes back; a null expedition_type instead
 * finishes the activity with RESULT_OK, and onStop cancels any pending request.
 */
package com.renberel.kiospasjambi.fragment.cart;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Cart;
import com.renberel.kiospasjambi.model.Expedition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartExpeditionTypeFragment extends Fragment {

    private static final String TAG = CartExpeditionTypeFragment.class.getSimpleName();

    private static final String TAG_VIEW_EXPEDITION_TYPE = "view_expedition_type";

    private static final String TAG_COURIER          = "courier";
    private static final String TAG_WEIGHT           = "weight";
    private static final String TAG_ORIGIN           = "origin";
    private static final String TAG_DESTINATION      = "destination";
    private static final String TAG_ORIGIN_NAME      = "origin_name";
    private static final String TAG_DESTINATION_NAME = "destination_name";
    private static final String TAG_EXPEDITION_TYPE  = "expedition_type";
    private static final String TAG_EXPEDITION_NAME  = "expedition_name";
    private static final String TAG_COST             = "cost";
    private static final String TAG_COSTS            = "costs";
    private static final String TAG_SERVICE          = "service";
    private static final String TAG_CODE             = "code";
    private static final String TAG_VALUE            = "value";
    private static final String TAG_ETD              = "etd";

    private View       rootView;
    private ViewHolder viewHolder;

    private StringRequest strReq;

    private PrefManager prefManager;

    /**
     * Shared with the hosting CartActivity; the selection is written straight into this object
     * rather than returned as a result.
     */
    private Cart                   cart;
    /**
     * Flattened services across all couriers in the response; index i here matches
     * expeditionTypeNames[i] and list position i.
     */
    private ArrayList<Expedition>  Expeditions;
    private String[]               expeditionTypeNames;
    private Boolean                updated = false;
    /**
     * Stays -1 until a row is tapped.
     */
    private int                    selectedPosition = -1;

    public CartExpeditionTypeFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // viewHolder must exist before init(), because init() writes the toolbar title through it.
        rootView = inflater.inflate(R.layout.fragment_cart_expedition_type, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        return rootView;
    }

    /**
     * Adds no items, so the menu enabled in the constructor gets nothing from this fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    private void init() {
        // cart is assigned only when the host is a CartActivity; both getParams and the
        // list-building code below read it.
        if (getActivity() instanceof CartActivity) {
            cart = ((CartActivity) getActivity()).getCart();
        }
        viewHolder.toolbarText.setText(getString(R.string.cart_select_expedition_type));
        viewExpeditionType();
    }

    private void viewExpeditionType() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            // Created only on the online path and before the request is queued, since getParams
            // reads the token and language from it.
            prefManager = new PrefManager(getActivity());
            viewExpeditionTypeOnline();

        } else {
            // When offline, nothing is requested and the list stays empty.
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewExpeditionTypeOnline() {
        // POST request whose form body comes from the getParams override at the end of this
        // anonymous class.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VIEW_EXPEDITION_TYPE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION_TYPE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        // A null expedition_type means there is nothing to choose, so the host is
                        // finished with RESULT_OK instead of showing a list.
                        if (!jsonObject.isNull(TAG_EXPEDITION_TYPE)) {
                            JSONArray expeditionType    = jsonObject.getJSONArray(TAG_EXPEDITION_TYPE);
                            String    typeCode;
                            Expeditions = new ArrayList<>();
                            int count = expeditionType.length();
                            // Each courier's services become separate rows. For example, code
                            // "jne" with cost entries for services "A" and "B" yields two
                            // Expeditions named "JNE A" and "JNE B".
                            for (int i = 0; i < count; i++) {
                                typeCode = expeditionType.getJSONObject(i).getString(TAG_CODE).toUpperCase();
                                JSONArray costs = expeditionType.getJSONObject(i).getJSONArray(TAG_COSTS);
                                int costCount = costs.length();
                                for (int j = 0; j < costCount; j++) {
                                    Expedition	expedition = new Expedition();
                                    expedition.service      = costs.getJSONObject(j).getString(TAG_SERVICE);
                                    expedition.service_name = typeCode + " " + costs.getJSONObject(j).getString(TAG_SERVICE);
                                    // Only the first cost entry of each service is used
                                    JSONObject costObject = costs.getJSONObject(j).getJSONArray(TAG_COST).getJSONObject(0);
                                    // getInt and getString throw JSONException when a field is
                                    // missing; the catch below turns that into a toast and no list
                                    // is shown.
                                    expedition.cost = costObject.getInt(TAG_VALUE);
                                    expedition.etd  = costObject.getString(TAG_ETD);
                                    Expeditions.add(expedition);
                                }
                            }

                            // Names are built in the same order as Expeditions, so a clicked
                            // position maps straight back to its Expedition.
                            count = Expeditions.size();
                            expeditionTypeNames = new String[count];
                            for (int i = 0; i < count; i++) {
                                expeditionTypeNames[i] = Expeditions.get(i).getTypeName(getContext(), cart.currency);
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                                    R.layout.list_cart_expedition,
                                    expeditionTypeNames
                            );
                            viewHolder.listView.setAdapter(adapter);
                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // position indexes Expeditions because the adapter was built
                                    // from the parallel name array.
                                    selectedPosition = position;
                                    // Both the whole Expedition and its bare service code are
                                    // stored on the cart.
                                    cart.expeditionType = Expeditions.get(selectedPosition);
                                    cart.expedition_type = Expeditions.get(selectedPosition).service;
                                    // Leaves this screen; the chosen service travels back only
                                    // through the shared cart object.
                                    getActivity().onBackPressed();
                                }
                            });

                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // The server's own message is logged and shown to the user.
                        String errorMsg = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION_TYPE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A malformed response shows the parser's message as a toast.
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure is reported to the user as a generic connection error.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION_TYPE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Token and language go with every request; the remaining fields come from the
                // cart.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_COURIER,          cart.expedition);
                params.put(TAG_WEIGHT,           String.valueOf(cart.weight));
                params.put(TAG_ORIGIN,           String.valueOf(cart.origin));
                params.put(TAG_ORIGIN_NAME,      cart.origin_name);
                // The destination sent is the cart's district, along with its name.
                params.put(TAG_DESTINATION,      String.valueOf(cart.district));
                params.put(TAG_DESTINATION_NAME, cart.district_name);
                return params;
            }
        };
        // Queued under a tag on the app-wide request queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_EXPEDITION_TYPE);
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering the response, so the listeners never touch the
        // view after the fragment stops.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * The toolbar title is looked up in the activity's layout, not the fragment's, so the activity
     * must already be inflated when onCreateView runs.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listView;

        public ViewHolder(View rootView, Activity activity) {
            this.toolbarText = activity.findViewById(R.id.toolbar_title);
            this.listView    = rootView.findViewById(R.id.list);
        }
    }
}
