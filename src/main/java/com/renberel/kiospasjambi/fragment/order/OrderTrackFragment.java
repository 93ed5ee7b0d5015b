/*
 * Shows shipment tracking for one order. onCreateView reads the order id from the host intent,
 * sets the toolbar title and label color, and, only on the first view creation since the instance
 * was created or last destroyed, sends a POST with the user token, language and id. A response
 * whose error flag is false and whose order object is present becomes an Order. Its expedition,
 * service and waybill fill the text views, and its Tracks list feeds the list adapter.
 */
package com.renberel.kiospasjambi.fragment.order;

import android.app.Activity;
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
import com.renberel.kiospasjambi.adapter.order.OrderTracksAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Order;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderTrackFragment extends Fragment {
	private static final String TAG = OrderTrackFragment.class.getSimpleName();
	private static final String TAG_VIEW_TRACK = "view_track";
	/**
	 * Response key holding the order object.
	 */
	private static final String TAG_ORDER = "order";
	private static final String TAG_UNIQUE_ID ="unique_id";

	private String unique_id;
	private Order order;
	private PrefManager prefManager;
	private StringRequest strReq;
	private ViewHolder viewHolder;
	/**
	 * Boxed flag that stops a repeated onCreateView on the same instance from sending the request
	 * again; only onDestroy sets it back to true.
	 */
	private Boolean isFirst = true;

	public static class ViewHolder {
		public final TextView toolbarText;
		public final TextView expeditionView;
		public final TextView expeditionTypeView;
		public final TextView waybillView;
		public final TextView statusOrderLabelView;
		public final ListView trackList;

		public ViewHolder(View view, Activity act) {
			this.toolbarText = act.findViewById(R.id.toolbar_title);
			this.expeditionView = view.findViewById(R.id.expedition_text);
			this.expeditionTypeView = view.findViewById(R.id.expedition_type_text);
			this.waybillView = view.findViewById(R.id.waybill_text);
			this.statusOrderLabelView = view.findViewById(R.id.status_order_label);
			this.trackList = view.findViewById(R.id.track_list);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_track, container, false);
		viewHolder = new ViewHolder(rootView, getActivity());
		rootView.setTag(viewHolder);

		// Read again on every view creation, so a null extra gives a null unique_id in the request
		// parameters.
		unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

		init();

		// Cleared before the request is sent, so it stays false even if viewOrder rejects for
		// connectivity or login.
		if (isFirst) {
			isFirst = false;
			viewOrder();
		}

		return rootView;
	}


	private void init() {
		this.prefManager = new PrefManager(getContext());

		viewHolder.toolbarText.setText(getString(R.string.order_track_title));

		CustomColor.changeTextColor(getContext(), viewHolder.statusOrderLabelView);
	}


	/**
	 * Connectivity is checked before login; either failure shows a short toast and sends nothing.
	 */
	private void viewOrder() {

		if (FunctionsGlobal.isOnline(getActivity())) {
			if (prefManager.isLoggedIn())
				viewOrderOnline();
			else Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
		} else Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
	}


	private void viewOrderOnline() {
		// POST with form fields from getParams, which Volley calls when it builds the request
		// body.
		strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_VIEW_TRACK, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_TRACK, ConstantsTag.TAG_LOG_RESPONSE, response));

				try {
					JSONObject jsonObject = new JSONObject(response);

					// This endpoint signals failure with an error flag rather than a success flag.
					// error true shows the server's error message in a short toast; error false
					// with a null order does nothing.
					if (!jsonObject.getBoolean(ConstantsTag.TAG_ERROR)) {
						if (!jsonObject.isNull(TAG_ORDER)) {
							JSONObject orderObject = jsonObject.getJSONObject(TAG_ORDER);
							order = new Order(orderObject, 5);

							loadOrder();
						}
					} else {
						final String errorMessage = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);

						Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_TRACK, ConstantsTag.TAG_LOG_ERROR, errorMessage));

						Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// Network and HTTP errors are only logged.
				Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_TRACK, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
			}
		}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				// The user token travels as a form field here, not as an Authorization header.
				params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
				params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
				params.put(TAG_UNIQUE_ID, unique_id);

				return params;
			}

		};

		// Adding request to volley request queue
		AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_TRACK);
	}


	private void loadOrder() {
		viewHolder.expeditionView.setText(order.expedition);
		viewHolder.expeditionTypeView.setText(order.service);
		viewHolder.waybillView.setText(order.waybill);

		// Builds a new adapter on each load, with one list_order_track row per entry in
		// order.Tracks.
		viewHolder.trackList.setAdapter(new OrderTracksAdapter(getContext(), R.layout.list_order_track, order.Tracks));
	}


	@Override
	public void onStop() {
		// Because isFirst is already false, a cancelled request is not sent again when the
		// fragment restarts.
		if (strReq != null)
			strReq.cancel();

		super.onStop();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// Setting isFirst back to true lets the next onCreateView on this instance fetch again.
		isFirst = true;
	}
}
