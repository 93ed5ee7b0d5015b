/*
 * Admin form for a new courier-type listing (type 3). It works on the Item of the host
 * MyListCreateActivity, posts the form to URL_MY_LIST and then uploads each picked image to
 * URL_MY_LIST_UPLOAD, like the other admin create forms. Price rows, region prices and added
 * services belong to a saved listing, so they are edited later in MyListCourrierUpdateFragment.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListActivity;
import com.renberel.kiospasjambi.act.main.PlacePickerActivity;
import com.renberel.kiospasjambi.adapter.admin.product.MyListImageAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.CourrierIcon;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;
import com.renberel.kiospasjambi.widget.dialog.SelectMyFormDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that collects a courier listing in a form and fills the host's Item from it.
 * onCreateView builds the ViewHolder, wires listeners in init, resets the form pickers in
 * loadListData, syncs location and plan-dependent widgets in loadList, and fetches the
 * vehicle-type options for the spinner. The check menu item runs saveList, which validates, copies
 * the widget values into item and hands them to saveListOnline. Place picks and image crops come
 * back through onActivityResult and are written into the same item.
 */
public class MyListCourrierCreateFragment extends MyListFragment {

    /**
     * Used as the log tag and also given to MyListEditor, so the editor's log lines carry this
     * fragment's name.
     */
    private static final String TAG = MyListCourrierCreateFragment.class.getSimpleName();

    /**
     * Request-queue tags; each is also the first bracket in the matching log lines, so a request
     * and its log output share one label.
     */
    private static final String TAG_CREATE_MY_LIST_COURRIER = "create_my_list_courrier";
    private static final String TAG_VIEW_APP_DRIVER_ICON = "view_app_driver_icon";

    /**
     * Keys of the POST body built in saveListOnline; the server reads the courier-specific fields
     * under these exact names.
     */
    private static final String TAG_PRICE_CUSTOM = "price_custom";
    private static final String TAG_PRICE = "price";
    private static final String TAG_MIN_PRICE = "min_price";
    private static final String TAG_REGION_FLAG = "region_flag";
    private static final String TAG_ADD_SERVICE = "add_service";
    private static final String TAG_SET_ORIGIN_FLAG = "set_origin_flag";
    private static final String TAG_SET_EXPEDITION_FLAG = "set_expedition_flag";
    private static final String TAG_SET_DESTINATION_FLAG = "set_destination_flag";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_COURIER_MANY_ORDER_NUM = "courier_many_order_num";
    private static final String TAG_NEGOTIABLE_FLAG = "negotiable_flag";
    private static final String TAG_NEGOTIABLE_MAX = "negotiable_max";

    /**
     * More POST keys; courrier_type, form_view_uid and form_driver_done_view_uid are derived
     * values rather than raw field text (see saveListOnline).
     */
    private static final String TAG_COURRIER_TYPE = "courrier_type";
    private static final String TAG_MAX_DISTANCE = "max_distance";
    private static final String TAG_TEXT_BUY = "text_buy";
    private static final String TAG_ADDITIONAL_FEE = "additional_fee";
    private static final String TAG_STYLE = "style";
    private static final String TAG_FORM_VIEW_UID = "form_view_uid";
    private static final String TAG_FORM_DRIVER_DONE_VIEW_UID = "form_driver_done_view_uid";
    private static final String TAG_MULTI_FLAG = "multi_flag";
    private static final String TAG_MULTI_LIMIT = "multi_limit";
    private static final String TAG_MULTI_PRICE = "multi_price";


    /**
     * Sent as "1" or "0" from the schedule switch, which is hidden while call-services mode is on
     * but still read on save.
     */
    private static final String TAG_SCHEDULE_FLAG = "schedule_flag";

    /**
     * Fragment-manager tag shared by both form dialogs; only one of them is expected to be open at
     * a time.
     */
    private static final String SELECT_FORM = "select_form";

    /**
     * Bundle key for an int array of length two holding the scroll view's x and y offsets.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Built in onCreateView before any other setup; every helper below dereferences it without a
     * null check except onSaveInstanceState.
     */
    private ViewHolder viewHolder;
    /**
     * The host's Item, shared by reference with the editor and the image adapter, so values
     * written here (place picks, form values) are the ones they see.
     */
    private Item item;
    /**
     * Set through setImageIndex before a crop starts, and read back when the crop result arrives
     * so the image lands in the right pager slot.
     */
    private int imageIndex;

    /**
     * Writes the chosen form into formNameText; recreated on every loadListData call.
     */
    private SelectMyFormDialog selectMyFormDialog;
    /**
     * Same dialog type as selectMyFormDialog but bound to formDriverText instead.
     */
    private SelectMyFormDialog selectMyFormDriver;

    private MyListImageAdapter myListImageAdapter;
    /**
     * True until the first onCreateView; decides there whether loadList or only setPremiumOnly
     * runs. onCreate and onDestroy both set it back to true.
     */
    private boolean isFirst = true;
    private PrefManager prefManager;
    /**
     * Holds whichever request was created last, either the icon fetch or the save request, so
     * onStop and onDestroy cancel only that one.
     */
    private StringRequest strReq;
    private MyListEditor editor;
    /**
     * Filled by the icon fetch; entry i matches spinner position i because the spinner list gets
     * exactly one label per icon. Stays null until a successful response, and saveListOnline falls
     * back to the raw position while it is null.
     */
    private ArrayList<CourrierIcon> courrierIcons;

    /**
     * setHasOptionsMenu is what makes the system call onCreateOptionsMenu and deliver the check
     * item to onOptionsItemSelected.
     */
    public MyListCourrierCreateFragment() {
        setHasOptionsMenu(true);
    }

    public static MyListCourrierCreateFragment newInstance() {
        return new MyListCourrierCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh fragment instance must run loadList on its first view creation.
        isFirst = true;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // prefManager is created in init, called from onCreateView, so this relies on the view
        // having been created first; the preference picks the dark or light check icon.
        if (prefManager.getLayoutColorIcon()) inflater.inflate(R.menu.check_black, menu);
        else inflater.inflate(R.menu.check, menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The crop result goes to the slot recorded in imageIndex; the editor updates the pager
        // and the image error text.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            editor.setCroppedImage(resultCode, data, imageIndex, viewHolder.imagePager, myListImageAdapter, viewHolder.imageErrorText);
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_COURRIER_SELECT_ORIGIN) {
            // A cancelled picker leaves the previous origin untouched. Missing extras give
            // coordinates of 0, and the text field is refreshed from item by loadList in the
            // onResume that follows the picker's return.
            if (resultCode == Activity.RESULT_OK) {
                item.origin_lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0);
                item.origin_lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0);
                item.origin_address = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_COURRIER_SELECT_DESTINATION) {
            // Same handling as the origin branch, writing the destination fields instead.
            if (resultCode == Activity.RESULT_OK) {
                item.destination_lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0);
                item.destination_lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0);
                item.destination_address = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
            }
        }
    }

    /**
     * Shows the whole form for premium items and only the premium notice otherwise; called on each
     * onResume, so a change to premium_flag takes effect when the fragment comes back.
     */
    private void setPremiumOnly() {
        if (item.premium_flag) {
            viewHolder.scrollView.setVisibility(View.VISIBLE);
            viewHolder.premiumOnlyView.setVisibility(View.GONE);
        } else {
            viewHolder.scrollView.setVisibility(View.GONE);
            viewHolder.premiumOnlyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Here the parameter named item is the MenuItem, shadowing the Item field. It is passed on
        // so saveList can re-enable it when a local check stops the save.
        if (item.getItemId() == R.id.check) {
            // The keyboard is hidden first so toasts and field errors shown by the save path are
            // not covered.
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            saveList(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_courrier_admin, container, false);
        // The holder is stored as the view's tag and in the field; init and the load methods below
        // all need it.
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // init must run before loadListData and loadList because it sets item, prefManager and the
        // editor they use.
        init();
        loadListData();
        // On the first creation loadList fills the location texts and plan-dependent widgets;
        // later creations only apply the premium switch here, because onResume runs loadList
        // anyway.
        if (isFirst) {
            isFirst = false;
            loadList();
        } else setPremiumOnly();
        // The vehicle-type list is fetched again each time the view is created, replacing the
        // spinner adapter when it arrives.
        viewAppDriverIcon();

        return view;
    }

    private void init() {
        // item is taken from the host only when it is a MyListActivity; every later read and write
        // goes to that same object.
        if (getActivity() instanceof MyListActivity) item = ((MyListActivity) getActivity()).getItem();

        prefManager = new PrefManager(getActivity());

        viewHolder.originButton.setOnClickListener(view -> openOrigin());

        viewHolder.destinationButton.setOnClickListener(view -> openDestination());

        // Built after item and prefManager are set, since it receives both.
        editor = new MyListEditor(this, item, prefManager, TAG);

        // The adapter receives strReq as it is at this moment; later reassignments of the field
        // are not passed to it.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // validateList sets errors only when saving; these watchers clear an error as soon as the
        // user edits the field again.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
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
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });

        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });

        viewHolder.priceMinText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.priceMinLayout.setErrorEnabled(false);
            }
        });

        // Origin text and button follow the switch; the direct call applies the switch's initial
        // state before any toggle.
        viewHolder.originFlagCheck.setOnCheckedChangeListener((buttonView, isChecked) -> setOriginStatus());
        setOriginStatus();

        // Same pairing of listener and immediate call as for origin.
        viewHolder.destinationFlagCheck.setOnCheckedChangeListener((buttonView, isChecked) -> setDestinationStatus());
        setDestinationStatus();

        // Click listeners react to user taps only, so a programmatic setChecked on these switches
        // does not update the dependent widgets; loadListData calls the setters directly instead.
        viewHolder.customPriceCheck.setOnClickListener(v -> setCustomPrice());

        viewHolder.regionPriceCheck.setOnClickListener(v -> setRegionPrice());

        // The rows behind these three buttons belong to a saved listing; until the listing
        // exists, the buttons only say so.
        viewHolder.customPriceButton.setOnClickListener(v -> Toast.makeText(getContext(), R.string.my_list_form_courrier_price_custom_button_error, Toast.LENGTH_SHORT).show());

        viewHolder.regionPriceButton.setOnClickListener(v -> Toast.makeText(getContext(), R.string.my_list_form_courrier_price_region_button_error, Toast.LENGTH_SHORT).show());

        viewHolder.addServiceCheck.setOnClickListener(v -> setAddService());

        viewHolder.addServiceButton.setOnClickListener(v -> Toast.makeText(getContext(), R.string.my_list_form_service_add_service_button_error, Toast.LENGTH_SHORT).show());

        // No immediate call follows, so until the switch is toggled the price and location widgets
        // keep the visibility they already have.
        viewHolder.callServicesCheck.setOnCheckedChangeListener((buttonView, isChecked) -> setCallServices());

        // setMultiFlag is also called from setCallServices and loadListData, so the limit and
        // price rows always follow this switch when call services is off.
        viewHolder.multiFlagCheck.setOnClickListener(v -> setMultiFlag());

        // Applied once right away so the max field starts hidden or shown to match the switch.
        viewHolder.negotiableFlag.setOnCheckedChangeListener((buttonView, isChecked) -> setNegotiable());
        setNegotiable();

        // The dialog is shown only when a form is set; confirming clears the field, which makes
        // saveListOnline send an empty form_view_uid.
        viewHolder.deleteFormView.setOnClickListener(v -> {
            if (viewHolder.formNameText.getText().toString().length() > 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.my_list_form_courier_delete_dialog_title))
                        .setMessage(getString(R.string.my_list_form_courier_delete_dialog_message))
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> viewHolder.formNameText.getText().clear())
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();
                alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                alertDialog.show();
            }
        });

        // Same confirm-then-clear flow for the driver-done form, which empties
        // form_driver_done_view_uid on save.
        viewHolder.deleteFormDriver.setOnClickListener(v -> {
            if (viewHolder.formDriverText.getText().toString().length() > 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.my_list_form_courier_delete_dialog_title))
                        .setMessage(getString(R.string.my_list_form_courier_delete_dialog_message))
                        .setPositiveButton(getString(R.string.yes), (dialog, which) -> viewHolder.formDriverText.getText().clear())
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();
                alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                alertDialog.show();
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.warningText, 10);

        // Applies the app's custom text color to the buttons and location fields, the same calls
        // for each view.
        CustomColor.changeTextColor(getContext(), viewHolder.customPriceButton);
        CustomColor.changeTextColor(getContext(), viewHolder.originButton);
        CustomColor.changeTextColor(getContext(), viewHolder.originText);
        CustomColor.changeTextColor(getContext(), viewHolder.destinationButton);
        CustomColor.changeTextColor(getContext(), viewHolder.destinationText);
        CustomColor.changeTextColor(getContext(), viewHolder.addServiceButton);
        CustomColor.changeTextColor(getContext(), viewHolder.regionPriceButton);
        CustomColor.changeTextColor(getContext(), viewHolder.selectFormDriver);
        CustomColor.changeTextColor(getContext(), viewHolder.selectFormContent);
    }

    /**
     * Call-services mode hides every price, distance, location, multi-order and schedule widget
     * together with their divider lines. Turning it off shows the base widgets again but hands the
     * custom-price button, the custom-price list and the multi rows to setCustomPrice and
     * setMultiFlag, so those follow their own switches instead of being forced visible.
     */
    private void setCallServices() {
        if (viewHolder.callServicesCheck.isChecked()) {
            viewHolder.priceLayout.setVisibility(View.GONE);
            viewHolder.customPriceCheck.setVisibility(View.GONE);
            viewHolder.priceMinLayout.setVisibility(View.GONE);
            viewHolder.maxDistanceLayout.setVisibility(View.GONE);
            viewHolder.expeditionFlagCheck.setVisibility(View.GONE);
            viewHolder.originLayout.setVisibility(View.GONE);
            viewHolder.originFlagCheck.setVisibility(View.GONE);
            viewHolder.originButton.setVisibility(View.GONE);
            viewHolder.destinationLayout.setVisibility(View.GONE);
            viewHolder.destinationFlagCheck.setVisibility(View.GONE);
            viewHolder.destinationButton.setVisibility(View.GONE);
            viewHolder.multiFlagCheck.setVisibility(View.GONE);
            viewHolder.multiLimitLayout.setVisibility(View.GONE);
            viewHolder.multiPriceLayout.setVisibility(View.GONE);

            viewHolder.customPriceButton.setVisibility(View.GONE);
            viewHolder.customPriceList.setVisibility(View.GONE);

            viewHolder.lineListPrice.setVisibility(View.GONE);
            viewHolder.lineListPriceMin.setVisibility(View.GONE);
            viewHolder.lineListMaxDistance.setVisibility(View.GONE);
            viewHolder.lineListMultiPrice.setVisibility(View.GONE);
            viewHolder.lineListExpedition.setVisibility(View.GONE);
            viewHolder.lineListOrigin.setVisibility(View.GONE);
            viewHolder.lineListDestination.setVisibility(View.GONE);

            // Scheduling is hidden in this mode, but saveListOnline still sends the schedule
            // switch's state.
            viewHolder.scheduleFlag.setVisibility(View.GONE);
            viewHolder.scheduleFlagMessage.setVisibility(View.GONE);
        } else {
            viewHolder.priceLayout.setVisibility(View.VISIBLE);
            viewHolder.customPriceCheck.setVisibility(View.VISIBLE);
            viewHolder.priceMinLayout.setVisibility(View.VISIBLE);
            viewHolder.maxDistanceLayout.setVisibility(View.VISIBLE);
            viewHolder.expeditionFlagCheck.setVisibility(View.VISIBLE);
            viewHolder.originLayout.setVisibility(View.VISIBLE);
            viewHolder.originFlagCheck.setVisibility(View.VISIBLE);
            viewHolder.originButton.setVisibility(View.VISIBLE);
            viewHolder.destinationLayout.setVisibility(View.VISIBLE);
            viewHolder.destinationFlagCheck.setVisibility(View.VISIBLE);
            viewHolder.destinationButton.setVisibility(View.VISIBLE);
            viewHolder.multiFlagCheck.setVisibility(View.VISIBLE);

            viewHolder.lineListPrice.setVisibility(View.VISIBLE);
            viewHolder.lineListPriceMin.setVisibility(View.VISIBLE);
            viewHolder.lineListMaxDistance.setVisibility(View.VISIBLE);
            viewHolder.lineListMultiPrice.setVisibility(View.VISIBLE);
            viewHolder.lineListExpedition.setVisibility(View.VISIBLE);
            viewHolder.lineListOrigin.setVisibility(View.VISIBLE);
            viewHolder.lineListDestination.setVisibility(View.VISIBLE);

            viewHolder.scheduleFlag.setVisibility(View.VISIBLE);
            viewHolder.scheduleFlagMessage.setVisibility(View.VISIBLE);

            // Run last so a custom-price or multi switch that is off keeps its dependent rows
            // hidden.
            setCustomPrice();
            setMultiFlag();
        }
    }

    /**
     * The price list stays hidden in both branches because price rows exist only for a saved
     * listing. With custom price on, the fixed price field is disabled and validateList turns an
     * empty price into "0" instead of an error.
     */
    private void setCustomPrice() {
        if (viewHolder.customPriceCheck.isChecked()) {
            viewHolder.customPriceButton.setVisibility(View.VISIBLE);
            viewHolder.customPriceList.setVisibility(View.GONE);

            viewHolder.priceLayout.setEnabled(false);
        } else {
            viewHolder.customPriceButton.setVisibility(View.GONE);
            viewHolder.customPriceList.setVisibility(View.GONE);

            viewHolder.priceLayout.setEnabled(true);
        }
    }

    /**
     * The list stays hidden in both states for the same saved-listing reason; the warning and
     * button appear only while the switch is on. loadList hides all three again when the item is
     * not platinum.
     */
    private void setRegionPrice() {
        if (viewHolder.regionPriceCheck.isChecked()) {
            viewHolder.regionPriceWarning.setVisibility(View.VISIBLE);
            viewHolder.regionPriceButton.setVisibility(View.VISIBLE);
            viewHolder.regionPriceList.setVisibility(View.GONE);
        } else {
            viewHolder.regionPriceWarning.setVisibility(View.GONE);
            viewHolder.regionPriceButton.setVisibility(View.GONE);
            viewHolder.regionPriceList.setVisibility(View.GONE);
        }
    }

    /**
     * Limit and price rows for multiple orders are shown only while the switch is on; their text
     * is sent on save whether or not they are visible.
     */
    private void setMultiFlag() {
        if (viewHolder.multiFlagCheck.isChecked()) {
            viewHolder.multiLimitLayout.setVisibility(View.VISIBLE);
            viewHolder.multiPriceLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.multiLimitLayout.setVisibility(View.GONE);
            viewHolder.multiPriceLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The add-service button only shows the saved-listing toast; the service list is hidden in
     * both branches.
     */
    private void setAddService() {
        if (viewHolder.addServiceCheck.isChecked()) {
            viewHolder.addServiceButton.setVisibility(View.VISIBLE);
            viewHolder.serviceList.setVisibility(View.GONE);
        } else {
            viewHolder.addServiceButton.setVisibility(View.GONE);
            viewHolder.serviceList.setVisibility(View.GONE);
        }
    }

    /**
     * Disabling the text and button keeps a stale origin from being picked while the switch is
     * off; the error label is cleared because the requirement has just changed.
     */
    private void setOriginStatus() {
        boolean isEnabled = viewHolder.originFlagCheck.isChecked();
        viewHolder.originText.setEnabled(isEnabled);
        viewHolder.originButton.setEnabled(isEnabled);

        viewHolder.originLayout.setErrorEnabled(false);
    }

    /**
     * Mirror of setOriginStatus for the destination widgets.
     */
    private void setDestinationStatus() {
        boolean isEnabled = viewHolder.destinationFlagCheck.isChecked();
        viewHolder.destinationText.setEnabled(isEnabled);
        viewHolder.destinationButton.setEnabled(isEnabled);

        viewHolder.destinationLayout.setErrorEnabled(false);
    }

    /**
     * Only hides or shows the max field; its text is still sent on save when the flag is off.
     */
    private void setNegotiable() {
        if (viewHolder.negotiableFlag.isChecked()) viewHolder.negotiableMaxLayout.setVisibility(View.VISIBLE);
        else viewHolder.negotiableMaxLayout.setVisibility(View.GONE);
    }

    /**
     * Runs after a picker returns, so loadList is what copies the new origin or destination
     * address from item into the text fields.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadList();
        setPremiumOnly();
    }

    /**
     * Does nothing when no item was obtained from the host. Otherwise it applies the warning
     * banner and all four switch-driven sections, clears both form fields and binds fresh dialogs
     * to them, so a recreated view starts with no form chosen.
     */
    private void loadListData() {
        if (item != null) {
            if (item.courrier_show_warning) {
                viewHolder.warningText.setVisibility(View.VISIBLE);
                viewHolder.lineWarning.setVisibility(View.VISIBLE);
            } else {
                viewHolder.warningText.setVisibility(View.GONE);
                viewHolder.lineWarning.setVisibility(View.GONE);
            }
            // The four setters are called directly because their switches use click listeners,
            // which do not fire for the initial state.
            setMultiFlag();
            setCustomPrice();
            setRegionPrice();
            setAddService();

            viewHolder.formNameText.setText("");
            viewHolder.formDriverText.setText("");

            selectMyFormDialog = new SelectMyFormDialog();
            selectMyFormDialog.init(prefManager, viewHolder.formNameText);

            selectMyFormDriver = new SelectMyFormDialog();
            selectMyFormDriver.init(prefManager, viewHolder.formDriverText);

            // Both dialogs use the same tag, and the host activity must be attached when tapped or
            // requireNonNull throws.
            viewHolder.selectFormContent.setOnClickListener(v -> selectMyFormDialog.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), SELECT_FORM));
            viewHolder.selectFormDriver.setOnClickListener(v -> selectMyFormDriver.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), SELECT_FORM));
        }
    }

    /**
     * A location text is filled from item only while its switch is on, so an address picked
     * earlier disappears from view, though not from item, once the switch is turned off.
     */
    private void loadList() {
        if (viewHolder.originFlagCheck.isChecked()) viewHolder.originText.setText(item.origin_address);
        else viewHolder.originText.setText(null);

        if (viewHolder.destinationFlagCheck.isChecked()) viewHolder.destinationText.setText(item.destination_address);
        else viewHolder.destinationText.setText(null);

        // Re-setting the adapter makes the pager rebind to the current images in item.
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        if (item.use_label_flag == 1 && item.premium_flag) viewHolder.categoryLayout.setVisibility(View.GONE);
        else viewHolder.categoryLayout.setVisibility(View.GONE);

        // Region pricing needs the platinum flag; otherwise the switch is disabled and its
        // warning, button and list are hidden, but the switch keeps whatever checked state it had.
        if (item.platinum_flag) viewHolder.regionPriceCheck.setEnabled(true);
        else {
            viewHolder.regionPriceCheck.setEnabled(false);
            viewHolder.regionPriceWarning.setVisibility(View.GONE);
            viewHolder.regionPriceButton.setVisibility(View.GONE);
            viewHolder.regionPriceList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Guarded because the state can be saved when no view has been created.
        if (viewHolder != null) outState.putIntArray(SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray(SCROLL_POSITION);
            // Posted so the scroll runs after layout, when the content height is known; an earlier
            // call could be clamped to zero.
            if (scrollPosition != null) viewHolder.scrollView.post(() -> viewHolder.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]));
        }
    }

    /**
     * The request code is what tells onActivityResult to write the result into the origin fields.
     */
    private void openOrigin() {
        Intent intent = new Intent(getContext(), PlacePickerActivity.class);
        startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_COURRIER_SELECT_ORIGIN);
    }

    /**
     * Same picker, with the request code that routes the result to the destination fields.
     */
    private void openDestination() {
        Intent intent = new Intent(getContext(), PlacePickerActivity.class);
        startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_COURRIER_SELECT_DESTINATION);
    }

    /**
     * The parameter item is the MenuItem; the Item field is reached through this.item.
     * validateList runs as an argument, so its field errors appear before readyToSave decides, and
     * the last argument checks that all five text fields have a non-null Editable.
     */
    private void saveList(MenuItem item) {
        if (editor.readyToSave(item, validateList(), (viewHolder.nameText.getText() != null) && (viewHolder.descriptionText.getText() != null) && (viewHolder.priceText.getText() != null) && (viewHolder.priceMinText.getText() != null) && (viewHolder.maxDistanceText.getText() != null))) {
            String name = viewHolder.nameText.getText().toString();
            String description = viewHolder.descriptionText.getText().toString();

            String txtPrice = viewHolder.priceText.getText().toString();
            long price = 0;
            // An empty field parses as 0 rather than being parsed, so a blank price becomes 0 in
            // item.
            if (txtPrice.length() > 0) price = Long.parseLong(txtPrice);

            String txtPriceMin = viewHolder.priceMinText.getText().toString();
            long priceMin = 0;
            if (txtPriceMin.length() > 0) priceMin = Long.parseLong(txtPriceMin);

            String txtMaxDistance = viewHolder.maxDistanceText.getText().toString();
            // A blank max distance is stored as 10000, so "" gives 10000 while "25" gives 25.
            if (txtMaxDistance.length() > 0) this.item.max_distance = Integer.parseInt(txtMaxDistance);
            else this.item.max_distance = 10000;

            // All values are copied into item before the location checks, so item keeps them even
            // when the save stops below.
            this.item.title = name;
            this.item.content = description;
            this.item.price = price;
            this.item.min_price = priceMin;
            this.item.set_origin_flag = viewHolder.originFlagCheck.isChecked();
            this.item.set_destination_flag = viewHolder.destinationFlagCheck.isChecked();
            this.item.set_expedition_flag = viewHolder.expeditionFlagCheck.isChecked();
            this.item.price_custom = viewHolder.customPriceCheck.isChecked();
            this.item.region_flag = viewHolder.regionPriceCheck.isChecked();
            this.item.add_service = viewHolder.addServiceCheck.isChecked();
            this.item.multi_flag = viewHolder.multiFlagCheck.isChecked() ? 1 : 0;

            // Origin is checked before destination, so at most one toast appears per tap. The menu
            // item is re-enabled because no request is sent in these branches.
            if (this.item.set_origin_flag && (this.item.origin_address == null)) {
                Toast.makeText(getContext(), R.string.my_list_form_courrier_origin_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            } else if (this.item.set_destination_flag && (this.item.destination_address == null)) {
                Toast.makeText(getContext(), R.string.my_list_form_courrier_destination_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            } else {
                saveListOnline(item);
            }
        }
    }

    /**
     * The create request is built by the editor with this callback for its body; the map is built
     * inside get(), so it reflects item and the widgets at the moment get() is called.
     */
    private void saveListOnline(MenuItem menuItem) {
        strReq = editor.saveRequest(Request.Method.POST, ConstantsUrl.URL_MY_LIST, menuItem, TAG_CREATE_MY_LIST_COURRIER, true, new MyListEditor.Params() {
            @Override
            public Map<String, String> get() {
                // Common listing fields come from the editor for the courier type; the
                // courier-specific keys are added on top.
                Map<String, String> params = editor.listParams(Item.TYPE_COURRIER, false, viewHolder.categoryText);
                params.put(TAG_SET_ORIGIN_FLAG, item.set_origin_flag ? "1" : "0");
                // Address and coordinates are sent only when the flag is on; with it off only
                // set_origin_flag "0" goes out.
                if (item.set_origin_flag) {
                    params.put(TAG_ORIGIN_ADDRESS, item.origin_address);
                    params.put(TAG_ORIGIN_LAT, String.valueOf(item.origin_lat));
                    params.put(TAG_ORIGIN_LNG, String.valueOf(item.origin_lng));
                }
                params.put(TAG_SET_DESTINATION_FLAG, item.set_destination_flag ? "1" : "0");
                if (item.set_destination_flag) {
                    params.put(TAG_DESTINATION_ADDRESS, item.destination_address);
                    params.put(TAG_DESTINATION_LAT, String.valueOf(item.destination_lat));
                    params.put(TAG_DESTINATION_LNG, String.valueOf(item.destination_lng));
                }

                // With icons loaded and a valid position, the icon's own courrier_type is sent.
                // Otherwise the position itself is sent, with -1 (nothing selected) clamped to 0:
                // icons not loaded and position 2 gives "2", position -1 gives "0".
                int typePosition = viewHolder.courrierTypeSpinner.getSelectedItemPosition();
                if (courrierIcons != null && typePosition >= 0 && typePosition < courrierIcons.size() && courrierIcons.get(typePosition) != null) params.put(TAG_COURRIER_TYPE, String.valueOf(courrierIcons.get(typePosition).courrier_type));
                else params.put(TAG_COURRIER_TYPE, String.valueOf(Math.max(typePosition, 0)));
                params.put(TAG_PRICE_CUSTOM, item.price_custom ? "1" : "0");
                params.put(TAG_REGION_FLAG, item.region_flag ? "1" : "0");
                params.put(TAG_ADD_SERVICE, item.add_service ? "1" : "0");
                params.put(TAG_MAX_DISTANCE, String.valueOf(item.max_distance));
                // Free-text fields are sent exactly as typed, including empty strings.
                if (viewHolder.textBuyText.getText() != null) params.put(TAG_TEXT_BUY, viewHolder.textBuyText.getText().toString());
                if (viewHolder.additionalFeeText.getText() != null) params.put(TAG_ADDITIONAL_FEE, viewHolder.additionalFeeText.getText().toString());
                // The style key carries the call-services switch: "1" when on, "0" when off.
                params.put(TAG_STYLE, viewHolder.callServicesCheck.isChecked() ? "1" : "0");
                params.put(TAG_MULTI_FLAG, String.valueOf(item.multi_flag));
                if (viewHolder.multiLimitText.getText() != null) params.put(TAG_MULTI_LIMIT, viewHolder.multiLimitText.getText().toString());
                if (viewHolder.multiPriceText.getText() != null) params.put(TAG_MULTI_PRICE, viewHolder.multiPriceText.getText().toString());

                // In call-services mode price, minimum price and expedition are sent as "0"
                // whatever item holds, matching the hidden fields.
                if (viewHolder.callServicesCheck.isChecked()) {
                    params.put(TAG_SET_EXPEDITION_FLAG, "0");
                    params.put(TAG_MIN_PRICE, "0");
                    params.put(TAG_PRICE, "0");
                } else {
                    params.put(TAG_SET_EXPEDITION_FLAG, item.set_expedition_flag ? "1" : "0");
                    params.put(TAG_MIN_PRICE, String.valueOf(item.min_price));
                    params.put(TAG_PRICE, String.valueOf(item.price));
                }

                // The server receives only the part after the last '~'. For "a~b~c" that is "c",
                // and text with no '~' is sent whole because lastIndexOf gives -1 and substring(0)
                // keeps everything.
                String formName = viewHolder.formNameText.getText().toString();
                if (formName.equals("")) params.put(TAG_FORM_VIEW_UID, "");
                else params.put(TAG_FORM_VIEW_UID, formName.substring(formName.lastIndexOf('~') + 1));

                // Same '~' split for the form chosen through the driver dialog.
                String formDriverDone = viewHolder.formDriverText.getText().toString();
                if (formDriverDone.equals("")) params.put(TAG_FORM_DRIVER_DONE_VIEW_UID, "");
                else params.put(TAG_FORM_DRIVER_DONE_VIEW_UID, formDriverDone.substring(formDriverDone.lastIndexOf('~') + 1));

                if (viewHolder.courierManyOrderNum.getText() != null) params.put(TAG_COURIER_MANY_ORDER_NUM, viewHolder.courierManyOrderNum.getText().toString());
                params.put(TAG_NEGOTIABLE_FLAG, viewHolder.negotiableFlag.isChecked() ? "1" : "0");
                if (viewHolder.negotiableMax.getText() != null) params.put(TAG_NEGOTIABLE_MAX, viewHolder.negotiableMax.getText().toString());
                params.put(TAG_SCHEDULE_FLAG, viewHolder.scheduleFlag.isChecked() ? "1" : "0");
                return params;
            }
        });
        // The request is queued under the create tag, the same label its log lines use.
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_COURRIER);
    }

    /**
     * Every check runs even after a failure, so all invalid fields show their error at once. Name
     * and description must be non-empty and at least the minimum length from resources. Price is
     * checked only outside call-services mode, and an empty price with custom price on is set to
     * "0" instead of failing. The other fields are not checked here.
     */
    private Boolean validateList() {
        boolean valid = true;

        String formErrorEmpty = getString(R.string.form_error_empty);
        String formErrorMinLength = getString(R.string.form_error_min_length);

        String error;
        int minLength;

        String name = getString(R.string.my_list_form_courrier_name);
        minLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // Empty gets the empty-field message and too-short gets the length message with the
        // minimum filled in; only one of the two is set.
        if (viewHolder.nameText.length() == 0) {
            valid = false;
            error = String.format(formErrorEmpty, name);
            viewHolder.nameLayout.setError(error);
        } else if (viewHolder.nameText.length() < minLength) {
            valid = false;
            error = String.format(formErrorMinLength, name, minLength);
            viewHolder.nameLayout.setError(error);
        }

        String description = getString(R.string.my_list_form_courrier_description);
        minLength = getResources().getInteger(R.integer.my_list_form_courrier_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            valid = false;
            error = String.format(formErrorEmpty, description);
            viewHolder.descriptionLayout.setError(error);
        } else if (viewHolder.descriptionText.length() < minLength) {
            valid = false;
            error = String.format(formErrorMinLength, description, minLength);
            viewHolder.descriptionLayout.setError(error);
        }

        if (!viewHolder.callServicesCheck.isChecked()) {
            String price = getString(R.string.my_list_form_courrier_price);
            if (viewHolder.priceText.length() == 0) {
                if (!viewHolder.customPriceCheck.isChecked()) {
                    valid = false;
                    error = String.format(formErrorEmpty, price);
                    viewHolder.priceLayout.setError(error);
                } else {
                    // Writing "0" also fires the price watcher, which clears any earlier error,
                    // and makes saveList parse 0.
                    viewHolder.priceText.setText("0");
                }
            }
        }

        return valid;
    }

    /**
     * When offline only a toast is shown; the spinner keeps whatever adapter it had, and
     * saveListOnline then falls back to the raw spinner position.
     */
    private void viewAppDriverIcon() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewAppDriverIconOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAppDriverIconOnline() {
        // The app's view uid is appended directly to the endpoint; the headers added below carry
        // the token and language.
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_APP_COURRIER_ICON_VIEW_ALL + getString(R.string.app_view_uid), response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, ConstantsTag.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                if (success) {
                    // A null data field leaves courrierIcons and the spinner as they were.
                    if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                        courrierIcons = CourrierIcon.fromJsonMyCourrierIcon(jsonObject.getJSONArray(ConstantsTag.TAG_DATA), getContext());

                        // getContext is null once the fragment is detached, which can happen
                        // before this response arrives; the spinner is only rebuilt while
                        // attached.
                        if (getContext() != null && courrierIcons != null) {
                            String[] vehicle_type = getResources().getStringArray(R.array.vehicle_type);

                            ArrayList<String> vehicle_list = new ArrayList<>();

                            // item_position starts as the item's raw courrier_type and is replaced
                            // by the index of an icon with the same type. For icon types 2, 5 and
                            // 7 and an item type of 5, position 1 is selected. When several icons
                            // share the type, the last one wins.
                            int spinner_position = 0;
                            int item_position = item.courrier_type;

                            int count = courrierIcons.size();
                            for (int i = 0; i < count; i++) {
                                CourrierIcon courrierIcon = courrierIcons.get(i);
                                // Each icon adds exactly one label: its name, else the
                                // vehicle_type entry at the same index, else an empty string. This
                                // keeps spinner positions aligned with courrierIcons.
                                if (courrierIcon != null && courrierIcon.name != null) vehicle_list.add(courrierIcon.name);
                                else if (i < vehicle_type.length ) vehicle_list.add(vehicle_type[i]);
                                else vehicle_list.add("");

                                if (courrierIcon != null && (courrierIcon.courrier_type == item.courrier_type)) item_position = spinner_position;

                                spinner_position += 1;
                            }

                            ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, vehicle_list);
                            categoryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                            viewHolder.courrierTypeSpinner.setAdapter(categoryAdapter);

                            // With no matching icon the raw type is used as a position if it fits.
                            // Type 1 with three icons selects position 1, while type 9 selects
                            // nothing and the spinner stays at its first entry.
                            if (item_position < courrierIcons.size()) viewHolder.courrierTypeSpinner.setSelection(item_position);
                        }
                    }
                } else {
                    // A server-reported failure is logged and shown to the user as its message
                    // text.
                    String error_message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, ConstantsTag.TAG_LOG_ERROR, error_message));
                    Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Malformed JSON is only printed, so the spinner stays unchanged without any
                // message.
                e.printStackTrace();
            }
        }, error -> {
            // On network errors the response body, when present, is only logged; no toast is
            // shown.
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null && networkResponse.data != null) {
                String jsonError = new String(networkResponse.data);
                Log.i(TAG, jsonError);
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
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER_ICON);
    }

    @Override
    public void onStop() {
        // Cancels whichever request strReq holds last; the options menu is invalidated so the
        // check item is rebuilt, enabled, on return.
        if (strReq != null) strReq.cancel();
        getActivity().invalidateOptionsMenu();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancels the pending request and resets isFirst, so a reused instance runs loadList on
        // its next view creation.
        if (strReq != null) strReq.cancel();
        super.onDestroy();

        isFirst = true;
    }

    /**
     * Records which image slot the next crop result should fill; onActivityResult passes it to the
     * editor.
     */
    @Override
    public void setImageIndex(int index) {
        this.imageIndex = index;
    }

    /**
     * Looks up every form widget once from the courier layout; all fields are final, so the holder
     * is replaced, not updated, when the view is recreated.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final TextView warningText;
        public final TextView lineWarning;

        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText descriptionText;
        public final TextInputLayout descriptionLayout;
        public final CustomFontSwitch originFlagCheck;
        public final CustomFontSwitch expeditionFlagCheck;
        public final CustomFontSwitch destinationFlagCheck;
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;
        public final AppCompatEditText priceMinText;
        public final TextInputLayout priceMinLayout;
        public final AppCompatEditText maxDistanceText;
        public final TextInputLayout maxDistanceLayout;
        public final Button originButton;
        public final AppCompatEditText originText;
        public final TextInputLayout originLayout;
        public final Button destinationButton;
        public final AppCompatEditText destinationText;
        public final TextInputLayout destinationLayout;

        /**
         * Shown instead of the scroll view when the item is not premium.
         */
        public final TextView premiumOnlyView;

        /**
         * Its position i corresponds to courrierIcons entry i once the icon list has loaded.
         */
        public final Spinner courrierTypeSpinner;

        public final CustomFontSwitch customPriceCheck;
        public final Button customPriceButton;
        public final RecyclerView customPriceList;

        public final CustomFontSwitch regionPriceCheck;
        public final Button regionPriceButton;
        public final RecyclerView regionPriceList;
        public final TextView regionPriceWarning;

        public final CustomFontSwitch addServiceCheck;
        public final Button addServiceButton;
        public final RecyclerView serviceList;
        
        public final LinearLayout categoryLayout;
        /**
         * Not read directly here; it is passed to the editor's listParams when the request body is
         * built.
         */
        public final EditText categoryText;

        public final AppCompatEditText textBuyText;
        public final AppCompatEditText additionalFeeText;

        public final CustomFontSwitch callServicesCheck;

        public final CustomFontSwitch multiFlagCheck;
        public final AppCompatEditText multiLimitText;
        public final TextInputLayout multiLimitLayout;
        public final AppCompatEditText multiPriceText;
        public final TextInputLayout multiPriceLayout;
        public final TextInputLayout formNameLayout;
        /**
         * Holds the selected form text; only the part after the last '~' is sent.
         */
        public final EditText formNameText;
        public final TextView selectFormContent;
        public final ImageView deleteFormView;
        public final TextInputLayout formDriverLayout;
        public final EditText formDriverText;
        public final TextView selectFormDriver;
        public final ImageView deleteFormDriver;

        /**
         * Divider views that are hidden and shown together with their fields in setCallServices.
         */
        public final View lineListPrice;
        public final View lineListPriceMin;
        public final View lineListMaxDistance;
        public final View lineListMultiPrice;
        public final View lineListExpedition;
        public final View lineListOrigin;
        public final View lineListDestination;

        /**
         * The layout wrapper is looked up but not used here; only the text field is read on save.
         */
        public final TextInputLayout courierManyOrderNumLayout;
        public final AppCompatEditText courierManyOrderNum;
        public final CustomFontSwitch negotiableFlag;
        public final AppCompatEditText negotiableMax;
        public final TextInputLayout negotiableMaxLayout;

        public final CustomFontSwitch scheduleFlag;
        public final TextView scheduleFlagMessage;

        /**
         * Each id must exist in the inflated layout; findViewById returns null for a missing id,
         * and the first use of that field would then fail.
         */
        public ViewHolder(View v) {
            scrollView = v.findViewById(R.id.scroll_view);
            imagePager = v.findViewById(R.id.image_pager);
            imageErrorText = v.findViewById(R.id.image_error);
            warningText = v.findViewById(R.id.warning);
            lineWarning = v.findViewById(R.id.line_warning);

            nameText = v.findViewById(R.id.list_name);
            nameLayout = v.findViewById(R.id.list_name_layout);
            descriptionText = v.findViewById(R.id.list_description);
            descriptionLayout = v.findViewById(R.id.list_description_layout);
            originFlagCheck = v.findViewById(R.id.list_origin_flag);
            expeditionFlagCheck = v.findViewById(R.id.list_expedition_flag);
            destinationFlagCheck = v.findViewById(R.id.list_destination_flag);
            priceText = v.findViewById(R.id.list_price);
            priceLayout = v.findViewById(R.id.list_price_layout);
            priceMinText = v.findViewById(R.id.list_price_min);
            priceMinLayout = v.findViewById(R.id.list_price_min_layout);
            maxDistanceText = v.findViewById(R.id.list_max_distance);
            maxDistanceLayout = v.findViewById(R.id.list_max_distance_layout);
            originButton = v.findViewById(R.id.list_origin_button);
            originText = v.findViewById(R.id.list_origin);
            originLayout = v.findViewById(R.id.list_origin_layout);
            destinationButton = v.findViewById(R.id.list_destination_button);
            destinationText = v.findViewById(R.id.list_destination);
            destinationLayout = v.findViewById(R.id.list_destination_layout);

            premiumOnlyView = v.findViewById(R.id.premium_only);

            courrierTypeSpinner = v.findViewById(R.id.type_spinner);

            customPriceCheck = v.findViewById(R.id.list_price_custom);
            customPriceButton = v.findViewById(R.id.list_price_custom_button);
            customPriceList = v.findViewById(R.id.list_price_custom_list);

            regionPriceCheck = v.findViewById(R.id.list_price_region);
            regionPriceButton = v.findViewById(R.id.list_price_region_button);
            regionPriceList = v.findViewById(R.id.list_price_region_list);
            regionPriceWarning = v.findViewById(R.id.list_price_region_warning);

            addServiceCheck = v.findViewById(R.id.list_add_service);
            addServiceButton = v.findViewById(R.id.list_add_service_button);
            serviceList = v.findViewById(R.id.list_service_list);

            categoryLayout = v.findViewById(R.id.category_layout);
            categoryText = v.findViewById(R.id.list_category);

            textBuyText = v.findViewById(R.id.list_text_buy);
            additionalFeeText = v.findViewById(R.id.list_additional_fee);

            callServicesCheck = v.findViewById(R.id.list_call_services_flag);

            multiFlagCheck = v.findViewById(R.id.list_multi_flag);
            multiLimitText = v.findViewById(R.id.list_multi_limit);
            multiLimitLayout = v.findViewById(R.id.list_multi_limit_layout);
            multiPriceText = v.findViewById(R.id.list_multi_price);
            multiPriceLayout = v.findViewById(R.id.list_multi_price_layout);

            formNameLayout = v.findViewById(R.id.form_name_layout);
            formNameText = v.findViewById(R.id.form_name);
            selectFormContent = v.findViewById(R.id.select_form_content);
            deleteFormView = v.findViewById(R.id.delete_form);

            formDriverLayout = v.findViewById(R.id.form_driver_layout);
            formDriverText = v.findViewById(R.id.form_driver);
            selectFormDriver = v.findViewById(R.id.select_form_driver);
            deleteFormDriver = v.findViewById(R.id.delete_form_driver);

            lineListPrice = v.findViewById(R.id.line_list_price);
            lineListPriceMin = v.findViewById(R.id.line_list_price_min);
            lineListMaxDistance = v.findViewById(R.id.line_list_max_distance);
            lineListMultiPrice = v.findViewById(R.id.line_list_multi_price);
            lineListExpedition = v.findViewById(R.id.line_list_expedition);
            lineListOrigin = v.findViewById(R.id.line_list_origin);
            lineListDestination = v.findViewById(R.id.line_list_destination);

            courierManyOrderNumLayout = v.findViewById(R.id.courier_many_order_num_layout);
            courierManyOrderNum = v.findViewById(R.id.courier_many_order_num);
            negotiableFlag = v.findViewById(R.id.negotiable_flag);
            negotiableMax = v.findViewById(R.id.negotiable_max);
            negotiableMaxLayout = v.findViewById(R.id.negotiable_max_layout);

            scheduleFlag = v.findViewById(R.id.schedule_flag);
            scheduleFlagMessage = v.findViewById(R.id.schedule_flag_message);
        }
    }
}
