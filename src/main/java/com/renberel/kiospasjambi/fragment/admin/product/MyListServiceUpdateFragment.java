/*
 * Admin edit form for a service-type listing (type 1). It fills the widgets from the Item of the
 * host MyListUpdateActivity, sends the changes as a PUT to URL_MY_LIST/view_uid and uploads newly
 * picked images to URL_MY_LIST_UPLOAD. A service is always sold through variants: they are added
 * and edited in the admin MyListServiceVariantCreateDialog / MyListServiceVariantUpdateDialog,
 * which call viewList to refresh the variant and added-service lists.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourrierServiceCreateActivity;
import com.renberel.kiospasjambi.act.main.PlacePickerActivity;
import com.renberel.kiospasjambi.adapter.admin.product.MyListCourrierServiceAdapter;
import com.renberel.kiospasjambi.adapter.admin.product.MyListImageAdapter;
import com.renberel.kiospasjambi.adapter.admin.product.MyListProductVariantAdapter;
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
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListCourrierService;
import com.renberel.kiospasjambi.model.ListProductVariant;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;
import com.renberel.kiospasjambi.widget.dialog.SelectMyFormDialog;
import com.renberel.kiospasjambi.widget.dialog.admin.MyListServiceVariantCreateDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one Item from the host activity as the form's shared state: loadListData copies it into
 * the widgets once, updateList copies the widgets back into it before a save, and onActivityResult
 * and viewListOnline write place and list results straight into it. The strReq field holds
 * whichever request was sent last, so onStop cancels only that one.
 */
public class MyListServiceUpdateFragment extends MyListFragment {
    private static final String TAG = MyListServiceUpdateFragment.class.getSimpleName();

    /**
     * Tag for the save request, passed both to the editor's saveRequest and to the request queue.
     */
    private static final String TAG_UPDATE_MY_LIST_SERVICE = "update_my_list_service";
    private static final String TAG_VIEW_MY_LIST = "view_my_list";
    /**
     * Bundle key under which onSaveInstanceState stores the scroll view's x and y offsets as a
     * two-element int array.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";
    private static final String TAG_SELECT_FORM = "select_form";


    /**
     * Form keys for the save body; every value is sent as a string, with booleans sent as "1" or
     * "0".
     */
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_WORKING_HOUR = "working_hour";
    private static final String TAG_BY_APPOINTMENT = "by_appointment";

    /**
     * Index i of each of these five arrays names the fields for item.WorkingHours[i], so all five
     * must keep seven entries in the same day order as that array and as the working_hour_days
     * resource used in validation messages.
     */
    private static final String[] TAG_DAYS = {"day_1", "day_2", "day_3", "day_4", "day_5",
            "day_6","day_7"};

    private static final String[] TAG_START_HOURS = {"day1_start_hour", "day2_start_hour",
            "day3_start_hour", "day4_start_hour","day5_start_hour", "day6_start_hour", "day7_start_hour"};

    private static final String[] TAG_START_MINUTES = {"day1_start_minute", "day2_start_minute",
        "day3_start_minute", "day4_start_minute","day5_start_minute", "day6_start_minute", "day7_start_minute"};

    private static final String[] TAG_END_HOURS = {"day1_end_hour", "day2_end_hour",
            "day3_end_hour", "day4_end_hour","day5_end_hour", "day6_end_hour", "day7_end_hour"};

    private static final String[] TAG_END_MINUTES = {"day1_end_minute", "day2_end_minute",
        "day3_end_minute", "day4_end_minute","day5_end_minute", "day6_end_minute", "day7_end_minute"};

    /**
     * Carries only the uid part of the chosen form; see the split on '~' in updateListOnline.
     */
    private static final String TAG_FORM_VIEW_UID = "form_view_uid";

    /**
     * These keys are added on top of editor.listParams; list_product_variant and
     * list_courrier_service are instead read from the refresh response.
     */
    private static final String TAG_STYLE = "style";
    private static final String TAG_TEXT_BUY = "text_buy";
    private static final String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";
    private static final String TAG_USE_VARIANT = "use_variant";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_SET_ORIGIN_FLAG = "set_origin_flag";
    private static final String TAG_ADD_SERVICE = "add_service";
    private static final String TAG_EXPIRED_DATE = "expired_date";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_LIST_PRODUCT_VARIANT = "list_product_variant";
    private static final String TAG_LIST_COURRIER_SERVICE = "list_courrier_service";

    /**
     * Slot of the image being cropped; setImageIndex stores it before a crop starts, and
     * onActivityResult passes it to the editor so the result lands in that slot.
     */
    private int imageIndex;
    /**
     * Listing object taken from the host; it stays null when the host is not a MyListActivity, and
     * loadListData then does nothing.
     */
    private Item item;

    private ViewHolder viewHolder;
    private MyListImageAdapter myListImageAdapter;
    private MyListEditor editor;
    /**
     * True until the first onCreateView after onCreate or onDestroy; it guards the one-time copy
     * of item values into the widgets.
     */
    private boolean isFirst = true;

    private PrefManager prefManager;

    /**
     * Most recent Volley request, save or refresh, overwritten by each new one.
     */
    private StringRequest strReq;
    private SelectMyFormDialog selectMyFormDialog;

    /**
     * Chosen expiry date, or null for none; the picker, the delete icon, loadListData and the save
     * params all read or write this one field.
     */
    private Calendar expiredDateCalendar;

    /**
     * Takes no arguments; all data comes from the host activity's Item in init.
     */
    public static MyListServiceUpdateFragment newInstance() {
        return new MyListServiceUpdateFragment();
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resetting here makes a new fragment instance fill its widgets from the item on its first
        // view.
        this.isFirst = true;
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_service_admin, container, false);
        ViewHolder viewHolder = new ViewHolder(view);
        this.viewHolder = viewHolder;
        view.setTag(viewHolder);
        // init must run first: it fetches the item and builds the editor and adapters that
        // loadListData and loadList use.
        this.init();
        // Only the first view creation after onCreate copies item values into the widgets; later
        // recreations of the view skip both calls here, though onResume still runs loadList.
        if (this.isFirst) {
            this.isFirst = false;
            this.loadListData();
            this.loadList();
        }

        // When the host was started with the use-variant flag set to 1 and the item is a service,
        // a long toast is shown and the variant dialog opens straight away.
        if (this.getActivity().getIntent().getIntExtra(ConstantsExtras.EXTRA_USE_VARIANT_FLAG, 0) == 1) {
            if (this.item != null && this.item.type == Item.TYPE_SERVICE) {
                Toast.makeText(this.getContext(), this.getString(R.string.need_variant_service), Toast.LENGTH_LONG).show();
                this.openVariantCreate();
            }
        }

        return view;
    }

    public MyListServiceUpdateFragment() {
        // setHasOptionsMenu(true) is what makes the fragment receive onCreateOptionsMenu and
        // onOptionsItemSelected; the menu itself comes from the editor.
        this.setHasOptionsMenu(true);
    }

    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        // Relies on init having already created the editor.
        this.editor.inflateUpdateMenu(menu, inflater);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three result kinds arrive here: crop results go to the editor with the remembered
        // imageIndex, a picked place is written into the item so the next loadList in onResume can
        // show it, and a successful courier-service create or update triggers viewList to reload
        // the lists.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            this.editor.setCroppedImage(resultCode, data, this.imageIndex, this.viewHolder.imagePager, this.myListImageAdapter, this.viewHolder.imageErrorText);
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN && resultCode == Activity.RESULT_OK) {
            // Missing coordinates default to 0.0 and a missing place name gives null, which the
            // origin checks in updateList and validateList treat as no origin picked.
            item.origin_lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0.0);
            item.origin_lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0.0);
            item.origin_address = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_COURRIER_SERVICE_CREATE || requestCode == ConstantRequests.REQUEST_MY_LIST_COURRIER_SERVICE_UPDATE) {
            if (resultCode == Activity.RESULT_OK) {
                this.viewList();
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // updateMenuItemSelected decides whether the tapped item is the save action; only then is
        // a save attempted, and the call still falls through to the superclass.
        if (this.editor.updateMenuItemSelected(item)) {
            this.updateList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the editor and every widget listener. setVariantsAdapter and setServiceAdapter skip
     * quietly when the item or its lists are null, but setWorkingHourFrame reads item.WorkingHours
     * directly, so init relies on the host providing an item.
     */
    private void init() {
        if (this.getActivity() instanceof MyListActivity) {
            this.item = ((MyListActivity)this.getActivity()).getItem();
        }

        this.prefManager = new PrefManager(getActivity());

        this.editor = new MyListEditor(this, this.item, this.prefManager, TAG);

        // Each of the three text watchers clears its layout's error as soon as the text changes,
        // so errors set by validateList disappear while the user edits.
        this.viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        this.viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });

        this.viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });

        this.viewHolder.workingHourButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Toggling only shows or hides the schedule list; item.working_hour is read from the
            // switch later, in updateList.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                setWorkingHourFrameStatus();
            }
        });

        this.viewHolder.useVariantButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openVariantCreate();
            }
        });

        this.viewHolder.useVariantList.setLayoutManager(new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false));
        // Nested scrolling is off so the list moves with the outer ScrollView rather than
        // scrolling on its own.
        this.viewHolder.useVariantList.setNestedScrollingEnabled(false);
        this.setVariantsAdapter();

        // The adapter is bound first, then visibility follows the switch's current state;
        // loadListData repeats both after setting the switch from the item.
        this.setWorkingHourFrame();
        this.setWorkingHourFrameStatus();

        this.viewHolder.originButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openOrigin();
            }
        });

        this.viewHolder.originFlagCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setOriginStatus();
            }
        });
        // Applies visibility for the switch's initial state before any item values are loaded.
        this.setOriginStatus();

        this.viewHolder.deleteFormView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removal is only offered when a form is set; confirming clears the field, and the
                // next save then sends an empty form_view_uid.
                if(viewHolder.formNameText.getText().toString().length() > 0) {
                    AlertDialog alertDialog = (new AlertDialog.Builder(getActivity()))
                            .setTitle(getString(R.string.my_list_form_courier_delete_dialog_title))
                            .setMessage(getString(R.string.my_list_form_courier_delete_dialog_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    viewHolder.formNameText.getText().clear();
                                }
                            }).setNegativeButton(getString(R.string.cancel), null)
                            .create();

                    alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                    alertDialog.show();
                }
            }
        });

        this.viewHolder.deleteExpired.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the expiry empties the label and makes the next save send an empty
                // expired_date.
                expiredDateCalendar = null;
                updateLabel(viewHolder.expiredDateText, expiredDateCalendar);
            }
        });

        // The calendar is created lazily on the first pick and only year, month and day are set,
        // so the time of day stays whatever it was when the calendar was made; monthOfYear is
        // zero-based, the same as Calendar.MONTH.
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                if(expiredDateCalendar == null) {
                    expiredDateCalendar = Calendar.getInstance();
                }
                expiredDateCalendar.set(Calendar.YEAR, year);
                expiredDateCalendar.set(Calendar.MONTH, monthOfYear);
                expiredDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                updateLabel(viewHolder.expiredDateText, expiredDateCalendar);
            }
        };
        this.viewHolder.expiredDateText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens on the stored date, or on today when no expiry is set.
                if(expiredDateCalendar != null) {
                    DatePickerDialog datePickerDialog =
                            new DatePickerDialog(getActivity(), dateListener,
                                    expiredDateCalendar.get(Calendar.YEAR),
                                    expiredDateCalendar.get(Calendar.MONTH),
                                    expiredDateCalendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                } else {
                    Calendar calendar = Calendar.getInstance();
                    DatePickerDialog datePickerDialog =
                            new DatePickerDialog(getActivity(), dateListener, calendar.get(Calendar.YEAR),
                                    calendar.get(Calendar.MONTH),
                                    calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                }

            }
        });

        ArrayAdapter<CharSequence> adapter;
        // Spinner positions come from the item_service_order_style array, and the selected
        // position is what the save sends as style.
        adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.item_service_order_style, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        this.viewHolder.useDateSpinner.setAdapter(adapter);

        this.viewHolder.useDateSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Positions 1 and 2 show the quantity field with the night-count or
                        // day-count hint; any other position hides it, although quantity is still
                        // sent on save.
                        if(position == 1) {
                            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
                            viewHolder.quantityLayout.setHint(getString(R.string.my_list_form_service_style_use_date_night_quantity));
                        } else if(position == 2) {
                            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
                            viewHolder.quantityLayout.setHint(getString(R.string.my_list_form_service_style_use_date_day_quantity));
                        } else {
                            viewHolder.quantityLayout.setVisibility(View.GONE);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // A click listener, so only user taps re-apply visibility; loadListData calls
        // setAddService itself after setting the switch from the item.
        this.viewHolder.addServiceCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAddService();
            }
        });

        this.viewHolder.addServiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the courier-service create screen for this listing's view_uid; an OK
                // result reaches onActivityResult, which reloads the lists.
                Intent intent = new Intent(getContext(), MyListCourrierServiceCreateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
                startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_COURRIER_SERVICE_CREATE);
            }
        });

        this.viewHolder.serviceList.setLayoutManager(new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false));
        this.viewHolder.serviceList.setNestedScrollingEnabled(false);
        this.setServiceAdapter();

        // Applies the app's custom text color to the tappable buttons and texts.
        CustomColor.changeTextColor(this.getContext(), this.viewHolder.useVariantButton);
        CustomColor.changeTextColor(this.getContext(), this.viewHolder.originButton);
        CustomColor.changeTextColor(this.getContext(), this.viewHolder.originText);
        CustomColor.changeTextColor(this.getContext(), this.viewHolder.addServiceButton);
        CustomColor.changeTextColor(this.getContext(), this.viewHolder.selectFormContent);
    }

    private void updateLabel(EditText valueTextView, Calendar calendar) {
        // Formats with the date_format string resource in Locale.US, so digits do not follow the
        // device locale; a null calendar clears the field instead.
        String myFormat = getString(R.string.date_format);
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        if(calendar != null) {
            valueTextView.setText(sdf.format(calendar.getTime()));
        } else {
            valueTextView.setText(null);
        }
    }

    private void openVariantCreate() {
        // Opens the admin variant dialog as a child fragment tagged with the variant-create
        // request code, passing the listing's view_uid, the value 1, app_use_quantity and this
        // fragment; the item must be non-null here.
        MyListServiceVariantCreateDialog myListServiceVariantCreateDialog = new MyListServiceVariantCreateDialog();
        myListServiceVariantCreateDialog.init(this.item.view_uid, 1, this.item.app_use_quantity, this);
        myListServiceVariantCreateDialog.show(this.getChildFragmentManager(), String.valueOf(ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE));
        myListServiceVariantCreateDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
    }

    private void setVariantsAdapter() {
        // Rebinds the variant list from item.listProductVariants; viewListOnline calls it after
        // replacing that list, and a null item, null list or detached activity leaves the current
        // adapter in place.
        if (this.item != null && this.item.listProductVariants != null && this.getActivity() != null) {
            MyListProductVariantAdapter myListProductVariantAdapter = new MyListProductVariantAdapter(this.getActivity(), this.item.listProductVariants, this.item, this);
            this.viewHolder.useVariantList.setAdapter(myListProductVariantAdapter);
        }
    }

    private void setServiceAdapter() {
        // Same pattern as setVariantsAdapter, for item.listCourrierServices.
        if (this.item != null && this.item.listCourrierServices != null && this.getActivity() != null) {
            MyListCourrierServiceAdapter myListCourrierServiceAdapter = new MyListCourrierServiceAdapter(this.getActivity(), this.item.listCourrierServices, this.item, this);
            this.viewHolder.serviceList.setAdapter(myListCourrierServiceAdapter);
        }
    }

    private void setAddService() {
        // The add button and list follow the switch; the saved add_service value is read from the
        // same switch in updateList.
        boolean useAddService = this.viewHolder.addServiceCheck.isChecked();
        if(useAddService) {
            this.viewHolder.addServiceButton.setVisibility(View.VISIBLE);
            this.viewHolder.serviceList.setVisibility(View.VISIBLE);
        } else {
            this.viewHolder.addServiceButton.setVisibility(View.GONE);
            this.viewHolder.serviceList.setVisibility(View.GONE);
        }
    }

    private void setOriginStatus() {
        // With the switch off the origin text, button and layout are hidden and disabled; any
        // origin error is cleared either way, and the origin stored in the item is left untouched
        // but not sent.
        boolean originFlag = this.viewHolder.originFlagCheck.isChecked();
        if(originFlag) {
            this.viewHolder.originText.setVisibility(View.VISIBLE);
            this.viewHolder.originButton.setVisibility(View.VISIBLE);

            this.viewHolder.originLayout.setVisibility(View.VISIBLE);
        } else {
            this.viewHolder.originText.setVisibility(View.GONE);
            this.viewHolder.originButton.setVisibility(View.GONE);

            this.viewHolder.originLayout.setVisibility(View.GONE);
        }

        this.viewHolder.originText.setEnabled(originFlag);
        this.viewHolder.originButton.setEnabled(originFlag);
        this.viewHolder.originLayout.setErrorEnabled(false);
    }

    private void setWorkingHourFrame() {
        // Binds the schedule list to item.WorkingHours; validateList and the save params read the
        // day flags and times from that same array, indexed 0 to 6.
        WorkingHourAdapter adapter = new WorkingHourAdapter(this.getActivity(), R.layout.frame_schedule_working_hour, this.item.WorkingHours);
        this.viewHolder.scheduleWorkingHourGroup.setAdapter(adapter);
    }

    private void setWorkingHourFrameStatus() {
        if (this.viewHolder.workingHourButton.isChecked()) {
            this.viewHolder.scheduleWorkingHourGroup.setVisibility(View.VISIBLE);
        } else {
            this.viewHolder.scheduleWorkingHourGroup.setVisibility(View.GONE);
        }
    }

    public void onResume() {
        super.onResume();
        // loadList runs on every resume, so category visibility, origin text and the form field
        // are reset from the item each time; an unsaved change to the form field is replaced by
        // item.form_name.
        this.loadList();
    }

    /**
     * Copies item values into the widgets once. purchasable and use_variant are forced true first,
     * matching updateList, which sets them true again before saving.
     */
    private void loadListData() {
        if (this.item != null) {
            this.item.purchasable = true;
            this.item.use_variant = true;

            this.viewHolder.nameText.setText(this.item.title);
            this.viewHolder.descriptionText.setText(this.item.content);
            // Numbers are shown through String.valueOf, so a zero price appears as "0" rather than
            // as an empty field.
            this.viewHolder.priceText.setText(String.valueOf(this.item.price));
            this.viewHolder.priceBeforeDiscountText.setText(String.valueOf(this.item.price_before_discount));
            this.viewHolder.textBuyText.setText(this.item.text_buy);
            this.viewHolder.categoryText.setText(this.item.label);

            this.viewHolder.workingHourButton.setChecked(this.item.working_hour);
            this.viewHolder.byAppoinmentButton.setChecked(this.item.by_appoinment);
            this.setWorkingHourFrame();
            this.setWorkingHourFrameStatus();

            // The image adapter receives strReq as it stands at this moment, together with
            // prefManager and this fragment.
            this.myListImageAdapter = new MyListImageAdapter(this.getContext(), this.item, this, this.strReq, this.prefManager);
            this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);

            this.viewHolder.addServiceCheck.setChecked(this.item.add_service);
            this.setAddService();

            this.viewHolder.originFlagCheck.setChecked(this.item.set_origin_flag);
            this.setOriginStatus();

            // Clamps the stored style into the spinner range: with three entries a style of 5
            // becomes 2, and a negative style leaves the spinner at its default position.
            int style = this.item.style;
            String[] itemServiceOrderStyle = getResources().getStringArray(R.array.item_service_order_style);
            if (style >= itemServiceOrderStyle.length) {
                style = itemServiceOrderStyle.length - 1;
            }
            if (style >= 0) {
                this.viewHolder.useDateSpinner.setSelection(style);
            }

            // Stored dates are parsed as yyyy-MM-dd; on a parse failure the stack trace is printed
            // and the expiry is treated as unset, so the field shows empty.
            if (this.item.expired_date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    Date date = sdf.parse(this.item.expired_date);
                    this.expiredDateCalendar = Calendar.getInstance();
                    this.expiredDateCalendar.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    this.expiredDateCalendar = null;
                }
            } else {
                this.expiredDateCalendar = null;
            }
            this.updateLabel(this.viewHolder.expiredDateText, this.expiredDateCalendar);

            this.viewHolder.quantityText.setText(String.valueOf(this.item.quantity));
        }
    }

    private void loadList() {
        // Reattaches the image adapter created in loadListData, since loadList also runs on every
        // resume.
        this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);

        // The category field and its divider show only when use_label_flag is 1 and the item is
        // premium.
        if(this.item.use_label_flag == 1 && this.item.premium_flag) {
            this.viewHolder.categoryLayout.setVisibility(View.VISIBLE);
            this.viewHolder.lineCategory.setVisibility(View.VISIBLE);
        } else {
            this.viewHolder.categoryLayout.setVisibility(View.GONE);
            this.viewHolder.lineCategory.setVisibility(View.GONE);
        }

        // The origin text shows the item's address only while the origin switch is on.
        if (this.viewHolder.originFlagCheck.isChecked()) {
            this.viewHolder.originText.setText(this.item.origin_address);
        } else {
            this.viewHolder.originText.setText(null);
        }

        // The form field holds "name~uid", for example name "Booking" and uid "f12" give
        // "Booking~f12"; updateListOnline later takes the text after the last '~' as the uid.
        if(this.item.form_name != null) {
            this.viewHolder.formNameText.setText(this.item.form_name + '~' + item.form_view_uid);
        } else {
            this.viewHolder.formNameText.setText("");
        }

        // A fresh selection dialog is built on each call and given the form field; tapping the
        // select row shows it on the activity's fragment manager.
        this.selectMyFormDialog = new SelectMyFormDialog();
        this.selectMyFormDialog.init(this.prefManager, this.viewHolder.formNameText);
        this.viewHolder.selectFormContent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMyFormDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_FORM);
            }
        });
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the scroll offset only once the view exists; before onCreateView the holder is
        // still null.
        if (this.viewHolder != null) {
            outState.putIntArray(SCROLL_POSITION, new int[]{this.viewHolder.scrollView.getScrollX(), this.viewHolder.scrollView.getScrollY()});
        }

        super.onSaveInstanceState(outState);
    }

    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (position != null) {
                // scrollTo is posted so it runs after the restored content has been laid out,
                // rather than immediately.
                this.viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
            }
        }
    }

    private void openOrigin() {
        // The chosen place returns through onActivityResult under
        // REQUEST_MY_LIST_PLACE_SELECT_ORIGIN.
        Intent intent = new Intent(this.getContext(), PlacePickerActivity.class);
        startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN);
    }

    /**
     * Saves in this order: validate, let the editor decide readiness from the validation result
     * and a non-null check on name, description and price text, copy the widgets into the item,
     * check the origin, then send. The parameter named item is the MenuItem and shadows the field;
     * this.item is the listing.
     */
    private void updateList(final MenuItem item) {
        if (this.editor.readyToSave(item, this.validateList(), this.viewHolder.nameText.getText() != null && this.viewHolder.descriptionText.getText() != null && this.viewHolder.priceText.getText() != null)) {
            String title = this.viewHolder.nameText.getText().toString();
            String content = this.viewHolder.descriptionText.getText().toString();
            String price = this.viewHolder.priceText.getText().toString();
            long priceValue = 0;

            // An empty price stays 0; otherwise the text must be a plain integer for
            // Long.parseLong, so "150000" becomes 150000.
            if (price.length() > 0) {
                priceValue = Long.parseLong(price);
            }

            // The item is updated before the origin check, so a save stopped there still leaves
            // the new title, price and switch values in the item.
            this.item.title = title;
            this.item.content = content;
            this.item.purchasable = true;
            this.item.price = priceValue;

            this.item.working_hour = this.viewHolder.workingHourButton.isChecked();
            this.item.by_appoinment = this.viewHolder.byAppoinmentButton.isChecked();

            this.item.use_variant = true;
            this.item.set_origin_flag = this.viewHolder.originFlagCheck.isChecked();
            this.item.add_service = this.viewHolder.addServiceCheck.isChecked();

            // An origin switched on without a picked address stops the save with a toast, and the
            // menu item is re-enabled so the user can retry after picking a place.
            if(this.item.set_origin_flag && this.item.origin_address == null) {
                Toast.makeText(this.getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
                return;
            }

            this.updateListOnline(item);
        }
    }

    private void updateListOnline(final MenuItem menuItem) {
        // Sends a PUT to the listing's view_uid path through the editor's saveRequest and keeps
        // the request in strReq so onStop can cancel it. The body starts from editor.listParams
        // for the service type with the category field and adds the keys below.
        this.strReq = this.editor.saveRequest(Request.Method.PUT, String.format("%s/%s", ConstantsUrl.URL_MY_LIST, this.item.view_uid), menuItem, TAG_UPDATE_MY_LIST_SERVICE, true, new MyListEditor.Params() {
            @Override
            public Map<String, String> get() {
                Map<String, String> map = editor.listParams(Item.TYPE_SERVICE, true, viewHolder.categoryText);

                map.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                map.put(TAG_PRICE, String.valueOf(item.price));

                map.put(TAG_WORKING_HOUR, item.working_hour ? "1" : "0");
                map.put(TAG_BY_APPOINTMENT, item.by_appoinment ? "1" : "0");

                // All seven entries of item.WorkingHours are read regardless of the working_hour
                // switch, so every day's check flag and times are always sent.
                for(int i = 0; i < 7; i++) {
                    map.put(TAG_DAYS[i], item.WorkingHours[i].dayCheck ? "1" : "0");
                    map.put(TAG_START_HOURS[i], String.valueOf(item.WorkingHours[i].startTimeHour));
                    map.put(TAG_START_MINUTES[i], String.valueOf(item.WorkingHours[i].startTimeMinute));
                    map.put(TAG_END_HOURS[i], String.valueOf(item.WorkingHours[i].endTimeHour));
                    map.put(TAG_END_MINUTES[i], String.valueOf(item.WorkingHours[i].endTimeMinute));
                }

                // These text fields are sent as typed; price_before_discount is not parsed or
                // checked here.
                if(viewHolder.textBuyText.getText() != null) {
                    map.put(TAG_TEXT_BUY, viewHolder.textBuyText.getText().toString());
                }

                if(viewHolder.priceBeforeDiscountText.getText() != null) {
                    map.put(TAG_PRICE_BEFORE_DISCOUNT, viewHolder.priceBeforeDiscountText.getText().toString());
                }

                map.put(TAG_USE_VARIANT, item.use_variant ? "1" : "0");
                map.put(TAG_ADD_SERVICE, item.add_service ? "1" : "0");

                map.put(TAG_SET_ORIGIN_FLAG, item.set_origin_flag ? "1" : "0");
                // Address and coordinates are sent only while the origin switch was on; otherwise
                // only the flag "0" goes out.
                if(item.set_origin_flag) {
                    map.put(TAG_ORIGIN_ADDRESS, item.origin_address);
                    map.put(TAG_ORIGIN_LAT, String.valueOf(item.origin_lat));
                    map.put(TAG_ORIGIN_LNG, String.valueOf(item.origin_lng));
                }

                // style is the spinner index itself, the same value loadListData clamps back into
                // the spinner.
                map.put(TAG_STYLE, String.valueOf(viewHolder.useDateSpinner.getSelectedItemPosition()));

                // The uid is the text after the last '~': "Booking~f12" gives "f12", and text with
                // no '~' gives lastIndexOf -1, so the whole text is sent.
                String formName = viewHolder.formNameText.getText().toString();
                if(formName.equals("")) {
                    map.put(TAG_FORM_VIEW_UID, "");
                } else {
                    int separatorIndex = formName.lastIndexOf('~');
                    map.put(TAG_FORM_VIEW_UID, formName.substring(separatorIndex + 1));
                }

                // The expiry goes out in the date_format resource pattern, or as an empty string
                // when cleared.
                if(expiredDateCalendar != null) {
                    String dateFormat = getString(R.string.date_format);
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
                    map.put(TAG_EXPIRED_DATE, sdf.format(expiredDateCalendar.getTime()));
                } else {
                    map.put(TAG_EXPIRED_DATE, "");
                }

                if(viewHolder.quantityText.getText() != null) {
                    map.put(TAG_QUANTITY, viewHolder.quantityText.getText().toString());
                }
                return map;
            }
        });
        // Queued under the save tag.
        AppController.getInstance().addToRequestQueue(this.strReq, TAG_UPDATE_MY_LIST_SERVICE);
    }

    /**
     * Runs every field check instead of stopping at the first, so name, description, price and
     * image errors can all show at once; the working-hour checks run only if those passed. Returns
     * true only when nothing failed.
     */
    private Boolean validateList() {
        String errorForm = this.getString(R.string.form_error_empty);
        String errorMinLength = this.getString(R.string.form_error_min_length);
        String form;
        String errorMessage;
        int minLength;
        boolean result = true;
        form = this.getString(R.string.my_list_form_product_name);
        minLength = this.getResources().getInteger(R.integer.my_list_form_name_min_length);

        // The name must be non-empty and at least the resource minimum long; with a minimum of 5,
        // "Spa" gets the min-length error.
        if (this.viewHolder.nameText.length() == 0) {
            errorMessage = String.format(errorForm, form);
            this.viewHolder.nameLayout.setError(errorMessage);
            result = false;
        } else if (this.viewHolder.nameText.length() < minLength) {
            errorMessage = String.format(errorMinLength, form, minLength);
            this.viewHolder.nameLayout.setError(errorMessage);
            result = false;
        }

        form = this.getString(R.string.my_list_form_product_description);
        minLength = this.getResources().getInteger(R.integer.my_list_form_product_description_min_length);

        if (this.viewHolder.descriptionText.length() == 0) {
            errorMessage = String.format(errorForm, form);
            this.viewHolder.descriptionLayout.setError(errorMessage);
            result = false;
        } else if (this.viewHolder.descriptionText.length() < minLength) {
            errorMessage = String.format(errorMinLength, form, minLength);
            this.viewHolder.descriptionLayout.setError(errorMessage);
            result = false;
        }

        form = this.getString(R.string.my_list_form_product_price);

        // The price only has to be non-empty here.
        if (this.viewHolder.priceText.length() == 0) {
            errorMessage = String.format(errorForm, form);
            this.viewHolder.priceLayout.setError(errorMessage);
            result = false;
        }

        // The first image slot must hold either a newly picked URI or a non-empty stored image
        // string. errorForm is overwritten with the formatted message, and later checks build
        // their text from fresh getString calls rather than reading it.
        if (this.item.imagesUri[0] == null && (this.item.images[0] == null || this.item.images[0].length() == 0)) {
            form = this.getString(R.string.my_list_form_image);
            this.viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            errorForm = String.format(errorForm, form);
            this.viewHolder.imageErrorText.setText(errorForm);
            result = false;
        }

        String SWorkingHourStart = this.getString(R.string.my_list_form_schedule_working_hour_start_time);
        String SWorkingHourEnd = this.getString(R.string.my_list_form_schedule_working_hour_end_time);
        // Each day check is also gated on result, so at most one toast appears: day index 2 with
        // startTimeHour -1 reports the start-time error with the third name in working_hour_days
        // and skips every later check. Hours of -1 or above 24 and minutes of -1 or above 60 fail;
        // unchecked days are never inspected.
        if(result) {
            for (int i = 0; i < 7; i++) {
                if(this.item.WorkingHours[i].dayCheck && result) {
                    if (this.item.WorkingHours[i].startTimeHour == -1 || this.item.WorkingHours[i].startTimeHour > 24) {
                        errorForm = String.format(getString(R.string.my_list_service_time_error), SWorkingHourStart, getResources().getStringArray(R.array.working_hour_days)[i]);
                        Toast.makeText(getActivity(), errorForm, Toast.LENGTH_SHORT).show();
                        result = false;
                    }
                }

                if(this.item.WorkingHours[i].dayCheck && result) {
                    if (this.item.WorkingHours[i].startTimeMinute == -1 || this.item.WorkingHours[i].startTimeMinute > 60) {
                        errorForm = String.format(getString(R.string.my_list_service_time_error), SWorkingHourStart, getResources().getStringArray(R.array.working_hour_days)[i]);
                        Toast.makeText(getActivity(), errorForm, Toast.LENGTH_SHORT).show();
                        result = false;
                    }
                }

                if(this.item.WorkingHours[i].dayCheck && result) {
                    if (this.item.WorkingHours[i].endTimeHour == -1 || this.item.WorkingHours[i].endTimeHour > 24) {
                        errorForm = String.format(getString(R.string.my_list_service_time_error), SWorkingHourEnd, getResources().getStringArray(R.array.working_hour_days)[i]);
                        Toast.makeText(getActivity(), errorForm, Toast.LENGTH_SHORT).show();
                        result = false;
                    }
                }

                if(this.item.WorkingHours[i].dayCheck && result) {
                    if (this.item.WorkingHours[i].endTimeMinute == -1 || this.item.WorkingHours[i].endTimeMinute > 60) {
                        errorForm = String.format(getString(R.string.my_list_service_time_error), SWorkingHourEnd, getResources().getStringArray(R.array.working_hour_days)[i]);
                        Toast.makeText(getActivity(), errorForm, Toast.LENGTH_SHORT).show();
                        result = false;
                    }
                }
            }
        }

        // The origin check runs apart from the others, so its toast can appear together with field
        // errors.
        if(this.viewHolder.originFlagCheck.isChecked() && item.origin_address == null) {
            Toast.makeText(this.getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
            result = false;
        }

        return result;
    }

    /**
     * Fetches the listing again (GET URL_MY_LIST/unique_id) and refreshes only the variant and
     * added-service lists. The admin variant dialogs call it after they save.
     */
    public void viewList() {
        // Needs a connection and a logged-in user; otherwise only a toast is shown and the lists
        // stay as they are.
        if (FunctionsGlobal.isOnline(this.getActivity())) {
            if (this.prefManager.isLoggedIn()) {
                this.viewListOnline();
            } else {
                Toast.makeText(this.getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this.getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches by unique_id, not the view_uid used for saving. Variants are replaced and rebound
     * before courier services, so if the courier array is missing the JSONException is printed
     * after the variant list has already changed.
     */
    private void viewListOnline() {
        this.strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", ConstantsUrl.URL_MY_LIST, this.item.unique_id), new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // A false success shows the server's error message as a toast; a success with
                    // null data changes nothing.
                    if (jObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject listData = jObj.getJSONObject(ConstantsTag.TAG_DATA);

                            item.listProductVariants = ListProductVariant.fromJsonMyListUpdate(listData.getJSONArray(TAG_LIST_PRODUCT_VARIANT));
                            setVariantsAdapter();

                            item.listCourrierServices = ListCourrierService.fromJsonMyListUpdate(listData.getJSONArray(TAG_LIST_COURRIER_SERVICE));
                            setServiceAdapter();
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Only error responses with a body are read; a body without a message field shows
                // nothing, a non-JSON body only prints a stack trace, and a failure with no
                // response is ignored.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String jsonError = new String(response.data);
                    Log.i(TAG, jsonError);

                    try {
                        JSONObject jObj = new JSONObject(jsonError);
                        if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            // Each refresh sends a JSON Accept header, the bearer token from prefManager and the
            // app language.
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(this.strReq, TAG_VIEW_MY_LIST);
    }

    public void onStop() {
        // Cancels only the request last stored in strReq, so its listeners do not run after the
        // fragment stops.
        if (this.strReq != null) {
            this.strReq.cancel();
        }

        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        // Reset together with onCreate, so the next instance lifecycle copies item values into the
        // widgets again.
        this.isFirst = true;
    }

    /**
     * Set before a crop starts; the value is read when the crop result returns in
     * onActivityResult.
     */
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Holds every widget of the fragment_my_list_service_admin layout, looked up once in the
     * constructor and stored as the root view's tag.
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
        public final LinearLayout categoryLayout;
        public final EditText categoryText;
        public final AppCompatEditText textBuyText;
        public final AppCompatEditText priceBeforeDiscountText;
        public final Button useVariantButton;
        public final RecyclerView useVariantList;
        public final Button originButton;
        public final AppCompatEditText originText;
        public final TextInputLayout originLayout;
        public final CustomFontSwitch originFlagCheck;
        public final Spinner useDateSpinner;
        public final AppCompatEditText expiredDateText;
        public final TextInputLayout expiredDateLayout;
        public final TextInputLayout formNameLayout;
        public final EditText formNameText;
        public final TextView selectFormContent;
        public final ImageView deleteFormView;
        public final ImageView deleteExpired;
        public final AppCompatEditText quantityText;
        public final TextInputLayout quantityLayout;
        public final CustomFontSwitch addServiceCheck;
        public final Button addServiceButton;
        public final RecyclerView serviceList;
        public final View lineCategory;

        public ViewHolder(View itemView) {
            this.scrollView = itemView.findViewById(R.id.scroll_view);
            this.imagePager = itemView.findViewById(R.id.image_pager);
            this.imageErrorText = itemView.findViewById(R.id.image_error);
            this.nameText = itemView.findViewById(R.id.list_name);
            this.nameLayout = itemView.findViewById(R.id.list_name_layout);
            this.descriptionText = itemView.findViewById(R.id.list_description);
            this.descriptionLayout = itemView.findViewById(R.id.list_description_layout);
            this.priceText = itemView.findViewById(R.id.list_price);
            this.priceLayout = itemView.findViewById(R.id.list_price_layout);
            this.workingHourButton = itemView.findViewById(R.id.list_service_schedule_working_hour);
            this.byAppoinmentButton = itemView.findViewById(R.id.list_service_schedule_by_appointment);
            this.scheduleWorkingHourGroup = itemView.findViewById(R.id.list_service_schedule_working_hour_group);
            this.categoryLayout = itemView.findViewById(R.id.category_layout);
            this.categoryText = itemView.findViewById(R.id.list_category);
            this.textBuyText = itemView.findViewById(R.id.list_text_buy);
            this.priceBeforeDiscountText = itemView.findViewById(R.id.list_price_before_discount);
            this.useVariantButton = itemView.findViewById(R.id.list_use_variant_button);
            this.useVariantList = itemView.findViewById(R.id.list_use_variant_list);
            this.originButton = itemView.findViewById(R.id.list_origin_button);
            this.originText = itemView.findViewById(R.id.list_origin);
            this.originLayout = itemView.findViewById(R.id.list_origin_layout);
            this.originFlagCheck = itemView.findViewById(R.id.list_origin_flag);
            this.useDateSpinner = itemView.findViewById(R.id.list_use_date_flag);
            this.expiredDateText = itemView.findViewById(R.id.list_expired_date);
            this.expiredDateLayout = itemView.findViewById(R.id.list_expired_date_layout);
            this.formNameLayout = itemView.findViewById(R.id.form_name_layout);
            this.formNameText = itemView.findViewById(R.id.form_name);
            this.selectFormContent = itemView.findViewById(R.id.select_form_content);
            this.deleteFormView = itemView.findViewById(R.id.delete_form);
            this.deleteExpired = itemView.findViewById(R.id.delete_expired);
            this.quantityText = itemView.findViewById(R.id.list_quantity);
            this.quantityLayout = itemView.findViewById(R.id.list_quantity_layout);
            this.addServiceCheck = itemView.findViewById(R.id.list_add_service);
            this.addServiceButton = itemView.findViewById(R.id.list_add_service_button);
            this.serviceList = itemView.findViewById(R.id.list_service_list);
            this.lineCategory = itemView.findViewById(R.id.line_category);
        }
    }
}
