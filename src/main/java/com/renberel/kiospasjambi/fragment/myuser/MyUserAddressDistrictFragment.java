/*
 * Shows the districts of the address's city and writes the tapped district into the address taken
 * from the host activity. When the view is created, init() fetches that address, sets the toolbar
 * title and, when online, posts the city id to the district endpoint. The parsed response fills
 * two arrays of names and ids with the same indexes, and these feed the ListView. A tap stores
 * both values and goes back. A response without a district array finishes the host activity.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUserAddressDistrictFragment extends Fragment {
    private static final String TAG = MyUserAddressDistrictFragment.class.getSimpleName();

    private static final String TAG_VIEW_DISTRICT = "view_district";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_DISTRICT_ID = "subdistrict_id";
    private static final String TAG_DISTRICT_NAME = "subdistrict_name";

    private PrefManager prefManager;

    private ViewHolder viewHolder;

    private StringRequest strReq;

    /**
     * districtsName[i] is the label of row i and districts[i] its id; both arrays are sized from
     * the same response, so they always match in length.
     */
    String[] districtsName;
    int[] districts;
    /**
     * -1 until a row is tapped, then the row position used to index both arrays.
     */
    private int selectedPosition = -1;
    /**
     * Read by getParams() for the city id and written by the click handler.
     */
    private Address address;


    /**
     * The empty onCreateOptionsMenu below means enabling the menu adds no items.
     */
    public MyUserAddressDistrictFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_district, container, false);
        // The activity is passed so the toolbar title in the host layout can be reached.
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        // init() runs on each onCreateView, so a recreated view sends the request again.
        init();

        return view;
    }

    private void init() {
        // Only these host types are checked; any other host leaves address with its earlier value.
        if (getActivity() instanceof AddressUpdateActivity)
            address = ((AddressUpdateActivity)getActivity()).getAddress();
        else if (getActivity() instanceof AccountSettingActivity)
            address = ((AccountSettingActivity)getActivity()).getAddress();
        else if (getActivity() instanceof CustomFragmentActivity)
            address = ((CustomFragmentActivity)getActivity()).getAddress();

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_district));
        viewDistrict();
    }

    private void viewDistrict() {
        // prefManager is only created when online, which is the only path that queues the request
        // reading it.
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewDistrictOnline();
        } else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void viewDistrictOnline() {
        // POST request; its form fields come from getParams() and the answer is handled
        // asynchronously.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_VIEW_DISTRICT,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                            if (!error) {
                                // A present district array fills the list; a null or absent one
                                // finishes the host activity instead.
                                if (!jObj.isNull(TAG_DISTRICT)) {
                                    JSONArray district = jObj.getJSONArray(TAG_DISTRICT);
                                    int length = district.length();
                                    // New arrays are built for each response, so old entries never
                                    // linger; an empty array gives an empty list.
                                    districtsName = new String[length];
                                    districts = new int[length];
                                    for (int i = 0; i < length; i++) {
                                        // Unlike the city list, the label is the bare name with no
                                        // type prefix.
                                        districtsName[i] = district.getJSONObject(i).getString(TAG_DISTRICT_NAME);
                                        districts[i] = district.getJSONObject(i).getInt(TAG_DISTRICT_ID);
                                    }

                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                                            R.layout.limlip, districtsName);
                                    viewHolder.listView.setAdapter(adapter);
                                    viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            selectedPosition = position;
                                            // Both the id and the name are overwritten on every
                                            // tap, even if the same district is picked again.
                                            address.district = districts[selectedPosition];
                                            address.district_name = districtsName[selectedPosition];

                                            // Returns to the previous screen in the host, where
                                            // the updated address can be read.
                                            getActivity().onBackPressed();
                                        }
                                    });
                                } else {
                                    // Guards against the fragment being detached before the
                                    // response arrives.
                                    if (getActivity() != null) {
                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();
                                    }
                                }
                            } else {
                                // Get the error message
                                String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                // The server's error message is logged and shown to the user.
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // JSON error
                            e.printStackTrace();
                            // A parse failure, such as a missing subdistrict_id, drops the whole
                            // list; the toast is only shown while a context is attached.
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, ConstantsTag.TAG_LOG_ERROR, e.getMessage()));
                            if (getContext() != null)
                                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors are logged only, with no message to the user.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to district url
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                // Sends the city id currently in the address; the city screen sets it and resets
                // the district when the city changes.
                params.put(TAG_CITY, String.valueOf(address.city));
                return params;
            }
        };
        // Tags the request in the shared queue with this screen's request name.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DISTRICT);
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
     * Keeps references to the toolbar title and the list, found once per view creation.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listView;

        public ViewHolder(View view, Activity activity) {
            // Found in the activity, since the title view lives in the host layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = view.findViewById(R.id.list);
        }
    }
}
