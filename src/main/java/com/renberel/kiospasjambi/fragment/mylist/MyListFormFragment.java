/*
 * Header of the my-list create/edit form: it builds a spinner of type tabs, shows the item's
 * component and submenu position, and swaps a matching create or update child fragment into
 * frame_inflate whenever the selected tab changes. The activity supplies the mode (state, where 0
 * means create and any other value means edit) and the Item being worked on. That same Item object
 * is passed to both position dialogs and is written by the submenu response. loadList re-renders
 * the position texts from the Item on every resume. init depends on the ViewHolder, so
 * onCreateView builds the holder first, then runs init, then loads data.
 */
package com.renberel.kiospasjambi.fragment.mylist;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.MainEnum;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.Product;
import com.renberel.kiospasjambi.widget.dialog.SelectComponentDialog;
import com.renberel.kiospasjambi.widget.dialog.SelectSubmenuDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListFormFragment extends Fragment {

    // LOG
    private static final String TAG = MyListFormFragment.class.getSimpleName();

    // TAG
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    /**
     * POST parameter keys for the submenu request; view_uid is sent only when the item already has
     * one.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    /**
     * The version parameter is always sent as the literal "1".
     */
    private static final String TAG_VERSION = "version";

    // LOAD LIST SUBMENU
    private static final String TAG_LOAD_LIST_SUBMENU = "load_list_submenu";
    /**
     * Key of the JSON array holding the submenu entries in the response.
     */
    private static final String TAG_ITEMS = "items";

    // DIALOG FRAGMENT
    private static final String TAG_SELECT_COMPONENT = "select_component";
    /**
     * Fragment-manager tags under which the component and submenu dialogs are shown.
     */
    private static final String TAG_SELECT_SUBMENU = "select_submenu";

    // ATTRIBUTES
    private PrefManager prefManager;
    /**
     * Kept parallel to listTypes: spinner position i shows listTypes.get(i), and
     * productTypes.get(i).type is the type code that position selects.
     */
    private ArrayList<Product> productTypes;
    private ArrayList<String> listTypes;
    /**
     * Copied from the activity in onCreate; 0 picks the create fragments and titles, and every
     * other value picks the update ones.
     */
    private int state;
    /**
     * Spinner position currently in use, always read as an index into productTypes by
     * changeFragment and setToolbarTitle.
     */
    private int lastTab;
    /**
     * Lets onCreateView load data and fetch the submenu only once per fragment instance, even if
     * the view is inflated again later.
     */
    private boolean isFirst = true;
    private Item item;
    private StringRequest strReq;
    private SelectComponentDialog selectComponentDialog;
    private SelectSubmenuDialog selectSubmenuDialog;

    // VIEW HOLDER
    private ViewHolder viewHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MyListActivity; these casts throw ClassCastException under any other
        // activity.
        state = ((MyListActivity) getActivity()).getState();
        item = ((MyListActivity) getActivity()).getItem();
        // Reset on each onCreate, so a freshly created instance repeats the first-view loading.
        isFirst = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get view
        View view = inflater.inflate(R.layout.fragment_my_list_form_header, container, false);

        // set view holder
        viewHolder = new ViewHolder(view, getActivity());
        // Stores the holder on the root view so other code holding the view can get its children
        // without another lookup.
        view.setTag(viewHolder);

        // init function
        init();

        // load list first access
        if (isFirst){
            isFirst = false;
            // Fills the menu and submenu texts from the item; this first call runs before
            // onResume, which calls loadList again.
            loadList();

            // load submenu
            if (state == 0 && item.parent_view_uid == null){
                // Only in create mode and only while no parent submenu is set does the fragment
                // ask the server for a default submenu.
                loadListSubmenu();
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-renders the position texts each time the fragment resumes, so edits made to the item
        // while it was paused are shown.
        loadList();
    }

    /**
     * The selection listener is attached before any adapter is set, so the selection the spinner
     * reports after setAdapter and setSelection also loads a child fragment and a title.
     */
    private void init() {
        // get prefs
        prefManager = new PrefManager(getActivity());

        // init spinner for service dan product
        setMyListTabLayout();

        // Without a context, all spinner setup is skipped and productTypes stays null.
        if (getContext() != null) {
            // This local shadows the field and is read fresh from the activity; only the value 1
            // takes the every-tab branch.
            int state = ((MyListActivity) getActivity()).getState();
            // default product types when the partner has none saved
            String defaultTypes = "0,1,2,4,5";
            int type;
            String types;
            String[] arrTypes;
            int typeLength;

            // With state 1, every enum tab is listed in enum order, whatever product types the
            // partner has.
            if (state == 1) {
                // get type data
                type = ((MyListActivity) getActivity()).getItem().type;
                typeLength = MainEnum.MyListTabEnum.values().length;

                productTypes = new ArrayList<>();
                listTypes = new ArrayList<>();

                // set product type
                types = prefManager.getPartnerProducts();
                if (types == null || types.length() == 0)
                    types = defaultTypes;
                // Entries are not trimmed, so "0, 1" yields " 1", which matches no type in the
                // filter below.
                arrTypes = types.split(",");

                // add all tabs
                for (int i = 0; i < typeLength; i++) {
                    // Each Product pairs a tab's localized title with its type code, and listTypes
                    // receives the same title at the same index for the adapter.
                    productTypes.add(new Product(getString(MainEnum.MyListTabEnum.values()[i].getTitleId()), MainEnum.MyListTabEnum.values()[i].getType()));
                    listTypes.add(getString(MainEnum.MyListTabEnum.values()[i].getTitleId()));
                }

                // create adapter
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_my_list, listTypes);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_my_list);

                // set adapter
                viewHolder.myListSpinner.setAdapter(adapter);
            } else {
                type = item.type;
                // An item of type 3 is rewritten to type 4 on the item itself, and the spinner row
                // is hidden in favour of a fixed place label.
                if (item.type == 3) {
                    item.type = 4;
                    type = item.type;
                    viewHolder.myListLayout.setVisibility(View.GONE);
                    viewHolder.myListText.setVisibility(View.VISIBLE);
                    viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_place));

                    typeLength = MainEnum.MyListTabEnum.values().length;

                    productTypes = new ArrayList<>();
                    listTypes = new ArrayList<>();

                    // set product type
                    types = prefManager.getPartnerProducts();
                    if (types == null || types.length() == 0)
                        types = defaultTypes;
                    arrTypes = types.split(",");
                    List<String> listTypes = Arrays.asList(arrTypes);

                    // add place only
                    for (int i = 0; i < typeLength; i++) {
                        // Selection is by enum position 4, not by type code, so productTypes ends
                        // up with exactly one entry and lastTab resolves to 0.
                        if (i == 4) {
                            productTypes.add(new Product(getString(MainEnum.MyListTabEnum.values()[i].getTitleId()), MainEnum.MyListTabEnum.values()[i].getType()));
                            this.listTypes.add(getString(MainEnum.MyListTabEnum.values()[i].getTitleId()));
                        }
                    }

                    // create adapter
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_my_list, this.listTypes);
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_my_list);

                    // set adapter
                    viewHolder.myListSpinner.setAdapter(adapter);

                    // The child fragment and title are set right away here, besides any later
                    // spinner callback.
                    if (getActivity() != null) {
                        changeFragment();
                        setToolbarTitle();
                    }
                } else {
                    // get type data
                    typeLength = MainEnum.MyListTabEnum.values().length;

                    productTypes = new ArrayList<>();
                    listTypes = new ArrayList<>();

                    // set product type
                    types = prefManager.getPartnerProducts();
                    if (types == null || types.length() == 0)
                        types = defaultTypes;
                    arrTypes = types.split(",");
                    // This local list shadows the field of the same name, which is why the field
                    // is written through this.listTypes.
                    List<String> listTypes = Arrays.asList(arrTypes);

                    // add the partner's product types
                    for (int i = 0; i < typeLength; i++) {
                        // A tab is kept when its type, turned into a string, is among the
                        // partner's entries; for example "0,2" keeps only the type 0 and type 2
                        // tabs, still in enum order.
                        if (listTypes.contains(String.valueOf(MainEnum.MyListTabEnum.values()[i].getType()))) {
                            productTypes.add(new Product(getString(MainEnum.MyListTabEnum.values()[i].getTitleId()), MainEnum.MyListTabEnum.values()[i].getType()));
                            this.listTypes.add(getString(MainEnum.MyListTabEnum.values()[i].getTitleId()));
                        }
                    }

                    // create adapter
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_my_list, this.listTypes);
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_my_list);

                    // set adapter
                    viewHolder.myListSpinner.setAdapter(adapter);
                }
            }

            // The scan keeps the last index whose type equals the item's type, or 0 if none does;
            // for example, tab types [0, 2, 4] with type 4 give lastTab 2.
            lastTab = 0;
            int i = 0;
            for (Product productType : productTypes) {
                if (type == productType.type) {
                    lastTab = i;
                }
                i++;
            }
            if (lastTab >= productTypes.size())
                lastTab = 0;
            // Moving the spinner to the item's own tab lets the listener load the matching child
            // fragment.
            viewHolder.myListSpinner.setSelection(lastTab);
        }

        // set data
        if (item.component_view_uid != null) {
            // The dialogs and the click handlers of the position rows are set up only when the
            // item has a component; without one, tapping those rows does nothing.
            selectComponentDialog = new SelectComponentDialog();
            // Each dialog receives the same request field, the same preferences, the same item and
            // this fragment as its host.
            selectComponentDialog.init(strReq, prefManager, item, this);
            viewHolder.positionMenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectComponentDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_COMPONENT);
                }
            });

            selectSubmenuDialog = new SelectSubmenuDialog();
            selectSubmenuDialog.init(strReq, prefManager, item, this);
            viewHolder.positionSubmenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSubmenuDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_SUBMENU);
                }
            });
        }
    }

    /**
     * The menu text is overwritten only when a component name exists, while the submenu text falls
     * back to the no-submenu string when parent_name is null.
     */
    public void loadList() {
        // set data
        if (item.component_name != null) {
            viewHolder.positionMenuText.setText(item.component_name);
        }

        // set submenu
        if (item.parent_name != null) {
            viewHolder.positionSubmenuText.setText(item.parent_name);
        } else {
            viewHolder.positionSubmenuText.setText(getString(R.string.my_list_form_position_no_submenu));
        }
    }

    /**
     * Spinner selections drive child-fragment swapping and the toolbar title through lastTab.
     */
    private void setMyListTabLayout() {
        // init listener
        viewHolder.myListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (getActivity() != null) {
                    // lastTab must be updated first because changeFragment and setToolbarTitle
                    // both read productTypes.get(lastTab).
                    lastTab = position;
                    changeFragment();
                    setToolbarTitle();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The child most recently committed into frame_inflate, or null before the first setFragment.
     */
    private Fragment selectedFragment;

    /**
     * Callers check getActivity() for null first, since this method dereferences it directly.
     */
    public void setFragment(Fragment fragment) {
        selectedFragment = fragment;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The replace discards whatever child was in the frame before, so only one type form is
        // present at a time.
        ft.replace(R.id.frame_inflate, fragment);
        // commit() schedules the transaction instead of running it at once, so the new child is
        // not attached when this method returns.
        ft.commit();
    }

    public void changeFragment() {
        // get selected spinner
        int selected = productTypes.get(lastTab).type;

        // Type codes 0, 1, 2, 4 and 5 each pick their own create or update form, and any other
        // code falls back to the product form.
        if (state == 0) {
            if (selected == 0) {
                setFragment(new MyListProductCreateFragment());
            } else if (selected == 1) {
                setFragment(new MyListServiceCreateFragment());
            } else if (selected == 2) {
                setFragment(new MyListBlogCreateFragment());
            } else if (selected == 4) {
                setFragment(new MyListPlaceCreateFragment());
            } else if (selected == 5) {
                setFragment(new MyListPPOBCreateFragment());
            } else {
                setFragment(new MyListProductCreateFragment());
            }
        } else { // if edit screen
            if (selected == 0) {
                setFragment(new MyListProductUpdateFragment());
            } else if (selected == 1) {
                setFragment(new MyListServiceUpdateFragment());
            } else if (selected == 2) {
                setFragment(new MyListBlogUpdateFragment());
            } else if (selected == 4) {
                setFragment(new MyListPlaceUpdateFragment());
            } else if (selected == 5) {
                setFragment(new MyListPPOBUpdateFragment());
            } else {
                setFragment(new MyListProductUpdateFragment());
            }
        }
    }

    private void setToolbarTitle() {
        // get selected spinner
        int selected = productTypes.get(lastTab).type;

        // Any type code outside 0, 1, 2, 4 and 5 leaves the toolbar text unchanged.
        if (state == 0) {
            if (selected == 0) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_product_create_toolbar_title));
            } else if (selected == 1) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_service_create_toolbar_title));
            } else if (selected == 2) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_blog_create_toolbar_title));
            } else if (selected == 4) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_place_create_toolbar_title));
            } else if (selected == 5) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_digital_create_toolbar_title));
            }
        } else { // if edit screen
            // In edit mode, the spinner row is also hidden and the chosen type is shown as fixed
            // text, so the user cannot switch types while editing.
            if (selected == 0) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_product_update_toolbar_title));
                viewHolder.myListLayout.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_product));
            } else if (selected == 1) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_service_update_toolbar_title));
                viewHolder.myListLayout.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_service));
            } else if (selected == 2) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_blog_update_toolbar_title));
                viewHolder.myListLayout.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_blog));
            } else if (selected == 4) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_place_update_toolbar_title));
                viewHolder.myListLayout.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_place));
            } else if (selected == 5) {
                viewHolder.toolbarText.setText(getString(R.string.my_list_digital_update_toolbar_title));
                viewHolder.myListLayout.setVisibility(View.GONE);
                viewHolder.myListText.setVisibility(View.VISIBLE);
                viewHolder.myListText.setText(getString(R.string.menu_tab_my_list_digital));
            }
        }
    }

    // LOAD LIST SUBMENU
    public void loadListSubmenu() {
        // The request is sent only when the device is online and the user is logged in; otherwise
        // a toast explains why and nothing is queued.
        if (FunctionsGlobal.isOnline(getContext())) {
            if (prefManager.isLoggedIn()) {
                loadListSubmenuOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the token, language, component and app identifiers to the submenu endpoint, and queues
     * the request under the load_list_submenu tag; strReq keeps it so onStop can cancel it.
     */
    private void loadListSubmenuOnline() {
        // set request
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_VIEW_COMPONENT_SUBMENU, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // response log
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    // get data json
                    JSONObject jObj = new JSONObject(response);

                    // get error
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    // no error
                    if (!error) {
                        ArrayList<Item> listItems = new ArrayList<>();

                        // add item
                        if (!jObj.isNull(TAG_ITEMS)) {
                            // Parsing is skipped when the key is missing or JSON null, leaving the
                            // list empty and the item untouched.
                            listItems = Item.fromJsonMylistSubmenu(jObj.getJSONArray(TAG_ITEMS), listItems);
                        }

                        // Only the first returned submenu is adopted as the item's parent, and
                        // change_parent is set before the texts are refreshed.
                        if (listItems.size() >= 1) {
                            item.parent_view_uid = listItems.get(0).view_uid;
                            item.parent_name = listItems.get(0).title;
                            item.change_parent = true;

                            loadList();
                        }
                    } else {
                        // get error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        // set error
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing error key ends here and is only printed; the
                    // user sees nothing.
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            // Network and HTTP failures are only logged, and the submenu text keeps its previous
            // value.
            @Override
            public void onErrorResponse(VolleyError error) {
                // error log
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            /*
             * Passing the request parameters
             * */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Token and language come from saved preferences at send time, not when the
                // request is built.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                // An unsaved item has no view_uid, so the key is left out instead of being sent
                // with a null value.
                if (item.view_uid != null)
                    params.put(TAG_VIEW_UID, item.view_uid);
                params.put(TAG_VERSION, "1");

                return params;
            }
        };

        // adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST_SUBMENU);
    }

    @Override
    public void onStop() {
        // Cancelling on stop keeps a late response from updating the item and the views after the
        // fragment is stopped.
        if (strReq != null)
            strReq.cancel();
        super.onStop();
    }

    /**
     * Returns null until setFragment has run at least once.
     */
    public Fragment getSelectedFragment() {
        return selectedFragment;
    }

    /**
     * toolbarText is looked up in the host activity's layout, while every other view comes from
     * the inflated header view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final Spinner myListSpinner;
        public final RelativeLayout positionMenuLayout;
        public final TextView positionMenuText;
        public final RelativeLayout positionSubmenuLayout;
        public final TextView positionSubmenuText;
        public final FrameLayout frameLayout;
        public final FrameLayout myListLayout;
        public final TextView myListText;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            myListSpinner = view.findViewById(R.id.my_list_spinner);
            positionMenuLayout = view.findViewById(R.id.position_menu_layout);
            positionMenuText = view.findViewById(R.id.position_menu_text);
            positionSubmenuLayout = view.findViewById(R.id.position_submenu_layout);
            positionSubmenuText = view.findViewById(R.id.position_submenu_text);
            frameLayout = view.findViewById(R.id.frame_inflate);
            myListLayout = view.findViewById(R.id.my_list_layout);
            myListText = view.findViewById(R.id.my_list_text);
        }
    }
}
