/*
 * Lets the admin pick a district for the city stored in the Item shared with MyListActivity. init
 * takes that Item, sets the title and calls viewDistrict, which checks connectivity, creates the
 * PrefManager and then calls viewDistrictOnline. That method POSTs the user token, language and
 * city id; the reply fills two parallel arrays of names and ids that back a list. Tapping a row
 * writes the district id and name into the Item and goes back. onStop cancels a pending request,
 * and onStart sends it again if it was cancelled before any districts arrived.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyListDistrictFragment extends Fragment {
    private static final String TAG = MyListDistrictFragment.class.getSimpleName();

    private ViewHolder viewHolder;

    //untuk pengecekan apakah ada perubahan data
    private final Boolean updated = false;

    // untuk indicator klik item
    private int selectedPosition = -1;

    //Array untuk api
    String[] districtsName;
    /**
     * Holds the district ids parallel to districtsName, so the same index gives the id and the
     * name of one row.
     */
    int[] districts;

    // Tags used in the JSON
    private static final String TAG_CITY = "city";
    /**
     * Keys used in the district JSON reply and in the POST body, plus the queue and log tag for
     * this request.
     */
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_DISTRICT_ID = "subdistrict_id";
    private static final String TAG_DISTRICT_NAME = "subdistrict_name";
    private static final String TAG_VIEW_DISTRICT = "view_district";


    // global variable
    private Item item;

    // Session Manager Class
    private PrefManager prefManager;

    // request
    private StringRequest strReq;


    public static class ViewHolder {
        //Toolbar
        public final TextView toolbarText;

        public final ListView listView;

        public ViewHolder(View view, Activity activity) {
            //Toolbar
            toolbarText = activity.findViewById(R.id.toolbar_title);

            listView = view.findViewById(R.id.list);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_list_district_admin, container, false);
        view.setTag(viewHolder = new ViewHolder(view, getActivity()));
        // init runs on every view creation, so each newly built view requests the district list
        // again.
        init();
        return view;

    }

    public MyListDistrictFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    private void init() {
        // The Item is taken from the host activity; because the object is shared, fields written
        // here are visible to the activity after going back.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_district));

        viewDistrict();
    }

    private void viewDistrict() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            // Session Manager
            prefManager = new PrefManager(getActivity());

            // view district
            viewDistrictOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDistrictOnline() {
        //reset request
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_VIEW_DISTRICT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    // Convert String to json object
                    JSONObject json = new JSONObject(response);

                    // This reply signals success with an error flag set to false, not with a
                    // success flag.
                    if (!json.getBoolean(ConstantsTag.TAG_ERROR)) {
                        if ((!json.isNull(TAG_DISTRICT))) {
                            // response json array
                            JSONArray districtsItem = json.getJSONArray(TAG_DISTRICT);

                            //geting string value from json array assigning it to our array
                            districtsName = new String[districtsItem.length()];
                            districts = new int[districtsItem.length()];
                            // For example, a reply district array
                            // [{"subdistrict_id":5,"subdistrict_name":"A"}] yields districtsName
                            // {"A"} and districts {5}.
                            for (int i = 0; i < districtsItem.length(); i++) {
                                districtsName[i] = districtsItem.getJSONObject(i).getString(TAG_DISTRICT_NAME);
                                districts[i] = districtsItem.getJSONObject(i).getInt(TAG_DISTRICT_ID);
                            }

                            // membuat adapter
                            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_my_list_province, districtsName);

                            // menetapkan adapter
                            viewHolder.listView.setAdapter(arrayAdapter);

                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The clicked position indexes both parallel arrays, so the
                                    // stored id and name always belong to the same row.
                                    selectedPosition = position;

                                    item.district = districts[selectedPosition];
                                    item.district_name = districtsName[selectedPosition];

                                    // Going back returns to the previous screen with the chosen
                                    // district already written into the shared Item.
                                    getActivity().onBackPressed();
                                }
                            });
                        } else {
                            // When the reply has no district list, there is nothing to choose, so
                            // the activity finishes with RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // Get the error message
                        String errorMsg = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(),
                                errorMsg, Toast.LENGTH_SHORT).show();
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
                // Any Volley failure, including server errors, is shown to the user as a
                // connection error.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            /**
             * Passing user parameters to our server
             */
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                // The city id taken from the shared Item decides which districts the server
                // returns.
                params.put(TAG_CITY, String.valueOf(item.city));

                return params;
            }

        };

        // menambah request ke request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DISTRICT);

    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateView has already created the request before the first onStart, and that request
        // is not cancelled, so no duplicate is sent. A request is sent again only after onStop
        // cancelled it while districtsName was still null.
        if (strReq != null && strReq.isCanceled() && districtsName == null) {
            viewDistrict();
        }
    }

    @Override
    public void onStop() {
        // cancel request
        if (strReq != null) {
            // Cancelling means the listeners never run, so a reply arriving after the fragment
            // stops cannot touch its views or activity.
            strReq.cancel();
        }

        super.onStop();
    }

}
