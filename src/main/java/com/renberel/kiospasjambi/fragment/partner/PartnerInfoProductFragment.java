/*
 * Shows a partner's products under a selected sub menu, with paging, search, per-product status
 * switches and entry points for creating products and sub menus. Loading runs as a chain of Volley
 * requests: the partner account is fetched first and its list rule stored in PrefManager, then the
 * components, then the sub menus, and finally pages of products for the selected sub menu. Shared
 * fields carry state between the steps: selectedSubMenu indexes itemsSubMenu, currentPage and
 * lastPage drive paging, query and searchFlag hold the search, and strReq points at the latest
 * request built here so onStop can cancel it. Results from the create and update screens come back
 * through onActivityResult, which resets paging or the selection and reloads the affected list.
 */
package com.renberel.kiospasjambi.fragment.partner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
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
import com.renberel.kiospasjambi.act.mylist.MyListCreateActivity;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.adapter.partner.PartnerInfoListProductAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.Component;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;
import com.renberel.kiospasjambi.widget.dialog.BalanceTopupDialog;
import com.renberel.kiospasjambi.widget.dialog.SelectPartnerComponentDialog;
import com.renberel.kiospasjambi.widget.dialog.SubMenuDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.renberel.kiospasjambi.helper.utility.ConstantRequests.REQUEST_PARTNER_VIEW_PRODUCT_CREATE;
import static com.renberel.kiospasjambi.helper.utility.ConstantRequests.REQUEST_PARTNER_VIEW_PRODUCT_UPDATE;
import static com.renberel.kiospasjambi.helper.utility.ConstantRequests.REQUEST_PARTNER_VIEW_SUB_MENU_CREATE;
import static com.renberel.kiospasjambi.helper.utility.ConstantRequests.REQUEST_PARTNER_VIEW_SUB_MENU_UPDATE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_CREATE_SUB_MENU;
import static com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID;
import static com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME;
import static com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_SELECTED_LIST_ID;
import static com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID;
import static com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME;
import static com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_SELECTED_TYPE_SUB_MENU;
import static com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_USE_VARIANT_FLAG;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_APPUID;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_DATA;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_HL;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_RESPONSE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_SUCCESS;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_TOKEN;
import static com.renberel.kiospasjambi.helper.utility.ConstantsUrl.URL_ACCOUNT_PARTNER_VIEW;
import static com.renberel.kiospasjambi.helper.utility.ConstantsUrl.URL_CHANGE_STATUS_PARTNER;
import static com.renberel.kiospasjambi.helper.utility.ConstantsUrl.URL_LIST_PRODUCT;
import static com.renberel.kiospasjambi.helper.utility.ConstantsUrl.URL_LIST_SUB_MENU;
import static com.renberel.kiospasjambi.helper.utility.ConstantsUrl.URL_PARTNER_VIEW_COMPONENT_PRODUCT;

public class PartnerInfoProductFragment extends Fragment {

    /**
     * Used as the log tag for every Log call in this class.
     */
    private static final String TAG = PartnerInfoProductFragment.class.getSimpleName();

    // request and response keys
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    /**
     * Together with TAG_PARENT_VIEW_UID above, these are the query parameter names of the product
     * list GET; viewListProductOnline appends them to URL_LIST_PRODUCT instead of sending a body.
     */
    private static final String TAG_PAGE = "page";
    private static final String TAG_SEARCH = "search";

    /**
     * TAG_SUB_MENU_DIALOG is the fragment-manager tag of the sub menu sheet; TAG_VIEW_LIST_PRODUCT
     * labels the product request in the request queue and in log lines.
     */
    private static final String TAG_SUB_MENU_DIALOG = "sub_menu_dialog";
    private static final String TAG_VIEW_LIST_PRODUCT = "view_list_product";

    /**
     * Request-queue and log labels for the sub menu and account requests, followed by the JSON
     * keys read from the account response.
     */
    private static final String TAG_VIEW_LIST_SUB_MENU = "view_list_sub_menu";
    private static final String TAG_VIEW_ACCOUNT_PARTNER = "view_account_partner";
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_PARTNER_LIST_RULE = "partner_list_rule";
    private static final String TAG_PARTNER_PRODUCTS = "partner_products";

    /**
     * TAG_INFO and TAG_COMPONENT are keys of the component response; TAG_CHANGE_STATUS is the last
     * path segment of the status PUT URL and TAG_STATUS is its form field.
     */
    private static final String TAG_VIEW_PARTNER_COMPONENT_PRODUCT = "view_partner_component_product";
    private static final String TAG_INFO = "info";
    private static final String TAG_COMPONENT = "component";
    private static final String TAG_CHANGE_STATUS_PARTNER = "change_status_partner";
    private static final String TAG_CHANGE_STATUS = "change-status";
    private static final String TAG_STATUS = "status";

    /**
     * TAG_CURRENT_PAGE and TAG_LAST_PAGE are read from the data object of each product page and
     * decide whether the reload button shows.
     */
    private static final String TAG_BALANCE_TOP_UP = "balance_top_up";
    private static final String TAG_CURRENT_PAGE = "current_page";
    private static final String TAG_LAST_PAGE = "last_page";

    private static final String TAG_SELECT_COMPONENT = "select_component";

    // view element
    private ViewHolder viewHolder;

    // user preference
    private PrefManager prefManager;

    // request queue
    private StringRequest strReq;

    /**
     * Lists filled from the server. itemsProduct is created once and afterwards only cleared or
     * handed to the parser, so the adapter built in loadListProduct keeps showing the same object;
     * itemsSubMenu and components are replaced by each successful response.
     */
    private ArrayList<Item> itemsSubMenu;
    private ArrayList<Item> itemsProduct;
    private ArrayList<Component> components;

    /**
     * Kept as fields so onActivityResult can close them once the screen they opened returns.
     */
    private SelectPartnerComponentDialog selectPartnerComponentDialog;
    private SubMenuDialog subMenuDialog;

    /**
     * Set in onAttach; loadListProduct reads the fallback sub menu title through it.
     */
    private Context mContext;
    private final int CREATE_SUB_MENU = 0;
    private final int CREATE_PRODUCT = 1;

    /**
     * Paging state. currentPage is sent as the page parameter and then overwritten from each
     * response; lastPage stays 0 until the first page arrives, so the reload button stays hidden
     * before that.
     */
    private int currentPage;
    private int lastPage;

    /**
     * Index into itemsSubMenu of the sub menu whose products are shown. Every lookup into
     * itemsSubMenu first checks for -1, and many also check for an empty list, falling back to an
     * empty parent id.
     */
    private int selectedSubMenu = 0;

    /**
     * Search text sent with every product request; the empty string asks for the unfiltered list.
     */
    private String query = "";
    /**
     * Set to 1 when a search is submitted and 0 when the field is cleared; only loadListProduct
     * reads it, to keep the search box on screen when a search matches nothing.
     */
    private int searchFlag = 0;

    /**
     * Empty public constructor, which the framework needs to recreate the fragment.
     */
    public PartnerInfoProductFragment() {
    }

    /**
     * Inflates the layout and stores the ViewHolder as the root view's tag, then runs init before
     * viewPartner because the request callbacks use the lists and PrefManager that init creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_partner_info_product, container, false);
        view.setTag(viewHolder = new ViewHolder(view, getActivity()));

        init();

        viewPartner();

        return view;
    }

    /**
     * Handles the four request codes this fragment starts activities with; each success path
     * resets paging or the sub menu selection before reloading, so rows from before the change are
     * not mixed with the new ones.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_PARTNER_VIEW_PRODUCT_CREATE) {

            // The component picker may still be open when the create screen was started from it;
            // it is closed whatever the result code, but only if it is showing and not already
            // being removed.
            if(selectPartnerComponentDialog != null && selectPartnerComponentDialog.getDialog() != null
            && selectPartnerComponentDialog.getDialog().isShowing() && !selectPartnerComponentDialog.isRemoving()) {
                selectPartnerComponentDialog.dismiss();
            }

            if(resultCode == Activity.RESULT_OK) {
                // Page 1 and an empty list come first, because the product response adds its rows
                // to itemsProduct rather than replacing them.
                currentPage = 1;
                itemsProduct.clear();
                viewListProduct(selectedSubMenu != -1 && itemsSubMenu.size() > 0 ? itemsSubMenu.get(selectedSubMenu).view_uid : "", query);

                if(data != null) {

                    int useVariantFlag = data.getIntExtra(EXTRA_USE_VARIANT_FLAG, 0);
                    String listID = data.getStringExtra(EXTRA_SELECTED_LIST_ID);

                    // When the new product uses variants, the update screen opens straight away
                    // for the returned list id, carrying the selected sub menu's component and
                    // parent details plus the variant flag.
                    if(selectedSubMenu != -1 && listID != null && useVariantFlag == 1) {
                        // go to list update activity

                        Intent intent = new Intent(getActivity(), MyListUpdateActivity.class);

                        intent.putExtra(EXTRA_SELECTED_COMPONENT_ID, itemsSubMenu.get(selectedSubMenu).component_view_uid);
                        intent.putExtra(EXTRA_SELECTED_COMPONENT_NAME, itemsSubMenu.get(selectedSubMenu).component_name);

                        intent.putExtra(EXTRA_SELECTED_LIST_PARENT_ID, itemsSubMenu.get(selectedSubMenu).view_uid);
                        intent.putExtra(EXTRA_SELECTED_LIST_PARENT_NAME, itemsSubMenu.get(selectedSubMenu).title);

                        intent.putExtra(EXTRA_SELECTED_LIST_ID, listID);
                        intent.putExtra(EXTRA_USE_VARIANT_FLAG, 1);

                        startActivityForResult(intent, REQUEST_PARTNER_VIEW_PRODUCT_UPDATE);

                    }
                }

            }
        } else if(requestCode == REQUEST_PARTNER_VIEW_PRODUCT_UPDATE) {
            // After an update the list is reloaded from page 1 with the current search text.
            if (resultCode == Activity.RESULT_OK) {

                itemsProduct.clear();
                currentPage = 1;
                viewListProduct(selectedSubMenu != -1 && itemsSubMenu.size() > 0 ? itemsSubMenu.get(selectedSubMenu).view_uid : "", query);

            }
        } else if(requestCode == REQUEST_PARTNER_VIEW_SUB_MENU_CREATE) {
            // With list rule "0" a successful create closes the sub menu sheet, selects the first
            // sub menu and reloads the sub menus, which in turn reloads products. With rule "1"
            // the next branch finishes the host activity whatever the result code; with rule "0"
            // and a non-OK result nothing happens.
            if (resultCode == Activity.RESULT_OK && prefManager.getPartnerListRule().equals("0")) {

                if(subMenuDialog != null) subMenuDialog.dismiss();
                selectedSubMenu = 0;

                viewSubMenu();

            } else if(prefManager.getPartnerListRule().equals("1")) {

                if(getActivity() != null) getActivity().finish();

            }

        } else if(requestCode == REQUEST_PARTNER_VIEW_SUB_MENU_UPDATE) {
            // A result code of -2 is handled exactly like RESULT_OK: the sheet is closed, the
            // first sub menu is selected and the sub menus are reloaded.
            if (resultCode == Activity.RESULT_OK) {

                if(subMenuDialog != null) subMenuDialog.dismiss();
                selectedSubMenu = 0;

                viewSubMenu();

            } else if(resultCode == -2) {

                if(subMenuDialog != null) subMenuDialog.dismiss();
                selectedSubMenu = 0;

                viewSubMenu();

            }
        }
    }

    /**
     * Sets up state and listeners that do not depend on server data; it must run before any
     * request, since the callbacks read prefManager and the three lists.
     */
    private void init() {

        currentPage = 1;

        prefManager = new PrefManager(getActivity());

        itemsProduct = new ArrayList<>();
        itemsSubMenu = new ArrayList<>();
        components = new ArrayList<>();

        // Tints the buttons and the sub menu title through CustomColor.
        CustomColor.changeBackgroundColorSemiCircle(getContext(), viewHolder.addProduct);
        CustomColor.changeBackgroundColorSemiCircle(getContext(), viewHolder.addSubMenu);
        CustomColor.changeBackgroundColorSemiCircle(getContext(), viewHolder.reloadButton);
        CustomColor.changeBackgroundColorSemiCircle(getContext(), viewHolder.addProductButton);

        CustomColor.changeTextColor(getContext(), viewHolder.titleSubMenu);

        // The reload button loads the next page. currentPage is raised before the request and the
        // response then replaces it with the server's current_page. Example: after page 1 of 3 the
        // button shows; a press requests page=2, and once page 3 has arrived currentPage equals
        // lastPage and the button hides.
        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                currentPage += 1;

                String parentViewUID = selectedSubMenu != -1 && itemsSubMenu.size() > 0 ? itemsSubMenu.get(selectedSubMenu).view_uid : "";
                viewListProduct(parentViewUID, query);
            }
        });

        // The search field is shown expanded and kept from taking focus when the screen appears.
        viewHolder.searchProduct.setQueryHint(getString(R.string.partner_info_no_list_product_search_hint));
        viewHolder.searchProduct.setFocusable(false);
        viewHolder.searchProduct.setIconifiedByDefault(false);
        viewHolder.searchProduct.clearFocus();
        viewHolder.searchProduct.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // A submitted search drops the loaded rows, resets to page 1 and marks the result
                // as a search before requesting. Returning false lets SearchView carry out its
                // default handling after this listener.
                clearProduct();

                query = s;

                String parentViewUID = selectedSubMenu != -1 && itemsSubMenu.size() > 0 ? itemsSubMenu.get(selectedSubMenu).view_uid : "";

                searchFlag = 1;
                viewListProduct(parentViewUID, query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // Only the change from a stored non-empty query to an empty field sends a request,
                // which reloads the unfiltered list; typing alone sends nothing until submit.
                // Example: query is "tea" and the user deletes the text, so s is "" and page 1 is
                // fetched with an empty search.
                if(query != null && query.length() > 0 && s.length() == 0) {

                    currentPage = 1;
                    itemsProduct.clear();

                    query = s;

                    String parentViewUID = selectedSubMenu != -1 && itemsSubMenu.size() > 0 ? itemsSubMenu.get(selectedSubMenu).view_uid : "";

                    searchFlag = 0;
                    viewListProduct(parentViewUID, query);
                }

                return false;
            }
        });
    }

    /**
     * Checks connectivity and login before fetching sub menus; when either check fails a toast is
     * shown and no request is sent.
     */
    private void viewSubMenu() {

        if (FunctionsGlobal.isOnline(getActivity())) {

            if(prefManager.isLoggedIn()) {
                viewSubMenuOnline();
            } else {

                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

            }
        } else {

            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Fetches the sub menus with the bearer token and, on success, hands off to loadListSubMenu,
     * which starts the product request for the selected sub menu.
     */
    private void viewSubMenuOnline() {

        strReq = new StringRequest(Request.Method.GET,
                URL_LIST_SUB_MENU, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // response
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_SUB_MENU, TAG_LOG_RESPONSE, response));

                try {

                    JSONObject jObj = new JSONObject(response);

                    boolean success = jObj.getBoolean(TAG_SUCCESS);

                    if(success) {

                        if(!jObj.isNull(TAG_DATA)) {

                            // The whole list is replaced, and product paging is reset before
                            // loadListSubMenu asks for page 1.
                            itemsSubMenu = Item.fromJsonSubMenu(jObj.getJSONArray(TAG_DATA));

                            itemsProduct.clear();
                            currentPage = 1;

                            loadListSubMenu();

                            // When the partner has no sub menus yet, the create screen opens for
                            // the component at index selectedSubMenu, with EXTRA_CREATE_SUB_MENU
                            // set to 0 or 1 according to the stored list rule; the size check on
                            // components keeps that index inside the list.
                            if(components != null && components.size() > selectedSubMenu && itemsSubMenu != null) {

                                if(itemsSubMenu.size() == 0 && prefManager.getPartnerListRule().equals("0")) {

                                    Intent intent = new Intent(getContext(), MyListCreateActivity.class);

                                    intent.putExtra(EXTRA_SELECTED_COMPONENT_ID, components.get(selectedSubMenu).view_uid);
                                    intent.putExtra(EXTRA_SELECTED_COMPONENT_NAME, components.get(selectedSubMenu).name);

                                    intent.putExtra(EXTRA_SELECTED_TYPE_SUB_MENU, 3);
                                    intent.putExtra(EXTRA_CREATE_SUB_MENU, 0);

                                    startActivityForResult(intent, REQUEST_PARTNER_VIEW_SUB_MENU_CREATE);

                                    Toast.makeText(getContext(), getString(R.string.partner_info_need_store), Toast.LENGTH_LONG).show();

                                } else if(itemsSubMenu.size() == 0 && prefManager.getPartnerListRule().equals("1")){

                                    Intent intent = new Intent(getContext(), MyListCreateActivity.class);

                                    intent.putExtra(EXTRA_SELECTED_COMPONENT_ID, components.get(selectedSubMenu).view_uid);
                                    intent.putExtra(EXTRA_SELECTED_COMPONENT_NAME, components.get(selectedSubMenu).name);

                                    intent.putExtra(EXTRA_SELECTED_TYPE_SUB_MENU, 3);
                                    intent.putExtra(EXTRA_CREATE_SUB_MENU, 1);

                                    startActivityForResult(intent, REQUEST_PARTNER_VIEW_SUB_MENU_CREATE);

                                    Toast.makeText(getContext(), getString(R.string.partner_info_need_store), Toast.LENGTH_LONG).show();

                                }
                            }
                        }

                    } else {

                        // When the success flag is false the server message is logged and shown,
                        // and the loading indicators are cleared.
                        String errorMsg = jObj.getString(TAG_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_SUB_MENU, TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();

                        setReloadProductButton();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // For an HTTP error whose body is JSON with a message, that message is shown; the
                // loading indicators are cleared in every case.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String jsonError = new String(error.networkResponse.data);
                    Log.i(TAG, jsonError);
                    try {
                        JSONObject errorObject = new JSONObject(jsonError);
                        if(!errorObject.isNull(TAG_MESSAGE)) {

                            String errorMsg = errorObject.getString(TAG_MESSAGE);

                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_SUB_MENU, TAG_LOG_ERROR, errorMsg));

                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                setReloadProductButton();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("Accept", "application/json");
                params.put("Authorization",
                        String.format("Bearer %s",
                                prefManager.getBearerToken()));

                params.put("Accept-Language", prefManager.getLanguage());

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_LIST_SUB_MENU);
    }

    /**
     * Fills the header for the selected sub menu, wires the balance, sub menu and add buttons, and
     * requests the first product page. The listeners are set again on each call, replacing earlier
     * ones, and they read selectedSubMenu and itemsSubMenu at click time.
     */
    private void loadListSubMenu() {

        // The balance row shows only when the stored balance flag is 1.
        if(prefManager.getBalanceFlag() == 1) {
            viewHolder.balanceLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.balanceLayout.setVisibility(View.GONE);
        }

        viewHolder.balanceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Builds an Account holding only the selected sub menu's balance and currency and
                // passes it, with the current request, preferences and context, to the top-up
                // dialog.
                if(selectedSubMenu != -1 && getActivity() != null) {

                    Account account = new Account();

                    account.balance_total = itemsSubMenu.get(selectedSubMenu).balance_total;
                    account.currency = itemsSubMenu.get(selectedSubMenu).currency;

                    BalanceTopupDialog dialog = new BalanceTopupDialog();
                    dialog.setAccount(account);
                    dialog.setStrReq(strReq);
                    dialog.setPrefManager(prefManager);
                    dialog.setContext(getContext());
                    dialog.show(getActivity().getSupportFragmentManager(), TAG_BALANCE_TOP_UP);

                    dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);

                }
            }
        });

        // The title and balance are set only when a sub menu is selected and the list is not
        // empty. The balance text joins currency and a grouped number, e.g. currency "IDR" and
        // 1500000 give "IDR 1,500,000" in an English locale.
        if(selectedSubMenu != -1 && itemsSubMenu.size() > 0)
            viewHolder.titleSubMenu.setText(itemsSubMenu.get(selectedSubMenu).title);

        viewHolder.subMenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With list rule "1" and exactly one sub menu, tapping the header opens that sub
                // menu's update screen instead of the chooser sheet; otherwise the sheet gets the
                // sub menus, the current index, the components and this fragment.
                if(itemsSubMenu.size() == 1 && prefManager.getPartnerListRule().equals("1") && selectedSubMenu != -1) {

                    Intent intent = new Intent(getContext(), MyListUpdateActivity.class);

                    intent.putExtra(EXTRA_SELECTED_COMPONENT_ID, itemsSubMenu.get(selectedSubMenu).component_view_uid);

                    intent.putExtra(EXTRA_SELECTED_LIST_ID, itemsSubMenu.get(selectedSubMenu).view_uid);

                    startActivityForResult(intent, REQUEST_PARTNER_VIEW_SUB_MENU_UPDATE);

                } else {

                    if (getActivity() != null) {
                        subMenuDialog = new SubMenuDialog();
                        subMenuDialog.init(itemsSubMenu, selectedSubMenu, components, PartnerInfoProductFragment.this, prefManager);
                        subMenuDialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), TAG_SUB_MENU_DIALOG);

                        subMenuDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                        subMenuDialog.setCancelable(true);
                    }

                }
            }
        });

        // get balance total
        if(selectedSubMenu != -1 && itemsSubMenu.size() > 0)
            viewHolder.balanceTotalView.setText(String.format(Locale.getDefault(), "%s %s", itemsSubMenu.get(selectedSubMenu).currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(itemsSubMenu.get(selectedSubMenu).balance_total)));

        // Starts the product list from page 1 for the selected sub menu, or with an empty parent
        // id when none is selected, keeping the current search text.
        String parentViewUID = selectedSubMenu != -1 && itemsSubMenu.size() > 0 ? itemsSubMenu.get(selectedSubMenu).view_uid : "";

        itemsProduct.clear();
        currentPage = 1;

        viewListProduct(parentViewUID, query);

        // With a selected sub menu, this button opens the product create screen for it, as do
        // addProductButton and addSubMenu below. Without one, all three open the component picker
        // instead; the two product buttons pass 1 to it and the sub menu button passes 0.
        viewHolder.addProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(selectedSubMenu != -1 && itemsSubMenu.size() > 0) {

                    Intent intent = new Intent(getContext(), MyListCreateActivity.class);

                    intent.putExtra(EXTRA_SELECTED_COMPONENT_ID, itemsSubMenu.get(selectedSubMenu).component_view_uid);
                    intent.putExtra(EXTRA_SELECTED_COMPONENT_NAME, itemsSubMenu.get(selectedSubMenu).component_name);

                    intent.putExtra(EXTRA_SELECTED_LIST_PARENT_ID, itemsSubMenu.get(selectedSubMenu).view_uid);
                    intent.putExtra(EXTRA_SELECTED_LIST_PARENT_NAME, itemsSubMenu.get(selectedSubMenu).title);

                    startActivityForResult(intent, REQUEST_PARTNER_VIEW_PRODUCT_CREATE);

                } else {

                    // The picker is given this fragment and the full component list.
                    selectPartnerComponentDialog = new SelectPartnerComponentDialog();
                    selectPartnerComponentDialog.init(PartnerInfoProductFragment.this, components, 1);
                    selectPartnerComponentDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_COMPONENT);

                }
            }
        });

        viewHolder.addProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(selectedSubMenu != -1 && itemsSubMenu.size() > 0) {

                    Intent intent = new Intent(getContext(), MyListCreateActivity.class);

                    intent.putExtra(EXTRA_SELECTED_COMPONENT_ID, itemsSubMenu.get(selectedSubMenu).component_view_uid);
                    intent.putExtra(EXTRA_SELECTED_COMPONENT_NAME, itemsSubMenu.get(selectedSubMenu).component_name);

                    intent.putExtra(EXTRA_SELECTED_LIST_PARENT_ID, itemsSubMenu.get(selectedSubMenu).view_uid);
                    intent.putExtra(EXTRA_SELECTED_LIST_PARENT_NAME, itemsSubMenu.get(selectedSubMenu).title);

                    startActivityForResult(intent, REQUEST_PARTNER_VIEW_PRODUCT_CREATE);

                } else {

                    selectPartnerComponentDialog = new SelectPartnerComponentDialog();
                    selectPartnerComponentDialog.init(PartnerInfoProductFragment.this, components, 1);
                    selectPartnerComponentDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_COMPONENT);

                }
            }
        });

        // Despite its name, with a sub menu selected this button starts the same product create
        // screen and request code as the two product buttons.
        viewHolder.addSubMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(selectedSubMenu != -1 && itemsSubMenu.size() > 0) {

                    Intent intent = new Intent(getContext(), MyListCreateActivity.class);

                    intent.putExtra(EXTRA_SELECTED_COMPONENT_ID, itemsSubMenu.get(selectedSubMenu).component_view_uid);
                    intent.putExtra(EXTRA_SELECTED_COMPONENT_NAME, itemsSubMenu.get(selectedSubMenu).component_name);

                    intent.putExtra(EXTRA_SELECTED_LIST_PARENT_ID, itemsSubMenu.get(selectedSubMenu).view_uid);
                    intent.putExtra(EXTRA_SELECTED_LIST_PARENT_NAME, itemsSubMenu.get(selectedSubMenu).title);

                    startActivityForResult(intent, REQUEST_PARTNER_VIEW_PRODUCT_CREATE);

                } else {

                    selectPartnerComponentDialog = new SelectPartnerComponentDialog();
                    selectPartnerComponentDialog.init(PartnerInfoProductFragment.this, components, 0);
                    selectPartnerComponentDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_COMPONENT);

                }
            }
        });
    }

    /**
     * Stores the index chosen in the sub menu sheet and returns it; it loads nothing by itself.
     */
    public int selectedSubMenu(int position) {
        selectedSubMenu = position;
        return selectedSubMenu;
    }

    /**
     * Returns its argument unchanged and touches no state.
     */
    public String titleSubMenu(String title) {
        return title;
    }

    /**
     * Public entry for loading one product page. Callers reset currentPage and clear itemsProduct
     * beforehand when they want a fresh list, as refreshProduct does.
     */
    public void viewListProduct(String parentViewUID, String query) {

        if (FunctionsGlobal.isOnline(getActivity())) {

            if(prefManager.isLoggedIn()) {
                viewListProductOnline(parentViewUID, query);
            } else {

                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

            }
        } else {

            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Shows the matching spinner, then builds the GET URL by hand: the parent id and page go in as
     * they are and only the search text passes through Uri.encode. Example: parent "p1", page 2
     * and query "red tea" give ...?parent_view_uid=p1&page=2&search=red%20tea.
     */
    private void viewListProductOnline(String parentViewUID, String query) {

        setLoadingProductLayout();

        strReq = new StringRequest(Request.Method.GET,
                String.format("%s?%s=%s&%s=%s&%s=%s", URL_LIST_PRODUCT, TAG_PARENT_VIEW_UID, parentViewUID, TAG_PAGE, currentPage, TAG_SEARCH, Uri.encode(query))
                , new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // The response can arrive after onDestroyView has cleared viewHolder; returning
                // here keeps the callback away from views that no longer exist.
                if(viewHolder == null) return;

                // response
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_PRODUCT, TAG_LOG_RESPONSE, response));

                try {

                    JSONObject jObj = new JSONObject(response);

                    boolean success = jObj.getBoolean(TAG_SUCCESS);

                    if(success) {

                        JSONObject dataObj = jObj.getJSONObject(TAG_DATA);

                        // The server's page numbers replace the local ones, so the reload button
                        // reflects what was actually returned.
                        currentPage = dataObj.getInt(TAG_CURRENT_PAGE);
                        lastPage = dataObj.getInt(TAG_LAST_PAGE);

                        // Rows are read from data.data; the parser is handed itemsProduct itself,
                        // the list the adapter shows, and loadListProduct then refreshes the
                        // screen.
                        if(!dataObj.isNull(TAG_DATA)) {

                            Item.fromJsonProduct(itemsProduct, jObj.getJSONObject(TAG_DATA).getJSONArray(TAG_DATA));

                            loadListProduct();

                        }

                    } else {

                        String errorMsg = jObj.getString(TAG_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_PRODUCT, TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();

                    }

                    // Runs after both a true and a false success flag, so the spinners are hidden
                    // once any response has been parsed.
                    setReloadProductButton();

                } catch (JSONException e) {
                    e.printStackTrace();
                    setReloadProductButton();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Same guard as in the success callback, for errors that arrive after the view is
                // gone.
                if(viewHolder == null) return;

                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String jsonError = new String(error.networkResponse.data);
                    Log.i(TAG, jsonError);
                    try {
                        JSONObject errorObject = new JSONObject(jsonError);
                        if(!errorObject.isNull(TAG_MESSAGE)) {

                            String errorMsg = errorObject.getString(TAG_MESSAGE);

                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_PRODUCT, TAG_LOG_ERROR, errorMsg));

                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                setReloadProductButton();

                // After a failure the page counter steps back by one, so the next press of the
                // reload button, which adds one, asks for the same page again; the button is
                // forced visible to allow that. Example: a press raises 2 to 3, the request fails,
                // the counter returns to 2 and the next press asks for page 3 again.
                currentPage -= 1;
                viewHolder.reloadButton.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("Accept", "application/json");
                params.put("Authorization",
                        String.format("Bearer %s",
                                prefManager.getBearerToken()));

                params.put("Accept-Language", prefManager.getLanguage());

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_LIST_PRODUCT);

    }

    /**
     * Called with the product row's switch. The switch is disabled while the status request runs,
     * and every outcome, including offline and not logged in, enables it again.
     */
    public void changeStatus(String viewUID, int status, CustomFontSwitch switchStatus) {

        switchStatus.setEnabled(false);

        if (FunctionsGlobal.isOnline(getActivity())) {

            if(prefManager.isLoggedIn()) {
                changeStatusOnline(viewUID, status, switchStatus);
            } else {

                switchStatus.setEnabled(true);

                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

            }
        } else {

            switchStatus.setEnabled(true);

            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Sends a PUT to URL_CHANGE_STATUS_PARTNER/{viewUID}/change-status with the new status as a
     * form field, using the same headers as the list requests.
     */
    private void changeStatusOnline(String viewUID, int status, CustomFontSwitch switchStatus) {

        strReq = new StringRequest(Request.Method.PUT,
                String.format("%s/%s/%s", URL_CHANGE_STATUS_PARTNER, viewUID, TAG_CHANGE_STATUS), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // response
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS_PARTNER, TAG_LOG_RESPONSE, response));

                try {

                    JSONObject jObj = new JSONObject(response);

                    boolean success = jObj.getBoolean(TAG_SUCCESS);

                    if(success) {

                        switchStatus.setEnabled(true);

                        String successMsg = jObj.getString(TAG_MESSAGE);

                        Toast.makeText(getContext(), successMsg, Toast.LENGTH_SHORT).show();

                    } else {

                        switchStatus.setEnabled(true);

                        String errorMsg = jObj.getString(TAG_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS_PARTNER, TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();

                        // When the server refuses the change, the list is reloaded from page 1 so
                        // the rows show the stored status again; this is skipped when the view is
                        // already gone.
                        if(viewHolder != null) refreshProduct();

                    }

                } catch (JSONException e) {
                    switchStatus.setEnabled(true);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // The switch is re-enabled before the error body is examined, so it comes back
                // even when no message can be read.
                switchStatus.setEnabled(true);

                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String jsonError = new String(error.networkResponse.data);
                    Log.i(TAG, jsonError);
                    try {
                        JSONObject errorObject = new JSONObject(jsonError);
                        if(!errorObject.isNull(TAG_MESSAGE)) {

                            String errorMsg = errorObject.getString(TAG_MESSAGE);

                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS_PARTNER, TAG_LOG_ERROR, errorMsg));

                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("Accept", "application/json");
                params.put("Authorization",
                        String.format("Bearer %s",
                                prefManager.getBearerToken()));

                params.put("Accept-Language", prefManager.getLanguage());

                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put(TAG_STATUS, String.valueOf(status));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHANGE_STATUS_PARTNER);

    }

    /**
     * Public reload from page 1 for the selected sub menu and the current search text.
     */
    public void refreshProduct() {
        itemsProduct.clear();
        currentPage = 1;

        String parentViewUID = selectedSubMenu != -1 && itemsSubMenu.size() > 0 ? itemsSubMenu.get(selectedSubMenu).view_uid : "";
        viewListProduct(parentViewUID, query);
    }

    /**
     * Chooses which parts of the screen show from the sizes of itemsSubMenu and itemsProduct, then
     * refreshes the adapter or creates it.
     */
    private void loadListProduct() {

        // Falls back to a fixed string read through mContext when no sub menu is selected or the
        // list is empty.
        String subMenuTitle = selectedSubMenu != -1 && itemsSubMenu.size() > 0 ? itemsSubMenu.get(selectedSubMenu).title : mContext.getString(R.string.partner_info_sub_menu_no_sub_menu_product_title);
        viewHolder.titleSubMenu.setText(subMenuTitle);

        // No sub menus and no products: only the two empty-state layouts show.
        if(itemsProduct.size() == 0 && itemsSubMenu.size() == 0) {

            viewHolder.noListProductLayout.setVisibility(View.VISIBLE);
            viewHolder.noListSubMenuLayout.setVisibility(View.VISIBLE);

            viewHolder.menuLayout.setVisibility(View.GONE);
            viewHolder.labelListProductView.setVisibility(View.GONE);
            viewHolder.productList.setVisibility(View.GONE);
            viewHolder.searchProduct.setVisibility(View.GONE);
            viewHolder.addProduct.setVisibility(View.GONE);

        } else if(itemsSubMenu.size() == 0 && itemsProduct.size() > 0) {

            // Products but no sub menus: the list shows together with the empty sub menu notice.
            viewHolder.menuLayout.setVisibility(View.GONE);
            viewHolder.noListSubMenuLayout.setVisibility(View.VISIBLE);
            viewHolder.noListProductLayout.setVisibility(View.GONE);
            viewHolder.labelListProductView.setVisibility(View.VISIBLE);
            viewHolder.productList.setVisibility(View.VISIBLE);
            viewHolder.searchProduct.setVisibility(View.VISIBLE);
            viewHolder.addProduct.setVisibility(View.VISIBLE);

        } else if(itemsSubMenu.size() > 0) {

            // Sub menus exist: the menu header shows, and the product area depends on whether the
            // page brought any rows.
            viewHolder.noListSubMenuLayout.setVisibility(View.GONE);

            viewHolder.menuLayout.setVisibility(View.VISIBLE);

            if(itemsProduct.size() != 0) {
                viewHolder.searchProduct.setVisibility(View.VISIBLE);
                viewHolder.productList.setVisibility(View.VISIBLE);

                viewHolder.labelListProductView.setVisibility(View.VISIBLE);
                viewHolder.noListProductLayout.setVisibility(View.GONE);

                viewHolder.addProduct.setVisibility(View.VISIBLE);
            } else {

                // An empty result with no active search shows the empty-product notice and hides
                // the search box and add button; after a search that matched nothing the search
                // box and list stay visible so the query can be changed or cleared.
                if(searchFlag == 0) {
                    viewHolder.searchProduct.setVisibility(View.GONE);
                    viewHolder.productList.setVisibility(View.GONE);

                    viewHolder.labelListProductView.setVisibility(View.GONE);
                    viewHolder.noListProductLayout.setVisibility(View.VISIBLE);

                    viewHolder.addProduct.setVisibility(View.GONE);
                } else {
                    viewHolder.searchProduct.setVisibility(View.VISIBLE);
                    viewHolder.productList.setVisibility(View.VISIBLE);
                }

            }

        } else {
            viewHolder.noListProductLayout.setVisibility(View.GONE);

            viewHolder.labelListProductView.setVisibility(View.VISIBLE);
            viewHolder.productList.setVisibility(View.VISIBLE);
            viewHolder.searchProduct.setVisibility(View.VISIBLE);
            viewHolder.addProduct.setVisibility(View.VISIBLE);
        }

        // The adapter is created once, on the first load, over itemsProduct; later loads only
        // notify it, which works because the field keeps pointing at the same list.
        if(viewHolder.productList.getAdapter() != null) {
            viewHolder.productList.getAdapter().notifyDataSetChanged();
        } else {
            PartnerInfoListProductAdapter adapter = new PartnerInfoListProductAdapter(getContext(), itemsProduct, this);
            viewHolder.productList.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            viewHolder.productList.setLayoutManager(layoutManager);
        }
    }

    /**
     * First step of the load chain. It checks connectivity only; this request sends the user token
     * in its form body rather than a bearer header.
     */
    private void viewPartner() {

        if (FunctionsGlobal.isOnline(getActivity())) {

            viewPartnerOnline();

        } else {

            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Posts the user token, language and app id, stores the partner list rule and product setting
     * from the account, then moves on to the components.
     */
    private void viewPartnerOnline() {

        strReq = new StringRequest(Request.Method.POST,
                URL_ACCOUNT_PARTNER_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // response
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, TAG_LOG_RESPONSE, response));

                try {

                    JSONObject jObj = new JSONObject(response);

                    // This endpoint reports failure through an error flag, the reverse of the
                    // success flag read by the product and sub menu requests.
                    boolean error = jObj.getBoolean(TAG_ERROR);

                    if(!error) {

                        if(!jObj.isNull(TAG_ACCOUNT)) {

                            JSONObject accountObj = jObj.getJSONObject(TAG_ACCOUNT);

                            // Missing or null fields are stored as null.
                            String partnerListRule = !accountObj.isNull(TAG_PARTNER_LIST_RULE) ? accountObj.getString(TAG_PARTNER_LIST_RULE) : null;
                            String partnerProducts = !accountObj.isNull(TAG_PARTNER_PRODUCTS) ? accountObj.getString(TAG_PARTNER_PRODUCTS) : null;

                            prefManager.setPartnerInfo(partnerListRule, partnerProducts);

                            viewComponentProduct();

                        } else {

                            // Without an account object the host activity is closed with
                            // RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();

                        }

                    } else {

                        String errorMsg = jObj.getString(TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Network failures are only logged; no toast is shown and the chain does not
                // continue.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PARTNER, TAG_LOG_ERROR, error.getMessage()));

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_APPUID, getString(R.string.app_view_uid));


                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_PARTNER);
    }

    /**
     * Second step of the load chain: checks connectivity and login before loading the components.
     */
    private void viewComponentProduct() {
        if (FunctionsGlobal.isOnline(getActivity())) {

            if(prefManager.isLoggedIn()) {
                viewComponentProductOnline();
            } else {

                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

            }
        } else {

            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Shows the loading layout, then fetches the components and an optional info text; a non-null
     * component array continues the chain to viewSubMenu.
     */
    private void viewComponentProductOnline() {

        setLoadingLayout();

        strReq = new StringRequest(Request.Method.POST,
                URL_PARTNER_VIEW_COMPONENT_PRODUCT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // response
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_COMPONENT_PRODUCT, TAG_LOG_RESPONSE, response));

                try {

                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(TAG_ERROR);

                    if(!error) {

                        if(!jObj.isNull(TAG_COMPONENT)) {

                            // components must be replaced before viewSubMenu runs, because the sub
                            // menu callback reads it to open the create screen when no sub menus
                            // exist.
                            components = Component.fromJsonPartnerProductView(jObj.getJSONArray(TAG_COMPONENT));

                            // The add button shows as soon as components exist; loadListProduct
                            // may hide it again once products are loaded.
                            viewHolder.addProduct.setVisibility(View.VISIBLE);

                            viewSubMenu();

                        }

                        // The info banner is independent of the components; when present it gets a
                        // darker shade of the configured colour and matching text colour,
                        // otherwise it is hidden.
                        if(!jObj.isNull(TAG_INFO)) {

                            viewHolder.infoView.setVisibility(View.VISIBLE);
                            viewHolder.infoView.setText(jObj.getString(TAG_INFO));

                            viewHolder.infoView.setBackgroundColor(CustomColor.darkenColor(CustomColor.getColorByPref(getContext())));
                            CustomColor.changeTextColorFont(getContext(), viewHolder.infoView);

                        } else {
                            viewHolder.infoView.setVisibility(View.GONE);
                        }

                    } else {

                        // On an error flag the message is shown and the spinner is cleared.
                        String errorMsg = jObj.getString(TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_COMPONENT_PRODUCT, TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        setReloadProductButton();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    setReloadProductButton();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PARTNER_COMPONENT_PRODUCT, TAG_LOG_ERROR, error.getMessage()));

                // Clears the loading layout that setLoadingLayout showed before this request.
                setReloadProductButton();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_APPUID, getString(R.string.app_view_uid));


                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PARTNER_COMPONENT_PRODUCT);

    }

    /**
     * Clearing viewHolder before the super call lets late product-list callbacks see that the view
     * is gone.
     */
    @Override
    public void onDestroyView() {
        viewHolder = null;
        super.onDestroyView();
    }

    /**
     * Cancels only the request held in strReq, which is the most recently created one, since every
     * request method overwrites the field.
     */
    @Override
    public void onStop() {
        if(strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Loading a further page keeps the rows and shows the bottom spinner; loading the first page
     * hides the list and shows the full-area spinner instead. The reload button hides in both
     * cases.
     */
    private void setLoadingProductLayout() {

        if(itemsProduct.size() != 0) {

            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
            viewHolder.loadingLayout.setVisibility(View.VISIBLE);

        } else {

            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);

            viewHolder.productList.setVisibility(View.GONE);

            viewHolder.loadingFirst.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The reload button shows only while more pages remain and rows are on screen. Example:
     * currentPage 2, lastPage 3 and 20 rows show it; currentPage 3 or an empty list hides it. Both
     * spinners are hidden in every case.
     */
    private void setReloadProductButton() {

        if(currentPage < lastPage && itemsProduct.size() > 0)
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
        else {
            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        }

        viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        viewHolder.loadingFirst.setVisibility(View.INVISIBLE);
    }

    /**
     * Used before the component request; it leaves loadingFirst alone and relies on a later
     * setReloadProductButton call to hide the spinner.
     */
    private void setLoadingLayout() {
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets paging without sending a request; the search listener calls it so new results start a
     * fresh list.
     */
    public void clearProduct() {
        itemsProduct.clear();
        currentPage = 1;
    }

    /**
     * Keeps the attached context for loadListProduct, which runs inside response callbacks.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mContext = context;
    }

    /**
     * Holds the views found once in onCreateView; it is stored as the root view's tag and released
     * in onDestroyView.
     */
    public static class ViewHolder {
        // toolbar
        public final TextView toolbarText;

        public final TextView infoView;

        public final Button reloadButton;
        public final RelativeLayout loadingLayout;
        public final Button addProduct;
        public final LinearLayout noListSubMenuLayout;
        public final LinearLayout noListProductLayout;
        public final Button addSubMenu;
        public final Button addProductButton;
        public final RecyclerView productList;
        public final RelativeLayout loadingFirst;
        public final TextView labelListProductView;
        public final TextView balanceTotalView;
        public final LinearLayout menuLayout;

        public final RelativeLayout subMenuLayout;
        public final RelativeLayout balanceLayout;

        public final TextView titleSubMenu;
        public final SearchView searchProduct;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title is looked up in the activity, not the fragment layout, so the
            // activity must be available when the holder is built.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            infoView = view.findViewById(R.id.partner_info_text);

            reloadButton = view.findViewById(R.id.partner_info_product_reload_button);
            loadingLayout = view.findViewById(R.id.partner_info_product_reload_loading);
            addProduct = view.findViewById(R.id.add_product);
            noListSubMenuLayout = view.findViewById(R.id.no_list_sub_menu_layout);
            noListProductLayout = view.findViewById(R.id.no_list_product_layout);
            addSubMenu = view.findViewById(R.id.add_sub_menu);
            addProductButton = view.findViewById(R.id.add_product_button);
            productList = view.findViewById(R.id.list_product);
            loadingFirst = view.findViewById(R.id.loading_first);
            labelListProductView = view.findViewById(R.id.label_list_product);
            balanceTotalView = view.findViewById(R.id.balance_total);
            menuLayout = view.findViewById(R.id.menu_layout);

            subMenuLayout = view.findViewById(R.id.sub_menu_layout);
            balanceLayout = view.findViewById(R.id.balance_layout);
            titleSubMenu = view.findViewById(R.id.title_sub_menu);
            searchProduct = view.findViewById(R.id.search_product);
        }
    }
}
