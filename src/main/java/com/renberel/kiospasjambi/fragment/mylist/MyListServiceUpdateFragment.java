/*
 * Edits an existing service listing held in the host activity's Item. The form is filled from that
 * Item, the user's changes are written back into it, and the check menu action posts the whole
 * record to the update endpoint. After a successful update, each of up to five picked images is
 * uploaded in its own request. The activity finishes with RESULT_OK once every upload has
 * answered. The delete action asks for confirmation and then posts a delete request, while the
 * variant and courier-service sub-lists are edited in a dialog or child activity and refetched
 * through viewList when those report success. The Item, the shared progress dialog and the strReq
 * field are shared by all these request callbacks and lifecycle methods.
 */
package com.renberel.kiospasjambi.fragment.mylist;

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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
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
import com.renberel.kiospasjambi.act.mylistcourrierservice.MyListCourrierServiceCreateActivity;
import com.renberel.kiospasjambi.adapter.app.CategoryLabelAdapter;
import com.renberel.kiospasjambi.adapter.mylist.MyListImageAdapter;
import com.renberel.kiospasjambi.adapter.mylist.WorkingHourAdapter;
import com.renberel.kiospasjambi.adapter.mylistcourrier.MyListCourrierServiceAdapter;
import com.renberel.kiospasjambi.adapter.mylistproductvariant.MyListProductVariantAdapter;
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
import com.renberel.kiospasjambi.model.ListCourrierService;
import com.renberel.kiospasjambi.model.ListProductVariant;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;
import com.renberel.kiospasjambi.widget.dialog.MyListServiceVariantCreateDialog;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides setImageIndex from MyListFragment; the index it stores decides which slot of
 * item.imagesUri the next crop result fills.
 */
public class MyListServiceUpdateFragment extends MyListFragment {

    private final static String TAG = MyListServiceUpdateFragment.class.getSimpleName();

    /**
     * Each of these four names prefixes the log lines of one request kind and is also the tag
     * under which that request is added to the AppController queue.
     */
    private final static String TAG_UPDATE_MY_LIST_SERVICE = "update_my_list_service";
    private final static String TAG_DELETE_LIST = "delete_list";
    private final static String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private final static String TAG_VIEW_MY_LIST = "view_my_list";

    /**
     * Parameter names used in the POST bodies and in the parsed responses; the same constant is
     * used for both directions, so renaming a value changes what is sent and what is read back.
     */
    private final static String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private final static String TAG_VIEW_UID = "view_uid";
    private final static String TAG_TITLE = "title";
    private final static String TAG_LIST = "list";
    private final static String TAG_CONTENT = "content";
    private final static String TAG_PURCHASABLE = "purchasable";
    private final static String TAG_PRICE = "price";

    private final static String TAG_WORKING_HOUR = "working_hour";
    /**
     * Parallel arrays indexed 0 to 6. Entry i names the parameters built from
     * item.WorkingHours[i], so each of these arrays and WorkingHours must hold at least seven
     * entries to match the loop bound in getParams.
     */
    private final static String[] TAG_DAYS = {"day_1","day_2","day_3","day_4","day_5","day_6","day_7"};
    private final static String[] TAG_START_HOURS = {"day1_start_hour","day2_start_hour","day3_start_hour","day4_start_hour","day5_start_hour","day6_start_hour","day7_start_hour"};
    private final static String[] TAG_START_MINUTES = {"day1_start_minute","day2_start_minute","day3_start_minute","day4_start_minute","day5_start_minute","day6_start_minute","day7_start_minute"};
    private final static String[] TAG_END_HOURS = {"day1_end_hour","day2_end_hour","day3_end_hour","day4_end_hour","day5_end_hour","day6_end_hour","day7_end_hour"};
    private final static String[] TAG_END_MINUTES = {"day1_end_minute","day2_end_minute","day3_end_minute","day4_end_minute","day5_end_minute","day6_end_minute","day7_end_minute"};
    private final static String TAG_BY_APPOINTMENT = "by_appointment";


    /**
     * Keys of the image upload request; position carries the slot index 0 to 4 that the image came
     * from.
     */
    private final static String TAG_IMAGE = "image";
    private final static String TAG_IMAGE_TYPE = "image_type";
    private final static String TAG_POSITION = "position";

    /**
     * These keys are only added when item.change_menu or item.change_parent is true; when the flag
     * is false the key is left out of the body, not sent as "0".
     */
    private final static String TAG_CHANGE_COMPONENT_VIEW_UID = "change_component_view_uid";
    private final static String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private final static String TAG_CHANGE_PARENT_VIEW_UID = "change_parent_view_uid";
    private final static String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";

    /**
     * TAG_LIST_PRODUCT_VARIANT and TAG_LIST_COURRIER_SERVICE are only read from the view response,
     * while use_variant and add_service are sent as "1" or "0".
     */
    private final static String TAG_USE_VARIANT = "use_variant";
    private final static String TAG_LIST_PRODUCT_VARIANT = "list_product_variant";

    private final static String TAG_ADD_SERVICE = "add_service";
    private final static String TAG_LIST_COURRIER_SERVICE = "list_courrier_service";

    /**
     * The address, lat and lng keys are only sent when set_origin_flag is true; the flag key
     * itself is always sent.
     */
    private final static String TAG_SET_ORIGIN_FLAG = "set_origin_flag";
    private final static String TAG_ORIGIN_ADDRESS = "origin_address";
    private final static String TAG_ORIGIN_LAT = "origin_lat";
    private final static String TAG_ORIGIN_LNG = "origin_lng";

    /**
     * style is the spinner position, expired_date is sent as an empty string when no date is
     * chosen, and quantity is the raw field text.
     */
    private final static String TAG_STYLE = "style";
    private final static String TAG_EXPIRED_DATE = "expired_date";
    private final static String TAG_QUANTITY = "quantity";

    /**
     * The value is the selected category names joined by commas, built in getParams.
     */
    private final static String TAG_LABEL = "label";

    /**
     * Created in onCreateView; every method that touches a widget assumes it is already set.
     */
    private ViewHolder viewHolder;
    /**
     * One dialog shared by all image uploads. checkCloseDialog uses whether it is showing to tell
     * whether any upload was started.
     */
    private ProgressDialog pDialog;
    private MyListImageAdapter myListImageAdapter;
    /**
     * Holds the most recently built request only, and each new request overwrites it. onStop
     * cancels whatever it holds at that moment. It is also handed to MyListImageAdapter with its
     * value at the time the adapter is built.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Model supplied by the host activity. Form values, image URIs, working hours and upload flags
     * all live here. Request code reaches it as MyListServiceUpdateFragment.this.item because the
     * MenuItem parameters named item shadow this field.
     */
    private Item item;
    /**
     * Slot index set through setImageIndex and read when a crop result arrives.
     */
    private int imageIndex;
    /**
     * Built only in loadListData and only when use_label_flag is 1. getParams tests that flag
     * before calling size(), so the null case is not reached there.
     */
    private ArrayList<Category> categories;

    /**
     * A null value means no expiry date. The delete icon sets it to null, and the date picker
     * creates a new instance when a date is chosen.
     */
    private Calendar expiredDateCalendar = Calendar.getInstance();

    /**
     * Bundle key for the saved scroll offset, stored as int[]{x, y}.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * True after onCreate and onDestroy, and cleared on the first onCreateView. It decides whether
     * loadListData runs for a new view.
     */
    private boolean isFirst = true;

    public MyListServiceUpdateFragment() {
        // Without this flag the check and delete menu would not be created, and
        // onOptionsItemSelected would never be reached.
        setHasOptionsMenu(true);
    }

    /**
     * Takes no arguments; all data comes from the host activity inside init.
     */
    public static MyListServiceUpdateFragment newInstance() {
        return new MyListServiceUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the first-load gate so a newly created fragment instance fills the form from
        // item.
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_service, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // Must run before loadListData and loadList, because it assigns item, prefManager, pDialog
        // and the image adapter that those calls use.
        init();

        // Only the first view created for this fragment instance runs loadListData. A later
        // recreated view skips it, which avoids showing the new-service confirmation again and
        // avoids refilling fields from item.
        if (isFirst) {
            isFirst = false;
            //load list data from the item
            loadListData();
            // loadList also runs on every onResume; calling it here fills the schedule and origin
            // text as soon as the view exists.
            loadList();
        }

        // This check is not gated by isFirst, so every view creation with this extra set to 1, for
        // an item of type 1, shows the toast and opens the variant creation dialog again.
        if (getActivity().getIntent().getIntExtra(ConstantsExtras.EXTRA_USE_VARIANT_FLAG, 0) == 1) {
            if (item != null) {
                if (item.type == 1) {
                    Toast.makeText(getContext(), getString(R.string.need_variant_service), Toast.LENGTH_LONG).show();
                    MyListServiceVariantCreateDialog myListServiceVariantCreateDialog = new MyListServiceVariantCreateDialog();
                    myListServiceVariantCreateDialog.init(item.view_uid, 1, item.app_use_quantity, this);
                    myListServiceVariantCreateDialog.show(getActivity().getSupportFragmentManager(), String.valueOf(ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE));
                    myListServiceVariantCreateDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                }
            }
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // prefManager is assigned in init, so this relies on onCreateView having run. The
        // layout-color preference picks the black icon menu or the default one.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_delete_black, menu);
        } else {
            inflater.inflate(R.menu.check_delete, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop result: on success the cropped content URI replaces slot imageIndex. On error only
        // the message is logged and the slot keeps its old value.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                item.imagesUri[imageIndex] = result.getUriContent();
                // Setting the same adapter again makes the pager rebuild its pages, so the new
                // image shows without a separate refresh call.
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                // Only slot 0 clears the image error text, which ties that message to the first
                // image.
                if (imageIndex == 0) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE || requestCode == ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE) {
            if (resultCode == Activity.RESULT_OK) {
                viewList();
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN) {
            // Missing coordinates fall back to 0. The origin text field is not set here; onResume
            // runs after this callback and loadList copies item.origin_address into it.
            if (resultCode == Activity.RESULT_OK) {
                item.origin_lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0);
                item.origin_lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0);
                item.origin_address = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_COURRIER_SERVICE_CREATE || requestCode == ConstantRequests.REQUEST_MY_LIST_COURRIER_SERVICE_UPDATE) {
            if (resultCode == Activity.RESULT_OK) {
                viewList();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // The item here is the MenuItem. It is passed on so the request code can disable it while
        // a request runs and re-enable it on failure.
        if (itemId == R.id.check) {
            //close keyboard
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            updateList(item);
        } else if (itemId == R.id.delete) {
            //close keyboard
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            deleteList(item);
        }

        // The superclass result is returned even for handled actions.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The rest of init dereferences item (for example item.currency below), so it needs a
     * MyListActivity host that returns a non-null Item. Otherwise item keeps its earlier value,
     * which is null on first creation.
     */
    private void init() {
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }


        //init shared preference helper
        prefManager = new PrefManager(getActivity());

        // The price hint is a format string filled with the item's currency.
        viewHolder.priceLayout.setHint(String.format(Locale.getDefault(), getString(R.string.my_list_form_service_price_hint), item.currency));

        // Not cancelable, so the user cannot dismiss it while uploads are pending.
        // checkCloseDialog reads isShowing to decide whether to wait.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // Each of these three watchers clears the error state that validateList puts on its layout
        // as soon as the user edits that field.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The switch only toggles visibility of the schedule list; the schedule values stay in
        // item.WorkingHours either way.
        viewHolder.workingHourButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setWorkingHourFrameStatus();
            }
        });

        // Opens the same variant creation dialog as the EXTRA_USE_VARIANT_FLAG path in
        // onCreateView. This fragment is passed as the callback target.
        viewHolder.useVariantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyListServiceVariantCreateDialog myListServiceVariantCreateDialog = new MyListServiceVariantCreateDialog();
                myListServiceVariantCreateDialog.init(item.view_uid, 1, item.app_use_quantity, MyListServiceUpdateFragment.this);
                myListServiceVariantCreateDialog.show(getActivity().getSupportFragmentManager(), String.valueOf(ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE));
                myListServiceVariantCreateDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
            }
        });

        // Shows the variants already in item, if any. The list is replaced later by
        // viewListOnline.
        setVariantsAdapter();

        viewHolder.originButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrigin();
            }
        });

        // The checked listener fires only when the state actually changes, so setChecked in
        // loadListData reaches setOriginStatus only when the stored flag differs from the current
        // state.
        viewHolder.originFlagCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setOriginStatus();
            }
        });
        // Applies the switch's current state once, so the origin controls start hidden or shown
        // before any toggle.
        setOriginStatus();

        viewHolder.deleteExpired.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing sets the calendar to null and empties the field; getParams then sends
                // an empty expired_date.
                expiredDateCalendar = null;
                updateLabel(viewHolder.expiredDateText, expiredDateCalendar);
            }
        });

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker recreates the calendar if it was cleared. Only year, month and day
                // are set, so the time of day stays whatever the instance already held.
                if (expiredDateCalendar == null) {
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
                // The picker opens on the chosen date, or on today when no expiry is set.
                if (expiredDateCalendar != null) {
                    new DatePickerDialog(getActivity(), date, expiredDateCalendar
                            .get(Calendar.YEAR), expiredDateCalendar.get(Calendar.MONTH),
                            expiredDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
                } else {
                    Calendar calendar = Calendar.getInstance();
                    new DatePickerDialog(getActivity(), date, calendar
                            .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });

        // The spinner entries come from a string array resource. The selected position is sent as
        // style and is restored from item.style in loadListData.
        ArrayAdapter<CharSequence> adapterStyle = ArrayAdapter.createFromResource(getContext(),
                R.array.item_service_order_style,
                R.layout.simple_spinner_item);
        adapterStyle.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.useDateSpinner.setAdapter(adapterStyle);

        viewHolder.useDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions 1 and 2 show the quantity field with a night or day hint, and any
                // other position hides it. getParams still sends the quantity text even while the
                // field is hidden.
                if (position == 1) {
                    viewHolder.quantityLayout.setVisibility(View.VISIBLE);
                    viewHolder.quantityLayout.setHint(getString(R.string.my_list_form_service_style_use_date_night_quantity));
                } else if (position == 2) {
                    viewHolder.quantityLayout.setVisibility(View.VISIBLE);
                    viewHolder.quantityLayout.setHint(getString(R.string.my_list_form_service_style_use_date_day_quantity));
                } else {
                    viewHolder.quantityLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // This uses a click listener rather than a checked listener, and setChecked does not
        // trigger clicks. That is why loadListData calls setAddService itself after restoring the
        // state.
        viewHolder.addServiceCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAddService();
            }
        });

        viewHolder.addServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The child activity gets the listing's view_uid. Its result comes back as
                // REQUEST_MY_LIST_COURRIER_SERVICE_CREATE and triggers viewList.
                Intent intent = new Intent(getContext(), MyListCourrierServiceCreateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);
                startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_COURRIER_SERVICE_CREATE);
            }
        });

        // Does nothing while item.listCourrierServices is null; viewListOnline calls it again
        // after fetching the list.
        setServiceAdapter();


        //set text color
        CustomColor.changeTextColor(getContext(), viewHolder.originButton);
        CustomColor.changeTextColor(getContext(), viewHolder.useVariantButton);
        CustomColor.changeTextColor(getContext(), viewHolder.addServiceButton);
    }

    /**
     * Formats with the date_format resource in Locale.US, the same pattern and locale getParams
     * uses for expired_date. A null calendar empties the field.
     */
    private void updateLabel(EditText editText, Calendar calendar) {
        String myFormat = getString(R.string.date_format);
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        if (calendar != null) {
            editText.setText(sdf.format(calendar.getTime()));
        } else {
            editText.setText(null);
        }
    }

    /**
     * Shows or hides both the add button and the courier list together, following the switch.
     */
    private void setAddService() {
        if (viewHolder.addServiceCheck.isChecked()) {
            viewHolder.addServiceButton.setVisibility(View.VISIBLE);
            viewHolder.serviceList.setVisibility(View.VISIBLE);
        } else {
            viewHolder.addServiceButton.setVisibility(View.GONE);
            viewHolder.serviceList.setVisibility(View.GONE);
        }
    }

    /**
     * Besides hiding the origin text, button and layout, it disables them and clears any earlier
     * error, so a stale origin error does not remain after the switch is turned off.
     */
    private void setOriginStatus() {
        boolean data = viewHolder.originFlagCheck.isChecked();
        if (data) {
            viewHolder.originText.setVisibility(View.VISIBLE);
            viewHolder.originButton.setVisibility(View.VISIBLE);
            viewHolder.originLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.originText.setVisibility(View.GONE);
            viewHolder.originButton.setVisibility(View.GONE);
            viewHolder.originLayout.setVisibility(View.GONE);
        }
        viewHolder.originText.setEnabled(data);
        viewHolder.originButton.setEnabled(data);
        viewHolder.originLayout.setErrorEnabled(false);
    }

    /**
     * A new adapter over item.WorkingHours is set on each call. This list shows the same array
     * that validateList checks and getParams sends.
     */
    private void setWorkingHourFrame() {
        WorkingHourAdapter workingHourAdapter = new WorkingHourAdapter(getActivity(),
                R.layout.frame_schedule_working_hour, item.WorkingHours);
        viewHolder.scheduleWorkingHourGroup.setAdapter(workingHourAdapter);
    }

    private void setWorkingHourFrameStatus() {
        if (viewHolder.workingHourButton.isChecked()) {
            viewHolder.scheduleWorkingHourGroup.setVisibility(View.VISIBLE);
        } else {
            viewHolder.scheduleWorkingHourGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Guards against both a null item and a null courier list; a new adapter is built each time
     * the list is replaced.
     */
    private void setServiceAdapter() {
        if (item != null) {
            if (item.listCourrierServices != null) {
                MyListCourrierServiceAdapter courrierServiceAdapter = new MyListCourrierServiceAdapter(getActivity(), R.layout.list_my_list_courrier_service,
                        item.listCourrierServices, item, this);
                viewHolder.serviceList.setAdapter(courrierServiceAdapter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including right after onActivityResult, so the origin text and
        // image pager pick up values changed by child activities.
        loadList();
    }

    /**
     * Copies the item's stored values into the form once per fragment instance. It also forces
     * purchasable and use_variant to true.
     */
    private void loadListData() {
        if (item != null) {
            // The confirmation shows only for an item of type 1 that does not use variants yet.
            // Yes just closes the dialog, and Cancel finishes the host activity.
            if (!item.use_variant && item.type == 1) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_service_new_confirmation_title))
                        .setMessage(getString(R.string.my_list_service_new_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), null)
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().finish();
                                    }
                                })
                        .create();
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            }

            // Both flags are set to true whatever the user answers, so the confirmation does not
            // reappear for this Item, and use_variant is always sent as "1".
            item.purchasable = true;
            item.use_variant = true;

            viewHolder.nameText.setText(item.title);
            viewHolder.descriptionText.setText(item.content);
            // The numeric price is shown as plain digits; for example, 0 shows as "0", which
            // counts as non-empty in validateList.
            viewHolder.priceText.setText(String.valueOf(item.price));

            viewHolder.workingHourButton.setChecked(item.working_hour);
            viewHolder.byAppoinmentButton.setChecked(item.by_appoinment);

            // Replaces the adapter built in init with one created after the fields above are
            // filled.
            myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
            viewHolder.imagePager.setAdapter(myListImageAdapter);

            viewHolder.addServiceCheck.setChecked(item.add_service);
            // Needed because restoring the switch with setChecked does not fire its click
            // listener.
            setAddService();

            viewHolder.priceBeforeDiscountText.setText(String.valueOf(item.price_before_discount));

            viewHolder.originFlagCheck.setChecked(item.set_origin_flag);

            // Clamps an out-of-range stored style to the last spinner entry. For example, with
            // three entries a stored style of 5 selects position 2.
            int style = item.style;
            String[] itemServiceOrderStyle = getResources().getStringArray(R.array.item_service_order_style);
            if (item.style >= itemServiceOrderStyle.length) {
                style = itemServiceOrderStyle.length - 1;
            }
            viewHolder.useDateSpinner.setSelection(style);

            // Stored expiry dates are parsed as yyyy-MM-dd. If parsing fails the exception is
            // printed and expiredDateCalendar is set to null; a null date sets it to null as well.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (item.expired_date != null) {
                try {
                    Date date = sdf.parse(item.expired_date);
                    expiredDateCalendar.setTime(date);
                    updateLabel(viewHolder.expiredDateText, expiredDateCalendar);
                } catch (ParseException e) {
                    e.printStackTrace();
                    expiredDateCalendar = null;
                }
            } else {
                expiredDateCalendar = null;
            }

            viewHolder.quantityText.setText(String.valueOf(item.quantity));

            // The label area starts hidden and is shown only when use_label_flag is 1 and at least
            // one default label exists.
            viewHolder.labelListLayout.setVisibility(View.GONE);
            viewHolder.labelList.setVisibility(View.GONE);
            if (item.use_label_flag == 1) {
                categories = new ArrayList<>();

                // Each default label is trimmed and lowercased, and it is marked selected when the
                // item's own comma list contains that exact string. For example, label_default
                // "Spa, Massage" with label "spa,massage" yields two selected categories named
                // "spa" and "massage".
                if (item.label_default != null && item.label_default.length() > 0) {

                    List<String> labels = new ArrayList<>();

                    if (item.label != null && item.label.length() > 0) {
                        labels = Arrays.asList(item.label.split(","));
                    }

                    for (String label : item.label_default.split(",")) {
                        categories.add(new Category(label.trim().toLowerCase(), labels.contains(label.trim().toLowerCase())));
                    }
                }

                if (categories.size() > 0) {
                    viewHolder.labelListLayout.setVisibility(View.VISIBLE);

                    viewHolder.labelList.setVisibility(View.VISIBLE);

                    CategoryLabelAdapter categoryAdapter = new CategoryLabelAdapter(getContext(), categories);
                    viewHolder.labelList.setAdapter(categoryAdapter);

                    // Flexbox lays the label chips out in rows that wrap, aligned to the start.
                    FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
                    layoutManager.setFlexDirection(FlexDirection.ROW);
                    layoutManager.setJustifyContent(JustifyContent.FLEX_START);
                    viewHolder.labelList.setLayoutManager(layoutManager);

                }
            }
        }
    }

    /**
     * Refreshes parts of the form that child activities or adapters may change: the schedule list,
     * the image pager and the origin text. It runs on first creation and on every resume.
     */
    private void loadList() {
        setWorkingHourFrame();
        setWorkingHourFrameStatus();

        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // The origin text mirrors item.origin_address only while the origin switch is on, and is
        // emptied otherwise.
        if (viewHolder.originFlagCheck.isChecked()) {
            viewHolder.originText.setText(item.origin_address);
        } else {
            viewHolder.originText.setText(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // viewHolder is null if the state is saved before any view was created, so the save is
        // skipped in that case.
        if (viewHolder != null) {
            outState.putIntArray(SCROLL_POSITION,
                    new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }

        final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
        if (position != null) {
            // The scroll is posted to the view's queue so it runs after the pending layout, when
            // the content height allows the saved offset.
            viewHolder.scrollView.post(new Runnable() {
                public void run() {
                    viewHolder.scrollView.scrollTo(position[0], position[1]);
                }
            });
        }
    }

    /**
     * Looks up every form widget once. The holder is kept as the view's tag and in the viewHolder
     * field.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final EditText nameText;
        public final TextInputLayout nameLayout;
        public final EditText descriptionText;
        public final TextInputLayout descriptionLayout;
        public final EditText priceText;
        public final TextInputLayout priceLayout;
        public final CustomFontSwitch workingHourButton;
        public final CustomFontSwitch byAppoinmentButton;
        public final ListView scheduleWorkingHourGroup;
        public final EditText priceBeforeDiscountText;
        public final Button useVariantButton;
        public final ListView useVariantList;
        public final CustomFontSwitch originFlagCheck;
        public final Button originButton;
        public final EditText originText;
        public final TextInputLayout originLayout;
        public final Spinner useDateSpinner;
        public final EditText expiredDateText;
        public final TextInputLayout expiredDateLayout;
        public final ImageView deleteExpired;
        public final EditText quantityText;
        public final TextInputLayout quantityLayout;
        public final CustomFontSwitch addServiceCheck;
        public final Button addServiceButton;
        public final ListView serviceList;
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
            priceText = view.findViewById(R.id.list_price);
            priceLayout = view.findViewById(R.id.list_price_layout);
            workingHourButton = view.findViewById(R.id.list_service_schedule_working_hour);
            byAppoinmentButton = view.findViewById(R.id.list_service_schedule_by_appointment);
            scheduleWorkingHourGroup = view.findViewById(R.id.list_service_schedule_working_hour_group);
            priceBeforeDiscountText = view.findViewById(R.id.list_price_before_discount);
            useVariantButton = view.findViewById(R.id.list_use_variant_button);
            useVariantList = view.findViewById(R.id.list_use_variant_list);
            originFlagCheck = view.findViewById(R.id.list_origin_flag);
            originButton = view.findViewById(R.id.list_origin_button);
            originText = view.findViewById(R.id.list_origin);
            originLayout = view.findViewById(R.id.list_origin_layout);
            useDateSpinner = view.findViewById(R.id.list_use_date_flag);
            expiredDateText = view.findViewById(R.id.list_expired_date);
            expiredDateLayout = view.findViewById(R.id.list_expired_date_layout);
            deleteExpired = view.findViewById(R.id.delete_expired);
            quantityText = view.findViewById(R.id.list_quantity);
            quantityLayout = view.findViewById(R.id.list_quantity_layout);
            addServiceCheck = view.findViewById(R.id.list_add_service);
            addServiceButton = view.findViewById(R.id.list_add_service_button);
            serviceList = view.findViewById(R.id.list_service_list);

            // These two use the generic findViewById without a cast, so their types come from the
            // field declarations.
            labelList = view.findViewById(R.id.label_list);
            labelListLayout = view.findViewById(R.id.label_list_layout);
        }
    }

    /**
     * The chosen place comes back in onActivityResult under REQUEST_MY_LIST_PLACE_SELECT_ORIGIN.
     */
    private void openOrigin() {
        Intent intent = new Intent(getContext(), PlacePickerActivity.class);
        startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN);
    }

    /**
     * Update list based on user's input data
     */
    private void updateList(final MenuItem item) {
        // The menu item is disabled so repeated taps cannot send several updates. Every path below
        // that does not send re-enables it, and updateListOnline re-enables it on failure.
        item.setEnabled(false);

        // Validation comes first, then connectivity, then login; each failure shows its own
        // message and stops.
        if (validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {

                if (prefManager.isLoggedIn()) {
                    String name = viewHolder.nameText.getText().toString();
                    String content = viewHolder.descriptionText.getText().toString();

                    // An empty field leaves the price at 0, though validateList has already
                    // rejected an empty price by this point.
                    long price = 0;
                    String priceString = viewHolder.priceText.getText().toString();
                    if (priceString.length() > 0) {
                        price = Long.parseLong(priceString);
                    }

                    // Form values are copied into the shared item before the request, because
                    // getParams reads most fields from item. Price before discount, style, expiry,
                    // quantity and labels are read straight from the widgets instead.
                    this.item.title = name;
                    this.item.content = content;
                    this.item.purchasable = true;
                    this.item.price = price;

                    this.item.working_hour = viewHolder.workingHourButton.isChecked();
                    this.item.by_appoinment = viewHolder.byAppoinmentButton.isChecked();

                    this.item.set_origin_flag = viewHolder.originFlagCheck.isChecked();

                    this.item.add_service = viewHolder.addServiceCheck.isChecked();

                    // The same origin condition is also checked in validateList. When it holds,
                    // the request is not sent and the button is enabled again.
                    if (this.item.set_origin_flag && this.item.origin_address == null) {
                        Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    } else {
                        updateListOnline(item);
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

    private void updateListOnline(final MenuItem item) {

        // Posts the full listing; on success it either uploads pending images or finishes the
        // activity.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_UPDATE_SERVICE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_SERVICE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                            if (!error) {
                                // With a list object in the response, a new five-slot uploadFlag
                                // array is built. Each slot holding a picked URI is marked true
                                // and its upload starts; empty slots are marked false.
                                if (!jObj.isNull(TAG_LIST)) {
                                    JSONObject listObject = jObj.getJSONObject(TAG_LIST);
                                    String view_uid = listObject.getString(TAG_VIEW_UID);
                                    String title = listObject.getString(TAG_TITLE);

                                    //upload image
                                    MyListServiceUpdateFragment.this.item.uploadFlag = new boolean[5];
                                    for (int i = 0; i < 5; i++) {
                                        if (MyListServiceUpdateFragment.this.item.imagesUri[i] != null) {
                                            MyListServiceUpdateFragment.this.item.uploadFlag[i] = true;
                                            saveListImageOnline(item, view_uid, title, i);
                                        } else {
                                            MyListServiceUpdateFragment.this.item.uploadFlag[i] = false;
                                        }
                                    }

                                    // If no slot started an upload, the dialog is not showing, so
                                    // this finishes the activity at once. Otherwise it returns and
                                    // the last upload response finishes it.
                                    checkCloseDialog();
                                } else {
                                    // A success without a list object finishes with RESULT_OK and
                                    // uploads no images.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String error_msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_SERVICE, ConstantsTag.TAG_LOG_ERROR, error_msg));

                                Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();

                                // A server-reported error shows its message and enables the check
                                // item again for another try.
                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = error.getMessage();
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_SERVICE, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                item.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Every value is read at the moment Volley asks for the body, so it reflects item
                // and widget state at send time.
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, MyListServiceUpdateFragment.this.item.component_view_uid);
                params.put(TAG_VIEW_UID, MyListServiceUpdateFragment.this.item.view_uid);
                params.put(TAG_TITLE, MyListServiceUpdateFragment.this.item.title);
                params.put(TAG_CONTENT, MyListServiceUpdateFragment.this.item.content);
                params.put(TAG_PURCHASABLE, MyListServiceUpdateFragment.this.item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(MyListServiceUpdateFragment.this.item.price));

                params.put(TAG_WORKING_HOUR, MyListServiceUpdateFragment.this.item.working_hour ? "1" : "0");
                params.put(TAG_BY_APPOINTMENT, MyListServiceUpdateFragment.this.item.by_appoinment ? "1" : "0");
                // Sends seven days of schedule as flattened keys. For example, day index 0
                // produces day_1, day1_start_hour, day1_start_minute, day1_end_hour and
                // day1_end_minute.
                for (int i = 0; i < 7; i++) {
                    params.put(TAG_DAYS[i], MyListServiceUpdateFragment.this.item.WorkingHours[i].dayCheck ? "1" : "0");
                    params.put(TAG_START_HOURS[i], String.valueOf(MyListServiceUpdateFragment.this.item.WorkingHours[i].startTimeHour));
                    params.put(TAG_START_MINUTES[i], String.valueOf(MyListServiceUpdateFragment.this.item.WorkingHours[i].startTimeMinute));
                    params.put(TAG_END_HOURS[i], String.valueOf(MyListServiceUpdateFragment.this.item.WorkingHours[i].endTimeHour));
                    params.put(TAG_END_MINUTES[i], String.valueOf(MyListServiceUpdateFragment.this.item.WorkingHours[i].endTimeMinute));
                }

                if (MyListServiceUpdateFragment.this.item.change_menu) {
                    params.put(TAG_CHANGE_COMPONENT_VIEW_UID, "1");
                }

                if (MyListServiceUpdateFragment.this.item.change_parent) {
                    params.put(TAG_CHANGE_PARENT_VIEW_UID, "1");
                    if (MyListServiceUpdateFragment.this.item.parent_view_uid != null) {
                        params.put(TAG_PARENT_VIEW_UID, MyListServiceUpdateFragment.this.item.parent_view_uid);
                    }
                }

                // The raw field text is sent, so an empty field sends an empty string.
                if (viewHolder.priceBeforeDiscountText.getText() != null) {
                    params.put(TAG_PRICE_BEFORE_DISCOUNT, viewHolder.priceBeforeDiscountText.getText().toString());
                }

                params.put(TAG_USE_VARIANT, MyListServiceUpdateFragment.this.item.use_variant ? "1" : "0");
                params.put(TAG_ADD_SERVICE, MyListServiceUpdateFragment.this.item.add_service ? "1" : "0");

                //Add origin
                params.put(TAG_SET_ORIGIN_FLAG, MyListServiceUpdateFragment.this.item.set_origin_flag ? "1" : "0");
                if (MyListServiceUpdateFragment.this.item.set_origin_flag) {
                    params.put(TAG_ORIGIN_ADDRESS, MyListServiceUpdateFragment.this.item.origin_address);
                    params.put(TAG_ORIGIN_LAT, String.valueOf(MyListServiceUpdateFragment.this.item.origin_lat));
                    params.put(TAG_ORIGIN_LNG, String.valueOf(MyListServiceUpdateFragment.this.item.origin_lng));
                }

                // The style value is the spinner's selected position, matching the index restored
                // in loadListData.
                params.put(TAG_STYLE, String.valueOf(viewHolder.useDateSpinner.getSelectedItemPosition()));

                // A chosen date is sent in the date_format pattern in Locale.US; a cleared date is
                // sent as an empty string.
                if (expiredDateCalendar != null) {
                    String myFormat = getString(R.string.date_format);
                    SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                    params.put(TAG_EXPIRED_DATE, sdf.format(expiredDateCalendar.getTime()));
                } else {
                    params.put(TAG_EXPIRED_DATE, "");
                }

                if (viewHolder.quantityText.getText() != null) {
                    params.put(TAG_QUANTITY, viewHolder.quantityText.getText().toString());
                }

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                // Selected names are joined with a leading comma, and then the first character is
                // dropped. For example, "spa" and "massage" selected give ",spa,massage" and then
                // "spa,massage". With none selected an empty string is sent.
                if (MyListServiceUpdateFragment.this.item.use_label_flag == 1 && categories.size() > 0) {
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


                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_SERVICE);
    }

    /**
     * Delete list based on user's input data
     */
    private void deleteList(final MenuItem item) {
        // The confirmation dialog appears only when online and logged in. The menu item stays
        // enabled until Yes is pressed.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_delete_confirmation_title))
                        .setMessage(getString(R.string.my_list_delete_confirmation_message))
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteListOnline(item);
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();

            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteListOnline(final MenuItem item) {

        // Disabled while the delete request runs, and enabled again on any error or unparsable
        // response.
        item.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_DELETE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                            // A successful delete finishes with RESULT_OK so the caller can
                            // refresh its list.
                            if (!error) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String error_msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_ERROR, error_msg));

                                Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();

                                item.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            item.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = error.getMessage();
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                item.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, MyListServiceUpdateFragment.this.item.component_view_uid);
                params.put(TAG_VIEW_UID, MyListServiceUpdateFragment.this.item.view_uid);

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_LIST);
    }

    /**
     * Uploads the image in the slot at position for the listing given by view_uid. Every outcome (success,
     * server error, bad JSON or network error) clears that slot's flag and calls checkCloseDialog.
     * So the activity finishes with RESULT_OK after all uploads have answered, even if some
     * failed.
     */
    private void saveListImageOnline(final MenuItem item, final String view_uid, final String name, final int position) {
        pDialog.setMessage(this.getResources().getString(R.string.upload_image));
        // showDialog skips showing again when an earlier upload already opened the dialog.
        showDialog();

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_UPLOAD_IMAGE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                            if (error) {
                                String error_msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, error_msg));
                                Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();

                                // A server error only logs and re-enables the menu item; execution
                                // continues to clear the flag, so the close check still counts
                                // this slot as done.
                                item.setEnabled(true);
                            }

                            MyListServiceUpdateFragment.this.item.uploadFlag[position] = false;

                            checkCloseDialog();

                        } catch (JSONException e) {
                            e.printStackTrace();

                            item.setEnabled(true);
                            MyListServiceUpdateFragment.this.item.uploadFlag[position] = false;

                            checkCloseDialog();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = error.getMessage();
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

                item.setEnabled(true);
                MyListServiceUpdateFragment.this.item.uploadFlag[position] = false;

                checkCloseDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The extension is taken from a file URI built from the URI's path. The bitmap is
                // decoded with MediaStore below Android P and with ImageDecoder from P on, then
                // shrunk to the max width and height resources. If decoding throws, bitmap stays
                // null and is still passed to getStringImage.
                String imagePath = MyListServiceUpdateFragment.this.item.imagesUri[position].getPath();
                Uri attachmentUri = Uri.fromFile(new File(imagePath));

                String extension = MimeTypeMap.getFileExtensionFromUrl(attachmentUri.toString());

                Bitmap bitmap = null;
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), MyListServiceUpdateFragment.this.item.imagesUri[position]);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), MyListServiceUpdateFragment.this.item.imagesUri[position]);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }
                    bitmap = FunctionsGlobal.resizeBitmap(bitmap,
                            getResources().getInteger(R.integer.my_list_image_max_width),
                            getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String img = FunctionsGlobal.getStringImage(bitmap, extension);

                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, name);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, img);
                params.put(TAG_IMAGE_TYPE, extension);
                // The slot index tells the server which of the five image positions this upload
                // fills.
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
    }

    /**
     * Validates my list when form is submitted
     */
    private Boolean validateList() {
        // Checks the form, sets error text on failing layouts and shows toasts for schedule and
        // origin problems. It returns whether everything passed.
        String dataCannotEmptyFormat = getString(R.string.form_error_empty);
        String dataAtLeastFormat = getString(R.string.form_error_min_length);

        int minLength;
        boolean valid = true;

        String productNameArgs = getString(R.string.my_list_form_product_name);
        minLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // An empty name gets the empty-field message, and a name shorter than the min length
        // resource gets the min-length message with that length.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(dataCannotEmptyFormat, productNameArgs));
            valid = false;
        } else if (viewHolder.nameText.length() < minLength) {
            viewHolder.nameLayout.setError(String.format(dataAtLeastFormat, productNameArgs, minLength));
            valid = false;
        }

        String productDescriptionArgs = getString(R.string.my_list_form_product_description);
        minLength = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(dataCannotEmptyFormat, productDescriptionArgs));
            valid = false;
        } else if (viewHolder.descriptionText.length() < minLength) {
            viewHolder.descriptionLayout.setError(String.format(dataAtLeastFormat, productDescriptionArgs, minLength));
            valid = false;
        }

        // The price is only checked for emptiness here.
        String productPriceArgs = getString(R.string.my_list_form_product_price);
        if (viewHolder.priceText.length() == 0) {
            viewHolder.priceLayout.setError(String.format(dataCannotEmptyFormat, productPriceArgs));
            valid = false;
        }

        String scheduleStartTimeArgs = getString(R.string.my_list_form_schedule_working_hour_start_time);
        String scheduleEndTimeArgs = getString(R.string.my_list_form_schedule_working_hour_end_time);
        // Schedule checks run only if name, description and price passed. Once one check fails,
        // valid stays false and every later check is skipped, so at most one schedule toast
        // appears. For example, a checked third day with startTimeHour -1 shows the start-time
        // message with the day name at index 2, and later days are not examined.
        if (valid) {
            for (int i = 0; i < 7; i++) {
                if (item.WorkingHours[i].dayCheck && valid) {
                    // A value of -1 counts as not set and is rejected, as is any hour above 24;
                    // unchecked days are never examined.
                    if (item.WorkingHours[i].startTimeHour == -1 || item.WorkingHours[i].startTimeHour > 24) {
                        valid = false;
                        Toast.makeText(getActivity(), String.format(getString(R.string.my_list_service_time_error), scheduleStartTimeArgs, getResources().getStringArray(R.array.working_hour_days)[i]), Toast.LENGTH_SHORT).show();
                    }
                }
                if (item.WorkingHours[i].dayCheck && valid) {
                    if (item.WorkingHours[i].startTimeMinute == -1 || item.WorkingHours[i].startTimeMinute > 60) {
                        valid = false;
                        Toast.makeText(getActivity(), String.format(getString(R.string.my_list_service_time_error), scheduleStartTimeArgs, getResources().getStringArray(R.array.working_hour_days)[i]), Toast.LENGTH_SHORT).show();
                    }
                }
                if (item.WorkingHours[i].dayCheck && valid) {
                    if (item.WorkingHours[i].endTimeHour == -1 || item.WorkingHours[i].endTimeHour > 24) {
                        valid = false;
                        Toast.makeText(getActivity(), String.format(getString(R.string.my_list_service_time_error), scheduleEndTimeArgs, getResources().getStringArray(R.array.working_hour_days)[i]), Toast.LENGTH_SHORT).show();
                    }
                }
                if (item.WorkingHours[i].dayCheck && valid) {
                    if (item.WorkingHours[i].endTimeMinute == -1 || item.WorkingHours[i].endTimeMinute > 60) {
                        valid = false;
                        Toast.makeText(getActivity(), String.format(getString(R.string.my_list_service_time_error), scheduleEndTimeArgs, getResources().getStringArray(R.array.working_hour_days)[i]), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        // Runs regardless of the earlier result, so its toast can appear together with field
        // errors.
        if (viewHolder.originFlagCheck.isChecked() && item.origin_address == null) {
            valid = false;
            Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /**
     * Public entry used after variant or courier changes; it fetches only when online and logged
     * in, and otherwise shows a toast.
     */
    public void viewList() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewListOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewListOnline() {

        // Replaces item's variant and courier lists with the server copy and rebuilds both
        // adapters.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_VIEW,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                            if (!error) {
                                if (!jObj.isNull(TAG_LIST)) {
                                    JSONObject listObject = jObj.getJSONObject(TAG_LIST);

                                    // Both arrays must be in the list object. If the variant array
                                    // is missing, the JSONException skips both updates. If only
                                    // the courier array is missing, the variants are already
                                    // updated and shown before the exception is printed.
                                    item.listProductVariants = ListProductVariant.fromJsonMyListUpdate(
                                            listObject.getJSONArray(TAG_LIST_PRODUCT_VARIANT)
                                    );
                                    setVariantsAdapter();

                                    item.listCourrierServices = ListCourrierService.fromJsonMyListUpdate(listObject.getJSONArray(TAG_LIST_COURRIER_SERVICE));
                                    setServiceAdapter();
                                }
                            } else {
                                // This error path reads the text under TAG_MESSAGE, while the
                                // update and delete paths read TAG_ERROR_MESSAGE.
                                String message = jObj.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, message));

                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = error.getMessage();
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, errorMessage));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST);
    }

    /**
     * A new adapter is built on each call, receiving the current list, the item and this fragment.
     * It does nothing while the list is null.
     */
    private void setVariantsAdapter() {
        if (item.listProductVariants != null) {
            MyListProductVariantAdapter myListProductVariantAdapter = new MyListProductVariantAdapter(getActivity(), R.layout.list_my_list_product_variant,
                    item.listProductVariants, item, this);
            viewHolder.useVariantList.setAdapter(myListProductVariantAdapter);
        }
    }

    @Override
    public void onStop() {
        // Only the request currently held in strReq is cancelled, and Volley then delivers no
        // response or error to its listeners. While image uploads are pending the request is
        // left running so its answer can clear its flag and close the dialog.
        if (strReq != null && !pDialog.isShowing()) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Both branches dismiss the dialog and finish with RESULT_OK. The only difference is that a
     * showing dialog waits while any uploadFlag slot is still true. For example, with slots 0 and
     * 2 uploading, the slot 0 answer sees slot 2 still true and returns, and the slot 2 answer
     * then dismisses and finishes.
     */
    private void checkCloseDialog() {
        if (pDialog.isShowing()) {
            // keep waiting while any image upload is still running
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
        // Several uploads call this in a row; the check keeps a single dialog instead of calling
        // show again.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets a later onCreateView on this instance run loadListData again.
        isFirst = true;
    }

    @Override
    public void setImageIndex(int index) {
        // Stores the slot that the next crop result in onActivityResult writes to.
        imageIndex = index;
    }
}
