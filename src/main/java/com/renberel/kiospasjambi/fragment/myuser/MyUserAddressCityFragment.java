/*
 * Shows a list of cities for the address's province and writes the tapped city into the address
 * taken from the host activity. When the view is created, init() picks up that address, sets the
 * toolbar title and, if the device is online, posts the province to the city endpoint. The
 * response fills two index-aligned lists of labels and ids, which back the ListView. A tap stores
 * the city, clears any district chosen earlier and goes back. A missing city array finishes the
 * host activity instead.
 */
package com.renberel.kiospasjambi.fragment.myuser;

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
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.account.AccountSettingActivity;
import com.renberel.kiospasjambi.act.user.AddressUpdateActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Address;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUserAddressCityFragment extends Fragment {
    private static final String TAG = MyUserAddressCityFragment.class.getSimpleName();

    private static final String TAG_VIEW_CITY = "view_city";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_CITY_ID = "city_id";
    private static final String TAG_CITY_TYPE = "type";
    private static final String TAG_CITY_NAME = "city_name";

    private PrefManager prefManager;

    private ViewHolder viewHolder;

    private StringRequest strReq;

    /**
     * Parallel lists: citiesName.get(i) is the label shown in row i and cities.get(i) is that
     * city's id, so a row position picks both.
     */
    ArrayList<String> citiesName;
    ArrayList<Integer> cities;
    /**
     * Stays -1 until a row is tapped; the click handler sets it before reading either list.
     */
    private int selectedPosition = -1;
    /**
     * Obtained in init() and read by getParams() for the province, then written by the click
     * handler.
     */
    private Address address;

    /**
     * Options menus are enabled, but onCreateOptionsMenu below adds no items.
     */
    public MyUserAddressCityFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_city, container, false);
        // The activity is passed so the holder can find the toolbar title, which lives in the host
        // layout rather than in this fragment's view.
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        // Runs on every onCreateView, so the city list is requested again each time the view is
        // recreated.
        init();

        return view;
    }

    private void init() {
        // Only these three host types supply an address; under any other host, address keeps
        // whatever value it already had.
        if (getActivity() instanceof AddressUpdateActivity)
            address = ((AddressUpdateActivity)getActivity()).getAddress();
        else if (getActivity() instanceof AccountSettingActivity)
            address = ((AccountSettingActivity)getActivity()).getAddress();
        else if (getActivity() instanceof CustomFragmentActivity)
            address = ((CustomFragmentActivity)getActivity()).getAddress();

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_city));
        viewCity();
    }

    private void viewCity() {
        // prefManager is only created on the online path, before the request that reads it in
        // getParams() is queued.
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewCityOnline();
        } else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void viewCityOnline() {
        // POST request whose form body comes from getParams(); the callbacks run after the server
        // answers.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_VIEW_CITY,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CITY, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                            if (!error) {
                                // A present city array fills the list; a null or absent one falls
                                // to the else branch, which ends the host activity.
                                if (!jObj.isNull(TAG_CITY)) {
                                    JSONArray cities = jObj.getJSONArray(TAG_CITY);
                                    int length = cities.length();
                                    // Both lists are replaced, not appended to, so a repeated
                                    // response never duplicates rows.
                                    citiesName = new ArrayList<>();
                                    MyUserAddressCityFragment.this.cities = new ArrayList<>();
                                    for (int i = 0; i < length; i++) {
                                        String type = cities.getJSONObject(i).getString(TAG_CITY_TYPE);
                                        // Only a type equal to the district type string is swapped
                                        // for its abbreviation; every other type is shown
                                        // unchanged.
                                        if (type.equals(getString(R.string.rajaongkir_city_type_district)))
                                            type = getString(R.string.rajaongkir_city_type_district_abbr);
                                        String c_name = cities.getJSONObject(i).getString(TAG_CITY_NAME);
                                        // The label is the type, a space, then the name, for
                                        // example type "T" and name "N" give "T N".
                                        citiesName.add(type + " " + c_name);
                                        MyUserAddressCityFragment.this.cities.add(cities.getJSONObject(i).getInt(TAG_CITY_ID));
                                    }

                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                                            R.layout.limlip, citiesName);
                                    viewHolder.listView.setAdapter(adapter);
                                    viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            selectedPosition = position;

                                            // A new city invalidates the previously chosen district
                                            if (address.city != MyUserAddressCityFragment.this.cities.get(selectedPosition)) {
                                                address.city = MyUserAddressCityFragment.this.cities.get(selectedPosition);
                                                address.city_name = citiesName.get(selectedPosition);
                                                // A district of -1 with an empty name means no
                                                // district is chosen, so a district belonging to the
                                                // old city is not kept.
                                                address.district = -1;
                                                address.district_name = "";
                                            }

                                            // Returns to the previous screen in the host, which
                                            // then reads the updated address.
                                            getActivity().onBackPressed();
                                        }
                                    });
                                } else {
                                    // The host may already be gone when the response arrives, so
                                    // it is only finished if still attached.
                                    if (getActivity() != null) {
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    }
                                }
                            } else {
                                // Get the error message
                                String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                // A server-reported error is logged and shown, and the list is
                                // left as it was.
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CITY, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            // Malformed or incomplete JSON, such as a missing city_id, aborts the
                            // whole list and shows the parser message.
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the user gets no toast and the list stays
                // empty.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CITY, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to city url
                Map<String, String> params = new HashMap<>();
                // The body holds the stored token, the language and the province id from the
                // address.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_PROVINCE, String.valueOf(address.province));
                return params;
            }
        };
        // The queue tag lets requests of this kind be identified in the shared queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CITY);
    }

    @Override
    public void onStop() {
        // Cancelling volley request
        if (strReq != null)
            strReq.cancel();
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Holds the two views the fragment updates, found once when the view is created.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listView;

        public ViewHolder(View view, Activity activity) {
            // Looked up in the activity, since the toolbar title lives in the host layout rather
            // than in the fragment's own layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = view.findViewById(R.id.list);
        }
    }
}
