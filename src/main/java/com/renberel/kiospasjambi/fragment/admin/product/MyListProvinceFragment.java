/*
 * Lets the user choose a province for the Item taken from MyListActivity. When the view is created
 * it sets the toolbar title and POSTs the user token and language to the province endpoint; the
 * province array in the response fills parallel name and id arrays that back a plain ListView.
 * Tapping a row writes the chosen id and name into the item, clearing city and district when the
 * province changes, and then goes back. onStop cancels a pending request, and onStart sends it
 * again if it was canceled before any list arrived.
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

import androidx.annotation.NonNull;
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

public class MyListProvinceFragment extends Fragment {

    private static final String TAG = "MyListProvinceFragment";

    /**
     * TAG_PROVINCE_NAME and TAG_PROVINCE share the key "province": it names the array in the
     * response and also the name field inside each element.
     */
    private static final String TAG_PROVINCE_ID = "province_id";
    private static final String TAG_PROVINCE_NAME = "province";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_VIEW_PROVINCE = "view_province";

    private ViewHolder viewHolder;

    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listView;

        public ViewHolder(View v, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = v.findViewById(R.id.list);
        }
    }

    private PrefManager prefManager;
    private final Boolean updated = false;

    private StringRequest strReq;

    private int selectedPosition = -1;

    /**
     * Taken from the host in init, and only when the host is MyListActivity; row taps write the
     * selection into it.
     */
    private Item item;

    /**
     * Parallel arrays: index i of each describes the same province. provincesName stays null until
     * a list has loaded, which onStart uses to decide whether to reload.
     */
    String[] provincesName;
    int[] provinces;

    public MyListProvinceFragment () {
        // Enables the options menu callback, but onCreateOptionsMenu adds no items, so this screen
        // shows no menu actions of its own.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_province_admin, container, false);
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);
        init();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {}

    private void init() {
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }
        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_province));
        viewProvince();
    }

    /**
     * prefManager is created only on the online path, right before the request whose getParams
     * reads the token and language from it.
     */
    private void viewProvince() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewProvinceOnline();
        } else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void viewProvinceOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VIEW_PROVINCE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // This endpoint reports success through an error flag that must be false, not
                    // through a success flag.
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        if (!jObj.isNull(TAG_PROVINCE)) {
                            JSONArray jArr = jObj.getJSONArray(TAG_PROVINCE);
                            // counter always equals i here, so both arrays are filled in response
                            // order.
                            int counter = 0;
                            int countDatas = jArr.length();
                            provincesName = new String[countDatas];
                            provinces = new int[countDatas];
                            for (int i = 0; i < countDatas; i++) {
                                provincesName[counter] = jArr.getJSONObject(i).getString(TAG_PROVINCE_NAME);
                                provinces[counter] = jArr.getJSONObject(i).getInt(TAG_PROVINCE_ID);
                                counter++;
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.list_my_list_province, provincesName);
                            viewHolder.listView.setAdapter(adapter);
                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    selectedPosition = position;
                                    // E.g. the item holds province 15 and the user taps a row with
                                    // id 16: city and district are reset to -1 and "", so the
                                    // dependent choices must be made again; tapping the current
                                    // province keeps them.
                                    if (item.province != provinces[selectedPosition]) {
                                        item.city = -1;
                                        item.city_name = "";
                                        item.district = -1;
                                        item.district_name = "";
                                    }
                                    item.province = provinces[selectedPosition];
                                    item.province_name = provincesName[selectedPosition];
                                    // Going back hands control to the previous screen of the
                                    // activity, where the updated item is available.
                                    getActivity().onBackPressed();
                                }
                            });
                        } else {
                            // A response without a province array closes the whole activity with
                            // RESULT_OK instead of showing an empty list.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every transport failure shows the no-connection message, whatever its actual
                // cause.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PROVINCE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads only when a request was made, then canceled by onStop, and no list had arrived;
        // on the first start the request from onCreateView is still pending, so it is not sent
        // twice.
        if (strReq != null && strReq.isCanceled() && provincesName == null) {
            viewProvince();
        }
    }

    @Override
    public void onStop() {
        // Canceling stops the response from touching the views while the fragment is not visible;
        // onStart can then restart the load.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

}
