/*
 * Builds the admin form that creates a service listing on the Item shared with the hosting
 * MyListActivity, then submits it in two stages. saveList validates the fields and copies them
 * onto the Item, and saveListOnline posts them as a form request through the Volley queue. When
 * that request succeeds, each filled image slot is sent on its own background thread as a
 * hand-built multipart upload. The Item's uploadFlag array is the state those uploads share with
 * the UI thread: each upload clears its slot through onImageUploadDone, and checkCloseDialog
 * finishes the activity once no slot is set while the progress dialog is up. Cropped images and a
 * picked origin place return through onActivityResult, and onResume reloads the form from the
 * Item.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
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
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.WorkingHour;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;
import com.renberel.kiospasjambi.widget.dialog.SelectMyFormDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListServiceCreateFragment extends MyListFragment {
    private static final String TAG = MyListServiceCreateFragment.class.getSimpleName();

    /**
     * Used both as the Volley queue tag for the create request and as the bracketed prefix in its
     * log lines, so queue lookups and log filtering share one name.
     */
    private static final String TAG_CREATE_MY_LIST_SERVICE = "create_my_list_service";
    /**
     * Log prefix for the image upload path only; that path uses HttpURLConnection, not the Volley
     * queue.
     */
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    /**
     * Bundle key for a two-element int array holding the scroll view's x then y offset.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";
    /**
     * Fragment-manager tag under which SelectMyFormDialog is shown.
     */
    private static final String TAG_SELECT_FORM = "select_form";

    //Tags
    private static final String TAG_TYPE = "type";

    /**
     * Multipart field carrying the image slot index, so the server can tell which of the Item's
     * image positions a file fills.
     */
    private static final String TAG_POSITION = "position";
    /**
     * Serves two roles: a request parameter for the listing title and the key read back from the
     * create response's data object.
     */
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    /**
     * The request-parameter keys from here on each map one-to-one to a value put in getParams;
     * renaming one changes what the server receives.
     */
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_WORKING_HOUR = "working_hour";
    private static final String TAG_BY_APPOINTMENT = "by_appointment";

    // tag day of the week
    private static final String[] TAG_DAYS = {"day_1", "day_2", "day_3", "day_4", "day_5",
            "day_6","day_7"};

    // tag start time
    private static final String[] TAG_START_HOURS = {"day1_start_hour", "day2_start_hour",
            "day3_start_hour", "day4_start_hour","day5_start_hour", "day6_start_hour", "day7_start_hour"};

    /**
     * The start-minute array and the other per-day arrays share one index, 0 to 6, which is also
     * the index into item.WorkingHours; index i produces keys such as "day1_..." for i = 0 up to
     * "day7_..." for i = 6.
     */
    private static final String[] TAG_START_MINUTES = {"day1_start_minute", "day2_start_minute",
        "day3_start_minute", "day4_start_minute","day5_start_minute", "day6_start_minute", "day7_start_minute"};

    // tag end time
    private static final String[] TAG_END_HOURS = {"day1_end_hour", "day2_end_hour",
            "day3_end_hour", "day4_end_hour","day5_end_hour", "day6_end_hour", "day7_end_hour"};

    /**
     * Must keep exactly seven entries in the same day order as the other per-day arrays, because
     * getParams walks all of them with one loop counter.
     */
    private static final String[] TAG_END_MINUTES = {"day1_end_minute", "day2_end_minute",
        "day3_end_minute", "day4_end_minute","day5_end_minute", "day6_end_minute", "day7_end_minute"};


    /**
     * The parent and component keys are sent as parameters; the view uid and unique id keys are
     * read from the create response instead.
     */
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_FORM_VIEW_UID = "form_view_uid";
    private static final String TAG_UNIQUE_ID = "unique_id";

    /**
     * Carries the spinner's selected position, not its label text.
     */
    private static final String TAG_STYLE = "style";
    private static final String TAG_LABEL = "label";
    private static final String TAG_TEXT_BUY = "text_buy";
    private static final String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";
    private static final String TAG_USE_VARIANT = "use_variant";
    /**
     * The origin latitude, longitude and address keys are only sent when the origin flag is on.
     */
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_SET_ORIGIN_FLAG = "set_origin_flag";
    private static final String TAG_ADD_SERVICE = "add_service";
    /**
     * Sent as an empty string when no expiry date is chosen, otherwise as the date formatted with
     * the date_format resource.
     */
    private static final String TAG_EXPIRED_DATE = "expired_date";
    private static final String TAG_QUANTITY = "quantity";

    /**
     * Image slot that the next crop result fills; it is set through setImageIndex and read in
     * onActivityResult to choose the index in item.imagesUri.
     */
    private int imageIndex;
    /**
     * Taken from the host in init when the host is a MyListActivity; all entered values, image
     * Uris, working hours and upload flags are kept on this object rather than on the fragment.
     */
    private Item item;

    /**
     * Holds the view lookups for the current view; replaced each time onCreateView runs.
     */
    private ViewHolder viewHolder;
    private MyListImageAdapter myListImageAdapter;
    /**
     * Non-cancelable progress dialog shown while images upload; checkCloseDialog uses whether it
     * is showing to decide whether to wait for uploads.
     */
    private ProgressDialog pDialog;
    /**
     * Kept from onCreateOptionsMenu so the use-variant confirmation can find the check item and
     * route its save through the same path as the toolbar button.
     */
    private Menu optionsMenu;
    /**
     * True from onCreate until the first onCreateView, and set back to true in onDestroy; it
     * limits the first loadList call and the reset of the seven working hours to the first view
     * creation.
     */
    private boolean isFirst = true;

    //Preference
    private PrefManager prefManager;

    //Requests
    private StringRequest strReq;
    /**
     * Recreated on every loadList call and bound to formNameText, into which it writes the chosen
     * form.
     */
    private SelectMyFormDialog selectMyFormDialog;

    /**
     * Null means no expiry date; the clear icon sets it back to null, and the date picker creates
     * it lazily on first pick.
     */
    private Calendar expiredDateCalendar;

    public static MyListServiceCreateFragment newInstance() {
        return new MyListServiceCreateFragment();
    }

    /**
     * isFirst is set again here so a newly created fragment instance always runs the first-view
     * setup in onCreateView.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isFirst = true;
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The ViewHolder is built and stored before init runs, because init and every helper it
        // calls reach the views through this.viewHolder.
        View view = inflater.inflate(R.layout.fragment_my_list_service_admin, container, false);
        ViewHolder viewHolder = new ViewHolder(view);
        this.viewHolder = viewHolder;
        // Tagging the root view lets code holding only the view get back to its ViewHolder.
        view.setTag(viewHolder);
        // init must run before loadList, since it fetches the Item and builds the image adapter
        // that loadList attaches to the pager.
        this.init();
        if (this.isFirst) {
            this.isFirst = false;
            this.loadList();

            // Fills all seven day slots with fresh WorkingHour objects; the index matches the
            // per-day request-key arrays and the validation loop. This runs after init has already
            // handed item.WorkingHours to the working-hour adapter, so the array itself stays the
            // same and only its elements are replaced.
            for(int i = 0; i < 7; i++) {
                item.WorkingHours[i] = new WorkingHour();
            }
        }

        return view;
    }

    public MyListServiceCreateFragment() {
        // Without this call the framework would not call onCreateOptionsMenu, and the check item
        // that starts a save would never appear.
        this.setHasOptionsMenu(true);
    }

    /**
     * Picks one of two menu resources from a layout preference; both are looked up afterwards for
     * R.id.check, by onOptionsItemSelected and by the variant dialog.
     */
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        if (this.prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        } else {
            inflater.inflate(R.menu.check, menu);
        }

        this.optionsMenu = menu;
    }

    /**
     * Handles two request codes: the crop screen, which fills an image slot, and the place picker,
     * which sets the origin on the Item.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop image result
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Stores the cropped content Uri in the slot chosen by imageIndex; setting the
                // same adapter again makes the pager rebuild its pages so the new image shows.
                this.item.imagesUri[this.imageIndex] = result.getUriContent();
                this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);
                // Only slot 0 is checked by validateList, so only a crop into slot 0 hides the
                // image error text.
                if (this.imageIndex == 0) {
                    this.viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // On a crop error the slot is left unchanged and the message is only logged.
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN && resultCode == Activity.RESULT_OK) {
            item.origin_lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0.0);
            item.origin_lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0.0);
            // The origin text field is not written here; the onResume that follows calls loadList,
            // which copies origin_address into it.
            item.origin_address = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
        }
    }

    /**
     * The tapped MenuItem is passed on so saveList can disable it for the length of the save,
     * which blocks a second submit.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            this.saveList(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the Item, builds helpers, then wires every listener and sets initial visibility; the
     * Item must be fetched first because the image adapter and the working-hour adapter are both
     * built over it.
     */
    private void init() {
        if (this.getActivity() instanceof MyListActivity) {
            this.item = ((MyListActivity)this.getActivity()).getItem();
        }

        this.prefManager = new PrefManager(getActivity());

        // Cancel is off so the user cannot dismiss the dialog while uploads are still running and
        // checkCloseDialog is waiting on their flags.
        this.pDialog = new ProgressDialog(getActivity());
        this.pDialog.setCancelable(false);

        // strReq is passed by value at this moment, which is null before any save, so a request
        // assigned later by saveListOnline does not reach this adapter through this argument.
        this.myListImageAdapter = new MyListImageAdapter(this.getContext(), this.item, this, this.strReq, this.prefManager);
        this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);

        // Name
        this.viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        // Description
        this.viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });

        // Price
        this.viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });

        // Toggling the working-hour switch only shows or hides the day list; the switch state
        // itself is read again in saveList.
        this.viewHolder.workingHourButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                setWorkingHourFrameStatus();
            }
        });

        // The variant button asks for confirmation; Yes runs the same save as the check icon, and
        // since saveList always marks use_variant, a successful save returns the new listing's ids
        // to the caller through finishSave.
        this.viewHolder.useVariantButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog alertDialog = (new AlertDialog.Builder(getContext()))
                        .setTitle(getString(R.string.my_list_form_service_add_variant_confirmation_title))
                        .setMessage(getString(R.string.my_list_form_service_add_variant_confirmation_message))
                        .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FunctionsGlobal.HideSoftKeyboard(getActivity());
                                // The check item is looked up so that saveList can disable and
                                // re-enable it exactly as when the icon is tapped; if the item is
                                // not found no save starts.
                                MenuItem menuItem = optionsMenu.findItem(R.id.check);
                                if(menuItem != null) {
                                    saveList(menuItem);
                                }
                            }
                        }).setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining only shows a hint toast; nothing on the form changes.
                                Toast.makeText(getContext(), R.string.my_list_form_service_use_variant_button_error, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .create();

                alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                alertDialog.show();
            }
        });


        // Working hour
        this.setWorkingHourFrame();
        // Applies the switch's current state once, since the change listener only fires on later
        // toggles.
        this.setWorkingHourFrameStatus();

        this.viewHolder.originButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openOrigin();
            }
        });

        // Flipping the origin switch shows or hides and enables or disables the origin row through
        // setOriginStatus.
        this.viewHolder.originFlagCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setOriginStatus();
            }
        });
        // Sets the origin row to match the switch before any user action.
        this.setOriginStatus();

        // Asks for confirmation only when a form is set; Yes empties the field, and getParams then
        // sends an empty form_view_uid.
        this.viewHolder.deleteFormView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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

        // Clearing the expiry sets the calendar to null, which both empties the label and makes
        // getParams send an empty expired_date.
        this.viewHolder.deleteExpired.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                expiredDateCalendar = null;
                updateLabel(viewHolder.expiredDateText, expiredDateCalendar);
            }
        });

        // The calendar is created on the first pick and then reused; DatePicker reports months
        // zero-based, the same as Calendar.MONTH, so the values are set without adjustment.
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
        // The picker opens on the chosen expiry date if there is one, otherwise on today's date.
        this.viewHolder.expiredDateText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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

        // The spinner entries come from a resource array, and their position is what getParams
        // sends as style.
        ArrayAdapter<CharSequence> adapter;
        adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.item_service_order_style, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        this.viewHolder.useDateSpinner.setAdapter(adapter);

        this.viewHolder.useDateSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // Position 1 and position 2 both show the quantity field, each with its own
                    // hint; any other position, including 0, hides it.
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if(position == 1) {
                            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
                            viewHolder.quantityLayout.setHint(getString(R.string.my_list_form_service_style_use_date_night_quantity));
                        } else if(position == 2) {
                            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
                            viewHolder.quantityLayout.setHint(getString(R.string.my_list_form_service_style_use_date_day_quantity));
                        } else {
                            // Hiding the quantity field does not clear it; getParams still sends
                            // whatever text it holds.
                            viewHolder.quantityLayout.setVisibility(View.GONE);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // This listens for clicks, not checked changes, and setAddService reads the switch state
        // after the click has applied it.
        this.viewHolder.addServiceCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAddService();
            }
        });

        // The add-service button only shows an explanatory toast.
        this.viewHolder.addServiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(getContext(), R.string.my_list_form_service_add_service_button_error, Toast.LENGTH_SHORT).show();
            }
        });

        // Applies the app's custom text color to the buttons and text views that act as links.
        CustomColor.changeTextColor(this.getContext(), this.viewHolder.useVariantButton);
        CustomColor.changeTextColor(this.getContext(), this.viewHolder.originButton);
        CustomColor.changeTextColor(this.getContext(), this.viewHolder.originText);
        CustomColor.changeTextColor(this.getContext(), this.viewHolder.addServiceButton);
        CustomColor.changeTextColor(this.getContext(), this.viewHolder.selectFormContent);
    }

    /**
     * Formats with the date_format resource under Locale.US, so the label does not depend on the
     * device language; getParams formats the expiry the same way, so the label and the sent value
     * match. A null calendar empties the field.
     */
    private void updateLabel(EditText valueTextView, Calendar calendar) {
        String myFormat = getString(R.string.date_format);
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        if(calendar != null) {
            valueTextView.setText(sdf.format(calendar.getTime()));
        } else {
            valueTextView.setText(null);
        }
    }

    /**
     * Shows the add-service button and the service list together when the switch is on, and hides
     * both when it is off.
     */
    private void setAddService() {
        boolean useAddService = this.viewHolder.addServiceCheck.isChecked();
        if(useAddService) {
            this.viewHolder.addServiceButton.setVisibility(View.VISIBLE);
            this.viewHolder.serviceList.setVisibility(View.VISIBLE);
        } else {
            this.viewHolder.addServiceButton.setVisibility(View.GONE);
            this.viewHolder.serviceList.setVisibility(View.GONE);
        }
    }

    /**
     * Drives the whole origin row from the switch: visibility, whether the text field and button
     * accept input, and clearing any earlier error on the layout.
     */
    private void setOriginStatus() {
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

    /**
     * The adapter is built over item.WorkingHours, so edits made in the day rows land directly on
     * the Item that getParams and validateList read.
     */
    private void setWorkingHourFrame() {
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

    /**
     * Runs loadList on every resume, so values set while another screen was open, such as a picked
     * origin, show up in the form.
     */
    public void onResume() {
        super.onResume();
        this.loadList();
    }

    /**
     * Copies Item state into the views; it runs from onCreateView on first creation and from every
     * onResume.
     */
    private void loadList() {
        this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);

        // The category row appears only when use_label_flag is 1 and the Item is premium;
        // getParams checks the same use_label_flag value before sending the label.
        if(this.item.use_label_flag == 1 && this.item.premium_flag) {
            this.viewHolder.categoryLayout.setVisibility(View.VISIBLE);
            this.viewHolder.lineCategory.setVisibility(View.VISIBLE);
        } else {
            this.viewHolder.categoryLayout.setVisibility(View.GONE);
            this.viewHolder.lineCategory.setVisibility(View.GONE);
        }

        this.viewHolder.originText.setText(this.item.origin_address);

        // The form field holds the name and the view uid joined by '~'; for example "Booking~F7"
        // shows here and getParams sends "F7", the text after the last '~'.
        if(this.item.form_name != null) {
            this.viewHolder.formNameText.setText(this.item.form_name + '~' + item.form_view_uid);
        } else {
            this.viewHolder.formNameText.setText("");
        }

        // The dialog gets formNameText as its output field, and the click listener set here
        // replaces the one from any earlier loadList call.
        this.selectMyFormDialog = new SelectMyFormDialog();
        this.selectMyFormDialog.init(this.prefManager, this.viewHolder.formNameText);
        this.viewHolder.selectFormContent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectMyFormDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_FORM);
            }
        });
    }

    /**
     * The null check covers a save before the view exists; the scroll view's x and y offsets are
     * stored in that order.
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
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
                // Scrolling is posted so it runs after the restored view has been laid out; an
                // immediate scrollTo could be clamped to a smaller content height.
                this.viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
            }
        }
    }

    /**
     * The result returns to onActivityResult under REQUEST_MY_LIST_PLACE_SELECT_ORIGIN.
     */
    private void openOrigin() {
        Intent intent = new Intent(this.getContext(), PlacePickerActivity.class);
        startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN);
    }

    /**
     * Disables the menu item first; every branch that stops before sending turns it back on, while
     * the sending branch leaves it off until the response or the error listener turns it back on
     * or the activity finishes.
     */
    private void saveList(final MenuItem item) {
        item.setEnabled(false);
        if (this.validateList()) {
            if (FunctionsGlobal.isOnline(this.getActivity())) {
                // A logged-out session and any null text field both end the save here with the
                // same not-logged-in message.
                if (!this.prefManager.isLoggedIn() || this.viewHolder.nameText.getText() == null || this.viewHolder.descriptionText.getText() == null || this.viewHolder.priceText.getText() == null) {
                    Toast.makeText(this.getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                    return;
                }

                String title = this.viewHolder.nameText.getText().toString();
                String content = this.viewHolder.descriptionText.getText().toString();
                String price = this.viewHolder.priceText.getText().toString();
                // An empty price would be sent as 0, though validateList already rejects an empty
                // price. Text outside the long range or with non-digit characters makes
                // Long.parseLong throw NumberFormatException, which this method does not catch.
                long priceValue = 0;

                if (price.length() > 0) {
                    priceValue = Long.parseLong(price);
                }

                this.item.title = title;
                this.item.content = content;
                // This form always marks the listing as purchasable and as using variants, no
                // matter what else is on the form.
                this.item.purchasable = true;
                this.item.price = priceValue;

                this.item.working_hour = this.viewHolder.workingHourButton.isChecked();
                this.item.by_appoinment = this.viewHolder.byAppoinmentButton.isChecked();

                this.item.use_variant = true;
                this.item.set_origin_flag = this.viewHolder.originFlagCheck.isChecked();
                this.item.add_service = this.viewHolder.addServiceCheck.isChecked();

                // A turned-on origin with no picked address stops the save here with the origin
                // error, even though validateList checks the same case.
                if(this.item.set_origin_flag && this.item.origin_address == null) {
                    Toast.makeText(this.getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                    return;
                }

                // Item fields are all set before the request is built, because getParams reads
                // them when Volley builds the body.
                this.saveListOnline(item);
            } else {
                Toast.makeText(this.getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    private void saveListOnline(final MenuItem menuItem) {
        // Method 1 is Volley's POST; the form fields come from getParams below and the headers
        // from getHeaders.
        this.strReq = new StringRequest(1, ConstantsUrl.URL_MY_LIST, new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_SERVICE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // Success needs the success key present and true; a missing or false key falls
                    // to the error branch, which reads the error message.
                    if (!jObj.isNull(ConstantsTag.TAG_SUCCESS) && jObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject listData = jObj.getJSONObject(ConstantsTag.TAG_DATA);
                            // unique_id is kept on the Item for finishSave; the view uid and title
                            // are only passed on to the image uploads.
                            item.unique_id = listData.getString(TAG_UNIQUE_ID);
                            String view_uid = listData.getString(TAG_VIEW_UID);
                            String list_title = listData.getString(TAG_TITLE);

                            // A fresh flag array is made, and a slot is set true before its upload
                            // starts. Uploads report back by posting to the UI thread, and this
                            // handler also runs there, so no slot can be cleared until this loop
                            // has finished.
                            item.uploadFlag = new boolean[Item.N_IMAGES];
                            for (int i = 0; i < Item.N_IMAGES; i++) {
                                if(item.imagesUri[i] != null) {
                                    item.uploadFlag[i] = true;
                                    // Each upload shows the progress dialog synchronously before
                                    // starting its thread, so the dialog is already showing when
                                    // checkCloseDialog runs after the loop.
                                    saveListImageOnline(menuItem, view_uid, list_title, i);
                                } else {
                                    item.uploadFlag[i] = false;
                                }
                            }

                            // With uploads pending this returns at once, and the last
                            // onImageUploadDone later finishes the activity.
                            checkCloseDialog();
                        } else {
                            // A success with no data finishes at once without uploading any
                            // images, and unique_id keeps whatever value it had.
                            finishSave();
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_SERVICE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A malformed response or missing key is only logged, and the menu item is
                    // enabled again so the user can retry.
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            // The menu item is enabled again first; the message toast appears only when the error
            // body is JSON with a non-null message key.
            public void onErrorResponse(VolleyError error) {
                menuItem.setEnabled(true);
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String jsonError = new String(response.data);
                    Log.i(TAG, jsonError);

                    try {
                        JSONObject jObj = new JSONObject(jsonError);
                        if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_SERVICE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            // Sends the stored bearer token and language on the create request; the image upload
            // sets the same three headers by hand.
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            // Reads the Item fields fixed by saveList and also reads several views directly, so
            // those views hold their values as of the moment the body is built.
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();

                map.put(TAG_TYPE, String.valueOf(Item.TYPE_SERVICE));
                map.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                map.put(TAG_TITLE, item.title);
                map.put(TAG_CONTENT, item.content);
                map.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                map.put(TAG_PRICE, String.valueOf(item.price));

                map.put(TAG_WORKING_HOUR, item.working_hour ? "1" : "0");
                map.put(TAG_BY_APPOINTMENT, item.by_appoinment ? "1" : "0");

                // Puts five keys per day for all seven days, whether or not a day is checked; for
                // i = 0 that is day_1, day1_start_hour, day1_start_minute, day1_end_hour and
                // day1_end_minute.
                for(int i = 0; i < 7; i++) {
                    map.put(TAG_DAYS[i], item.WorkingHours[i].dayCheck ? "1" : "0");
                    map.put(TAG_START_HOURS[i], String.valueOf(item.WorkingHours[i].startTimeHour));
                    map.put(TAG_START_MINUTES[i], String.valueOf(item.WorkingHours[i].startTimeMinute));
                    map.put(TAG_END_HOURS[i], String.valueOf(item.WorkingHours[i].endTimeHour));
                    map.put(TAG_END_MINUTES[i], String.valueOf(item.WorkingHours[i].endTimeMinute));
                }

                if(item.parent_view_uid != null) {
                    map.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }

                // The label is sent only under the same use_label_flag condition that shows the
                // category row in loadList.
                if(item.use_label_flag == 1 && viewHolder.categoryText.getText() != null) {
                    map.put(TAG_LABEL, viewHolder.categoryText.getText().toString());
                }

                if(viewHolder.textBuyText.getText() != null) {
                    map.put(TAG_TEXT_BUY, viewHolder.textBuyText.getText().toString());
                }

                if(viewHolder.priceBeforeDiscountText.getText() != null) {
                    map.put(TAG_PRICE_BEFORE_DISCOUNT, viewHolder.priceBeforeDiscountText.getText().toString());
                }

                map.put(TAG_USE_VARIANT, item.use_variant ? "1" : "0");
                map.put(TAG_ADD_SERVICE, item.add_service ? "1" : "0");

                map.put(TAG_SET_ORIGIN_FLAG, item.set_origin_flag ? "1" : "0");
                // The coordinates and address are left out when the origin switch is off, so a
                // stale origin_address on the Item is not sent.
                if(item.set_origin_flag) {
                    map.put(TAG_ORIGIN_ADDRESS, item.origin_address);
                    map.put(TAG_ORIGIN_LAT, String.valueOf(item.origin_lat));
                    map.put(TAG_ORIGIN_LNG, String.valueOf(item.origin_lng));
                }

                // Sends the spinner index, 0, 1 or 2, matching the quantity-hint choices in init.
                map.put(TAG_STYLE, String.valueOf(viewHolder.useDateSpinner.getSelectedItemPosition()));

                String formName = viewHolder.formNameText.getText().toString();
                if(formName.equals("")) {
                    map.put(TAG_FORM_VIEW_UID, "");
                } else {
                    // Takes the text after the last '~' as the form view uid; a text with no '~'
                    // gives lastIndexOf of -1 and so sends the whole text.
                    int separatorIndex = formName.lastIndexOf('~');
                    map.put(TAG_FORM_VIEW_UID, formName.substring(separatorIndex + 1));
                }

                if(expiredDateCalendar != null) {
                    String dateFormat = getString(R.string.date_format);
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
                    map.put(TAG_EXPIRED_DATE, sdf.format(expiredDateCalendar.getTime()));
                } else {
                    map.put(TAG_EXPIRED_DATE, "");
                }

                // Quantity is sent whenever the field has text, even when the spinner has hidden
                // it.
                if(viewHolder.quantityText.getText() != null) {
                    map.put(TAG_QUANTITY, viewHolder.quantityText.getText().toString());
                }

                return map;
            }
        };
        // Queued under TAG_CREATE_MY_LIST_SERVICE; strReq is kept so onDestroy can cancel it if
        // the fragment goes away first.
        AppController.getInstance().addToRequestQueue(this.strReq, TAG_CREATE_MY_LIST_SERVICE);
    }

    /**
     * Skips the slot when the fragment is detached or the slot is empty; in that case its upload
     * flag stays set because onImageUploadDone is never reached.
     */
    private void saveListImageOnline(final MenuItem item, final String view_uid, final String title, final int position) {
        final Uri uri = this.item.imagesUri[position];
        if (this.getActivity() != null && uri != null) {
            try {
                this.uploadImageDialog(item, uri, title, view_uid, position);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this.getContext(), this.getString(R.string.message_conversation_attach_error_cannot_access), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Shows the shared progress dialog on the calling thread, then runs the blocking HTTP upload
     * on a new thread so the UI thread is not held during network I/O.
     */
    private void uploadImageDialog(MenuItem item, final Uri selectedFileUri, final String title, final String view_uid, final int position) {
        if (selectedFileUri != null) {
            this.pDialog.setMessage(this.getResources().getString(R.string.upload_image));
            showDialog();
            new Thread(new Runnable() {
                public void run() {
                    uploadImageToServer(selectedFileUri, title, view_uid, position);
                }
            }).start();
        } else {
            Toast.makeText(this.getContext(), this.getString(R.string.message_conversation_attach_error_cannot_upload), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Runs on a background thread and returns -1 on both paths; each path calls
     * onImageUploadDone(position) before returning, which clears the slot's flag on the UI thread.
     */
    public int uploadImageToServer(final Uri selectedImageUri, final String title, final String view_uid, final int position) {
        // Supported mimetype
        List<String> supportedMimetype = new ArrayList<>();
        // The value from FunctionsGlobal.getMimeType must equal one of these strings exactly; the
        // same value is used below as the file extension when the name has none.
        supportedMimetype.add("png");
        supportedMimetype.add("jpg");
        supportedMimetype.add("jpeg");

        final String selectedPath = selectedImageUri.toString();
        final String fileName;
        DataOutputStream dos = null;
        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        final String boundary = "*****";
        int bytesRead;
        // 2 * 1024 * 1024 is 2,097,152 bytes; the size-error toast passes 2 as the limit in
        // megabytes.
        int maxBufferSize = 2 * 1024 * 1024;
        byte[] buffer;

        String mimetype = FunctionsGlobal.getMimeType(this.getContext(), selectedImageUri);
        // An unsupported type shows a toast on the UI thread when the fragment is still attached,
        // then releases the slot without any network call.
        if (!supportedMimetype.contains(mimetype)) {


            if (this.getActivity() != null) {
                this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.message_conversation_attach_error_not_supported), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            this.onImageUploadDone(position);
            return -1;
        } else {
            new File(selectedPath);
            String[] parts = selectedPath.split("/");
            fileName = parts[parts.length - 1];
            final String displayName;
            if(!fileName.contains(".")) {
                displayName = fileName + "." + mimetype;
            } else {
                displayName = fileName;
            }

            InputStream fileInputStream = null;
            HttpURLConnection conn = null;
            InputStream in = null;
            try {
                fileInputStream =  this.getContext().getContentResolver().openInputStream(selectedImageUri);
                URL url = new URL(ConstantsUrl.URL_MY_LIST_UPLOAD);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                // The boundary "*****" marks each part as "--*****" plus CRLF, and the body ends
                // with "--*****--" plus CRLF.
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                conn.setRequestProperty("image", displayName);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization", String.format("Bearer %s", this.prefManager.getBearerToken()));
                conn.setRequestProperty("Accept-Language", this.prefManager.getLanguage());

                dos = new DataOutputStream(conn.getOutputStream());
                // Opens the file part: its boundary line, its headers, then a blank line before
                // the raw bytes.
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" + displayName + "\"" + lineEnd);
                dos.writeBytes(lineEnd);

                // read at most one byte past the maximum size
                buffer = FunctionsGlobal.readUpTo(fileInputStream, maxBufferSize);
                bytesRead = buffer.length;

                // A result longer than the limit means the file is over 2 MiB; for example
                // 2,097,153 bytes shows the size toast, and nothing more is written or read before
                // the finally block.
                if (bytesRead > maxBufferSize) {
                    this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity(), String.format(Locale.getDefault(), getString(R.string.message_conversation_attach_error_max_size), 2), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // write file into form...
                    dos.write(buffer, 0, bytesRead);

                    // CRLF ends the file data so the next boundary starts on its own line.
                    dos.writeBytes(lineEnd);

                    // Add Parameter
                    RequestsGlobal.putParams(dos, lineEnd,
                            twoHyphens + boundary + lineEnd, TAG_TITLE, title);
                    RequestsGlobal.putParams(dos, lineEnd,
                            twoHyphens + boundary + lineEnd, TAG_VIEW_UID, view_uid);
                    RequestsGlobal.putParams(dos, lineEnd,
                            twoHyphens + boundary + lineEnd, TAG_POSITION, String.valueOf(position));

                    // send multipart form data necessary after file data...
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // Response from the server
                    in = conn.getInputStream();
                    StringBuffer sb = new StringBuffer();
                    int ch;
                    while ((ch = in.read()) != -1) {
                        sb.append((char) ch);
                    }
                    String res =sb.toString();

                    Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, res));
                    // The streams are closed here on the normal path; the finally block closes
                    // them again quietly and disconnects on every path.
                    fileInputStream.close();
                    dos.flush();
                    dos.close();

                    // The reply is parsed only when the fragment is still attached, and its
                    // success value does not change anything; the slot is released the same way
                    // either way.
                    if (this.getActivity() != null) {
                        // Messages from the server responses is JSON data
                        try {

                            Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, res));
                            JSONObject jObj = new JSONObject(res);
                            if (!jObj.isNull(ConstantsTag.TAG_SUCCESS) && jObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                // the upload flag is cleared once this upload ends
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e(TAG, "error: " + e.getMessage(), e);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception : " + e.getMessage(), e);
            } finally {
                FunctionsGlobal.closeQuietly(fileInputStream);
                FunctionsGlobal.closeQuietly(dos);
                FunctionsGlobal.closeQuietly(in);
                if (conn != null) {
                    conn.disconnect();
                }
            }

            this.onImageUploadDone(position);
            return -1;
        }
    }

    /**
     * The field checks mark every failing field at once so all errors show together; the
     * working-hour checks run only when those pass, and stop at the first bad value with a single
     * toast.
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

        // Length checks use the resource minimum; with a minimum of 3, an empty name gets the
        // empty-field error and "ab" gets the minimum-length error.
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

        // Price is only checked for being empty, and its numeric form is left to saveList.
        form = this.getString(R.string.my_list_form_product_price);

        if (this.viewHolder.priceText.length() == 0) {
            errorMessage = String.format(errorForm, form);
            this.viewHolder.priceLayout.setError(errorMessage);
            result = false;
        }

        // Only slot 0 must have an image; the other slots are optional.
        if (this.item.imagesUri[0] == null) {
            form = this.getString(R.string.my_list_form_image);
            this.viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            errorForm = String.format(errorForm, form);
            this.viewHolder.imageErrorText.setText(errorForm);
            result = false;
        }

        String SWorkingHourStart = this.getString(R.string.my_list_form_schedule_working_hour_start_time);
        String SWorkingHourEnd = this.getString(R.string.my_list_form_schedule_working_hour_end_time);
        // Only checked days are tested, and -1 marks an unset time; hours above 24 and minutes
        // above 60 are rejected, so 24 and 60 themselves pass. For example, a checked third day
        // with a start minute of -1 toasts the start-time label with that day's name and ends the
        // checks.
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

        // An origin switched on with no picked address fails validation with a toast.
        if(this.viewHolder.originFlagCheck.isChecked() && item.origin_address == null) {
            Toast.makeText(this.getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
            result = false;
        }

        return result;
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * While the dialog is showing, any slot still flagged makes this return so the save waits;
     * when none is flagged, or the dialog is not showing at all, it dismisses and finishes. With
     * two images the flags go from two set, to one set after the first upload, to none after the
     * second, which triggers the finish.
     */
    private void checkCloseDialog() {
        if(this.pDialog.isShowing()) {
            for (int i = 0; i < Item.N_IMAGES; i++) {
                if (this.item.uploadFlag[i]) {
                    return;
                }
            }
            this.pDialog.dismiss();
            finishSave();
        } else {
            this.pDialog.dismiss();
            finishSave();
        }
    }

    /**
     * Posting to the UI thread keeps every write to uploadFlag and every checkCloseDialog call on
     * one thread; when the fragment is detached nothing is posted and the slot stays set.
     */
    private void onImageUploadDone(final int position) {
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    item.uploadFlag[position] = false;
                    checkCloseDialog();
                }
            });
        }
    }

    /**
     * Returns the new listing's id, component view uid and component name when variants are on and
     * an id came back; otherwise it returns a bare RESULT_OK. Either way the host activity
     * finishes.
     */
    private void finishSave() {
        if(this.item != null && this.item.use_variant && this.item.unique_id != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(ConstantsExtras.EXTRA_USE_VARIANT_FLAG, 1);
            returnIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, this.item.unique_id);
            returnIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, this.item.component_view_uid);
            returnIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, this.item.component_name);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
        } else {
            getActivity().setResult(Activity.RESULT_OK);
        }

        getActivity().finish();
    }

    /**
     * Each upload calls this, so the check keeps the dialog from being shown again while it is
     * already up.
     */
    private void showDialog() {
        if (!this.pDialog.isShowing()) {
            this.pDialog.show();
        }
    }

    /**
     * Cancels the create request if one was queued, so its listeners do not run against a
     * destroyed fragment; isFirst is reset for a later view creation.
     */
    public void onDestroy() {
        if (this.strReq != null) {
            this.strReq.cancel();
        }

        super.onDestroy();
        this.isFirst = true;
    }

    /**
     * Chooses which image slot the next crop result in onActivityResult writes to.
     */
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Looks up every form view once from the inflated layout; the fields are final, so a new view
     * needs a new holder, which onCreateView builds.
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
