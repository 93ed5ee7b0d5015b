/*
 * Loads the cities of the province held in the host activity's shared item and shows them as a
 * tappable list. Tapping a city writes its id and label into that item and goes back. onCreateView
 * builds the ViewHolder, then init fetches the item and calls viewCity. viewCity checks
 * connectivity and POSTs the token, language and province id. The response listener fills the
 * parallel id and label lists and wires the adapter and click handler. onStop cancels the pending
 * request, and onStart re-sends it only if it was cancelled before any list arrived.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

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
import com.renberel.kiospasjambi.act.admin.product.MyListActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyListCityFragment extends Fragment {
    /**
     * Log tag and request-queue tag for the city request; the next five constants are JSON and
     * form keys.
     */
    private static final String TAG_VIEW_CITY = "view_city";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_CITY_ID = "city_id";
    private static final String TAG_CITY_NAME = "city_name";
    private static final String TAG_CITY_TYPE = "type";
    private final static String TAG = "MyListCityFragment";
    private final Boolean updated = false;
    /**
     * City ids, index-aligned with citiesName so a list position picks both the id and its label.
     */
    ArrayList<Integer> cities;
    ArrayList<String> citiesName;
    private Item item;
    /**
     * Stays -1 until a row is tapped.
     */
    private int selectedPosition = -1;
    private PrefManager prefManager;
    private StringRequest strReq;
    private ViewHolder viewHolder;

    /**
     * Options menu is enabled, but onCreateOptionsMenu adds no items.
     */
    public MyListCityFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_city_admin, container, false);
        // ViewHolder must exist before init, because init and the response listener both reach
        // views through it.
        view.setTag(viewHolder = new ViewHolder(view, getActivity()));
        init();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    private void init() {
        // item is only filled when the host is a MyListActivity; getParams and the click handler
        // both read it.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }
        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_city));
        viewCity();
    }

    private void viewCity() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            // PrefManager is only created on the online path, before the request is queued, since
            // getParams reads token and language from it.
            prefManager = new PrefManager(getActivity());
            viewCityOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewCityOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VIEW_CITY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CITY, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // This endpoint reports an error flag, so success is its negation:
                            // error=false means the data is usable.
                            boolean success = !jsonObject.getBoolean(ConstantsTag.TAG_ERROR);
                            if (success) {
                                // A missing or JSON-null city key ends the activity with RESULT_OK
                                // instead of showing an empty list.
                                if (!jsonObject.isNull(TAG_CITY)) {
                                    JSONArray jsonArray = jsonObject.getJSONArray(TAG_CITY);
                                    int length = jsonArray.length();
                                    citiesName = new ArrayList<>();
                                    cities = new ArrayList<>();
                                    for (int i = 0; i < length; i++) {
                                        String cityType = jsonArray.getJSONObject(i).getString(TAG_CITY_TYPE);
                                        // A type equal to the district resource string is
                                        // shortened to its abbreviation resource; other types are
                                        // kept as sent.
                                        if (cityType.equals(getString(R.string.rajaongkir_city_type_district))) {
                                            cityType = getString(R.string.rajaongkir_city_type_district_abbr);
                                        }
                                        String cityName = jsonArray.getJSONObject(i).getString(TAG_CITY_NAME);
                                        // Label is type, a space, then name; it is added at the
                                        // same index as the id below.
                                        citiesName.add(cityType + " " + cityName);
                                        cities.add(jsonArray.getJSONObject(i).getInt(TAG_CITY_ID));
                                    }
                                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_my_list_province, citiesName);
                                    viewHolder.listView.setAdapter(arrayAdapter);
                                    viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            selectedPosition = position;
                                            // Picking a different city clears the district, since
                                            // a district belongs to the previous city; re-picking
                                            // the same city keeps it.
                                            if (item.city != cities.get(selectedPosition).intValue()) {
                                                item.district = -1;
                                                item.district_name = "";
                                            }
                                            item.city = cities.get(selectedPosition).intValue();
                                            item.city_name = citiesName.get(selectedPosition);
                                            // Returns to the previous screen, which sees the
                                            // already updated shared item.
                                            getActivity().onBackPressed();
                                        }
                                    });
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }

                            } else {
                                String errorMessage = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CITY, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CITY, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                        Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }) {

            /**
             * Passing request parameters
             **/
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // POST form fields: user token, language, and the province whose cities are
                // wanted.
                map.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                map.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                map.put(TAG_PROVINCE, String.valueOf(item.province));
                return map;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CITY);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-fetch only when onStop cancelled the request and no list was built yet; a list that
        // already loaded is kept.
        if (strReq != null && strReq.isCanceled() && citiesName == null) {
            viewCity();
        }
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering a response to this stopped fragment.
        if (strReq != null)
            strReq.cancel();
        super.onStop();
    }

    /**
     * toolbarText comes from the activity layout, listView from the fragment's own view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listView;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = view.findViewById(R.id.list);
        }
    }
}
