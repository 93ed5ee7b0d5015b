/*
 * Shows one form's fields, read-only, filled with the answers from one submitted report. On the
 * first view creation it checks connectivity and login. It then fetches the form definition by
 * form_unique_id and, only after that succeeds, fetches the submission by unique_id; both ids come
 * from the host activity's intent. loadData renders once form and report are both set, inflating
 * one view per FormLine into lineLayout. Both requests share strReq, which onStop cancels, and
 * both send a bearer token and a language read from PrefManager.
 */
package com.renberel.kiospasjambi.fragment.form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Form;
import com.renberel.kiospasjambi.model.FormLine;
import com.renberel.kiospasjambi.model.FormReport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FormViewShowFragment extends Fragment {
	private static final String TAG = FormViewShowFragment.class.getSimpleName();

	// LogCat tag
	private static final String TAG_VIEW = "view";
	/**
	 * Volley queue tag for the report request. TAG_VIEW tags the form request, and each tag also
	 * prefixes its request's log lines.
	 */
	private static final String TAG_VIEW_REPORT = "view_report";

	private ViewHolder viewHolder;
	/**
	 * Holds only the most recently queued request. viewReportOnline replaces the form request
	 * here, so onStop cancels whichever request was queued last.
	 */
	private StringRequest strReq;
	private PrefManager prefManager;

	private String form_unique_id;
	/**
	 * Set either by newInstanceOrder or by parsing the server response; loadData draws nothing
	 * while it is null.
	 */
	private Form form;
	private FormReport report;
	private String unique_id;


	/**
	 * Lets the fetch run only on the first view creation after onCreate. A later onCreateView on
	 * the same instance rebuilds the views without issuing the requests again.
	 */
	private Boolean isFirst = true;

	public FormViewShowFragment() {
		super();
	}

	/**
	 * Sets the fields directly on the new instance; they are plain fields, not fragment arguments.
	 */
	public static FormViewShowFragment newInstanceOrder(Form form, FormReport report) {
		FormViewShowFragment fragment = new FormViewShowFragment();
		fragment.form = form;
		fragment.report = report;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFirst = true;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_app_form_report_detail, container, false);
		viewHolder = new ViewHolder(rootView, getActivity());
		rootView.setTag(viewHolder);

		// The ids are read from the host activity's intent rather than from fragment arguments, so
		// any activity hosting this fragment must supply both extras.
		Intent intent = getActivity().getIntent();
		form_unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID);
		unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ADMIN_ID);

		// init sets prefManager and the toolbar title before any request is built; the request
		// headers read prefManager.
		init();
		if (isFirst) {
			isFirst = false;
			view();
		}

		return rootView;
	}

	private void init() {
		prefManager = new PrefManager(getActivity());
		viewHolder.toolbarText.setText(getString(R.string.form_view_title));
	}

	/**
	 * Offline, it shows a toast and fetches nothing. Online but logged out, it opens LoginActivity
	 * and finishes the host activity, so this screen is left.
	 */
	private void view() {
		if (FunctionsGlobal.isOnline(getActivity())) {
			prefManager = new PrefManager(getActivity());
			if (prefManager.isLoggedIn()) {
				viewOnline();
			} else {
				Toast.makeText(getActivity(), R.string.not_login_error,
					Toast.LENGTH_SHORT).show();

				Intent i = new Intent(getActivity(),
					LoginActivity.class);
				startActivity(i);

				getActivity().finish();
			}
		} else {
			Toast.makeText(getActivity(), R.string.no_connection_error,
				Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * First step of the chain: GET URL_ADMIN_FORM/<form_unique_id>. On success with non-null data
	 * it parses the form and starts the report request. Null data ends the chain with no message,
	 * and success=false shows the server's message.
	 */
	private void viewOnline() {
		strReq = new StringRequest(Request.Method.GET,
			String.format("%s/%s",
				ConstantsUrl.URL_ADMIN_FORM,
				form_unique_id),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					Log.d(TAG,
						String.format("[%s][%s] %s",
							TAG_VIEW,
							ConstantsTag.TAG_LOG_RESPONSE,
							response));

					try {
						JSONObject jObj = new JSONObject(response);
						boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

						if (success) {
							if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
								JSONObject jData = jObj.getJSONObject(
									ConstantsTag.TAG_DATA);
								form = new Form(jData, 1);
								viewReportOnline();
							}
						} else {
							String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
							Log.e(TAG,
								String.format("[%s][%s] %s",
									TAG_VIEW,
									ConstantsTag.TAG_LOG_ERROR,
									errorMsg));
							Toast.makeText(getContext(), errorMsg,
								Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getContext(), e.getMessage(),
							Toast.LENGTH_LONG).show();
					}
				}
			}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The error body, if any, is only logged. loadData then renders whatever form is
				// already set, such as one passed to newInstanceOrder, though lines also need a
				// report.
				NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null && networkResponse.data != null) {
					String jsonError = new String(networkResponse.data);
					Log.i(TAG, jsonError);
				}
				loadData();
			}
		}) {
			// Volley calls this when it sends the request, so the token and language are read at
			// send time, not when the request object is built.
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "application/json");
				headers.put("Authorization",
					String.format("Bearer %s", prefManager.getBearerToken()));
				headers.put("Accept-Language", prefManager.getLanguage());
				return headers;
			}
		};
		AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW);
	}

	/**
	 * Second step: GET URL_ADMIN_FORM_SUBMIT/<unique_id>. It runs only after the form has parsed,
	 * so loadData can pair each form line with the report's data.
	 */
	private void viewReportOnline() {
		strReq = new StringRequest(Request.Method.GET,
			String.format("%s/%s",
				ConstantsUrl.URL_ADMIN_FORM_SUBMIT,
				unique_id),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					Log.d(TAG,
						String.format("[%s][%s] %s",
							TAG_VIEW_REPORT,
							ConstantsTag.TAG_LOG_RESPONSE,
							response));

					try {
						JSONObject jObj = new JSONObject(response);
						boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

						if (success) {
							if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
								JSONObject jData = jObj.getJSONObject(
									ConstantsTag.TAG_DATA);
								report = new FormReport(jData, 3);
								loadData();
							}
						} else {
							String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
							Log.e(TAG,
								String.format("[%s][%s] %s",
									TAG_VIEW_REPORT,
									ConstantsTag.TAG_LOG_ERROR,
									errorMsg));
							Toast.makeText(getContext(), errorMsg,
								Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs after the try whatever the outcome, so the title and description are
					// still drawn when parsing fails or success is false.
					loadData();
				}
			}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				NetworkResponse networkResponse = error.networkResponse;
				if (networkResponse != null && networkResponse.data != null) {
					String jsonError = new String(networkResponse.data);
					Log.i(TAG, jsonError);
				}
				loadData();
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<>();
				headers.put("Accept", "application/json");
				headers.put("Authorization",
					String.format("Bearer %s", prefManager.getBearerToken()));
				headers.put("Accept-Language", prefManager.getLanguage());
				return headers;
			}
		};
		AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_REPORT);
	}

	/**
	 * The header text needs only form; the lines are drawn only when form.lines and report are
	 * both set. lineLayout is cleared first, so repeated calls do not stack duplicate lines. Each
	 * FormLine builds its own view from report.jData.
	 */
	private void loadData() {
		if (form != null) {
			viewHolder.titleView.setText(form.name);
			viewHolder.descriptionView.setText(form.description);

			if (form.lines != null && report != null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				viewHolder.lineLayout.removeAllViews();
				for (FormLine line : form.lines) {
					View v = line.getViewShow(getContext(), inflater, report.jData);
					viewHolder.lineLayout.addView(v);
					ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
					// setMargins takes pixels, so each line gets 8 px above and 8 px below.
					layoutParams.setMargins(0, Math.round(8), 0, Math.round(8));
					v.setLayoutParams(layoutParams);
				}
			}

		}
	}

	@Override
	public void onStop() {
		// Cancelling stops Volley from delivering a late response whose callbacks would touch
		// views and the activity after the screen has stopped.
		if (strReq != null) {
			strReq.cancel();
		}
		super.onStop();
	}

	/**
	 * toolbarText is looked up in the host activity, because the toolbar belongs to the activity's
	 * layout. The other views come from the fragment's own inflated view.
	 */
	public static class ViewHolder {
		public final TextView toolbarText;
		public final TextView titleView;
		public final TextView descriptionView;
		public final LinearLayout lineLayout;



		public ViewHolder(View view, Activity activity) {
			toolbarText = activity.findViewById(R.id.toolbar_title);
			titleView = view.findViewById(R.id.title);
			descriptionView = view.findViewById(R.id.description);
			lineLayout = view.findViewById(R.id.line_layout);
		}
	}
}
