/*
 * Shows onboarding slides fetched from the server, with a button that leads to the login screen.
 * onCreateView builds the view, init wires the start button and a page listener, and viewOnboard
 * sends a single authenticated GET through the shared Volley queue. A successful response fills
 * the ViewPager adapter and circle indicator in setSlider. The start button becomes visible on the
 * last page, or straight away when there are fewer than two slides. The isFirst flag is shared by
 * onCreateView, onStart and onStop: a fetch starts only while it is true, and onStop sets it back
 * to true when a request was stopped before its response was delivered.
 */
package com.renberel.kiospasjambi.fragment.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.adapter.myapp.Onboard.MyAppOnboardAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Onboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnboardFragment extends Fragment {
    private static final String TAG = "OnboardFragment";
    /**
     * Used both as the log label and as the tag under which the request is queued.
     */
    private static final String TAG_VIEW_ONBOARD = "view_onboard";
    /**
     * Key of the slide array inside the response's data object.
     */
    private static final String TAG_ONBOARDS = "onboards";

    private ViewHolder viewHolder;

    // Context
    private Context context;

    // root view
    private View rootView;
    // data array
    private ArrayList<Onboard> onboards;

    private MyAppOnboardAdapter myAppOnboardAdapter;

    // Session Manager Class
    private PrefManager prefManager;

    // Request
    private StringRequest strReq;

    // ViewHolder
    public static class ViewHolder {
        public ViewPager sliderPager;
        public Button startButton;

        public ViewHolder(View v) {
            sliderPager = v.findViewById(R.id.slider_pager);
            startButton = v.findViewById(R.id.btn_next);
        }
    }

    /**
     * True means a fetch is still owed. It is cleared just before a fetch starts, so on the first
     * show onCreateView fetches and the following onStart skips.
     */
    private Boolean isFirst = true;
    /**
     * Read from a string resource and appended to URL_AUTH to form the request URL.
     */
    private String app_view_uid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_onboard, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        init();

        // Must be set before viewOnboard runs, because the request URL is built from it.
        app_view_uid = getString(R.string.app_view_uid);

        if (isFirst) {
            isFirst = false;
            viewOnboard();
        }

        return rootView;
    }

    private void init() {
        context = getContext();
        prefManager = new PrefManager(context);

        viewHolder.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the back stack entry first, then asks the host to open the login screen.
                if (getActivity() != null && getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).popBackStack();
                    ((LoginActivity) getActivity()).openLogin();
                }
            }
        });

        viewHolder.sliderPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The last index is count minus 1; for example, with 3 slides the button shows on
                // position 2 and is INVISIBLE, still taking its space, on positions 0 and 1.
                int lastPosition = viewHolder.sliderPager.getAdapter().getCount() - 1;
                if (position == lastPosition)
                    viewHolder.startButton.setVisibility(View.VISIBLE);
                else viewHolder.startButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        CustomColor.changeBackgroundColor(getContext(), viewHolder.startButton);
    }

    private void viewOnboard() {
        // When offline, only a toast is shown and no request is created; if strReq is still null,
        // onStop has nothing to check and does not set isFirst back.
        if (FunctionsGlobal.isOnline(getContext())) viewOnboardOnline();
        else Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void viewOnboardOnline() {
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_AUTH + app_view_uid,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ONBOARD, ConstantsTag.TAG_LOG_RESPONSE, response));

                        // Json
                        try {
                            JSONObject bodyRequest = new JSONObject(response);
                            // success flag
                            boolean success = bodyRequest.getBoolean(ConstantsTag.TAG_SUCCESS);

                            if (success) {
                                // A successful response with null data returns silently, leaving
                                // the pager empty.
                                if (bodyRequest.isNull(ConstantsTag.TAG_DATA)) return;

                                JSONObject data = bodyRequest.getJSONObject(ConstantsTag.TAG_DATA);

                                // A missing onboards key throws a JSONException, which the catch
                                // below only logs.
                                setSlider(data.getJSONArray(TAG_ONBOARDS));
                            } else {
                                // On failure, the server's message is both logged and shown in a
                                // toast.
                                String errorMessage = bodyRequest.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ONBOARD, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ONBOARD, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged when a response body exists; the user sees
                // nothing.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // The stored token is sent as "Bearer <token>", and the stored language goes into
                // Accept-Language.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ONBOARD);
    }

    private void setSlider(JSONArray myAppSliderData) {
        // Every call builds a new adapter from the parsed list, replacing the previous one.
        onboards = Onboard.fromJson(myAppSliderData);
        myAppOnboardAdapter = new MyAppOnboardAdapter(context, onboards);
        viewHolder.sliderPager.setAdapter(myAppOnboardAdapter);
        // The indicator is bound only after the adapter is set.
        CircleIndicator indicator = rootView.findViewById(R.id.slider_indicator);
        indicator.setViewPager(viewHolder.sliderPager);

        // With 0 or 1 slides the page listener would never reach a change that reveals the button,
        // so it is shown directly.
        if (onboards != null && onboards.size() < 2) {
            viewHolder.startButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // If no response was delivered, isFirst is set back so the next onStart fetches again;
            // cancel then stops the pending callbacks.
            if (!strReq.hasHadResponseDelivered()) isFirst = true;
            strReq.cancel();
        }

        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetches only when the flag was set back by onStop, or when onCreateView has not fetched
        // yet.
        if (isFirst) {
            isFirst = false;
            viewOnboard();
        }
    }
}
