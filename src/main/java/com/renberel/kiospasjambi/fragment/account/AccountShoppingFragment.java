package com.renberel.kiospasjambi.fragment.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.QRScanActivity;
import com.renberel.kiospasjambi.adapter.cta.AccountShoppingAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;
import com.renberel.kiospasjambi.model.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountShoppingFragment extends Fragment {

	private static final String SCROLL_POSITION = "SCROLL_POSITION";
	// request code untuk scan QR
	private static final int QR_CODE_SCAN = 23;
	// holder untuk view
	private ViewHolder viewHolder;

	/* KONSTANTA */
	private static final String TAG_VIEW_ACCOUNT_SHOPPING = "view_account_shopping";
	private static final String TAG_ORDER = "order";
	private static final String TAG_ALLOW_QR = "allow_qr";

	// untuk logcat
	private static final String TAG = "AccountShoppingFragment";

	// ArrayList untuk menampung data order
	private ArrayList<Order> orders = null;

	// variabel untuk menjalankan request
	private StringRequest strReq;

	// variabel untuk berinteraksi dengan SharedPreference
	private PrefManager prefManager;

	public AccountShoppingFragment() {
		// Required empty public constructor
	}

	/**
	 * Digunakan untuk membuat fragment
	 * @return Object fragment
	 */
	public static AccountShoppingFragment newInstance() {
		return new AccountShoppingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inisialisasi view
		View root = inflater.inflate(R.layout.fragment_account_shopping, container, false);

		// inisialisasi viewholder
		viewHolder = new ViewHolder(root, getActivity());
		root.setTag(viewHolder);

		// lakukan inisialisasi
		init();

		if (savedInstanceState!=null)
			listPosition = savedInstanceState.getInt(SCROLL_POSITION, 0);

		// menjalankan proses untuk view riwayat pembelian
		viewOrder();

		return root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ConstantRequests.REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING) {
			viewOrder();
		} else if (requestCode == QR_CODE_SCAN) {
			if (resultCode == Activity.RESULT_OK) {
				String qrCode = data.getStringExtra(Constants.RESULT_QR_TEXT);
				if (qrCode != null)
					RequestsGlobal.checkQRCode(getActivity(), prefManager, strReq, TAG, qrCode,
							RequestsGlobal.SCAN_FROM_CUSTOMER);
			}
		}
	}

	private void init() {
		// object untuk berinteraksi dengan SharedPreference
		prefManager = new PrefManager(getActivity());

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

		// pengaturan listview data order
		viewHolder.listOrder.setLayoutManager(layoutManager);
		// atur posisi item terakhir
		listPosition = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("lastPos", 0);
		viewHolder.listOrder.scrollToPosition(listPosition);
		viewHolder.listOrder.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				listPosition = layoutManager.findFirstVisibleItemPosition();
			}
		});

		if (prefManager.getLayoutColorIcon())
			viewHolder.scanQr.setImageResource(R.drawable.outline_qr_code_scanner_black_48dp);
		else
			viewHolder.scanQr.setImageResource(R.drawable.ic_qr_code_white);
		CustomColor.changeBackgroundColorOval(getContext(), viewHolder.scanQr);
	}


	private void viewOrder() {
		// cek apakah perangkat terhubung dengan internet
		if (FunctionsGlobal.isOnline(getActivity())) {

			// inisialisasi object untuk interaksi dengan SharedPreference
			prefManager = new PrefManager(getActivity());

			// cek apakah sudah login atau belum
			if (prefManager.isLoggedIn()) {

				// menjalankan proses view account shopping
				viewOrderOnline();

			} else {
				// user belum login
				Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			// perangkat belum terhubung oleh internet
			Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	/* VARIABEL UNTUK POSISI PELETAKAN */
	private int listPosition;

	private void viewOrderOnline() {
		// sebelum dilakukan proses request data order, set visibility dari ListView riwayat pembelian menjadi invisible
		viewHolder.listOrder.setVisibility(View.INVISIBLE);

		// membuat request URL_ACCOUNT_SHOPPING
		strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_SHOPPING_VIEW, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SHOPPING, ConstantsTag.TAG_LOG_RESPONSE, response));

				try {
					// inisialisasi JSONObject dari response yang didapatkan
					JSONObject jsonObj = new JSONObject(response);

					// cek apakah ada error atau tidak
					if (!jsonObj.getBoolean(ConstantsTag.TAG_ERROR)) {
						// store detail order ke dalam ArrayList
						if (!jsonObj.isNull(TAG_ORDER)) {
							orders = Order.fromJsonAccountShopping(jsonObj.getJSONArray(TAG_ORDER));
							// load array data riwayat pembelian
							loadOrders();
						} else {
							orders = null;
							// load array data riwayat pembelian
							loadOrders();
						}

						if (!jsonObj.isNull(TAG_ALLOW_QR)) {
							int allow = jsonObj.getInt(TAG_ALLOW_QR);
							if (allow == 1) {
								viewHolder.scanQr.setVisibility(View.VISIBLE);
								viewHolder.scanQr.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
												!= PackageManager.PERMISSION_GRANTED) {
											// permission Camera belum diberikan, meminta permission
											ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA},
													ConstantRequests.REQUEST_PERMISSION_CAMERA);
										} else {
											Intent i = new Intent(getContext(), QRScanActivity.class);
											startActivityForResult(i, QR_CODE_SCAN);
										}
									}
								});
							} else
								viewHolder.scanQr.setVisibility(View.GONE);
						} else
							viewHolder.scanQr.setVisibility(View.GONE);
					} else {
						// jika terdapat error, tulis pesan error pada toast
						String errorMessage = jsonObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
						Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SHOPPING, ConstantsTag.TAG_LOG_ERROR, errorMessage));
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					// jika terjadi error, tulis pesan saat terjadi error
					e.printStackTrace();
					loadOrders();
				}
			}	// end onResponse

			// jika terjadi error pada request data order, maka tulis pesan error pada logcat
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_SHOPPING, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
				loadOrders();
			}
		}) {	// end Listener

			@Override
			protected Map<String, String> getParams() {
				// menambahkan parameter
				Map<String, String> params = new HashMap<>();

				// sesi user
				params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
				// bahasa yang dipilih
				params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
				return params;
			}
		};

		// adding request ke Request Queue
		AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_SHOPPING);
	}

	@Override
	public void onStop() {
		// batalkan request
		if (strReq != null)
			strReq.cancel();
		super.onStop();
	}

	/**
	 * Digunakan untuk menampilkan riwayat pembelian.
	 */
	private void loadOrders() {
		// cek apakah data riwayat pembelian kosong atau tidak
		if (orders != null && orders.size() > 0) {

			// set visibility dari halaman peringatan ketika riwayat pembelian kosong menjadi invisible
			viewHolder.listOrder.setVisibility(View.VISIBLE);
			viewHolder.noOrderView.setVisibility(View.GONE);

			// atur adapter untuk ListView riwayat pembelian
			viewHolder.listOrder.setAdapter(new AccountShoppingAdapter(getActivity(), orders));
			viewHolder.listOrder.scrollToPosition(listPosition);

			// set visibility ke visible untuk ListView riwayat pembelian
			viewHolder.listOrder.setVisibility(View.VISIBLE);

		} else {
			// set visibility dari ListView riwayat pembelian menjadi invisible
			viewHolder.listOrder.setVisibility(View.GONE);

			// set visibility dari halaman peringatan ketika riwayat pembelian kosong menjadi visible
			viewHolder.noOrderView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SCROLL_POSITION, listPosition);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null)
			listPosition = savedInstanceState.getInt(SCROLL_POSITION, 0);
	}

	/*
	 * Holder untuk view
	 */
	public static class ViewHolder {
		// textview Toolbar untuk mengatur judul
		public final TextView toolbarText;
		// listview data riwayat pembelian
		public final RecyclerView listOrder;
		// textview untuk menampilkan pesan ketika data riwayat pembelian kosong
		public final TextView noOrderView;
		// button untuk scan qr
		public final ImageButton scanQr;

		/*
		 * Dipanggil saat method onCreateView dilakukan
		 */
		public ViewHolder(View v, Activity activity) {
			toolbarText = activity.findViewById(R.id.toolbar_title);
			listOrder = v.findViewById(R.id.order_list);
			noOrderView = v.findViewById(R.id.no_order);
			scanQr = v.findViewById(R.id.scan_qr);
		}
	}

}
