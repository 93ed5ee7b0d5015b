/*
 * Drives the form that creates a product listing. It fills an Item shared with the hosting
 * MyListActivity from the form fields, up to five cropped images and a province, city and
 * district; the location comes either from picker fragments or from sending the device location to
 * a server for an address check. On first view creation it loads the stored origin, may offer
 * location detection, and fetches partner settings that decide quantity visibility, the currency
 * hint and selectable labels. The check action validates the form and posts the product, then
 * uploads each chosen image against the returned view uid. A ProgressDialog and Item.uploadFlag
 * track outstanding uploads, and checkCloseDialog finishes the activity with a result once none
 * remain.
 */
package com.renberel.kiospasjambi.fragment.mylist;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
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
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListActivity;
import com.renberel.kiospasjambi.adapter.app.CategoryLabelAdapter;
import com.renberel.kiospasjambi.adapter.mylist.MyListImageAdapter;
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
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MyListFragment and overrides its setImageIndex hook, so the selected image page can be
 * recorded before a crop result arrives. The strReq field holds whichever Volley request was built
 * most recently, and that single request is the one onStop may cancel.
 */
public class MyListProductCreateFragment extends MyListFragment {
    private static final String TAG = MyListProductCreateFragment.class.getSimpleName();
    /**
     * Tags for the create and image-upload requests; each one is both the Volley queue tag and the
     * prefix of that request's log lines.
     */
    private static final String TAG_CREATE_MY_LIST_PRODUCT     = "create_my_list_product";
    private static final String TAG_SAVE_MY_LIST_IMAGE         = "save_my_list_image";

    /**
     * Bundle key under which onSaveInstanceState stores the scroll offsets as an {x, y} int array.
     */
    private static final String SCROLL_POSITION     = "SCROLL_POSITION";

    /**
     * POST parameter names sent with the create-product and image-upload requests.
     */
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_VIEW_UID        = "view_uid";
    private static final String TAG_TITLE           = "title";
    private static final String TAG_CONTENT         = "content";
    private static final String TAG_PURCHASABLE     = "purchasable";
    private static final String TAG_PRICE           = "price";
    private static final String TAG_WEIGHT           = "weight";
    private static final String TAG_PROVINCE        = "province";
    private static final String TAG_CITY            = "city";
    private static final String TAG_DISTRICT        = "district";
    private static final String TAG_QUANTITY        = "quantity";
    private static final String TAG_USE_VARIANT     = "use_variant";
    private static final String TAG_IMAGE           = "image";
    private static final String TAG_IMAGE_TYPE      = "image_type";
    private static final String TAG_POSITION        = "position";

    /**
     * Keys read from the data object of the address-check response.
     */
    private static final String TAG_PROVINCE_ID     = "province_id";
    private static final String TAG_PROVINCE_NAME   = "province_name";
    private static final String TAG_CITY_ID         = "city_id";
    private static final String TAG_CITY_NAME       = "city_name";
    private static final String TAG_DISTRICT_ID     = "district_id";
    private static final String TAG_DISTRICT_NAME   = "district_name";

    /**
     * The only mode value used here; checkAddressOnline copies the detected location into item and
     * shows server errors only when called with this mode.
     */
    private static final int MODE_LOCATION_NEW  = 0;

    /**
     * Tags for the address-check and partner-info requests, and the keys read back from or sent to
     * them.
     */
    private static final String TAG_CHECK_ADDRESS     = "check_address";
    private static final String TAG_VIEW_MY_LIST_INFO     = "view_my_list_info";
    private static final String TAG_LABEL                 = "label";
    private static final String TAG_LABEL_DEFAULT         = "label_default";

    private static final String TAG_ADDRESS     = "address";
    private static final String TAG_RESULT      = "result";
    private static final String TAG_DATA        = "data";

    private static final String TAG_LAT         = "lat";
    private static final String TAG_LNG         = "lng";
    private static final String TAG_LIST        = "list";
    private static final String TAG_USE_QUANTITY        = "use_quantity";
    private static final String TAG_CURRENCY        = "currency";
    private static final String TAG_TEXT_QUANTITY        = "text_quantity";
    private static final String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";

    /**
     * Partner-info key; when its value is 1, label chips are built and the selected labels are
     * sent with the product.
     */
    private static final String TAG_USE_LABEL_FLAG = "use_label_flag";

    private ViewHolder viewHolder;

    private PrefManager prefManager;
    private ProgressDialog pDialog;
    private StringRequest strReq;

    /**
     * Image slot that the next crop result fills; set through setImageIndex.
     */
    private int imageIndex;
    /**
     * True for a freshly created fragment and again after onDestroy. onCreateView runs the
     * one-time setup only while it is true, so a later view creation on the same instance only
     * reapplies the quantity layout.
     */
    private boolean isFirst = true;

    /**
     * The object returned by the activity's getItem. It is also passed to the image adapter, so
     * both work on the same fields.
     */
    private Item item;

    private MyListImageAdapter myListImageAdapter;
    /**
     * Kept so the variant dialog and onStop can look up the check item after the menu has been
     * created.
     */
    private Menu optionsMenu;

    /**
     * The location client and callback are held in fields so the callback can unsubscribe itself
     * and onDestroy can remove any remaining subscription.
     */
    FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;

    /**
     * Stays 0 until partner info reports otherwise; saveListOnline sends labels only when it is 1.
     */
    private int use_label_flag = 0;
    private ArrayList<Category> categories;

    /**
     * Enables the options menu so onCreateOptionsMenu can add the check action.
     */
    public MyListProductCreateFragment(){setHasOptionsMenu(true);}

    public static MyListProductCreateFragment newInstance(){
        return new MyListProductCreateFragment();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        isFirst = true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Builds the ViewHolder and stores it as the view's tag, then runs init, which needs
        // viewHolder to exist.
        View view = inflater.inflate(R.layout.fragment_my_list_product, container,false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // init must come before the isFirst block, because that block reads the prefManager and
        // item that init assigns.
        init();
        if(isFirst){
            isFirst = false;
            // item is passed to prefManager.getOrigin before the name checks below, so whatever
            // that call leaves on item decides whether the address dialog is offered.
            prefManager.getOrigin(item);
            if((item.province_name == null || item.city_name == null || item.district_name == null) && getContext() != null && getActivity() != null){
                // Same country condition that controls the location layout in init and the
                // location checks in validateList: the country is empty or equals "ID".
                if(prefManager.getCountry().isEmpty() || prefManager.getCountry().equals("ID")){
                    final androidx.appcompat.app.AlertDialog confirmAddressDialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                            .setTitle(getContext().getString(R.string.account_address_check_confirmation_title))
                            .setMessage(getContext().getString(R.string.account_address_check_confirmation_message))
                            .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If neither fine nor coarse location is granted, both are
                                    // requested. The answer arrives in onRequestPermissionsResult
                                    // under the same request code, which then calls
                                    // getLocationAddress. Otherwise detection starts at once.
                                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ConstantRequests.REQUEST_ADDRESS_LOCATION_NEW);
                                    }else{
                                        getLocationAddress(MODE_LOCATION_NEW);
                                    }
                                }
                            })
                            .setNegativeButton(getContext().getString(R.string.cancel),null)
                            .create();
                    confirmAddressDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(),confirmAddressDialog));
                    confirmAddressDialog.show();
                }
            }

            // loadList shows the location item holds now; viewList then fetches partner settings,
            // which later set the quantity layout and label chips.
            loadList();
            viewList();
        }else {setUseQuantityLayout();}
        return view;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The layout-color preference picks which of the two check menu resources to inflate.
        if(prefManager.getLayoutColorIcon()){
            inflater.inflate(R.menu.check_black, menu);
        }else{
            inflater.inflate(R.menu.check, menu);
        }
        // Stores the menu so other code can reach the check item later.
        optionsMenu = menu;
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only crop results are handled; any other request code is left to the superclass.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Writes the cropped image's content uri into the slot picked by imageIndex.
                // Setting the adapter again makes the pager rebuild its pages from item.imagesUri.
                item.imagesUri[imageIndex] = result.getUriContent();
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                // Slot 0 is the only image validateList requires, so filling it hides the image
                // error text.
                if(imageIndex==0){
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged; the slot keeps its previous uri.
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == ConstantRequests.REQUEST_ADDRESS_LOCATION_NEW) {
            // Either grant is enough: index 0 is fine location and index 1 is coarse, in the order
            // they were requested. For example, results [DENIED, GRANTED] pass through the second
            // clause.
            if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                getLocationAddress(MODE_LOCATION_NEW);
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == R.id.check){
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            // saveList disables this menu item and re-enables it on every outcome except a
            // successful save that finishes the activity.
            saveList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes item from the host only when the host is a MyListActivity, then wires listeners and
     * sets the initial enabled states of the form.
     */
    private void init(){
        if (getActivity() instanceof MyListActivity){item = ((MyListActivity) getActivity()).getItem();}

        prefManager     = new PrefManager(getActivity());
        // Starts categories as an empty list, so the size check in saveListOnline works before
        // partner info has arrived.
        this.categories = new ArrayList<>();

        // The location section is visible only for the country condition used in onCreateView and
        // validateList.
        viewHolder.locationLayout.setVisibility((prefManager.getCountry().isEmpty() || prefManager.getCountry().equals("ID")) ? View.VISIBLE : View.GONE);
        viewHolder.provinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProvince();
            }
        });
        viewHolder.cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCity();
            }
        });
        viewHolder.districtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDistrict();
            }
        });

        // Non-cancelable dialog shown only during image uploads. Whether it is showing decides the
        // behaviour of checkCloseDialog and onStop.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // Passes the current value of strReq. Java copies the reference, so requests built and
        // assigned to the field later are not seen by the adapter.
        myListImageAdapter = new MyListImageAdapter(getContext(),item,this,strReq,prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);
        // Each watcher clears its layout's error as soon as the text changes, so an error set by
        // validateList disappears while the user corrects the field.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {viewHolder.nameLayout.setErrorEnabled(false);}
        });
        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {viewHolder.descriptionLayout.setErrorEnabled(false);}
        });
        viewHolder.provinceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {viewHolder.provinceLayout.setErrorEnabled(false);}
        });
        viewHolder.cityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {viewHolder.cityLayout.setErrorEnabled(false);}
        });
        viewHolder.districtText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {viewHolder.districtLayout.setErrorEnabled(false);}
        });
        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {viewHolder.priceLayout.setErrorEnabled(false);}
        });
        viewHolder.weightText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {viewHolder.weightLayout.setErrorEnabled(false);}
        });
        // Re-applies enabled states whenever the purchasable switch changes; the direct call below
        // sets them once for the current state.
        viewHolder.purchasableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPurchasableStatus();
            }
        });
        setPurchasableStatus();
        // A click listener, not a checked-change listener, so setUseVariant runs only on user
        // taps.
        viewHolder.useVariantCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUseVariant();
            }
        });
        // The variant button asks for confirmation. Yes saves through the same path as the check
        // action; cancel only shows a toast.
        viewHolder.useVariantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final androidx.appcompat.app.AlertDialog addVariantConfirmationDialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.my_list_form_product_add_variant_confirmation_title))
                        .setMessage(getString(R.string.my_list_form_product_add_variant_confirmation_message))
                        .setPositiveButton(getContext().getString(R.string.yes),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FunctionsGlobal.HideSoftKeyboard(getActivity());
                                // Looks up the check item from the stored menu; this local item
                                // also hides the Item field.
                                MenuItem item = optionsMenu.findItem(R.id.check);
                                if(item!=null){saveList(item);}
                            }
                        }).setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getContext(), R.string.my_list_form_product_use_variant_button_error, Toast.LENGTH_SHORT).show();
                            }
                        }).create();
                addVariantConfirmationDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(),addVariantConfirmationDialog));
                addVariantConfirmationDialog.show();
            }
        });

        // If the switch was unchecked, this fires the listener above, so setPurchasableStatus runs
        // again with every purchasable field enabled.
        viewHolder.purchasableCheck.setChecked(true);

        CustomColor.changeBackgroundColor(getContext(),viewHolder.useVariantButton);
        CustomColor.changeTextColor(getContext(),viewHolder.provinceButton);
        CustomColor.changeTextColor(getContext(),viewHolder.cityButton);
        CustomColor.changeTextColor(getContext(),viewHolder.districtButton);
    }
    /**
     * Shows the variant button and list only while the variant switch is on, and disables the
     * quantity input while it is on.
     */
    private void setUseVariant(){
        if(viewHolder.useVariantCheck.isChecked()){
            viewHolder.useVariantButton.setVisibility(View.VISIBLE);
            viewHolder.useVariantList.setVisibility(View.VISIBLE);
            viewHolder.quantityLayout.setEnabled(false);
        }else{
            viewHolder.useVariantButton.setVisibility(View.GONE);
            viewHolder.useVariantList.setVisibility(View.GONE);
            viewHolder.quantityLayout.setEnabled(true);
        }
    }
    /**
     * For quantity, the variant switch takes priority: with variants on, quantity stays disabled;
     * otherwise it follows the purchasable switch. Errors on weight and location are cleared
     * because validateList checks those fields only when the product is purchasable.
     */
    private void setPurchasableStatus(){
        boolean isPurchasable = viewHolder.purchasableCheck.isChecked();
        if(viewHolder.useVariantCheck.isChecked()){
            viewHolder.quantityLayout.setEnabled(false);
        }else{
            viewHolder.quantityLayout.setEnabled(isPurchasable);
        }
        viewHolder.weightText.setEnabled(isPurchasable);
        viewHolder.provinceButton.setEnabled(isPurchasable);
        viewHolder.cityButton.setEnabled(isPurchasable);
        viewHolder.districtButton.setEnabled(isPurchasable);
        viewHolder.weightLayout.setErrorEnabled(false);
        viewHolder.provinceLayout.setErrorEnabled(false);
        viewHolder.cityLayout.setErrorEnabled(false);
        viewHolder.districtLayout.setErrorEnabled(false);

        // Enabling or disabling the variant controls does not change their visibility; that is
        // handled only by setUseVariant.
        viewHolder.useVariantCheck.setEnabled(isPurchasable);
        viewHolder.useVariantList.setEnabled(isPurchasable);
        viewHolder.useVariantButton.setEnabled(isPurchasable);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Refreshes the location fields and image pager from item each time the fragment resumes,
        // so changes made to item while it was paused are shown.
        loadList();
    }
    /**
     * An id of -1 marks each level as unset: the name is shown only when the id is set, otherwise
     * the field is cleared. The text changes also fire the watchers, which clear the matching
     * errors.
     */
    public void loadList(){
        if (item.province != -1){viewHolder.provinceText.setText(item.province_name);}
        else{viewHolder.provinceText.setText(null);}

        if (item.city != -1){viewHolder.cityText.setText(item.city_name);}
        else{viewHolder.cityText.setText(null);}

        if (item.district != -1){viewHolder.districtText.setText(item.district_name);}
        else{viewHolder.districtText.setText(null);}

        // Setting the adapter again redraws the image pages from item.imagesUri.
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the scroll position
        int scrollPosition[]={viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()};
        // Stored as {scrollX, scrollY}; onViewStateRestored reads it back by index.
        outState.putIntArray(SCROLL_POSITION, scrollPosition);
    }
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int position[] = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (position != null)
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
        }
    }

    /**
     * Lint is suppressed because callers check the permission first; the update-request branch
     * checks it again before subscribing.
     */
    @SuppressLint("MissingPermission")
    private void getLocationAddress(final int mode){
        FunctionsGlobal.checkLocationEnabled(getContext());
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        // Uses the last known location if there is one. Otherwise it subscribes to high-accuracy
        // updates and unsubscribes after the first non-null fix.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {checkAddress(mode,location);}
                else{
                    // The toast appears only when location is switched off, but the update request
                    // below is still made.
                    if(!FunctionsGlobal.isLocationEnabled(getActivity())){
                        Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                    }
                    locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    // Interval of 3 * 1000 = 3000 ms between requested updates.
                    locationRequest.setInterval(3 * 1000);
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            if (locationResult == null) {
                                return;
                            }
                            // Each non-null location in a batch calls checkAddress. Removal
                            // happens after the first one, but the remaining entries of the same
                            // batch are still processed.
                            for (Location location : locationResult.getLocations()) {
                                if (location != null) {
                                    checkAddress(mode,location);
                                    if(mFusedLocationClient!=null){
                                        mFusedLocationClient.removeLocationUpdates(locationCallback);
                                    }
                                }
                            }
                        }
                    };
                    // Without either permission the method returns silently, and no updates are
                    // requested.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Looper.myLooper() delivers updates to the looper of the thread running this
                    // success listener.
                    mFusedLocationClient.requestLocationUpdates(locationRequest,locationCallback,Looper.myLooper());
                }
            }});

    }
    /**
     * Checks connectivity first; when offline the location is dropped and only a toast is shown.
     */
    private void checkAddress(int mode, Location location){
        if(FunctionsGlobal.isOnline(getActivity())){checkAddressOnline(mode,location);}
        else{Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();}
    }
    /**
     * Posts the coordinates, plus a geocoded address when one is found, and copies the returned
     * province, city and district into item.
     */
    private void checkAddressOnline(final int mode, final Location location){
        strReq = new StringRequest(Request.Method.POST,ConstantsUrl.URL_ACCOUNT_CHECK_ADDRESS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,String.format("[%s][%s] %s",TAG_CHECK_ADDRESS,ConstantsTag.TAG_LOG_RESPONSE,response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error 	= jObj.getBoolean(ConstantsTag.TAG_ERROR);
                            if(!error){
                                if(!jObj.isNull(TAG_RESULT)){
                                    JSONObject result = jObj.getJSONObject(TAG_RESULT);
                                    // Defaults when data is absent: names null and ids -1. When
                                    // data is present but an id is null, that id becomes 0.
                                    // Example: data {province_name: "A", province_id: null} gives
                                    // name "A" and id 0.
                                    String province_name = null;
                                    String city_name = null;
                                    int province_id = -1;
                                    int city_id = -1;
                                    String district_name = null;
                                    int district_id = -1;
                                    if(!result.isNull(TAG_DATA)) {
                                        JSONObject data = result.getJSONObject(TAG_DATA);
                                        if(!data.isNull(TAG_PROVINCE_NAME)){province_name = data.getString(TAG_PROVINCE_NAME);}
                                        if(!data.isNull(TAG_CITY_NAME)){city_name = data.getString(TAG_CITY_NAME);}
                                        if(!data.isNull(TAG_DISTRICT_NAME)){district_name = data.getString(TAG_DISTRICT_NAME);}
                                        province_id = !data.isNull(TAG_PROVINCE_ID) ? data.getInt(TAG_PROVINCE_ID) : 0;
                                        city_id = !data.isNull(TAG_CITY_ID) ? data.getInt(TAG_CITY_ID) : 0;
                                        district_id = !data.isNull(TAG_DISTRICT_ID) ? data.getInt(TAG_DISTRICT_ID) : 0;
                                    }

                                    // Province and city are always overwritten, even with null and
                                    // -1. The district name is kept unless a non-null name
                                    // arrives, and the district id is kept only when the new id is
                                    // 0. Absent data gives district -1, which overwrites; a null
                                    // id inside data gives 0, which keeps the old id.
                                    if(item!=null && mode==MODE_LOCATION_NEW){
                                        item.province_name = province_name;
                                        item.province = province_id;
                                        item.city_name = city_name;
                                        item.city = city_id;
                                        if(district_name!=null){
                                            item.district_name = district_name;
                                        }
                                        if(district_id!=0){
                                            item.district = district_id;
                                        }
                                        // loadList shows the new values in the location fields.
                                        loadList();
                                    }
                                }else{
                                    Log.e(TAG,String.format("[%s][%s] %s",TAG_CHECK_ADDRESS,ConstantsTag.TAG_LOG_ERROR,TAG_RESULT));
                                }
                            }else if(mode==MODE_LOCATION_NEW){
                                String error_msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG,String.format("[%s][%s] %s",TAG_CHECK_ADDRESS,ConstantsTag.TAG_LOG_ERROR,error_msg));
                                Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,String.format("[%s][%s] %s",TAG_CHECK_ADDRESS,ConstantsTag.TAG_LOG_ERROR,error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley builds the request body on its network thread, so the getAddress lookup
                // inside getParams runs there and not on the UI thread.
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN,prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL,prefManager.getLanguage());
                params.put(TAG_LAT,String.valueOf(location.getLatitude()));
                params.put(TAG_LNG,String.valueOf(location.getLongitude()));
                String address = FunctionsGlobal.getAddress(getActivity(),location.getLatitude(),location.getLongitude());
                // The address parameter is left out when getAddress returns null; the coordinates
                // are always sent.
                if(address!=null){params.put(TAG_ADDRESS,address);}

                return params;
            }
        };

        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_CHECK_ADDRESS);
    }

    /**
     * Adds the picker on top of this fragment in R.id.container instead of replacing it, so this
     * fragment and its view stay alive. The back-stack entry lets back return here.
     */
    private void openProvince(){
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new MyListProvinceFragment();
        ft.setCustomAnimations(R.anim.my_list_animation_enter,R.anim.my_list_animation_leave,R.anim.my_list_animation_leave_back,R.anim.my_list_animation_enter_back);
        ft.add(R.id.container, fragment);
        ft.addToBackStack(fragment.getClass().getName());
        ft.commit();
    }
    private void openCity(){
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        // Cities can be picked only after a province id is set, and districts only after a city
        // id; otherwise a toast explains which choice is missing.
        if(item.province != -1) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment fragment = new MyListCityFragment();
            ft.setCustomAnimations(R.anim.my_list_animation_enter,R.anim.my_list_animation_leave,R.anim.my_list_animation_leave_back,R.anim.my_list_animation_enter_back);
            ft.add(R.id.container, fragment);
            ft.addToBackStack(fragment.getClass().getName());
            ft.commit();
        }else{
            Toast.makeText(getContext(),R.string.my_list_form_not_select_province,Toast.LENGTH_SHORT).show();
        }
    }
    private void openDistrict(){
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        if(item.city != -1) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment fragment = new MyListDistrictFragment();
            ft.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
            ft.add(R.id.container, fragment);
            ft.addToBackStack(fragment.getClass().getName());
            ft.commit();
        }else{
            Toast.makeText(getContext(),R.string.my_list_form_not_select_city,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Partner info is requested only when online; otherwise only a toast is shown and the settings
     * keep their defaults.
     */
    private void viewList(){
        if(FunctionsGlobal.isOnline(getActivity())){viewListOnline();}
        else{Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();}
    }
    /**
     * Fetches settings for item's component: quantity use, currency, the label flag and the
     * default label list.
     */
    private void viewListOnline(){
        strReq = new StringRequest(Request.Method.POST,ConstantsUrl.URL_PARTNER_INFO,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,String.format("[%s][%s] %s",TAG_VIEW_MY_LIST_INFO,ConstantsTag.TAG_LOG_RESPONSE,response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error 	= jObj.getBoolean(ConstantsTag.TAG_ERROR);
                            if(!error){ //jika tidak ada error
                                if(!jObj.isNull(TAG_LIST)){
                                    JSONObject result = jObj.getJSONObject(TAG_LIST);
                                    // Stored on item, not in fields of this fragment, so
                                    // setUseQuantityLayout can reapply them when the view is
                                    // created again.
                                    item.app_use_quantity = result.getInt(TAG_USE_QUANTITY);
                                    item.currency = result.getString(TAG_CURRENCY);
                                    use_label_flag = result.getInt(TAG_USE_LABEL_FLAG);
                                    String label_default = result.getString(TAG_LABEL_DEFAULT);

                                    // Label views are hidden first and shown again only when the
                                    // flag is 1 and at least one label was parsed.
                                    viewHolder.labelListLayout.setVisibility(View.GONE);
                                    viewHolder.labelList.setVisibility(View.GONE);
                                    if(use_label_flag == 1){
                                        categories = new ArrayList<>();
                                        if(label_default.length()>0){
                                            // Splits the comma list and adds each label trimmed,
                                            // lowercased and unselected. Example: "Red, Blue
                                            // ,green" gives red, blue and green. The length check
                                            // skips an empty string, which split would otherwise
                                            // turn into one empty label.
                                            for(String label:label_default.split(",")){
                                                categories.add(new Category(label.trim().toLowerCase(),false));
                                            }
                                        }
                                        if(categories.size()>0){
                                            viewHolder.labelListLayout.setVisibility(View.VISIBLE);
                                            viewHolder.labelList.setVisibility(View.VISIBLE);
                                            CategoryLabelAdapter categoryLabelAdapter = new CategoryLabelAdapter(getContext(),categories);
                                            viewHolder.labelList.setAdapter(categoryLabelAdapter);
                                            // Chips are laid out in rows starting from the start
                                            // edge.
                                            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());
                                            flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
                                            flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
                                            viewHolder.labelList.setLayoutManager(flexboxLayoutManager);
                                        }
                                    }

                                    setUseQuantityLayout();
                                }
                            }else{
                                String error_msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG,String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO,ConstantsTag.TAG_LOG_ERROR,error_msg));
                                Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,String.format("[%s][%s] %s",TAG_VIEW_MY_LIST_INFO,ConstantsTag.TAG_LOG_ERROR,error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN,prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL,prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(ConstantsTag.TAG_APPUID,getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST_INFO);
    }
    /**
     * Formats the price hint with item.currency and shows the quantity layout only when
     * app_use_quantity is 1.
     */
    private void setUseQuantityLayout(){
        viewHolder.priceLayout.setHint(String.format(Locale.getDefault(),getString(R.string.my_list_form_product_price_hint),item.currency));
        if(item.app_use_quantity==1){
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        }else{
            viewHolder.quantityLayout.setVisibility(View.GONE);
        }
    }
    /**
     * The menu item is disabled first to block repeated taps. Every branch that sends no request
     * enables it again; otherwise the response handlers enable it again or finish the activity.
     */
    private void saveList(final MenuItem menuItem){
        menuItem.setEnabled(false);
        if(validateList()){
            if(FunctionsGlobal.isOnline(getActivity())){
                if(prefManager.isLoggedIn()){
                    String _title     = viewHolder.nameText.getText().toString();
                    String _content   = viewHolder.descriptionText.getText().toString();
                    boolean _purchasable= viewHolder.purchasableCheck.isChecked();
                    long _price = 0;
                    int _weight = 0;
                    int _quantity = 0;
                    String text_price = viewHolder.priceText.getText().toString();
                    // Blank price, weight or quantity leaves the value at 0. Example: a
                    // non-purchasable product with a blank price is sent with price 0.
                    if(text_price.length()>0){_price = Long.parseLong(text_price);}
                    String text_weight = viewHolder.weightText.getText().toString();
                    if(text_weight.length()>0){_weight = Integer.parseInt(text_weight);}
                    String text_quantity = viewHolder.quantityText.getText().toString();
                    if(text_quantity.length()>0){_quantity = Integer.parseInt(text_quantity);}


                    item.title          = _title;
                    item.content        = _content;
                    item.purchasable    = _purchasable;
                    item.price          = _price;
                    item.weight         = _weight;
                    item.quantity       = _quantity;
                    item.use_variant    = viewHolder.useVariantCheck.isChecked();
                    // Stores item through prefManager.setOrigin, the counterpart of the getOrigin
                    // call in onCreateView, before the request is sent.
                    prefManager.setOrigin(item);
                    saveListOnline(menuItem);
                }else{
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                }
            }else{
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        }else{
            menuItem.setEnabled(true);
        }
    }
    /**
     * On success, records the new view uid, starts one upload for each filled image slot, then
     * calls checkCloseDialog. A success without list finishes at once.
     */
    private void saveListOnline(final MenuItem menuItem) {
        strReq = new StringRequest(Request.Method.POST,ConstantsUrl.URL_PARTNER_CREATE_PRODUCT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,String.format("[%s][%s] %s",TAG_CREATE_MY_LIST_PRODUCT,ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error	= jObj.getBoolean(ConstantsTag.TAG_ERROR);
                            if(!error) {
                                if (!jObj.isNull(TAG_LIST)) {
                                    JSONObject list     = jObj.getJSONObject(TAG_LIST);
                                    String _view_uid    = list.getString(TAG_VIEW_UID);
                                    String _title       = list.getString(TAG_TITLE);
                                    item.view_uid       = _view_uid;

                                    // Resets the five upload flags; true means that slot's upload
                                    // has not answered yet. Flags are set before each upload is
                                    // queued, because responses arrive later and asynchronously.
                                    item.uploadFlag = new boolean[5];
                                    for(int i=0;i<5;i++){
                                        if(item.imagesUri[i]!=null){
                                            item.uploadFlag[i] = true;
                                            // saveListImageOnline shows pDialog, so the
                                            // checkCloseDialog call after the loop finds it
                                            // showing and waits while any flag is still true.
                                            saveListImageOnline(menuItem, _view_uid, _title, i);
                                        }else{
                                            item.uploadFlag[i] = false;
                                        }
                                    }
                                    checkCloseDialog();
                                }else{
                                    finishSave();
                                }
                            }else{
                                String error_msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG,String.format("[%s][%s] %s",TAG_CREATE_MY_LIST_PRODUCT,ConstantsTag.TAG_LOG_ERROR, error_msg));
                                Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                                // Server errors and parse failures re-enable the check item so the
                                // user can retry.
                                menuItem.setEnabled(true);
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                            menuItem.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,String.format("[%s][%s] %s",TAG_CREATE_MY_LIST_PRODUCT,ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                menuItem.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN,prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL,prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_TITLE,item.title);
                params.put(TAG_CONTENT,item.content);
                // Booleans are sent as "1" or "0"; numbers are sent as their decimal text.
                params.put(TAG_PURCHASABLE,item.purchasable? "1":"0");
                params.put(TAG_PRICE,String.valueOf(item.price));
                params.put(TAG_WEIGHT,String.valueOf(item.weight));
                params.put(TAG_PROVINCE,String.valueOf(item.province));
                params.put(TAG_CITY,String.valueOf(item.city));
                params.put(TAG_DISTRICT,String.valueOf(item.district));
                params.put(TAG_QUANTITY,String.valueOf(item.quantity));
                params.put(TAG_USE_VARIANT,(item.use_variant? "1":"0"));
                // parent_view_uid is sent only when item has one.
                if(item.parent_view_uid!=null){params.put(TAG_PARENT_VIEW_UID,item.parent_view_uid);}
                params.put(ConstantsTag.TAG_APPUID,getString(R.string.app_view_uid));

                // Joins the selected labels, each with a leading comma, and then drops the first
                // character. Example: red and green selected gives ",red,green", which is sent as
                // "red,green"; with none selected an empty string is sent.
                if(use_label_flag == 1 && categories.size()>0){
                    String label = "";
                    for(Category category : categories){
                        if(category.selected){
                            label += "," + category.name;
                        }
                    }
                    params.put(TAG_LABEL,label.length()>0?label.substring(1):label);
                }
                // These fields are sent whenever getText is non-null, so an empty field is sent as
                // "".
                if(viewHolder.textQuantityText.getText()!=null){params.put(TAG_TEXT_QUANTITY,viewHolder.textQuantityText.getText().toString());}
                if(viewHolder.priceBeforeDiscountText.getText()!=null){params.put(TAG_PRICE_BEFORE_DISCOUNT,viewHolder.priceBeforeDiscountText.getText().toString());}

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PRODUCT);
    }
    /**
     * Uploads one image slot. Every upload shares pDialog and reassigns strReq, so onStop can only
     * reach the upload that was built last.
     */
    private void saveListImageOnline(final MenuItem menuItem, final String view_uid, final String title, final int position) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_PARTNER_UPLOAD_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG,String.format("[%s][%s] %s",TAG_SAVE_MY_LIST_IMAGE,ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error	= jObj.getBoolean(ConstantsTag.TAG_ERROR);
                    // A server error shows a toast, but the slot's flag is cleared in every
                    // outcome. A failed upload therefore still counts as finished, and the
                    // activity closes once all flags are false.
                    if(error) {
                        String error_msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG,String.format("[%s][%s] %s",TAG_SAVE_MY_LIST_IMAGE,ConstantsTag.TAG_LOG_ERROR, error_msg));
                        Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                        menuItem.setEnabled(true);
                    }
                    item.uploadFlag[position] = false;
                    checkCloseDialog();

                }catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                    item.uploadFlag[position] = false;
                    checkCloseDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,String.format("[%s][%s] %s",TAG_SAVE_MY_LIST_IMAGE,ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
                item.uploadFlag[position] = false;
                checkCloseDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Uploading image
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(item.imagesUri[position].getPath())).toString());
                Bitmap bitmap = null;
                try {
                    // Below API 28 the bitmap is read through MediaStore; from API 28 on, through
                    // ImageDecoder.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), item.imagesUri[position]);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }
                    // Resized to the maximum width and height from integer resources before
                    // encoding.
                    bitmap = FunctionsGlobal.resizeBitmap(bitmap,getResources().getInteger(R.integer.my_list_image_max_width),getResources().getInteger(R.integer.my_list_image_max_height));
                }catch (IOException e) {
                    e.printStackTrace();
                }
                // Encodes the bitmap with the extension into the string sent as the image
                // parameter; position tells the server which slot it fills.
                String image = FunctionsGlobal.getStringImage(bitmap,extension);

                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN,prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL,prefManager.getLanguage());
                params.put(TAG_TITLE,title);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, extension);
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(ConstantsTag.TAG_APPUID,getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
    }
    /**
     * Checks every rule instead of stopping at the first failure, so all errors are shown at once.
     * The result is true only if no rule set it to false.
     */
    private Boolean validateList(){
        String error_empty  = getString(R.string.form_error_empty);
        String error_min    = getString(R.string.form_error_min_length);

        boolean result = true;

        String title_name = getString(R.string.my_list_form_product_name);
        int name_min_length = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // An empty name gives the empty-field error; a short one gives the minimum-length error.
        // Example: with a minimum of 5, "abc" has length 3 and fails with the minimum-length
        // error.
        if(viewHolder.nameText.length()==0){
            viewHolder.nameLayout.setError(String.format(error_empty,title_name));
            result = false;
        }else if(viewHolder.nameText.length()<name_min_length){
            viewHolder.nameLayout.setError(String.format(error_min,title_name,name_min_length));
            result = false;
        }

        String title_description = getString(R.string.my_list_form_product_description);
        int description_min_length = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if(viewHolder.descriptionText.length()==0){
            viewHolder.descriptionLayout.setError(String.format(error_empty,title_description));
            result = false;
        }else if(viewHolder.descriptionText.length()<description_min_length){
            viewHolder.descriptionLayout.setError(String.format(error_min,title_description,description_min_length));
            result = false;
        }

        // Price, weight and location are required only for purchasable products, which matches the
        // fields setPurchasableStatus enables.
        if(viewHolder.purchasableCheck.isChecked()){
            String title_price = getString(R.string.my_list_form_product_price);
            if(viewHolder.priceText.length()==0){
                viewHolder.priceLayout.setError(String.format(error_empty,title_price));
                result = false;
            }

            String title_weight = getString(R.string.my_list_form_product_weight);
            if(viewHolder.weightText.length()==0){
                viewHolder.weightLayout.setError(String.format(error_empty,title_weight));
                Toast.makeText(getContext(), String.format(error_empty,title_weight), Toast.LENGTH_SHORT).show();
                result = false;
            }

            if(prefManager.getCountry().isEmpty() || prefManager.getCountry().equals("ID")){
                String title_province = getString(R.string.my_list_form_product_province);
                // Each level needs both a set id and a non-null name; an id of -1 or a null name
                // fails.
                if(item.province==-1 || item.province_name==null){
                    viewHolder.provinceLayout.setError(String.format(error_empty,title_province));
                    result = false;
                }

                String title_city = getString(R.string.my_list_form_product_city);
                if(item.city==-1 || item.city_name==null){
                    viewHolder.cityLayout.setError(String.format(error_empty,title_city));
                    result = false;
                }
                String title_district = getString(R.string.my_list_form_product_district);
                if(item.district==-1 || item.district_name==null){
                    viewHolder.districtLayout.setError(String.format(error_empty,title_district));
                    Toast.makeText(getContext(), String.format(error_empty,title_district), Toast.LENGTH_SHORT).show();
                    result = false;
                }
            }
        }

        // Only image slot 0 is required; the other slots are optional.
        if(item.imagesUri[0]==null){
            String title_image = getString(R.string.my_list_form_image);
            viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            viewHolder.imageErrorText.setText(String.format(error_empty,title_image));
            result = false;
        }

        return result;
    }

    /**
     * The latest request is cancelled only when the progress dialog is hidden, so image uploads in
     * progress continue through onStop. If no response was delivered yet, the check item is
     * enabled again for a later retry.
     */
    @Override
    public void onStop(){
        if(strReq !=null && !pDialog.isShowing()){
            if(!strReq.hasHadResponseDelivered() && optionsMenu!=null && optionsMenu.findItem(R.id.check)!=null){
                optionsMenu.findItem(R.id.check).setEnabled(true);
            }
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * While the dialog is showing, it returns until all five upload flags are false, then
     * dismisses and finishes. Example: with slots 0 and 2 uploading, the response for slot 0
     * returns early and the response for slot 2 finishes. If the dialog is not showing, it
     * finishes right away.
     */
    private void checkCloseDialog(){
        if(pDialog.isShowing()){
            for(int i=0;i<5;i++){
                if(item.uploadFlag[i]){return;}
            }
            pDialog.dismiss();
            finishSave();
        }else{
            pDialog.dismiss();
            finishSave();
        }
    }
    /**
     * When variants were chosen and the product has a view uid, the result carries the variant
     * flag and that uid. Otherwise it is a plain RESULT_OK, and the activity closes in both cases.
     */
    private void finishSave() {
        if(item!=null && item.use_variant && item.view_uid!=null){
            Intent intent = new Intent();
            intent.putExtra(ConstantsExtras.EXTRA_USE_VARIANT_FLAG,1);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);
            getActivity().setResult(Activity.RESULT_OK,intent);
        }else {getActivity().setResult(Activity.RESULT_OK);}

        getActivity().finish();
    }
    /**
     * Each upload calls this; only the first call shows the dialog.
     */
    private void showDialog() {
        if (!pDialog.isShowing()){pDialog.show();}
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removes the location subscription if it is still active, and resets isFirst so the
        // one-time setup runs again if this instance later creates a view.
        if(mFusedLocationClient!=null && locationCallback!=null){
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        isFirst = true;
    }

    /**
     * Records which image page is being edited; onActivityResult writes the cropped uri into this
     * slot.
     */
    @Override
    public void setImageIndex(int currentItemPosition) {
        this.imageIndex = currentItemPosition;
    }

    /**
     * Looks up every form view once per inflated layout; onCreateView stores the holder as the
     * root view's tag.
     */
    public static class ViewHolder {
        public final NestedScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText descriptionText;
        public final TextInputLayout descriptionLayout;
        public final CustomFontSwitch purchasableCheck;
        public final AppCompatEditText quantityText;
        public final TextInputLayout quantityLayout;
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;
        public final AppCompatEditText weightText;
        public final TextInputLayout weightLayout;
        public final Button provinceButton;
        public final AppCompatEditText provinceText;
        public final TextInputLayout provinceLayout;
        public final Button cityButton;
        public final AppCompatEditText cityText;
        public final TextInputLayout cityLayout;
        public final Button districtButton;
        public final AppCompatEditText districtText;
        public final TextInputLayout districtLayout;

        public final CustomFontSwitch useVariantCheck;
        public final Button useVariantButton;
        public final ListView useVariantList;

        public final LinearLayout labelListLayout;
        public final RecyclerView labelList;

        public final AppCompatEditText textQuantityText;
        public final AppCompatEditText priceBeforeDiscountText;

        public final LinearLayout locationLayout;


        public ViewHolder(View view) {
            scrollView = view.findViewById(R.id.scroll_view);
            imagePager = view.findViewById(R.id.image_pager);
            imageErrorText = view.findViewById(R.id.image_error);
            nameText = view.findViewById(R.id.list_name);
            nameLayout = view.findViewById(R.id.list_name_layout);
            descriptionText = view.findViewById(R.id.list_description);
            descriptionLayout = view.findViewById(R.id.list_description_layout);
            purchasableCheck = view.findViewById(R.id.list_purchasable);
            quantityText = view.findViewById(R.id.list_quantity);
            quantityLayout = view.findViewById(R.id.list_quantity_layout);
            priceText = view.findViewById(R.id.list_price);
            priceLayout = view.findViewById(R.id.list_price_layout);
            weightText = view.findViewById(R.id.list_weight);
            weightLayout = view.findViewById(R.id.list_weight_layout);
            provinceButton = view.findViewById(R.id.list_province_button);
            provinceText = view.findViewById(R.id.list_province);
            provinceLayout = view.findViewById(R.id.list_province_layout);
            cityButton = view.findViewById(R.id.list_city_button);
            cityText = view.findViewById(R.id.list_city);
            cityLayout = view.findViewById(R.id.list_city_layout);
            districtButton = view.findViewById(R.id.list_district_button);
            districtText = view.findViewById(R.id.list_district);
            districtLayout = view.findViewById(R.id.list_district_layout);
            useVariantCheck = view.findViewById(R.id.list_use_variant);
            useVariantButton = view.findViewById(R.id.list_use_variant_button);
            useVariantList = view.findViewById(R.id.list_use_variant_list);
            labelListLayout = view.findViewById(R.id.label_list_layout);
            labelList = view.findViewById(R.id.label_list);
            textQuantityText = view.findViewById(R.id.list_text_quantity);
            priceBeforeDiscountText = view.findViewById(R.id.list_price_before_discount);
            locationLayout = view.findViewById(R.id.location_layout);
        }
    }
}
