/*
 * Fetches the province list from the server and lets the user pick one for the Item shared by the
 * hosting MyListActivity. onCreateView builds the ViewHolder, then init takes the activity's Item
 * and, when online, posts the user's token and language through Volley. The response fills two
 * parallel arrays of names and ids and binds the names to the list. A tap writes the chosen id and
 * name into the shared Item, clearing city and district when the province changes, and then goes
 * back. onStop cancels the pending request, and onStart re-issues it when that cancel left no
 * data.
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

public class MyListProvinceFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = MyListProvinceFragment.class.getSimpleName();

    /**
     * Created only in viewProvince when the device is online; getParams reads it, so it must be
     * set before the request is queued.
     */
    private PrefManager prefManager;
    private static final String TAG_VIEW_PROVINCE = "view_province";
    /**
     * Parallel to provinces: index i of both arrays comes from the same JSON element. Stays null
     * until a response with a province array arrives, which onStart uses to decide whether to
     * reload.
     */
    String[] provincesName;
    int[] provinces;
    private final static String TAG_PROVINCE_ID = "province_id";
    private final static String TAG_PROVINCE_NAME = "province";
    /**
     * Same key text as TAG_PROVINCE_NAME: it names the array in the top-level response, while
     * TAG_PROVINCE_NAME reads the name field inside each array element.
     */
    private final static String TAG_PROVINCE = "province";

    /**
     * Kept in a field so onStop can cancel it and onStart can check whether it was cancelled.
     */
    private StringRequest strReq;

    /**
     * Stays -1 until a row is tapped; then it holds the adapter position, which indexes both
     * arrays.
     */
    private int selectedPosition = -1;
    private Item item;
    private View rootView;
    private ViewHolder viewHolder;
    private Boolean updated = false;

    /**
     * The toolbar title belongs to the activity's layout and the list to the fragment's view, so
     * both roots are needed.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView listView;

        public ViewHolder(View rootView, Activity activity) {
            this.toolbarText = activity.findViewById(R.id.toolbar_title);
            this.listView = rootView.findViewById(R.id.list);
        }
    }

    /**
     * Requests an options menu, but onCreateOptionsMenu adds no items.
     */
    public MyListProvinceFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_list_province, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        return rootView;
    }

    private void init() {
        // Item is only taken from a MyListActivity host; with any other host it stays null.
        if (getActivity() instanceof MyListActivity) item = ((MyListActivity) getActivity()).getItem();

        viewHolder.toolbarText.setText(getString(R.string.my_list_form_select_province));

        viewProvince();
    }

    private void viewProvince() {
        // When offline only a toast is shown and no request is made, so strReq stays null and
        // onStart will not retry.
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewProvinceOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewProvinceOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VIEW_PROVINCE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);

                    // getBoolean throws JSONException when the key is missing; the catch below
                    // shows that message as a toast.
                    boolean error = json.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // When the province key is absent or JSON null, the else branch ends the
                        // activity with RESULT_OK instead of showing a list.
                        if (!json.isNull(TAG_PROVINCE)) {
                            JSONArray getArray = json.getJSONArray(TAG_PROVINCE);
                            provincesName = new String[getArray.length()];
                            provinces = new int[getArray.length()];

                            // Example: [{"province_id":5,"province":"X"}] gives provincesName[0] =
                            // "X" and provinces[0] = 5.
                            for (int i = 0; i < getArray.length(); i++) {
                                provincesName[i] = getArray.getJSONObject(i).getString(TAG_PROVINCE_NAME);
                                provinces[i] = getArray.getJSONObject(i).getInt(TAG_PROVINCE_ID);
                            }

                            // The adapter keeps the order of provincesName, so a tapped position
                            // maps directly to the same index in provinces.
                            ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_my_list_province, provincesName);
                            viewHolder.listView.setAdapter(provinceAdapter);
                            viewHolder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    selectedPosition = i;
                                    // Example: Item has province 3 and the user taps id 7, so city
                                    // and district become -1 and "" so they do not point into the
                                    // old province; tapping 3 again keeps them.
                                    if (item.province != provinces[selectedPosition]) {
                                        item.city = -1;
                                        item.city_name = "";
                                        item.district = -1;
                                        item.district_name = "";
                                    }

                                    item.province = provinces[selectedPosition];
                                    item.province_name = provincesName[selectedPosition];

                                    // Leaves this screen through the activity's back handling once
                                    // the shared Item holds the new province.
                                    getActivity().onBackPressed();
                                }
                            });
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // Mengambil data error message dari json
                        String errorMsg = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        // Menampilkan toast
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
                // Every Volley failure, whatever its cause, is shown to the user as the generic
                // no-connection message.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PROVINCE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters ke post url
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };

        // The tag lets the shared queue group this request under TAG_VIEW_PROVINCE.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PROVINCE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-issues the load only when onStop cancelled a request before any list arrived; after a
        // successful load provincesName is set and this is skipped.
        if (strReq != null && strReq.isCanceled() && provincesName == null) {
            viewProvince();
        }
    }

    @Override
    public void onStop() {
        // Cancelling stops the response callbacks from touching this fragment's views after it
        // stops.
        if (strReq != null) strReq.cancel();

        super.onStop();
    }
}
