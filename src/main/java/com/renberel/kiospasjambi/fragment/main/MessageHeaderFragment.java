package com.renberel.kiospasjambi.fragment.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.main.MessageHeaderAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.MessageHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHeaderFragment extends Fragment {
    private static final String TAG = "MessageHeaderFragment";

    // tags for loading messages
    private static final String TAG_VIEW_MESSAGE = "view_message";
    private static final String TAG_NUM_PAGE = "numPage";
    private static final String TAG_CURRENT_PAGE = "currentPage";
    private static final String TAG_DATA_CURRENT_PAGE = "current_page";
    private static final String TAG_DATA_LAST_PAGE = "last_page";
    // tags for delete messages
    private static final String TAG_REMOVE_MESSAGE_HEADER = "remove_message_header";
    private static final String TAG_FROM_TYPE = "from_type";
    private static final String TAG_FROM_VIEW_UID = "from_view_uid";
    private static final String TAG_TO_TYPE = "to_type";
    private static final String TAG_TO_VIEW_UID = "to_view_uid";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_MESSAGES = "messages";

    private static final int FLAG_ALL = 0;
    private static final int FLAG_UNREAD = 1;

    private StringRequest strReq;
    private StringRequest removeReq;

    private Boolean isFirst = true;

    private View rootView;
    private ViewHolder viewHolder;
    private ArrayList<MessageHeader> messages;

    private PrefManager prefManager;

    private int numPage, currentPage, flag;
    public int adminFlag = 0;

    /**
     * Creates a fragment showing the user's messages.
     */
    public static MessageHeaderFragment newInstance() {
        MessageHeaderFragment myFragment = new MessageHeaderFragment();
        myFragment.adminFlag = FLAG_ALL;
        return myFragment;
    }

    /**
     * Creates a fragment showing the admin messages.
     */
    public static MessageHeaderFragment newInstanceAdmin() {
        MessageHeaderFragment myFragment = new MessageHeaderFragment();
        myFragment.adminFlag = FLAG_UNREAD;
        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message_header, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    public void viewMessageAll() {
        viewHolder.listMessage.setAdapter(null);
        currentPage = 0;
        messages = new ArrayList<>();
        flag = FLAG_ALL;
        viewHolder.allButton.setChecked(true);
        viewMessage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ConstantRequests.REQUEST_READ_MESSAGE) {
            if(flag == FLAG_UNREAD || currentPage == 1) {
                viewHolder.listMessage.setAdapter(null);
                currentPage = 0;
                messages = new ArrayList<>();
            }

            viewMessage();
        } else if (requestCode == ConstantRequests.REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            viewMessage();
        }
    }

    private void init() {
        currentPage = 0;
        messages = new ArrayList<>();

        prefManager = new PrefManager(getActivity());

        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewMessage();
            }
        });

        CustomColor.changeTextColor(getContext(), viewHolder.reloadButton);

        viewHolder.toggleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int selectedId = viewHolder.toggleGroup.getCheckedRadioButtonId();
                View button = viewHolder.toggleGroup.findViewById(selectedId);
                int idx = viewHolder.toggleGroup.indexOfChild(button);
                refreshMessage(idx);
            }
        });

        viewMessage();
    }

    private void viewMessage() {
        // check if internet connection
        if (FunctionsGlobal.isOnline(getActivity())) {
            // check if logged in
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewMessageOnline();
            } else {
                Toast.makeText(getActivity(), getString(R.string.not_login_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void viewMessageOnline() {
        setLoadingLayout();
        String url;
        if(adminFlag == FLAG_UNREAD)
            url = flag == FLAG_UNREAD ? ConstantsUrl.URL_APP_ADMIN_MESSAGE + "?unread=1&page=" + (currentPage + 1) : ConstantsUrl.URL_APP_ADMIN_MESSAGE + "?page=" + (currentPage + 1);
        else
            url = flag == FLAG_UNREAD ? ConstantsUrl.URL_APP_USER_MESSAGE + "?hide_driver=1&unread=1&page=" + (currentPage + 1) : ConstantsUrl.URL_APP_USER_MESSAGE + "?hide_driver=1&page=" + (currentPage + 1);

        strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MESSAGE, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject object = new JSONObject(response);
                            boolean success = object.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (success) {
                                if(!object.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject data = object.getJSONObject(ConstantsTag.TAG_DATA);

                                    // setting current page
                                    currentPage = data.getInt(TAG_DATA_CURRENT_PAGE);
                                    numPage = data.getInt(TAG_DATA_LAST_PAGE);
                                    if (!data.isNull(ConstantsTag.TAG_DATA)) {
                                        messages = MessageHeader.fromJsonMessageHeaderAdmin(messages, data.getJSONArray(ConstantsTag.TAG_DATA));
                                        loadMessages();
                                    }
                                }
                            } else {
                                String errorMsg = object.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MESSAGE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        setReloadButton();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                NetworkResponse networkResponse = e.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    // Print Error!
                    Log.i(TAG, jsonError);

                }
                viewHolder.reloadButton.setVisibility(View.VISIBLE);
                viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MESSAGE);
    }

    @Override
    public void onDestroyView() {
        viewHolder = null;
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        if(strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(strReq != null && strReq.isCanceled() && viewHolder.loadingLayout.getVisibility() == View.VISIBLE) {
            viewMessage();
        }
    }

    private void loadMessages() {
        if (messages != null && messages.size() > 0) {
            viewHolder.messageScroll.setVisibility(View.VISIBLE);
            viewHolder.noMessageView.setVisibility(View.GONE);

            viewHolder.listMessage.setAdapter(new MessageHeaderAdapter(getActivity(), R.layout.list_message_header, messages, this));
        } else {
            viewHolder.messageScroll.setVisibility(View.GONE);
            viewHolder.noMessageView.setVisibility(View.VISIBLE);

            if(flag == FLAG_UNREAD) {
                viewHolder.noMessageView.setText(getString(R.string.message_header_no_message_unread));
            }
            else
                viewHolder.noMessageView.setText(getString(R.string.message_header_no_message));
        }
    }

    public void refreshMessage(int flag) {
        if(this.flag != flag)
            viewHolder.listMessage.setAdapter(null);
        if(this.flag != flag || currentPage == 1) {
            this.flag = flag;
            currentPage = 0;
            messages = new ArrayList<>();
            viewMessage();
        }
    }

    private void setLoadingLayout() {
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    private void setReloadButton() {
        if (currentPage < numPage) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    public void removeMessage(int fromType, String fromId, int toType, String toId, TextView contentText) {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                if(!(((Activity)getContext()).isFinishing())) {
                    removeMessageOnline(fromType, fromId, toType, toId, contentText);
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void removeMessageOnline(final int from_type, final String from_id, final int to_type, final String to_id, final TextView contentText) {
        removeReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MESSAGE_REMOVE_MESSAGE_HEADER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_REMOVE_MESSAGE_HEADER, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject object = new JSONObject(response);
                    // JSON error represent as BOOLEAN
                    boolean error = object.getBoolean(ConstantsTag.TAG_ERROR);
                    // Check for error node in json
                    if (!error) {
                        // set content Text to null
                        contentText.setText(null);
                    } else {
                        // Error in getting json
                        String errorMsg = object.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_REMOVE_MESSAGE_HEADER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REMOVE_MESSAGE_HEADER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_FROM_TYPE, String.valueOf(from_type));
                params.put(TAG_FROM_VIEW_UID, from_id);
                params.put(TAG_TO_TYPE, String.valueOf(to_type));
                params.put(TAG_TO_VIEW_UID, to_id);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(removeReq, TAG_REMOVE_MESSAGE_HEADER);
    }

    public static class ViewHolder {

        public final ListView listMessage;
        public final TextView noMessageView;
        public final ScrollView messageScroll;
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;
        public final RadioGroup toggleGroup;
        public final RadioButton allButton;

        public ViewHolder(View containerView, Activity activity) {
            this.listMessage = containerView.findViewById(R.id.message_list);
            this.noMessageView = containerView.findViewById(R.id.no_message);
            this.messageScroll = containerView.findViewById(R.id.message_scroll);
            this.reloadButton = containerView.findViewById(R.id.reload_button);
            this.loadingLayout = containerView.findViewById(R.id.reload_loading);
            this.toggleGroup = containerView.findViewById(R.id.toggle);
            this.allButton = containerView.findViewById(R.id.all);
        }
    }
}
