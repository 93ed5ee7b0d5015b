/*
 * Drives the admin edit form for a courier-type listing: it fills the widgets from the Item owned
 * by the host activity, lets the user change them, and sends the changes back to the server. Three
 * Volley GET requests fill the supporting data: price and service lists for the item, courier type
 * icons for the spinner, and region prices. All of them send a bearer token and language read from
 * PrefManager. On the check menu action, updateList validates the form and copies widget values
 * into the shared item, and updateListOnline sends them as a PUT form. Each picked image is then
 * uploaded as multipart on its own thread. checkCloseDialog finishes the activity with RESULT_OK
 * once every entry of item.uploadFlag is false, so the order is fixed: PUT success, set the flags,
 * start the uploads, then close.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourierPriceRegionCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourrierPriceCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListCourrierServiceCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.act.main.PlacePickerActivity;
import com.renberel.kiospasjambi.adapter.admin.product.MyListCourierPriceRegionAdapter;
import com.renberel.kiospasjambi.adapter.admin.product.MyListCourrierPriceAdapter;
import com.renberel.kiospasjambi.adapter.admin.product.MyListCourrierServiceAdapter;
import com.renberel.kiospasjambi.adapter.admin.product.MyListImageAdapter;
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
import com.renberel.kiospasjambi.model.City;
import com.renberel.kiospasjambi.model.CourrierIcon;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.ListCourrierPrice;
import com.renberel.kiospasjambi.model.ListCourrierService;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;
import com.renberel.kiospasjambi.widget.dialog.SelectMyFormDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment edits the host's Item object in place rather than a copy. Menu actions other than
 * save cast the host to MyListUpdateActivity, and init takes the item only when the host is a
 * MyListActivity, so the fragment depends on the activity it is placed in.
 */
public class MyListCourrierUpdateFragment extends MyListFragment {

    private static final String TAG = MyListCourrierUpdateFragment.class.getSimpleName();

    /**
     * Request tags. They label log lines and are passed to AppController when a request is queued,
     * one per kind of call.
     */
    private static final String TAG_VIEW_MY_LIST = "view_my_list";
    private static final String TAG_UPDATE_MY_LIST_COURRIER = "update_my_list_courrier";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private static final String TAG_VIEW_APP_DRIVER_ICON = "view_app_driver_icon";

    /**
     * Form field and JSON keys. The PUT body in getParams and the parsing of server responses use
     * these keys, so renaming a value changes what the server receives.
     */
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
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
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_COURIER_MANY_ORDER_NUM = "courier_many_order_num";
    private static final String TAG_NEGOTIABLE_FLAG = "negotiable_flag";
    private static final String TAG_NEGOTIABLE_MAX = "negotiable_max";

    /**
     * Further PUT form keys for the courier-specific settings, the label, the text fields and the
     * multi-order options.
     */
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_COURRIER_TYPE = "courrier_type";
    private static final String TAG_LABEL = "label";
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
     * The first three keys are for the multipart upload and the region query. The three list keys
     * name the JSON arrays read from the item's data object.
     */
    private static final String TAG_TYPE = "type";
    private static final String TAG_POSITION = "position";
    private static final String TAG_LIST_UID = "list_uid";
    private static final String TAG_LIST_COURRIER_PRICE = "list_courrier_price";
    private static final String TAG_LIST_COURRIER_SERVICE = "list_courrier_service";
    private static final String TAG_LIST_PRICE_REGION = "list_price_region";

    private static final String TAG_SCHEDULE_FLAG = "schedule_flag";

    /**
     * Both form picker dialogs are shown under this one fragment-manager tag.
     */
    private static final String SELECT_FORM = "select_form";

    /**
     * Bundle key for the ScrollView offset. It is stored as an int array holding x first and y
     * second.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Cached widget references from the current inflation. It is rebuilt every time onCreateView
     * runs.
     */
    private ViewHolder viewHolder;
    /**
     * The listing being edited. It is the same object the host activity returns from getItem, so
     * every assignment to its fields here is also visible to the activity and the adapters that
     * received it.
     */
    private Item item;
    /**
     * Which of the five image slots the next crop result fills. setImageIndex sets it, and
     * onActivityResult writes the cropped URI into item.imagesUri at this index.
     */
    private int imageIndex;

    /**
     * Form picker for the content form. loadListData creates it and binds it to formNameText, so
     * its selection lands in that field.
     */
    private SelectMyFormDialog selectMyFormDialog;
    /**
     * Form picker for the driver-done form, bound to formDriverText the same way.
     */
    private SelectMyFormDialog selectMyFormDriver;

    private MyListImageAdapter myListImageAdapter;
    /**
     * Ensures the first loadList and region fetch run from onCreateView only once per fragment
     * instance. onCreate and onDestroy set it back to true.
     */
    private boolean isFirst = true;
    private PrefManager prefManager;
    /**
     * Holds only the most recently queued Volley request. Each new request overwrites it, and
     * onStop cancels just that one. init also hands the current value to MyListImageAdapter, which
     * may be null or an earlier request at that moment.
     */
    private StringRequest strReq;
    /**
     * Region price rows from the last listPriceRegion response. loadListPriceRegion binds them to
     * regionPriceList.
     */
    private ArrayList<City> cities;
    /**
     * Non-cancelable progress dialog shown during image uploads. Whether it is showing decides how
     * checkCloseDialog behaves.
     */
    private ProgressDialog pDialog;
    /**
     * Courier icons in spinner order, filled by viewAppDriverIconOnline. Index i here matches
     * spinner entry i, which getParams relies on when it maps the selected position back to a
     * courrier_type.
     */
    private ArrayList<CourrierIcon> courrierIcons;

    /**
     * Options menus are only requested from fragments that opt in, so without this call
     * onCreateOptionsMenu and the save action would never run.
     */
    public MyListCourrierUpdateFragment() {
        setHasOptionsMenu(true);
    }

    public static MyListCourrierUpdateFragment newInstance() {
        return new MyListCourrierUpdateFragment();
    }

    /**
     * Resets the first-load flag so a new instance runs loadList and starts its region fetch in
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirst = true;
    }

    /**
     * Picks one of four menus. item.status equal to 1 selects the check_more set and any other
     * status selects check_more_show. The icon-colour preference chooses the black variant of
     * either. It reads item and prefManager, so both must already be set by init.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        if (item.status == 1) {
            if (prefManager.getLayoutColorIcon()) inflater.inflate(R.menu.check_more_black, menu);
            else inflater.inflate(R.menu.check_more, menu);
        } else if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_more_show_black, menu);
        } else {
            inflater.inflate(R.menu.check_more_show, menu);
        }
    }

    /**
     * Routes the results of the cropper, the place picker and the price or service editors. Place
     * results only update item, and the visible origin and destination text is refreshed later by
     * loadList in onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Replaces the chosen slot with the cropped content URI. Setting the same adapter
                // again makes the pager rebuild its pages so the new image appears.
                item.imagesUri[imageIndex] = result.getUriContent();
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                // Only the first slot clears the image error text. Cropping into any other slot
                // leaves it as it was.
                if (imageIndex == 0) viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_COURRIER_SELECT_ORIGIN) {
            if (resultCode == Activity.RESULT_OK) {
                // Missing coordinates default to 0. A missing name leaves origin_address null, and
                // updateList rejects a save with the origin flag on and a null address.
                item.origin_lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0);
                item.origin_lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0);
                item.origin_address = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_COURRIER_SELECT_DESTINATION) {
            if (resultCode == Activity.RESULT_OK) {
                item.destination_lat = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LAT, 0);
                item.destination_lng = data.getDoubleExtra(ConstantsTag.TAG_PLACE_LNG, 0);
                item.destination_address = data.getStringExtra(ConstantsTag.TAG_PLACE_NAME);
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_COURRIER_PRICE_CREATE || requestCode == ConstantRequests.REQUEST_MY_LIST_COURRIER_PRICE_UPDATE) {
            // A created or updated price or service row is only reflected after the item is
            // fetched again. Region price results have no branch here because onResume calls
            // listPriceRegion anyway.
            if (resultCode == Activity.RESULT_OK) viewList();
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_COURRIER_SERVICE_CREATE || requestCode == ConstantRequests.REQUEST_MY_LIST_COURRIER_SERVICE_UPDATE) {
            if (resultCode == Activity.RESULT_OK) viewList();
        }
    }

    /**
     * prefManager is recreated before the request because getHeaders reads the token and language
     * from it when the request is sent.
     */
    private void viewList() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewListOnline();
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the item by unique_id and replaces only its price and service lists, rebuilding each
     * adapter right after its list is assigned. The other item fields and the form widgets are
     * left untouched.
     */
    private void viewListOnline() {
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", ConstantsUrl.URL_MY_LIST, item.unique_id), response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                if (success) {
                    if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                        // Both arrays come from the same data object. If either is missing,
                        // getJSONArray throws and the catch drops the rest, so a missing price
                        // array also stops the service list update.
                        item.listCourrierPrices = ListCourrierPrice.fromJsonMyListUpdate(jsonObject.getJSONObject(ConstantsTag.TAG_DATA).getJSONArray(TAG_LIST_COURRIER_PRICE));
                        setCustomPriceAdapter();
                        item.listCourrierServices = ListCourrierService.fromJsonMyListUpdate(jsonObject.getJSONObject(ConstantsTag.TAG_DATA).getJSONArray(TAG_LIST_COURRIER_SERVICE));
                        setServiceAdapter();
                    }
                } else {
                    String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, error_message));
                    Toast.makeText(getActivity(), error_message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            NetworkResponse networkResponse = error.networkResponse;
            // Only an error body that is JSON with a message field reaches the user. A timeout or
            // a non-JSON body is logged or ignored without a toast.
            if (networkResponse != null && networkResponse.data != null) {
                String jsonError = new String(networkResponse.data);
                Log.i(TAG, jsonError);
                try {
                    JSONObject jsonObject = new JSONObject(jsonError);
                    if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                        String error_message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, error_message));
                        Toast.makeText(getContext(), error_message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {
            // Volley calls this while sending, so a token changed after queueing is still picked
            // up. Every request in this class builds the same three headers.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST);
    }

    /**
     * Non-premium items see only the premium notice, with the whole form hidden. onResume calls
     * this on every return to the screen.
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

    /**
     * The parameter named item is the MenuItem and hides the listing field, which is why
     * updateList works through this.item. Every branch hides the keyboard first. Save passes the
     * MenuItem on so it can be disabled while the request is in flight. The other actions are
     * handled by MyListUpdateActivity.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            updateList(item);
        } else if (i == R.id.action_more) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
        } else if (i == R.id.hidden) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            Objects.requireNonNull(((MyListUpdateActivity) getActivity())).getVisibility();
        } else if (i == R.id.pull_up) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            Objects.requireNonNull(((MyListUpdateActivity) getActivity())).getPullUp();
        } else if (i == R.id.link_product) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            Objects.requireNonNull(((MyListUpdateActivity) getActivity())).getLinkView();
        } else if (i == R.id.duplicate_product) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            Objects.requireNonNull(((MyListUpdateActivity) getActivity())).duplicateProduct();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * init and loadListData run on every inflation to wire the new widgets and fill them from item
     * (a view back from the back stack then gets its saved state restored over them), and every
     * inflation fetches the vehicle icons for its spinner. Only the first inflation of an instance
     * starts the region fetch. Later inflations re-apply the premium state, and onResume refreshes
     * the lists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_courrier_admin, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        init();
        loadListData();
        if (isFirst) {
            isFirst = false;
            loadList();
            listPriceRegion();
        } else setPremiumOnly();
        viewAppDriverIcon();

        return view;
    }

    /**
     * If the host is not a MyListActivity, item keeps its previous value, and on a new instance
     * that value is null. Listeners are attached before loadListData sets the switches. Switches
     * with a checked-change listener therefore react to programmatic setChecked. Those with only a
     * click listener, such as custom price, region, service and multi, do not react, so
     * loadListData calls their setters itself.
     */
    private void init() {
        if (getActivity() instanceof MyListActivity) item = ((MyListActivity) getActivity()).getItem();

        prefManager = new PrefManager(getActivity());

        viewHolder.originButton.setOnClickListener(view -> openOrigin());

        viewHolder.destinationButton.setOnClickListener(view -> openDestination());

        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // The adapter gets the item, this fragment and the current strReq. loadListData replaces
        // it with a fresh adapter on first load.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // Any edit clears the error validateList set on the matching layout. The four watchers
        // below do the same for their own fields.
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

        viewHolder.originFlagCheck.setOnCheckedChangeListener((buttonView, isChecked) -> setOriginStatus());
        // Applies the switch's current state once, before any change event, so the text field and
        // button start enabled or disabled to match it.
        setOriginStatus();

        viewHolder.destinationFlagCheck.setOnCheckedChangeListener((buttonView, isChecked) -> setDestinationStatus());
        setDestinationStatus();

        viewHolder.customPriceCheck.setOnClickListener(v -> setCustomPrice());

        viewHolder.regionPriceCheck.setOnClickListener(v -> setRegionPrice());

        // The price editor only needs view_uid. Its RESULT_OK comes back to onActivityResult and
        // causes a refetch through viewList.
        viewHolder.customPriceButton.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), MyListCourrierPriceCreateActivity.class);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
            startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_COURRIER_PRICE_CREATE);
        });

        // The region editor gets both ids. No result branch handles its request code, and the
        // region list is refreshed by listPriceRegion when the screen resumes.
        viewHolder.regionPriceButton.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), MyListCourierPriceRegionCreateActivity.class);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.unique_id);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
            startActivityForResult( intent, ConstantRequests.REQUEST_MY_LIST_COURIER_PRICE_REGION_CREATE);
        });

        viewHolder.addServiceCheck.setOnClickListener(v -> setAddService());

        viewHolder.addServiceButton.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), MyListCourrierServiceCreateActivity.class);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, item.view_uid);
            startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_COURRIER_SERVICE_CREATE);
        });

        // The lists are bound at once when item already holds them. Otherwise the guards inside
        // the two methods skip binding until viewListOnline fills the lists.
        setCustomPriceAdapter();
        setServiceAdapter();

        viewHolder.callServicesCheck.setOnCheckedChangeListener((buttonView, isChecked) -> setCallServices());

        viewHolder.multiFlagCheck.setOnClickListener(v -> setMultiFlag());

        viewHolder.negotiableFlag.setOnCheckedChangeListener((buttonView, isChecked) -> setNegotiable());
        setNegotiable();

        // Nothing happens on an empty field. Confirming clears the text, and getParams then sends
        // an empty form_view_uid, which detaches the form on save.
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

        // The same confirm-and-clear flow as for the content form, acting on the driver-done form
        // field and its view uid.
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

        // Each list gets a vertical manager with nested scrolling off, so it moves with the
        // enclosing ScrollView instead of scrolling on its own.
        LinearLayoutManager customPriceLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        viewHolder.customPriceList.setLayoutManager(customPriceLayoutManager);
        viewHolder.customPriceList.setNestedScrollingEnabled(false);

        LinearLayoutManager serviceLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        viewHolder.serviceList.setLayoutManager(serviceLayoutManager);
        viewHolder.serviceList.setNestedScrollingEnabled(false);

        LinearLayoutManager regionPriceLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        viewHolder.regionPriceList.setLayoutManager(regionPriceLayoutManager);
        viewHolder.regionPriceList.setNestedScrollingEnabled(false);

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.warningText, 10);

        // Applies the app's custom text colour to the action buttons, the picker links and the
        // address fields.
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
     * Call-services mode hides every pricing, route, multi-order and schedule control. getParams
     * then sends price, min price and expedition as 0. Turning it off shows the base controls
     * again and re-runs setCustomPrice and setMultiFlag, because the custom price list and the
     * multi fields must follow their own switches rather than simply become visible.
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

            setCustomPrice();
            setMultiFlag();
        }
    }

    /**
     * A new adapter is built over item.listCourrierPrices each time. Nothing is bound while item,
     * the list or the host activity is missing, for example before the first response or after the
     * fragment is detached.
     */
    private void setCustomPriceAdapter() {
        if (item != null && item.listCourrierPrices != null && getActivity() != null) {
            MyListCourrierPriceAdapter myListCourrierPriceAdapter = new MyListCourrierPriceAdapter(getActivity(), item.listCourrierPrices, item, this);
            viewHolder.customPriceList.setAdapter(myListCourrierPriceAdapter);
        }
    }

    /**
     * Same pattern as the price adapter, applied to item.listCourrierServices and serviceList.
     */
    private void setServiceAdapter() {
        if (item != null && item.listCourrierServices != null && getActivity() != null) {
            MyListCourrierServiceAdapter myListCourrierServiceAdapter = new MyListCourrierServiceAdapter(getActivity(), item.listCourrierServices, item, this);
            viewHolder.serviceList.setAdapter(myListCourrierServiceAdapter);
        }
    }

    /**
     * With custom prices on, the price layout is disabled and the row list and add button appear.
     * validateList then accepts an empty price and writes 0 into the field.
     */
    private void setCustomPrice() {
        if (viewHolder.customPriceCheck.isChecked()) {
            viewHolder.customPriceButton.setVisibility(View.VISIBLE);
            viewHolder.customPriceList.setVisibility(View.VISIBLE);

            viewHolder.priceLayout.setEnabled(false);
        } else {
            viewHolder.customPriceButton.setVisibility(View.GONE);
            viewHolder.customPriceList.setVisibility(View.GONE);

            viewHolder.priceLayout.setEnabled(true);
        }
    }

    /**
     * Shows or hides the warning, add button and list with the switch. loadList hides them again
     * on non-platinum items whatever the switch says.
     */
    private void setRegionPrice() {
        if (viewHolder.regionPriceCheck.isChecked()) {
            viewHolder.regionPriceWarning.setVisibility(View.VISIBLE);
            viewHolder.regionPriceButton.setVisibility(View.VISIBLE);
            viewHolder.regionPriceList.setVisibility(View.VISIBLE);
        } else {
            viewHolder.regionPriceWarning.setVisibility(View.GONE);
            viewHolder.regionPriceButton.setVisibility(View.GONE);
            viewHolder.regionPriceList.setVisibility(View.GONE);
        }
    }

    private void setMultiFlag() {
        if (viewHolder.multiFlagCheck.isChecked()) {
            viewHolder.multiLimitLayout.setVisibility(View.VISIBLE);
            viewHolder.multiPriceLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.multiLimitLayout.setVisibility(View.GONE);
            viewHolder.multiPriceLayout.setVisibility(View.GONE);
        }
    }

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
     * Text field and picker button follow the switch, and any earlier origin error is cleared. The
     * stored item.origin_address is kept, and loadList only decides whether to show it.
     */
    private void setOriginStatus() {
        boolean isEnabled = viewHolder.originFlagCheck.isChecked();
        viewHolder.originText.setEnabled(isEnabled);
        viewHolder.originButton.setEnabled(isEnabled);

        viewHolder.originLayout.setErrorEnabled(false);
    }

    private void setDestinationStatus() {
        boolean isEnabled = viewHolder.destinationFlagCheck.isChecked();
        viewHolder.destinationText.setEnabled(isEnabled);
        viewHolder.destinationButton.setEnabled(isEnabled);

        viewHolder.destinationLayout.setErrorEnabled(false);
    }

    /**
     * The maximum amount field is shown only while negotiation is switched on. Its text is still
     * sent on save either way.
     */
    private void setNegotiable() {
        if (viewHolder.negotiableFlag.isChecked()) viewHolder.negotiableMaxLayout.setVisibility(View.VISIBLE);
        else viewHolder.negotiableMaxLayout.setVisibility(View.GONE);
    }

    /**
     * Runs after the first onCreateView as well, so on first display loadList and listPriceRegion
     * run twice. On a return from the place picker this is what puts the chosen address into the
     * text field.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadList();
        listPriceRegion();
        setPremiumOnly();
    }

    /**
     * Copies item into the widgets. Each switch is set before its visibility method runs so the
     * dependent fields match the stored state. Setting callServicesCheck, negotiableFlag or the
     * origin and destination switches fires their checked-change listeners when the value changes.
     */
    private void loadListData() {
        if (item != null) {
            viewHolder.nameText.setText(item.title);
            viewHolder.descriptionText.setText(item.content);
            viewHolder.priceText.setText(String.valueOf(item.price));
            viewHolder.priceMinText.setText(String.valueOf(item.min_price));
            viewHolder.maxDistanceText.setText(String.valueOf(item.max_distance));
            viewHolder.multiLimitText.setText(String.valueOf(item.multi_limit));
            viewHolder.multiPriceText.setText(String.valueOf(item.multi_price));

            myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
            viewHolder.imagePager.setAdapter(myListImageAdapter);

            viewHolder.originFlagCheck.setChecked(item.set_origin_flag);
            viewHolder.expeditionFlagCheck.setChecked(item.set_expedition_flag);
            viewHolder.destinationFlagCheck.setChecked(item.set_destination_flag);
            // multi_flag is stored as an int, and only 1 counts as on.
            viewHolder.multiFlagCheck.setChecked((item.multi_flag == 1));
            setMultiFlag();
            if (item.courrier_show_warning) {
                viewHolder.warningText.setVisibility(View.VISIBLE);
                viewHolder.lineWarning.setVisibility(View.VISIBLE);
            } else {
                viewHolder.warningText.setVisibility(View.GONE);
                viewHolder.lineWarning.setVisibility(View.GONE);
            }
            viewHolder.customPriceCheck.setChecked(item.price_custom);
            viewHolder.regionPriceCheck.setChecked(item.region_flag);
            setCustomPrice();
            setRegionPrice();
            viewHolder.addServiceCheck.setChecked(item.add_service);
            setAddService();
            viewHolder.categoryText.setText(item.label);
            viewHolder.textBuyText.setText(item.text_buy);
            viewHolder.additionalFeeText.setText(String.valueOf(item.additional_fee));
            // style 1 puts the form in call-services mode. The checked-change listener then hides
            // the pricing controls as a side effect.
            viewHolder.callServicesCheck.setChecked((item.style == 1));

            // The field holds "name~uid", for example "Order Form~abc123". getParams sends only
            // the part after the last tilde, "abc123". A null name leaves the field empty, which
            // saves as no form.
            if (!(item.form_name != null)) viewHolder.formNameText.setText("");
            else viewHolder.formNameText.setText(item.form_name + "~" + item.form_view_uid);

            if (!(item.form_driver_done_name != null)) viewHolder.formDriverText.setText("");
            else viewHolder.formDriverText.setText(item.form_driver_done_name + "~" + item.form_driver_done_view_uid);

            // Each dialog is initialised with prefManager and the field it writes its selection
            // into. A click later shows it on the host's fragment manager.
            selectMyFormDialog = new SelectMyFormDialog();
            selectMyFormDialog.init(prefManager, viewHolder.formNameText);

            selectMyFormDriver = new SelectMyFormDialog();
            selectMyFormDriver.init(prefManager, viewHolder.formDriverText);

            viewHolder.selectFormContent.setOnClickListener(v -> selectMyFormDialog.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), SELECT_FORM));
            viewHolder.selectFormDriver.setOnClickListener(v -> selectMyFormDriver.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), SELECT_FORM));

            viewHolder.courierManyOrderNum.setText(String.valueOf(item.courier_many_order_num));
            viewHolder.negotiableFlag.setChecked(item.negotiable_flag);
            viewHolder.negotiableMax.setText(String.valueOf(item.negotiable_max));

            viewHolder.scheduleFlag.setChecked(item.schedule_flag);
        }
    }

    /**
     * Shows the stored address only while the matching flag switch is on and clears the text
     * otherwise. Region pricing can be changed only on platinum items. Otherwise the switch is
     * disabled and its warning, button and list are hidden.
     */
    private void loadList() {
        if (viewHolder.originFlagCheck.isChecked()) viewHolder.originText.setText(item.origin_address);
        else viewHolder.originText.setText(null);

        if (viewHolder.destinationFlagCheck.isChecked()) viewHolder.destinationText.setText(item.destination_address);
        else viewHolder.destinationText.setText(null);

        viewHolder.imagePager.setAdapter(myListImageAdapter);

        if (item.use_label_flag == 1 && item.premium_flag) viewHolder.categoryLayout.setVisibility(View.GONE);
        else viewHolder.categoryLayout.setVisibility(View.GONE);

        if (item.platinum_flag) viewHolder.regionPriceCheck.setEnabled(true);
        else {
            viewHolder.regionPriceCheck.setEnabled(false);
            viewHolder.regionPriceWarning.setVisibility(View.GONE);
            viewHolder.regionPriceButton.setVisibility(View.GONE);
            viewHolder.regionPriceList.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the ScrollView offset as {x, y} before the superclass stores the rest of the state. It
     * is skipped when no view was ever created.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (viewHolder != null) outState.putIntArray(SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});

        super.onSaveInstanceState(outState);
    }

    /**
     * The scroll is posted to the view's queue so it runs after layout. Scrolling at once could be
     * clamped while the content has no height yet.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (scrollPosition != null) viewHolder.scrollView.post(() -> viewHolder.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]));
        }
    }

    /**
     * Opens the place picker. Its result is handled under the origin request code in
     * onActivityResult.
     */
    private void openOrigin() {
        Intent intent = new Intent(getContext(), PlacePickerActivity.class);
        startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_COURRIER_SELECT_ORIGIN);
    }

    /**
     * Opens the same picker under the destination request code, so onActivityResult writes the
     * result into the destination fields.
     */
    private void openDestination() {
        Intent intent = new Intent(getContext(), PlacePickerActivity.class);
        startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_COURRIER_SELECT_DESTINATION);
    }

    /**
     * The MenuItem is disabled first so a second tap cannot send a second update, and every early
     * exit enables it again. On success it stays disabled until the activity finishes. Form values
     * are written into this.item before the origin and destination checks, so a rejected save
     * still leaves the edited values on the item.
     */
    private void updateList(MenuItem item) {
        item.setEnabled(false);
        if (validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn() && (viewHolder.nameText.getText() != null) && (viewHolder.descriptionText.getText() != null) && (viewHolder.priceText.getText() != null) && (viewHolder.priceMinText.getText() != null) && (viewHolder.maxDistanceText.getText() != null)) {
                    String name = viewHolder.nameText.getText().toString();
                    String description = viewHolder.descriptionText.getText().toString();

                    String txtPrice = viewHolder.priceText.getText().toString();
                    long price = 0;
                    // A blank price becomes 0. validateList has already put "0" into an empty
                    // field when custom pricing is on.
                    if (txtPrice.length() > 0) price = Long.parseLong(txtPrice);

                    String txtPriceMin = viewHolder.priceMinText.getText().toString();
                    long priceMin = 0;
                    if (txtPriceMin.length() > 0) priceMin = Long.parseLong(txtPriceMin);

                    String txtMaxDistance = viewHolder.maxDistanceText.getText().toString();
                    // A blank max distance is stored as 10000 and sent as that value.
                    if (txtMaxDistance.length() > 0) this.item.max_distance = Integer.parseInt(txtMaxDistance);
                    else this.item.max_distance = 10000;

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

                    // A route flag needs a chosen address. Turning the origin switch on without
                    // picking a place stops the save with a toast.
                    if (this.item.set_origin_flag && (this.item.origin_address == null)) {
                        Toast.makeText(getContext(), R.string.my_list_form_courrier_origin_error, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    } else if (this.item.set_destination_flag && (this.item.destination_address == null)) {
                        Toast.makeText(getContext(), R.string.my_list_form_courrier_destination_error, Toast.LENGTH_SHORT).show();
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

    /**
     * Sends the form to URL_MY_LIST/view_uid. On success with data, each slot of the five that
     * holds a URI gets uploadFlag true and starts an upload, which shows pDialog at once.
     * checkCloseDialog then returns early while any flag is true. With no images the dialog is not
     * showing, so checkCloseDialog finishes the activity straight away.
     */
    private void updateListOnline(MenuItem menuItem) {
        strReq = new StringRequest(Request.Method.PUT, String.format("%s/%s", ConstantsUrl.URL_MY_LIST, item.view_uid), response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER, ConstantsTag.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (!jsonObject.isNull(ConstantsTag.TAG_SUCCESS) && jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                    if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                        JSONObject data = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                        // The uploads use the view_uid and title returned by the server, not the
                        // values sent.
                        String view_uid = data.getString(TAG_VIEW_UID);
                        String title = data.getString(TAG_TITLE);

                        // Fixed at five slots to match the loop in checkCloseDialog.
                        // item.imagesUri must have at least five entries.
                        item.uploadFlag = new boolean[Item.N_IMAGES];
                        for (int i = 0; i < Item.N_IMAGES; i++) item.uploadFlag[i] = item.imagesUri[i] != null;
                        for (int i = 0; i < Item.N_IMAGES; i++) {
                            if (item.imagesUri[i] != null) {
                                item.uploadFlag[i] = true;
                                saveListImageOnline(menuItem, view_uid, title, i);
                            } else {
                                item.uploadFlag[i] = false;
                            }
                        }

                        checkCloseDialog();
                    } else {
                        // A success with no data object closes the screen as saved, and no images
                        // are uploaded.
                        Objects.requireNonNull(getActivity()).setResult(Activity.RESULT_OK);
                        Objects.requireNonNull(getActivity()).finish();
                    }
                } else {
                    String error_message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER, ConstantsTag.TAG_LOG_ERROR, error_message));
                    Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                menuItem.setEnabled(true);
            }
        }, error -> {
            // The button is enabled again before the body is parsed so the user can retry after
            // any network failure.
            menuItem.setEnabled(true);
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null && networkResponse.data != null) {
                String jsonError = new String(networkResponse.data);
                Log.i(TAG, jsonError);
                try {
                    JSONObject jsonObject = new JSONObject(jsonError);
                    if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                        String error_message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_COURRIER, ConstantsTag.TAG_LOG_ERROR, error_message));
                        Toast.makeText(getContext(), error_message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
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

            // Volley sends these as a URL-encoded form body. Values come partly from item, filled
            // in updateList, and partly straight from widgets that are never copied to item.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_TYPE, String.valueOf(Item.TYPE_COURRIER));
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_UNIQUE_ID, item.unique_id);
                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                params.put(TAG_SET_ORIGIN_FLAG, item.set_origin_flag ? "1" : "0");
                // Origin address and coordinates go out only when the flag is on, so turning it
                // off omits them instead of clearing them.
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

                // The selected spinner position is mapped back to its icon's courrier_type. For a
                // null icon entry the position number itself is sent. Without loaded icons or a
                // selection, the item's stored type is sent.
                if (courrierIcons == null || viewHolder.courrierTypeSpinner.getSelectedItemPosition() < 0) params.put(TAG_COURRIER_TYPE, String.valueOf(item.courrier_type));
                else if (courrierIcons.get(viewHolder.courrierTypeSpinner.getSelectedItemPosition()) != null) params.put(TAG_COURRIER_TYPE, String.valueOf(courrierIcons.get(viewHolder.courrierTypeSpinner.getSelectedItemPosition()).courrier_type));
                else params.put(TAG_COURRIER_TYPE, String.valueOf(viewHolder.courrierTypeSpinner.getSelectedItemPosition()));
                params.put(TAG_PRICE_CUSTOM, item.price_custom ? "1" : "0");
                params.put(TAG_REGION_FLAG, item.region_flag ? "1" : "0");
                params.put(TAG_ADD_SERVICE, item.add_service ? "1" : "0");
                params.put(TAG_MAX_DISTANCE, String.valueOf(item.max_distance));
                if (item.parent_view_uid != null) params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                // The label is sent only for items with use_label_flag 1. Otherwise the server
                // receives no label key.
                if (item.use_label_flag == 1) if(viewHolder.categoryText.getText() != null) params.put(TAG_LABEL, viewHolder.categoryText.getText().toString());
                if (viewHolder.textBuyText.getText() != null) params.put(TAG_TEXT_BUY, viewHolder.textBuyText.getText().toString());
                if (viewHolder.additionalFeeText.getText() != null) params.put(TAG_ADDITIONAL_FEE, viewHolder.additionalFeeText.getText().toString());
                params.put(TAG_STYLE, viewHolder.callServicesCheck.isChecked() ? "1" : "0");
                params.put(TAG_MULTI_FLAG, String.valueOf(item.multi_flag));
                if (viewHolder.multiLimitText.getText() != null) params.put(TAG_MULTI_LIMIT, viewHolder.multiLimitText.getText().toString());
                if (viewHolder.multiPriceText.getText() != null) params.put(TAG_MULTI_PRICE, viewHolder.multiPriceText.getText().toString());

                // Call-services mode overrides the stored price values with zeros, even though
                // updateList has already parsed them into item.
                if (viewHolder.callServicesCheck.isChecked()) {
                    params.put(TAG_SET_EXPEDITION_FLAG, "0");
                    params.put(TAG_MIN_PRICE, "0");
                    params.put(TAG_PRICE, "0");
                } else {
                    params.put(TAG_SET_EXPEDITION_FLAG, item.set_expedition_flag ? "1" : "0");
                    params.put(TAG_MIN_PRICE, String.valueOf(item.min_price));
                    params.put(TAG_PRICE, String.valueOf(item.price));
                }

                // The uid is the text after the last tilde, for example "Pickup~u42" gives "u42".
                // A value without a tilde gives lastIndexOf -1, so the whole text is sent.
                String formName = viewHolder.formNameText.getText().toString();
                if (formName.equals("")) params.put(TAG_FORM_VIEW_UID, "");
                else params.put(TAG_FORM_VIEW_UID, formName.substring(formName.lastIndexOf('~') + 1));

                String formDriverDone = viewHolder.formDriverText.getText().toString();
                if (formDriverDone.equals("")) params.put(TAG_FORM_DRIVER_DONE_VIEW_UID, "");
                else params.put(TAG_FORM_DRIVER_DONE_VIEW_UID, formDriverDone.substring(formDriverDone.lastIndexOf('~') + 1));

                if (viewHolder.courierManyOrderNum.getText() != null) params.put(TAG_COURIER_MANY_ORDER_NUM, viewHolder.courierManyOrderNum.getText().toString());
                params.put(TAG_NEGOTIABLE_FLAG, viewHolder.negotiableFlag.isChecked() ? "1" : "0");
                if (viewHolder.negotiableMax.getText() != null) params.put(TAG_NEGOTIABLE_MAX, viewHolder.negotiableMax.getText().toString());
                params.put(TAG_SCHEDULE_FLAG, viewHolder.scheduleFlag.isChecked() ? "1" : "0");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_COURRIER);
    }

    /**
     * Nothing happens when the fragment is detached or the slot is empty. An exception raised
     * while starting the upload is reported with a generic cannot-access toast.
     */
    private void saveListImageOnline(MenuItem menuItem, String view_uid, String title, int position) {
        Uri uri = item.imagesUri[position];
        if ((getActivity() != null) && (uri != null)) {
            try {
                uploadImageDialog(menuItem, uri, title, view_uid, position);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_access), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the progress dialog on the calling thread, then uploads on a new thread so the network
     * work stays off the main thread. Several slots start separate threads that run at the same
     * time.
     */
    private void uploadImageDialog(MenuItem menuItem, Uri selectedFileUri, String title, String view_uid, int position) {
        if (selectedFileUri != null) {
            pDialog.setMessage(getResources().getString(R.string.upload_image));
            showDialog();

            new Thread(new Runnable() {
                public void run() {
                    uploadImageToServer(selectedFileUri, title, view_uid, position);
                }
            }).start();
        } else {
            Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_upload), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on a worker thread, and toasts are posted to the UI thread. The type from
     * FunctionsGlobal.getMimeType must be png, jpg or jpeg, otherwise the upload stops. The method
     * returns -1 on every path, and the outcome is reported only through item.uploadFlag and
     * checkCloseDialog.
     */
    public int uploadImageToServer(Uri selectedFileUri, String title, String view_uid, int position) {
        ArrayList<String> supportedTypes = new ArrayList<>();
        supportedTypes.add("png");
        supportedTypes.add("jpg");
        supportedTypes.add("jpeg");

        String path = selectedFileUri.toString();
        String mimeType = FunctionsGlobal.getMimeType(getContext(), selectedFileUri);
        if (!supportedTypes.contains(mimeType)) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), getString(R.string.message_conversation_attach_error_not_supported), Toast.LENGTH_SHORT).show());
            }
            this.item.uploadFlag[position] = false;
            checkCloseDialog();
            return -1;
        }

        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        InputStream inputStream = null;

        String boundary = "*****";
        int bufferSize;
        byte[] buffer;

        File sourceFile = new File(path);

        // The file name is the last segment of the URI text. If it has no dot, the type is
        // appended: a URI ending in "/1234" with type jpg becomes "1234.jpg".
        String[] parts = path.split("/");
        String fileName = parts[parts.length - 1];
        if (!(fileName.contains("."))) fileName += "." + mimeType;

        try {
            // The bytes come through the content resolver. sourceFile is built from the URI text
            // but is never read.
            inputStream = getContext().getContentResolver().openInputStream(selectedFileUri);

            URL url = new URL(ConstantsUrl.URL_MY_LIST_UPLOAD);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod( "POST" );

            connection.setRequestProperty( "Connection", "Keep-Alive" );
            connection.setRequestProperty( "ENCTYPE", "multipart/form-data" );
            // The boundary set here must match the separators written below, including the closing
            // "--*****--".
            connection.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + boundary );
            connection.setRequestProperty( "image", fileName );
            connection.setRequestProperty( "Accept", "application/json");
            connection.setRequestProperty( "Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
            connection.setRequestProperty( "Accept-Language", prefManager.getLanguage());

            outputStream = new DataOutputStream( connection.getOutputStream() );
            outputStream.writeBytes( "--" + boundary + "\r\n" );

            outputStream.writeBytes( "Content-Disposition: form-data; name=\"image\";filename=\"" + fileName + "\"" + "\r\n" );
            outputStream.writeBytes( "\r\n" );

            // The size is taken from available(), and files over 2 MB (1024 * 1024 * 2 = 2,097,152
            // bytes) are refused with a toast that shows 2. The refused path sends nothing, and
            // the slot's flag is cleared at the end of the method.
            bufferSize = inputStream.available();
            int maxBufferSize = 1024 * 1024 * 2;
            if (bufferSize <= maxBufferSize) {
                buffer = new byte[maxBufferSize];

                // Copies in chunks of up to the buffer size. The loop ends when read returns -1.
                int bytesRead = inputStream.read(buffer, 0, buffer.length);
                while (bytesRead != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    bytesRead = inputStream.read(buffer, 0, buffer.length);
                }

                // Ends the file part, then adds title, view uid and slot position as text fields
                // so the server knows which slot the image fills.
                outputStream.writeBytes("\r\n");
                String parameterBoundary = "--" + boundary + "\r\n";

                // Title
                RequestsGlobal.putParams(outputStream, "\r\n", parameterBoundary, TAG_TITLE, title);

                // View UID
                RequestsGlobal.putParams(outputStream, "\r\n", parameterBoundary, TAG_VIEW_UID, view_uid);

                // Index
                RequestsGlobal.putParams(outputStream, "\r\n", parameterBoundary, TAG_POSITION, String.valueOf(position));

                outputStream.writeBytes("--" + boundary + "--" + "\r\n");

                int byteData;
                StringBuffer result = new StringBuffer();
                // Asking for the response stream completes the request. The body is read byte by
                // byte as single-byte characters.
                InputStream responseStream = connection.getInputStream();
                while ((byteData = responseStream.read()) != -1) {
                    result.append((char) byteData);
                }

                String data = result.toString();
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, data));
                inputStream.close();

                outputStream.flush();
                outputStream.close();
                outputStream = null;

                if (getActivity() != null) {
                    try {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, data));
                        JSONObject jsonObject = new JSONObject(data);
                        // A JSON success clears this slot's flag here, and any other outcome
                        // clears it at the end of the method. checkCloseDialog then
                        // finishes once all five flags are false. For example, with flags
                        // [T,T,F,F,F] the first success leaves one pending and returns, and the
                        // second one finishes.
                        if ((!jsonObject.isNull(ConstantsTag.TAG_SUCCESS) && jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS))) {
                            this.item.uploadFlag[position] = false;
                            checkCloseDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Objects.requireNonNull(getActivity()).runOnUiThread(() ->
                        Toast.makeText(getActivity(), String.format(Locale.getDefault(), getString(R.string.message_conversation_attach_error_max_size), 2) , Toast.LENGTH_SHORT).show());
            }
        } catch (MalformedURLException e) {
            checkCloseDialog();
            e.printStackTrace();
            Log.e(TAG, "error: " + e.getMessage(), e);
        } catch (Exception e) {
            checkCloseDialog();
            e.printStackTrace();
            Log.e(TAG, "Exception : " + e.getMessage(), e);
        } finally {
            if (connection != null) connection.disconnect();
            FunctionsGlobal.closeQuietly(inputStream);
        }
        // Also reached after success and after both catches, so checkCloseDialog can run twice in
        // one call.
        this.item.uploadFlag[position] = false;
        checkCloseDialog();
        return -1;
    }

    /**
     * Checks every field instead of stopping at the first problem, so all errors show at once.
     * Minimum lengths come from integer resources. With a minimum of 3, "ab" gets the min-length
     * error and "" gets the empty error.
     */
    private Boolean validateList() {
        boolean valid = true;

        String formErrorEmpty = getString(R.string.form_error_empty);
        String formErrorMinLength = getString(R.string.form_error_min_length);

        String error;
        int minLength;

        // name
        String name = getString(R.string.my_list_form_courrier_name);
        minLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        if (viewHolder.nameText.length() == 0) {
            valid = false;
            error = String.format(formErrorEmpty, name);
            viewHolder.nameLayout.setError(error);
        } else if (viewHolder.nameText.length() < minLength) {
            valid = false;
            error = String.format(formErrorMinLength, name, minLength);
            viewHolder.nameLayout.setError(error);
        }

        // description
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

        // price
        if (!viewHolder.callServicesCheck.isChecked()) {
            String price = getString(R.string.my_list_form_courrier_price);
            if (viewHolder.priceText.length() == 0) {
                if (!viewHolder.customPriceCheck.isChecked()) {
                    valid = false;
                    error = String.format(formErrorEmpty, price);
                    viewHolder.priceLayout.setError(error);
                } else {
                    viewHolder.priceText.setText("0");
                }
            }
        }

        return valid;
    }

    /**
     * Starts the icon fetch only when online and otherwise shows the no-connection toast. The
     * spinner then stays without entries.
     */
    private void viewAppDriverIcon() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewAppDriverIconOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * view_uid is appended directly to the base URL with no separator added.
     */
    private void viewAppDriverIconOnline() {
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_MY_APP_COURRIER_ICON_VIEW_ALL + item.view_uid, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, ConstantsTag.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                if (success) {
                    if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                        courrierIcons = CourrierIcon.fromJsonMyCourrierIcon(jsonObject.getJSONArray(ConstantsTag.TAG_DATA), getContext());

                        if (getContext() != null && courrierIcons != null) {
                            String[] vehicle_type = getResources().getStringArray(R.array.vehicle_type);

                            ArrayList<String> vehicle_list = new ArrayList<>();

                            int spinner_position = 0;
                            int item_position = item.courrier_type;

                            int count = courrierIcons.size();
                            for (int i = 0; i < count; i++) {
                                CourrierIcon courrierIcon = courrierIcons.get(i);
                                // Each label is the icon's name, else the resource vehicle_type
                                // entry at the same index, else an empty string, so the spinner
                                // always has one entry per icon.
                                if (courrierIcon != null && courrierIcon.name != null) vehicle_list.add(courrierIcon.name);
                                else if (i < vehicle_type.length ) vehicle_list.add(vehicle_type[i]);
                                else vehicle_list.add("");

                                // item_position starts as item.courrier_type and is replaced by
                                // the index of the icon with that type. For icon types [2,5,7] and
                                // item type 5 it becomes 1. With no match the raw type is used as
                                // an index, and it is applied only when it is below the icon
                                // count.
                                if (courrierIcon != null && (courrierIcon.courrier_type == item.courrier_type)) item_position = spinner_position;

                                spinner_position += 1;
                            }

                            ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, vehicle_list);
                            categoryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                            viewHolder.courrierTypeSpinner.setAdapter(categoryAdapter);

                            if (item_position < courrierIcons.size()) viewHolder.courrierTypeSpinner.setSelection(item_position);
                        }
                    } else {
                        // A success with no data leaves the spinner without entries.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, ConstantsTag.TAG_LOG_ERROR, response));
                    }
                } else {
                    // This failure path reads the message key, while the list and update calls
                    // read the error message key.
                    String error_message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER_ICON, ConstantsTag.TAG_LOG_ERROR, error_message));
                    Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // Icon fetch errors are only logged, so the spinner simply stays empty.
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

    /**
     * Needs both a connection and a login, and each missing condition gets its own toast. It runs
     * on first load and on every resume.
     */
    private void listPriceRegion() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                listPriceRegionOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The item's unique_id is passed as the list_uid query parameter. A success replaces cities
     * and rebinds the region adapter.
     */
    private void listPriceRegionOnline() {
        strReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s", ConstantsUrl.URL_PRICE_REGION, TAG_LIST_UID, item.unique_id), response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_LIST_PRICE_REGION, ConstantsTag.TAG_LOG_RESPONSE, response));
            try {
                JSONObject jsonObject = new JSONObject(response);
                boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                if (success) {
                    if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                        cities = City.fromJsonListPriceRegion(jsonObject.getJSONArray(ConstantsTag.TAG_DATA));
                        loadListPriceRegion();
                    }
                } else {
                    String error_message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_LIST_PRICE_REGION, ConstantsTag.TAG_LOG_ERROR, error_message));
                    Toast.makeText(getContext(), error_message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // Region fetch failures are only logged, and the previous list stays on screen.
            Log.e(TAG, String.format("[%s][%s] %s", TAG_LIST_PRICE_REGION, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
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
        AppController.getInstance().addToRequestQueue(strReq, TAG_LIST_PRICE_REGION);
    }

    /**
     * Binds a new region adapter only while attached and once cities has been loaded.
     */
    private void loadListPriceRegion() {
        if ((getActivity() != null) && (cities != null) && (getActivity() != null)) {
            MyListCourierPriceRegionAdapter myListCourierPriceRegionAdapter = new MyListCourierPriceRegionAdapter(getActivity(), cities, this);
            viewHolder.regionPriceList.setAdapter(myListCourierPriceRegionAdapter);
        }
    }

    @Override
    public void onStop() {
        // Only the last queued Volley request is cancelled. Image uploads run on their own threads
        // outside Volley and keep going.
        if (strReq != null) strReq.cancel();
        getActivity().invalidateOptionsMenu();
        super.onStop();
    }

    // Closes the progress dialog and finishes once no image upload is pending.
    private void checkCloseDialog() {
        if (getActivity() == null) return;
        // While the dialog is showing, any true flag means an upload is still pending, so the
        // method returns. item.uploadFlag must already be set by updateListOnline.
        if (pDialog.isShowing()) {
            for (int i = 0; i < Item.N_IMAGES; i++) {
                if (item.uploadFlag[i]) return;
            }
            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return;
        }
        // When no dialog is showing, for example a save with no images, the activity is finished
        // straight away.
        pDialog.dismiss();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Several uploads call this at nearly the same time, and the check keeps one dialog on screen.
     */
    private void showDialog() {
        if (!pDialog.isShowing()) pDialog.show();
    }

    /**
     * Resets the flag so the next creation runs loadList and fetches the regions again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        isFirst = true;
    }

    /**
     * Records the image slot for the next crop. onActivityResult reads it to place the result.
     */
    @Override
    public void setImageIndex(int index) {
        this.imageIndex = index;
    }

    /**
     * Looks up every widget once per inflation. onCreateView also stores it as the root view's
     * tag.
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

        public final TextView premiumOnlyView;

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
        public final EditText formNameText;
        public final TextView selectFormContent;
        public final ImageView deleteFormView;
        public final TextInputLayout formDriverLayout;
        public final EditText formDriverText;
        public final TextView selectFormDriver;
        public final ImageView deleteFormDriver;

        public final View lineListPrice;
        public final View lineListPriceMin;
        public final View lineListMaxDistance;
        public final View lineListMultiPrice;
        public final View lineListExpedition;
        public final View lineListOrigin;
        public final View lineListDestination;

        public final TextInputLayout courierManyOrderNumLayout;
        public final AppCompatEditText courierManyOrderNum;
        public final CustomFontSwitch negotiableFlag;
        public final AppCompatEditText negotiableMax;
        public final TextInputLayout negotiableMaxLayout;

        public final CustomFontSwitch scheduleFlag;
        public final TextView scheduleFlagMessage;

        /**
         * Ids come from the fragment_my_list_courrier_admin layout. An id missing from that layout
         * leaves its field null.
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
