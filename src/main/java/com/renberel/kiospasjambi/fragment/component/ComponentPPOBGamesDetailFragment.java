/*
 * Shows a game top-up product screen. It reads its arguments, requests the product header and
 * detail list from the product-detail endpoint, and fills a grid with the details. It then
 * collects a user id, plus a server id when input is 2, and opens ComponentPPOBConfirmFragment
 * with the chosen product. onCreateView starts the request before init wires the listeners, and
 * only the response handler calls loadData, which binds the header and the submit button. The grid
 * adapter gets a reference to this fragment, and the public codeGames is the only setter of
 * code_games, which submit requires. The request is cancelled in onStop and resent in onStart only
 * while no header has arrived.
 */
package com.renberel.kiospasjambi.fragment.component;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.component.ComponentPPOBGamesDetailAdapter;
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

public class ComponentPPOBGamesDetailFragment extends Fragment {
    private static final String TAG = ComponentPPOBGamesDetailFragment.class.getSimpleName();

    private PrefManager prefManager;
    private StringRequest strReq;

    private ArrayList<ComponentPPOB> list;
    private ComponentPPOB componentPPOB;

    private ViewHolder viewHolder;

    /**
     * view_uid and code come from the arguments. code_games is set only through codeGames, and
     * user_games is built when submit is pressed.
     */
    private String
            view_uid, user_games, code_games, code;

    /**
     * input 2 shows and requires the server id field. column is the grid span count, type_id 0
     * selects a text keyboard and any other value a numeric one, and discount_flag is passed on
     * unchanged to the confirm screen.
     */
    private int
            category, input, column, type_id, discount_flag;

    /**
     * TAG_VIEW_LIST_GAMES_DETAIL is both the request-queue tag and the log label. The other keys
     * serve as query parameter names and as argument keys.
     */
    private static final String
            TAG_VIEW_LIST_GAMES_DETAIL = "view_list_games_detail",
            TAG_CATEGORY = "category",
            TAG_CODE = "code",
            TAG_VIEW_UID = "view_uid";

    /**
     * Keys for the response JSON and for the confirm screen's argument bundle.
     */
    private static final String
            TAG_HEADER = "header",
            TAG_TITLE = "title",
            TAG_PRODUCT_CODE = "product_code",
            TAG_DISCOUNT_FLAG = "discount_flag",
            TAG_INPUT = "input",
            TAG_DETAILS = "details",
            TAG_COLUMN = "column",
            TAG_TYPE_ID = "type_id";

    private static final String TAG_USER_GAMES = "user_games";

    /**
     * Holds the views found once in onCreateView. The holder is also stored as the root view's
     * tag.
     */
    public static class ViewHolder {
        public final EditText userIdText, serverIdText;
        public final TextView nameGames;
        public final ImageView iconGames, deleteUserId, deleteServerId;
        public final CardView serverIdLayout;
        public final RecyclerView listGames;
        public final Button submitButton;

        public ViewHolder(View view) {
            userIdText = view.findViewById(R.id.id_games);
            serverIdText = view.findViewById(R.id.server_id);
            nameGames = view.findViewById(R.id.name_games);
            iconGames = view.findViewById(R.id.icon_games);
            serverIdLayout = view.findViewById(R.id.server_id_layout);
            listGames = view.findViewById(R.id.list_games);
            submitButton = view.findViewById(R.id.button_submit);
            deleteUserId = view.findViewById(R.id.delete_user_id);
            deleteServerId = view.findViewById(R.id.delete_server_id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ppob_games_detail, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // Without arguments the ints stay 0 and the strings stay null, so input 0 hides the server
        // id field and type_id 0 gives a text keyboard.
        Bundle bundle = getArguments();
        if (bundle != null) {
            view_uid = bundle.getString(TAG_VIEW_UID);
            input = bundle.getInt(TAG_INPUT);
            code = bundle.getString(TAG_CODE);
            category = bundle.getInt(TAG_CATEGORY);
            column = bundle.getInt(TAG_COLUMN);
            type_id = bundle.getInt(TAG_TYPE_ID);
            discount_flag = bundle.getInt(TAG_DISCOUNT_FLAG);
        }

        // type_id 0 gives free text input, and every other value limits the user id to digits.
        if (type_id == 0) {
            viewHolder.userIdText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            viewHolder.userIdText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // The request is asynchronous, so init runs before any response arrives and loadData waits
        // for the response.
        viewListGameDetail();

        init();

        return view;
    }

    /**
     * Checks connectivity first and then login. prefManager is created only on this path, and
     * getHeaders reads it when the request is sent.
     */
    private void viewListGameDetail() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewListGameDetailOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewListGameDetailOnline() {
        // Builds a GET URL such as URL_PRODUCT_DETAIL?category=3&code=X&view_uid=Y, with each
        // value formatted as it stands.
        strReq = new StringRequest(Request.Method.GET,
                String.format("%s?%s=%s&%s=%s&%s=%s",
                        ConstantsUrl.URL_PRODUCT_DETAIL,
                        TAG_CATEGORY, category,
                        TAG_CODE, code,
                        TAG_VIEW_UID, view_uid),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_GAMES_DETAIL, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // When success is false the server message is logged and shown. When
                            // success is true but data is null, nothing happens and the screen
                            // stays empty.
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject data = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                                    JSONObject header = data.getJSONObject(TAG_HEADER);
                                    JSONArray details = data.getJSONArray(TAG_DETAILS);

                                    // Setting componentPPOB also tells onStart that the data has
                                    // loaded, so no resend is needed.
                                    componentPPOB = new ComponentPPOB(header, ComponentPPOB.FROM_PRODUCT_DETAIL_HEADER);

                                    list = ComponentPPOB.fromJsonComponentPPOBDetails(details);

                                    ComponentPPOBGamesDetailAdapter adapter = new ComponentPPOBGamesDetailAdapter(getContext(), list, ComponentPPOBGamesDetailFragment.this);
                                    viewHolder.listGames.setAdapter(adapter);
                                    // column becomes the grid's span count, so a value of 3 lays
                                    // the detail items out three per row.
                                    GridLayoutManager manager = new GridLayoutManager(getContext(), column);
                                    viewHolder.listGames.setLayoutManager(manager);
                                    loadData();
                                }
                            } else {
                                String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_GAMES_DETAIL, ConstantsTag.TAG_LOG_ERROR, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures are only logged, and the user sees no message.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_GAMES_DETAIL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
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

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_LIST_GAMES_DETAIL);
    }

    /**
     * Requires componentPPOB to be set, so it is called only from the success path of the
     * response.
     */
    private void loadData() {
        String image_path = ConstantsUrl.URL_ITEM_IMAGE + componentPPOB.image;
        Glide.with(getContext()).load(image_path).into(viewHolder.iconGames);
        viewHolder.nameGames.setText(componentPPOB.name);
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order. First both fields empty with input 2, then server id empty
                // with input 2, then user id empty. For example, with input 2, user "" and server
                // "45", the first two checks fail and the user id warning appears. With input 1
                // the server id field is never checked.
                if (viewHolder.userIdText.getText().toString().isEmpty() && viewHolder.serverIdText.getText().toString().isEmpty() && input == 2) {
                    Toast.makeText(getContext(), R.string.component_ppob_games_user_id_and_server_id_warning, Toast.LENGTH_SHORT).show();
                } else if (viewHolder.serverIdText.getText().toString().isEmpty() && input == 2) {
                    Toast.makeText(getContext(), R.string.component_ppob_games_server_id_warning, Toast.LENGTH_SHORT).show();
                } else if (viewHolder.userIdText.getText().toString().isEmpty()) {
                    Toast.makeText(getContext(), R.string.component_ppob_games_user_id_warning, Toast.LENGTH_SHORT).show();
                } else {
                    // code_games stays null until codeGames is called, so submit shows a warning
                    // until a product has been chosen.
                    if (code_games != null && getActivity() != null) {
                        FunctionsGlobal.HideSoftKeyboard(getActivity());
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        Bundle bundle = new Bundle();
                        bundle.putString(TAG_TITLE, componentPPOB.name);
                        bundle.putString(TAG_VIEW_UID, view_uid);
                        bundle.putString(TAG_PRODUCT_CODE, code_games);
                        bundle.putInt(TAG_DISCOUNT_FLAG, discount_flag);
                        // The confirm screen always receives the code "1" here, whatever code this
                        // screen was opened with.
                        bundle.putString(TAG_CODE, "1");

                        if (input == 2) {
                            // The two ids are joined with no separator, so user "12345" and server
                            // "678" become "12345678".
                            user_games = viewHolder.userIdText.getText().toString() + viewHolder.serverIdText.getText().toString();
                        } else {
                            user_games = viewHolder.userIdText.getText().toString();
                        }

                        bundle.putString(TAG_USER_GAMES, user_games);
                        Fragment fragment = new ComponentPPOBConfirmFragment();
                        // The four animations cover enter, exit, pop-enter and pop-exit. The
                        // confirm screen is added over this one rather than replacing it, and it
                        // is pushed on the back stack so Back returns here.
                        fragmentTransaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
                        fragmentTransaction.add(R.id.container, fragment);
                        fragmentTransaction.addToBackStack(fragment.getClass().getName());
                        fragmentTransaction.commit();
                        fragment.setArguments(bundle);
                    }else {
                        Toast.makeText(getContext(), R.string.component_ppob_games_warning, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Public setter for the selected product code. It returns the value it stored.
     */
    public String codeGames(String code) {
        this.code_games = code;
        return code_games;
    }

    private void init() {
        // The server id card is shown only when input is 2, matching the checks in the submit
        // handler.
        if (input == 2) {
            viewHolder.serverIdLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.serverIdLayout.setVisibility(View.GONE);
        }

        viewHolder.userIdText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each field's clear icon shows while the field has text. INVISIBLE keeps the
                // icon's layout space, so the field does not shift.
                if (s.length() > 0) {
                    viewHolder.deleteUserId.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deleteUserId.setVisibility(View.INVISIBLE);
                }
            }
        });

        viewHolder.serverIdText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    viewHolder.deleteServerId.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deleteServerId.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Clearing the Editable fires the text watcher above, which hides the icon again.
        viewHolder.deleteUserId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.userIdText.getText().clear();
            }
        });

        viewHolder.deleteServerId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.serverIdText.getText().clear();
            }
        });

        // Turns off the grid's own nested scrolling, so it scrolls together with its parent.
        viewHolder.listGames.setNestedScrollingEnabled(false);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.submitButton, 15);
    }

    @Override
    public void onStart() {
        super.onStart();
        // On the first start the request exists but is not cancelled, so nothing is resent. After
        // onStop has cancelled it, a resend happens only if componentPPOB is still null, so data
        // that has already loaded is kept.
        if (strReq != null && strReq.isCanceled() && componentPPOB == null) {
            viewListGameDetail();
        }
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering the response while the fragment is stopped, and
        // it also marks the request for the resend check in onStart.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }
}
