/*
 * Shows the discussion threads of one item, fetched from the server with a Volley POST keyed by
 * the item id taken from the host activity's intent. onCreateView wires the add button and starts
 * getDiscussion, which sends the request only when the device is online. The response listener
 * stores the item and the parsed threads and lets loadItemDiscussion choose between the list and
 * an empty-state text. After the add-discussion screen returns RESULT_OK the list is fetched
 * again, and onStop cancels a request still pending.
 */
package com.renberel.kiospasjambi.fragment.item;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.item.ItemDiscussionAddActivity;
import com.renberel.kiospasjambi.adapter.item.ItemDiscussionsAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Discussion;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDiscussionFragment extends Fragment {

    private static final String TAG = "ItemDiscussionFragment";
    private static final String TAG_ITEM_DISCUSSION = "item_discussion";
    private static final String TAG_DISCUSSION = "discussion";
    private static final String TAG_DISCUSSIONS = "discussions";
    private static final String TAG_ITEM = "item";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VERSION = "version";

    /**
     * Created in init and again before each request, so getParams reads the current token and
     * language when Volley builds the body.
     */
    private PrefManager prefManager;
    private ViewHolder viewHolder;
    /**
     * Holds only the latest request, for cancellation in onStop; null while nothing has been sent.
     */
    private StringRequest strReq;

    /**
     * Read once from the intent; null if the extra is missing, and sent as is in the POST body, to
     * the add screen and to the adapter.
     */
    private String view_uid;
    /**
     * Replaced only when a response includes a non-null item, so it can stay null or hold an
     * earlier load's item.
     */
    private Item item;
    private ArrayList<Discussion> discussions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_discussion, container, false);
        // Assigned first because init() and the response handling both use the holder.
        view.setTag(viewHolder = new ViewHolder(view, getActivity()));

        Intent intent = getActivity().getIntent();
        this.view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);
        init();
        // The first load follows init so the button works even if this load is skipped while
        // offline.
        getDiscussion();

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any other request code or a cancelled add is ignored, so the list is fetched again only
        // after a new discussion was saved.
        if (requestCode == ConstantRequests.REQUEST_ITEM_DISCUSSION_ADD && resultCode == Activity.RESULT_OK) {
            getDiscussion();
        }
    }

    private void init() {
        prefManager = new PrefManager(getActivity());
        viewHolder.toolbarText.setText(getString(R.string.item_discussion_title));

        viewHolder.addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not logged in: a toast replaces the add screen.
                if (prefManager.isLoggedIn()) {
                    Intent intent = new Intent(getContext(), ItemDiscussionAddActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, view_uid);
                    // Started from the fragment so the result is routed to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, ConstantRequests.REQUEST_ITEM_DISCUSSION_ADD);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        CustomColor.changeBackgroundTintColor(getContext(), viewHolder.addFab);
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.addFab.setImageResource(R.drawable.plus_black);
        }
    }

    private void getDiscussion() {
        // When offline only a toast is shown; the previously loaded list stays visible.
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            getDiscussionOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void getDiscussionOnline() {
        // Both listeners run on the main thread under Volley, which is why they change views
        // without posting.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ITEM_DISCUSSION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject jObjItem, jObjDiscussion;

                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        if (!jObj.isNull(TAG_ITEM)) {
                            jObjItem = jObj.getJSONObject(TAG_ITEM);
                            // The item is optional; a null item leaves the previous item in place.
                            item = new Item(jObjItem, Item.FROM_ITEM_VIEW);
                        }
                        // For example, {"error":false,"discussion":{"discussions":[{...},{...}]}}
                        // yields two threads and a visible list.
                        if (!jObj.isNull(TAG_DISCUSSION)) {
                            jObjDiscussion = jObj.getJSONObject(TAG_DISCUSSION);
                            discussions = Discussion.fromItemDiscussion(jObjDiscussion.getJSONArray(TAG_DISCUSSIONS));
                            loadItemDiscussion();
                        } else {
                            // Without a discussion object the host activity finishes with
                            // RESULT_OK instead of showing this screen.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Unparsable JSON or a missing key falls through to the empty-state view.
                    e.printStackTrace();
                    viewHolder.discussionList.setVisibility(View.GONE);
                    viewHolder.noDiscussionText.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures at the network or HTTP level are only logged and leave the screen
                // unchanged.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ITEM_DISCUSSION, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                // A fixed "version" field of "1" goes with every request, next to the token,
                // language and item id.
                params.put(TAG_VERSION, "1");

                return params;
            }

        };
        // Queued under the "item_discussion" tag in the shared queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_ITEM_DISCUSSION);
    }

    private void loadItemDiscussion() {
        // One or more threads show the list; zero hides it and shows the empty-state text.
        if (discussions.size() > 0) {
            viewHolder.discussionList.setVisibility(View.VISIBLE);
            viewHolder.noDiscussionText.setVisibility(View.GONE);
            // Unlike the replies screen, this adapter also receives view_uid alongside the item,
            // and a fresh adapter replaces the old one on each load.
            viewHolder.discussionList.setAdapter(new ItemDiscussionsAdapter(getContext(),
                    R.layout.list_item_discussions, discussions, view_uid, item));
        } else {
            viewHolder.discussionList.setVisibility(View.GONE);
            viewHolder.noDiscussionText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // Cancelling keeps a response that arrives after onStop from reaching this fragment's
            // views.
            strReq.cancel();
        }
        super.onStop();
    }

    public static class ViewHolder {

        public final TextView toolbarText, noDiscussionText;
        public final ListView discussionList;
        public final FloatingActionButton addFab;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title belongs to the host activity's layout, so it is found there and
            // not in the fragment view.
            this.toolbarText = activity.findViewById(R.id.toolbar_title);
            this.noDiscussionText = view.findViewById(R.id.no_discussion_text);
            this.discussionList = view.findViewById(R.id.discussion_list);
            this.addFab = view.findViewById(R.id.add_discussion_fab);
        }

    }

}
