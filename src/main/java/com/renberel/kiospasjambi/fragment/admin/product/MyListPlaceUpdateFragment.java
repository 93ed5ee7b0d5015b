/*
 * Admin edit form for a place-type listing (type 4). It fills the widgets from the Item of the
 * host MyListUpdateActivity, sends the changes as a PUT to URL_MY_LIST/view_uid and uploads newly
 * picked images to URL_MY_LIST_UPLOAD. Below the form it lists the place's children (fetched page
 * by page from URL_GET_CHILDREN) in the chosen component style; the row adapters open each child
 * in MyListUpdateActivity and switch its status through changeStatus.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.act.main.PlacePickerActivity;
import com.renberel.kiospasjambi.adapter.admin.product.MyComponentListGridAdapter;
import com.renberel.kiospasjambi.adapter.admin.product.MyListImageAdapter;
import com.renberel.kiospasjambi.adapter.admin.product.MyListPlaceListDetailAdapter;
import com.renberel.kiospasjambi.adapter.admin.product.MyListPlaceListGridInfoAdapter;
import com.renberel.kiospasjambi.adapter.admin.product.MyListPlaceListGridSpaceAdapter;
import com.renberel.kiospasjambi.adapter.admin.product.MyListPlaceListListAdapter;
import com.renberel.kiospasjambi.adapter.mylist.WorkingHourAdapter;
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
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.ExpandableHeightGridView;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one Item object at the centre of the screen. loadListData copies its fields into the
 * widgets, the origin picker writes its result back into it, and updateList copies the widgets
 * into it again before MyListEditor builds and sends the save request. init runs on every view
 * creation, but the form is filled from the Item only on the first view of each fragment instance,
 * guarded by isFirst. The children list is paged: each response sets currentPage, lastPage and
 * perPage and adds rows to getChildren, so clearData has to run before any fetch that should start
 * again at page 1. Every network call stores its request in strReq, so onStop can cancel only the
 * most recent one.
 */
public class MyListPlaceUpdateFragment extends MyListFragment {
    /**
     * Passed to MyListEditor and used as the log tag for this fragment's own Log calls.
     */
    private static final String TAG = "MyListPlaceUpdateFragment";

    /**
     * Volley queue tag of the save request; it is also handed to editor.saveRequest.
     */
    private static final String TAG_UPDATE_MY_LIST_PLACE = "update_my_list_place";
    /**
     * Form keys of the save request. Purchasable, price, working_hour and by_appointment are sent
     * back from the Item as they are, because no widget in this form edits them.
     */
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_WORKING_HOUR = "working_hour";
    private static final String TAG_BY_APPOINTMENT = "by_appointment";
    private static final String TAG_SET_ORIGIN_FLAG = "set_origin_flag";
    private static final String TAG_HIDE_IMAGE_FLAG = "hide_image_flag";
    private static final String TAG_DISABLE_PARTNER_FLAG = "disable_partner_flag";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_COL_NUM = "col_num";
    private static final String TAG_STYLE = "style";

    /**
     * Key of the single form field in the change-status PUT body.
     */
    private static final String TAG_STATUS = "status";
    /**
     * Key of the optional message read from a successful change-status response.
     */
    private static final String TAG_MESSAGE = "message";

    /**
     * Volley queue tags of the children fetch and the status change; they also label the matching
     * log lines.
     */
    private static final String TAG_LIST_GET_CHILDREN = "list_get_children";
    private static final String TAG_CHANGE_STATUS = "change_status";
    /**
     * Query keys of the children URL. The last three are read from the paging object inside the
     * response's data.
     */
    private static final String TAG_PAGE = "page";
    private static final String TAG_SEARCH = "search";
    private static final String TAG_PER_PAGE = "per_page";
    private static final String TAG_LAST_PAGE = "last_page";
    private static final String TAG_CURRENT_PAGE = "current_page";

    /**
     * Five parallel key arrays with seven entries each. Index i names day i+1 and lines up with
     * item.WorkingHours[i], which both the save loop and the validation loop walk from 0 to 6.
     */
    private static final String TAG_DAYS[] = { "day_1", "day_2", "day_3", "day_4", "day_5", "day_6", "day_7" };
    private static final String TAG_START_HOURS[] = { "day1_start_hour", "day2_start_hour", "day3_start_hour", "day4_start_hour",
            "day5_start_hour", "day6_start_hour", "day7_start_hour" };
    private static final String TAG_START_MINUTES[] = { "day1_start_minute", "day2_start_minute", "day3_start_minute",
            "day4_start_minute", "day5_start_minute", "day6_start_minute", "day7_start_minute"};
    private static final String TAG_END_HOURS[] = { "day1_end_hour", "day2_end_hour", "day3_end_hour", "day4_end_hour",
            "day5_end_hour", "day6_end_hour", "day7_end_hour"};
    private static final String TAG_END_MINUTES[] = { "day1_end_minute", "day2_end_minute", "day3_end_minute",
            "day4_end_minute", "day5_end_minute", "day6_end_minute", "day7_end_minute"};

    /**
     * Bundle key under which onSaveInstanceState stores the pair {scrollX, scrollY}.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Inclusive bounds on the grid column count. The count button wraps inside them, and a stored
     * col_num outside them is ignored.
     */
    private static final int COL_NUM_MIN = 1;
    private static final int COL_NUM_MAX = 8;

    /**
     * True until the form has been filled from the Item once for this fragment instance. onCreate
     * and onDestroy set it back to true, so a new instance fills the form again.
     */
    private boolean isFirst = true;
    /**
     * The list entry being edited, taken from the host activity in init. The form, the save
     * request and the children URL (through view_uid) all read this same object.
     */
    private Item item;

    /**
     * Builds the update menu, checks readiness to save and creates the save request. It is rebuilt
     * in every init with the current item.
     */
    private MyListEditor editor;

    /**
     * Caches every widget looked up once from the inflated layout. onCreateView also stores it as
     * the root view's tag.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;

        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText descriptionText;
        public final TextInputLayout descriptionLayout;
        public final TextView scheduleWorkingHourLabel;
        public final ListView scheduleWorkingHourGroup;

        public final Button originButton;
        public final AppCompatEditText originText;
        public final TextInputLayout originLayout;

        public final FloatingActionButton addListFab;
        public final FrameLayout listFrame;
        public final Spinner styleSpinner;

        public final CustomFontSwitch originFlagCheck;
        public final CustomFontSwitch hideImageFlagCheck;
        public final CustomFontSwitch enablePartnerFlagCheck;

        public final Button colNumButton;

        public final LinearLayout categoryLayout;
        public final EditText categoryText;
        public final View lineCategory;

        public final Button reloadButton;
        public final RelativeLayout loadingLayout;
        public final SearchView searchProduct;

        public ViewHolder(View v) {
            scrollView = v.findViewById(R.id.scroll_view);
            imagePager = v.findViewById(R.id.image_pager);
            imageErrorText = v.findViewById(R.id.image_error);

            nameText = v.findViewById(R.id.list_name);
            nameLayout = v.findViewById(R.id.list_name_layout);
            descriptionText = v.findViewById(R.id.list_description);
            descriptionLayout = v.findViewById(R.id.list_description_layout);
            scheduleWorkingHourLabel = v.findViewById(R.id.list_place_schedule_working_hour_label);
            scheduleWorkingHourGroup = v.findViewById(R.id.list_place_schedule_working_hour_group);

            originButton = v.findViewById(R.id.list_origin_button);
            originText = v.findViewById(R.id.list_origin);
            originLayout = v.findViewById(R.id.list_origin_layout);

            addListFab = v.findViewById(R.id.list_fab);
            listFrame = v.findViewById(R.id.frame_list);
            styleSpinner = v.findViewById(R.id.component_style_spinner);

            originFlagCheck = v.findViewById(R.id.list_origin_flag);
            hideImageFlagCheck = v.findViewById(R.id.list_hide_image_flag);
            enablePartnerFlagCheck = v.findViewById(R.id.list_enable_partner_flag);

            colNumButton = v.findViewById(R.id.col_num);

            categoryLayout = v.findViewById(R.id.category_layout);
            categoryText = v.findViewById(R.id.list_category);
            lineCategory = v.findViewById(R.id.line_category);

            reloadButton = v.findViewById(R.id.my_component_list_form_reload_button);
            loadingLayout = v.findViewById(R.id.my_component_list_form_reload_loading);
            searchProduct = v.findViewById(R.id.search_product);
        }
    }
    /**
     * Created in init and created again in loadListData. loadList puts the current one back on the
     * pager on each resume.
     */
    private ViewHolder viewHolder;
    private MyListImageAdapter myListImageAdapter;

    private PrefManager prefManager;
    /**
     * Holds whichever request was created last (children fetch, status change or save). onStop
     * cancels that one only.
     */
    private StringRequest strReq;

    /**
     * Column count for the grid styles, shown on colNumButton and sent as col_num when saving.
     */
    private int col_num;

    /**
     * Image slot that a crop result belongs to. It is set through setImageIndex before the cropper
     * returns and passed on in onActivityResult.
     */
    private int imageIndex;

    /**
     * Children collected so far across all fetched pages. The row adapters and changeStatusOnline
     * share this same list.
     */
    private ArrayList<Item> getChildren;
    /**
     * Page to request next. The reload button raises it before fetching, and the response replaces
     * it with the server's current_page.
     */
    private int currentPage;
    private int lastPage;
    private int perPage;
    /**
     * Current search text. It starts empty so the first fetch is unfiltered, and every refetch
     * reuses it until the search box changes it.
     */
    private String query = "";

    /**
     * Takes no arguments. The Item comes from the host activity in init, not from fragment
     * arguments.
     */
    public static MyListPlaceUpdateFragment newInstance() {
        return new MyListPlaceUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new fragment instance must fill its form from the Item again, even if an earlier
        // instance had already done so.
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_list_place_update_admin, container, false);
        // The ViewHolder must exist before init, because init wires listeners onto its widgets.
        viewHolder = new ViewHolder(v);
        v.setTag(viewHolder);

        // Runs on every view creation. It resets the paging state and rebuilds the editor and
        // adapters, so the list always refetches from page 1 afterwards.
        init();

        // Copying Item values into the widgets happens only once per instance. When the view is
        // created again, the restored widget state is kept instead of being overwritten.
        if (isFirst) {
            isFirst = false;
            loadListData();
            loadList();
        }

        // Runs on every view creation. It works together with init having just emptied getChildren
        // and reset currentPage to 1.
        getListChildren(query);

        return v;
    }

    public MyListPlaceUpdateFragment() {
        // Without this the fragment would not be asked for its menu, and onCreateOptionsMenu would
        // never run.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Uses the editor that init built, so it depends on init having run before the menu is
        // created.
        editor.inflateUpdateMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop result goes to the slot stored in imageIndex. The editor handles a failed or
        // cancelled crop itself, because resultCode is passed through unchecked.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            editor.setCroppedImage(resultCode, data, imageIndex, viewHolder.imagePager, myListImageAdapter, viewHolder.imageErrorText);
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN && resultCode == Activity.RESULT_OK) {
            // The picked place is written into the Item only. The address reaches originText when
            // loadList runs in onResume, which follows this callback.
            item.origin_lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0.0);
            item.origin_lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0.0);
            item.origin_address = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_CREATE || requestCode == ConstantRequests.REQUEST_MY_LIST_UPDATE) {
            if (resultCode == Activity.RESULT_OK) {
                clearData();
                getListChildren(query);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The editor decides whether the selected menu item is the save action. Only then is the
        // form validated and sent.
        if (editor.updateMenuItemSelected(item)) {
            updateList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // Default column count, used until loadListData finds a stored value between 1 and 8.
        col_num = 3;

        // The Item is taken only from a MyListActivity host. With any other host the field keeps
        // its earlier value, and the next lines, which read item, depend on it being set.
        if (getActivity() instanceof MyListActivity) {
            MyListActivity myListActivity = (MyListActivity) getActivity();
            item = myListActivity.getItem();
        }

        prefManager = new PrefManager(getActivity());

        // Paging starts again from page 1 with an empty list, so no children remain from an
        // earlier view.
        currentPage = 1;
        getChildren = new ArrayList<>();

        editor = new MyListEditor(this, item, prefManager, TAG);

        // The adapter is built with strReq as it is at this moment. A later assignment to the
        // field does not reach the adapter through this argument.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // Typing into the name field removes any error that validateList showed on it.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.nameLayout.setErrorEnabled(false);
            };
        });

        // Typing into the description field removes any error that validateList showed on it.
        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });

        // Needs item to be set, because the list is bound straight to item.WorkingHours.
        setWorkingHourFrame();

        viewHolder.originButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOrigin();
            }
        });

        viewHolder.addListFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the create screen with this entry as the parent and the same component.
                // The REQUEST_MY_LIST_CREATE result makes onActivityResult reload the children.
                Intent intent = new Intent(getContext(), MyListCreateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, item.component_unique_id);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, item.component_view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, item.component_name);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID, item.view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME, item.title);
                startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_CREATE);
            }
        });

        // Spinner titles follow the enum order, so a spinner position equals the enum index. That
        // position is what setListAdapter switches on and what the save sends as style.
        if (getContext() != null) {
            int length = MainEnum.MyComponentListStyleEnum.values().length;
            String titleStyles[] = new String[length];
            for (int i = 0; i < length; i++) {
                titleStyles[i] = getString(MainEnum.MyComponentListStyleEnum.values()[i].getTitleId());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                    R.layout.spinner_item_my_component_list_style, titleStyles);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_my_component_list_style);
            viewHolder.styleSpinner.setAdapter(adapter);
        }

        // Changing the origin switch shows or hides the origin and working-hour fields right away.
        // The call after it sets the starting state from the switch's current value.
        viewHolder.originFlagCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setOriginStatus();
            }
        });
        setOriginStatus();

        viewHolder.styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only styles 1 to 3 use the column count
                if (position == 1 || position == 2 || position == 3) {
                    viewHolder.colNumButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.colNumButton.setVisibility(View.INVISIBLE);
                }
                // The spinner can fire before the Item or the list exists. This check keeps
                // setListAdapter from running then.
                if (item != null && getChildren != null) {
                    setListAdapter();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        viewHolder.colNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps the count through 1 to 8 and wraps around. From 8 the next tap gives 9,
                // which is above COL_NUM_MAX, so the count becomes 1. The list is then rebuilt
                // with the new column count.
                col_num++;
                if (col_num > COL_NUM_MAX) col_num = COL_NUM_MIN;
                setColNum();
                setListAdapter();
            }
        });

        setColNum();

        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the next page, which is added to getChildren. If the request fails, the
                // error listener lowers currentPage again.
                currentPage++;
                getListChildren(query);
            }
        });

        viewHolder.searchProduct.setQueryHint(getString(R.string.my_list_form_product_search_hint));
        // Keeps the search box from taking focus, and with it the keyboard, when the form opens,
        // while keeping the field expanded.
        viewHolder.searchProduct.setFocusable(false);
        viewHolder.searchProduct.setIconifiedByDefault(false);
        viewHolder.searchProduct.clearFocus();
        viewHolder.searchProduct.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                clearData();
                query = text;
                getListChildren(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Refetches only when an active search is cleared. For example, going from "shop"
                // to "" reloads the full list, while typing more letters triggers nothing until
                // the search is submitted.
                if (query != null && query.length() > 0 && newText.length() == 0) {
                    clearData();
                    query = newText;
                    getListChildren(query);
                }
                return false;
            }
        });

        CustomColor.changeTextColor(getContext(), viewHolder.originButton);
        CustomColor.changeTextColor(getContext(), viewHolder.reloadButton);
        CustomColor.changeTextColor(getContext(), viewHolder.originText);

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.colNumButton, 10);
        CustomColor.changeBackgroundTintColor(getContext(), viewHolder.addListFab);

        // Picks the plus icon that goes with the color preference stored in PrefManager.
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.addListFab.setImageResource(R.drawable.plus_black);
        } else {
            viewHolder.addListFab.setImageResource(R.drawable.plus);
        }
    }

    private void setColNum() {
        // Shows the current column count on the button that cycles it.
        viewHolder.colNumButton.setText(String.valueOf(col_num));
    }

    private void setOriginStatus() {
        // The origin switch controls the origin field, the origin button and the working-hour list
        // together. When it is off they are hidden with GONE, so they take no space.
        boolean status = viewHolder.originFlagCheck.isChecked();

        if (status) {
            viewHolder.originText.setVisibility(View.VISIBLE);
            viewHolder.originButton.setVisibility(View.VISIBLE);
            viewHolder.originLayout.setVisibility(View.VISIBLE);

            viewHolder.scheduleWorkingHourGroup.setVisibility(View.VISIBLE);
            viewHolder.scheduleWorkingHourLabel.setVisibility(View.VISIBLE);
        } else {
            viewHolder.originText.setVisibility(View.GONE);
            viewHolder.originButton.setVisibility(View.GONE);
            viewHolder.originLayout.setVisibility(View.GONE);

            viewHolder.scheduleWorkingHourGroup.setVisibility(View.GONE);
            viewHolder.scheduleWorkingHourLabel.setVisibility(View.GONE);
        }
        viewHolder.originText.setEnabled(status);
        viewHolder.originButton.setEnabled(status);
        // Removes any origin error, whichever way the switch was set.
        viewHolder.originLayout.setErrorEnabled(false);

        viewHolder.scheduleWorkingHourGroup.setEnabled(status);
    }

    private void setWorkingHourFrame() {
        // The rows are built from the same item.WorkingHours array that validateList checks and
        // updateListOnline sends.
        WorkingHourAdapter workingHourAdapter = new WorkingHourAdapter(getActivity(),
                R.layout.frame_schedule_working_hour, item.WorkingHours);
        viewHolder.scheduleWorkingHourGroup.setAdapter(workingHourAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including after the place picker returns. That is how a new origin
        // address gets into originText.
        loadList();
    }

    private void loadListData() {
        if (item != null) {
            viewHolder.nameText.setText(item.title);
            viewHolder.descriptionText.setText(item.content);
            viewHolder.categoryText.setText(item.label);

            // Builds a new image adapter from the Item, replacing the one init set, so the pager
            // shows the stored images.
            myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
            viewHolder.imagePager.setAdapter(myListImageAdapter);

            viewHolder.originFlagCheck.setChecked(item.set_origin_flag);
            viewHolder.hideImageFlagCheck.setChecked(item.hide_image_flag);
            // The switch means "enable partner", so it shows the opposite of disable_partner_flag.
            // updateList turns it back the same way when saving.
            viewHolder.enablePartnerFlagCheck.setChecked(!item.disable_partner_flag);
            setOriginStatus();

            // A stored col_num of 0, or of 9 and above, is ignored and the default of 3 stays in
            // place.
            if (item.col_num >= COL_NUM_MIN && item.col_num <= COL_NUM_MAX) {
                col_num = item.col_num;
            }
            setColNum();

            // A stored style is applied only if it is a valid spinner position. Setting the
            // selection triggers onItemSelected, which rebuilds the list in that style.
            if (item.style >= 0 && item.style < viewHolder.styleSpinner.getCount()) {
                viewHolder.styleSpinner.setSelection(item.style);
            }
        }
    }

    private void loadList() {
        // Puts the current image adapter back on the pager, so the pager shows the adapter from
        // init or from loadListData.
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // The address is shown only while the origin switch is on. Otherwise the field is emptied
        // on screen, but item.origin_address itself is kept.
        if (viewHolder.originFlagCheck.isChecked()) {
            viewHolder.originText.setText(item.origin_address);
        } else {
            viewHolder.originText.setText(null);
        }

        // The category field appears only when use_label_flag equals 1 and premium_flag is set.
        // Otherwise the field and its divider are hidden.
        if (item.use_label_flag == 1 && item.premium_flag) {
            viewHolder.lineCategory.setVisibility(View.VISIBLE);
            viewHolder.categoryLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lineCategory.setVisibility(View.GONE);
            viewHolder.categoryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the scroll offsets so that onViewStateRestored can bring the form back to the same
        // place.
        outState.putIntArray(SCROLL_POSITION,
                new int[] {viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (position != null)
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                    viewHolder.scrollView.scrollTo(position[0], position[1]);
                }
            });
        }
    }

    private void openOrigin() {
        // The picked latitude, longitude and name come back in onActivityResult under
        // REQUEST_MY_LIST_PLACE_SELECT_ORIGIN.
        Intent i = new Intent(getContext(), PlacePickerActivity.class);
        startActivityForResult(i, ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN);
    }

    /**
     * The parameter named item is the MenuItem and hides the Item field, which is why the Item is
     * reached as this.item in this method.
     */
    private void updateList(final MenuItem item) {
        // validateList runs and shows its errors before the editor is asked. The editor gets its
        // result together with a check that both text fields have text.
        if (editor.readyToSave(item, validateList(), viewHolder.nameText.getText() != null && viewHolder.descriptionText.getText() != null)) {
            String title = viewHolder.nameText.getText().toString();
            String content = viewHolder.descriptionText.getText().toString();

            this.item.title = title;
            this.item.content = content;
            this.item.set_origin_flag = viewHolder.originFlagCheck.isChecked();
            this.item.hide_image_flag = viewHolder.hideImageFlagCheck.isChecked();
            // Inverted again, because the switch shows the opposite of disable_partner_flag.
            this.item.disable_partner_flag = !viewHolder.enablePartnerFlagCheck.isChecked();

            // When the origin is on but no address has been picked, nothing is sent. The Item
            // fields set above keep the new values anyway.
            if (this.item.set_origin_flag && this.item.origin_address == null) {
                Toast.makeText(getContext(), R.string.my_list_form_place_origin_error,
                        Toast.LENGTH_SHORT).show();
                // Enables the MenuItem again so that save can be pressed once more after a place
                // has been picked.
                item.setEnabled(true);
            } else {
                updateListOnline(item);
            }
        }
    }

    private void updateListOnline(final MenuItem menuItem) {
        // PUT to URL_MY_LIST followed by the entry's view_uid, for example a view_uid of abc gives
        // URL_MY_LIST/abc. Inside the Params callback, item again means the Item field, because
        // the MenuItem parameter here is named menuItem.
        strReq = editor.saveRequest(Request.Method.PUT, String.format("%s/%s", ConstantsUrl.URL_MY_LIST, item.view_uid), menuItem, TAG_UPDATE_MY_LIST_PLACE, false, new MyListEditor.Params() {
            @Override
            public Map<String, String> get() {
                // Starts from the shared list parameters for a place entry and adds the place-only
                // fields to them.
                Map<String, String> params = editor.listParams(Item.TYPE_PLACE, true, viewHolder.categoryText);

                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));

                params.put(TAG_WORKING_HOUR, item.working_hour ? "1" : "0");
                params.put(TAG_BY_APPOINTMENT, item.by_appoinment ? "1" : "0");

                params.put(TAG_SET_ORIGIN_FLAG, item.set_origin_flag ? "1" : "0");
                params.put(TAG_HIDE_IMAGE_FLAG, item.hide_image_flag ? "1" : "0");
                params.put(TAG_DISABLE_PARTNER_FLAG, item.disable_partner_flag ? "1" : "0");

                // The origin and the seven days' working hours are sent only while set_origin_flag
                // is on. Otherwise none of these keys are in the request.
                if (item.set_origin_flag) {
                    params.put(TAG_ORIGIN_ADDRESS, item.origin_address);
                    params.put(TAG_ORIGIN_LAT, String.valueOf(item.origin_lat));
                    params.put(TAG_ORIGIN_LNG, String.valueOf(item.origin_lng));

                    // Day i is sent under TAG_DAYS[i] and the matching time keys, using the slot
                    // at item.WorkingHours[i]. A checked day is sent as "1", an unchecked one as
                    // "0".
                    for (int i = 0; i < 7; i++) {
                        params.put(TAG_DAYS[i], item.WorkingHours[i].dayCheck ? "1" : "0");
                        params.put(TAG_START_HOURS[i], String.valueOf(item.WorkingHours[i].startTimeHour));
                        params.put(TAG_START_MINUTES[i], String.valueOf(item.WorkingHours[i].startTimeMinute));
                        params.put(TAG_END_HOURS[i], String.valueOf(item.WorkingHours[i].endTimeHour));
                        params.put(TAG_END_MINUTES[i], String.valueOf(item.WorkingHours[i].endTimeMinute));
                    }
                }

                // The style is sent as the spinner position, which is also the enum index. The
                // column count goes with it even when the style does not use it.
                params.put(TAG_STYLE, String.valueOf(viewHolder.styleSpinner.getSelectedItemPosition()));
                params.put(TAG_COL_NUM, String.valueOf(col_num));
                return params;
            }
        });

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PLACE);
    }

    /**
     * Checks every rule and keeps going after a failure, so all field errors show at once. Only
     * the first working-hour error is shown. Returns true only if every check passed.
     */
    private Boolean validateList() {
        boolean status = true;

        String errorEmpty = getString(R.string.form_error_empty);
        String errorMinLength = getString(R.string.form_error_min_length);

        // Validate
        // Name
        String name = getString(R.string.my_list_form_product_name);
        // Minimum lengths come from integer resources. For example, with a minimum of 3, "ab" gets
        // the min-length error and "" gets the empty error.
        int nameMinLength = getResources().getInteger(R.integer.my_list_form_name_min_length);

        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(errorEmpty, name));
            status = false;
        } else if (viewHolder.nameText.length() < nameMinLength) {
            viewHolder.nameLayout.setError(String.format(errorMinLength, name, nameMinLength));
            status = false;
        }

        // Description
        String description = getString(R.string.my_list_form_product_description);
        int descriptionMinLength = getResources().getInteger(R.integer.my_list_form_product_description_min_length);

        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(errorEmpty, description));
            status = false;
        } else if (viewHolder.descriptionText.length() < descriptionMinLength) {
            viewHolder.descriptionLayout.setError(String.format(errorMinLength, description, descriptionMinLength));
            status = false;
        }

        // Images
        if (item.imagesUri[0] == null && (item.images[0] == null || item.images[0].length() == 0)) {
            // Reached only when image slot 0 has neither a newly picked Uri nor a stored,
            // non-empty image. The other slots are not checked.
            String imagesInfo = getString(R.string.my_list_form_image);

            viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            viewHolder.imageErrorText.setText(String.format(errorEmpty, imagesInfo));

            status = false;
        }

        if (viewHolder.originFlagCheck.isChecked()) {
            String timeStart = getString(R.string.my_list_form_schedule_working_hour_start_time);
            String timeEnd = getString(R.string.my_list_form_schedule_working_hour_end_time);

            // Working hours are checked only when the earlier checks passed. The status test
            // inside each condition stops the loop at the first bad value, so at most one toast
            // appears.
            if (status) {
                for (int i = 0; i < 7; i++) {
                    // A checked day fails when its start hour is -1, meaning unset, or above 24.
                    // The four checks accept hours from 0 to 24 and minutes from 0 to 60, both
                    // ends included, so a start hour of 25 fails.
                    if (item.WorkingHours[i].dayCheck && status &&
                            (item.WorkingHours[i].startTimeHour == -1 || item.WorkingHours[i].startTimeHour > 24)) {
                        String message = String.format(getString(R.string.my_list_place_time_error), timeStart,
                                getResources().getStringArray(R.array.working_hour_days)[i]);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                        status = false;
                    }

                    if (item.WorkingHours[i].dayCheck && status &&
                            (item.WorkingHours[i].startTimeMinute == -1 || item.WorkingHours[i].startTimeMinute > 60)) {
                        String message = String.format(getString(R.string.my_list_place_time_error), timeStart,
                                getResources().getStringArray(R.array.working_hour_days)[i]);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                        status = false;
                    }

                    if (item.WorkingHours[i].dayCheck && status &&
                            (item.WorkingHours[i].endTimeHour == -1 || item.WorkingHours[i].endTimeHour > 24)) {
                        String message = String.format(getString(R.string.my_list_place_time_error), timeEnd,
                                getResources().getStringArray(R.array.working_hour_days)[i]);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                        status = false;
                    }

                    if (item.WorkingHours[i].dayCheck && status &&
                            (item.WorkingHours[i].endTimeMinute == -1 || item.WorkingHours[i].endTimeMinute > 60)) {
                        String message = String.format(getString(R.string.my_list_place_time_error), timeEnd,
                                getResources().getStringArray(R.array.working_hour_days)[i]);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                        status = false;
                    }
                }
            }

            // The missing-address check runs whatever happened above, so its toast can appear
            // along with the field errors.
            if (item.origin_address == null) {
                Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
                status = false;
            }
        }

        return status;
    }

    /**
     * Shows the children in the style picked in the spinner: 1 grid, 2 grid with info, 3 grid
     * with space, 4 list with details, any other value a plain list. Every row opens the child
     * in MyListUpdateActivity.
     */
    public void setListAdapter() {
        // The spinner and the network callbacks can call this before init has run or after the
        // fragment has left its activity. In those cases it does nothing.
        if (getActivity() == null || viewHolder == null || getChildren == null) {
            return;
        }

        // Drops the views of the previous style before inflating the new one, so only one list is
        // shown at a time.
        viewHolder.listFrame.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int style = viewHolder.styleSpinner.getSelectedItemPosition();

        if (style == 1) {
            View v = inflater.inflate(R.layout.component_list_style_grid, null);
            viewHolder.listFrame.addView(v);

            ExpandableHeightGridView gridList = v.findViewById(R.id.list_grid);
            gridList.setExpanded(true);
            // Only the grid styles take col_num. The expanded grid grows to its full height inside
            // the outer ScrollView.
            gridList.setNumColumns(col_num);
            gridList.setAdapter(new MyComponentListGridAdapter(getActivity(), R.layout.list_my_component_list_grid, getChildren));
            gridList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getActivity(), MyListUpdateActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, item.component_view_uid);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, getChildren.get(position).unique_id);
                    startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_UPDATE);
                }
            });
        } else if (style == 2) {
            View v = inflater.inflate(R.layout.component_list_style_grid_info, null);
            viewHolder.listFrame.addView(v);

            RecyclerView recyclerView = v.findViewById(R.id.list_grid_info);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), col_num));
            // The grid adapters get this fragment, so a row switch can call changeStatus. They
            // also get the component view id, so a tapped row can open the child.
            recyclerView.setAdapter(new MyListPlaceListGridInfoAdapter(getActivity(), getChildren, col_num, this, item.component_view_uid));
        } else if (style == 3) {
            View v = inflater.inflate(R.layout.component_list_style_grid_space, null);
            viewHolder.listFrame.addView(v);

            RecyclerView recyclerView = v.findViewById(R.id.list_grid_space);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), col_num));
            recyclerView.setAdapter(new MyListPlaceListGridSpaceAdapter(getActivity(), getChildren, col_num, this, item.component_view_uid));
        } else if (style == 4) {
            View v = inflater.inflate(R.layout.component_list_style_list_detail, null);
            viewHolder.listFrame.addView(v);

            RecyclerView recyclerView = v.findViewById(R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            // The detail and plain list styles stack rows vertically and ignore col_num.
            recyclerView.setAdapter(new MyListPlaceListDetailAdapter(getActivity(), getChildren, item.component_view_uid, this));
        } else {
            View v = inflater.inflate(R.layout.component_list_style_list, null);
            viewHolder.listFrame.addView(v);

            RecyclerView recyclerView = v.findViewById(R.id.list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(new MyListPlaceListListAdapter(getActivity(), getChildren, item.component_view_uid, this));
        }
    }

    private void getListChildren(final String search) {
        // The request is sent only when online and logged in. Otherwise a toast is shown, and the
        // loading view stays as it was.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                getListChildrenOnline(search);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * GET URL_GET_CHILDREN + view_uid with page and search. The data object holds the page of
     * children (data), current_page, last_page and per_page; each page is appended to getChildren.
     */
    private void getListChildrenOnline(final String search) {
        // Shows the spinner in place of the reload button. setReloadButton switches them back on
        // success and on failure.
        setLoadingLayout();

        // Remembers the page this request asked for, so the error listener can undo the reload
        // button's increment for this request only.
        final int requestedPage = currentPage;
        // For example, page 2 with the search "a b" gives URL_GET_CHILDREN followed by the entry's
        // view_uid, then ?page=2&search=a%20b. An empty search sends search= with no value.
        final String url = String.format("%s?%s=%s&%s=%s", ConstantsUrl.URL_GET_CHILDREN + item.view_uid,
                TAG_PAGE, currentPage, TAG_SEARCH, Uri.encode(search));

        strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LIST_GET_CHILDREN, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObj = new JSONObject(response);

                    // Rows and paging are updated only when success is true and data is present.
                    // Otherwise the list stays as it is, but the reload button is still updated
                    // below.
                    if (jsonObj.getBoolean(ConstantsTag.TAG_SUCCESS) && !jsonObj.isNull(ConstantsTag.TAG_DATA)) {
                        JSONObject children = jsonObj.getJSONObject(ConstantsTag.TAG_DATA);

                        // The rows of this page are added into getChildren. The list must be
                        // emptied beforehand if a fresh start is wanted.
                        Item.fromJsonGetChildren(children.getJSONArray(ConstantsTag.TAG_DATA), getChildren);

                        // The page numbers come from the server, so the next reload asks for the
                        // page after the one the server says it returned.
                        currentPage = children.getInt(TAG_CURRENT_PAGE);
                        lastPage = children.getInt(TAG_LAST_PAGE);
                        perPage = children.getInt(TAG_PER_PAGE);

                        // The whole list view is rebuilt in the current style with all children
                        // collected so far.
                        setListAdapter();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setReloadButton();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FunctionsGlobal.getVolleyError(getContext(), error, TAG_LIST_GET_CHILDREN);
                // Undoes the reload button's increment when that page fails. For example, a failed
                // request for page 3 puts currentPage back to 2, so the next tap asks for page 3
                // again. Page 1 is never lowered.
                if (requestedPage > 1 && currentPage == requestedPage) {
                    currentPage--;
                }

                setReloadButton();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Sends the stored bearer token and the chosen language with every children
                // request.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_LIST_GET_CHILDREN);
    }

    private void setLoadingLayout() {
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Can run from a network callback after the view has been destroyed, which is why the null
     * check comes first.
     */
    private void setReloadButton() {
        if (viewHolder == null) {
            return;
        }
        // Offers another page only if the server has more and the list holds at least one full
        // page. For example, with perPage 10, lastPage 3 and currentPage 1, ten children show the
        // button and four hide it.
        if (currentPage < lastPage && getChildren.size() > 0 && getChildren.size() >= perPage) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.GONE);
        }
        viewHolder.loadingLayout.setVisibility(View.GONE);
    }

    public void clearData() {
        // Resets paging and empties the shared list in place, so adapters holding getChildren see
        // it empty. It does not rebuild the list view.
        currentPage = 1;
        getChildren.clear();
    }

    /**
     * Called by the row adapters when a child's status switch is toggled: status 1 shows the child,
     * -1 hides it. The switch stays disabled until the server answers.
     */
    public void changeStatus(String viewUid, int status, CustomFontSwitch switchStatus) {
        // Disabling the switch blocks repeated toggles. Each path below turns it back on, either
        // at once or when the request ends.
        switchStatus.setEnabled(false);

        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                changeStatusOnline(viewUid, status, switchStatus);
            } else {
                switchStatus.setEnabled(true);
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            switchStatus.setEnabled(true);
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void changeStatusOnline(final String viewUid, final int status, final CustomFontSwitch switchStatus) {
        // PUT to URL_MY_LIST_VISIBLE followed by the child's view_uid, with the new status as form
        // data.
        strReq = new StringRequest(Request.Method.PUT,
                String.format("%s/%s", ConstantsUrl.URL_MY_LIST_VISIBLE, viewUid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS, ConstantsTag.TAG_LOG_RESPONSE, response));

                // Turns the switch back on before parsing the response, so a JSON error cannot
                // leave it disabled.
                switchStatus.setEnabled(true);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    if (!jsonObj.isNull(ConstantsTag.TAG_SUCCESS) && jsonObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        // On success the new status is written into every child with a matching
                        // view_uid. The list view is not rebuilt here.
                        for (Item child : getChildren) {
                            if (viewUid.equals(child.view_uid)) {
                                child.status = status;
                            }
                        }
                        // A success message from the server is shown only when one is present.
                        if (!jsonObj.isNull(TAG_MESSAGE)) {
                            Toast.makeText(getContext(), jsonObj.getString(TAG_MESSAGE), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // On failure the text is read from the error-message key and shown. If
                        // that key is missing, the JSONException is caught below.
                        String message = jsonObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                switchStatus.setEnabled(true);

                // A network or HTTP failure also turns the switch back on. A server message in the
                // error body is shown if present, and a body that is not JSON is only logged.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                    try {
                        JSONObject jsonObj = new JSONObject(json);
                        if (!jsonObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_STATUS, ConstantsTag.TAG_LOG_ERROR, message));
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
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_STATUS, String.valueOf(status));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CHANGE_STATUS);
    }

    @Override
    public void onStop() {
        // Cancels only the last request kept in strReq, so its listeners do not run after the
        // fragment stops. Refreshing the options menu lets the menu redraw its items.
        if (strReq != null) {
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Makes the next instance fill its form from the Item again, as onCreate does.
        isFirst = true;
    }

    @Override
    public void setImageIndex(int imageIndex) {
        // Records the image slot being edited, so the crop result in onActivityResult goes to that
        // slot.
        this.imageIndex = imageIndex;
    }
}
