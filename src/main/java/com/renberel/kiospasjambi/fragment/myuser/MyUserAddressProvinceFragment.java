/*
 * Loads the list of provinces from the server with a POST carrying the user's token and language,
 * shows their names in a list, and writes the tapped province into the address taken from the
 * hosting activity. onCreateView builds the view holder and calls init, which fetches the address
 * and then starts the request only when the device is online. The response fills two parallel
 * arrays of names and ids indexed by list position, and the click handler reads both at the tapped
 * position before navigating back. onStop cancels any pending request.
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

/**
 * Lets the user pick the province of an address from a list loaded from the server.
 */
public class MyUserAddressProvinceFragment extends Fragment {

    private static final String TAG = MyUserAddressProvinceFragment.class.getSimpleName();

    /**
     * Used both as the Volley queue tag and as the label in log lines.
     */
    private static final String TAG_VIEW_PROVINCE = "view_province";
    /**
     * Same value as TAG_PROVINCE_NAME: this one names the array in the response, the other names
     * the field inside each array element.
     */
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_PROVINCE_ID = "province_id";
    private static final String TAG_PROVINCE_NAME = "province";

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private Address address;

    private StringRequest strReq;
    /**
     * Stays -1 until a row is tapped; it is then the index into both arrays below.
     */
    private int selectedPosition = -1;

    /**
     * Parallel arrays: index i holds the id and the name of the i-th row, so a click position maps
     * directly to both.
     */
    int[] provinces;
    String[] provincesName;

    public static class ViewHolder{
        public final TextView toolbarText;
        public final ListView listView;

        public ViewHolder(final View view, Activity activity){
            // The toolbar title is looked up in the activity's layout, not in the inflated
            // fragment view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = view.findViewById(R.id.list);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_province, container, false);
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);
        // init runs after viewHolder is built because it sets the toolbar text through it.
        init();
        return view;
    }

    /**
     * The click handler relies on address being set here, so the host must be one of these three
     * activity types.
     */
    private void init(){
        if (getActivity() instanceof AddressUpdateActivity){
            address = ((AddressUpdateActivity) getActivity()).getAddress();
        } else if (getActivity() instanceof AccountSettingActivity){
            address = ((AccountSettingActivity) getActivity()).getAddress();
        } else if (getActivity() instanceof CustomFragmentActivity){
            address = ((CustomFragmentActivity) getActivity()).getAddress();
        }

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_province));
        viewProvince();
    }

    /**
     * prefManager is created only on the online path, and getParams reads it, so it exists before
     * the request is queued.
     */
    private void viewProvince(){
            if (FunctionsGlobal.isOnline(getActivity())) {
                this.prefManager = new PrefManager(getActivity());
                viewProvinceOnline();
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
    }

    private void viewProvinceOnline() {
        // The response is expected to be a JSON object with a boolean error flag plus either a
        // province array or an error message.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_VIEW_PROVINCE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {

                        // isNull is also true when the key is absent; in that case the activity is
                        // closed with RESULT_OK instead of showing a list.
                        if (!jObj.isNull(TAG_PROVINCE)) {
                            JSONArray provinces = jObj.getJSONArray(TAG_PROVINCE);

                            int length = provinces.length();
                            provincesName = new String[length];
                            // The local array named provinces shadows the field, hence the
                            // qualified this.
                            MyUserAddressProvinceFragment.this.provinces = new int[length];

                            // Example:
                            // [{"province_id":5,"province":"A"},{"province_id":9,"province":"B"}]
                            // gives provincesName ["A","B"] and provinces [5,9].
                            for (int i = 0; i < length; i++){
                                provincesName[i] = provinces.getJSONObject(i).getString(TAG_PROVINCE_NAME);
                                MyUserAddressProvinceFragment.this.provinces[i] = provinces.getJSONObject(i).getInt(TAG_PROVINCE_ID);
                            }

                            // The row layout is used as the item view, and each name is shown as
                            // the text of one row.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.limlip, provincesName);
                            viewHolder.listView.setAdapter(adapter);
                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // Example with the arrays above: tapping row 1 while
                                    // address.province is 5 sets it to 9 and "B" and clears city
                                    // and district; tapping row 0 leaves the address unchanged.
                                    selectedPosition = position;
                                    // A new province invalidates the chosen city and district
                                    if (address.province != MyUserAddressProvinceFragment.this.provinces[selectedPosition]){
                                        address.province = MyUserAddressProvinceFragment.this.provinces[selectedPosition];
                                        address.province_name = MyUserAddressProvinceFragment.this.provincesName[selectedPosition];
                                        address.city = -1;
                                        address.city_name = "";
                                        address.district = -1;
                                        address.district_name = "";
                                    }

                                    // The screen is left after every tap, whether or not the
                                    // province changed.
                                    getActivity().onBackPressed();
                                }
                            });
                        } else {
                            // Guards against the response arriving after the fragment is detached.
                            if (getActivity() != null) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }

                        }
                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        // The server's message is shown as is and the list stays empty.
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // Raised when the error flag, the array or an element field is missing or has
                    // the wrong type.
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the user sees an empty list.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Token and language are sent as form parameters of the POST.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PROVINCE);
    }

    /**
     * Left empty, so the fragment adds no menu items despite setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onStop() {
        // Volley does not deliver a response for a cancelled request, so the listener cannot touch
        // the view after stop.
        if (strReq != null)
            strReq.cancel();
        super.onStop();
    }

    public MyUserAddressProvinceFragment() {
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);
    }
}
