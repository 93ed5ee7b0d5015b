/*
 * Loads one partner account's details from the server and shows its name and photo, with a check
 * menu item that closes the host activity with RESULT_OK. onCreateView builds the ViewHolder, and
 * init reads the partner id from the intent and creates the PrefManager before viewPartner checks
 * connectivity and login. viewPartnerOnline posts the id with a bearer token header, and a reply
 * whose success flag is true and whose data is present becomes an Account that loadPartner shows.
 * strReq is kept so onStop can cancel it, and isFirst, reset in onCreate and onDestroy, limits the
 * fetch to the first view creation.
 */
package com.renberel.kiospasjambi.fragment.partner;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerDetailFragment extends Fragment {

    private static final String TAG = PartnerDetailFragment.class.getSimpleName();
    private static final String TAG_VIEW_PARTNER_DETAIL = "view_partner_detail";
    private static final String TAG_PARTNER = "partner";
    /**
     * Form key under which view_uid is posted.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private String view_uid;
    private Account partner;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private View rootView;

    private StringRequest strReq;
    /**
     * Cleared before the first fetch so later view recreations do not fetch again while this
     * instance lives.
     */
    private boolean isFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the flag on each create as well as in onDestroy, so a recreated fragment always
        // fetches once.
        isFirst = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_partner_form, container, false);
        viewHolder = new ViewHolder(rootView,getActivity());
        rootView.setTag(viewHolder);
        init();
        if(isFirst){
            isFirst=false;
            viewPartner();
        } else if (partner != null) {
            loadPartner();
        }

        return rootView;
    }

    public PartnerDetailFragment(){
        // Needed in the constructor so the activity calls onCreateOptionsMenu and delivers the
        // check item to this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.check, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard before finishing; the result carries no data, only RESULT_OK.
        if(item.getItemId()==R.id.check){
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        // Always delegates to super, even after the activity has been told to finish.
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // Read in init, so it is set before viewPartner and getParams use it; it is null if the
        // extra is missing.
        view_uid = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID);
        prefManager = new PrefManager(getActivity());
        viewHolder.toolbarText.setText(getString(R.string.partner_detail_fragment_title));


    }

    private void viewPartner() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewPartnerOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewPartnerOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VIEW_PARTNER_DETAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_DETAIL, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject json = new JSONObject(response);

                    // This endpoint reports a success flag and a message key, unlike the error
                    // flag used for order tracking; a missing flag throws and is only printed.
                    boolean success = json.getBoolean(ConstantsTag.TAG_SUCCESS);

                    if (success) {
                        // Null or absent data means no partner is shown and no message appears.
                        if (!json.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject jsonPartner = json.getJSONObject(ConstantsTag.TAG_DATA);
                            partner = new Account(jsonPartner, 12);
                            loadPartner();
                        }
                    } else {
                        String message = json.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_DETAIL, ConstantsTag.TAG_LOG_ERROR, message));
                        // Shows the server's message to the user, for longer than the connectivity
                        // toasts.
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null for failures without a reply, such as timeouts, so those
                // are not logged at all; the user is never told.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // Decodes the body with the platform's default charset.
                    String json = new String(response.data);
                    Log.i(TAG,json);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // For a stored token abc the header becomes Bearer abc.
                headers.put("Authorization", String.format("Bearer %s",prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return  headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_VIEW_UID, view_uid);
                // Always sends 1 for this key.
                params.put(TAG_PARTNER, String.valueOf(1));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PARTNER_DETAIL);
    }

    private void loadPartner() {
        viewHolder.nameText.setText(partner.name);
        // With no photo the image view keeps its layout default; otherwise the file name is
        // appended to the base photo URL.
        if (partner.photo != null) {
            String photo = ConstantsUrl.URL_USER_PHOTO + partner.photo;
            // Uses the fragment's context, so this only works while the fragment is attached.
            Glide.with(getContext())
                    .load(photo)
                    .apply(FunctionsGlobal.defaultRequestOptions())
                    .into(viewHolder.photoImage);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (strReq != null && strReq.isCanceled() && partner == null) {
            viewPartner();
        }
    }

    @Override
    public void onStop() {
        // Cancelled requests deliver no callbacks, so no reply can reach views after the fragment
        // stops.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    public static class ViewHolder {

        public final TextView toolbarText;
        public final ImageView photoImage;
        public final AppCompatEditText nameText;


        public ViewHolder(View v, Activity a) {
            // Looked up in the activity, so the activity layout must hold the toolbar before this
            // fragment's view is created.
            toolbarText = a.findViewById(R.id.toolbar_title);
            photoImage = v.findViewById(R.id.account_photo);
            nameText = v.findViewById(R.id.account_name);
        }
    }
}
