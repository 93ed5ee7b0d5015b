/*
 * Shows a grid of game products from the product-detail endpoint and opens a detail screen for the
 * one the user picks. On the first onCreateView it reads view_uid, name, column, category and
 * discount_flag from the arguments, checks connectivity and login, then sends an authenticated
 * GET. The success handler builds the header model, the item list, the adapter and the grid, and
 * only then wires the submit button. The adapter receives this fragment, and the public setters at
 * the bottom fill the code, input, category, column and type id fields that both the submit button
 * and showButton copy into the detail fragment's arguments. onStop cancels the pending request,
 * and onStart sends it again if it was cancelled before any header arrived.
 */
package com.renberel.kiospasjambi.fragment.component;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.component.ComponentPPOBGamesAdapter;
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

public class ComponentPPOBGamesFragment extends Fragment {

    private static final String TAG = ComponentPPOBGamesFragment.class.getSimpleName();

    /**
     * Rebuilt on every onCreateView, so it always points at the views of the current layout.
     */
    private ViewHolder viewHolder;

    /**
     * Created only inside viewListGames when the device is online. getHeaders reads it, so it must
     * be set before a request is queued, which the call order there ensures.
     */
    private PrefManager prefManager;

    /**
     * Header model of the last successful response; while it is null, onStart treats the data as
     * not yet loaded.
     */
    private ComponentPPOB componentPPOB;

    private ArrayList<ComponentPPOB> list;

    /**
     * Kept so that onStop can cancel the request and onStart can tell whether it was cancelled.
     */
    private StringRequest strReq;

    /**
     * view_uid and name come from the arguments, and name is sent as the "code" query value. code
     * is filled by codeGames and stays null until an item is chosen, which is what the submit
     * checks test.
     */
    private String view_uid, name,code;
    /**
     * column, category and discount_flag come from the arguments. category_games, column_games,
     * type_id and input are filled by the setters and are forwarded to the detail screen in place
     * of this fragment's own category and column.
     */
    private int column,category,category_games,column_games,type_id,discount_flag,input;

    /**
     * An instance field, so only the first onCreateView of this fragment instance starts a fetch;
     * later view recreations of the same instance do not.
     */
    private boolean isFirst = true;

    // json tags
    private static final String TAG_VIEW_LIST_GAMES = "view_list_games";
    /**
     * These keys serve as query-parameter names in the request URL and as argument-bundle keys for
     * both this fragment and the detail fragment.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_CODE = "code";
    private static final String TAG_HEADER = "header";
    private static final String TAG_DETAILS = "details";
    private static final String TAG_NAME = "name";
    private static final String TAG_TYPE_ID = "type_id";
    private static final String TAG_INPUT = "input";
    private static final String TAG_COLUMN = "column";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";

    public ComponentPPOBGamesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_ppob_games, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // With no arguments the fields keep their defaults: null strings and 0 ints. Missing keys
        // likewise give null from getString and 0 from getInt.
        Bundle bundle = getArguments();
        if (bundle != null) {
            view_uid = bundle.getString(TAG_VIEW_UID);
            name = bundle.getString(TAG_NAME);
            column = bundle.getInt(TAG_COLUMN);
            category = bundle.getInt(TAG_CATEGORY);
            discount_flag = bundle.getInt(TAG_DISCOUNT_FLAG);
        }

        if (isFirst) {
            isFirst = false;
            viewListGames();
        }

        // Runs on every view creation, unlike the fetch above, because the styling applies to the
        // newly inflated views.
        init();

        return view;
    }

    private void init() {
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.submitButton,15);
        // Keeps the grid out of nested scrolling so that an enclosing scrolling parent handles the
        // scroll.
        viewHolder.listGames.setNestedScrollingEnabled(false);
    }

    private void viewListGames() {
        // Connectivity is checked before login. Each failure shows a short toast and sends
        // nothing, which leaves strReq unchanged.
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getContext());
            if (prefManager.isLoggedIn()) {
                viewListGamesOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewListGamesOnline() {
        // Example: category 3, name "Free Fire" and view_uid "abc" give
        // URL_PRODUCT_DETAIL?category=3&code=Free%20Fire&view_uid=abc. Only name is passed through
        // Uri.encode, and a null view_uid is formatted as the text "null".
        strReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_PRODUCT_DETAIL, TAG_CATEGORY, category, TAG_CODE, Uri.encode(name), TAG_VIEW_UID, view_uid), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_GAMES, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException when the success key is missing, and that
                    // exception lands in the catch below. A success response whose data is null
                    // changes nothing on screen.
                    if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject objData = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                            JSONObject objHeader = objData.getJSONObject(TAG_HEADER);
                            JSONArray objDetails = objData.getJSONArray(TAG_DETAILS);
                            componentPPOB = new ComponentPPOB(objHeader, ComponentPPOB.FROM_PRODUCT_DETAIL_HEADER);
                            list = ComponentPPOB.fromJsonComponentPPOBGames(objDetails);
                            // The response can arrive after the fragment has detached, in which
                            // case getActivity is null and the UI update is skipped.
                            if (getActivity() != null) {
                                ComponentPPOBGamesAdapter adapter = new ComponentPPOBGamesAdapter(getActivity(), list, ComponentPPOBGamesFragment.this);
                                viewHolder.listGames.setAdapter(adapter);
                                // column is the span count of the grid. GridLayoutManager rejects
                                // values below 1, including the 0 that a missing argument gives.
                                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), column);
                                viewHolder.listGames.setLayoutManager(gridLayoutManager);
                                // The submit listener is set only once a list is shown; until
                                // then, clicking the button does nothing.
                                loadData();
                            }
                        }
                    } else {
                        String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_GAMES, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed body is only printed, and the screen stays as it was.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; the user sees no message.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_GAMES, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }
        };
        // The tag groups this request in the shared queue under the name view_list_games.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_LIST_GAMES);
    }

    private void loadData() {
        // button submit
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // code stays null until codeGames has been called, and getActivity is null once
                // the fragment is detached; either case shows the warning instead of navigating.
                if (code != null && getActivity() != null) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString(TAG_VIEW_UID, view_uid);
                    bundle.putString(TAG_CODE, code);
                    bundle.putInt(TAG_INPUT, input);
                    // The category and column sent to the detail screen are the values of the
                    // chosen item, not those this fragment received.
                    bundle.putInt(TAG_CATEGORY, category_games);
                    bundle.putInt(TAG_COLUMN, column_games);
                    bundle.putInt(TAG_TYPE_ID, type_id);
                    bundle.putInt(TAG_DISCOUNT_FLAG, discount_flag);
                    Fragment fragment = new ComponentPPOBGamesDetailFragment();
                    ft.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave,
                            R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                    // add keeps this fragment underneath the detail screen, and addToBackStack
                    // lets Back pop the detail screen and return here.
                    ft.add(R.id.container, fragment);
                    ft.addToBackStack(fragment.getClass().getName());
                    ft.commit();
                    fragment.setArguments(bundle);
                } else {
                    Toast.makeText(getContext(), R.string.fragment_component_ppob_game_warning, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Performs the same navigation as the submit listener without a click, with the same
     * requirement that code is set and the same warning when it is not.
     */
    public void showButton() {
        if (code != null && getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString(TAG_VIEW_UID, view_uid);
            bundle.putString(TAG_CODE, code);
            bundle.putInt(TAG_INPUT, input);
            bundle.putInt(TAG_CATEGORY, category_games);
            bundle.putInt(TAG_COLUMN, column_games);
            bundle.putInt(TAG_TYPE_ID, type_id);
            bundle.putInt(TAG_DISCOUNT_FLAG, discount_flag);
            Fragment fragment = new ComponentPPOBGamesDetailFragment();
            ft.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave,
                    R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
            ft.add(R.id.container, fragment);
            ft.addToBackStack(fragment.getClass().getName());
            ft.commit();
            fragment.setArguments(bundle);
        } else {
            Toast.makeText(getContext(), R.string.fragment_component_ppob_game_warning, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-fetches only when a request exists, was cancelled by onStop, and no header had
        // arrived. A load that finished before the stop is not repeated.
        if (strReq != null && strReq.isCanceled() && componentPPOB == null) viewListGames();
    }

    @Override
    public void onStop() {
        // Cancelling before super.onStop means Volley delivers no response for this request, so no
        // callback touches the views while the fragment is stopped.
        if (strReq != null) strReq.cancel();
        super.onStop();
    }

    /**
     * Looks up the layout's views once per inflated view; the same holder is also stored as the
     * view's tag.
     */
    public static class ViewHolder {
        public final RecyclerView listGames;
        public final Button submitButton;
        public final RelativeLayout buttonLayout;

        public ViewHolder(View v) {
            listGames = v.findViewById(R.id.list_games);
            submitButton = v.findViewById(R.id.button_submit);
            buttonLayout = v.findViewById(R.id.button_layout);
        }
    }

    /**
     * Each setter stores its value for the next navigation to the detail screen and returns the
     * argument unchanged.
     */
    public int categoryGames(int x) {
        this.category_games = x;
        return x;
    }

    public int columnGames(int x) {
        this.column_games = x;
        return x;
    }

    public int typeId(int x) {
        this.type_id = x;
        return x;
    }

    public int inputGames(int x) {
        this.input = x;
        return x;
    }

    /**
     * Setting a non-null code is what makes submit and showButton navigate instead of showing the
     * warning.
     */
    public String codeGames(String x) {
        this.code = x;
        return x;
    }
}
