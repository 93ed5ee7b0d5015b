/*
 * Drives a form for creating a service listing. It binds the widgets through ViewHolder and, on
 * the first view creation, fetches partner settings: currency, default labels and the label flag.
 * On the check action it validates the form, copies it into the Item shared with MyListActivity
 * and posts it. When the create call returns a view_uid, each filled image slot is decoded,
 * resized and uploaded in its own request, and Item.uploadFlag tracks which uploads are still
 * pending. A progress dialog stays up until every flag clears; finishSave then returns RESULT_OK,
 * with the new view_uid, to the activity and closes it.
 */
package com.renberel.kiospasjambi.fragment.mylist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Category;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.WorkingHour;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most form state lives in the Item owned by the host activity; the fragment's own fields hold
 * request, dialog and UI bookkeeping.
 */
public class MyListServiceCreateFragment extends MyListFragment {

    private static final String TAG = MyListServiceCreateFragment.class.getSimpleName();

    /**
     *  Constant save instance state
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     *  Constant json request tag
     */
    private static final String TAG_VIEW_MY_LIST_INFO       = "view_my_list_info";
    /**
     * These tags name each request when it is added to the Volley queue and also prefix that
     * request's log lines.
     */
    private static final String TAG_CREATE_MY_LIST_SERVICE  = "create_my_list_service";
    private static final String TAG_SAVE_MY_LIST_IMAGE      = "save_my_list_image";

    /**
     * Keys read from server JSON responses and sent as POST form fields; title and view_uid are
     * used in both directions.
     */
    private static final String TAG_LIST = "list";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_LABEL = "label";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_POSITION = "position";

    /**
     * Form field names for the create-service request; boolean values are always sent as "1" or
     * "0".
     */
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_BY_APPOINTMENT = "by_appointment";
    private static final String TAG_WORKING_HOUR = "working_hour";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";
    private static final String TAG_USE_VARIANT = "use_variant";
    private static final String TAG_ADD_SERVICE = "add_service";
    private static final String TAG_SET_ORIGIN_FLAG = "set_origin_flag";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_STYLE = "style";
    private static final String TAG_EXPIRED_DATE = "expired_date";
    private static final String TAG_QUANTITY = "quantity";

    /**
     * Keys read from the partner info response: currency fills the price hint, and label_default
     * is a comma-separated list of default labels.
     */
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_LABEL_DEFAULT = "label_default";

    /**
     * A value of 1 in the partner info response turns on the label picker and the label parameter
     * on save.
     */
    private static final String TAG_USE_LABEL_FLAG = "use_label_flag";

    /**
     * Per-day parameter names indexed 0 to 6 in the same order as item.WorkingHours, so index 0
     * sends day_1, day1_start_hour and so on.
     */
    private static final String[] TAG_DAYS = {"day_1","day_2","day_3","day_4","day_5","day_6","day_7"};
    private static final String[] TAG_START_HOURS = {"day1_start_hour","day2_start_hour","day3_start_hour","day4_start_hour","day5_start_hour","day6_start_hour","day7_start_hour"};
    private static final String[] TAG_START_MINUTES = {"day1_start_minute","day2_start_minute","day3_start_minute","day4_start_minute","day5_start_minute","day6_start_minute","day7_start_minute"};
    private static final String[] TAG_END_HOURS = {"day1_end_hour","day2_end_hour","day3_end_hour","day4_end_hour","day5_end_hour","day6_end_hour","day7_end_hour"};
    private static final String[] TAG_END_MINUTES = {"day1_end_minute","day2_end_minute","day3_end_minute","day4_end_minute","day5_end_minute","day6_end_minute","day7_end_minute"};

    /**
     *  Variable data
     */
    private PrefManager prefManager;
    /**
     * Holds the most recently built Volley request; each new request replaces it, and onDestroy
     * cancels whatever it holds at that moment.
     */
    private StringRequest strReq;

    /**
     * Obtained from MyListActivity in init; form values, image URIs, working hours, origin and
     * upload flags are kept here rather than in the fragment.
     */
    private Item item;

    /**
     * Null means no expiry date; saveListOnline then sends an empty expired_date.
     */
    private Calendar expiredDateCalendar;

    /**
     * Built from label_default only when use_label_flag is 1; entries the user selects are joined
     * into the label parameter on save.
     */
    private ArrayList<Category> categories;

    /**
     *  Variable view
     */
    private Menu optionsMenu;
    /**
     * Rebuilt on every onCreateView, so listeners set in init always point at the current widgets.
     */
    private ViewHolder viewHolder;

    private MyListImageAdapter myListImageAdapter;

    /**
     * Shown while images upload and closed by checkCloseDialog; made non-cancelable so the user
     * cannot dismiss it before the uploads finish.
     */
    private ProgressDialog pDialog;

    /**
     * True until the first view of this fragment instance is built; it gates the one-time server
     * fetch and working-hour reset.
     */
    private boolean isFirst = true;

    /**
     * Image slot (0 to 4) that the next crop result fills; it is set through setImageIndex before
     * the cropper is opened.
     */
    private int imageIndex;

    /**
     * Starts at 0, so until partner info arrives with 1, no label picker is shown and no label is
     * sent.
     */
    private int use_label_flag = 0;

    public static MyListServiceCreateFragment newInstance() {
        return new MyListServiceCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset here and in onDestroy so each new fragment lifecycle loads server data once, while
        // later onCreateView calls on the same instance skip that load.
        isFirst = true;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_service, container, false);
        // The holder is also stored as the root view's tag.
        view.setTag(viewHolder = new ViewHolder(view));

        // init runs on every view creation because all listeners and adapters must be bound to the
        // newly inflated widgets.
        init();
        if(isFirst) {
            isFirst = false;

            // loadList runs here as well as in onResume.
            loadList();
            for(int i = 0; i < 7; i++) {
                // Seven fresh WorkingHour entries, one per day, replace whatever the shared Item
                // held; the array is filled in place after init has already handed it to
                // WorkingHourAdapter.
                item.WorkingHours[i] = new WorkingHour();
            }
            // Fetches currency and label settings; without a connection only a toast is shown and
            // the defaults stay in place.
            viewList();
        }
        return view;
    }

    /**
     * Registering the options menu here is what makes onCreateOptionsMenu and
     * onOptionsItemSelected get called for the check action.
     */
    public MyListServiceCreateFragment() { setHasOptionsMenu(true); }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Chooses the dark-icon or light-icon check menu according to the stored layout
        // preference.
        if(prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        } else {
            inflater.inflate(R.menu.check, menu);
        }
        // Kept so the variant confirmation dialog can call saveList with the same check item and
        // reuse its disable/enable guard.
        optionsMenu = menu;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop result: on success the cropped URI is stored in the slot chosen by imageIndex, and
        // the pager adapter is set again so the new image is drawn.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if(resultCode == Activity.RESULT_OK) {
                item.imagesUri[imageIndex] = result.getUriContent();
                viewHolder.imagePager.setAdapter(myListImageAdapter);

                // Slot 0 is the only image that validateList requires, so filling it clears the
                // image error; other slots leave the error as it is.
                if(imageIndex == 0) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged; the image slot keeps its previous value.
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        } else if(requestCode == ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN) {
            if(resultCode == Activity.RESULT_OK) {
                // Place picker result: coordinates default to 0 when the extras are missing, and
                // the address shows in originText when onResume calls loadList.
                item.origin_lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0);
                item.origin_lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0);
                item.origin_address = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Inside this method, item is the selected MenuItem and not the Item field, because the
        // parameter shadows it.
        if (item.getItemId() == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            // The keyboard is hidden first so validation toasts and field errors are not covered.
            saveList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires every widget on a new view: fetches the shared Item, builds the dialog and image
     * adapter, attaches text watchers that clear field errors on edit, and sets listeners for the
     * switches, buttons, date picker and style spinner. It also applies the current switch states
     * to the working-hour, origin and service sections.
     */
    private void init() {
        // item is only assigned when the host is a MyListActivity; otherwise the field keeps its
        // earlier value.
        if(getActivity() instanceof MyListActivity)
            item = ((MyListActivity) getActivity()).getItem();
        prefManager = new PrefManager(getActivity());
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);
        // Each watcher turns off its field's error once the user edits it, so a failed validation
        // message disappears on the next keystroke.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) { viewHolder.nameLayout.setErrorEnabled(false); }
        });
        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) { viewHolder.descriptionLayout.setErrorEnabled(false); }
        });
        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) { viewHolder.priceLayout.setErrorEnabled(false); }
        });
        // Toggling the working-hour switch shows or hides the per-day schedule list.
        viewHolder.workingHourButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { setWorkingHourFrameStatus(); }
        });
        viewHolder.useVariantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first. Yes saves the listing with use_variant set, so
                // finishSave hands the new view_uid back to the activity. Cancel only shows a
                // toast.
                AlertDialog alertDialog = new AlertDialog.Builder(MyListServiceCreateFragment.this.getContext())
                        .setTitle(getString(R.string.my_list_form_service_add_variant_confirmation_title))
                        .setMessage(getString(R.string.my_list_form_service_add_variant_confirmation_message))
                        .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FunctionsGlobal.HideSoftKeyboard(getActivity());
                                // Reuses the toolbar check item so this route shares saveList's
                                // one-click guard; if the menu has no check item, nothing is
                                // saved.
                                MenuItem menuItem = optionsMenu.findItem(R.id.check);
                                if(menuItem != null)
                                    saveList(menuItem);
                            }
                        }).setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getContext(), R.string.my_list_form_service_use_variant_button_error, Toast.LENGTH_SHORT).show();
                            }
                        }).create();
                alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                alertDialog.show();
            }
        });
        // The adapter is built before the visibility is applied, so the list already has its rows
        // when it is shown.
        setWorkingHourFrame();
        setWorkingHourFrameStatus();
        viewHolder.originButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrigin();
            }
        });
        viewHolder.originFlagCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { setOriginStatus(); }
        });
        // Applies the origin section's visibility from the switch's current state, which matters
        // when the view is rebuilt with the switch already on.
        setOriginStatus();
        viewHolder.deleteExpired.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the calendar means no expiry date; updateLabel then empties the field
                // and an empty expired_date is sent on save.
                expiredDateCalendar = null;
                updateLabel(viewHolder.expiredDateText, expiredDateCalendar);
            }
        });
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Created from the current moment only when first needed. Only year, month
                        // and day are overwritten, so the time of day stays at the moment of
                        // creation.
                        if(expiredDateCalendar == null) {
                            expiredDateCalendar = Calendar.getInstance();
                        }
                        expiredDateCalendar.set(Calendar.YEAR, year);
                        expiredDateCalendar.set(Calendar.MONTH, monthOfYear);
                        expiredDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        updateLabel(viewHolder.expiredDateText, expiredDateCalendar);
                    }
                };
        viewHolder.expiredDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the chosen expiry date, or on today when none is set.
                // Calendar.MONTH and DatePicker both count months from 0, so values pass straight
                // through.
                if(expiredDateCalendar != null) {
                    new DatePickerDialog(getActivity(), dateListener, expiredDateCalendar.get(Calendar.YEAR), expiredDateCalendar.get(Calendar.MONTH), expiredDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
                } else {
                    Calendar currentDate = Calendar.getInstance();
                    new DatePickerDialog(getActivity(), dateListener, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });
        // Options come from the item_service_order_style array; the selected position is sent
        // unchanged as the style parameter.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), R.array.item_service_order_style, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.useDateSpinner.setAdapter(adapter);
        viewHolder.useDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 1 and 2 show the quantity field with the night-quantity and
                // day-quantity hint; every other position hides it.
                if(i == 1) {
                    viewHolder.quantityLayout.setVisibility(View.VISIBLE);
                    viewHolder.quantityLayout.setHint(getString(R.string.my_list_form_service_style_use_date_night_quantity));
                } else if(i == 2) {
                    viewHolder.quantityLayout.setVisibility(View.VISIBLE);
                    viewHolder.quantityLayout.setHint(getString(R.string.my_list_form_service_style_use_date_day_quantity));
                } else {
                    viewHolder.quantityLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        // A click rather than a checked-change listener, so the service section follows only user
        // taps and not state set by code.
        viewHolder.addServiceCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAddService();
            }
        });
        viewHolder.addServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add-service button only shows a toast here and never adds a service.
                Toast.makeText(getContext(), R.string.my_list_form_service_add_service_button_error, Toast.LENGTH_SHORT).show();
            }
        });
        // Applies the app's custom text color to the three action buttons.
        CustomColor.changeTextColor(getContext(), viewHolder.originButton);
        CustomColor.changeTextColor(getContext(), viewHolder.useVariantButton);
        CustomColor.changeTextColor(getContext(), viewHolder.addServiceButton);
    }

    /**
     * Formats the date with the date_format resource in Locale.US so digits stay ASCII; a null
     * calendar clears the field.
     */
    private void updateLabel(EditText editText, Calendar calendar) {
        String dateformat = getString(R.string.date_format);
        SimpleDateFormat sdf = new SimpleDateFormat(dateformat, Locale.US);
        if(calendar != null) {
            editText.setText(sdf.format(calendar.getTime()));
        } else {
            editText.setText(null);
        }
    }

    /**
     * Shows the add-service button and the service list only while the add-service switch is
     * checked.
     */
    private void setAddService() {
        if(viewHolder.addServiceCheck.isChecked()) {
            viewHolder.addServiceButton.setVisibility(View.VISIBLE);
            viewHolder.serviceList.setVisibility(View.VISIBLE);
        } else {
            viewHolder.addServiceButton.setVisibility(View.GONE);
            viewHolder.serviceList.setVisibility(View.GONE);
        }
    }

    /**
     * Origin text, button and layout are shown and enabled together only while the origin switch
     * is on. Any earlier origin error is cleared in both states.
     */
    private void setOriginStatus() {
        boolean flag = viewHolder.originFlagCheck.isChecked();
        if(flag) {
            viewHolder.originText.setVisibility(View.VISIBLE);
            viewHolder.originButton.setVisibility(View.VISIBLE);
            viewHolder.originLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.originText.setVisibility(View.GONE);
            viewHolder.originButton.setVisibility(View.GONE);
            viewHolder.originLayout.setVisibility(View.GONE);
        }
        viewHolder.originText.setEnabled(flag);
        viewHolder.originButton.setEnabled(flag);
        viewHolder.originLayout.setErrorEnabled(false);
    }

    /**
     * The adapter draws one row per entry of item.WorkingHours using the
     * frame_schedule_working_hour layout.
     */
    private void setWorkingHourFrame() {
        WorkingHourAdapter workingHourAdapter = new WorkingHourAdapter(getActivity(), R.layout.frame_schedule_working_hour, item.WorkingHours);
        viewHolder.scheduleWorkingHourGroup.setAdapter(workingHourAdapter);
    }

    private void setWorkingHourFrameStatus() {
        if(viewHolder.workingHourButton.isChecked()) {
            viewHolder.scheduleWorkingHourGroup.setVisibility(View.VISIBLE);
        } else {
            viewHolder.scheduleWorkingHourGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after returning from the place picker or cropper, so the image pager and origin
        // text reflect what those results wrote into item.
        loadList();
    }

    /**
     * Setting the same adapter again makes the pager rebuild its pages from item.imagesUri.
     */
    private void loadList() {
        viewHolder.imagePager.setAdapter(myListImageAdapter);
        viewHolder.originText.setText(item.origin_address);
    }

    /**
     * Called only on the first view creation; offline it shows a toast and leaves the hint and
     * labels at their defaults.
     */
    private void viewList() {
        if(FunctionsGlobal.isOnline(getActivity())) {
            viewListOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the token, language, component_view_uid and app uid to the partner info URL. A
     * successful response sets use_label_flag, writes the currency into the price hint and, when
     * labels are on, builds the category chips.
     */
    private void viewListOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_INFO, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        if (!jObj.isNull(TAG_LIST)) {
                            JSONObject jsonObject = jObj.getJSONObject(TAG_LIST);

                            // getInt and getString throw when the key is missing; the catch below
                            // then skips the rest of the setup.
                            use_label_flag = jsonObject.getInt(TAG_USE_LABEL_FLAG);

                            String label_default = jsonObject.getString(TAG_LABEL_DEFAULT);
                            String currency = null;
                            if(!jsonObject.isNull(TAG_CURRENCY)) {
                                currency = jsonObject.getString(TAG_CURRENCY);
                            }
                            // The price_hint resource gets the currency string; currency stays
                            // null when the response has a JSON null there.
                            viewHolder.priceLayout.setHint(String.format(Locale.getDefault(), getString(R.string.my_list_form_service_price_hint), currency));

                            // The label section is hidden first and shown again only when labels
                            // are enabled and at least one default exists.
                            viewHolder.labelListLayout.setVisibility(View.GONE);
                            viewHolder.labelList.setVisibility(View.GONE);

                            if(use_label_flag == 1) {
                                categories = new ArrayList<>();
                                if(label_default.length() > 0) {
                                    // Example: label_default "Spa, Massage " gives the unselected
                                    // categories "spa" and "massage"; an empty string gives none,
                                    // and the section stays hidden.
                                    for(String category : label_default.split(",")) {
                                        categories.add(new Category(category.trim().toLowerCase(), false));
                                    }
                                }
                                if(categories.size() > 0) {
                                    viewHolder.labelListLayout.setVisibility(View.VISIBLE);
                                    viewHolder.labelList.setVisibility(View.VISIBLE);

                                    CategoryLabelAdapter categoryLabelAdapter = new CategoryLabelAdapter(getContext(), categories);
                                    viewHolder.labelList.setAdapter(categoryLabelAdapter);

                                    // A row-direction flexbox starting from the left wraps the
                                    // label chips onto more lines as needed.
                                    FlexboxLayoutManager flexBoxLayoutManager = new FlexboxLayoutManager(getContext());
                                    flexBoxLayoutManager.setFlexDirection(FlexDirection.ROW);
                                    flexBoxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
                                    viewHolder.labelList.setLayoutManager(flexBoxLayoutManager);
                                }
                            }
                        }
                    } else {
                        // On a server error the message is logged and shown as a toast; the form
                        // keeps its defaults.
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            // Volley sends these as the form-encoded body of the POST.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                return params;

            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST_INFO);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the scroll offset is saved here; the form content is kept in item and the widgets.
        if(viewHolder != null)
            outState.putIntArray(SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            if(position != null) {
                // Delay then scroll
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
            }
        }
    }

    private void openOrigin() {
        // The result comes back in onActivityResult under REQUEST_MY_LIST_PLACE_SELECT_ORIGIN.
        startActivityForResult(new Intent(getContext(), PlacePickerActivity.class), ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN);
    }

    /**
     * Entry point for the check action and the variant dialog. After validation, connectivity and
     * login checks it copies the form into item and starts the create request. Every failure path
     * enables menuItem again, so only one save runs at a time.
     */
    private void saveList(MenuItem menuItem) {
        // Disabled at once so a second tap cannot send a duplicate create request while this one
        // is in flight.
        menuItem.setEnabled(false); // only can click once
        if(validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    String name = viewHolder.nameText.getText().toString();
                    String description = viewHolder.descriptionText.getText().toString();

                    long price = 0;
                    String price_text = viewHolder.priceText.getText().toString();
                    // An empty field would give 0, but validateList already rejects an empty price
                    // before this point.
                    if(price_text.length() > 0)
                        price = Long.parseLong(price_text);

                    item.title = name;
                    item.content = description;
                    // purchasable and use_variant are always true for listings saved from this
                    // form.
                    item.purchasable = true;
                    item.price = price;
                    item.working_hour = viewHolder.workingHourButton.isChecked();
                    item.by_appoinment = viewHolder.byAppoinmentButton.isChecked();
                    item.use_variant = true;
                    item.set_origin_flag = viewHolder.originFlagCheck.isChecked();
                    item.add_service = viewHolder.addServiceCheck.isChecked();

                    // Same origin check as in validateList; here it re-enables the menu item
                    // before returning.
                    if(item.set_origin_flag && item.origin_address == null) {
                        Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
                        menuItem.setEnabled(true);
                    } else {
                        saveListOnline(menuItem);
                    }
                } else {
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
     * Posts the full listing, including seven days of hours, origin, style, expiry, quantity and
     * labels. On success it stores the returned view_uid in item and starts one upload per filled
     * image slot. With no list in the response it finishes at once; on any error it enables the
     * check item again.
     */
    private void saveListOnline(final MenuItem menuItem) {
        // Request a string response from the provided URL.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_CREATE_SERVICE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_SERVICE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    if(!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        if(!jObj.isNull(TAG_LIST)) {
                            JSONObject jsonObject = jObj.getJSONObject(TAG_LIST);
                            // The returned view_uid is the key every image upload and finishSave
                            // use; title is sent back with each image.
                            String view_uid = jsonObject.getString(TAG_VIEW_UID);
                            String title = jsonObject.getString(TAG_TITLE);

                            // set view uid
                            item.view_uid = view_uid;

                            // save image
                            item.uploadFlag = new boolean[5]; // image upload flag
                            // Volley delivers responses on the main thread, so no upload can clear
                            // its flag during this loop. The check after the loop finishes at once
                            // when no slot had an image, and otherwise returns while any flag is
                            // set.
                            for (int i = 0; i < 5; i++) {
                                if(item.imagesUri[i] != null) {
                                    item.uploadFlag[i] = true; // set image upload flag
                                    // Each call shows the progress dialog, which checkCloseDialog
                                    // relies on to wait for the remaining uploads.
                                    saveListImageOnline(menuItem, view_uid, title, i);
                                }
                                else
                                    item.uploadFlag[i] = false; // set image upload flag
                            }

                            // check if there is no image being uploaded, the dialog is closed
                            checkCloseDialog();
                        } else {
                            // A success without a list object finishes the screen with
                            // item.view_uid left as it was.
                            finishSave();
                        }
                    } else {
                        String errorMsg =  jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_SERVICE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        // On a server or parse error the screen stays open and the check item is
                        // enabled for another try.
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_SERVICE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                menuItem.setEnabled(true);
            }
        })  {
            // Built when Volley creates the request body, so it reads item and the widgets as they
            // are at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));
                params.put(TAG_WORKING_HOUR, item.working_hour ? "1" : "0");
                params.put(TAG_BY_APPOINTMENT, item.by_appoinment ? "1" : "0");

                // Example: for i = 2 the fields day_3, day3_start_hour and so on come from
                // item.WorkingHours[2]; unchecked days are still sent with dayCheck "0".
                for(int i = 0; i < 7; i++) {
                    params.put(TAG_DAYS[i], item.WorkingHours[i].dayCheck ? "1" : "0");
                    params.put(TAG_START_HOURS[i], String.valueOf(item.WorkingHours[i].startTimeHour));
                    params.put(TAG_START_MINUTES[i], String.valueOf(item.WorkingHours[i].startTimeMinute));
                    params.put(TAG_END_HOURS[i], String.valueOf(item.WorkingHours[i].endTimeHour));
                    params.put(TAG_END_MINUTES[i], String.valueOf(item.WorkingHours[i].endTimeMinute));
                }

                if(item.parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }
                // Optional fields are sent as typed, so an empty field goes out as an empty
                // string.
                if(viewHolder.priceBeforeDiscountText.getText() != null) {
                    params.put(TAG_PRICE_BEFORE_DISCOUNT, viewHolder.priceBeforeDiscountText.getText().toString());
                }
                params.put(TAG_USE_VARIANT, item.use_variant ? "1" : "0");
                params.put(TAG_ADD_SERVICE, item.add_service ? "1" : "0");
                params.put(TAG_SET_ORIGIN_FLAG, item.set_origin_flag ? "1" : "0");
                // Origin address and coordinates are included only when the origin switch was on.
                if(item.set_origin_flag) {
                    params.put(TAG_ORIGIN_ADDRESS, item.origin_address);
                    params.put(TAG_ORIGIN_LAT, String.valueOf(item.origin_lat));
                    params.put(TAG_ORIGIN_LNG, String.valueOf(item.origin_lng));
                }
                // style is the spinner position: 0 hides the quantity field, and 1 and 2 are the
                // night and day quantity styles.
                params.put(TAG_STYLE, String.valueOf(viewHolder.useDateSpinner.getSelectedItemPosition()));
                if(expiredDateCalendar != null) {
                    String dateformat = getString(R.string.date_format);
                    SimpleDateFormat sdf = new SimpleDateFormat(dateformat, Locale.US);
                    params.put(TAG_EXPIRED_DATE, sdf.format(expiredDateCalendar.getTime()));
                } else {
                    params.put(TAG_EXPIRED_DATE, "");
                }
                if(viewHolder.quantityText.getText() != null) {
                    params.put(TAG_QUANTITY, viewHolder.quantityText.getText().toString());
                }
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                // Example: categories spa (selected), massage and nail (selected) give
                // ",spa,nail", and dropping the first comma sends "spa,nail"; with nothing
                // selected an empty label is sent.
                if(use_label_flag == 1 && categories.size() > 0) {
                    String label = "";
                    for(Category category : categories) {
                        if(category.selected) {
                            label += "," + category.name;
                        }
                    }
                    label = label.length() > 0 ? label.substring(1) : label;

                    params.put(TAG_LABEL, label);
                }
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_SERVICE);
    }

    /**
     * Uploads one image slot. It shows the progress dialog, and on success, server error, parse
     * error or network error alike it clears uploadFlag[position] and calls checkCloseDialog. The
     * screen therefore finishes once every slot has answered, whether or not each upload
     * succeeded.
     */
    private void saveListImageOnline(final MenuItem menuItem, final String view_uid, final String title, final int position) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        // showDialog does nothing when the dialog is already up, so parallel uploads share a
        // single dialog.
        showDialog();

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_UPLOAD_IMAGE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    // check error node in json
                    if (jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        // A server error is logged and the check item is enabled again, but the
                        // slot still counts as finished below.
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        menuItem.setEnabled(true);
                    }
                    // upload image already finish
                    item.uploadFlag[position] = false;

                    // check if there is no image being uploaded, the dialog is closed
                    checkCloseDialog();
                } catch (JSONException e) {
                    e.printStackTrace();

                    menuItem.setEnabled(true);

                    // upload image already finish
                    item.uploadFlag[position] = false;

                    // check if there is no image being uploaded, the dialog is closed
                    checkCloseDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure also marks this slot finished, so one failed upload cannot
                // keep the dialog open.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

                menuItem.setEnabled(true);

                // upload image already finish
                item.uploadFlag[position] = false;

                // check if there is no image being uploaded, the dialog is closed
                checkCloseDialog();
            }
        })  {
            @Override
            protected Map<String, String> getParams() {
                // The extension is taken from the file name in the URI path and is sent as
                // image_type and used to encode the image.
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(item.imagesUri[position].getPath())).toString());
                Bitmap bitmap = null;
                try {
                    // Below API 28 the MediaStore helper decodes the image; from 28 ImageDecoder
                    // is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), item.imagesUri[position]);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }
                    // The image is scaled to the my_list_image_max_width and
                    // my_list_image_max_height resources before encoding.
                    bitmap = FunctionsGlobal.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The bitmap is turned into a string by FunctionsGlobal.getStringImage with the
                // file extension and posted as the image field.
                String image = FunctionsGlobal.getStringImage(bitmap, fileExtension);

                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, title);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, fileExtension);
                // The slot index 0 to 4 is sent so the image is stored at the same position on the
                // listing.
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
    }

    /**
     * Checks the name and description against empty and minimum-length rules, the price for
     * emptiness and image slot 0 for presence, setting an error on each failing field. Working
     * hours are checked only when all of these pass. Returns false when any check fails.
     */
    @SuppressLint("StringFormatInvalid")
    private Boolean validateList() {
        Boolean validate = true;

        String empty = getString(R.string.form_error_empty);
        String min = getString(R.string.form_error_min_length);

        // Title
        String name_label = getString(R.string.my_list_form_product_name);
        int name_min = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // Empty and too-short give different messages; the min message gets the field label and
        // the minimum length from resources.
        if(viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(empty, name_label));
            validate = false;
        } else if (viewHolder.nameText.length() < name_min) {
            viewHolder.nameLayout.setError(String.format(min, name_label, name_min));
            validate = false;
        }

        // Description
        String description_label = getString(R.string.my_list_form_product_description);
        int description_min = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(empty, description_label));
            validate = false;
        }
        else if(viewHolder.descriptionText.length() < description_min) {
            viewHolder.descriptionLayout.setError(String.format(min, description_label, description_min));
            validate = false;
        }

        // Price
        String price_label = getString(R.string.my_list_form_product_price);
        if (viewHolder.priceText.length() == 0) {
            viewHolder.priceLayout.setError(String.format(empty, price_label));
            validate = false;
        }

        // Image
        if(item.imagesUri[0] == null) {
            // The image error is a plain TextView, so it is made visible and given the message
            // here; onActivityResult hides it again when slot 0 is filled.
            String image_error_label = getString(R.string.my_list_form_image);
            viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            viewHolder.imageErrorText.setText(String.format(empty, image_error_label));
            validate = false;
        }

        String start_time = getString(R.string.my_list_form_schedule_working_hour_start_time);
        String end_time = getString(R.string.my_list_form_schedule_working_hour_end_time);

        // check if working hour time valid
        if(validate) {
            // Every check also needs validate to be true, so only the first bad time gets a toast.
            // Example: day index 2 checked with startTimeHour -1 shows the start-time message with
            // the third entry of working_hour_days, and all later checks are skipped. Unchecked
            // days are never checked.
            for(int i = 0; i < 7; i++) {
                if(item.WorkingHours[i].dayCheck && validate && (item.WorkingHours[i].startTimeHour == -1 || item.WorkingHours[i].startTimeHour > 24)) {
                    String message = String.format(getString(R.string.my_list_service_time_error), start_time, getResources().getStringArray(R.array.working_hour_days)[i]);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    validate = false;
                }
                if(item.WorkingHours[i].dayCheck && validate && (item.WorkingHours[i].startTimeMinute == -1 || item.WorkingHours[i].startTimeMinute > 60)) {
                    String message = String.format(getString(R.string.my_list_service_time_error), start_time, getResources().getStringArray(R.array.working_hour_days)[i]);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    validate = false;
                }
                if(item.WorkingHours[i].dayCheck && validate && (item.WorkingHours[i].endTimeHour == -1 || item.WorkingHours[i].endTimeHour > 24)) {
                    String message = String.format(getString(R.string.my_list_service_time_error), end_time, getResources().getStringArray(R.array.working_hour_days)[i]);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    validate = false;
                }
                if(item.WorkingHours[i].dayCheck && validate && (item.WorkingHours[i].endTimeMinute == -1 || item.WorkingHours[i].endTimeMinute > 60)) {
                    String message = String.format(getString(R.string.my_list_service_time_error), end_time, getResources().getStringArray(R.array.working_hour_days)[i]);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    validate = false;
                }
            }
        }

        // check if set origin checked but origin not selected
        if(viewHolder.originFlagCheck.isChecked() && item.origin_address == null) {
            // Runs whatever the earlier results were: the origin switch is on but no place has
            // been picked yet.
            Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
            validate = false;
        }

        return validate;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called after the create response and after each image upload. While the dialog is showing it
     * returns as long as any slot still has its upload flag set, and the last upload to answer
     * dismisses the dialog and finishes. When the dialog was never shown, meaning no images, it
     * finishes at once.
     */
    private void checkCloseDialog() {
        if(pDialog.isShowing()) {
            for(int i = 0; i < 5; i++) {
                if(item.uploadFlag[i])
                    return;
            }
            pDialog.dismiss();
            finishSave();
        } else {
            pDialog.dismiss();
            finishSave();
        }
    }

    /**
     * Sets the activity result and closes the activity. With use_variant on and a view_uid known,
     * the result carries EXTRA_USE_VARIANT_FLAG 1 and the new listing's view_uid; otherwise it is
     * a bare RESULT_OK.
     */
    private void finishSave() {
        if(item != null && item.use_variant && item.view_uid != null) {
            Intent intent = new Intent();
            intent.putExtra(ConstantsExtras.EXTRA_USE_VARIANT_FLAG, 1);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);
            getActivity().setResult(Activity.RESULT_OK, intent);
        } else {
            getActivity().setResult(Activity.RESULT_OK);
        }
        // Closing the host activity also ends this fragment.
        getActivity().finish();
    }

    /**
     * Guards against calling show on a dialog that is already showing when several uploads start
     * in a row.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void onDestroy() {
        // Cancels the request held in strReq so its callbacks do not run after the fragment is
        // destroyed.
        if(strReq != null)
            strReq.cancel();

        super.onDestroy();
        // Reset so a fragment instance that is created again fetches server data and resets the
        // working hours once more.
        isFirst = true;
    }

    /**
     * Overrides the hook from MyListFragment; the value picks the slot that the next crop result
     * writes into.
     */
    @Override
    public void setImageIndex(int imageIndex) { this.imageIndex = imageIndex; }

    /**
     * Looks up every form widget once per inflated view, so the rest of the fragment reads fields
     * instead of calling findViewById again.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText descriptionText;
        public final TextInputLayout descriptionLayout;
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;
        public final CustomFontSwitch workingHourButton;
        public final CustomFontSwitch byAppoinmentButton;
        public final ListView scheduleWorkingHourGroup;
        public final AppCompatEditText priceBeforeDiscountText;
        public final Button useVariantButton;
        public final ListView useVariantList;
        public final Button originButton;
        public final AppCompatEditText originText;
        public final TextInputLayout originLayout;
        public final CustomFontSwitch originFlagCheck;
        public final Spinner useDateSpinner;
        public final AppCompatEditText expiredDateText;
        public final TextInputLayout expiredDateLayout;
        public final ImageView deleteExpired;
        public final AppCompatEditText quantityText;
        public final TextInputLayout quantityLayout;
        public final CustomFontSwitch addServiceCheck;
        public final Button addServiceButton;
        public final ListView serviceList;
        public final RecyclerView labelList;
        public final LinearLayout labelListLayout;

        /**
         * All ids must exist in fragment_my_list_service; a missing id leaves its field null.
         */
        public ViewHolder(View view) {
            scrollView = view.findViewById(R.id.scroll_view);
            imagePager = view.findViewById(R.id.image_pager);
            imageErrorText = view.findViewById(R.id.image_error);
            nameText = view.findViewById(R.id.list_name);
            nameLayout = view.findViewById(R.id.list_name_layout);
            descriptionText = view.findViewById(R.id.list_description);
            descriptionLayout = view.findViewById(R.id.list_description_layout);
            priceText = view.findViewById(R.id.list_price);
            priceLayout = view.findViewById(R.id.list_price_layout);
            workingHourButton = view.findViewById(R.id.list_service_schedule_working_hour);
            byAppoinmentButton = view.findViewById(R.id.list_service_schedule_by_appointment);
            scheduleWorkingHourGroup = view.findViewById(R.id.list_service_schedule_working_hour_group);
            priceBeforeDiscountText = view.findViewById(R.id.list_price_before_discount);
            useVariantButton = view.findViewById(R.id.list_use_variant_button);
            useVariantList = view.findViewById(R.id.list_use_variant_list);
            originButton = view.findViewById(R.id.list_origin_button);
            originText = view.findViewById(R.id.list_origin);
            originLayout = view.findViewById(R.id.list_origin_layout);
            originFlagCheck = view.findViewById(R.id.list_origin_flag);
            useDateSpinner = view.findViewById(R.id.list_use_date_flag);
            expiredDateText = view.findViewById(R.id.list_expired_date);
            expiredDateLayout = view.findViewById(R.id.list_expired_date_layout);
            deleteExpired = view.findViewById(R.id.delete_expired);
            quantityText = view.findViewById(R.id.list_quantity);
            quantityLayout = view.findViewById(R.id.list_quantity_layout);
            addServiceCheck = view.findViewById(R.id.list_add_service);
            addServiceButton = view.findViewById(R.id.list_add_service_button);
            serviceList = view.findViewById(R.id.list_service_list);
            labelList = view.findViewById(R.id.label_list);
            labelListLayout = view.findViewById(R.id.label_list_layout);
        }
    }
}
