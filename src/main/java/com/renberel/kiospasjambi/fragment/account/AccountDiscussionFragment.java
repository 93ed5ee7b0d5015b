/*
 * Lists the user's discussions from a POST request and keeps the list's scroll position across
 * state saves and reloads. onCreateView builds the ViewHolder, reads any saved first-visible row
 * into listPosition, and calls viewDiscussion, which sends a request only when online and logged
 * in. onSaveInstanceState and onViewStateRestored keep listPosition in step with the bundle.
 * loadDiscussions scrolls back to that row after installing a new adapter. onActivityResult
 * reloads the list when the discussion request code comes back, and onStop cancels any pending
 * request.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.cta.AccountDiscussionAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Discussion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class untuk AccountDiscussionFragment
 *
 */
public class AccountDiscussionFragment extends Fragment {
    private static final String TAG = AccountDiscussionFragment.class.getSimpleName();
    private static final String TAG_VIEW_ACCOUNT_DISCUSSION = "view_account_discussion";

    private static final String TAG_DISCUSSION = "discussion";
    /**
     * Bundle key for the first visible list row.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";
    /**
     * Index of the row to bring back to the top after a load; 0 means no scrolling is done.
     */
    private int listPosition;

    private ViewHolder viewHolder;
    private View rootView;
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Null until a response arrives; a response without the "discussion" key turns it into an
     * empty list.
     */
    private ArrayList<Discussion> discussions;

    /**
     * Instantiates a new Account discussion fragment.
     *
     */
    public static AccountDiscussionFragment newInstance() {
        return new AccountDiscussionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_account_discussion, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();
        // Restored before viewDiscussion so that the first loadDiscussions can already scroll to
        // it.
        if(savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }
        viewDiscussion();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when no view has been created yet. The field is also updated so a reload within
        // the same instance returns to the same row.
        if(outState != null && viewHolder != null && viewHolder.listDiscussion != null) {
            outState.putInt(SCROLL_POSITION, viewHolder.listDiscussion.getFirstVisiblePosition());
            listPosition = viewHolder.listDiscussion.getFirstVisiblePosition();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(SCROLL_POSITION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, so any result code, including a cancelled one,
        // triggers a fresh fetch.
        if(requestCode == ConstantRequests.REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION) {
            viewDiscussion();
        }
    }

    private void init() {
        prefManager = new PrefManager(getActivity());
    }

    private void viewDiscussion() {
        if(FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            // A logged-out user gets no toast and no request, unlike the offline case.
            if (prefManager.isLoggedIn()) {
                viewDiscussionOnline();
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDiscussionOnline() {
        // Hidden until loadDiscussions decides between the list and the empty view; on a network
        // error it stays hidden.
        viewHolder.listDiscussion.setVisibility(View.INVISIBLE);
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_DISCUSSION_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DISCUSSION, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        if(!jObj.isNull(TAG_DISCUSSION)) {
                            JSONArray jsonArray = jObj.getJSONArray(TAG_DISCUSSION);
                            discussions = Discussion.fromAccountDiscussion(jsonArray);
                            loadDiscussions();
                        } else {
                            discussions = new ArrayList<>();
                            loadDiscussions();
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DISCUSSION, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON redraws from the previous list without a toast; on a first
                    // load that list is null, so the empty view appears.
                    e.printStackTrace();
                    loadDiscussions();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, so the user sees the list stay invisible.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_DISCUSSION, ConstantsTag.TAG_LOG_ERROR, error.getMessage() ));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_DISCUSSION);
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering this response after the fragment stops, so no
        // view updates or toasts happen then.
        if(strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    private void loadDiscussions() {
        if(discussions != null && discussions.size() > 0) {
            viewHolder.listDiscussion.setVisibility(View.VISIBLE);
            viewHolder.noDiscussionView.setVisibility(View.GONE);
            // The adapter also receives this fragment, alongside the row layout and the current
            // list.
            viewHolder.listDiscussion.setAdapter(new AccountDiscussionAdapter(getActivity(), R.layout.list_account_discussion, discussions, this));
            if(listPosition != 0) {
                // The selection is posted so it runs after the ListView has processed the new
                // adapter. For example, with listPosition 12, row 12 ends up at the top once
                // layout completes.
                viewHolder.listDiscussion.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.listDiscussion.setSelection(listPosition);
                    }
                });
            }
            viewHolder.listDiscussion.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listDiscussion.setVisibility(View.GONE);
            viewHolder.noDiscussionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the views looked up once per inflation and is stored as the root view's tag. The
     * toolbar title is read from the activity layout rather than the fragment's view.
     */
    public static class ViewHolder {

        public final TextView toolbarText;
        public final ListView listDiscussion;
        public final TextView noDiscussionView;

        public ViewHolder(View view, Activity activity) {
            // action bar
            toolbarText = activity.findViewById(R.id.toolbar_title);
            // view
            listDiscussion = view.findViewById(R.id.discussion_list);
            noDiscussionView = view.findViewById(R.id.no_discussion);
        }

    }

}
