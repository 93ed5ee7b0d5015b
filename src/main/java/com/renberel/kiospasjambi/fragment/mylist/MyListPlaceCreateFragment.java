/*
 * Runs a form for creating a place entry with a name, a description, up to five cropped images, an
 * optional origin location with weekly working hours, a display style and optional labels. The
 * first time the view is built it posts a partner-info request, and the answer decides whether
 * selectable label chips are offered. Tapping the check menu item validates the form and posts the
 * create request. On success, each chosen image is uploaded in its own request, and
 * item.uploadFlag tracks which uploads are still open until checkCloseDialog finishes the activity
 * with RESULT_OK. The Item is shared with the hosting MyListActivity and the image adapter, and
 * setImageIndex records which of the five image slots the next crop result fills.
 */
package com.renberel.kiospasjambi.fragment.mylist;

import static android.app.Activity.RESULT_OK;

import android.app.ProgressDialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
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
import com.renberel.kiospasjambi.adapter.app.CategoryLabelAdapter;
import com.renberel.kiospasjambi.adapter.mylist.MyListImageAdapter;
import com.renberel.kiospasjambi.adapter.mylist.WorkingHourAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.MainEnum;
import com.renberel.kiospasjambi.model.Category;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.WorkingHour;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MyListFragment and overrides its setImageIndex hook, so whatever triggers a crop can say
 * which image slot the result belongs to.
 */
public class MyListPlaceCreateFragment extends MyListFragment {

    private static final String TAG = MyListPlaceCreateFragment.class.getSimpleName();
    /**
     * The three names ending in MY_LIST_* label log lines and tag requests in the shared Volley
     * queue; the remaining constants are POST parameter names or keys read from the server's JSON
     * responses.
     */
    private static final String TAG_CREATE_MY_LIST_PLACE = "create_my_list_place";
    private static final String TAG_VIEW_MY_LIST_INFO = "view_my_list_info";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_WORKING_HOUR = "working_hour";
    private static final String TAG_BY_APPOINTMENT = "by_appointment";
    private static final String TAG_HIDE_IMAGE_FLAG = "hide_image_flag";
    private static final String TAG_SET_ORIGIN_FLAG = "set_origin_flag";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_STYLE = "style";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_POSITION = "position";
    private static final String TAG_LIST = "list";
    private static final String TAG_USE_LABEL_FLAG = "use_label_flag";
    private static final String TAG_LABEL_DEFAULT = "label_default";
    private static final String TAG_LABEL = "label";

    /**
     * Each of these five arrays is indexed 0 to 6 in parallel with item.WorkingHours, so index i
     * always builds the keys for the same day; for example, i = 2 gives day_3, day3_start_hour,
     * day3_start_minute and so on.
     */
    private static final String[] TAG_DAYS = {
            "day_1", "day_2", "day_3", "day_4", "day_5", "day_6", "day_7"
    };
    private static final String[] TAG_START_HOURS = {
            "day1_start_hour", "day2_start_hour", "day3_start_hour", "day4_start_hour",
            "day5_start_hour", "day6_start_hour", "day7_start_hour"
    };
    private static final String[] TAG_START_MINUTES = {
            "day1_start_minute", "day2_start_minute", "day3_start_minute", "day4_start_minute",
            "day5_start_minute", "day6_start_minute", "day7_start_minute"
    };
    private static final String[] TAG_END_HOURS = {
            "day1_end_hour", "day2_end_hour", "day3_end_hour", "day4_end_hour",
            "day5_end_hour", "day6_end_hour", "day7_end_hour"
    };
    private static final String[] TAG_END_MINUTES = {
            "day1_end_minute", "day2_end_minute", "day3_end_minute", "day4_end_minute",
            "day5_end_minute", "day6_end_minute", "day7_end_minute"
    };

    /**
     * Created in onCreateView before init() runs, because init(), loadList() and every request
     * callback read the views through it.
     */
    private ViewHolder viewHolder;

    private PrefManager prefManager;

    /**
     * Taken from MyListActivity in init(); this fragment, the image adapter and the working-hour
     * adapter all read and write the same object.
     */
    private Item item;
    /**
     * Each new request overwrites this field, so onStop cancels only the request assigned most
     * recently.
     */
    private StringRequest strReq;
    /**
     * Shown while images upload; checkCloseDialog dismisses it once no upload flag is left set.
     */
    private ProgressDialog pDialog;

    /**
     * Guards the one-time work in onCreateView; it is reset in onCreate and onDestroy, so a new
     * fragment instance does that work again but a view rebuilt on a surviving instance does not.
     */
    private boolean isFirst = true;

    private MyListImageAdapter myListImageAdapter;
    /**
     * Slot 0 to 4 in item.imagesUri that the next CropImage result is written into.
     */
    private int imageIndex;
    /**
     * Built only when the server reports use_label_flag == 1, and read in saveListOnline only
     * under the same flag, so it is never dereferenced while it could still be null.
     */
    private ArrayList<Category> categories;
    private int use_label_flag = 0;

    /**
     * Bundle key for an int array of {scrollX, scrollY}, written in onSaveInstanceState and read
     * in onViewStateRestored.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Registering for the options menu here makes the check item appear, and that item is the only
     * way to submit the form.
     */
    public MyListPlaceCreateFragment() {
        // Required empty public constructor
        setHasOptionsMenu(true);
    }

    public static MyListPlaceCreateFragment newInstance() {
        return new MyListPlaceCreateFragment();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    /**
     * The ViewHolder must exist before init(), because init() wires listeners and adapters onto
     * those views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_place, container, false);

        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        init();

        // Only the first view creation loads the partner info and resets the working hours, so a
        // rebuilt view keeps the hours already entered in item.
        if (isFirst) {
            isFirst = false;

            loadList();
            viewList();

            for (int i=0; i<7; i++)
            {
                // Gives each of the seven days its own WorkingHour object, because validateList
                // and the create request read item.WorkingHours[0..6] field by field.
                item.WorkingHours[i] = new WorkingHour();
            }
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Picks the dark or light check icon to match the layout colour preference; both menus are
        // expected to contain R.id.check, which onOptionsItemSelected looks for.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        }
        else {
            inflater.inflate(R.menu.check, menu);
        }
    }

    /**
     * Handles two result types: a cropped image for the current slot, and a picked origin place.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if(resultCode == RESULT_OK){
                Uri resultUri = result.getUriContent();

                // Stores the crop result in the slot chosen through setImageIndex, then sets the
                // adapter again so the pager rebuilds its pages and shows the new image.
                item.imagesUri[imageIndex] = resultUri;
                viewHolder.imagePager.setAdapter(myListImageAdapter);

                // Only slot 0 is mandatory in validateList, so only filling it clears the image
                // error message.
                if (imageIndex == 0) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Crop failures are only logged; the slot keeps its previous URI.
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        }
        else if (requestCode == ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN) {
            // A missing coordinate defaults to 0, and a missing name leaves origin_address null,
            // which later triggers the origin error in validateList and saveList. The text field
            // is not set here; onResume runs after this result and loadList copies origin_address
            // into it.
            if (resultCode == RESULT_OK) {
                item.origin_lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0);
                item.origin_lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0);
                item.origin_address = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
            }
        }
    }

    /**
     * The parameter named item is the MenuItem, not the Item field; it is passed on so saveList
     * can disable it while a submit is in flight.
     */
    @Override public boolean onOptionsItemSelected (MenuItem item) {

        if (item.getItemId() == R.id.check) {

            FunctionsGlobal.HideSoftKeyboard(getActivity());

            saveList(item);
        }

        return super.onOptionsItemSelected(item);
    }

    // private method //
    private void init() {

        // get item for this list //
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        // get global variables, shared preferences and general session manager
        prefManager = new PrefManager(getActivity());

        // progress dialog
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // strReq is still null when this runs the first time, so the adapter receives that value,
        // not any later request.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // Any edit clears the error that validateList set on the field, so an old message does not
        // stay after the user fixes the text.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        setWorkingHourFrame();

        viewHolder.originButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                openOrigin();
            }
        });

        // Child entries cannot be added while the place itself has not been created yet, so this
        // button only shows an explanatory message.
        viewHolder.addListFab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(getContext(), R.string.my_list_form_place_add_on_create, Toast.LENGTH_SHORT).show();
            }
        });

        if (getContext() != null) {
            // Builds one spinner row per MyComponentListStyleEnum value, in declaration order. The
            // selected position is sent as the style parameter, so choosing the third row sends
            // "2", and reordering the enum changes the numbers the server receives.
            int enum_length = MainEnum.MyComponentListStyleEnum.values().length;

            String[] spinnerArray = new String[enum_length];

            for (int i=0; i<enum_length; i++) {
                spinnerArray[i] = getString(MainEnum.MyComponentListStyleEnum.values()[i].getTitleId());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String> (getContext(), R.layout.spinner_item_my_component_list_style, spinnerArray);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_my_component_list_style);
            viewHolder.styleSpinner.setAdapter(adapter);
            viewHolder.styleSpinner.setSelection(0);
        }

        // The switch is turned on before its listener is attached, so the listener does not fire;
        // that is why setOriginStatus is called explicitly afterwards.
        viewHolder.originFlagCheck.setChecked(true);

        viewHolder.originFlagCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setOriginStatus();
            }
        });

        setOriginStatus();

        CustomColor.changeTextColor(getContext(), viewHolder.originButton);

        CustomColor.changeBackgroundTintColor(getContext(), viewHolder.addListFab);

        if (prefManager.getLayoutColorIcon()) {
            viewHolder.addListFab.setImageResource(R.drawable.plus_black);
        }
    }

    /**
     * The origin switch controls both the origin picker and the working-hour list. GONE removes
     * them from the layout entirely, and any earlier origin error is cleared whenever the switch
     * is toggled.
     */
    private void setOriginStatus() {
        boolean originFlag = viewHolder.originFlagCheck.isChecked();

        if (originFlag) {
            viewHolder.originText.setVisibility(View.VISIBLE);
            viewHolder.originButton.setVisibility(View.VISIBLE);
            viewHolder.originLayout.setVisibility(View.VISIBLE);

            viewHolder.scheduleWorkingHourGroup.setVisibility(View.VISIBLE);
            viewHolder.scheduleWorkingHourLabel.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.originText.setVisibility(View.GONE);
            viewHolder.originButton.setVisibility(View.GONE);
            viewHolder.originLayout.setVisibility(View.GONE);

            viewHolder.scheduleWorkingHourGroup.setVisibility(View.GONE);
            viewHolder.scheduleWorkingHourLabel.setVisibility(View.GONE);
        }

        viewHolder.originText.setEnabled(originFlag);
        viewHolder.originButton.setEnabled(originFlag);
        viewHolder.originLayout.setErrorEnabled(false);
        viewHolder.scheduleWorkingHourGroup.setEnabled(originFlag);
    }

    /**
     * The list edits item.WorkingHours through its adapter, and validateList and saveListOnline
     * read that same array later.
     */
    private void setWorkingHourFrame() {
        WorkingHourAdapter workingHourAdapter = new WorkingHourAdapter(getActivity(), R.layout.frame_schedule_working_hour, item.WorkingHours);
        viewHolder.scheduleWorkingHourGroup.setAdapter(workingHourAdapter);
    }

    /**
     * Runs after each return from the place picker, so the origin text shows the address that
     * onActivityResult just stored.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadList();
    }

    /**
     * Setting the adapter again refreshes the image pages from item.imagesUri, for example after
     * returning from the cropper.
     */
    private void loadList() {
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        viewHolder.originText.setText(item.origin_address);
    }

    /**
     * When offline, only a message is shown and the label section is not updated, so labels are
     * not offered for this entry.
     */
    private void viewList() {

        if (FunctionsGlobal.isOnline(getActivity())) {
            viewListOnline();
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server for partner settings for item.component_view_uid and, if label mode is on,
     * builds the selectable label chips.
     */
    private void viewListOnline() {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_PARTNER_INFO, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        if (!jObj.isNull(TAG_LIST)) {

                            JSONObject jItem = jObj.getJSONObject(TAG_LIST);

                            // getInt and getString throw JSONException when these keys are
                            // missing; the catch below swallows it and leaves the label section as
                            // it was.
                            use_label_flag = jItem.getInt(TAG_USE_LABEL_FLAG);
                            String label_default = jItem.getString(TAG_LABEL_DEFAULT);

                            // Hidden first, so the section shows only when the label string
                            // produces at least one chip.
                            viewHolder.labelListLayout.setVisibility(View.GONE);
                            viewHolder.labelList.setVisibility(View.GONE);

                            if (use_label_flag == 1) {
                                categories = new ArrayList<Category>();

                                // The default labels are comma-separated, trimmed and lower-cased,
                                // and all start unselected; for example "Food, Drink ,SNACK"
                                // becomes food, drink and snack. An empty string produces no
                                // chips, so the section stays hidden.
                                if (label_default.length() > 0) {
                                    String[] labels = label_default.split(",");
                                    for (String label : labels) {
                                        categories.add(new Category(label.trim().toLowerCase(), false));
                                    }
                                }

                                if (categories.size() > 0) {
                                    viewHolder.labelListLayout.setVisibility(View.VISIBLE);
                                    viewHolder.labelList.setVisibility(View.VISIBLE);

                                    CategoryLabelAdapter categoryLabelAdapter = new CategoryLabelAdapter(getContext(), categories);
                                    viewHolder.labelList.setAdapter(categoryLabelAdapter);

                                    // The flexbox manager lays the chips out left to right and
                                    // wraps them onto new rows as needed.
                                    FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
                                    layoutManager.setFlexDirection(FlexDirection.ROW);
                                    layoutManager.setJustifyContent(JustifyContent.FLEX_START);
                                    viewHolder.labelList.setLayoutManager(layoutManager);
                                }
                            }
                        }
                    }
                    else {
                        // Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged; the form stays usable without labels.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            // Volley calls this when the request is sent, so it reads the token, language and
            // component uid at that moment.
            @Override
            protected Map<String, String> getParams() {
                // Posting params to post url
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST_INFO);
    }

    /**
     * Only the scroll offsets are saved here; the form values live in the shared Item.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray(SCROLL_POSITION,
                new int[]{ viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    /**
     * The scroll is posted so it runs after the restored view has been laid out and its content
     * has a height to scroll through.
     */
    @Override
    public void onViewStateRestored (final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        final int[] position;
        if(savedInstanceState != null) {
            position = savedInstanceState.getIntArray(SCROLL_POSITION);
            if(position != null) {
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
            }
        }
    }

    /**
     * The result comes back to onActivityResult under REQUEST_MY_LIST_PLACE_SELECT_ORIGIN.
     */
    private void openOrigin() {
        startActivityForResult(new Intent(getContext(), PlacePickerActivity.class), ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN);
    }

    /**
     * The check item is disabled first so it cannot be tapped twice; every path that does not
     * start a request turns it back on. Checks run in order: form validity, connectivity, login,
     * then origin.
     */
    private void saveList(MenuItem menuItem) {

        menuItem.setEnabled(false);

        // Check for empty data in the form
        if (validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {

                // Check if user is already logged in or not
                if (prefManager.isLoggedIn()) {

                    String nameText = viewHolder.nameText.getText().toString();
                    String descriptionText = viewHolder.descriptionText.getText().toString();

                    // Copies the form into the shared Item, because the request's getParams reads
                    // from item rather than from the views.
                    item.title = nameText;
                    item.content = descriptionText;
                    item.hide_image_flag = viewHolder.hideImageFlagCheck.isChecked();
                    item.set_origin_flag = viewHolder.originFlagCheck.isChecked();

                    // Even after validation, saving is blocked while the origin switch is on but
                    // no place has been picked.
                    if (item.set_origin_flag && item.origin_address == null) {
                        Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();

                        menuItem.setEnabled(true);
                    }
                    else {
                        saveListOnline(menuItem);
                    }
                }
                else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

                    menuItem.setEnabled(true);
                }
            }
            else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

                menuItem.setEnabled(true);
            }
        }
        else {
            menuItem.setEnabled(true);
        }
    }

    /**
     * Creates the entry on the server. A reply that carries a list object starts the image
     * uploads; a reply without one finishes the activity right away with RESULT_OK.
     */
    private void saveListOnline(final MenuItem menuItem) {
        // Tag used to cancel the request
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_PARTNER_CREATE_PLACE, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PLACE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        if (!jObj.isNull(TAG_LIST)) {

                            JSONObject jItem = jObj.getJSONObject(TAG_LIST);

                            String view_uid = jItem.getString(TAG_VIEW_UID);
                            String listName = jItem.getString(TAG_TITLE);

                            // One flag per image slot, set to true just before that slot's upload
                            // starts and cleared when its response or error arrives.
                            item.uploadFlag = new boolean[5];

                            // save image list
                            for (int i = 0; i < 5; i++) {
                                if (item.imagesUri[i] != null) {
                                    item.uploadFlag[i] = true;
                                    saveListImageOnline(menuItem, view_uid, listName, i);
                                } else {
                                    item.uploadFlag[i] = false;
                                }
                            }

                            // If no image was uploaded, the dialog is not showing and
                            // checkCloseDialog finishes at once; otherwise it returns until the
                            // last upload clears its flag.
                            checkCloseDialog();
                        } else {
                            // A successful reply with no list object is treated as done, with
                            // nothing to upload.
                            getActivity().setResult(RESULT_OK);
                            getActivity().finish();
                        }
                    }
                    else {
                        // Error occurred in list. Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PLACE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        // On a server error or unreadable JSON, the item is re-enabled so the user
                        // can submit again.
                        menuItem.setEnabled(true);
                    }
                }
                catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();

                    menuItem.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PLACE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {

            // Booleans are sent as "1" or "0", and price is sent through String.valueOf; for
            // example, purchasable true with price 1500.0 sends purchasable=1 and price=1500.0.
            @Override
            protected Map<String, String> getParams() {
                // Posting params to post url
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);

                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));
                params.put(TAG_WORKING_HOUR, item.working_hour ? "1" : "0");
                params.put(TAG_BY_APPOINTMENT, item.by_appoinment ? "1" : "0");
                params.put(TAG_HIDE_IMAGE_FLAG, item.hide_image_flag ? "1" : "0");
                params.put(TAG_SET_ORIGIN_FLAG, item.set_origin_flag ? "1" : "0");

                // The origin fields and the 35 per-day time fields are sent only while the origin
                // switch is on; otherwise the server receives only set_origin_flag=0.
                if (item.set_origin_flag) {
                    params.put(TAG_ORIGIN_ADDRESS, item.origin_address);
                    params.put(TAG_ORIGIN_LAT, String.valueOf(item.origin_lat));
                    params.put(TAG_ORIGIN_LNG, String.valueOf(item.origin_lng));

                    for (int i=0; i<7; i++) {
                        params.put(TAG_DAYS[i], item.WorkingHours[i].dayCheck ? "1" : "0");
                        params.put(TAG_START_HOURS[i], String.valueOf(item.WorkingHours[i].startTimeHour));
                        params.put(TAG_START_MINUTES[i], String.valueOf(item.WorkingHours[i].startTimeMinute));
                        params.put(TAG_END_HOURS[i], String.valueOf(item.WorkingHours[i].endTimeHour));
                        params.put(TAG_END_MINUTES[i], String.valueOf(item.WorkingHours[i].endTimeMinute));
                    }
                }

                // The position in the enum-ordered spinner list built in init().
                params.put(TAG_STYLE, String.valueOf(viewHolder.styleSpinner.getSelectedItemPosition()));

                if (item.parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                // Sends the selected chips as a comma-joined list. Each selected name is appended
                // with a leading comma, and the first comma is then cut off; for example,
                // selecting food and snack gives ",food,snack", which becomes "food,snack". With
                // none selected, an empty label is sent.
                if (use_label_flag == 1) {
                    if (categories.size() > 0) {
                        String label = "";
                        for (Category category : categories) {
                            if (category.selected) {
                                label += "," + category.name;
                            }
                        }

                        if (label.length() > 0) {
                            label = label.substring(1);
                        }

                        params.put(TAG_LABEL, label);
                    }
                }

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PLACE);
    }

    /**
     * Uploads one image slot for the newly created entry. Success, server error, bad JSON and
     * network error all clear this slot's flag and call checkCloseDialog, so a failed upload never
     * blocks the activity from finishing.
     */
    private void saveListImageOnline(final MenuItem menuItem, final String view_uid, final String name, final int position) {
        // showDialog shows the dialog only if it is not already visible, so several uploads share
        // one dialog.
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        // Tag used to cancel the request
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_PARTNER_UPLOAD_IMAGE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    // A server-reported upload error is logged and re-enables the menu item, but
                    // still falls through to clear the flag below.
                    if (error) {
                        // Error occurred in image upload. Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        menuItem.setEnabled(true);
                    }

                    item.uploadFlag[position] = false;
                    checkCloseDialog();
                }
                catch (JSONException e) {
                    // JSON error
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

            // Volley calls this when the request is sent, so the image is decoded and encoded at
            // that moment rather than when the upload was queued.
            @Override
            protected Map<String, String> getParams() {
                // Posting params to post url
                Map<String, String> params = new HashMap<String, String>();
                String image_type = "";
                Bitmap bitmap = null;

                // The image type is the extension of the stored URI's path, for example "jpg" for
                // a path ending in .jpg, read by MimeTypeMap from a file URI built from that path.
                Uri uri = Uri.fromFile(new File(item.imagesUri[position].getPath()));
                image_type = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

                try {
                    // Below API 28 the MediaStore helper decodes the bitmap; from API 28
                    // ImageDecoder does it instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
                    }
                    else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), item.imagesUri[position]);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }

                    // The image is scaled to the maximum width and height from resources before
                    // encoding, which keeps the request size bounded.
                    bitmap = FunctionsGlobal.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Volley delivers this to the error listener, which clears the slot's flag.
                    throw new RuntimeException(e);
                }

                String image = FunctionsGlobal.getStringImage(bitmap, image_type);

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_TITLE, name);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, image_type);
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
    }

    /**
     * Checks every field without stopping at the first failure, so every field error is shown at
     * once. The working-hour checks run only if the earlier checks passed, and each one stops at
     * the first failure, so at most one time-error message appears.
     */
    private Boolean validateList() {
        String error_form_mandatory = getString(R.string.form_error_empty);
        String error_form_min_length = getString(R.string.form_error_min_length);

        Boolean valid = true;

        String name_label = getString(R.string.my_list_form_product_name);
        int name_min_length = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // Empty and too-short text give different messages; for example, with a minimum of 3, "ab"
        // gets the min-length message with the label and the number 3 filled in.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(error_form_mandatory, name_label));
            valid = false;
        }
        else if (viewHolder.nameText.length() < name_min_length) {
            viewHolder.nameLayout.setError(String.format(error_form_min_length, name_label, name_min_length));
            valid = false;
        }

        String description_label = getString(R.string.my_list_form_product_description);
        int description_min_length = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(error_form_mandatory, description_label));
            valid = false;
        }
        else if (viewHolder.descriptionText.length() < description_min_length) {
            viewHolder.descriptionLayout.setError(String.format(error_form_min_length, description_label, description_min_length));
            valid = false;
        }

        // Only the first image slot is required; slots 1 to 4 may stay empty.
        if (item.imagesUri[0] == null) {
            String image_label = getString(R.string.my_list_form_image);

            viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            viewHolder.imageErrorText.setText(String.format(error_form_mandatory, image_label));
            valid = false;
        }

        if (viewHolder.originFlagCheck.isChecked()) {
            String working_hour_start_time = getString(R.string.my_list_form_schedule_working_hour_start_time);
            String working_hour_end_time = getString(R.string.my_list_form_schedule_working_hour_end_time);

            if (valid) {
                // -1 means the time was not set
                for (int i = 0; i < 7; i++) {
                    // Days that are not checked are skipped. On a checked day, a start hour of -1
                    // or above 24 fails, and the message names the start-time label and day i from
                    // the working_hour_days array. Because valid is part of the condition,
                    // checking stops after the first failure.
                    if (item.WorkingHours[i].dayCheck && valid && (item.WorkingHours[i].startTimeHour == -1 || item.WorkingHours[i].startTimeHour > 24)) {
                        String message = String.format(getString(R.string.my_list_place_time_error), working_hour_start_time, getResources().getStringArray(R.array.working_hour_days)[i]);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        valid = false;
                    }
                    // Minutes are checked the same way: -1 or above 60 fails, and values from 0 to
                    // 60 pass.
                    if (item.WorkingHours[i].dayCheck && valid && (item.WorkingHours[i].startTimeMinute == -1 || item.WorkingHours[i].startTimeMinute > 60)) {
                        String message = String.format(getString(R.string.my_list_place_time_error), working_hour_start_time, getResources().getStringArray(R.array.working_hour_days)[i]);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        valid = false;
                    }
                    if (item.WorkingHours[i].dayCheck && valid && (item.WorkingHours[i].endTimeHour == -1 || item.WorkingHours[i].endTimeHour > 24)) {
                        String message = String.format(getString(R.string.my_list_place_time_error), working_hour_end_time, getResources().getStringArray(R.array.working_hour_days)[i]);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        valid = false;
                    }
                    if (item.WorkingHours[i].dayCheck && valid && (item.WorkingHours[i].endTimeMinute == -1 || item.WorkingHours[i].endTimeMinute > 60)) {
                        String message = String.format(getString(R.string.my_list_place_time_error), working_hour_end_time, getResources().getStringArray(R.array.working_hour_days)[i]);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        valid = false;
                    }
                }
            }

            // Runs even when the earlier checks failed, so a missing origin adds its own message
            // next to any field errors.
            if (item.origin_address == null) {
                Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();

                valid = false;
            }
        }

        return valid;
    }

    /**
     * Cancelling the request held in strReq keeps Volley from delivering its callbacks after the
     * fragment has stopped.
     */
    @Override public void onStop () {

        if (strReq != null && !pDialog.isShowing()) {
            if (!strReq.hasHadResponseDelivered()) getActivity().invalidateOptionsMenu();
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Finishes the activity once no upload is still open. For example, with two images the flags
     * start as [T,T,F,F,F]; the first reply clears one flag and this method returns, and the
     * second reply clears the other and the activity closes. When the dialog is not showing, which
     * is the case when no upload was started, it finishes straight away.
     */
    private void checkCloseDialog () {

        if (getActivity() == null) return;
        if (pDialog.isShowing()) {
            // check upload flag //
            for (int i = 0; i < 5; i++) {
                if (item.uploadFlag[i]) {
                    return;
                }
            }

            pDialog.dismiss();
            getActivity().setResult(RESULT_OK);
            getActivity().finish();
        }
        else {
            pDialog.dismiss();
            getActivity().setResult(RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * The check matters because saveListImageOnline calls this once per image, and the dialog only
     * needs to appear once.
     */
    private void showDialog () {

        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Called before a crop starts, so onActivityResult writes the result into item.imagesUri at
     * this index.
     */
    @Override
    public void setImageIndex (int index) {
        imageIndex = index;
    }

    /**
     * Resetting here lets a new view on this instance repeat the first-time loading and
     * working-hour setup.
     */
    @Override public void onDestroy () {
        super.onDestroy();

        isFirst = true;
    }

    /**
     * Looks up every form view once. Each cast must match the view type in fragment_my_list_place,
     * or construction throws a ClassCastException.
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
        public final RecyclerView labelList;
        public final LinearLayout labelListLayout;

        public ViewHolder(View view) {
            scrollView = view.findViewById(R.id.scroll_view);
            imagePager = view.findViewById(R.id.image_pager);
            imageErrorText = view.findViewById(R.id.image_error);
            nameText = view.findViewById(R.id.list_name);
            nameLayout = view.findViewById(R.id.list_name_layout);
            descriptionText = view.findViewById(R.id.list_description);
            descriptionLayout = view.findViewById(R.id.list_description_layout);
            scheduleWorkingHourLabel = view.findViewById(R.id.list_place_schedule_working_hour_label);
            scheduleWorkingHourGroup = view.findViewById(R.id.list_place_schedule_working_hour_group);
            originButton = view.findViewById(R.id.list_origin_button);
            originText = view.findViewById(R.id.list_origin);
            originLayout = view.findViewById(R.id.list_origin_layout);
            addListFab = view.findViewById(R.id.list_fab);
            listFrame = view.findViewById(R.id.frame_list);
            styleSpinner = view.findViewById(R.id.component_style_spinner);
            originFlagCheck = view.findViewById(R.id.list_origin_flag);
            hideImageFlagCheck = view.findViewById(R.id.list_hide_image_flag);
            labelList = view.findViewById(R.id.label_list);
            labelListLayout = view.findViewById(R.id.label_list_layout);
        }
    }
}
