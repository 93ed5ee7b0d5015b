/*
 * Shows an admin's products for one menu at a time, with paging, search and a way to add products.
 * onCreateView wires the widgets, then fetches the menu list. loadMenu then loads page 1 of the
 * selected menu's products. Each product response appends to productList, rebuilds or refreshes
 * the RecyclerView adapter, and decides whether the "load more" button shows. currentPage, query,
 * selectedMenu and productList are shared by the search box, the reload button, the menu dialog
 * and the activity results. Each of these resets or advances them before calling viewProduct.
 */
package com.renberel.kiospasjambi.fragment.admin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.adapter.admin.AdminProductAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.AdminProduct;
import com.renberel.kiospasjambi.widget.dialog.AdminMenuDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment owns productList and hands the same instance to AdminProductAdapter, so later pages
 * are appended in place rather than copied.
 */
public class AdminInfoProductFragment extends Fragment {

    private final static String TAG = "AdminInfoProductFragment";
    /**
     * The first three keys are query parameter names in the product URL, the next four are keys
     * read from the "list" object of the response, and the VIEW tags name Volley requests and log
     * lines.
     */
    private final static String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private final static String TAG_SEARCH = "search";
    private final static String TAG_PAGE = "page";
    private final static String TAG_LIST = "list";
    private final static String TAG_CURRENT_PAGE = "current_page";
    private final static String TAG_LAST_PAGE = "last_page";
    private final static String TAG_PER_PAGE = "per_page";
    private final static String TAG_VIEW_PRODUCT = "view_product";
    private final static String TAG_VIEW_MENU = "view_menu";
    private final static String TAG_DIALOG_MENU = "dialog_menu";

    /**
     * Holds the views cached by ViewHolder. It exists only after onCreateView, so every UI update
     * assumes the view has been created.
     */
    private ViewHolder viewHolder;

    /**
     * Shared by the menu and product requests. Each new request overwrites it, so onStop can
     * cancel only the most recent one.
     */
    private StringRequest strReq;
    private PrefManager prefManager;

    private ArrayList<AdminProduct> productList;
    private ArrayList<AdminProduct> menuList;
    /**
     * Set to false while a page is requested and true once any response or error arrives.
     */
    public boolean isLoaded;
    /**
     * 1-based page number sent to the server. After a successful response it is replaced by the
     * server's current_page.
     */
    private int currentPage;
    private int lastPage;
    private int perPage;
    /**
     * Index into menuList of the menu whose products are shown. 0 picks the first menu until
     * sendData changes it.
     */
    private int selectedMenu = 0;
    /**
     * Search text sent with every product request. An empty string means no filter.
     */
    private String query = "";
    /**
     * Set only by sendData. When non-null, loadMenu prefers these over the entry at selectedMenu.
     */
    private String nameMenu;
    private String viewUidMenu;

    public static AdminInfoProductFragment newInstance() {
        return new AdminInfoProductFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_info_product, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // init must run before viewMenu, because viewMenu reads prefManager and the menu response
        // needs productList and the listeners in place.
        init();
        viewMenu();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // returned from creating a product; products with variants continue to the update screen
        if (requestCode == ConstantRequests.REQUEST_MY_LIST_CREATE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                int useVariant = data.getIntExtra(ConstantsExtras.EXTRA_USE_VARIANT_FLAG, 0);
                String uid = data.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID);
                String viewIDMenu = data.getStringExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID);
                String nameMenu = data.getStringExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME);

                // Both a returned id and useVariant == 1 are required. Otherwise the list is
                // simply reloaded from page 1 with the current search.
                if (uid != null && useVariant == 1) {
                    Intent myListUpdate = new Intent(getActivity(), MyListUpdateActivity.class);
                    myListUpdate.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, viewIDMenu);
                    myListUpdate.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, nameMenu);
                    myListUpdate.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, uid);
                    myListUpdate.putExtra(ConstantsExtras.EXTRA_USE_VARIANT_FLAG, 1);
                    startActivityForResult(myListUpdate, ConstantRequests.REQUEST_MY_LIST_UPDATE);
                } else {
                    // Resetting to page 1 and clearing first keeps the newly created product from
                    // being appended after stale rows.
                    clearData();
                    viewProduct(menuList.get(selectedMenu).view_uid, query);
                }
            } else {
                clearData();
                viewProduct(menuList.get(selectedMenu).view_uid, query);
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_UPDATE) {
            // Any return from the update screen reloads page 1, whatever the result code.
            clearData();
            viewProduct(menuList.get(selectedMenu).view_uid, query);
        }
    }

    private void init() {
        prefManager = new PrefManager(getContext());
        currentPage = 1;
        isLoaded = false;
        productList = new ArrayList<>();

        // Acts as "load more": it advances currentPage before requesting. If the request then
        // fails, the error listener steps the page back by one.
        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until the menu list has arrived, since the request needs a menu's
                // view_uid.
                if (menuList == null || menuList.isEmpty()) {
                    return;
                }
                isLoaded = false;
                currentPage++;
                viewProduct(menuList.get(selectedMenu).view_uid, query);
            }
        });

        viewHolder.searchView.setQueryHint(getString(R.string.fragment_admin_info_product_search_hint));
        viewHolder.searchView.setFocusable(false);
        viewHolder.searchView.setIconifiedByDefault(false);
        viewHolder.searchView.clearFocus();
        // Both callbacks return false, so the SearchView keeps its default handling.
        viewHolder.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                if (menuList == null || menuList.isEmpty()) {
                    return false;
                }
                // A new search always starts again from page 1 with an empty list, then stores the
                // text so later paging keeps the filter.
                clearData();
                query = newText;
                viewProduct(menuList.get(selectedMenu).view_uid, query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only reacts when a previous non-empty search is cleared, for example from "oil"
                // to "". It then reloads page 1 unfiltered. Typing does not trigger requests; only
                // submit does.
                if (query != null && query.length() > 0 && newText.length() == 0) {
                    currentPage = 1;
                    productList.clear();
                    query = newText;
                    viewProduct(menuList.get(selectedMenu).view_uid, query);
                }
                return false;
            }
        });

        CustomColor.changeBackgroundColorSemiCircle(getContext(), viewHolder.addProduct);
        viewHolder.addProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding needs a selected menu, because its unique_id, view_uid and name are
                // passed to the create screen.
                if (menuList == null || menuList.isEmpty()) {
                    return;
                }
                Intent intent = new Intent(getContext(), MyListCreateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, menuList.get(selectedMenu).unique_id);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, menuList.get(selectedMenu).view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, menuList.get(selectedMenu).name);
                startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_CREATE);
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.reloadButton, 10);
    }

    private void viewMenu() {
        // The login check runs only when online, so an offline device sees the connection message
        // even if logged out.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewMenuOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewMenuOnline() {
        strReq = new StringRequest(Request.Method.GET,
                ConstantsUrl.URL_SHOW_MENU_ADMIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MENU, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean status = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                    // Check for error node in json
                    if (status) {
                        // A null data node leaves menuList unset. The reload, search and add
                        // handlers then stay inert.
                        if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONArray dataArray = jObj.getJSONArray(ConstantsTag.TAG_DATA);
                            // loadMenu runs only after menuList is assigned, because it indexes
                            // into the list.
                            menuList = AdminProduct.fromJsonAdminMenu(dataArray);
                            loadMenu();
                        }
                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MENU, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MENU, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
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
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MENU);
    }

    public void viewProduct(String viewUid, String query) {
        // Same online and login gate as viewMenu. When it fails, no request is made and the
        // loading views are left as they were.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewProductOnline(viewUid, query);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewProductOnline(String viewUid, String query) {
        // The loading state is set before the request is queued, so the spinner shows even on a
        // fast reply.
        setLoadingLayout();
        strReq = new StringRequest(Request.Method.GET,
                String.format("%s?%s=%s&%s=%s&%s=%s",
                        ConstantsUrl.URL_SHOW_PRODUCT_ADMIN, TAG_COMPONENT_VIEW_UID, viewUid, TAG_SEARCH, Uri.encode(query), TAG_PAGE, currentPage),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PRODUCT, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean status = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                            // Check for error node in json
                            if (status) {
                                // Paging values are taken from the server. A later "load more"
                                // therefore continues from the page the server reports, not from
                                // the local count.
                                isLoaded = true;
                                if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject dataObject = jObj.getJSONObject(ConstantsTag.TAG_DATA);
                                    JSONObject listObject = dataObject.getJSONObject(TAG_LIST);
                                    currentPage = listObject.getInt(TAG_CURRENT_PAGE);
                                    lastPage = listObject.getInt(TAG_LAST_PAGE);
                                    perPage = listObject.getInt(TAG_PER_PAGE);
                                    if (!listObject.isNull(ConstantsTag.TAG_DATA)) {
                                        JSONArray dataArray = listObject.getJSONArray(ConstantsTag.TAG_DATA);
                                        // fromJsonAdminProduct receives productList itself, so the
                                        // parsed rows are added to the list the adapter already
                                        // shows.
                                        AdminProduct.fromJsonAdminProduct(dataArray, productList);
                                        loadProduct();
                                    }
                                    // The reload button is updated even when the page's data array
                                    // is null, so the loading views are always hidden after
                                    // success.
                                    setReloadButton();
                                }
                            } else {
                                // Get the error message
                                String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PRODUCT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                                setReloadButton();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            setReloadButton();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The page step is undone, so pressing reload again retries the same page. For
                // example, a failed page 3 sets currentPage back to 2 before the next increment.
                // The button is forced visible here even if setReloadButton just hid it.
                isLoaded = true;
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PRODUCT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                setReloadButton();
                currentPage--;
                viewHolder.reloadButton.setVisibility(View.VISIBLE);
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
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PRODUCT);
    }

    private void loadProduct() {
        // The adapter work is skipped when the fragment is no longer attached to an activity,
        // since the adapter needs one.
        if (getActivity() != null) {
            // Pages after the first only notify the existing adapter, because the rows were
            // appended to the list it holds. Page 1, or a missing adapter, builds a new adapter
            // and layout manager.
            if (currentPage > 1 && viewHolder.listProduct.getAdapter() != null) {
                viewHolder.listProduct.getAdapter().notifyDataSetChanged();
            } else {
                // The adapter receives menuList, selectedMenu and this fragment, so it sees the
                // menu that was selected when it was built.
                AdminProductAdapter adapter = new AdminProductAdapter(getActivity(), productList,
                        menuList, selectedMenu, this);
                viewHolder.listProduct.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                        LinearLayoutManager.VERTICAL, false);
                viewHolder.listProduct.setLayoutManager(layoutManager);
            }
        }

        if (getContext() != null) {
            if (productList != null && productList.size() > 0) {
                viewHolder.listProduct.setVisibility(View.VISIBLE);
                viewHolder.noProductList.setVisibility(View.GONE);
            } else {
                viewHolder.listProduct.setVisibility(View.GONE);
                viewHolder.noProductList.setVisibility(View.VISIBLE);
                viewHolder.reloadButton.setVisibility(View.GONE);
            }
        }
    }

    private void loadMenu() {
        // The menu row opens a bottom-sheet dialog that receives the menu list and this fragment.
        viewHolder.menuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    AdminMenuDialog dialogMenu = new AdminMenuDialog();
                    dialogMenu.init(menuList, AdminInfoProductFragment.this);
                    dialogMenu.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_MENU);
                    dialogMenu.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                    dialogMenu.setCancelable(true);
                }
            }
        });

        // With at least one menu, the title and first product request come from sendData's saved
        // values if present, otherwise from the entry at selectedMenu. With no menus, no products
        // are requested.
        if (menuList.size() > 0) {
            if (nameMenu != null) {
                viewHolder.nameMenu.setText(nameMenu);
            } else {
                viewHolder.nameMenu.setText(menuList.get(selectedMenu).name);
            }

            if (viewUidMenu != null) {
                viewProduct(viewUidMenu, query);
            } else {
                viewProduct(menuList.get(selectedMenu).view_uid, query);
            }
        } else {
            viewHolder.nameMenu.setText(getString(R.string.fragment_admin_info_product_no_menu));
        }
    }

    private void setLoadingLayout() {
        // With rows already shown, only the small bottom loader appears so the list stays visible.
        // An empty list instead shows the full-screen loader and hides the empty-state text.
        if (productList.size() != 0) {
            viewHolder.reloadButton.setVisibility(View.GONE);
            viewHolder.loadingLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.GONE);
            viewHolder.loadingLayout.setVisibility(View.GONE);
            viewHolder.noProductList.setVisibility(View.GONE);
            viewHolder.loadingFirst.setVisibility(View.VISIBLE);
        }
    }

    private void setReloadButton() {
        // All three conditions are required. For example, currentPage 1, lastPage 3, perPage 10
        // and 10 rows show the button. On page 3 of 3, or with only 7 rows when perPage is 10, it
        // stays hidden.
        if (currentPage < lastPage && productList.size() > 0 && productList.size() >= perPage) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.GONE);
        }

        // Both loaders are always hidden here, so every request path ends by calling this method.
        viewHolder.loadingLayout.setVisibility(View.GONE);
        viewHolder.loadingFirst.setVisibility(View.GONE);
    }

    /**
     * Paging resets to page 1 and the rows are emptied. The search text and selected menu are
     * kept; callers change those separately.
     */
    public void clearData() {
        currentPage = 1;
        productList.clear();
    }

    /**
     * Switches to another menu. It resets paging and saves the menu's uid, index and name for a
     * later menu reload. The products are then requested with an empty search, while the query
     * field keeps its old text for later requests.
     */
    public void sendData(final String viewUidMenu, int selectedMenu, String nameMenu) {
        clearData();
        this.viewUidMenu = viewUidMenu;
        this.selectedMenu = selectedMenu;
        this.nameMenu = nameMenu;

        viewProduct(viewUidMenu, "");
        viewHolder.nameMenu.setText(nameMenu);
    }

    /**
     * Like clearData followed by a reload of the current menu and search. When selectedMenu is -1
     * or there are no menus, it requests with an empty view uid. It expects menuList to be loaded,
     * since it calls size() on it.
     */
    public void refreshProduct() {
        productList.clear();
        currentPage = 1;
        String menuUid = "";
        if (selectedMenu != -1 && menuList.size() > 0) {
            menuUid = menuList.get(selectedMenu).view_uid;
        }
        viewProduct(menuUid, query);
    }

    @Override
    public void onStop() {
        // Cancelling on stop keeps a late response from touching views after the fragment leaves
        // the screen, but only for the request stored last.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Looks up each widget once from the inflated layout. The fields are final and may be null if
     * an id is missing from the layout; the fragment then dereferences them without checks.
     */
    public static class ViewHolder {
        public final RelativeLayout menuLayout;
        public final TextView nameMenu;
        public final RecyclerView listProduct;
        public final RelativeLayout loadingFirst;
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;
        public final TextView noProductList;
        public final SearchView searchView;
        public final Button addProduct;

        public ViewHolder(View view) {
            menuLayout = view.findViewById(R.id.menu_layout);
            nameMenu = view.findViewById(R.id.name_menu);
            listProduct = view.findViewById(R.id.list_product);
            loadingFirst = view.findViewById(R.id.loading_first);
            reloadButton = view.findViewById(R.id.product_reload_button);
            loadingLayout = view.findViewById(R.id.product_reload_loading);
            noProductList = view.findViewById(R.id.no_product);
            searchView = view.findViewById(R.id.search_product);
            addProduct = view.findViewById(R.id.add_product);
        }
    }
}
