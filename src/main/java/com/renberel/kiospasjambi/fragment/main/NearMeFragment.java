/*
 * Finds the device's location and loads a paged "near me" search from the server into a vertical
 * list. onCreateView builds the ViewHolder and calls init, which wires the reload button and calls
 * loadFirst. loadFirst resets the page state and calls loadSearchProduct, which checks location
 * permission and tries the last known location; if there is none, it waits for a single fresh
 * location update. Each location then goes to loadSearchProductOnline, which sends a Volley GET
 * with bearer and language headers. The response updates currentPage and numPage, refreshes the
 * list, and setReloadButton decides whether more pages can be loaded.
 */
package com.renberel.kiospasjambi.fragment.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.NearMeActivity;
import com.renberel.kiospasjambi.adapter.app.NearMeAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearMeFragment extends Fragment {
    private static final String TAG = NearMeFragment.class.getSimpleName();

    /**
     * Keys inside the response's data object that give the page just returned and the last page
     * available.
     */
    private static final String TAG_SEARCH_PRODUCTS_NUM_PAGE = "last_page";
    private static final String TAG_SEARCH_PRODUCTS_CURRENT_PAGE = "current_page";

    /**
     * Query-string parameter names; the type parameter always carries the value of TAG_NEARME.
     */
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_NEARME = "nearme";


    private static final String TAG_SEARCH_QUERY = "param";
    private static final String TAG_SEARCH_LABEL = "label";
    private static final String TAG_SEARCH_PAGE = "page";
    private static final String TAG_TYPE = "type";
    /**
     * Used both as the label in log lines and as the tag the request is queued under.
     */
    private static final String TAG_LOAD_SEARCH_NEAR_ME = "load_search_near_me";

    private static final String TAG_LOCATION_LAT = "latitude";
    private static final String TAG_LOCATION_LNG = "longitude";
    private PrefManager prefManager;
    /**
     * Page number the server last reported; 0 before any response, so the first request asks for
     * page 1.
     */
    private int currentPage;
    /**
     * Total page count from the server; setReloadButton compares it with currentPage.
     */
    private int numPage;

    /**
     * Set in onCreateView; every UI update goes through it, so callbacks assume the view exists.
     */
    private ViewHolder viewHolder;
    /**
     * Kept so onStop can cancel a request that is still in flight.
     */
    private StringRequest strReq;
    /**
     * List handed to the adapter; loadFirst replaces it with an empty one.
     */
    private ArrayList<Item> items;
    /**
     * Copied from NearMeActivity just before each request and left unchanged when the host is
     * another activity; label is sent only when non-empty.
     */
    private String query;
    private String label;

    FusedLocationProviderClient mFusedLocationClient;

    /**
     * Created only when no last known location exists; the callback is kept so it can be removed
     * after its first result and in onDestroyView.
     */
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_near_me, container, false);
        // The holder is kept in the field and also set as the root view's tag.
        rootView.setTag(viewHolder = new ViewHolder(rootView));
        // init runs before the view is returned, so the first load starts inside onCreateView.
        init();
        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getActivity());
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // Reload asks for page currentPage + 1, so after a successful load it fetches the next
        // page rather than refreshing the current one.
        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadSearchProduct();
            }
        });
        CustomColor.changeTextColor(getContext(), viewHolder.reloadButton);

        loadFirst();
    }

    /**
     * Resets the list and the page counter, so the request that follows asks for page 1.
     */
    public void loadFirst() {
        items = new ArrayList<>();
        currentPage = 0;
        loadSearchProduct();
    }

    public void loadSearchProduct() {
        // Either fine or coarse permission is enough; only when both are missing does it request
        // them, show a toast and stop. The same request code is handled in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ConstantRequests.REQUEST_SEARCH_NEAR_ME);
            Toast.makeText(getContext(),getString(R.string.permission_location_error),Toast.LENGTH_LONG).show();
            return;
        }

        // Any result of this check is not used here; the location lookup goes ahead regardless.
        FunctionsGlobal.checkLocationEnabled(getContext());

        // getLastLocation can succeed with a null location when no recent fix exists, which leads
        // to the fallback branch below. Because the listener is bound to the activity, it is
        // removed when the activity stops.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if(location != null){
                            // The query and label are read from the host just before the request,
                            // so the latest values go to the server.
                            if(FunctionsGlobal.isOnline(getActivity())){
                                if(getActivity() instanceof NearMeActivity) {
                                    query = ((NearMeActivity) getActivity()).getQuery();
                                    label = ((NearMeActivity) getActivity()).getLabel();
                                }
                                loadSearchProductOnline(location);
                            } else {
                                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A toast appears only when location services are off, but the
                            // fallback update request below is made in every null case.
                            if (!FunctionsGlobal.isLocationEnabled(getContext())) {
                                Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                            }

                            // High accuracy with a 1000 ms interval; in practice only one result
                            // is used, because the callback removes itself after its first
                            // delivery.
                            locationRequest = LocationRequest.create();
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            locationRequest.setInterval(1000);

                            locationCallback = new LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult locationResult) {
                                    if (locationResult == null) {
                                        return;
                                    }
                                    // Each non-null location in the delivered batch starts its own
                                    // request.
                                    for (Location location : locationResult.getLocations()) {
                                        if (location != null) {
                                            if(FunctionsGlobal.isOnline(getActivity())){
                                                if(getActivity() instanceof NearMeActivity) {
                                                    query = ((NearMeActivity) getActivity()).getQuery();
                                                    label = ((NearMeActivity) getActivity()).getLabel();
                                                }
                                                loadSearchProductOnline(location);
                                            } else {
                                                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                    // Removing the callback here turns the repeating request into
                                    // a one-shot lookup.
                                    if(mFusedLocationClient != null) {
                                        mFusedLocationClient.removeLocationUpdates(locationCallback);
                                    }
                                }
                            };

                            // The permission check is repeated because requestLocationUpdates
                            // needs it at this call site; if permission is missing it returns
                            // without a message.
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            // This runs inside a task success listener on the main thread, so
                            // myLooper gives the main looper and results arrive there.
                            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

                        }
                    }
                });
    }

    /**
     * Builds the URL by appending name=value pairs, each followed by '&', so the URL ends with a
     * trailing '&'. For example, with currentPage 0 the URL carries page=1. Query and label are
     * URI-encoded and coordinates are not; the query is sent whenever it is non-null, even if
     * empty.
     */
    public void loadSearchProductOnline(final Location location) {
        // Hides the reload button and shows the spinner until one of the listeners below runs.
        setLoadingLayout();
        String source = ConstantsUrl.URL_APP_LIST_SEARCH+"?";
        source += TAG_APP_VIEW_UID+"="+getString(R.string.app_view_uid)+"&";
        source += TAG_SEARCH_PAGE+"="+(currentPage + 1)+"&";
        source += TAG_TYPE+"="+TAG_NEARME+"&";
        source += TAG_LOCATION_LAT+"="+location.getLatitude()+"&";
        source += TAG_LOCATION_LNG+"="+location.getLongitude()+"&";
        if(query != null) {
            source += TAG_SEARCH_QUERY + "=" + Uri.encode(query) + "&";
        }
        if(label != null && label.length() > 0) {
            source += TAG_SEARCH_LABEL + "=" + Uri.encode(label) + "&";
        }

        strReq = new StringRequest(Request.Method.GET, source,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_SEARCH_NEAR_ME, ConstantsTag.TAG_LOG_RESPONSE,response));
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);

                            // getBoolean throws JSONException when the success key is missing or
                            // not a boolean; the catch below then restores the buttons.
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS))
                            {
                                if (!jsonObject.isNull(ConstantsTag.TAG_DATA))
                                {
                                    // The page fields and the item array sit in a nested data
                                    // object. The counters are stored before the list is built, so
                                    // setReloadButton sees the new values. Example: current_page 2
                                    // with last_page 5 keeps reload visible, while 5 of 5 hides
                                    // it.
                                    JSONObject dataObject = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                                    currentPage = dataObject.getInt(TAG_SEARCH_PRODUCTS_CURRENT_PAGE);
                                    numPage = dataObject.getInt(TAG_SEARCH_PRODUCTS_NUM_PAGE);
                                    if(!dataObject.isNull(ConstantsTag.TAG_DATA)) {
                                        setSearchProducts(dataObject.getJSONArray(ConstantsTag.TAG_DATA));
                                    }
                                }
                                // setReloadButton runs on every success-path branch, so the
                                // spinner is always hidden once a response is handled.
                                setReloadButton();
                            }
                            else
                            {
                                // A failed response with a message shows that message; without
                                // one, only the buttons change.
                                if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE))
                                {
                                    Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_SEARCH_NEAR_ME, ConstantsTag.TAG_LOG_ERROR, jsonObject.getString(ConstantsTag.TAG_MESSAGE)));
                                    Toast.makeText(getContext(), jsonObject.getString(ConstantsTag.TAG_MESSAGE), Toast.LENGTH_SHORT).show();
                                }
                                setReloadButton();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            // Malformed JSON still hides the spinner through setReloadButton.
                            setReloadButton();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError e) {

                        // An error body, when present, is decoded with the platform default
                        // charset and parsed for a message to show.
                        NetworkResponse networkResponse = e.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            String jsonError = new String(networkResponse.data);
                            Log.i(TAG, jsonError);
                            try
                            {
                                JSONObject jsonObject = new JSONObject(jsonError);
                                if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE))
                                {
                                    Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_SEARCH_NEAR_ME, ConstantsTag.TAG_LOG_ERROR, jsonObject.getString(ConstantsTag.TAG_MESSAGE)));
                                    Toast.makeText(getContext(), jsonObject.getString(ConstantsTag.TAG_MESSAGE), Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException err)
                            {
                                err.printStackTrace();
                            }
                        }
                        // Unlike the success path, errors always show reload regardless of the
                        // page counters. Since currentPage is unchanged, tapping it retries the
                        // same page.
                        viewHolder.reloadButton.setVisibility(View.VISIBLE);
                        viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
                    }
                }

        )
        {
            // Headers are built when Volley sends the request, so the current token and language
            // from PrefManager are used.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        // The request goes into the shared application queue under the TAG_LOAD_SEARCH_NEAR_ME
        // tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_SEARCH_NEAR_ME);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ConstantRequests.REQUEST_SEARCH_NEAR_ME) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Repeated permission check required before calling getLastLocation; it returns
                // silently when neither permission is held.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if(location != null){
                                    if(FunctionsGlobal.isOnline(getActivity())){
                                        if(getActivity() instanceof NearMeActivity) {
                                            query = ((NearMeActivity) getActivity()).getQuery();
                                            label = ((NearMeActivity) getActivity()).getLabel();
                                        }
                                        loadSearchProductOnline(location);
                                    } else {
                                        Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        }
    }

    private void setSearchProducts(JSONArray dataArray) {
        // The current list and the new JSON array go to Item.fromJsonSearchProduct, and its result
        // replaces the field. The layout manager and adapter are recreated on every call, so the
        // whole list is rebound each time.
        items = Item.fromJsonSearchProduct(items, dataArray);
        if(items!=null && items.size() > 0) {
            viewHolder.productGrid.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            NearMeAdapter productHomeAdapter = new NearMeAdapter(getActivity(), items);
            viewHolder.productGrid.setAdapter(productHomeAdapter);
            viewHolder.productLayout.setVisibility(View.VISIBLE);
            viewHolder.noProductView.setVisibility(View.GONE);
        }else {
            viewHolder.productLayout.setVisibility(View.GONE);
            viewHolder.noProductView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called only at the start of loadSearchProductOnline, so the reload button cannot be tapped
     * while a request is pending.
     */
    private void setLoadingLayout() {
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    private void setReloadButton() {
        // The spinner is hidden in both branches; reload is visible only while pages remain, for
        // example currentPage 3 with numPage 4.
        if (currentPage < numPage) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStop()
    {
        // Cancelling here means Volley will not deliver a response to views after the fragment
        // stops.
        if(strReq != null)
            strReq.cancel();
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        // Removes a fallback location request that has not delivered yet, so its callback cannot
        // fire after the view is destroyed.
        if(mFusedLocationClient != null && locationCallback != null)
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroyView();
    }

    /**
     * Caches the lookups of fragment_search_near_me; each field is final and assigned once in the
     * constructor.
     */
    public static class ViewHolder {
        public final RecyclerView productGrid;
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;
        public final RelativeLayout productLayout;
        public final TextView noProductView;

        public ViewHolder(View v) {
            // Despite its name, this RecyclerView is given a vertical linear layout in
            // setSearchProducts.
            productGrid = v.findViewById(R.id.search_product_grid);
            reloadButton = v.findViewById(R.id.search_product_reload_button);
            loadingLayout = v.findViewById(R.id.search_product_reload_loading);
            productLayout = v.findViewById(R.id.layout_product);
            noProductView = v.findViewById(R.id.text_no_product);
        }
    }
}
