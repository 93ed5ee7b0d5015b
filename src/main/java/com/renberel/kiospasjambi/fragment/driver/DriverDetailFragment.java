/*
 * Shows one driver's name, licence plate, model, vehicle types and photo, for the driver whose id
 * is read from the host activity's intent. On the first view creation it fetches the courier icon
 * list. Only when that succeeds does it request the driver record, because vehicle types are
 * turned into labels by matching them against those icons. Both requests carry bearer-token and
 * language headers from PrefManager and share the strReq field. So onStop cancels whichever
 * request is current, and onStart restarts the chain from the icon fetch when a cancelled request
 * left no driver loaded.
 */
package com.renberel.kiospasjambi.fragment.driver;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.CourrierIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverDetailFragment extends Fragment {

    private static final String TAG = DriverDetailFragment.class.getSimpleName();

    /**
     * Each tag is used as the log prefix and as the queue tag when its request is added.
     */
    private static final String TAG_VIEW_APP_DRIVER_ICON = "view_app_driver_icon";
    private static final String TAG_VIEW_DRIVER = "view_driver";

    /**
     * Form parameter keys posted to the driver detail endpoint by getParams.
     */
    private static final String TAG_VIEW_UID = "view_uid";

    private static final String TAG_DRIVER = "driver";

    private ViewHolder viewHolder;
    private View rootView;
    /**
     * Driver id taken from the intent in init and posted as the view_uid parameter.
     */
    private String view_uid;
    private PrefManager prefManager;
    /**
     * Filled by the icon response before viewDriver runs, so loadDriver can iterate it.
     */
    private ArrayList<CourrierIcon> courrierIcons;
    /**
     * Stays null until a driver response parses; onStart treats null as "chain not finished".
     */
    private Account driver;
    /**
     * Reset in onCreate and cleared on the first onCreateView, so a later onCreateView on the same
     * instance does not start the fetch again.
     */
    private boolean isFirst = true;

    /**
     * Both network methods overwrite this field, so only the most recently created request can be
     * cancelled or checked in onStart.
     */
    private StringRequest strReq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_form,container,false);
        viewHolder = new ViewHolder(rootView,getActivity());
        rootView.setTag(viewHolder);
        // init must run first: the request's header and parameter callbacks read prefManager and
        // view_uid, which init sets.
        init();
        if(isFirst){
            isFirst = false;
            viewAppDriverIcon();
        }
        return rootView;
    }

    /**
     * Registering for the options menu is what makes onCreateOptionsMenu inflate the check item.
     */
    public DriverDetailFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.check, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The check item saves nothing; it hides the keyboard, returns RESULT_OK and closes the
        // host activity.
        if (itemId == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void init(){
        view_uid = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID);
        prefManager = new PrefManager(getActivity());
        viewHolder.toolbarText.setText(getString(R.string.driver_detail_fragment_title));
    }

    //<editor-fold desc="Network app driver icon">
    private void viewAppDriverIcon(){
        // When offline only a toast is shown; strReq stays null on a first attempt, so onStart
        // will not retry it.
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewAppDriverIconOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAppDriverIconOnline(){
        // The icon URL is the base URL with the app_view_uid string resource appended; no body is
        // sent.
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_APP_COURRIER_ICON_VIEW_ALL
                + getString(R.string.app_view_uid),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON,
                                ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Expected shape: a boolean under TAG_SUCCESS, an array under
                            // TAG_DATA, and a text under TAG_MESSAGE on failure. A missing key
                            // throws JSONException, which is only printed, with no toast.
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONArray jsonArray = jsonObject.getJSONArray(ConstantsTag.TAG_DATA);
                                    courrierIcons = CourrierIcon.fromJsonCourrierIcon(jsonArray,getContext());
                                    viewDriver();
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String errorMessage = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON,
                                        ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null){
                    // The error body is decoded with the platform default charset only for
                    // logging. The same toast is shown for every HTTP failure.
                    String jsonError = new String(response.data);
                    Log.i(TAG, jsonError);
                }
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Headers are built when the queue sends the request, so the token and language
                // are read at that moment, not when the request is created.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER_ICON);
    }
    //</editor-fold>

    //<editor-fold desc="Network view driver">
    private void viewDriver(){
        if (FunctionsGlobal.isOnline(getActivity())) {
            // The login check happens only here, after the icon step, which already sent the
            // stored token.
            if(prefManager.isLoggedIn()) {
                viewDriverOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_text,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDriverOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VIEW_DRIVER_DETAIL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER,
                                ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                // A success with null data shows nothing and gives no message;
                                // driver stays null, so a later onStart will restart the chain.
                                if(!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject jsonObjectDriver = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                                    driver = new Account(jsonObjectDriver, Account.FROM_ADMIN_DRIVER_DETAIL);
                                    loadDriver();
                                }
                            } else {
                                String errorMessage = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER,
                                        ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null){
                    String jsonError = new String(response.data);
                    Log.i(TAG, jsonError);
                }
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_VIEW_UID, view_uid);
                // The driver flag is always posted as "1"; view_uid may be null if the intent
                // lacked the extra.
                params.put(TAG_DRIVER, String.valueOf(1));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DRIVER);
    }
    //</editor-fold>

    private void loadDriver(){
        // Called only from the driver response, so driver and courrierIcons are both set by then.
        viewHolder.nameText.setText(driver.name);
        viewHolder.licensePlateText.setText(driver.driver_license_plate);
        viewHolder.modelText.setText(driver.driver_model);
        if(driver.driverTypesStr != null && driver.driverTypesStr.length > 0){
            viewHolder.typeLabelText.setVisibility(View.VISIBLE);
            StringBuilder driverTypes = new StringBuilder();
            int driverTypesStrLength = driver.driverTypesStr.length;
            String[] courrierTypes = getContext().getResources().getStringArray(R.array.vehicle_type);
            int courrierIconsLength = courrierIcons.size();
            // For each icon slot i and each type code j: a non-null icon is matched by its
            // courrier_type. A null slot falls back to vehicle_type[i] when the code equals i.
            // Example: icons [null, icon(type 3, name N)] and codes {"0","3"} give ",
            // vehicle_type[0], N". Output follows icon order, every code must parse as an int, and
            // icons sharing a type are each appended.
            for(int i = 0; i < courrierIconsLength; i++){
                for (int j = 0; j < driverTypesStrLength; j++){
                    if (courrierIcons.get(i) != null &&
                            courrierIcons.get(i).courrier_type == Integer.parseInt(driver.driverTypesStr[j])) {
                        driverTypes.append(", ").append(courrierIcons.get(i).name);
                    } else if (courrierIcons.get(i) == null && i == Integer.parseInt(driver.driverTypesStr[j])) {
                        // Guards the fallback lookup against indexes beyond the vehicle_type
                        // array.
                        if (i < courrierTypes.length) {
                            driverTypes.append(", ").append(courrierTypes[i]);
                        }
                    }
                }
            }
            // substring(2) drops the leading ", " of the first entry. If nothing matched, the
            // label stays visible with its layout text.
            if(driverTypes.length() > 0){
                viewHolder.typeLabelText.setText(String.format(Locale.getDefault(),
                        getContext().getString(R.string.admin_driver_detail_driver_types),
                        driverTypes.substring(2)));
            }
        } else {
            viewHolder.typeLabelText.setVisibility(View.GONE);
        }
        // The photo name is appended to the base photo URL; a null photo leaves the image view
        // unchanged.
        if(driver.photo != null) {
            String photoUrl = ConstantsUrl.URL_USER_PHOTO + driver.photo;
            Glide.with(getContext())
                    .load(photoUrl)
                    .apply(FunctionsGlobal.defaultRequestOptions())
                    .into(viewHolder.photoImage);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts from the icon step only if the last request was cancelled (by onStop) and no
        // driver was loaded yet.
        if(strReq != null && strReq.isCanceled() && driver == null) {
            viewAppDriverIcon();
        }
    }

    @Override
    public void onStop() {
        // Volley delivers no callbacks for a cancelled request, so no UI updates reach a stopped
        // fragment.
        if(strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * The toolbar title is looked up in the activity's layout; the other views come from the
     * inflated fragment view.
     */
    public static class ViewHolder{

        public final TextView toolbarText;
        public final AppCompatEditText nameText;
        public final AppCompatEditText licensePlateText;
        public final AppCompatEditText modelText;
        public final TextView typeLabelText;
        public final ImageView photoImage;
        public final Button typeButton;

        public ViewHolder(View view, Activity activity){
            toolbarText = activity.findViewById(R.id.toolbar_title);
            nameText = view.findViewById(R.id.account_name);
            licensePlateText = view.findViewById(R.id.driver_license_plate);
            modelText = view.findViewById(R.id.driver_model);
            typeLabelText = view.findViewById(R.id.type_label);
            photoImage = view.findViewById(R.id.account_photo);
            typeButton = view.findViewById(R.id.type_button);
        }
    }
}
