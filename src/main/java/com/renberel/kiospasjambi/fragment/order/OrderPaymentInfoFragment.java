/*
 * Shows payment instructions for one order. onCreateView reads the order id from the host
 * activity's intent and styles the views. If FunctionsGlobal.isOnline passes and the user is
 * logged in, it sends a GET with bearer-token headers. A successful response's data object becomes
 * an Order, and loadPaymentInfo uses it to fill the total, the virtual account number, the payment
 * icon and the instruction HTML. It also wires the copy and see-order actions and shows the
 * order-total and admin-fee rows only when a fee is charged. onStop cancels the pending request,
 * and onStart sends it again if it was cancelled before any order arrived.
 */
package com.renberel.kiospasjambi.fragment.order;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.Action;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.CustomWebView;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Order;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPaymentInfoFragment extends Fragment {
	private static final String TAG = OrderPaymentInfoFragment.class.getSimpleName();
	/**
	 * Used both as the bracketed prefix of every log line here and as the tag passed to
	 * AppController.addToRequestQueue.
	 */
	private static final String TAG_VIEW_ORDER_PAYMENT_INFO = "view_order_payment_info";
	/**
	 * Query parameter name under which the order id is sent.
	 */
	private static final String TAG_UNIQUE_ID ="unique_id";

	/**
	 * Order id taken from the host intent; it is sent as the query value and handed on to
	 * OrderDetailActivity when "see order" is tapped.
	 */
	private String unique_id;
	/**
	 * Stays null until a response arrives with success true and non-null data; onStart treats null
	 * as "not loaded yet".
	 */
	private Order order;
	private PrefManager prefManager;
	/**
	 * Most recent request, kept so onStop can cancel it and onStart can test isCanceled; it is
	 * also passed to CustomWebView.showWebViewHTML.
	 */
	private StringRequest strReq;
	private ViewHolder viewHolder;

	/**
	 * Caches every view this fragment touches so loadPaymentInfo does no lookups.
	 */
	public static class ViewHolder {
		public final TextView toolbarText;
		public final TextView totalPaymentText;
		public final TextView seeOrderText;
		public final TextView va_numberText;
		public final ImageButton vaCopy;
		public final TextView paymentTitleText;
		public final ImageView paymentIcon;
		public final WebView detailPaymentMethodText;
		public final TextView totalOrderLabel;
		public final TextView totalOrderCurrency;
		public final TextView totalOrderView;
		public final TextView adminFeeLabel;
		public final TextView adminFeeCurrency;
		public final TextView adminFeeView;

		public ViewHolder(View view, Activity act) {
			// The title view is searched in the activity rather than the inflated layout, so the
			// host layout must contain R.id.toolbar_title.
			this.toolbarText = act.findViewById(R.id.toolbar_title);
			this.totalPaymentText = view.findViewById(R.id.total_payment);
			this.seeOrderText = view.findViewById(R.id.see_order);
			this.va_numberText = view.findViewById(R.id.va_number);
			this.vaCopy = view.findViewById(R.id.va_copy);
			this.paymentTitleText = view.findViewById(R.id.payment_title);
			this.paymentIcon = view.findViewById(R.id.payment_icon);
			this.detailPaymentMethodText = view.findViewById(R.id.detail_payment_method);
			this.totalOrderLabel = view.findViewById(R.id.total_order_label);
			this.totalOrderCurrency = view.findViewById(R.id.total_order_currency);
			this.totalOrderView = view.findViewById(R.id.total_order);
			this.adminFeeLabel = view.findViewById(R.id.admin_fee_label);
			this.adminFeeCurrency = view.findViewById(R.id.admin_fee_currency);
			this.adminFeeView = view.findViewById(R.id.admin_fee);
		}
	}


	/**
	 * Order matters here: viewHolder must exist and unique_id must be read before init, and init
	 * must create prefManager before paymentInfo reads login state.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_payment_order_info, container, false);
		viewHolder = new ViewHolder(rootView, getActivity());
		rootView.setTag(viewHolder);

		// If the extra is missing this is null, and String.format later writes the text "null"
		// into the query.
		unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

		init();
		paymentInfo();

		return rootView;
	}


	private void init() {
		// Created here and not earlier, so anything reading preferences must run after init.
		this.prefManager = new PrefManager(getContext());

		viewHolder.toolbarText.setText(getString(R.string.order_payment_info_toolbar_title));

		CustomColor.changeTextColor(getContext(), viewHolder.totalPaymentText);
		CustomColor.changeTextColor(getContext(), viewHolder.seeOrderText);
		CustomColor.changeTextColor(getContext(), viewHolder.va_numberText);

		CustomColor.changeBackgroundColorSemiCircle(getContext(), viewHolder.vaCopy);

		// The grey copy icon is chosen when the stored layout preference is true; otherwise the
		// default icon is used.
		if (prefManager.getLayoutColorIcon()) {
			viewHolder.vaCopy.setImageResource(R.drawable.ic_copy_grey);
		} else
			viewHolder.vaCopy.setImageResource(R.drawable.ic_copy);
	}


	/**
	 * Checks connectivity first, then login; either failure only shows a short toast, sends
	 * nothing and leaves strReq unchanged.
	 */
	private void paymentInfo() {

		if (FunctionsGlobal.isOnline(getActivity())) {
			if (prefManager.isLoggedIn())
				paymentInfoOnline();
			else Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
		} else Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
	}


	private void paymentInfoOnline() {
		// The URL is built as base?unique_id=<id>, for example id "A1" gives "...?unique_id=A1".
		strReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s", ConstantsUrl.URL_PAYMENT_INFO, TAG_UNIQUE_ID, unique_id), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER_PAYMENT_INFO, ConstantsTag.TAG_LOG_RESPONSE, response));

				try {
					JSONObject jsonObject = new JSONObject(response);

					// success false shows the server message in a long toast; success true with a
					// null data field does nothing and leaves order null.
					if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
						if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
							JSONObject orderObject = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
							order = new Order(orderObject, 13);

							loadPaymentInfo();
						}
					} else {
						String errorMessage = jsonObject.getString(ConstantsTag.TAG_MESSAGE);

						Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER_PAYMENT_INFO, ConstantsTag.TAG_LOG_ERROR, errorMessage));

						Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// Network and HTTP failures are only logged; no toast is shown and order stays
				// null.
				Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ORDER_PAYMENT_INFO, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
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

		// Adding request to volley request queue
		AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ORDER_PAYMENT_INFO);
	}


	/**
	 * Runs only from the success branch, after order has been set.
	 */
	private void loadPaymentInfo() {
		// Uses a fixed "Rp" prefix and default-locale grouping: 150000 becomes "Rp 150,000" in an
		// English locale and "Rp 150.000" in an Indonesian one.
		viewHolder.totalPaymentText.setText(String.format(Locale.getDefault(), "%s %s", "Rp", NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_payment)));

		viewHolder.va_numberText.setText(order.va_number);
		viewHolder.paymentTitleText.setText(order.payment_title);

		// The response carries only a path; it is appended to the reference base URL before Glide
		// loads it.
		final String paymentIconUrl = ConstantsUrl.URL_REFERENCE + order.payment_icon;
		Glide.with(getContext()).load(paymentIconUrl).into(viewHolder.paymentIcon);

		CustomWebView.setSmartWebViewCommon(getContext(), viewHolder.detailPaymentMethodText);

		String contentPaymentMethod = order.payment_method;

		// Text that lacks either '<' or '>' is treated as plain text, and its newlines become <br
		// /> so line breaks survive HTML rendering. For example, "Step 1\nStep 2" becomes "Step
		// 1<br />Step 2"; text containing both characters passes unchanged.
		if (!contentPaymentMethod.contains("<") || !contentPaymentMethod.contains(">"))
			contentPaymentMethod = contentPaymentMethod.replaceAll("\n", "<br />");

		CustomWebView.showWebViewHTML(getContext().getString(R.string.app_view_uid), getContext(), prefManager, strReq, contentPaymentMethod, viewHolder.detailPaymentMethodText, unique_id);

		// Every link tapped in the instructions goes to Action.openUrl, and returning true stops
		// the WebView from loading it itself. The request-based overload serves API 24 and up; the
		// String-based one serves older versions.
		viewHolder.detailPaymentMethodText.setWebViewClient(new WebViewClient() {

			@TargetApi(android.os.Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				Action.openUrl(getContext(), url);
				return true;
			}


			// Deprecated for API >= 24
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Action.openUrl(getContext(), url);
				return true;
			}
		});

		viewHolder.seeOrderText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent orderIntent = new Intent(getContext(), OrderDetailActivity.class);
				orderIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, unique_id);
				startActivity(orderIntent);
			}
		});

		viewHolder.vaCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The clipboard receives the bare account number, labelled "Copied Text".
				ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Copied Text", order.va_number);
				clipboardManager.setPrimaryClip(clip);

				Toast.makeText(getContext(), getContext().getString(R.string.order_payment_info_va_copy), Toast.LENGTH_SHORT).show();
			}
		});

		viewHolder.totalPaymentText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies String.valueOf of the raw total, without the "Rp" prefix or grouping
				// separators.
				ClipData clip = ClipData.newPlainText("Copied Text", String.valueOf(order.total_payment));
				clipboardManager.setPrimaryClip(clip);

				Toast.makeText(getContext(), getContext().getString(R.string.order_payment_info_total_payment_copy), Toast.LENGTH_SHORT).show();
			}
		});

		// A positive fee reveals the total and fee breakdown, formatted with order.currency
		// instead of the fixed "Rp". A zero or negative fee hides all six views with GONE, so they
		// take no space.
		if (order.admin_fee > 0) {
			viewHolder.totalOrderLabel.setVisibility(View.VISIBLE);
			viewHolder.totalOrderCurrency.setVisibility(View.VISIBLE);
			viewHolder.totalOrderView.setVisibility(View.VISIBLE);
			viewHolder.adminFeeLabel.setVisibility(View.VISIBLE);
			viewHolder.adminFeeCurrency.setVisibility(View.VISIBLE);
			viewHolder.adminFeeView.setVisibility(View.VISIBLE);

			viewHolder.totalOrderCurrency.setText(order.currency);
			viewHolder.totalOrderView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total));

			viewHolder.adminFeeCurrency.setText(order.currency);
			viewHolder.adminFeeView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.admin_fee));
		} else {
			viewHolder.totalOrderLabel.setVisibility(View.GONE);
			viewHolder.totalOrderCurrency.setVisibility(View.GONE);
			viewHolder.totalOrderView.setVisibility(View.GONE);
			viewHolder.adminFeeLabel.setVisibility(View.GONE);
			viewHolder.adminFeeCurrency.setVisibility(View.GONE);
			viewHolder.adminFeeView.setVisibility(View.GONE);
		}
	}


	@Override
	public void onStart() {
		super.onStart();

		// On first start strReq exists but is not cancelled, so nothing is re-sent. After onStop
		// cancelled a request that never produced an order, the fetch runs again.
		if (strReq != null && strReq.isCanceled() && order == null)
			paymentInfo();
	}


	@Override
	public void onStop() {
		// Cancelling before super.onStop means Volley delivers neither listener afterwards, so no
		// callback touches this fragment's views while it is stopped.
		if (strReq != null)
			strReq.cancel();

		super.onStop();
	}
}
