/*
 * Shows the shipping options offered for the cart and writes the chosen one into the Cart held by
 * the host CartActivity. When the view is created, the fragment reads the cart and posts a
 * request. The JSON reply fills two parallel collections that back the list. Tapping a
 * courier-type option opens ItemViewActivity for a result, and the extras it returns become a
 * Courrier and a cost on the cart before the screen goes back. Other option types update the cart
 * and go back at once, and onStop cancels any pending request.
 */
package com.renberel.kiospasjambi.fragment.cart;

import android.app.Activity;
import android.content.Intent;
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
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Cart;
import com.renberel.kiospasjambi.model.Courrier;
import com.renberel.kiospasjambi.model.Expedition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartExpeditionFragment extends Fragment {
    private static final String TAG = "CartExpeditionFragment";

    private PrefManager prefManager;
    private ViewHolder viewHolder;
	private Cart cart;
    private View rootView;
    private StringRequest strReq;

    /**
     * Parallel to expeditionsList: index i in both refers to the same server entry, and both are
     * rebuilt together on each successful response.
     */
    private String[] expeditions;
    private ArrayList<Expedition> expeditionsList;

    /**
     * Opts in to options-menu callbacks, but onCreateOptionsMenu below adds nothing and does not
     * call super.
     */
    public CartExpeditionFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * The title view is looked up on the host activity and the list on this fragment's own layout,
     * so the activity's layout must already be set when this runs.
     */
    public static class ViewHolder {
        public final ListView listView;
        public final TextView toolbarText;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = rootView.findViewById(R.id.list);
        }
    }

    /**
     * Keys shared by the JSON reply, the POST parameters and the extras returned by the courier
     * picker; they must match those sources exactly.
     */
    private static final String TAG_EXPEDITION = "expedition";
    private static final String TAG_EXPEDITION_NAME = "expedition_name";
    private static final String TAG_VIEW_EXPEDITION = "view_expedition";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_VERSION = "version";
    private static final String TAG_TYPE = "type";
    private static final String TAG_COST = "cost";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_CUSTOMER_LAT = "customer_lat";
    private static final String TAG_CUSTOMER_LNG = "customer_lng";
    private static final String TAG_COURRIER_TYPE = "courrier_type";
    private static final String TAG_SERVICES = "services";
    private static final String TAG_MOCK_LOCATION = "mock_location";
    private static final String TAG_FORM_DATA = "form_data";
    private static final String TAG_ADDITIONAL_FEE = "additional_fee";
    private static final String TAG_SCHEDULE_FLAG = "schedule_flag";
    private static final String TAG_DATE = "date";
    private static final String TAG_HOUR = "hour";
    private static final String TAG_MINUTE = "minute";
    private static final String TAG_TIMEZONE = "timezone";
    private static final String TAG_NOTE = "note";
    private static final String TAG_PRICE = "price";

    private Boolean updated = false;
    /**
     * Stays -1 until an item is clicked, then holds the clicked index into both parallel
     * collections.
     */
    private int selectedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_cart_expedition,
                container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        // Stores the holder on the root view so the same lookups can be reached from the view
        // later.
        rootView.setTag(viewHolder);

        // initialize content
        init();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the courier picker's result is handled. If it is cancelled, the cart keeps what the
        // click handler set: the courier Expedition and service name without courier details.
        if (requestCode == ConstantRequests.REQUEST_CART_GET_COURRIER) {
            if (resultCode == Activity.RESULT_OK) {
                // Absent string extras come back null, while absent int extras fall back to -1 for
                // courier type and 0 for mock location and additional fee.
                Courrier courrier = new Courrier();

                courrier.originLat = data.getStringExtra(TAG_ORIGIN_LAT);
                courrier.originLng = data.getStringExtra(TAG_ORIGIN_LNG);
                courrier.originAddress = data.getStringExtra(TAG_ORIGIN_ADDRESS);
                courrier.destinationLat = data.getStringExtra(TAG_DESTINATION_LAT);
                courrier.destinationLng = data.getStringExtra(TAG_DESTINATION_LNG);
                courrier.destinationAddress = data.getStringExtra(TAG_DESTINATION_ADDRESS);
                courrier.customerLat = data.getStringExtra(TAG_CUSTOMER_LAT);
                courrier.customerLng = data.getStringExtra(TAG_CUSTOMER_LNG);
                courrier.courrier_type = data.getIntExtra(TAG_COURRIER_TYPE, -1);
                courrier.services = data.getStringExtra(TAG_SERVICES);
                courrier.mockLocation = data.getIntExtra(TAG_MOCK_LOCATION, 0);
                courrier.formData = data.getStringExtra(TAG_FORM_DATA);
                courrier.additional_fee = data.getIntExtra(TAG_ADDITIONAL_FEE, 0);
                courrier.scheduleFlag = data.getStringExtra(TAG_SCHEDULE_FLAG);
                courrier.date = data.getStringExtra(TAG_DATE);
                courrier.hour = data.getStringExtra(TAG_HOUR);
                courrier.minute =  data.getStringExtra(TAG_MINUTE);
                courrier.timezone = data.getStringExtra(TAG_TIMEZONE);

                /** other data */
                long courrierPrice = data.getLongExtra(TAG_PRICE, 0);
                String courrierNote = data.getStringExtra(TAG_NOTE);

                // The long price is narrowed to int, so values above Integer.MAX_VALUE wrap;
                // 3,000,000,000 becomes -1,294,967,296. expeditionType is the same object stored
                // in expeditionsList, so that list entry's cost changes too.
                cart.expeditionType.cost = (int)courrierPrice;
                cart.note = courrierNote;
                cart.expeditionType.courrier = courrier;
                // The cart is changed in place, so going back is enough for the previous screen to
                // see the choice.
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * The cart is fetched only when the host is a CartActivity; under any other host the field
     * stays null.
     */
    private void init() {
        if (getActivity() instanceof CartActivity) {
            cart = ((CartActivity)getActivity()).getCart();
        }

        viewHolder.toolbarText.setText(getString(R.string.cart_select_expedition));

        viewExpedition();
    }

    /**
     * When offline, only a toast is shown and the list stays empty. prefManager is created only on
     * the online path, before getParams needs it.
     */
    private void viewExpedition() {
        // check internet connection
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewExpeditionOnline();

        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method to view list content in view UI
     */
    private void viewExpeditionOnline() {
        // Volley posts the form parameters from getParams and delivers both callbacks on the main
        // thread.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_VIEW_EXPEDITION_COURRIER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing error flag throws JSONException, which the catch below turns into
                    // a toast.
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {

                        // isNull is true for both a missing key and JSON null. Either case
                        // finishes the host with RESULT_OK without showing a list.
                        if (!jObj.isNull(TAG_EXPEDITION)) {
                            JSONArray expeditionObj = jObj.getJSONArray(TAG_EXPEDITION);
                            int len = expeditionObj.length();
                            // A required field (name or type) that is missing aborts the whole
                            // parse into the catch block before any adapter is set. A missing
                            // view_uid becomes null and a missing cost becomes 0.
                            expeditions = new String[len];
                            expeditionsList = new ArrayList<>();

                            for (int i = 0; i < len; i++) {
                                expeditions[i] = expeditionObj.getJSONObject(i).getString(TAG_EXPEDITION_NAME);

                                Expedition model = new Expedition();
                                model.service_name = expeditionObj.getJSONObject(i).getString(TAG_EXPEDITION_NAME);
                                model.type = expeditionObj.getJSONObject(i).getInt(TAG_TYPE);
                                model.view_uid = !expeditionObj.getJSONObject(i).isNull(TAG_VIEW_UID) ? expeditionObj.getJSONObject(i).getString(TAG_VIEW_UID) : null;
                                model.cost = !expeditionObj.getJSONObject(i).isNull(TAG_COST) ? expeditionObj.getJSONObject(i).getInt(TAG_COST) : 0;
                                expeditionsList.add(model);
                            }

                            // The adapter shows only the names; click positions map straight into
                            // expeditionsList because both collections share indexes.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.list_cart_expedition, expeditions);
                            viewHolder.listView.setAdapter(adapter);
                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Both expedition-type fields are cleared first so a previous
                                    // choice never survives a new pick; the branches below set
                                    // only what their type needs.
                                    selectedPosition = i;
                                    cart.expedition = expeditions[selectedPosition];
                                    cart.expeditionType = null;
                                    cart.expedition_type = null;
                                    Expedition modelData = expeditionsList.get(selectedPosition);

                                    // For a courier, the model and its name are stored, then the
                                    // picker opens with the model's view uid, courier flag 1 and,
                                    // when present, the cart's parent uid. Its reply arrives in
                                    // onActivityResult.
                                    if (modelData.type == Expedition.TYPE_COURRIER) {
                                        cart.expeditionType = modelData;
                                        cart.expeditionType.service = expeditions[selectedPosition];
                                        cart.expedition_type = expeditions[selectedPosition];

                                        Intent intent = new Intent(getContext(), ItemViewActivity.class);
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, modelData.view_uid);
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_COURRIER_FLAG, 1);
                                        if (cart.parent_view_uid != null) {
                                            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID, cart.parent_view_uid);
                                        }

                                        startActivityForResult(intent, ConstantRequests.REQUEST_CART_GET_COURRIER);

                                    } else if (modelData.type == Expedition.TYPE_COD) {
                                        // For cash on delivery, the list's own model is stored on
                                        // the cart and the screen returns at once.
                                        cart.expeditionType = modelData;

                                        getActivity().onBackPressed();
                                    } else {
                                        // Any other type gets a fresh empty Expedition rather than
                                        // the list model, so its cost and service stay at their
                                        // defaults.
                                        cart.expeditionType = new Expedition();

                                        getActivity().onBackPressed();
                                    }
                                }
                            });
                            // With exactly one option, the listener is called for position 0 with
                            // a null view, which works because the listener reads only the
                            // position. A lone courier option therefore opens the picker straight
                            // away.
                            if (len == 1) {
                                // directly select first position if only one position available
                                viewHolder.listView.getOnItemClickListener().onItemClick(viewHolder.listView, null, 0, 0);
                            }
                        } else {
                            // No expedition list in a successful reply ends the whole activity
                            // with RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }

                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        // The server's own error text is logged and shown to the user unchanged.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every network or HTTP failure is reported with the same no-connection message,
                // whatever the actual cause.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_EXPEDITION, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            // Sends the token and language from preferences, the app uid from resources, the
            // partner uid only when the cart has one, and version "2".
            @Override
            protected Map<String, String> getParams() {
                // Posting params to expedition url
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                // app view_uid
                params.put(TAG_APP_VIEW_UID, getString(R.string.app_view_uid));
                if (cart.partner_view_uid != null) {
                    params.put(TAG_PARTNER_VIEW_UID, cart.partner_view_uid);
                }
                params.put(TAG_VERSION, "2");

                return params;
            }

        };

        // The queue tag groups this request under the view-expedition name.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_EXPEDITION);
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering a late response to a fragment that is no longer
        // visible.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }
}
