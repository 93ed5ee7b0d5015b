/*
 * Loads the sub-districts of the item's city from the server and lists them; tapping one stores
 * its id and name in the Item from the host MyListActivity, then goes back. init reads the item
 * and sets the toolbar title, viewDistrict checks connectivity, and viewDistrictOnline posts a
 * Volley request whose response fills the parallel arrays districtsName and districts. onStop
 * cancels a pending request, and onStart resends it if it was cancelled before the arrays were
 * filled.
 */
package com.renberel.kiospasjambi.fragment.mylist;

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
import com.renberel.kiospasjambi.act.mylist.MyListActivity;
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

    /**
     * Held so the lifecycle callbacks can cancel a pending load and later detect that it needs
     * resending.
     */
    private StringRequest strReq;

    private View rootView;
    private ViewHolder viewHolder;

    /**
     * Assigned only when online, just before the request that reads it in getParams is queued.
     */
    private PrefManager prefManager;

    private Item item;

    private Boolean updated = false;
    private int selectedPosition = -1;

    // view district
    private static final String TAG_VIEW_DISTRICT = "view_district";
    /**
     * TAG_CITY is the request parameter; the district keys read the subdistrict_id and
     * subdistrict_name fields of each response entry.
     */
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT_ID = "subdistrict_id";
    private static final String TAG_DISTRICT_NAME = "subdistrict_name";

    /**
     * Names and ids share one index per row. districtsName stays null until a successful response
     * with a district array, which onStart uses to decide whether to reload.
     */
    String[] districtsName;
    int[] districts;

    public MyListDistrictFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_district, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    private void init() {
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_district));

        viewDistrict();
    }

    private void viewDistrict() {
        // Offline, only a toast appears; on the first call no request exists, so onStart has
        // nothing to retry.
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewDistrictOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDistrictOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VIEW_DISTRICT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // A missing or non-boolean error flag throws JSONException and is
                            // handled by the catch below.
                            boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);

                            if (!error) {
                                // A missing or null district array finishes the activity with
                                // RESULT_OK instead of showing an empty list.
                                if (!jsonObject.isNull(TAG_DISTRICT)) {
                                    JSONArray jsonDistricts = jsonObject.getJSONArray(TAG_DISTRICT);

                                    int jsonDistrictLength = jsonDistricts.length();

                                    // Arrays are sized to the response length, so for 12 entries
                                    // rows 0 to 11 map to indexes 0 to 11 in both arrays.
                                    districtsName = new String[jsonDistrictLength];
                                    districts = new int[jsonDistrictLength];
                                    for (int i = 0; i < jsonDistrictLength; i++) {
                                        districtsName[i] = jsonDistricts.getJSONObject(i).getString(TAG_DISTRICT_NAME);
                                        districts[i] = jsonDistricts.getJSONObject(i).getInt(TAG_DISTRICT_ID);
                                    }

                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.list_my_list_province, districtsName);
                                    viewHolder.listView.setAdapter(adapter);
                                    viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            selectedPosition = i;

                                            // Unlike the city picker, nothing downstream is
                                            // cleared here; only the district id and name change.
                                            item.district = districts[selectedPosition];
                                            item.district_name = districtsName[selectedPosition];

                                            getActivity().onBackPressed();
                                        }
                                    });
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                // Errors reported in the body are logged and shown with the
                                // server's message.
                                String errorMessage = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or missing fields show the parser's message in a
                            // toast.
                            e.printStackTrace();
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network-level failures show the generic no-connection toast.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DISTRICT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                        Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Sent as the form-encoded POST body; the city id comes from the item when the request
            // goes out, so it reflects the city chosen earlier.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_CITY, String.valueOf(item.city));

                return params;
            }
        };

        // Queued through AppController under the view_district tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DISTRICT);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resends only after a cancel that left districtsName null; a request still pending at the
        // first start is not cancelled, so it is not duplicated.
        if (strReq != null && strReq.isCanceled() && districtsName == null) {
            viewDistrict();
        }
    }

    @Override
    public void onStop() {
        // Cancelling keeps Volley from delivering a response or error to a stopped fragment.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listView;

        /**
         * The toolbar title lives in the activity's layout, so it is found through the activity
         * rather than rootView.
         */
        public ViewHolder(View rootView, Activity activity) {
            this.toolbarText = activity.findViewById(R.id.toolbar_title);
            this.listView = rootView.findViewById(R.id.list);
        }
    }
}
