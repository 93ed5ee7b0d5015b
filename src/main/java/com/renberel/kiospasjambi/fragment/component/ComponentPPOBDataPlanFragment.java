/*
 * A screen that looks up data plans for a number the user types, shows the plans in a list and
 * opens a confirmation screen for the chosen one. Typing or a phone passed in the arguments leads
 * to checkNumber, which checks the connection and login and then sends one GET request. A
 * successful response fills the icon, the list adapter and the submit button through loadData. The
 * field product_code is cleared on every new result and set through productCode, and submit only
 * proceeds once it is set. At most one request is tracked in strReq: it is cancelled before each
 * new lookup and on stop, and onStart may retry it.
 */
package com.renberel.kiospasjambi.fragment.component;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.component.ComponentPPOBDataPlanAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.ComponentPPOB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentPPOBDataPlanFragment extends Fragment {
    private static final String TAG = ComponentPPOBDataPlanFragment.class.getSimpleName();
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_PHONE = "phone";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_PRODUCT_CODE = "product_code";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";

    private static final String TAG_DETAILS = "details";
    private static final String TAG_HEADER = "header";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CODE = "code";
    private static final String TAG_VIEW_CHECK_NUMBER = "view_check_number";

    // Volley Utility
    private StringRequest strReq;

    // Preference Manager Class
    private PrefManager prefManager;

    /**
     * These are filled from the fragment arguments when present; getInt gives 0 for a missing
     * category or discount_flag, and the values are sent with the lookup and passed on to the
     * confirm screen.
     */
    private String view_uid;
    private String phone;
    private int category;
    private String product_code;
    private int discount_flag;

    // Views and data list
    private ViewHolder viewHolder;
    private ArrayList<ComponentPPOB> listPPOB;
    private ComponentPPOB componentPPOB;

    /**
     * This is an instance field, so the prefill from phone runs only on the first onCreateView of
     * this instance; a view rebuilt later keeps whatever the EditText restores instead.
     */
    private boolean isFirst = true;

    public ComponentPPOBDataPlanFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_ppob_data_plan, container, false);

        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        Bundle extras = getArguments();
        if (extras != null) {
            view_uid = extras.getString(TAG_VIEW_UID);
            phone = extras.getString(TAG_PHONE);
            category = extras.getInt(TAG_CATEGORY);
            discount_flag = extras.getInt(TAG_DISCOUNT_FLAG);
        }

        // checkFirst runs before init attaches the TextWatcher, so its setText does not fire the
        // watcher, and checkFirst calls checkNumber itself.
        if (isFirst) {
            isFirst = false;
            checkFirst();
        }

        init();

        return rootView;
    }

    private void checkFirst() {
        // A non-null phone fills the field and starts a lookup right away; otherwise the field is
        // emptied and the delete icon hidden.
        if (phone != null) {
            viewHolder.codeText.setText(phone);
            viewHolder.deleteView.setVisibility(View.VISIBLE);
            checkNumber();
        } else {
            viewHolder.codeText.setText("");
            viewHolder.deleteView.setVisibility(View.INVISIBLE);
        }
    }

    private void init() {

        viewHolder.codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted by this one change, so single typed
                // characters (count 1) never get here; only pasting or setting five or more
                // characters at once triggers a lookup.
                if (count > 4) {
                    checkNumber();
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A lookup fires when the text reaches exactly four characters, for example after
                // typing the fourth digit of "0812", and again when deleting back from five to
                // four. Typing a fifth or later character one at a time does not query again.
                if(s.length() == 4) {
                    checkNumber();
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                } else if (s.length() < 4) {
                    // Under four characters the list, icon and submit button are hidden, so a plan
                    // from an earlier number cannot be submitted.
                    viewHolder.noDataPlanLayout.setVisibility(View.VISIBLE);
                    viewHolder.iconView.setVisibility(View.INVISIBLE);
                    viewHolder.listDataPlanLayout.setVisibility(View.INVISIBLE);
                    viewHolder.submitButton.setVisibility(View.INVISIBLE);
                }

                if (s.length() > 0) {
                    viewHolder.deleteView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deleteView.setVisibility(View.INVISIBLE);
                }
            }
        });

        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with length 0, which hides the results
                // and the delete icon.
                viewHolder.codeText.getText().clear();
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.submitButton, 10);
    }

    private void checkNumber() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            // prefManager is assigned here, and getHeaders in checkNumberOnline reads it, so
            // checkNumberOnline must only run after this line.
            prefManager = new PrefManager(getContext());
            if (prefManager.isLoggedIn()) {
                checkNumberOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkNumberOnline() {
        // Cancelling the earlier request keeps a slow response for an older number from
        // overwriting the result for the current one.
        if (strReq != null) {
            strReq.cancel();
        }
        // The query carries category, the typed code encoded with Uri.encode, and view_uid; for
        // category 3 and code "0812" it becomes
        // URL_PRODUCT_DETAIL?category=3&code=0812&view_uid=<view_uid>.
        strReq = new StringRequest(Request.Method.GET,
                String.format("%s?%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_PRODUCT_DETAIL, TAG_CATEGORY, category, TAG_CODE, Uri.encode(viewHolder.codeText.getText().toString()), TAG_VIEW_UID, view_uid),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECK_NUMBER, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // If success is true but data is null, nothing changes and the screen
                            // keeps its previous state; if success is false, the server message is
                            // logged and shown.
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject jsonData = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                                    JSONObject jsonContent = jsonData.getJSONObject(TAG_HEADER);
                                    JSONArray jsonItemLists = jsonData.getJSONArray(TAG_DETAILS);

                                    componentPPOB = new ComponentPPOB(jsonContent, ComponentPPOB.FROM_PRODUCT_DETAIL_HEADER);
                                    // Resetting the selection means a plan picked for an earlier
                                    // number is not carried over to the new list.
                                    product_code = null;
                                    listPPOB = ComponentPPOB.fromJsonComponentPPOBDetails(jsonItemLists);

                                    ComponentPPOBDataPlanAdapter adapter = new ComponentPPOBDataPlanAdapter(getContext(), listPPOB, ComponentPPOBDataPlanFragment.this);
                                    viewHolder.listDataPlanView.setAdapter(adapter);

                                    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                                    viewHolder.listDataPlanView.setLayoutManager(layoutManager);
                                    // loadData reads componentPPOB.image, so it has to run after
                                    // componentPPOB is set above.
                                    loadData();
                                }
                            } else {
                                // Error in request
                                String errorMsg = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECK_NUMBER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A malformed body or a missing success, header or details key ends
                            // here; it is only printed, and the views stay as they were.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged, and the user sees no message.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECK_NUMBER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        // The request is queued under the view_check_number tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CHECK_NUMBER);
    }

    private void loadData() {
        // The icon URL is the image base URL with the header's image value appended.
        String url = ConstantsUrl.URL_ITEM_IMAGE + componentPPOB.image;
        Glide.with(getContext()).load(url).into(viewHolder.iconView);

        viewHolder.listDataPlanLayout.setVisibility(View.VISIBLE);
        viewHolder.noDataPlanLayout.setVisibility(View.INVISIBLE);
        viewHolder.submitButton.setVisibility(View.VISIBLE);

        // The click listener is set again after each successful lookup, replacing the previous
        // one, and it reads the current product_code and text when it is clicked.
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // product_code stays null until productCode is called after the latest lookup;
                // until then the warning toast is shown instead.
                if (product_code != null && getActivity() != null) {
                    FunctionsGlobal.HideSoftKeyboard(getActivity());

                    FragmentManager fragManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragTransaction = fragManager.beginTransaction();

                    // declare data passed to the confirm fragment
                    Bundle data = new Bundle();
                    data.putString(TAG_TITLE, getString(R.string.component_ppob_data_plan_title));
                    data.putString(TAG_VIEW_UID, view_uid);
                    data.putString(TAG_PRODUCT_CODE, product_code);
                    // The confirm screen gets the number as it is at click time, which may differ
                    // from the number used for the lookup if it was edited to five or more
                    // characters afterwards.
                    data.putString(TAG_CODE, viewHolder.codeText.getText().toString());
                    data.putInt(TAG_DISCOUNT_FLAG, discount_flag);

                    Fragment fragment = new ComponentPPOBConfirmFragment();

                    // set animation when opening the fragment
                    fragTransaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);

                    // add fragment to the container
                    fragTransaction.add(R.id.container, fragment);

                    // add back stack to fragment when previous fragment not destroyed
                    fragTransaction.addToBackStack(fragment.getClass().getName());

                    // call fragment transition
                    fragTransaction.commit();

                    // pass data to fragment
                    fragment.setArguments(data);
                } else {
                    Toast.makeText(getContext(), R.string.component_ppob_data_plan_warning, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // This resumes a lookup that onStop cancelled before any header arrived; once
        // componentPPOB is set, returning to the screen does not query again.
        if (strReq != null && strReq.isCanceled() && componentPPOB == null) {
            checkNumber();
        }
    }

    @Override
    public void onStop() {
        // Cancelling on stop keeps responses from updating a screen that is not visible; onStart
        // uses the cancelled state to decide whether to retry.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Holds the views found once in onCreateView; the instance is also stored as the root view's
     * tag.
     */
    public static class ViewHolder {
        public final EditText codeText;
        public final ImageView iconView, deleteView;
        public final LinearLayout listDataPlanLayout;
        public final RecyclerView listDataPlanView;
        public final Button submitButton;
        public final LinearLayout noDataPlanLayout;

        public ViewHolder(View rootView) {
            codeText = rootView.findViewById(R.id.code);
            iconView = rootView.findViewById(R.id.icon);
            deleteView = rootView.findViewById(R.id.delete);

            listDataPlanLayout = rootView.findViewById(R.id.list_data_plan_layout);
            listDataPlanView = rootView.findViewById(R.id.list_data_plan);
            submitButton = rootView.findViewById(R.id.button_submit);
            noDataPlanLayout = rootView.findViewById(R.id.no_data_plan_layout);
        }
    }

    /**
     * Records the selected plan code, which enables submitting it, and returns the same value.
     */
    public String productCode(String product_code) {
        this.product_code = product_code;
        return this.product_code;
    }
}
