/*
 * Lets an admin create one "place" list entry through a form, then uploads its images. The form is
 * built by init() and refilled by loadList() on each resume. It edits the shared Item from
 * MyListActivity, which also receives crop and place-picker results through onActivityResult. The
 * checkmark menu runs saveList, then validateList, then saveListOnline, which posts the form
 * fields with Volley. On success, saveListImageOnline starts one background upload thread per
 * chosen image. Each thread clears its slot in item.uploadFlag and calls checkCloseDialog, which
 * finishes the activity with RESULT_OK once no slot is still uploading.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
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
import com.renberel.kiospasjambi.act.main.PlacePickerActivity;
import com.renberel.kiospasjambi.adapter.admin.product.MyListImageAdapter;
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
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.WorkingHour;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListPlaceCreateFragment extends MyListFragment {
    private static final String TAG = "MyListPlaceCreateFragment";

    private static final String TAG_LABEL = "label";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_CREATE_MY_LIST_PLACE = "create_my_list_place";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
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
    private static final String TAG_POSITION = "position";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_COL_NUM = "col_num";
    private static final String TAG_STYLE = "style";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";

    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TYPE = "type";

    /**
     * Per-day request keys, where index i is day i. The same index is used for item.WorkingHours
     * and the working_hour_days string array, so all four arrays and those two must keep the same
     * seven-entry order.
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
     * Bundle key for the ScrollView's {x, y} scroll offset, written in onSaveInstanceState and
     * read in onViewStateRestored.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Bounds for the column count cycled by colNumButton; a click past COL_NUM_MAX wraps back to
     * COL_NUM_MIN.
     */
    private static final int COL_NUM_MIN = 1;
    private static final int COL_NUM_MAX = 8;

    /**
     * Marks the first view creation for this fragment instance, so the working-hour slots are
     * built only once. Both onCreate and onDestroy set it back to true.
     */
    private boolean isFirst = true;
    /**
     * Shared with the hosting MyListActivity rather than owned here, so edits made in this form
     * are seen by the activity and by the image adapter.
     */
    private Item item;

    /**
     * Non-cancelable dialog shown while images upload; checkCloseDialog reads whether it is
     * showing to decide when the activity may finish.
     */
    private ProgressDialog pDialog;

    /**
     * Caches every form widget looked up from fragment_my_list_place_admin once, so later methods
     * reach them without repeated findViewById calls.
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
        }
    }
    private ViewHolder viewHolder;
    private MyListImageAdapter myListImageAdapter;

    private PrefManager prefManager;
    /**
     * Holds the last create request so onStop can cancel it; it is null until the first save and
     * is passed to the image adapter while still null.
     */
    private StringRequest strReq;

    /**
     * Column count sent as col_num, starting at 3 in init and cycled from 1 to 8 by colNumButton.
     */
    private int col_num;

    /**
     * Image slot that the next crop result fills; set through setImageIndex before the crop
     * activity returns.
     */
    private int imageIndex;

    public static MyListPlaceCreateFragment newInstance() {
        return new MyListPlaceCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_list_place_admin, container, false);
        // The holder is stored as the view's tag as well as in the field, and init() below depends
        // on the field already being set.
        viewHolder = new ViewHolder(v);
        v.setTag(viewHolder);

        init();

        // Only the first creation fills the seven WorkingHour slots. A recreated view therefore
        // keeps the schedule already stored in the shared item instead of resetting it.
        if (isFirst) {
            isFirst = false;
            loadList();

            for (int i = 0; i < 7; i++) {
                item.WorkingHours[i] = new WorkingHour();
            }
        }

        return v;
    }

    public MyListPlaceCreateFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // The black check icon is used when the preference asks for dark icons, matching the plus
        // icon chosen at the end of init.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        } else {
            inflater.inflate(R.menu.check, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful crop stores the URI in the slot chosen by setImageIndex, then reattaches
        // the adapter so the pager rebuilds its pages with the new image.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                item.imagesUri[imageIndex] = result.getUriContent();
                viewHolder.imagePager.setAdapter(myListImageAdapter);

                // Only slot 0 is required by validateList, so only filling slot 0 clears the
                // missing-image error.
                if (imageIndex == 0) viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN && resultCode == Activity.RESULT_OK) {
            // If the picker result lacks the coordinates they fall back to 0.0, but origin_address
            // stays null when the name extra is missing, and validateList rejects that.
            item.origin_lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0.0);
            item.origin_lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0.0);
            item.origin_address = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            // The MenuItem is passed on so saveList can disable it while saving and enable it
            // again on each failure path.
            saveList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the form state. The item must come from MyListActivity before the adapters below are
     * created, because both the image and working-hour adapters read it.
     */
    private void init() {
        col_num = 3;

        if (getActivity() instanceof MyListActivity) {
            MyListActivity myListActivity = (MyListActivity) getActivity();
            item = myListActivity.getItem();
        }

        prefManager = new PrefManager(getActivity());

        // The switch starts off, and saveList inverts it into disable_partner_flag, so a form left
        // unchanged sends disable_partner_flag=1.
        viewHolder.enablePartnerFlagCheck.setChecked(false);

        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // Typing in a field clears the error that validateList put on its layout.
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

        setWorkingHourFrame();

        viewHolder.originButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOrigin();
            }
        });

        // Sub-items cannot be added while the place is still being created, so the button only
        // shows a notice.
        viewHolder.addListFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.my_list_form_place_add_on_create, Toast.LENGTH_SHORT).show();
            }
        });

        // One spinner title per style enum value, in enum order. The selected position is later
        // sent as the style number, so the order of MyComponentListStyleEnum sets the values sent
        // to the server.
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
            viewHolder.styleSpinner.setSelection(0);
        }

        // Origin is on by default. setOriginStatus is called once directly because setChecked runs
        // before the listener is attached and so does not trigger it.
        viewHolder.originFlagCheck.setChecked(true);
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
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Each click steps the count up and wraps after 8, for example 8 becomes 1 and 3 becomes
        // 4, then relabels the button.
        viewHolder.colNumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                col_num++;
                if (col_num > COL_NUM_MAX) col_num = COL_NUM_MIN;
                setColNum();
            }
        });

        setColNum();

        CustomColor.changeTextColor(getContext(), viewHolder.originButton);
        CustomColor.changeTextColor(getContext(), viewHolder.originText);

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.colNumButton, 10);
        CustomColor.changeBackgroundTintColor(getContext(), viewHolder.addListFab);

        if (prefManager.getLayoutColorIcon()) {
            viewHolder.addListFab.setImageResource(R.drawable.plus_black);
        } else {
            viewHolder.addListFab.setImageResource(R.drawable.plus);
        }
    }

    private void setColNum() {
        viewHolder.colNumButton.setText(String.valueOf(col_num));
    }

    /**
     * Shows or hides the origin fields and the working-hour list together, since both are sent
     * only when the origin flag is set. GONE also removes their space from the layout.
     */
    private void setOriginStatus() {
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
        // Clears any earlier origin error whenever the switch changes.
        viewHolder.originLayout.setErrorEnabled(false);

        viewHolder.scheduleWorkingHourGroup.setEnabled(status);
    }

    private void setWorkingHourFrame() {
        // The adapter gets the item's own WorkingHours array, which is the same array that
        // validateList checks and getParams sends.
        WorkingHourAdapter workingHourAdapter = new WorkingHourAdapter(getActivity(),
                R.layout.frame_schedule_working_hour, item.WorkingHours);
        viewHolder.scheduleWorkingHourGroup.setAdapter(workingHourAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so a place picked in PlacePickerActivity, which is stored on the
        // item in onActivityResult, appears in originText.
        loadList();
    }

    private void loadList() {
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // Re-shows the origin address and decides whether the category field is visible.
        viewHolder.originText.setText(item.origin_address);

        // The category field is shown only when the item uses labels and is premium. getParams
        // sends a label whenever use_label_flag is 1, whatever premium_flag is.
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

        outState.putIntArray(SCROLL_POSITION,
                new int[] {viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The scroll is posted so it runs after layout, when the ScrollView has content to scroll
        // into.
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
        Intent i = new Intent(getContext(), PlacePickerActivity.class);
        startActivityForResult(i, ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN);
    }

    /**
     * Disables the check item first so repeated taps cannot send duplicate requests. Each branch
     * that does not reach saveListOnline enables it again.
     */
    private void saveList(final MenuItem item) {
        item.setEnabled(false);

        if (validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn() && viewHolder.nameText.getText() != null &&
                        viewHolder.descriptionText.getText() != null) {
                    String title = viewHolder.nameText.getText().toString();
                    String content = viewHolder.descriptionText.getText().toString();

                    this.item.title = title;
                    this.item.content = content;
                    // Copies the switch states into the item so getParams, which runs later on the
                    // request queue, reads the values chosen at the moment of the tap.
                    this.item.set_origin_flag = viewHolder.originFlagCheck.isChecked();
                    this.item.hide_image_flag = viewHolder.hideImageFlagCheck.isChecked();
                    // The switch asks to enable partners, while the field stores the opposite.
                    this.item.disable_partner_flag = !viewHolder.enablePartnerFlagCheck.isChecked();

                    // Checks the origin again here, although validateList already rejects a null
                    // address when the switch is on.
                    if (this.item.set_origin_flag && this.item.origin_address == null) {
                        Toast.makeText(getContext(), R.string.my_list_form_place_origin_error,
                                Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    } else {
                        saveListOnline(item);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    private void saveListOnline(final MenuItem menuItem) {
        // Posts the place fields to URL_MY_LIST. The parameters are built lazily in getParams, and
        // the response decides whether image uploads follow or the activity closes at once.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_MY_LIST, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_CREATE_MY_LIST_PLACE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObj = new JSONObject(response);

                    // Success with a data object leads to image uploads keyed by the returned
                    // view_uid and title. Success without data finishes the activity at once.
                    if (!jsonObj.isNull(ConstantsTag.TAG_SUCCESS) && jsonObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!jsonObj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject innerObj = jsonObj.getJSONObject(ConstantsTag.TAG_DATA);

                            String viewUid = innerObj.getString(TAG_VIEW_UID);
                            String title = innerObj.getString(TAG_TITLE);

                            // Marks each slot that has an image as pending before any upload
                            // starts, so checkCloseDialog cannot see all slots clear while threads
                            // are still being launched.
                            item.uploadFlag = new boolean[Item.N_IMAGES];

                            for (int i = 0; i < Item.N_IMAGES; i++) {
                                item.uploadFlag[i] = item.imagesUri[i] != null;
                            }

                            for (int i = 0; i < Item.N_IMAGES; i++) {
                                if (item.imagesUri[i] != null) {
                                    saveListImageOnline(menuItem, viewUid, title, i);
                                }
                            }

                            // At this point the dialog is showing and pending flags are still set,
                            // so this call does not finish the activity. The last upload thread to
                            // clear its flag does that.
                            checkCloseDialog();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // A failed response is expected to carry an error message. It is shown to
                        // the user and the check item is enabled again.
                        String message = jsonObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_CREATE_MY_LIST_PLACE, ConstantsTag.TAG_LOG_ERROR, message));

                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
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
                // Network or HTTP errors only re-enable the check item and log any error body the
                // server sent.
                menuItem.setEnabled(true);

                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                // Uses the stored bearer token and the user's language; the image upload sends the
                // same headers by hand.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            /**
             * Passing the form parameters
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Booleans are sent as "1" or "0" and numbers as decimal strings.
                params.put(TAG_TYPE, String.valueOf(Item.TYPE_PLACE));
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);

                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);

                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));

                params.put(TAG_WORKING_HOUR, item.working_hour ? "1" : "0");
                params.put(TAG_BY_APPOINTMENT, item.by_appoinment ? "1" : "0");

                params.put(TAG_SET_ORIGIN_FLAG, item.set_origin_flag ? "1" : "0");
                params.put(TAG_HIDE_IMAGE_FLAG, item.hide_image_flag ? "1" : "0");
                params.put(TAG_DISABLE_PARTNER_FLAG, item.disable_partner_flag ? "1" : "0");

                // Origin coordinates and all 35 per-day schedule fields (seven days times five
                // values) are sent only when the origin switch was on at save time.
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

                // The style is the spinner position, which is the index of the enum value in
                // MyComponentListStyleEnum.
                params.put(TAG_STYLE, String.valueOf(viewHolder.styleSpinner.getSelectedItemPosition()));
                params.put(TAG_COL_NUM, String.valueOf(col_num));

                if (item.parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }

                // The label is read from the category field at send time.
                if (item.use_label_flag == 1 && viewHolder.categoryText.getText() != null) {
                    params.put(TAG_LABEL, viewHolder.categoryText.getText().toString());
                }

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PLACE);
    }

    /**
     * Called once per filled image slot. If the image cannot be reached, it shows a toast and
     * leaves that slot's upload flag set.
     */
    private void saveListImageOnline(final MenuItem menuItem, final String viewUid,
                                     final String title, final int position) {
        Uri selectedFileUri = item.imagesUri[position];

        if (getActivity() != null && selectedFileUri != null) {
            try {
                uploadImageDialog(menuItem, selectedFileUri, title, viewUid, position);
            } catch (Exception e) {
                e.printStackTrace();

                Toast.makeText(getContext(),
                        getString(R.string.message_conversation_attach_error_cannot_access),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the progress dialog on the UI thread, then does the blocking upload on a new thread so
     * the network work stays off the main thread.
     */
    private void uploadImageDialog(final MenuItem menuItem, final Uri selectedFileUri, final String title,
                                   final String viewUid, final int position) {
        if (selectedFileUri != null) {
            pDialog.setMessage(getResources().getString(R.string.upload_image));
            showDialog();

            new Thread(new Runnable() {
                public void run() {
                    uploadImageToServer(selectedFileUri, title, viewUid, position);
                }
            }).start();
        } else {
            Toast.makeText(getContext(),
                    getString(R.string.message_conversation_attach_error_cannot_upload),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on a worker thread and sends one image as a hand-written multipart request with title,
     * view_uid and position fields. Each path returns -1, and each path that gets past the type
     * check reaches the final lines that clear this slot's flag and call checkCloseDialog.
     */
    public int uploadImageToServer(final Uri originalUri, final String title,
                                   final String viewUid, final int position) {

        // Only these three types are accepted. The value from getMimeType is compared directly
        // against the list.
        List<String> fileExtensionList = new ArrayList<>();
        fileExtensionList.add("png");
        fileExtensionList.add("jpg");
        fileExtensionList.add("jpeg");

        String fileUri = originalUri.toString();
        String extension = FunctionsGlobal.getMimeType(getContext(), originalUri);

        if (!fileExtensionList.contains(extension)) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.message_conversation_attach_error_not_supported),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // A rejected type counts as done, so the activity can still finish once the other
            // slots complete.
            item.uploadFlag[position] = false;
            checkCloseDialog();
            return -1;
        }

        new File(fileUri);
        // The file name is the last path segment of the URI. A URI ending in "/images/42" with
        // type png becomes "42.png", because the extension is added only when the segment has no
        // dot.
        String uriArray[] = fileUri.split("/");
        String uriString = uriArray[uriArray.length - 1];    // Getting the file name from uri

        if (!uriString.contains(".")) {
            uriString += "." + extension;
        }

        InputStream imageInputStream = null;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        InputStream is = null;
        try {
            imageInputStream = getContext().getContentResolver().openInputStream(originalUri);

            URL url = new URL(ConstantsUrl.URL_MY_LIST_UPLOAD);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary "*****" here must match the "--*****" delimiter lines written into the
            // body below.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            conn.setRequestProperty("image", uriString);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
            conn.setRequestProperty("Accept-Language", prefManager.getLanguage());

            dos = new DataOutputStream(conn.getOutputStream());

            dos.writeBytes("--*****\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" + uriString + "\"\r\n");
            dos.writeBytes("\r\n");

            // The 2097152-byte (2 MB) limit is checked against available() before reading. The
            // error toast formats this same limit as 2.
            int bytesAvailable = imageInputStream.available();

            if (bytesAvailable <= 2097152) {
                int maxBufferSize = Math.min(bytesAvailable, 2097152);
                byte[] buffer = new byte[maxBufferSize];

                // The loop copies the image in chunks sized by what the stream reports available.
                // It ends when a read returns 0 or -1.
                int bytesRead = imageInputStream.read(buffer, 0, maxBufferSize);
                while (bytesRead > 0)
                {
                    dos.write(buffer, 0, bytesRead);
                    bytesAvailable = imageInputStream.available();
                    maxBufferSize = Math.min(bytesAvailable, 2097152);
                    bytesRead = imageInputStream.read(buffer, 0, maxBufferSize);
                }

                // Ends the file part before the text fields, each preceded by its own boundary
                // line.
                dos.writeBytes("\r\n");

                String boundaryLine = "--" + "*****" + "\r\n";

                RequestsGlobal.putParams(dos, "\r\n", boundaryLine, TAG_TITLE, title);
                RequestsGlobal.putParams(dos, "\r\n", boundaryLine, TAG_VIEW_UID, viewUid);
                RequestsGlobal.putParams(dos, "\r\n", boundaryLine, TAG_POSITION, String.valueOf(position));

                // The closing delimiter "--*****--" ends the multipart body and must come after
                // every part.
                dos.writeBytes("--" + "*****" + "--" + "\r\n");

                // Read the server response
                is = conn.getInputStream();
                int ch;

                StringBuffer sbTemp = new StringBuffer();
                // Reads the whole response one byte at a time, turning each byte straight into a
                // char.
                while((ch = is.read()) != -1) {
                    sbTemp.append((char) ch);
                }

                String response = sbTemp.toString();
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));

                imageInputStream.close();
                dos.flush();
                dos.close();

                // Parses the response only while the fragment is still attached. A success clears
                // this slot's flag straight away.
                if (getActivity() != null) {
                    try {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));
                        JSONObject jsonObj = new JSONObject(response);

                        if (!jsonObj.isNull(ConstantsTag.TAG_SUCCESS) && jsonObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                            item.uploadFlag[position] = false;
                            checkCloseDialog();
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Oversized images only show a toast here. The flag is cleared by the lines after
                // the try block.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), String.format(Locale.getDefault(),
                                getString(R.string.message_conversation_attach_error_max_size),
                                2), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (MalformedURLException e) {
            // Errors clear nothing here. The lines after the try block clear the flag and check
            // the dialog again.
            checkCloseDialog();
            e.printStackTrace();
            Log.e(TAG, "error: " + e.getMessage(), e);
        } catch (Exception e) {
            checkCloseDialog();
            e.printStackTrace();
            Log.e(TAG, "Exception : " + e.getMessage(), e);
        } finally {
            FunctionsGlobal.closeQuietly(is);
            FunctionsGlobal.closeQuietly(dos);
            FunctionsGlobal.closeQuietly(imageInputStream);
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Reached after success, oversize and error alike, so this slot always stops counting as
        // pending and the last finishing thread closes the dialog.
        item.uploadFlag[position] = false;
        checkCloseDialog();
        return -1;
    }

    /**
     * Checks name, description and the first image, and marks each field with its own error.
     * Schedule times are checked only if those pass, and the origin address is checked separately.
     */
    private Boolean validateList() {
        boolean status = true;

        String errorEmpty = getString(R.string.form_error_empty);
        String errorMinLength = getString(R.string.form_error_min_length);

        // Validate
        // Name
        String name = getString(R.string.my_list_form_product_name);
        int nameMinLength = getResources().getInteger(R.integer.my_list_form_name_min_length);

        // Empty and too-short input get different messages. The minimum lengths come from integer
        // resources.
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
        if (item.imagesUri[0] == null) {
            String imagesInfo = getString(R.string.my_list_form_image);

            viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            viewHolder.imageErrorText.setText(String.format(errorEmpty, imagesInfo));

            status = false;
        }

        if (viewHolder.originFlagCheck.isChecked()) {
            String timeStart = getString(R.string.my_list_form_schedule_working_hour_start_time);
            String timeEnd = getString(R.string.my_list_form_schedule_working_hour_end_time);

            // Each schedule check also requires status to still be true, so only the first bad
            // time is reported. With days 1 and 3 both missing a start hour, only day 1 gets a
            // toast.
            if (status) {
                for (int i = 0; i < 7; i++) {
                    // For a checked day, -1 marks an unset time. An hour above 24 or a minute
                    // above 60 is also rejected, for example a start hour of 25.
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

            // Runs whether or not the earlier checks passed, so a missing origin can add a toast
            // even when other fields failed too.
            if (item.origin_address == null) {
                Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
                status = false;
            }
        }

        return status;
    }

    @Override
    public void onStop() {
        // Cancels the pending create request when the fragment stops. invalidateOptionsMenu
        // rebuilds the menu, so the check item is inflated again and no longer stays disabled.
        if (strReq != null) {
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }
        super.onStop();
    }

    /**
     * Synchronized because each upload thread calls it. While the dialog shows, it finishes only
     * when no uploadFlag entry is set. If the dialog is not showing it finishes at once, which is
     * the path taken when a create succeeds without image uploads.
     */
    private synchronized void checkCloseDialog() {
        Activity activity = getActivity();
        if (pDialog.isShowing()) {
            boolean uploading = false;
            for (int i = 0; i < Item.N_IMAGES; i++) {
                if (item.uploadFlag[i]) {
                    uploading = true;
                    break;
                }
            }

            if (!uploading) {
                pDialog.dismiss();

                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        } else {
            pDialog.dismiss();

            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }

    /**
     * Guards against showing the dialog twice when several images start uploading in a row.
     */
    private void showDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resets the flag so a new instance built after destruction again creates the seven
        // working-hour slots.
        isFirst = true;
    }

    @Override
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }
}
