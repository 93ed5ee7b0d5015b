/*
 * Edits one place-type list entry shared with the hosting MyListActivity and manages that entry's
 * child entries. On first view creation the form is filled from item: title, content, images,
 * origin switch, labels, style and working hours. Child entries are then fetched page by page into
 * getChildren and shown in one of five layouts chosen by the style spinner. The check menu
 * validates the form, writes the values back into item and posts them, then uploads each filled
 * image slot and finishes the activity once every upload has answered. The delete menu asks for
 * confirmation, then posts a delete and finishes with result -2; strReq always holds the latest
 * request, which onStop cancels.
 */
package com.renberel.kiospasjambi.fragment.mylist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.main.PlacePickerActivity;
import com.renberel.kiospasjambi.act.mylist.MyListActivity;
import com.renberel.kiospasjambi.act.mylist.MyListCreateActivity;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.adapter.app.CategoryLabelAdapter;
import com.renberel.kiospasjambi.adapter.mylist.MyListImageAdapter;
import com.renberel.kiospasjambi.adapter.mylist.WorkingHourAdapter;
import com.renberel.kiospasjambi.adapter.mymenu.MyComponentListGridAdapter;
import com.renberel.kiospasjambi.adapter.mymenu.MyComponentListGridInfoAdapter;
import com.renberel.kiospasjambi.adapter.mymenu.MyComponentListGridSpaceAdapter;
import com.renberel.kiospasjambi.adapter.mymenu.MyComponentListListAdapter;
import com.renberel.kiospasjambi.adapter.mymenu.MyComponentListListDetailAdapter;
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
import com.renberel.kiospasjambi.model.Category;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.ExpandableHeightGridView;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MyListFragment; the overridden setImageIndex lets the image adapter record which image
 * slot the next crop result should fill.
 */
public class MyListPlaceUpdateFragment extends MyListFragment {

    /**
     * Label used for every log line this fragment writes about its requests and responses.
     */
    private static final String TAG = "MyListPlaceUpdateFragment";
    /**
     * Bundle key for a two-element {scrollX, scrollY} array saved in onSaveInstanceState and read
     * back in onViewStateRestored.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    // Request and response keys
    private static final String TAG_VIEW_UID = "view_uid";
    /**
     * Query parameter name for the page number in the GET children URL built by
     * getListChildrenOnline.
     */
    private static final String TAG_PAGE = "page";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_STYLE = "style";
    /**
     * Both change keys are sent only as "1", and only when item.change_menu or item.change_parent
     * is true; otherwise they are left out of the request.
     */
    private static final String TAG_CHANGE_COMPONENT_VIEW_UID = "change_component_view_uid";
    private static final String TAG_CHANGE_PARENT_VIEW_UID = "change_parent_view_uid";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_TITLE = "title";
    /**
     * Boolean item fields are sent as "1" or "0" under these keys.
     */
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_WORKING_HOUR = "working_hour";
    private static final String TAG_BY_APPOINTMENT = "by_appointment";
    private static final String TAG_HIDE_IMAGE_FLAG = "hide_image_flag";
    private static final String TAG_SET_ORIGIN_FLAG = "set_origin_flag";
    private static final String TAG_LIST = "list";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private static final String TAG_LABEL = "label";

    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_POSITION = "position";
    private static final String TAG_SEARCH = "search";
    private static final String TAG_UPDATE_MY_LIST_PLACE = "update_my_list_place";
    private static final String TAG_DELETE_LIST = "delete_list";
    private static final String TAG_LIST_CHILDREN = "list_children";
    private static final String TAG_VIEW_MY_LIST_CHILDREN = "view_my_list_children";

    // List children server
    // Used to read json response
    private static final String TAG_LIST_GET_CHILDREN = "list_get_children";
    /**
     * The three pagination keys are read from the inner data object of the children response and
     * stored in perPage, lastPage and currentPage.
     */
    private static final String TAG_PER_PAGE = "per_page";
    private static final String TAG_LAST_PAGE = "last_page";
    private static final String TAG_CURRENT_PAGE = "current_page";
    // Used to read/write json request
    private static final String TAG_COMPONENT_LIST_CURRENT_PAGE = "currentPage";

    /**
     * The five arrays are indexed in parallel by day index 0..6, matching item.WorkingHours[i];
     * for example i = 2 sends day_3, day3_start_hour, day3_start_minute, day3_end_hour and
     * day3_end_minute.
     */
    private static final String[] TAG_DAYS = {"day_1", "day_2", "day_3", "day_4",
            "day_5", "day_6", "day_7"};
    private static final String[] TAG_START_HOURS = {"day1_start_hour", "day2_start_hour",
            "day3_start_hour", "day4_start_hour", "day5_start_hour",
            "day6_start_hour", "day7_start_hour"};
    private static final String[] TAG_START_MINUTES = {"day1_start_minute", "day2_start_minute",
            "day3_start_minute", "day4_start_minute", "day5_start_minute",
            "day6_start_minute", "day7_start_minute"};
    private static final String[] TAG_END_HOURS = {"day1_end_hour", "day2_end_hour",
            "day3_end_hour", "day4_end_hour", "day5_end_hour",
            "day6_end_hour", "day7_end_hour"};
    private static final String[] TAG_END_MINUTES = {"day1_end_minute", "day2_end_minute",
            "day3_end_minute", "day4_end_minute", "day5_end_minute",
            "day6_end_minute", "day7_end_minute"};

    /**
     * Rebuilt on each onCreateView; all view access in this fragment goes through it.
     */
    private ViewHolder viewHolder;

    /**
     * Entry being edited, taken from MyListActivity in init. It is shared with MyListImageAdapter,
     * which works from its imagesUri slots, and updateList copies the form values into it before
     * sending.
     */
    private Item item;

    /**
     * Image slot, 0 to 4, set through setImageIndex before a crop starts; onActivityResult stores
     * the cropped URI at item.imagesUri[imageIndex].
     */
    private int imageIndex;

    /**
     * One-based page of children requested next. The reload button increments it, clearData and
     * clearing the search reset it to 1, and a successful response overwrites it with the server's
     * current_page.
     */
    private int currentPage;

    /**
     * Built only when item.use_label_flag == 1, with one Category per default label;
     * updateListOnline reads the selected flags to build the label parameter.
     */
    private ArrayList<Category> categories;

    /**
     * Accumulates children across pages. The same list instance is filled by
     * Item.fromJsonGetChildren and handed to every adapter built in setListAdapter, so clearing it
     * empties the list on screen as well.
     */
    private ArrayList<Item> getChildren;

    /**
     * Holds the most recent request only; each new request replaces it, and onStop cancels
     * whichever one is held at that moment.
     */
    private StringRequest strReq;

    private MyListImageAdapter myListImageAdapter;

    private PrefManager prefManager;

    /**
     * Progress dialog shown during image uploads; checkCloseDialog dismisses it once no upload is
     * still pending.
     */
    private ProgressDialog pDialog;

    /**
     * Both stay 0 until the first successful children response, so before that setReloadButton
     * sees currentPage (at least 1) not below lastPage and hides the reload button.
     */
    private int perPage;
    private int lastPage;

    /**
     * Current search text; the empty string means an unfiltered list. It is URL-encoded into the
     * search parameter.
     */
    private String query = "";

    /**
     * Lets onCreateView load the form from item only on the first view creation of this instance.
     * It is reset in onCreate and onDestroy, so a view rebuilt while the fragment instance lives
     * skips loadListData and the first loadList call.
     */
    private boolean isFirst = true;

    public static MyListPlaceUpdateFragment newInstance() {
        return new MyListPlaceUpdateFragment();
    }

    public MyListPlaceUpdateFragment() {
        // Needed so that onCreateOptionsMenu is called and the check and delete actions appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh instance, or one being recreated, must load the form from item again on its
        // first view.
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_list_place, container, false);

        viewHolder = new ViewHolder(v);
        // Stores the holder on the root view so it can be fetched from the view later.
        v.setTag(viewHolder);

        // Must run before loadListData: init assigns item from the host activity, creates
        // prefManager and resets the paging state that the loaders read.
        init();

        // call server
        if (isFirst) {
            isFirst = false;

            // Puts title, content, images, switches and labels into the form.
            loadListData();

            // Sets the style spinner, the working-hour list and the origin text; onResume calls it
            // again.
            loadList();
        }

        // Runs on every view creation. Because init has just set getChildren to a new empty list
        // and currentPage to 1, this always loads page 1 for the current query.
        getListChildren(query);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The dark-icon preference chooses between two menu resources; both have to provide
        // R.id.check and R.id.delete for onOptionsItemSelected.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_delete_black, menu);
        } else {
            inflater.inflate(R.menu.check_delete, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop result for the slot chosen earlier through setImageIndex.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                // Setting the adapter again forces the pager to rebuild its pages, so the new
                // image shows at once.
                item.imagesUri[imageIndex] = result.getUriContent();
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                // Slot 0 is the first image; once it is filled, imageErrorText is hidden.
                int SAVE_MY_LIST_IMAGE_FIRST = 0;
                if (imageIndex == SAVE_MY_LIST_IMAGE_FIRST) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged; the image slot keeps its previous URI.
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN) {
            if (resultCode == Activity.RESULT_OK) {
                // Missing coordinate extras fall back to 0.0. A missing name leaves origin_address
                // null, which makes validateList and updateList refuse to save while the origin
                // switch is on. The new address is shown on screen by loadList in onResume.
                item.origin_lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0.0);
                item.origin_lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0.0);
                item.origin_address = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_CREATE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The flag defaults to 0, so the update screen opens only when the create
                    // screen returned both a list id and variant flag 1.
                    int variantFlag = data.getIntExtra(ConstantsExtras.EXTRA_USE_VARIANT_FLAG, 0);

                    String listId = data.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID);

                    if (listId != null && variantFlag == 1) {
                        // Start MyListUpdate
                        Intent intent = new Intent(getActivity(), MyListUpdateActivity.class);
                        // Opens the newly created child for editing with variants on; its result
                        // comes back under REQUEST_MY_LIST_UPDATE and reloads the list again.
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, item.component_view_uid);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, listId);
                        intent.putExtra(ConstantsExtras.EXTRA_USE_VARIANT_FLAG, 1);
                        startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_UPDATE);
                    }
                }

                // Whatever happened above, paging restarts at page 1 with an empty list, so the
                // new child appears in a fresh fetch.
                clearData();
                getListChildren(query);
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_UPDATE) {
            if (resultCode == Activity.RESULT_OK) {
                // An edited child may have changed, so the list is cleared and fetched again from
                // page 1.
                clearData();
                getListChildren(query);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // updateList disables the menu item at once and enables it again on every failure
            // path.
            case R.id.check:
                FunctionsGlobal.HideSoftKeyboard(getActivity());
                updateList(menuItem);
                break;
            case R.id.delete:
                // Deletion asks for confirmation first; the menu item is disabled only after the
                // user confirms.
                FunctionsGlobal.HideSoftKeyboard(getActivity());
                deleteList(menuItem);
                break;
        }
        // Always forwards to super after handling, whatever the item was.
        return super.onOptionsItemSelected(menuItem);
    }

    private void init() {
        // item is only assigned when the host is MyListActivity; the fragment then edits the
        // host's own Item object, so its changes are visible to the host.
        if (getActivity() instanceof MyListActivity) {
            MyListActivity parent = (MyListActivity) getActivity();
            item = parent.getItem();
        }

        // Pagination
        currentPage = 1;
        getChildren = new ArrayList<>();

        prefManager = new PrefManager(getActivity());
        pDialog = new ProgressDialog(getActivity());
        // Non-cancelable, so the user cannot dismiss the dialog while images are still uploading.
        pDialog.setCancelable(false);

        // Setting Slider Product Image
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing clears the error that validateList set on the name field.
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing clears the error that validateList set on the description field.
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });

        viewHolder.originButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrigin();
            }
        });

        viewHolder.addListFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the create screen for a new child, passing this entry as the parent
                // together with its component; the result is handled under REQUEST_MY_LIST_CREATE.
                Intent intent = new Intent(getContext(), MyListCreateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, item.component_view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, item.component_name);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID, item.view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_NAME, item.title);
                startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_CREATE);
            }
        });

        if (getContext() != null) {
            // Spinner entries follow the declaration order of MyComponentListStyleEnum. The
            // selected position is the style number read by setListAdapter and sent in the style
            // parameter.
            int length = MainEnum.MyComponentListStyleEnum.values().length;
            String[] styleTitleList = new String[length];
            for (int i = 0; i < length; i++) {
                styleTitleList[i] = getString(MainEnum.MyComponentListStyleEnum.values()[i].getTitleId());
            }
            ArrayAdapter<String> styleAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_my_component_list_style, styleTitleList);
            styleAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_my_component_list_style);
            viewHolder.styleSpinner.setAdapter(styleAdapter);
        }

        viewHolder.styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the children view whenever the style changes, including the
                // programmatic setSelection done in loadList.
                if (item != null && getChildren != null) {
                    item.style = position;
                    setListAdapter();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the next page with the same query; the error listener steps currentPage
                // back if the request fails.
                currentPage++;
                getListChildren(query);
            }
        });

        viewHolder.originFlagCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Shows or hides the origin and working-hour fields whenever the switch changes,
                // including the setChecked call in loadListData.
                setOriginStatus();
            }
        });

        viewHolder.searchProduct.setQueryHint(getString(R.string.my_list_form_product_search_hint));
        // Not focusable, and focus is cleared, so opening the form does not focus the search box;
        // with iconified-by-default off the field stays expanded.
        viewHolder.searchProduct.setFocusable(false);
        viewHolder.searchProduct.setIconifiedByDefault(false);
        viewHolder.searchProduct.clearFocus();

        viewHolder.searchProduct.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted search restarts paging: clear first, then store the query, then
                // fetch page 1.
                clearData();
                MyListPlaceUpdateFragment.this.query = query;
                getListChildren(MyListPlaceUpdateFragment.this.query);
                // Returning false leaves the SearchView to do its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Fetches only when a non-empty query was active and the box has just become
                // empty, which restores the unfiltered page 1. For example, with query "shoe",
                // deleting every character triggers a fetch with ""; typing new text only fetches
                // on submit.
                if (MyListPlaceUpdateFragment.this.query != null && MyListPlaceUpdateFragment.this.query.length() > 0 && newText.length() == 0) {
                    currentPage = 1;
                    getChildren.clear();
                    MyListPlaceUpdateFragment.this.query = newText;
                    getListChildren(MyListPlaceUpdateFragment.this.query);
                }
                return false;
            }
        });

        // Applies the switch's current state once at start-up; loadListData later sets the switch
        // from item.
        setOriginStatus();

        // The origin and reload buttons and the FAB take their colours from CustomColor.
        CustomColor.changeTextColor(getContext(), viewHolder.originButton);
        // change button color
        CustomColor.changeBackgroundTintColor(getContext(), viewHolder.addListFab);
        // change text color
        CustomColor.changeTextColor(getContext(), viewHolder.reloadButton);
        // Dark plus icon when the layout uses dark icons
        if (prefManager.getLayoutColorIcon()) {
            // Swaps in the dark plus icon when the layout uses dark icons.
            viewHolder.addListFab.setImageResource(R.drawable.plus_black);
        }
    }

    private void setOriginStatus() {
        // Adjust layout based on the status
        final boolean originFlag = viewHolder.originFlagCheck.isChecked();

        // When unchecked, the origin and working-hour fields are GONE, so they take no space in
        // the form.
        if (originFlag) {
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

        // Enabled state follows the switch, and any old origin error is cleared on every change.
        viewHolder.originText.setEnabled(originFlag);
        viewHolder.originButton.setEnabled(originFlag);
        viewHolder.originLayout.setErrorEnabled(false);
        viewHolder.scheduleWorkingHourGroup.setEnabled(originFlag);
    }

    private void setWorkingHourFrame() {

        // The adapter is bound to the item.WorkingHours array, whose seven entries validateList
        // and updateListOnline read by day index 0..6.
        WorkingHourAdapter adapter = new WorkingHourAdapter(getActivity(), R.layout.frame_schedule_working_hour, item.WorkingHours);

        viewHolder.scheduleWorkingHourGroup.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies item.style, rebuilds the working hours and refreshes the origin text from
        // item, which is how an origin chosen in PlacePickerActivity reaches the screen after its
        // result.
        loadList();
    }

    private void loadListData() {
        viewHolder.nameText.setText(item.title);
        viewHolder.descriptionText.setText(item.content);
        // Replaces the image adapter made in init with one built after item's values are in place.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // setChecked fires the switch listener when the value changes, so setOriginStatus updates
        // the origin fields to match.
        viewHolder.originFlagCheck.setChecked(item.set_origin_flag);
        viewHolder.hideImageFlagCheck.setChecked(item.hide_image_flag);

        // Label views start hidden and are shown only when at least one default label exists.
        viewHolder.labelListLayout.setVisibility(View.GONE);
        viewHolder.labelList.setVisibility(View.GONE);

        if (item.use_label_flag == 1) {
            categories = new ArrayList<>();
            // label_default is comma-separated; each entry is trimmed and lowercased, then marked
            // selected if it appears in the split item.label. For example, label_default "Food,
            // Drink" with label "food" gives ("food", true) and ("drink", false).
            if (item.label_default != null && item.label_default.length() > 0) {
                List<String> selectedLabels = new ArrayList<>();
                if (item.label != null && item.label.length() > 0) {
                    selectedLabels = Arrays.asList(item.label.split(","));
                }
                for (String defaultLabel : item.label_default.split(",")) {
                    categories.add(new Category(defaultLabel.trim().toLowerCase(), selectedLabels.contains(defaultLabel.trim().toLowerCase())));
                }
            }
            // With no categories, the label views stay hidden.
            if (categories.size() > 0) {
                viewHolder.labelListLayout.setVisibility(View.VISIBLE);
                viewHolder.labelList.setVisibility(View.VISIBLE);
                CategoryLabelAdapter adapter = new CategoryLabelAdapter(getContext(), categories);
                viewHolder.labelList.setAdapter(adapter);
                // A row flexbox with start alignment lays the label chips out left to right and
                // wraps them onto new rows.
                FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
                layoutManager.setFlexDirection(FlexDirection.ROW);
                layoutManager.setJustifyContent(JustifyContent.FLEX_START);
                viewHolder.labelList.setLayoutManager(layoutManager);
            }
        }
    }

    private void loadList() {
        // item.style is a spinner position. Setting it fires onItemSelected, which calls
        // setListAdapter.
        viewHolder.styleSpinner.setSelection(item.style);
        setWorkingHourFrame();

        // Setting the adapter again makes the pager show the current images when the fragment
        // resumes.
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // The address shows only while the origin switch is on. On first load, loadListData has
        // already set the switch from item.set_origin_flag.
        if (viewHolder.originFlagCheck.isChecked()) {
            viewHolder.originText.setText(item.origin_address);
        } else {
            viewHolder.originText.setText(null);
        }
    }

    /**
     * Clears listFrame and inflates a fresh layout on each call: position 1 grid, 2 grid info, 3
     * grid space, 4 list detail, any other value a plain list. Every adapter shares the
     * getChildren list.
     */
    public void setListAdapter() {
        viewHolder.listFrame.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int style = viewHolder.styleSpinner.getSelectedItemPosition();

        if (style == 1) {
            // Grid Layout

            View v = inflater.inflate(R.layout.component_list_style_grid, null);
            viewHolder.listFrame.addView(v);

            ExpandableHeightGridView gridList = v.findViewById(R.id.list_grid);
            gridList.setExpanded(true);
            // setExpanded(true) lets the grid grow to its full height inside the scroll view
            // instead of scrolling on its own.
            gridList.setAdapter(new MyComponentListGridAdapter(getActivity(), R.layout.list_my_component_list_grid, getChildren));
            // on item select
            gridList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a grid cell opens that child in the update screen; a RESULT_OK reply
                    // reloads the list from page 1.
                    Intent i = new Intent(getActivity(), MyListUpdateActivity.class);

                    i.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, item.component_view_uid);
                    i.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, (getChildren.get(position)).view_uid);
                    startActivityForResult(i, ConstantRequests.REQUEST_MY_LIST_UPDATE);
                }
            });
        } else if (style == 2) {
            // Grid Info Layout

            View v = inflater.inflate(R.layout.component_list_style_grid_info, null);
            viewHolder.listFrame.addView(v);

            RecyclerView recyclerView = v.findViewById(R.id.list_grid_info);

            // The RecyclerView adapters receive the component id and this fragment instead of an
            // item click listener.
            MyComponentListGridInfoAdapter listAdapter = new MyComponentListGridInfoAdapter(getActivity(), getChildren, item.component_view_uid, this);

            // Three columns per row.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            recyclerView.setAdapter(listAdapter);
        } else if (style == 3) {
            // Grid Space Layout

            View v = inflater.inflate(R.layout.component_list_style_grid_space, null);
            viewHolder.listFrame.addView(v);

            RecyclerView recyclerView = v.findViewById(R.id.list_grid_space);

            MyComponentListGridSpaceAdapter listAdapter = new MyComponentListGridSpaceAdapter(getActivity(), getChildren, item.component_view_uid, this);

            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            recyclerView.setAdapter(listAdapter);
        } else if (style == 4) {
            // List Detail Layout

            View v = inflater.inflate(R.layout.component_list_style_list_detail, null);
            viewHolder.listFrame.addView(v);

            RecyclerView recyclerView = v.findViewById(R.id.list);

            MyComponentListListDetailAdapter listAdapter = new MyComponentListListDetailAdapter(getActivity(), getChildren, item.component_view_uid, this);

            // Vertical, not reversed.
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(listAdapter);
        } else {
            // List Layout

            View v = inflater.inflate(R.layout.component_list_style_list, null);
            viewHolder.listFrame.addView(v);

            RecyclerView recyclerView = v.findViewById(R.id.list);

            MyComponentListListAdapter listAdapter = new MyComponentListListAdapter(getActivity(), getChildren, item.component_view_uid, this);

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(listAdapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the scroll view's x and y offsets so they can be restored after recreation.
        outState.putIntArray(SCROLL_POSITION,
                new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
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
        Intent intent = new Intent(getContext(), PlacePickerActivity.class);
        // The picked place comes back under REQUEST_MY_LIST_PLACE_SELECT_ORIGIN and is stored on
        // item.
        startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN);
    }

    private void updateList(final MenuItem menuItem) {
        // Disabled to stop double submits; every failure branch below enables it again, and only
        // updateListOnline leaves it disabled until the server answers.
        menuItem.setEnabled(false);

        // validating empty my list name, description and product
        if (validateList()) {
            // call server to save list data
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    String title = viewHolder.nameText.getText().toString();
                    String content = viewHolder.descriptionText.getText().toString();

                    // Form values are written into item first because the request's getParams
                    // reads item when Volley builds the body.
                    item.title = title;
                    item.content = content;
                    item.hide_image_flag = viewHolder.hideImageFlagCheck.isChecked();
                    item.set_origin_flag = viewHolder.originFlagCheck.isChecked();
                    // An origin switch without a chosen address blocks the request with a toast.
                    if (item.set_origin_flag && item.origin_address == null) {
                        Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
                        menuItem.setEnabled(true);
                    } else {
                        updateListOnline(menuItem);
                    }
                } else {
                    // user is not logged in please login
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        } else {
            menuItem.setEnabled(true);
        }
    }

    /**
     * Posts the edited entry. If the response has a list object, the images are uploaded under its
     * uid and title; without one, the activity finishes straight away with RESULT_OK.
     */
    private void updateListOnline(final MenuItem menuItem) {
        // server link
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_PARTNER_UPDATE_PLACE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PLACE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // My List successfully updated
                        // check if list is returned or not
                        if (!jObj.isNull(TAG_LIST)) {
                            // Getting list object
                            JSONObject list = jObj.getJSONObject(TAG_LIST);
                            // Getting view_uid
                            String uid = list.getString(TAG_VIEW_UID);
                            String title = list.getString(TAG_TITLE);

                            // uploadFlag marks each of the five slots that still has an upload
                            // pending. For example, images in slots 0 and 2 give [true, false,
                            // true, false, false] and start two requests; the activity finishes
                            // when the second one answers.
                            item.uploadFlag = new boolean[5];
                            for (int i = 0; i < 5; i++) {
                                if (item.imagesUri[i] != null) {
                                    item.uploadFlag[i] = true;
                                    saveListImageOnline(menuItem, uid, title, i);
                                } else {
                                    item.uploadFlag[i] = false;
                                }
                            }

                            // If no slot had an image, the dialog was never shown, so
                            // checkCloseDialog takes its else branch and finishes at once.
                            // Otherwise the pending flags keep the dialog open.
                            checkCloseDialog();
                        } else {
                            // A success without a list object skips the image uploads.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // Error occurred. Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PLACE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        // The server's message is shown to the user and the check action is
                        // enabled again.
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PLACE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {

            /**
             * Passing request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The POST endpoints take the user token as a form parameter; the GET children
                // request sends a bearer header instead.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);
                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));
                params.put(TAG_WORKING_HOUR, item.working_hour ? "1" : "0");
                params.put(TAG_BY_APPOINTMENT, item.by_appoinment ? "1" : "0");
                params.put(TAG_HIDE_IMAGE_FLAG, item.hide_image_flag ? "1" : "0");
                params.put(TAG_SET_ORIGIN_FLAG, item.set_origin_flag ? "1" : "0");

                // Origin and all seven days of hours, 3 plus 35 parameters, are sent only when the
                // origin switch was on.
                if (item.set_origin_flag) {
                    params.put(TAG_ORIGIN_ADDRESS, item.origin_address);
                    params.put(TAG_ORIGIN_LAT, String.valueOf(item.origin_lat));
                    params.put(TAG_ORIGIN_LNG, String.valueOf(item.origin_lng));
                    for (int i = 0; i < 7; i++) {
                        params.put(TAG_DAYS[i], item.WorkingHours[i].dayCheck ? "1" : "0");
                        params.put(TAG_START_HOURS[i], String.valueOf(item.WorkingHours[i].startTimeHour));
                        params.put(TAG_START_MINUTES[i], String.valueOf(item.WorkingHours[i].startTimeMinute));
                        params.put(TAG_END_HOURS[i], String.valueOf(item.WorkingHours[i].endTimeHour));
                        params.put(TAG_END_MINUTES[i], String.valueOf(item.WorkingHours[i].endTimeMinute));
                    }
                }

                // Style is read from the spinner's current position, not from item.style.
                params.put(TAG_STYLE, String.valueOf(viewHolder.styleSpinner.getSelectedItemPosition()));

                if (item.change_menu) {
                    params.put(TAG_CHANGE_COMPONENT_VIEW_UID, "1");
                }
                if (item.change_parent) {
                    params.put(TAG_CHANGE_PARENT_VIEW_UID, "1");
                    if (item.parent_view_uid != null) {
                        params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                    }
                }

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                // Joins the selected label names with commas. With food and drink selected the
                // loop builds ",food,drink" and substring(1) gives "food,drink"; with none
                // selected an empty label is sent. The flag test runs first, so categories is only
                // read when labels are enabled.
                if (item.use_label_flag == 1 && categories.size() > 0) {
                    String label = "";
                    for (Category category : categories) {
                        if (category.selected) {
                            label += "," + category.name;
                        }
                    }
                    label = label.length() > 0 ? label.substring(1) : label;
                    params.put(TAG_LABEL, label);
                }

                return params;
            }

        };
        // The tag groups this request in the app's shared Volley queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PLACE);

    }

    private void deleteList(final MenuItem menuItem) {
        // Connectivity and login are checked before asking, so an offline or logged-out user sees
        // a toast and no dialog.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_delete_confirmation_title))
                        .setMessage(getString(R.string.my_list_delete_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Run your task here
                                deleteListOnline(menuItem);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();

                // The show listener comes from FunctionsGlobal and is applied when the dialog
                // appears.
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialog));

                dialog.show();
            } else {
                // user is not logged in please login
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteListOnline(final MenuItem menuItem) {
        // Disabled once the user confirms; the error paths enable it again.
        menuItem.setEnabled(false);

        // server link
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_PARTNER_DELETE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // -2 differs from both RESULT_OK (-1) and RESULT_CANCELED (0), so the
                        // caller can tell a deletion apart from an update.
                        getActivity().setResult(-2);
                        getActivity().finish();
                    } else {
                        // Error occurred. Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {

            /**
             * Passing request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Deletion needs only the token, language, component and entry ids and the app
                // uid.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_LIST);

    }

    /**
     * Uploads the image in one slot. Every outcome, whether success, server error, bad JSON or
     * network failure, clears that slot's flag and calls checkCloseDialog, so the activity still
     * finishes after failed uploads, which are only logged.
     */
    private void saveListImageOnline(final MenuItem menuItem, final String uid, final String title, final int position) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        // showDialog leaves an open dialog as it is, so starting several uploads shows a single
        // dialog.
        showDialog();

        // server link
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_PARTNER_UPLOAD_IMAGE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    // A server error is logged and the menu item enabled again; the flag is still
                    // cleared below.
                    if (error) {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        menuItem.setEnabled(true);
                    }

                    item.uploadFlag[position] = false;
                    checkCloseDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                    item.uploadFlag[position] = false;
                    checkCloseDialog();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

                menuItem.setEnabled(true);
                item.uploadFlag[position] = false;
                checkCloseDialog();
            }
        }) {

            /**
             * Passing request parameters
             */
            @Override
            protected Map<String, String> getParams() {

                // The extension is taken from the path of the stored URI. For example, a path
                // ending ".png" gives "png", which is passed to getStringImage and sent as
                // image_type.
                Uri contentURI = Uri.fromFile(new File(item.imagesUri[position].getPath()));
                String imageExtension = MimeTypeMap.getFileExtensionFromUrl(contentURI.toString());

                String image = "";
                Bitmap bitmap = null;
                try {
                    // Before Android P (API 28) the bitmap is decoded with MediaStore.getBitmap;
                    // later versions use ImageDecoder.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), item.imagesUri[position]);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }

                    int maxWidth = getResources().getInteger(R.integer.my_list_image_max_width);
                    int maxHeight = getResources().getInteger(R.integer.my_list_image_max_height);

                    // Scales the image within the max width and height set in integer resources
                    // before encoding.
                    bitmap = FunctionsGlobal.resizeBitmap(bitmap, maxWidth, maxHeight);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Encodes the bitmap to a string by way of FunctionsGlobal, using the extension
                // found above.
                image = FunctionsGlobal.getStringImage(bitmap, imageExtension);
                String imageType = imageExtension;

                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, title);
                params.put(TAG_VIEW_UID, uid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, imageType);
                // The slot index, 0 to 4, tells the server which image position this is.
                params.put(TAG_POSITION, String.valueOf(position));

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);

    }

    /**
     * Returns true when the form is valid; the variable named error holds that validity. Name,
     * description and the origin address are always checked, so all their errors appear together.
     * Working hours are checked only if name and description passed, and they stop at the first
     * bad value.
     */
    private Boolean validateList() {
        String error_empty = getString(R.string.form_error_empty);
        String error_min_length = getString(R.string.form_error_min_length);
        Boolean error = true;
        int min_lenght;

        String name = getString(R.string.my_list_form_product_name);

        min_lenght = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // With a minimum of, say, 5, an empty name gets the empty message and "abc" gets the
        // minimum-length message formatted with the field label and 5.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(error_empty, name));
            // Returning

            error = false;
        } else if (viewHolder.nameText.length() < min_lenght) {
            viewHolder.nameLayout.setError(String.format(error_min_length, name, min_lenght));
            // Returning

            error = false;
        }

        String description = getString(R.string.my_list_form_product_description);

        min_lenght = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        // Same two-step check for the description with its own minimum length.
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(error_empty, description));
            // Returning

            error = false;
        } else if (viewHolder.descriptionText.length() < min_lenght) {
            viewHolder.descriptionLayout.setError(String.format(error_min_length, description, min_lenght));
            // Returning

            error = false;
        }

        // Working hours and origin are validated only while the origin switch is on.
        if (viewHolder.originFlagCheck.isChecked()) {
            String schedule_start_time = getString(R.string.my_list_form_schedule_working_hour_start_time);
            String schedule_end_time = getString(R.string.my_list_form_schedule_working_hour_end_time);

            if (error) {
                for (int i = 0; i < 7; i++) {
                    if (item.WorkingHours[i].dayCheck && error) {
                        // -1 marks an unset time. Hours above 24 or minutes above 60 are rejected,
                        // and only days whose dayCheck is on are tested. For example, day index 1
                        // checked with startTimeHour -1 shows the start-time label with
                        // working_hour_days[1], then sets error false so no further time toasts
                        // appear.
                        if (item.WorkingHours[i].startTimeHour == -1 || item.WorkingHours[i].startTimeHour > 24) {
                            String startTimeError = String.format(getString(R.string.my_list_place_time_error), schedule_start_time, getResources().getStringArray(R.array.working_hour_days)[i]);
                            Toast.makeText(getActivity(), startTimeError, Toast.LENGTH_SHORT).show();

                            error = false;
                        }
                    }
                    if (item.WorkingHours[i].dayCheck && error) {
                        if (item.WorkingHours[i].startTimeMinute == -1 || item.WorkingHours[i].startTimeMinute > 60) {
                            String startTimeError = String.format(getString(R.string.my_list_place_time_error), schedule_start_time, getResources().getStringArray(R.array.working_hour_days)[i]);
                            Toast.makeText(getActivity(), startTimeError, Toast.LENGTH_SHORT).show();

                            error = false;
                        }
                    }

                    if (item.WorkingHours[i].dayCheck && error) {
                        if (item.WorkingHours[i].endTimeHour == -1 || item.WorkingHours[i].endTimeHour > 24) {
                            String endTimeError = String.format(getString(R.string.my_list_place_time_error), schedule_end_time, getResources().getStringArray(R.array.working_hour_days)[i]);
                            Toast.makeText(getActivity(), endTimeError, Toast.LENGTH_SHORT).show();

                            error = false;
                        }
                    }
                    if (item.WorkingHours[i].dayCheck && error) {
                        if (item.WorkingHours[i].endTimeMinute == -1 || item.WorkingHours[i].endTimeMinute > 60) {
                            String endTimeError = String.format(getString(R.string.my_list_place_time_error), schedule_end_time, getResources().getStringArray(R.array.working_hour_days)[i]);
                            Toast.makeText(getActivity(), endTimeError, Toast.LENGTH_SHORT).show();

                            error = false;
                        }
                    }
                }
            }
            // Runs even after earlier failures, so a missing address can add a toast of its own.
            if (item.origin_address == null) {
                Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();

                error = false;
            }
        }

        return error;
    }

    private void viewListChildren() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewListChildrenOnline();
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void getListChildren(final String search) {
        if (FunctionsGlobal.isOnline(getActivity())) {
            // prefManager is created again from the current context before the login check.
            prefManager = new PrefManager(getContext());
            if (prefManager.isLoggedIn()) {
                getListChildrenOnline(search);
            } else {
                // user is not logged in please login
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void getListChildrenOnline(final String search) {
        // Shows the loading view and hides the reload button until a callback calls
        // setReloadButton.
        setLoadingLayout();

        // The search text is encoded so it cannot add or break query parameters
        final String url = String.format("%s?%s=%s&%s=%s", ConstantsUrl.URL_GET_CHILDREN + item.view_uid, TAG_PAGE, currentPage, TAG_SEARCH, Uri.encode(search));

        strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_LIST_GET_CHILDREN, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            // This endpoint reports success under the success key, while the POST
                            // endpoints report error.
                            boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                            // The data object holds the page's items in a nested data array along
                            // with the pagination fields.
                            if (success && !jObj.isNull(ConstantsTag.TAG_DATA)) {
                                // Getting my list children object
                                JSONObject myListChildren = jObj.getJSONObject(ConstantsTag.TAG_DATA);

                                Item.fromJsonGetChildren(myListChildren.getJSONArray(ConstantsTag.TAG_DATA),
                                        getChildren);

                                // The server's page numbers replace the local ones, so later
                                // reloads continue from what the server reports.
                                currentPage = myListChildren.getInt(TAG_CURRENT_PAGE);
                                lastPage = myListChildren.getInt(TAG_LAST_PAGE);
                                perPage = myListChildren.getInt(TAG_PER_PAGE);

                                // The whole list view is rebuilt after each page so that every
                                // item in getChildren is shown.
                                setListAdapter();
                            }

                            setReloadButton();
                        } catch (JSONException e) {
                            // On bad JSON the loaded list stays as it was and the loading view is
                            // hidden.
                            e.printStackTrace();

                            setReloadButton();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                FunctionsGlobal.getVolleyError(getContext(), error, TAG_LIST_GET_CHILDREN);

                // After the pagination test, the page steps back to the last loaded one and the
                // reload button is forced visible so the user can retry the failed page.
                setReloadButton();

                currentPage--;
                viewHolder.reloadButton.setVisibility(View.VISIBLE);
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                // Authorises with the stored bearer token, and Accept-Language carries the saved
                // language.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LIST_GET_CHILDREN);
    }

    private void viewListChildrenOnline() {
        setLoadingLayout();

        // server link
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_PARTNER_VIEW_CHILDREN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_CHILDREN, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        if (!jObj.isNull(TAG_LIST_CHILDREN)) {
                            item.listChildren = Item.fromJsonMyComponentList(jObj.getJSONArray(TAG_LIST_CHILDREN), item.listChildren);

                            if (item != null) {
                                ArrayList<Item> listChildren = item.listChildren;
                            }
                        }
                        if (!jObj.isNull(TAG_COMPONENT_LIST_CURRENT_PAGE)) {
                            item.currentPage = jObj.getInt(TAG_COMPONENT_LIST_CURRENT_PAGE);
                        }
                    } else {
                        // Error occurred. Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_CHILDREN, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setReloadButton();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_CHILDREN, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                setReloadButton();
            }
        }) {

            /**
             * Passing request parameters
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);
                if (item != null) {
                    params.put(TAG_COMPONENT_LIST_CURRENT_PAGE, String.valueOf(item.currentPage));
                }

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST_CHILDREN);

    }

    private void setLoadingLayout() {
        // Hidden with INVISIBLE rather than GONE, so the button keeps its space while loading
        // runs.
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    private void setReloadButton() {
        // Visible only when more pages exist and at least one full page has loaded. With
        // currentPage 1, lastPage 3, perPage 10 and 10 children it shows; on page 3, or with 7
        // children, it is hidden. The loading view is always hidden.
        if (currentPage < lastPage && getChildren.size() > 0 && getChildren.size() >= perPage) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.GONE);
        }
        viewHolder.loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Resets paging and empties the shared children list without rebuilding the view; callers
     * follow it with getListChildren.
     */
    public void clearData() {
        currentPage = 1;
        getChildren.clear();
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering the held request's callbacks after the fragment
        // has stopped.
        if (strReq != null && !pDialog.isShowing()) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * While the progress dialog is showing it returns early as long as any of the five upload
     * flags is still set, and finishes with RESULT_OK once all are clear. When no dialog is
     * showing it dismisses and finishes at once.
     */
    private void checkCloseDialog() {
        if (pDialog.isShowing()) {
            for (int i = 0; i < 5; i++) {
                if (item.uploadFlag[i]) {
                    return;
                }
            }

            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showDialog() {
        // Guarded so that several image uploads started together do not show the dialog again.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes the next view creation reload the form from item.
        isFirst = true;
    }

    /**
     * Called by the image adapter before it starts a crop, so onActivityResult knows which slot to
     * fill.
     */
    @Override
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Looks up every view of fragment_my_list_place once, so the rest of the fragment uses fields
     * instead of repeated findViewById calls.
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
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;
        public final CustomFontSwitch originFlagCheck;
        public final CustomFontSwitch hideImageFlagCheck;

        public final RecyclerView labelList;
        public final LinearLayout labelListLayout;

        public final SearchView searchProduct;

        /**
         * All lookups start from the inflated root passed in by onCreateView.
         */
        public ViewHolder(View root) {
            scrollView = root.findViewById(R.id.scroll_view);
            imagePager = root.findViewById(R.id.image_pager);
            imageErrorText = root.findViewById(R.id.image_error);
            nameText = root.findViewById(R.id.list_name);
            nameLayout = root.findViewById(R.id.list_name_layout);
            descriptionText = root.findViewById(R.id.list_description);
            descriptionLayout = root.findViewById(R.id.list_description_layout);
            scheduleWorkingHourLabel = root.findViewById(R.id.list_place_schedule_working_hour_label);
            scheduleWorkingHourGroup = root.findViewById(R.id.list_place_schedule_working_hour_group);
            originButton = root.findViewById(R.id.list_origin_button);
            originText = root.findViewById(R.id.list_origin);
            originLayout = root.findViewById(R.id.list_origin_layout);

            addListFab = root.findViewById(R.id.list_fab);

            listFrame = root.findViewById(R.id.frame_list);
            styleSpinner = root.findViewById(R.id.component_style_spinner);
            reloadButton = root.findViewById(R.id.my_component_list_form_reload_button);
            loadingLayout = root.findViewById(R.id.my_component_list_form_reload_loading);

            originFlagCheck = root.findViewById(R.id.list_origin_flag);
            hideImageFlagCheck = root.findViewById(R.id.list_hide_image_flag);

            labelList = root.findViewById(R.id.label_list);
            labelListLayout = root.findViewById(R.id.label_list_layout);

            searchProduct = root.findViewById(R.id.search_product);
        }
    }
}
