package com.renberel.kiospasjambi.fragment.app;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.SearchActivity;
import com.renberel.kiospasjambi.adapter.app.SearchProductAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menampilkan daftar produk hasil pencarian (search product).
 * Fragment ini digunakan di halaman search bersama dengan fragment-fragment lain di SearchAdapter.
 */
public class SearchProductFragment extends Fragment {
    private static final String TAG = "SearchProductFragment";
    // Tag yang diperlukan oleh log Volley
    private static final String TAG_LOAD_SEARCH_PRODUCT = "load_search_product";
    // Constants tag untuk parameter view uid
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_SEARCH_PAGE = "page";
    private static final String TAG_SEARCH_CODE = "code";
    private static final String TAG_SEARCH_QUERY = "param";
    private static final String TAG_SEARCH_LABEL = "label";
    // Hasil dari current / last pagination
    private static final String TAG_SEARCH_PRODUCTS_CURRENT_PAGE = "current_page";
    private static final String TAG_SEARCH_PRODUCTS_NUM_PAGE = "last_page";
    // Menyimpan data hasil response dari server
    private ArrayList<Item> items;
    // Menyimpan ViewHolder untuk caching UI yang ada di layout
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private StringRequest strReq;
    // Digunakan untuk menyimpan kode untuk jenis pencarian
    public int searchCode;
    // view_uid untuk search
    private String parent_view_uid, label;
    // Menyimpan isi query pencarian product
    private String query;
    // Kode untuk jumlah page
    private int currentPage, numPage;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SearchProductFragment.
     */
    public static SearchProductFragment newInstance(int searchCode) {
        SearchProductFragment fragment = new SearchProductFragment();
        fragment.setSearchCode(searchCode);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kode pencarian diambil dari arguments agar tetap ada saat fragment dibuat ulang oleh sistem
        if (getArguments() != null) searchCode = getArguments().getInt(TAG_SEARCH_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_search_product, container, false);

        // Menginisialisasi view untuk caching
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // Inisialisasi fragment
        init();

        return rootView;
    }

    /**
     * Method ini untuk menginisialisasi variabel-variabel yang ada pada SearchProductFragment
     */
    private void init() {
        // Menginisalisasi sharedpreference
        prefManager = new PrefManager(getActivity());

        viewHolder.reloadButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadSearchProduct();
                }
            }
        );

        CustomColor.changeTextColor(getContext(), viewHolder.reloadButton);

        // Set nested scroll
        viewHolder.productGrid.setNestedScrollingEnabled(false);

        // Menampilkan produk search product pertama
        loadFirst();
    }

    /**
     * Method ini digunakan untuk pencarian yang pertama kali
     */
    public void loadFirst() {
        items = new ArrayList<>();
        currentPage = 0;
        loadSearchProduct();
    }

    /**
     * Method ini digunakan untuk pencarian data dari server
     */
    public void loadSearchProduct() {
        // Check apakah tersambung ke internet
        if (FunctionsGlobal.isOnline(getActivity())) {
            // Mengambil keyword query dari SearchActivity
            if (getActivity() instanceof SearchActivity) {
                query = ((SearchActivity) getActivity()).getQuery();
                label = ((SearchActivity) getActivity()).getLabel();
                parent_view_uid = ((SearchActivity) getActivity()).getParentViewUid();
            }
            // Load produk search product secara online
            loadSearchProductOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Menghubungkan dengan JSON response memunculkan daftar produk hasil pencarian
     */
    public void loadSearchProductOnline() {
        String url;

        setLoadingLayout();

        url = ConstantsUrl.URL_APP_LIST_SEARCH + "?";
        // Set app_view_uid
        url += TAG_APP_VIEW_UID + "=" + getString(R.string.app_view_uid) + "&";
        // Memberikan param untuk pagination
        url += TAG_SEARCH_PAGE + "=" + (currentPage + 1) + "&";
        // Memasukkan kode jenis pencarian
        url += TAG_SEARCH_CODE + "=" + searchCode + "&";

        // Memasukkan parent component jika ada
        if (parent_view_uid != null) {
            url += TAG_PARENT_VIEW_UID + "=" + parent_view_uid + "&";
        }

        // Menambah user kata kunci pencarian produk
        if (query != null) {
            url += TAG_SEARCH_QUERY + "=" + Uri.encode(query) + "&";
        }

        // Menambahkan label
        if (label != null && label.length() > 0) {
            url += TAG_SEARCH_LABEL + "=" + label + "&";
        }

        // Membuat permintaan JSON ke server
        strReq = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_SEARCH_PRODUCT, ConstantsTag.TAG_LOG_RESPONSE, response));

                    try {
                        // Mengubah respone ke JSONObject
                        JSONObject jsonObj = new JSONObject(response);

                        // Jika request berhasil
                        if (jsonObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                            // Mendapatkan data dari jsonObj
                            if (!jsonObj.isNull(ConstantsTag.TAG_DATA)) {
                                JSONObject data = jsonObj.getJSONObject(ConstantsTag.TAG_DATA);
                                // Mendapatkan current / last pagination
                                currentPage = data.getInt(TAG_SEARCH_PRODUCTS_CURRENT_PAGE);
                                numPage = data.getInt(TAG_SEARCH_PRODUCTS_NUM_PAGE);

                                // Mendapatkan product item
                                if (!data.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONArray jsonArrayData = data.getJSONArray(ConstantsTag.TAG_DATA);
                                    setSearchProducts(jsonArrayData);
                                    setReloadButton();
                                }
                            }
                        } else {
                            // Menampilkan error message jika ada
                            if (!jsonObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_SEARCH_PRODUCT,
                                ConstantsTag.TAG_LOG_ERROR, jsonObj.getString(ConstantsTag.TAG_MESSAGE)));
                                Toast.makeText(getContext(), jsonObj.getString(ConstantsTag.TAG_MESSAGE), Toast.LENGTH_SHORT).show();
                            }
                            setReloadButton();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setReloadButton();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.data != null) {
                        // Menampilkan error message dari server
                        String errorMessage = new String(networkResponse.data);
                        Log.i(TAG, errorMessage);
                        try {
                            JSONObject jsonObj = new JSONObject(errorMessage);
                            // Tampilkan error message apabila ada
                            if (!jsonObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_SEARCH_PRODUCT,
                                        ConstantsTag.TAG_LOG_ERROR, jsonObj.getString(ConstantsTag.TAG_MESSAGE)));
                                Toast.makeText(getContext(), jsonObj.getString(ConstantsTag.TAG_MESSAGE), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            setReloadButton();
                        }
                    }
                    viewHolder.reloadButton.setVisibility(View.VISIBLE);
                    viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
                }
            }
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        // Tambahkan permintaan JSON ke request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_SEARCH_PRODUCT);
    }

    /**
     * Menampilkan daftar produk hasil pencarian (search_product)
     * @param jsonArrayData data hasil response dari server berupa JSONArray
     */
    private void setSearchProducts(JSONArray jsonArrayData) {
        // Menggabungkan data hasil respon dari server ke dalam daftar Item
        items = Item.fromJsonSearchProduct(
            // Daftar item hasil pencarian yang sudah dimuat
            items,
            // JSONArray yang diterima dari server
            jsonArrayData
        );

        // Memulai SearchProductAdapter dengan Item dari JSONArray
        if (items != null && items.size() > 0) {
            // Mengatur layout grid dengan dua kolom
            viewHolder.productGrid.setLayoutManager(new GridLayoutManager(getContext(), 2));
            // Menghubungkan adapter dengan layout grid
            viewHolder.productGrid.setAdapter(new SearchProductAdapter(getActivity(), items));

            viewHolder.productLayout.setVisibility(View.VISIBLE);
            viewHolder.noProductView.setVisibility(View.GONE);
        } else {
            viewHolder.productLayout.setVisibility(View.GONE);
            viewHolder.noProductView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Method ini digunakan untuk menampilkan loading frame layout ketika sistem masih mencari data
     */
    private void setLoadingLayout() {
        // Mengatur visibility frame layout yang ada reload button
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        // Mengatur visibility frame layout yang ada loading
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Method ini digunakan untuk menampilkan reload button ketika loading sudah selesai
     */
    private void setReloadButton() {
        // Mengecek jumlah page dari pagination untuk menentukan apakah menampilkan reload button atau tidak
        if (currentPage < numPage) {
            // Mengatur visibility frame layout yang ada reload button
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
            // Mengatur visibility frame layout yang ada loading
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        } else {
            // Mengatur visibility frame layout yang ada reload button
            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
            // Mengatur visibility frame layout yang ada loading
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStop() {
        // Berhenti mengambil response dari server saat fragment tidak terlihat
        if (strReq != null) strReq.cancel();
        super.onStop();
    }

    /**
     * Set search code
     * @param searchCode di load dari adapter
     */
    public Fragment setSearchCode(int searchCode) {
        this.searchCode = searchCode;
        Bundle args = new Bundle();
        args.putInt(TAG_SEARCH_CODE, searchCode);
        setArguments(args);
        return this;
    }

    // Menyimpan view dari layout untuk caching
    public static class ViewHolder {
        // UI productGrid layout
        public final RecyclerView productGrid;
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;
        public final RelativeLayout productLayout;
        public final TextView noProductView;

        public ViewHolder(View itemView) {
            productGrid = itemView.findViewById(R.id.search_product_grid);
            reloadButton = itemView.findViewById(R.id.search_product_reload_button);
            loadingLayout = itemView.findViewById(R.id.search_product_reload_loading);
            productLayout = itemView.findViewById(R.id.layout_product);
            noProductView = itemView.findViewById(R.id.text_no_product);
        }
    }
}
