/*
 * Shows the prepaid products for one product code in a grid beside a number field, and moves on to
 * a confirmation screen. On the first onCreateView it reads view_uid, column, category, code and
 * discount_flag from the arguments, checks connectivity and login, and sends an authenticated GET
 * for product details. The response gives the header model, whose name and image are forwarded
 * later, and the product list behind the grid. The adapter receives this fragment, and productCode
 * stores the chosen product, which the submit button sends on with the typed number. The delete
 * and submit buttons are shown only while the field holds text, and onStop and onStart cancel and
 * re-send an unfinished request.
 */
package com.renberel.kiospasjambi.fragment.component;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.component.ComponentPPOBPrepaidAdapter;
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

public class ComponentPPOBPrepaidFragment extends Fragment {

	private static final String TAG = ComponentPPOBPrepaidFragment.class.getSimpleName();

	private ViewHolder viewHolder;

	private PrefManager prefManager;

	/**
	 * Null until a successful response arrives. The submit handler reads its name and image, and
	 * onStart uses its absence to decide whether to reload.
	 */
	private ComponentPPOB componentPPOB;

	private ArrayList<ComponentPPOB> listPPOB;

	/**
	 * Kept so that onStop can cancel the request and onStart can see whether it was cancelled.
	 */
	private StringRequest strReq;

	/**
	 * code is the argument sent as the query value and forwarded under code_value. product_code is
	 * set by productCode and stays null until a product is chosen.
	 */
	private String view_uid, product_code,code;
	private int column,category, discount_flag;

	/**
	 * An instance field, so only the first onCreateView of this fragment instance starts a fetch.
	 */
	private boolean isFirst = true;

	// json tags
	private static final String TAG_VIEW_PREPAID = "view_prepaid";
	private static final String TAG_VIEW_UID = "view_uid";
	private static final String TAG_CATEGORY = "category";
	private static final String TAG_CODE = "code";
	/**
	 * Both "code" and "code_value" go to the confirmation screen: "code" carries the typed number
	 * and "code_value" carries this fragment's code argument.
	 */
	private static final String TAG_PRODUCT_CODE = "product_code";
	private static final String TAG_HEADER = "header";
	private static final String TAG_DETAILS = "details";
	private static final String TAG_TITLE = "title";
	private static final String TAG_IMAGE = "image";
	private static final String TAG_COLUMN = "column";
	private static final String TAG_DISCOUNT_FLAG = "discount_flag";
	private static final String TAG_CODE_VALUE = "code_value";

	public ComponentPPOBPrepaidFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ppob_prepaid, container, false);
		viewHolder = new ViewHolder(view);
		view.setTag(viewHolder);

		// When a key is missing, getString gives null and getInt gives 0; when there is no bundle,
		// the fields keep those same defaults.
		Bundle bundle = getArguments();
		if (bundle != null) {
			view_uid = bundle.getString(TAG_VIEW_UID);
			column = bundle.getInt(TAG_COLUMN);
			category = bundle.getInt(TAG_CATEGORY);
			code = bundle.getString(TAG_CODE);
			discount_flag = bundle.getInt(TAG_DISCOUNT_FLAG);
		}

		if (isFirst) {
			isFirst = false;
			viewPrepaid();
		}

		init();

		return view;
	}

	private void init() {
		// code input
		viewHolder.codeText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text, even spaces, shows both buttons. INVISIBLE hides them but
				// keeps the space they take in the layout.
				if (s.length() > 0) {
					viewHolder.deleteButton.setVisibility(View.VISIBLE);
					viewHolder.submitButton.setVisibility(View.VISIBLE);
				} else {
					viewHolder.deleteButton.setVisibility(View.INVISIBLE);
					viewHolder.submitButton.setVisibility(View.INVISIBLE);
				}
			}
		});
		// delete button
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text triggers afterTextChanged with an empty value, which hides
				// both buttons again.
				viewHolder.codeText.getText().clear();
			}
		});
		// submit button
		CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.submitButton,10);
	}

	private void viewPrepaid() {
		// Connectivity is checked before login. Each failure shows a short toast and sends
		// nothing.
		if (FunctionsGlobal.isOnline(getActivity())) {
			prefManager = new PrefManager(getContext());
			if (prefManager.isLoggedIn()) {
				viewPrepaidOnline();
			} else {
				Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void viewPrepaidOnline() {
		// Example: category 2, code "PLN" and view_uid "u1" give
		// URL_PRODUCT_DETAIL?category=2&code=PLN&view_uid=u1. code is inserted exactly as
		// received, without encoding.
		strReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_PRODUCT_DETAIL, TAG_CATEGORY, category, TAG_CODE, code, TAG_VIEW_UID, view_uid), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PREPAID, ConstantsTag.TAG_LOG_RESPONSE, response));
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
						// A success response with null data leaves the grid empty and never sets
						// the submit listener.
						if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
							JSONObject objData = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
							JSONObject objHeader = objData.getJSONObject(TAG_HEADER);
							JSONArray objDetails = objData.getJSONArray(TAG_DETAILS);
							componentPPOB = new ComponentPPOB(objHeader, ComponentPPOB.FROM_PRODUCT_DETAIL_HEADER);
							listPPOB = ComponentPPOB.fromJsonComponentPPOBDetails(objDetails);
							// The adapter gets this fragment so that a selection in the grid can
							// reach productCode.
							ComponentPPOBPrepaidAdapter adapter = new ComponentPPOBPrepaidAdapter(getActivity(), listPPOB, ComponentPPOBPrepaidFragment.this);
							viewHolder.listPrepaid.setAdapter(adapter);
							// column is the grid's span count, and GridLayoutManager rejects
							// values below 1.
							GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), column);
							viewHolder.listPrepaid.setLayoutManager(gridLayoutManager);
							loadPrepaid();
						}
					} else {
						String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PREPAID, ConstantsTag.TAG_LOG_ERROR, message));
						Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					// A malformed body is only printed, and the screen is left unchanged.
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only responses that carry a body are examined. Timeouts and lost connections
				// have none, so they show nothing.
				NetworkResponse response = error.networkResponse;
				if (response != null && response.data != null) {
					// The body bytes are decoded with the platform default charset before being
					// parsed as JSON.
					String errorVolley = new String(response.data);
					Log.i(TAG, errorVolley);
					try {
						JSONObject objValidation = new JSONObject(errorVolley);
						// The toast appears only when the error body is JSON with a non-null
						// message; other bodies are logged and dropped.
						if (!objValidation.isNull(ConstantsTag.TAG_MESSAGE)) {
							String message = objValidation.getString(ConstantsTag.TAG_MESSAGE);
							Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PREPAID, ConstantsTag.TAG_LOG_ERROR, message));
							Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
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
		AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PREPAID);
	}

	private void loadPrepaid() {
		// An empty list shows the noList text and leaves the submit button without a listener.
		if (listPPOB.size() > 0) {
			viewHolder.listPrepaidLayout.setVisibility(View.VISIBLE);
			viewHolder.noList.setVisibility(View.INVISIBLE);

			// button submit
			viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the chosen product is checked here; the typed number is not validated,
					// although the button is visible only while text is present.
					if (product_code != null && getActivity() != null) {
						// Hides the keyboard before the confirmation screen slides in over this
						// one.
						FunctionsGlobal.HideSoftKeyboard(getActivity());
						FragmentManager fm = getActivity().getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						Bundle bundle = new Bundle();
						bundle.putString(TAG_TITLE, componentPPOB.name);
						bundle.putString(TAG_IMAGE, componentPPOB.image);
						bundle.putString(TAG_VIEW_UID, view_uid);
						bundle.putString(TAG_PRODUCT_CODE, product_code);
						// The typed number is sent under "code", so this fragment's own code goes
						// under code_value instead.
						bundle.putString(TAG_CODE, viewHolder.codeText.getText().toString());
						bundle.putInt(TAG_DISCOUNT_FLAG, discount_flag);
						bundle.putString(TAG_CODE_VALUE, code);
						Fragment fragment = new ComponentPPOBConfirmPrepaidFragment();
						ft.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave,
								R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
						// add keeps this fragment underneath the confirmation screen, so Back
						// returns to it with the typed number still in place.
						ft.add(R.id.container, fragment);
						ft.addToBackStack(fragment.getClass().getName());
						ft.commit();
						fragment.setArguments(bundle);
					} else {
						Toast.makeText(getContext(), R.string.component_ppob_prepaid_warning, Toast.LENGTH_SHORT).show();
					}
				}
			});

		} else {
			viewHolder.listPrepaidLayout.setVisibility(View.INVISIBLE);
			viewHolder.noList.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-fetches only when onStop cancelled a request before any header had arrived.
		if (strReq != null && strReq.isCanceled() && componentPPOB == null) viewPrepaid();
	}

	@Override
	public void onStop() {
		// Cancelling first means Volley delivers no callback for this request after the fragment
		// has stopped.
		if (strReq != null) strReq.cancel();
		super.onStop();
	}

	/**
	 * Looks up the layout's views once per inflated view.
	 */
	public static class ViewHolder {
		public final EditText codeText;
		public final ImageView deleteButton;
		public final LinearLayout listPrepaidLayout;
		public final RecyclerView listPrepaid;
		public final Button submitButton;
		public final TextView noList;

		public ViewHolder(View v) {
			codeText = v.findViewById(R.id.code);
			deleteButton = v.findViewById(R.id.delete);
			listPrepaidLayout = v.findViewById(R.id.list_prepaid_layout);
			listPrepaid = v.findViewById(R.id.list_prepaid);
			submitButton = v.findViewById(R.id.button_submit);
			noList = v.findViewById(R.id.no_list);
		}
	}

	/**
	 * Stores the selected product code for the submit handler and returns it unchanged; a null
	 * value makes submit show the warning again.
	 */
	public String productCode(String x) {
		this.product_code = x;
		return x;
	}
}
