/*
 * Posts a new top-level comment on an item's discussion. The send button reads the comment box,
 * and if it is non-empty and the device is online, POSTs the comment with the user token, the
 * language and the item's view_uid taken from the host intent. A response with error=false sets
 * RESULT_OK and finishes the host activity, so the launching screen learns a comment was added.
 * error=true or unparsable JSON shows a toast, a network failure is only logged, and onStop
 * cancels a pending request.
 */
package com.renberel.kiospasjambi.fragment.item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDiscussionAddFragment extends Fragment {
	private static final String TAG = ItemDiscussionAddFragment.class.getSimpleName();

	// LogCat tag
	private static final String TAG_ITEM_DISCUSSION_ADD = "item_discussion_add";

	// Json tag
	private static final String TAG_VIEW_UID = "view_uid";
	/**
	 * POST body field names. getParams sends them alongside the shared token and language keys.
	 */
	private static final String TAG_COMMENT = "comment";

	private ViewHolder viewHolder;

	private PrefManager prefManager;

	private StringRequest strReq;
	/**
	 * From EXTRA_SELECTED_LIST_VIEW_ID; sent as view_uid to name the item the comment belongs to.
	 */
	private String view_uid;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_item_discussion_add, container, false);
		viewHolder = new ViewHolder(rootView, getActivity());
		rootView.setTag(viewHolder);

		Intent intent = getActivity().getIntent();
		view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);

		init();

		return rootView;
	}

	/**
	 * prefManager must be set here before any send, because getParams reads the token and language
	 * from it.
	 */
	private void init() {
		prefManager = new PrefManager(getActivity());
		viewHolder.toolbarText.setText(getString(R.string.item_discussion_add_title));

		viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String comment = viewHolder.commentText.getText().toString();
				// Only an empty box is ignored; text of only spaces has non-zero length and is
				// sent as it is.
				if (comment.length() > 0) {
					sendDiscussion(comment);
				}
			}
		});
		CustomColor.changeBackgroundColor(getContext(), viewHolder.sendButton);
	}

	private void sendDiscussion(final String comment) {
		if (FunctionsGlobal.isOnline(getActivity())) {
			sendDiscussionOnline(comment);
		} else {
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void sendDiscussionOnline(final String comment) {
		strReq = new StringRequest(Request.Method.POST,
			ConstantsUrl.URL_ITEM_DISCUSSION_ADD, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG,
					String.format("[%s][%s] %s",
						TAG_ITEM_DISCUSSION_ADD,
						ConstantsTag.TAG_LOG_RESPONSE,
						response));

				try {
					JSONObject jObj = new JSONObject(response);
					// This endpoint signals failure with an error flag rather than a success flag.
					// A missing key throws JSONException and ends in the catch below.
					boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

					if (!error) {
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					} else {
						String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
						Log.e(TAG,
							String.format("[%s][%s] %s",
								TAG_ITEM_DISCUSSION_ADD,
								ConstantsTag.TAG_LOG_ERROR,
								errorMsg));
						Toast.makeText(getContext(), errorMsg,
							Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getContext(), e.getMessage(),
						Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			// Only logged: the user sees no toast and the form stays open, so pressing send again
			// retries.
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG,
					String.format("[%s][%s] %s",
						TAG_ITEM_DISCUSSION_ADD,
						ConstantsTag.TAG_LOG_ERROR,
						error.getMessage()));
			}
		}) {
			// Volley encodes this map as the form-encoded POST body. comment is the text captured
			// when the button was pressed, not re-read from the box.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();

				params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
				params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

				params.put(TAG_VIEW_UID, view_uid);
				params.put(TAG_COMMENT, comment);

				return params;
			}
		};
		AppController.getInstance().addToRequestQueue(strReq, TAG_ITEM_DISCUSSION_ADD);
	}

	@Override
	public void onStop() {
		// Cancelling keeps a late response from finishing the activity or showing a toast after
		// the screen has stopped.
		if (strReq != null) {
			strReq.cancel();
		}
		super.onStop();
	}

	/**
	 * The toolbar title lives in the host activity's layout; the comment box and button come from
	 * the fragment's view.
	 */
	public static class ViewHolder {
		public final TextView toolbarText;
		public final EditText commentText;
		public final Button sendButton;

		public ViewHolder(View view, Activity activity) {
			toolbarText = activity.findViewById(R.id.toolbar_title);
			commentText = view.findViewById(R.id.comment);
			sendButton = view.findViewById(R.id.send_discussion);
		}
	}
}
