/*
 * Lists the forms returned by an authenticated GET request, showing the list with a count or a
 * placeholder when there are none. onCreateView sets the toolbar title and then either requests
 * the forms or, when a list is already held from an earlier view, redraws it without a request. A
 * successful response with data, a JSON error and a network error each end in loadData, which
 * chooses between the list and the placeholder from the forms field. onStop cancels the pending
 * request, and onStart sends it again if it was cancelled before any forms arrived.
 */
package com.renberel.kiospasjambi.fragment.myapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.myapp.MyAppFormAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_DATA;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_RESPONSE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_SUCCESS;

public class MyAppFormFragment extends Fragment {

    private static final String TAG = MyAppFormFragment.class.getSimpleName();

    private static final String TAG_VIEW = "view";

    /**
     * Null until a successful response with data arrives; as a fragment field it outlives the
     * view, so a recreated view can redraw it.
     */
    private ArrayList<Form> forms;

    private PrefManager prefManager;

    private ViewHolder viewHolder;

    /**
     * Reset in onCreate so each new fragment instance fetches once, while a view rebuilt on the
     * same instance reuses the held list.
     */
    private boolean isFirst = true;

    private StringRequest strReq;

    public MyAppFormFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_app_feature_form, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();
        // A null list forces a fetch even after the first view, so a view rebuilt after a failed
        // or cancelled fetch tries again.
        if(isFirst || forms == null) {
            isFirst = false;
            view();
        } else {
            loadData();
        }

        return rootView;
    }

    private void init() {
        // Created before the first request, because view() checks login state through it and
        // getHeaders reads the token from it.
        prefManager = new PrefManager(getActivity());

        //Toolbar title
        viewHolder.toolbarText.setText(getString(R.string.my_app_form_title));
    }

    /**
     * Both checks must pass before a request is sent; each failure shows its own toast and leaves
     * the view unchanged.
     */
    private void view() {
        if(FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOnline() {
        // A GET carries no body, so authentication and language go in the headers below.
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_MY_FORM_ADMIN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW, TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean(TAG_SUCCESS);

                            if(success) {
                                // Success with null data does not call loadData, so the layout
                                // keeps its default visibility.
                                if (!jsonObject.isNull(TAG_DATA)) {
                                    JSONArray data = jsonObject.getJSONArray(TAG_DATA);
                                    forms = Form.fromJsonMyAppForm(data);

                                    loadData();
                                }
                            } else {
                                String message = jsonObject.getString(TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW, TAG_LOG_ERROR, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On a parse error the list held from before, or the empty
                            // placeholder, is shown.
                            loadData();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error body is logged as text when the server sent one; it is decoded with
                // the platform default charset.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                }
                // Redraws from the held list, so an earlier result stays visible after a failed
                // refresh.
                loadData();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                // The stored bearer token is read each time Volley builds the headers.
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW);
    }

    private void loadData() {
        // Needs a non-empty list; a null or empty list shows the placeholder and hides the form
        // layout.
        if(forms != null && forms.size() > 0) {
            viewHolder.noListForm.setVisibility(View.GONE);
            viewHolder.formLayout.setVisibility(View.VISIBLE);

            // The resource string is used as a format pattern that receives the number of forms.
            viewHolder.infoText.setText(String.format(Locale.getDefault(), getString(R.string.my_app_form_detail), forms.size()));

            // The adapter is given this fragment as well as the context and list.
            viewHolder.recyclerList.setAdapter(new MyAppFormAdapter(getContext(), forms, this));
            viewHolder.recyclerList.setLayoutManager(new LinearLayoutManager(getActivity()));
            viewHolder.recyclerList.setVerticalScrollBarEnabled(false);
        } else {
            viewHolder.noListForm.setVisibility(View.VISIBLE);
            viewHolder.formLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Sends again only when a request exists, was cancelled (as onStop does) and no forms were
        // loaded, so returning to the screen retries an interrupted first fetch.
        if(strReq != null && strReq.isCanceled() && forms == null) {
            view();
        }
    }

    @Override
    public void onStop()
    {
        // Cancelling here stops the callbacks from running on a stopped fragment, and it is what
        // lets onStart detect an interrupted fetch.
        if(strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Looks up the views once after inflation; it is stored as the root view's tag.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView infoText;
        public final TextView noListForm;
        public final LinearLayout formLayout;
        public final RecyclerView recyclerList;

        public ViewHolder(View view, Activity activity) {
            // The title view comes from the activity layout, so the host activity must contain a
            // view with this id.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            infoText = view.findViewById(R.id.info);
            noListForm = view.findViewById(R.id.no_list_form);
            formLayout = view.findViewById(R.id.form_layout);
            recyclerList = view.findViewById(R.id.recycler_list);
        }
    }
}
