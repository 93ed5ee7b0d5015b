/*
 * Drives the header of the admin list-entry form inside MyListActivity. It reads the activity's
 * state and item, fills a type spinner, and swaps the matching create or update child fragment
 * into R.id.frame_inflate whenever the spinner selection changes. State 0 shows Create fragments.
 * Any other state shows Update fragments along with partner, menu-position and visibility
 * controls. The host calls changePullUp, changeVisible, linkView and duplicateProduct; each
 * re-reads the item from the activity, then opens a dialog or sends a Volley request carrying the
 * stored bearer token. All requests share the strReq field, which onStop cancels, and a finished
 * duplicate edit finishes the host activity.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.MainEnum;
import com.renberel.kiospasjambi.helper.utility.TabEnum;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.Product;
import com.renberel.kiospasjambi.widget.dialog.LinkViewDialog;
import com.renberel.kiospasjambi.widget.dialog.SelectComponentAdminDialog;
import com.renberel.kiospasjambi.widget.dialog.SelectSubmenuAdminDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by a MyListActivity, because onCreate and several methods cast getActivity() to
 * it; any other host makes those casts throw ClassCastException.
 */
public class MyListFormFragment extends Fragment {

    /**
     * Prefix for every log line written here.
     */
    private static final String TAG = MyListFormFragment.class.getSimpleName();

    /**
     * Fragment-manager tags used when showing the component and submenu bottom sheets from init
     * and loadList.
     */
    private static final String TAG_SELECT_COMPONENT = "select_component";
    private static final String TAG_SELECT_SUBMENU = "select_submenu";

    /**
     * Form field carrying item.unique_id in the change-partner POST.
     */
    private static final String TAG_LIST_UID = "list_uid";

    /**
     * Fragment-manager tag for the link dialog shown by linkView.
     */
    private static final String TAG_LINK_VIEW = "link_view";

    /**
     * Request-queue tag and log label for the change-partner call; the juggle, visibility and
     * duplicate tags below follow the same pattern for their own requests.
     */
    private static final String TAG_CHECK_USERNAME = "check_username";

    /**
     * Form field carrying the typed username in the change-partner POST.
     */
    private static final String TAG_USERNAME = "username";

    /**
     * Key inside the change-partner response data; an empty value there means the partner was
     * removed.
     */
    private static final String TAG_PARTNER_NAME = "partner_name";

    /**
     * Optional key in the change-partner data; when it is null the item's partner_view_uid is
     * cleared.
     */
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";

    private static final String TAG_DUPLICATE_PRODUCT = "duplicate_product";

    /**
     * Keys read from the duplicate response data: view_uid is kept for the host's result, and
     * unique_id names the new entry to open for editing.
     */
    private static final String TAG_VIEW_UID = "view_uid";

    private static final String TAG_UNIQUE_ID = "unique_id";

    private static final String TAG_CHANGE_VISIBILITY = "change_visibility";

    /**
     * Form field holding the target visibility, "1" or "-1", in the PUT sent by
     * changeVisibilityOnline.
     */
    private static final String TAG_STATUS = "status";

    private static final String TAG_JUGGLE = "juggle";

    /**
     * Optional success text in juggle and visibility responses, shown as a toast only when
     * present.
     */
    private static final String TAG_MESSAGE = "message";

    /**
     * view_uid of the copy made by duplicateProductOnline; onActivityResult hands it to the host
     * when set, and onCreate resets it to null.
     */
    private String duplicate_view_uid;

    /**
     * Most recent Volley request of any kind; each network method overwrites it, so onStop can
     * cancel only the latest one.
     */
    private StringRequest strReq;

    /**
     * Recreated by linkView on every call so it always carries the current item's link_view.
     */
    private LinkViewDialog linkViewDialog;

    /**
     * Widgets of this fragment plus the activity toolbar title; created in onCreateView, and every
     * method that touches the UI needs it to exist first.
     */
    private ViewHolder viewHolder;

    /**
     * Selected spinner position, set from item.type in update state and reset to 0 otherwise.
     * changeFragment and setToolbarTitle use it as an index into productTypes, while
     * setChangePartner compares it with type numbers.
     */
    private int lastTab;

    private SelectComponentAdminDialog selectComponentAdminDialog;

    private SelectSubmenuAdminDialog selectSubmenuAdminDialog;

    private PrefManager prefManager;

    /**
     * Entry being edited, taken from the activity in onCreate. When it is null, loadList does
     * nothing and no component picker is wired.
     */
    private Item item;

    /**
     * Parallel lists built in init: listTypes holds the spinner labels and productTypes the same
     * entries with their type, so one spinner position indexes both.
     */
    private ArrayList<String> listTypes;
    private ArrayList<Product> productTypes;

    /**
     * Copied from MyListActivity in onCreate. 0 selects the Create child fragments and hides the
     * partner controls when there is no partner; any other value selects the Update ones.
     */
    private int state;

    /**
     * Makes onCreateView load the list only on its first run after onCreate.
     */
    private boolean isFirst = true;

    /**
     * Change-partner dialog, kept so that a successful response can dismiss it.
     */
    private AlertDialog checkDialog;

    /**
     * Partner name from the last successful change-partner response; null when that response
     * carried no data.
     */
    private String changeUsername = null;

    /**
     * Child form last passed to setFragment and exposed through getSelectedFragment.
     */
    private Fragment selectedFragment;

    /**
     * Handles the return from the MyListUpdateActivity opened after a duplicate. Whatever
     * resultCode comes back, the host finishes with RESULT_OK, adding the copy's view_uid when one
     * was received. Other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ConstantRequests.REQUEST_MY_LIST_UPDATE) {
            if (getActivity() != null) {
                if (duplicate_view_uid != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_DUPLICATE_VIEW_UID, duplicate_view_uid);
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                } else {
                    getActivity().setResult(Activity.RESULT_OK);
                }
                getActivity().finish();
            }
        }
    }

    /**
     * Reads state and item once from the hosting MyListActivity. The host-invoked actions such as
     * changePullUp re-read the item from the activity instead of using this copy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        state = ((MyListActivity)getActivity()).getState();
        item = ((MyListActivity)getActivity()).getItem();
        isFirst = true;
        duplicate_view_uid = null;
    }

    /**
     * Inflates the header and builds the ViewHolder, then runs init before loadList. The order
     * matters because init sets lastTab, which loadList's call to setChangePartner reads.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_my_list_admin_form_header, container, false);
        viewHolder = new ViewHolder(view, getActivity());
        // Stores the holder on the root view so code holding the view can reach the same widgets.
        view.setTag(viewHolder);

        init();

        // Together with onResume, this loads twice on the first display; loadList only sets texts,
        // visibility and listeners, so running it again rewrites the same state.
        if (isFirst) {
            isFirst = false;
            loadList();
        }

        return view;
    }

    /**
     * Reloads on every resume so changes made to the shared item while the fragment was paused are
     * drawn again.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadList();
    }

    /**
     * Update state only: syncs lastTab to the current item's type and sends the juggle request. It
     * returns early when the activity has no item, and in create state it only resets lastTab to
     * 0.
     */
    public void changePullUp() {
        if (((MyListActivity)getActivity()).getState() == 1) {
            final Item item = ((MyListActivity)getActivity()).getItem();
            if (item == null) {
                return;
            }
            lastTab = item.type;

            juggle(item);
        } else {
            lastTab = 0;
        }
    }

    /**
     * Same guard as changePullUp, then asks for confirmation and toggles the item's visibility;
     * tapping the hidden-product warning runs this too.
     */
    public void changeVisible() {
        if (((MyListActivity)getActivity()).getState() == 1) {
            final Item item = ((MyListActivity)getActivity()).getItem();
            if (item == null) {
                return;
            }
            lastTab = item.type;

            changeVisibility(item);
        } else {
            lastTab = 0;
        }
    }

    /**
     * Update state only: shows a new LinkViewDialog seeded with item.link_view, after syncing
     * lastTab to the item's type.
     */
    public void linkView() {
        if (((MyListActivity)getActivity()).getState() == 1) {
            final Item item = ((MyListActivity)getActivity()).getItem();
            if (item == null) {
                return;
            }
            lastTab = item.type;

            linkViewDialog = new LinkViewDialog();
            linkViewDialog.init(item.link_view);
            linkViewDialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), TAG_LINK_VIEW);
            linkViewDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
        } else {
            lastTab = 0;
        }
    }

    /**
     * Prepares the header in this order: selection listener, type lists and spinner adapter,
     * component picker, click handlers. The listener is attached before the adapter and
     * setSelection so that the selection made below reaches changeFragment and setToolbarTitle.
     */
    public void init() {
        prefManager = new PrefManager(getActivity());

        setMyListTabLayout();

        // In update state lastTab starts at the item's type, so the spinner opens on that type.
        if (((MyListActivity)getActivity()).getState() == 1) {
            final Item item = ((MyListActivity)getActivity()).getItem();
            if (item != null) {
                lastTab = item.type;

                linkViewDialog = new LinkViewDialog();
            }
        } else {
            lastTab = 0;
        }

        if (getContext() != null) {
            // Update state lists every type without filtering. Create state offers only the types
            // named in the comma-separated admin product preference.
            if (((MyListActivity) getActivity()).getState() == 1) {
                final int countTab = TabEnum.MyListTabEnum.values().length;
                productTypes = new ArrayList<>();
                listTypes = new ArrayList<>();
                for (int i = 0; i < countTab; i++) {
                    productTypes.add(new Product(getString(MainEnum.MyListTabEnum.values()[i].getTitleId()), MainEnum.MyListTabEnum.values()[i].getType()));
                    listTypes.add(getString(MainEnum.MyListTabEnum.values()[i].getTitleId()));
                }
            } else {
                final int countTab = MainEnum.MyListTabEnum.values().length;
                productTypes = new ArrayList<>();
                listTypes = new ArrayList<>();
                final String listAdmin = prefManager.getAdminProducts();
                List<String> adminList;
                // With no stored preference, the default list is types 0, 1, 2, 4 and 5. For
                // example, a stored "0,2,5" keeps only those three entries in enum order, so
                // spinner position 1 then maps to type 2.
                if (listAdmin == null || listAdmin.length() == 0) {
                    adminList = Arrays.asList("0,1,2,4,5".split(","));
                } else {
                    adminList = Arrays.asList(listAdmin.split(","));
                }
                for (int i = 0; i < countTab; i++) {
                    // Matching compares the type as a decimal string against the split pieces, so
                    // a piece such as " 2" with a space does not match type 2.
                    if (adminList.contains(String.valueOf(MainEnum.MyListTabEnum.values()[i].getType()))) {
                        productTypes.add(new Product(getString(MainEnum.MyListTabEnum.values()[i].getTitleId()), MainEnum.MyListTabEnum.values()[i].getType()));
                        listTypes.add(getString(MainEnum.MyListTabEnum.values()[i].getTitleId()));
                    }
                }
            }
            // Spinner rows and dropdown rows use separate layouts.
            final ArrayAdapter<String> listTypeAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_my_list_admin, listTypes);
            listTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_my_list_admin);
            viewHolder.myListSpinner.setAdapter(listTypeAdapter);
            // Keeps the selection inside the list, because changeFragment and setToolbarTitle call
            // productTypes.get(lastTab). For example, an item of type 7 with only five entries
            // falls back to position 0.
            if (lastTab >= listTypes.size()) {
                lastTab = 0;
            }
            viewHolder.myListSpinner.setSelection(lastTab);
        }

        // The component picker is wired only for an item with a component_view_uid. It receives
        // strReq's value at this moment, so requests made here later do not reach the dialog.
        if (item != null && item.component_view_uid != null) {
            selectComponentAdminDialog = new SelectComponentAdminDialog();
            selectComponentAdminDialog.init(strReq, prefManager, item, item.component_view_uid, this);
            viewHolder.positionMenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectComponentAdminDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_COMPONENT);
                    // setStyle can follow show here because show only commits a fragment
                    // transaction, so the dialog is not yet created when the style is applied.
                    selectComponentAdminDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                    selectComponentAdminDialog.setCancelable(true);
                }
            });
        }

        // Tapping the hidden-product warning starts the same confirm-and-toggle flow as the host's
        // changeVisible.
        viewHolder.warningHiddenProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeVisible();
            }
        });

        // Applies the app's custom color to both partner buttons; setChangePartner may later turn
        // partnerNameButton grey when no partner is set.
        CustomColor.changeBackgroundColor(getContext(), viewHolder.contactPartner);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.partnerNameButton);
    }

    /**
     * Fills the position texts and wires the submenu picker, partner buttons and hidden-product
     * warning from item; it does nothing at all when item is null.
     */
    public void loadList() {
        if (item != null) {
            if (item.component_name != null) {
                viewHolder.positionMenuText.setText(item.component_name);
            }
            if (item.parent_name != null) {
                viewHolder.positionSubmenuText.setText(item.parent_name);
            } else {
                // Without a parent, the submenu line shows a "no submenu" placeholder.
                viewHolder.positionSubmenuText.setText(getString(R.string.my_list_form_position_no_submenu));
            }
            // A new submenu dialog is created on every load, and the click listener is replaced
            // with it, so a tap always opens the newest one.
            selectSubmenuAdminDialog = new SelectSubmenuAdminDialog();
            selectSubmenuAdminDialog.init(strReq, prefManager, item, item.component_view_uid, this);
            viewHolder.positionSubmenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSubmenuAdminDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_SUBMENU);
                    selectSubmenuAdminDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                    selectSubmenuAdminDialog.setCancelable(true);
                }
            });

            // Refreshes partner-button visibility for the current lastTab before their click
            // listeners are set.
            setChangePartner();

            viewHolder.contactPartner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a conversation from the item's app_view_uid to its partner_view_uid,
                    // with fixed admin-flag and type extras and the item title followed by a blank
                    // line prefilled.
                    Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 1);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, item.app_view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, item.partner_view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_CONTENT, item.title + "\n\n");
                    startActivity(intent);
                }
            });

            viewHolder.partnerNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The builder's positive and negative handlers are empty. After show, the
                    // positive button's listener is replaced so a tap sends the check without
                    // closing the dialog; the negative button still closes it.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final View customLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_change_partner, null);
                    final EditText username = customLayout.findViewById(R.id.change_username);
                    builder.setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Not cancelable, so only the negative button or a successful check closes the
                    // dialog.
                    builder.setCancelable(false);
                    builder.setView(customLayout);

                    checkDialog = builder.create();
                    checkDialog.show();
                    // getButton returns the button only after the dialog is shown, which is why
                    // this override follows checkDialog.show().
                    checkDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkUsername(username.getText().toString());
                        }
                    });
                }
            });

            // The hidden-product warning shows only in update state for an item whose status is
            // not 1.
            if (((MyListActivity)getActivity()).getState() == 0 || item.status == 1) {
                viewHolder.warningHiddenProduct.setVisibility(View.GONE);
            } else {
                viewHolder.warningHiddenProduct.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends the partner change only when online and logged in; otherwise a toast explains why and
     * the dialog stays open.
     */
    private void checkUsername(final String username) {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                checkUsernameOnline(username);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * POSTs the typed username and the item's unique_id to the change-partner URL. On success it
     * updates item.partner_name and partner_view_uid, redraws the partner button, closes the
     * dialog and reruns setChangePartner. A failure response or HTTP error only produces a toast.
     */
    private void checkUsernameOnline(final String username) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CHANGE_PARTNER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_USERNAME, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jResponse = new JSONObject(response);
                    boolean success = jResponse.getBoolean(ConstantsTag.TAG_SUCCESS);

                    if (success) {
                        // Cleared first, so a success without data leaves the partner untouched
                        // and changeUsername null.
                        changeUsername = null;
                        if (!jResponse.isNull(ConstantsTag.TAG_DATA)) {
                            final JSONObject jInformation = jResponse.getJSONObject(ConstantsTag.TAG_DATA);
                            changeUsername = jInformation.getString(TAG_PARTNER_NAME);
                            if (!jInformation.isNull(TAG_PARTNER_VIEW_UID)) {
                                item.partner_view_uid = jInformation.getString(TAG_PARTNER_VIEW_UID);
                            } else {
                                item.partner_view_uid = null;
                            }
                        }

                        // Three outcomes: null keeps the current partner, an empty name means the
                        // partner was removed, and any other name becomes the new partner. The
                        // dialog is closed in all three.
                        if (changeUsername == null) {
                            // No partner data returned; keep the current partner.
                        } else if (changeUsername.equals("")) {
                            Toast.makeText(getContext(), R.string.my_list_delete_partner_message, Toast.LENGTH_SHORT).show();
                            // A removed partner shows the grey "add partner" look, matching what
                            // setChangePartner draws in update state.
                            viewHolder.partnerNameButton.setText(getString(R.string.my_list_button_partner_add_title));
                            viewHolder.partnerNameButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGrey));
                            item.partner_name = null;
                        } else {
                            Toast.makeText(getContext(), R.string.my_list_username_found_partner_message, Toast.LENGTH_SHORT).show();
                            viewHolder.partnerNameButton.setText(changeUsername);
                            CustomColor.changeBackgroundColor(getContext(), viewHolder.partnerNameButton);
                            item.partner_name = changeUsername;
                        }
                        // setChangePartner then re-derives which partner controls are visible from
                        // item.partner_name and lastTab.
                        checkDialog.dismiss();
                        setChangePartner();
                    } else {
                        // When success is false the response must carry a message; if it lacks
                        // one, getString throws and the catch only prints the stack trace, so the
                        // user sees nothing.
                        String error_message = jResponse.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG,String.format("[%s][%s] %s", TAG_CHECK_USERNAME, ConstantsTag.TAG_LOG_ERROR, error_message));

                        Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // HTTP errors with a JSON body that has a message are reported as "username not
                // found", whatever that message says. Errors without a body or without a message
                // show nothing.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String responseError = new String(response.data);
                    Log.i(TAG, responseError);

                    try {
                        JSONObject jResponse = new JSONObject(responseError);

                        if (!jResponse.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String error_message = jResponse.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG,String.format("[%s][%s] %s", TAG_CHECK_USERNAME, ConstantsTag.TAG_LOG_ERROR, error_message));

                            Toast.makeText(getContext(), R.string.my_list_username_not_found_partner_message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            // Every request in this fragment sends the same three headers: JSON accept, the stored
            // bearer token and the preferred language.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_USERNAME, username);
                params.put(TAG_LIST_UID, item.unique_id);
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_USERNAME);
    }

    /**
     * Checks connectivity only before sending the juggle request.
     */
    private void juggle(Item item) {
        if (FunctionsGlobal.isOnline(getActivity())) {
            juggleOnline(item);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * GETs the juggle URL with the item's unique_id appended. The response counts as failed when
     * success is missing or false, and the error text then comes from the error-message key. A
     * success only toasts the optional message and changes nothing locally.
     */
    private void juggleOnline(final Item item) {
        strReq = new StringRequest(
                Request.Method.GET,
                String.format("%s/%s", ConstantsUrl.URL_MY_LIST_JUGGLE, item.unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_JUGGLE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jResponse = new JSONObject(response);
                            if (jResponse.isNull(ConstantsTag.TAG_SUCCESS) || !jResponse.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                String error_message = jResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_JUGGLE, ConstantsTag.TAG_LOG_ERROR, error_message));

                                Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                            } else {
                                if (!jResponse.isNull(TAG_MESSAGE)) {
                                    String message = jResponse.getString(TAG_MESSAGE);

                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // HTTP errors are only logged; the user sees nothing.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            String responseError = new String(response.data);
                            Log.i(TAG, responseError);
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

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_JUGGLE);
    }

    /**
     * Asks for confirmation before toggling: status 1 gets the turn-off wording, and any other
     * status gets the turn-on wording. Yes calls changeVisibilityOnline; cancel does nothing.
     */
    private void changeVisibility(Item item) {
        if (FunctionsGlobal.isOnline(getActivity())) {
            final String title;
            final String message;
            if (item.status == 1) {
                title = getString(R.string.my_list_change_visibility_off_confirmation_title);
                message = getString(R.string.my_list_change_visibility_off_confirmation_message);
            } else {
                title = getString(R.string.my_list_change_visibility_confirmation_title);
                message = getString(R.string.my_list_change_visibility_confirmation_message);
            }
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            changeVisibilityOnline(item);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create();

            // The show listener comes from FunctionsGlobal and is attached before show, so it runs
            // when the dialog appears.
            final DialogInterface.OnShowListener listener = FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog);

            // Set the listener on the dialog.
            alertDialog.setOnShowListener(listener);
            // Display the dialog.
            alertDialog.show();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * PUTs the opposite status to the visibility URL with the item's unique_id appended. On
     * success it flips item.status locally and redraws the hidden-product warning; failures only
     * toast or log.
     */
    private void changeVisibilityOnline(final Item item) {
        strReq = new StringRequest(
                Request.Method.PUT,
                String.format("%s/%s", ConstantsUrl.URL_MY_LIST_VISIBLE, item.unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CHANGE_VISIBILITY, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jResponse = new JSONObject(response);
                            if (jResponse.isNull(ConstantsTag.TAG_SUCCESS) || !jResponse.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                String error_message = jResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_VISIBILITY, ConstantsTag.TAG_LOG_ERROR, error_message));

                                Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                            } else {
                                if (!jResponse.isNull(TAG_MESSAGE)) {
                                    String message = jResponse.getString(TAG_MESSAGE);

                                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                                // The local flip mirrors the value sent: 1 becomes -1, and
                                // anything else, including 0, becomes 1. For example, status 0
                                // sends "1", after which item.status is 1 and the warning hides.
                                item.status = (item.status == 1 ? -1 : 1);
                                if (((MyListActivity)getActivity()).getState() == 0 || item.status == 1) {
                                    viewHolder.warningHiddenProduct.setVisibility(View.GONE);
                                } else {
                                    viewHolder.warningHiddenProduct.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            String responseError = new String(response.data);
                            Log.i(TAG, responseError);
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

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Computed from item.status as it stands before the response flips it: status 1
                // sends "-1", and every other status sends "1".
                params.put(TAG_STATUS, (item.status == 1 ? "-1" : "1"));
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHANGE_VISIBILITY);
    }

    /**
     * Update state only: syncs lastTab to the item's type, asks for confirmation, then duplicates
     * the activity's current item. When offline it only shows a toast.
     */
    public void duplicateProduct() {
        if (((MyListActivity)getActivity()).getState() == 1) {
            final Item item = ((MyListActivity)getActivity()).getItem();
            if (item == null) {
                return;
            }
            lastTab = item.type;

            if (FunctionsGlobal.isOnline(getActivity())) {
                final String title = getString(R.string.my_list_duplicate_product_confirmation_title);
                final String message = getString(R.string.my_list_duplicate_product_confirmation_message);
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                duplicateProductOnline(item);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();

                final DialogInterface.OnShowListener listener = FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog);

                // Set the listener on the dialog.
                alertDialog.setOnShowListener(listener);
                // Display the dialog.
                alertDialog.show();
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            lastTab = 0;
        }
    }

    /**
     * POSTs to the duplicate URL for the item. On success it keeps the copy's view_uid for
     * onActivityResult. When the copy's unique_id is present, it opens MyListUpdateActivity for
     * that copy with the original item's component ids and name.
     */
    private void duplicateProductOnline(final Item item) {
        strReq = new StringRequest(
                Request.Method.POST,
                String.format("%s/%s", ConstantsUrl.URL_MY_LIST_DUPLICATE, item.unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_DUPLICATE_PRODUCT, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jResponse = new JSONObject(response);
                            if (jResponse.isNull(ConstantsTag.TAG_SUCCESS) || !jResponse.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                String error_message = jResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_DUPLICATE_PRODUCT, ConstantsTag.TAG_LOG_ERROR, error_message));

                                Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                            } else {
                                // A success without data, or with neither key, just ends here with
                                // no further screen.
                                if (!jResponse.isNull(ConstantsTag.TAG_DATA)) {
                                    final JSONObject jInformation = jResponse.getJSONObject(ConstantsTag.TAG_DATA);
                                    if (!jInformation.isNull(TAG_VIEW_UID)) {
                                        duplicate_view_uid = jInformation.getString(TAG_VIEW_UID);
                                    }
                                    if (!jInformation.isNull(TAG_UNIQUE_ID)) {
                                        String unique_id = jInformation.getString(TAG_UNIQUE_ID);
                                        Intent intent = new Intent(getContext(), MyListUpdateActivity.class);
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, item.component_view_uid);
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, item.component_unique_id);
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, item.component_name);
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, unique_id);
                                        // Started from this fragment, so the result comes back to
                                        // its onActivityResult under REQUEST_MY_LIST_UPDATE.
                                        startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_UPDATE);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            String responseError = new String(response.data);
                            Log.i(TAG, responseError);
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

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_DUPLICATE_PRODUCT);
    }

    /**
     * Returns item.status, so it needs item to be non-null.
     */
    public int getStatus() {
        return item.status;
    }

    /**
     * Each spinner pick stores the position in lastTab, swaps the child form and retitles the
     * toolbar; onNothingSelected does nothing.
     */
    private void setMyListTabLayout() {
        viewHolder.myListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                lastTab = position;

                changeFragment();
                setToolbarTitle();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Replaces whatever is in R.id.frame_inflate through the activity's fragment manager rather
     * than this fragment's child manager, and remembers the new fragment for getSelectedFragment.
     */
    public void setFragment(Fragment fragment) {
        selectedFragment = fragment;
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.frame_inflate, fragment);
        transaction.commit();
    }

    /**
     * Partner controls apply only when lastTab is 0, 1, 2, 4 or 5. With a partner, both the name
     * button and the contact button show. Without one, create state hides both, while update state
     * shows only a grey "add partner" button.
     */
    private void setChangePartner() {
        if (lastTab == 0 || lastTab == 1 || lastTab == 2 || lastTab == 4 || lastTab == 5) {
            if (item != null && item.partner_name != null) {
                viewHolder.partnerNameButton.setVisibility(View.VISIBLE);
                viewHolder.partnerNameButton.setText(item.partner_name);
                viewHolder.contactPartner.setVisibility(View.VISIBLE);
            } else {
                if (state == 0) {
                    viewHolder.partnerNameButton.setVisibility(View.GONE);
                    viewHolder.contactPartner.setVisibility(View.GONE);
                } else {
                    viewHolder.partnerNameButton.setVisibility(View.VISIBLE);
                    viewHolder.contactPartner.setVisibility(View.GONE);
                    viewHolder.partnerNameButton.setText(getString(R.string.my_list_button_partner_add_title));
                    viewHolder.partnerNameButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGrey));
                }
            }
        } else {
            viewHolder.partnerNameButton.setVisibility(View.GONE);
            viewHolder.contactPartner.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the selected entry's type to a child form: types 0 to 8 each have a Create variant for
     * state 0 and an Update variant otherwise. A type outside 0 to 8 leaves the current child in
     * place, but partner controls are still refreshed.
     */
    public void changeFragment() {
        // lastTab must be a valid productTypes index here; init clamps it before setSelection.
        final int idTab = productTypes.get(lastTab).type;
        if (state == 0) {
            if (idTab == 0) {
                setFragment(new MyListProductCreateFragment());
            } else if (idTab == 1) {
                setFragment(new MyListServiceCreateFragment());
            } else if (idTab == 2) {
                setFragment(new MyListBlogCreateFragment());
            } else if (idTab == 3) {
                setFragment(new MyListCourrierCreateFragment());
            } else if (idTab == 4) {
                setFragment(new MyListPlaceCreateFragment());
            } else if (idTab == 5) {
                setFragment(new MyListPPOBCreateFragment());
            } else if (idTab == 6) {
                setFragment(new MyListLinkCreateFragment());
            } else if (idTab == 7) {
                setFragment(new MyListWidgetCreateFragment());
            } else if (idTab == 8) {
                setFragment(new MyListCTACreateFragment());
            }
        } else {
            if (idTab == 0) {
                setFragment(new MyListProductUpdateFragment());
            } else if (idTab == 1) {
                setFragment(new MyListServiceUpdateFragment());
            } else if (idTab == 2) {
                setFragment(new MyListBlogUpdateFragment());
            } else if (idTab == 3) {
                setFragment(new MyListCourrierUpdateFragment());
            } else if (idTab == 4) {
                setFragment(new MyListPlaceUpdateFragment());
            } else if (idTab == 5) {
                setFragment(new MyListPPOBUpdateFragment());
            } else if (idTab == 6) {
                setFragment(new MyListLinkUpdateFragment());
            } else if (idTab == 7) {
                setFragment(new MyListWidgetUpdateFragment());
            } else if (idTab == 8) {
                setFragment(new MyListCTAUpdateFragment());
            }
        }
        setChangePartner();
    }

    /**
     * Sets the activity toolbar title for the selected type. In update state it also hides the
     * spinner and shows a fixed label naming the type, so an existing entry's type cannot be
     * changed from this header.
     */
    private void setToolbarTitle() {
        final int idTab = productTypes.get(lastTab).type;
        if (state == 0) {
            if (idTab == 0) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_product_create_toolbar_title));
            } else if (idTab == 1) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_service_create_toolbar_title));
            } else if (idTab == 2) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_blog_create_toolbar_title));
            } else if (idTab == 3) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_courrier_create_toolbar_title));
            } else if (idTab == 4) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_place_create_toolbar_title));
            } else if (idTab == 5) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_digital_create_toolbar_title));
            } else if (idTab == 6) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_link_create_toolbar_title));
            } else if (idTab == 7) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_html_create_toolbar_title));
            } else if (idTab == 8) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_cta_create_toolbar_title));
            }
        } else {
            if (idTab == 0) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_product_update_toolbar_title));
                viewHolder.myListSpinner.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_product));
            } else if (idTab == 1) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_service_update_toolbar_title));
                viewHolder.myListSpinner.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_service));
            } else if (idTab == 2) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_blog_update_toolbar_title));
                viewHolder.myListSpinner.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_blog));
            } else if (idTab == 3) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_courrier_update_toolbar_title));
                viewHolder.myListSpinner.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_courrier));
            } else if (idTab == 4) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_place_update_toolbar_title));
                viewHolder.myListSpinner.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_place));
            } else if (idTab == 5) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_digital_update_toolbar_title));
                viewHolder.myListSpinner.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_digital));
            } else if (idTab == 6) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_link_update_toolbar_title));
                viewHolder.myListSpinner.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_link));
            } else if (idTab == 7) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_html_update_toolbar_title));
                viewHolder.myListSpinner.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_widget));
            } else if (idTab == 8) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_cta_update_toolbar_title));
                viewHolder.myListSpinner.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_cta));
            }
        }
    }

    /**
     * Cancels only the last request before stopping, so Volley does not deliver its callbacks,
     * which would otherwise use the views and context.
     */
    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Child form most recently set; null until the first spinner selection reaches changeFragment
     * with a known type.
     */
    public Fragment getSelectedFragment() {
        return selectedFragment;
    }

    /**
     * Holds the header widgets. toolbarText comes from the activity layout and the rest from the
     * inflated fragment view, so the activity's toolbar must already exist when onCreateView runs.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final Spinner myListSpinner;
        public final RelativeLayout positionMenuLayout;
        public final TextView positionMenuText;
        public final RelativeLayout positionSubmenuLayout;
        public final TextView positionSubmenuText;
        public final Button partnerNameButton;
        public final Button contactPartner;
        public final FrameLayout frameLayout;

        public final TextView warningHiddenProduct;
        public final TextView myListText;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            myListSpinner = view.findViewById(R.id.my_list_spinner);
            positionMenuLayout = view.findViewById(R.id.position_menu_layout);
            positionMenuText = view.findViewById(R.id.position_menu_text);
            positionSubmenuLayout = view.findViewById(R.id.position_submenu_layout);
            positionSubmenuText = view.findViewById(R.id.position_submenu_text);
            partnerNameButton = view.findViewById(R.id.partner_name);
            contactPartner = view.findViewById(R.id.contact_partner);
            frameLayout = view.findViewById(R.id.frame_inflate);
            warningHiddenProduct = view.findViewById(R.id.label_warning_hidden_product);
            myListText = view.findViewById(R.id.my_list_text);
        }
    }
}
