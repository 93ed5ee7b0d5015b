/*
 * Runs the admin form that creates a product entry. It binds the form views, keeps the Item shared
 * with the hosting MyListActivity in step with the province, city and district choices, checks the
 * input, posts the product fields, and then uploads each chosen image. On first creation it passes
 * the Item to the stored-origin loader. If any place name is still missing, it offers to fill them
 * from the device location through an address-check request. Saving runs validateList, copies the
 * fields into the Item and sends saveListOnline. On success it starts one background upload for
 * each image slot that holds a Uri and marks that slot in uploadFlag. checkCloseDialog finishes
 * the activity once no slot is still marked, and finishSave adds variant extras to the result when
 * they are needed.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListActivity;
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
import com.renberel.kiospasjambi.model.Item;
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

/**
 * The class overrides setImageIndex from MyListFragment, so a caller can record which of the five
 * image slots the next crop result should fill before the crop activity returns.
 */
public class MyListProductCreateFragment extends MyListFragment {

    /**
     * Log tag for every Log call in the class; the static block below assigns it.
     */
    private final static String TAG;

    /**
     * Log label for the image upload responses written in uploadImageToServer. TAG_VIEW_UID below
     * is both a JSON key in the create response and a multipart field name in the upload.
     */
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private static final String TAG_VIEW_UID = "view_uid";
    static {
        TAG = "MyListProductCreateFragment";
    }

    /**
     * Labels for log lines and request-queue entries, followed by the POST parameter names that
     * saveListOnline sends for the product fields.
     */
    private static final String TAG_CHECK_ADDRESS = "check_address";
    private static final String TAG_CREATE_MY_LIST_PRODUCT = "create_my_list_product";
    private static final String TAG_TYPE = "type";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_WEIGHT = "weight";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_USE_VARIANT = "use_variant";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_LABEL = "label";
    private static final String TAG_TEXT_BUY = "text_buy";
    private static final String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";
    private static final String TAG_TEXT_QUANTITY = "text_quantity";
    private static final String TAG_UNIQUE_ID = "unique_id";
    /**
     * Bundle key under which onSaveInstanceState stores a two-element array holding the
     * ScrollView's x and y scroll offsets.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";
    /**
     * Key of the result object in the address-check response. When it is null, checkAddressOnline
     * finishes the activity instead of updating the Item.
     */
    private static final String TAG_RESULT = "result";

    /**
     * Keys for the coordinates and address sent to the address check, followed by the name and id
     * keys read back from its data object.
     */
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_PROVINCE_NAME = "province_name";
    private static final String TAG_PROVINCE_ID = "province_id";
    private static final String TAG_CITY_NAME = "city_name";
    private static final String TAG_CITY_ID = "city_id";
    private static final String TAG_DISTRICT_NAME = "district_name";
    private static final String TAG_DISTRICT_ID = "district_id";
    private static final String TAG_QUANTITY = "quantity";

    /**
     * The only mode ever passed to getLocationAddress. checkAddressOnline writes into the Item and
     * shows server errors only when the mode equals this value.
     */
    private static final int MODE_LOCATION_NEW = 0;
    private static final String TAG_DATA = "data";

    /**
     * Multipart field that carries the image slot index (0 to 4) with each uploaded file.
     */
    private static final String TAG_POSITION = "position";

    /**
     * Factory that returns a fresh instance. The constructor already turns on the options menu, so
     * no arguments or bundle are set here.
     */
    public static MyListProductCreateFragment newInstance() {
        return new MyListProductCreateFragment();
    }

    /**
     * Rebuilt in every onCreateView. Code that runs later, such as request callbacks or posted
     * runnables, reads whichever holder belongs to the current view.
     */
    private ViewHolder viewHolder;

    /**
     * Starts true on creation and again after onDestroy. The first onCreateView clears it, so the
     * origin load, the address prompt and loadList run once per fragment instance rather than on
     * every view recreation.
     */
    private boolean isFirst = true;

    /**
     * Taken from the hosting MyListActivity in init. Province, city and district ids use -1 for
     * "not selected", and imagesUri holds up to five image Uris. validateList requires slot 0 to
     * be filled.
     */
    private Item item;
    /**
     * Non-cancelable progress dialog shown while images upload. checkCloseDialog is the only code
     * that dismisses it.
     */
    private ProgressDialog pDialog;
    /**
     * Slot in item.imagesUri that the next successful crop result is written into. setImageIndex
     * sets it.
     */
    private int imageIndex;
    private PrefManager prefManager;
    /**
     * Holds the most recent Volley request only. Each new request replaces the reference, so
     * onStop cancels just the latest one.
     */
    private StringRequest strReq;

    private MyListImageAdapter myListImageAdapter;


    /**
     * Kept as a field so the location callback can stop its own updates with removeLocationUpdates
     * after the first fix.
     */
    FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Saved when the menu is built, so the use-variant confirmation can find the check item and
     * run the same saveList path as the toolbar button.
     */
    private Menu optionsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resetting the flag here means a fresh fragment instance always runs the first-view
        // setup, even when the system recreates it.
        isFirst = true;
    }

    /**
     * Inflates the form, builds the ViewHolder and wires it up. On the first view of this instance
     * it also loads the stored origin and may prompt for the address. setUseQuantityLayout runs in
     * both branches, so the quantity row's visibility is applied to every new view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_product_admin, container, false);

        // The holder must exist before init, because init attaches every listener to the holder's
        // views.
        view.setTag(viewHolder = new ViewHolder(view));
        init();

        if (isFirst) {
            isFirst = false;
            // The stored origin loader fills item before its three place names are checked, and
            // saveList later stores the same item with setOrigin. The prompt appears only when at
            // least one name is still null after loading, and only while the fragment is attached.
            prefManager.getOrigin(item);
            if (item.province_name == null || item.city_name == null || item.district_name == null){
                if (getContext() != null && getActivity() != null) {
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setTitle(getContext().getString(R.string.account_address_check_confirmation_title))
                            .setMessage(getContext().getString(R.string.account_address_check_confirmation_message))
                            .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // If neither fine nor coarse location is granted, both are
                                    // requested and the answer arrives in
                                    // onRequestPermissionsResult with
                                    // REQUEST_ADDRESS_LOCATION_NEW. Otherwise the lookup starts at
                                    // once.
                                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ConstantRequests.REQUEST_ADDRESS_LOCATION_NEW);
                                    } else {
                                        getLocationAddress(MODE_LOCATION_NEW);
                                    }
                                }
                            })
                            .setNegativeButton(getContext().getString(R.string.cancel), null)
                            .create();
                    dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialog));
                    dialog.show();
                }
            }
            // Pushes the Item's place names and images into the freshly inflated view. On later
            // views onResume does the same refresh.
            loadList();
            setUseQuantityLayout();
        } else {
            setUseQuantityLayout();
        }
        return view;
    }

    /**
     * Turning on the options menu makes the host call onCreateOptionsMenu, which adds the check
     * action that triggers saveList.
     */
    public MyListProductCreateFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource is chosen by the icon colour preference. Both resources must contain
        // R.id.check, because onOptionsItemSelected and the variant dialog both look for that id.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        } else {
            inflater.inflate(R.menu.check, menu);
        }
        optionsMenu = menu;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // The cropped Uri replaces whatever was in the selected slot. Setting the adapter
                // again makes the ViewPager rebuild its pages so the new image appears.
                item.imagesUri[imageIndex] = result.getUriContent();
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                // Slot 0 is the required image, so filling it hides the error text that
                // validateList shows when the slot is empty.
                if (imageIndex == 0){
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error is only logged. Any other result code, such as a cancel, leaves the
                // slot unchanged.
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] matches ACCESS_FINE_LOCATION, because that permission is first in the
        // array requested from the address prompt. The lookup starts when either the fine or the
        // coarse entry is granted.
        if (requestCode == ConstantRequests.REQUEST_ADDRESS_LOCATION_NEW) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                getLocationAddress(MODE_LOCATION_NEW);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The keyboard is hidden before saving. The MenuItem itself is passed so saveList can
        // disable it while the request is pending and enable it again on failure.
        if (id == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            saveList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Obtains the shared Item and a PrefManager, attaches all click, text and switch listeners,
     * and creates the progress dialog and the image adapter. Everything else in the fragment
     * assumes these fields were set here.
     */
    private void init() {
        // Only a MyListActivity host supplies the Item. The rest of the fragment reads item
        // without null checks, so this host type is a precondition.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        prefManager = new PrefManager(getActivity());

        // The three picker buttons open stacked fragments. City and district refuse to open until
        // the level above them has an id other than -1.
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

        // Not cancelable, so the user cannot close it by tapping outside or pressing back while
        // uploads run. It closes only through checkCloseDialog.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // The adapter receives the same item and this fragment, so the pages it draws come from
        // item.imagesUri.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);

        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // Each field watcher does one thing: it clears the error that validateList placed on the
        // field's layout as soon as the text changes. The same pattern repeats for description,
        // place, price and weight.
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

        // The place fields are filled by loadList rather than by typing, so these watchers clear
        // an old "empty" error as soon as a selection is applied.
        viewHolder.provinceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.provinceLayout.setErrorEnabled(false);
            }
        });

        viewHolder.cityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.cityLayout.setErrorEnabled(false);
            }
        });

        viewHolder.districtText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.districtLayout.setErrorEnabled(false);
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

        viewHolder.weightText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.weightLayout.setErrorEnabled(false);
            }
        });

        // Any change of the purchasable switch recomputes which of the dependent fields are
        // enabled.
        viewHolder.purchasableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPurchasableStatus();
            }
        });
        // Applies the enabled state once, based on the switch's initial value. The
        // setChecked(true) call further down then fires the listener again.
        setPurchasableStatus();
        // A click listener is used here, not a checked-change listener, so only user taps toggle
        // the variant controls. init never calls setUseVariant, so their first visibility comes
        // from the layout.
        viewHolder.useVariantCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUseVariant();
            }
        });

        // Confirms and then runs the normal save through the check menu item. When the user chose
        // variants and the create response supplied a unique_id, finishSave returns the variant
        // extras to the caller. Cancelling only shows a toast.
        viewHolder.useVariantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.my_list_form_product_add_variant_confirmation_title))
                        .setMessage(getString(R.string.my_list_form_product_add_variant_confirmation_message))
                        .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                FunctionsGlobal.HideSoftKeyboard(getActivity());
                                // The check item is looked up in the menu saved by
                                // onCreateOptionsMenu. If it is absent, nothing is saved.
                                MenuItem item = optionsMenu.findItem(R.id.check);
                                if (item != null) {
                                    saveList(item);
                                }
                            }
                        })
                        .setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getContext(), R.string.my_list_form_product_use_variant_button_error, Toast.LENGTH_SHORT).show();
                            }
                        })
                        .create();
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            }
        });

        // Forces the purchasable switch on for every new form. The listener fires and enables the
        // price-related fields.
        viewHolder.purchasableCheck.setChecked(true);
        // Applies the app's custom text colour to the variant button and to each place button and
        // field.
        CustomColor.changeTextColor(getContext(), viewHolder.useVariantButton);
        CustomColor.changeTextColor(getContext(), viewHolder.provinceButton);
        CustomColor.changeTextColor(getContext(), viewHolder.provinceText);
        CustomColor.changeTextColor(getContext(), viewHolder.districtButton);
        CustomColor.changeTextColor(getContext(), viewHolder.districtText);
        CustomColor.changeTextColor(getContext(), viewHolder.cityButton);
        CustomColor.changeTextColor(getContext(), viewHolder.cityText);
    }

    /**
     * Shows the variant button and list when the switch is on and disables the quantity layout,
     * because stock is then set per variant. Turning the switch off hides them again and enables
     * quantity.
     */
    private void setUseVariant() {
        if (viewHolder.useVariantCheck.isChecked()) {
            viewHolder.useVariantButton.setVisibility(View.VISIBLE);
            viewHolder.useVariantList.setVisibility(View.VISIBLE);
            viewHolder.quantityLayout.setEnabled(false);
        } else {
            viewHolder.useVariantButton.setVisibility(View.GONE);
            viewHolder.useVariantList.setVisibility(View.GONE);
            viewHolder.quantityLayout.setEnabled(true);
        }
    }

    /**
     * The quantity layout is enabled only when the product is purchasable and variants are off.
     * For example, purchasable on with variants off enables it, purchasable on with variants on
     * disables it, and purchasable off disables it either way. Weight, the place buttons and the
     * variant controls simply follow the purchasable switch.
     */
    private void setPurchasableStatus() {
        boolean status = viewHolder.purchasableCheck.isChecked();
        if (viewHolder.useVariantCheck.isChecked()) {
            viewHolder.quantityLayout.setEnabled(false);
        } else {
            viewHolder.quantityLayout.setEnabled(status);
        }
        viewHolder.weightText.setEnabled(status);
        viewHolder.provinceButton.setEnabled(status);
        viewHolder.cityButton.setEnabled(status);
        viewHolder.districtButton.setEnabled(status);

        // Errors are cleared on every toggle, so fields that become disabled do not keep stale
        // validation messages.
        viewHolder.weightLayout.setErrorEnabled(false);
        viewHolder.provinceLayout.setErrorEnabled(false);
        viewHolder.cityLayout.setErrorEnabled(false);
        viewHolder.districtLayout.setErrorEnabled(false);

        viewHolder.useVariantCheck.setEnabled(status);
        viewHolder.useVariantList.setEnabled(status);
        viewHolder.useVariantButton.setEnabled(status);
    }

    /**
     * Refreshes the place fields, images and category row each time the fragment resumes, on top
     * of the refresh in the first onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadList();
    }

    /**
     * An id of -1 shows an empty field. Otherwise the stored name is shown; for example, province
     * 5 shows province_name. The pager adapter is set again to redraw the images. The category row
     * shows only when use_label_flag is 1 and premium_flag is true.
     */
    public void loadList() {
        if (item.province != -1) {
            viewHolder.provinceText.setText(item.province_name);
        } else {
            viewHolder.provinceText.setText(null);
        }
        if (item.city != -1) {
            viewHolder.cityText.setText(item.city_name);
        } else {
            viewHolder.cityText.setText(null);
        }
        if (item.district != -1) {
            viewHolder.districtText.setText(item.district_name);
        } else {
            viewHolder.districtText.setText(null);
        }
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        if (item.use_label_flag == 1 && item.premium_flag) {
            viewHolder.categoryLayout.setVisibility(View.VISIBLE);
            viewHolder.lineCategory.setVisibility(View.VISIBLE);
        } else {
            viewHolder.categoryLayout.setVisibility(View.GONE);
            viewHolder.lineCategory.setVisibility(View.GONE);
        }
    }


    /**
     * viewHolder is null if no view was ever created, and then no scroll position is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (viewHolder != null) {
            savedInstanceState.putIntArray(SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (position != null) {
                // Posting waits until the restored view has been laid out, because scrollTo on a
                // ScrollView without measured content cannot reach the saved offset.
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
            }
        }
    }

    /**
     * Asks for the last known location and passes it to checkAddress. If none is cached, it
     * requests high-accuracy updates every 3000 ms and handles only the first fix. The lint
     * suppression covers getLastLocation. Callers reach this method only after a permission check,
     * and the update request below checks again.
     */
    @SuppressLint("MissingPermission")
    private void getLocationAddress(final int mode){
        // Checks whether location services are on before the request. getLastLocation can still
        // return null, and that case is handled below.
        FunctionsGlobal.checkLocationEnabled(getContext());
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null){
                            checkAddress(mode, location);
                        } else {
                            // A toast is shown only when location services are off. Updates are
                            // requested anyway, so a fix can still arrive once the user turns
                            // location on.
                            if (!(FunctionsGlobal.isLocationEnabled(getActivity()))) {
                                Toast.makeText(getContext(), getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                            }
                            // No cached location: request fresh updates and stop after the first fix
                            locationRequest = LocationRequest.create();
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            locationRequest.setInterval(3000);

                            locationCallback = new LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult locationResult) {
                                    if (locationResult == null) {
                                        return;
                                    }
                                    // After the first non-null location, updates are removed. If
                                    // one batch holds several locations, checkAddress runs once
                                    // for each location in that batch.
                                    for (Location location : locationResult.getLocations()) {
                                        if (location != null) {
                                            checkAddress(mode, location);
                                            if (mFusedLocationClient != null) {
                                                mFusedLocationClient.removeLocationUpdates(locationCallback);
                                            }
                                        }
                                    }
                                }

                            };
                            // requestLocationUpdates needs fine or coarse permission. Without
                            // either, the method returns and no lookup happens.
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        }
                    }
                });
    }

    /**
     * Sends the address check only when the device is online, otherwise it shows a connection
     * toast. A new PrefManager is made so getParams reads the current token and language.
     */
    private void checkAddress(final int mode, final Location location) {
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            checkAddressOnline(mode, location);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the coordinates, plus a geocoded address when one can be found, to the address-check
     * URL. In the response, a null result is only logged. A data object fills the Item's
     * province, city and district and refreshes the form. A server error is shown as a toast.
     */
    private void checkAddressOnline(final int mode, final Location location) {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_CHECK_ADDRESS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_ADDRESS, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject obj = new JSONObject(response);
                    // check for error
                    if (!obj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        // A null result object is only logged and does not touch the Item.
                        if (!obj.isNull(TAG_RESULT)){
                            JSONObject resultObj = obj.getJSONObject(TAG_RESULT);
                            String provinceName = null;
                            String cityName = null;
                            String districtName = null;
                            // The ids stay -1 when the response has no data object. When data is
                            // present, a missing id becomes 0 instead. For example, data with
                            // province_id 5, city_id 12 and a null district_id gives 5, 12 and 0.
                            int provinceID = -1;
                            int cityID = -1;
                            int districtID = -1;
                            if (!resultObj.isNull(TAG_DATA)){
                                JSONObject object = resultObj.getJSONObject(TAG_DATA);
                                if (!object.isNull(TAG_PROVINCE_NAME))
                                    provinceName = object.getString(TAG_PROVINCE_NAME);
                                if (!object.isNull(TAG_CITY_NAME))
                                    cityName = object.getString(TAG_CITY_NAME);
                                if (!object.isNull(TAG_DISTRICT_NAME))
                                    districtName = object.getString(TAG_DISTRICT_NAME);
                                provinceID = !object.isNull(TAG_PROVINCE_ID) ? object.getInt(TAG_PROVINCE_ID) : 0;
                                cityID = !object.isNull(TAG_CITY_ID) ? object.getInt(TAG_CITY_ID) : 0;
                                districtID = !object.isNull(TAG_DISTRICT_ID) ? object.getInt(TAG_DISTRICT_ID) : 0;
                            }

                            // Province and city are always overwritten, so a name absent from the
                            // response becomes null and validateList will flag it. District is
                            // overwritten only when both its name and its id came back. With
                            // district_id 0, as in the example above, the user's earlier district
                            // id is kept.
                            if (item != null && mode == MODE_LOCATION_NEW){
                                item.province_name = provinceName;
                                item.province = provinceID;
                                item.city_name = cityName;
                                item.city = cityID;
                                if (districtName != null)
                                    item.district_name = districtName;
                                if (districtID != 0)
                                    item.district = districtID;
                                loadList();
                            }
                        } else {
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_ADDRESS, ConstantsTag.TAG_LOG_ERROR, TAG_RESULT));
                        }
                    } else {
                        // Server errors are shown only for MODE_LOCATION_NEW, which is currently
                        // the only mode.
                        if (mode == MODE_LOCATION_NEW){
                            // Error in request
                            String errorMsg = obj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_ADDRESS, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(),
                                    errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response is only printed. The form stays as it was and no toast
                    // is shown.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                // Network failures of the address check are logged only. The form keeps whatever
                // place values it had.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_ADDRESS, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_LAT, String.valueOf(location.getLatitude()));
                params.put(TAG_LNG, String.valueOf(location.getLongitude()));
                String address = FunctionsGlobal.getAddress(getActivity(), location.getLatitude(), location.getLongitude());
                if (address != null)
                    params.put(TAG_ADDRESS, address);
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_CHECK_ADDRESS);
    }

    /**
     * Adds the province picker on top of R.id.container and records it in the back stack, so back
     * returns to this form with its state intact. The four animations are enter, exit, pop-enter
     * and pop-exit, in that order.
     */
    private void openProvince() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                .beginTransaction();
        MyListProvinceFragment newFragment = new MyListProvinceFragment();
        transaction.setCustomAnimations(
                R.anim.my_list_animation_enter,
                R.anim.my_list_animation_leave,
                R.anim.my_list_animation_leave_back,
                R.anim.my_list_animation_enter_back
        );
        transaction.add(R.id.container, newFragment);
        transaction.addToBackStack(newFragment.getClass().getName());
        transaction.commit();
    }

    private void openCity() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        // A city can be picked only after a province id is set. Otherwise a toast explains what is
        // missing.
        if (item.province != -1){
            FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            MyListCityFragment newFragment = new MyListCityFragment();
            transaction.setCustomAnimations(
                    R.anim.my_list_animation_enter,
                    R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back,
                    R.anim.my_list_animation_enter_back
            );
            transaction.add(R.id.container, newFragment);
            transaction.addToBackStack(newFragment.getClass().getName());
            transaction.commit();
        } else
            Toast.makeText(getContext(), R.string.my_list_form_not_select_province, Toast.LENGTH_SHORT).show();
    }

    private void openDistrict() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        // Same rule one level down: a district needs a city id other than -1.
        if (item.city != -1){
            FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            MyListDistrictFragment newFragment = new MyListDistrictFragment();
            transaction.setCustomAnimations(
                    R.anim.my_list_animation_enter,
                    R.anim.my_list_animation_leave,
                    R.anim.my_list_animation_leave_back,
                    R.anim.my_list_animation_enter_back
            );
            transaction.add(R.id.container, newFragment);
            transaction.addToBackStack(newFragment.getClass().getName());
            transaction.commit();
        } else
            Toast.makeText(getContext(), R.string.my_list_form_not_select_city, Toast.LENGTH_SHORT).show();
    }

    /**
     * The quantity field is shown only when the Item's app_use_quantity is 1. Its enabled state is
     * handled separately by setPurchasableStatus and setUseVariant.
     */
    private void setUseQuantityLayout() {
        if (item.app_use_quantity == 1) {
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.quantityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The menu item is disabled first so repeated taps cannot send duplicate creates. Every
     * failure branch here enables it again. On success it stays disabled while the request and the
     * uploads run.
     */
    private void saveList(MenuItem itemMenu) {
        itemMenu.setEnabled(false);
        if (validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // Besides the login check, each getText must be non-null before its value is read
                // with toString below.
                if (prefManager.isLoggedIn() && viewHolder.nameText.getText() != null && viewHolder.descriptionText.getText() != null &&
                        viewHolder.priceText.getText() != null && viewHolder.weightText.getText() != null
                        && viewHolder.quantityText.getText() != null){
                    String name = viewHolder.nameText.getText().toString();
                    String description = viewHolder.descriptionText.getText().toString();
                    boolean purchasable = viewHolder.purchasableCheck.isChecked();
                    String price = viewHolder.priceText.getText().toString();
                    String weight = viewHolder.weightText.getText().toString();
                    String quantity = viewHolder.quantityText.getText().toString();


                    // An empty field becomes 0, otherwise the digits are parsed; for example,
                    // "15000" gives priceNum 15000. Price is parsed as a long, while weight and
                    // quantity are ints.
                    long priceNum = 0;
                    if (price.length() > 0)
                        priceNum = Long.parseLong(price);
                    int weightNum = 0;
                    if (weight.length() > 0)
                        weightNum = Integer.parseInt(weight);
                    int quantityNum = 0;
                    if (quantity.length() > 0)
                        quantityNum = Integer.parseInt(quantity);

                    item.title = name;
                    item.content = description;
                    item.purchasable = purchasable;
                    item.price = priceNum;
                    item.weight = weightNum;
                    item.quantity = quantityNum;
                    // The variant flag is copied here so finishSave can decide whether to return
                    // the variant extras.
                    item.use_variant = viewHolder.useVariantCheck.isChecked();

                    // The Item is stored after the form values are copied, so a later form
                    // instance's origin load starts from these place choices.
                    prefManager.setOrigin(item);

                    // The request body is read from item in getParams, so every field must be
                    // copied into item before this call.
                    saveListOnline(itemMenu);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    itemMenu.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                itemMenu.setEnabled(true);
            }
        } else {
            itemMenu.setEnabled(true);
        }
    }

    /**
     * Creates the product with the Item's fields. A successful response with data starts one image
     * upload per filled slot. A response without data finishes at once. Errors enable the menu
     * item again and show the server message.
     */
    private void saveListOnline(final MenuItem menuItem) {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_MY_LIST, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject obj = new JSONObject(response);
                    // check for error
                    if (!obj.isNull(ConstantsTag.TAG_SUCCESS) && obj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!obj.isNull(TAG_DATA)){
                            JSONObject jsonObject = obj.getJSONObject(TAG_DATA);
                            // unique_id is kept on the Item for finishSave. The view uid and title
                            // returned by the server go with each image upload.
                            item.unique_id = jsonObject.getString(TAG_UNIQUE_ID);
                            String viewUID = jsonObject.getString(TAG_VIEW_UID);
                            String title = jsonObject.getString(TAG_TITLE);
                            // A fresh set of five flags marks which slots still have an upload
                            // running. For example, images in slots 0 and 2 give true, false,
                            // true, false, false. Each successful upload clears its own flag.
                            item.uploadFlag = new boolean[Item.N_IMAGES];
                            for (int i = 0; i < Item.N_IMAGES; i++) item.uploadFlag[i] = item.imagesUri[i] != null;
                            for (int i = 0; i < Item.N_IMAGES; i++) {
                                if (item.imagesUri[i] != null) {
                                    item.uploadFlag[i] = true;
                                    // saveListImageOnline shows the progress dialog before
                                    // starting its thread, so by the time the loop ends the dialog
                                    // is showing and checkCloseDialog waits for the flags.
                                    saveListImageOnline(menuItem, viewUID, title, i);
                                } else {
                                    item.uploadFlag[i] = false;
                                }
                            }
                            checkCloseDialog();
                        } else {
                            // No data object means nothing to upload against, so the activity
                            // finishes right away.
                            finishSave();
                        }
                    } else {
                        // Error in request
                        String errorMsg = obj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(),
                                errorMsg, Toast.LENGTH_SHORT).show();
                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                // The menu item is enabled again first, so a failed request never leaves the form
                // blocked.
                menuItem.setEnabled(true);
                final NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // Log the error response so we can see it in case the response data is important.
                    String errorMsg = new String(response.data);
                    Log.i(TAG, errorMsg);
                    try {
                        JSONObject data = new JSONObject(errorMsg);
                        if (!data.isNull(ConstantsTag.TAG_MESSAGE)){
                            // Error object
                            String message = data.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PRODUCT, ConstantsTag.TAG_LOG_ERROR, message));
                            // Error message
                            Toast.makeText(getContext(),
                                    message, Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {

            /**
             * Passing some request headers
             */

            @Override
            public Map<String, String> getHeaders() {
                // Every create request carries the stored bearer token and the preferred language,
                // and asks for a JSON response.
                final Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }


            @Override
            protected Map<String, String> getParams() {
                // Built from the Item after saveList copied the form into it. The place ids are
                // sent even when they are -1. Optional text fields are added whenever their
                // getText is non-null. The label is added whenever use_label_flag is 1, even if
                // the category row is hidden because premium_flag is false.
                final Map<String, String> params = new HashMap<>();
                params.put(TAG_TYPE, String.valueOf(Item.TYPE_PRODUCT));
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                params.put(TAG_PURCHASABLE, (item.purchasable)?"1":"0");
                params.put(TAG_PRICE, String.valueOf(item.price));
                params.put(TAG_WEIGHT, String.valueOf(item.weight));
                params.put(TAG_PROVINCE, String.valueOf(item.province));
                params.put(TAG_CITY, String.valueOf(item.city));
                params.put(TAG_DISTRICT, String.valueOf(item.district));
                params.put(TAG_QUANTITY, String.valueOf(item.quantity));
                // use_variant is sent as "1" when true and "0" when false, the same encoding as
                // purchasable above.
                params.put(TAG_USE_VARIANT, (!item.use_variant)?"0":"1");
                if (item.parent_view_uid != null)
                    params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                if (item.use_label_flag == 1 && viewHolder.categoryText.getText() != null)
                    params.put(TAG_LABEL, viewHolder.categoryText.getText().toString());
                if (viewHolder.textBuyText.getText() != null)
                    params.put(TAG_TEXT_BUY, viewHolder.textBuyText.getText().toString());
                if (viewHolder.textQuantityText.getText() != null)
                    params.put(TAG_TEXT_QUANTITY, viewHolder.textQuantityText.getText().toString());
                if (viewHolder.priceBeforeDiscountText.getText() != null)
                    params.put(TAG_PRICE_BEFORE_DISCOUNT, viewHolder.priceBeforeDiscountText.getText().toString());
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PRODUCT);
    }

    /**
     * Looks up the slot's Uri and starts its upload. A failure while starting is caught and shown
     * as a cannot-access toast. Nothing happens when the fragment is detached or the slot is
     * empty.
     */
    private void saveListImageOnline(final MenuItem item, final String viewUid, final String title, int position) {
        final Uri fileURI = this.item.imagesUri[position];
        if (getActivity() != null && fileURI != null){
            try {
                uploadImageDialog(item, fileURI, title, viewUid, position);
            } catch (Exception exception) {
                exception.printStackTrace();
                // Error message
                Toast.makeText(getContext(),
                        getString(R.string.message_conversation_attach_error_cannot_access), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * The dialog is shown on the calling thread before the worker starts, so checkCloseDialog in
     * the create response sees it showing. Each image gets its own thread.
     */
    private void uploadImageDialog(MenuItem item, final Uri selectedFileUri, final String title, final String viewUid, final int position) {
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
                    getString(R.string.message_conversation_attach_error_cannot_upload), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on a worker thread. It checks the type, builds a multipart POST by hand with the file,
     * title, view uid and slot position, reads the JSON reply, and on success clears this slot's
     * upload flag. It returns -1 on every path.
     */
    public int uploadImageToServer(Uri fileUri, final String title, final String viewUid, final int position) {
        List<String> supportedExtensions = new ArrayList<>();
        supportedExtensions.add("png");
        supportedExtensions.add("jpg");
        supportedExtensions.add("jpeg");

        final String selectedFilePath = fileUri.toString();
        // The helper's result is compared against extension names, so only png, jpg and jpeg pass.
        final String fileNameExtension = FunctionsGlobal.getMimeType(getContext(), fileUri);

        if (!supportedExtensions.contains(fileNameExtension)){
            // The toast must run on the UI thread because this method runs on a worker thread.
            if (getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Error message
                        Toast.makeText(getActivity(),
                                getString(R.string.message_conversation_attach_error_not_supported), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            this.item.uploadFlag[position] = false;
            checkCloseDialog();
            return -1;
        }else {
            File selectedFile = new File(selectedFilePath);
            // The file name is the last segment of the Uri string, and the extension is added when
            // it has no dot. For example, a Uri ending in /1234 with extension jpg gives fileText
            // 1234.jpg.
            String[] parts = selectedFilePath.split("/");
            String fileText = parts[parts.length - 1];

            if (!fileText.contains("."))
                fileText += "." + fileNameExtension;

            HttpURLConnection connection = null;
            DataOutputStream dataOutputStream = null;
            InputStream imageStream = null;

            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";

            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;
            // 2 * 1024 * 1024 = 2,097,152 bytes. Larger images are refused with a toast that
            // reports the limit as 2.
            int maxBufferSize = 2 * 1024 * 1024;
            try {
                imageStream = getContext().getContentResolver().openInputStream(fileUri);
                URL url = new URL(ConstantsUrl.URL_MY_LIST_UPLOAD);

                // The boundary set in Content-Type must match the one written into the body below,
                // or the server cannot split the parts.
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                connection.setRequestProperty("image", fileText);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                connection.setRequestProperty("Accept-Language", prefManager.getLanguage());

                dataOutputStream = new DataOutputStream(connection.getOutputStream());
                // Writes the opening boundary, then the image part header with its filename, then
                // the blank line that separates headers from the file bytes.
                dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                dataOutputStream
                        .writeBytes("Content-Disposition: form-data; name=\"image\";filename=\""
                                + fileText + "\"" + lineEnd);

                dataOutputStream.writeBytes(lineEnd);

                // create a buffer of maximum size
                bytesAvailable = imageStream.available();

                // available() is taken as the image size. At or under the limit the whole stream
                // is copied. Over it, nothing more is written and a size toast is shown.
                if (bytesAvailable <= maxBufferSize) {
                    bufferSize = maxBufferSize;
                    buffer = new byte[bufferSize];

                    // read file and write it into form...
                    bytesRead = imageStream.read(buffer, 0, bufferSize);
                    // Each pass writes the bytes the read returned. The loop ends when a read
                    // returns -1 at the end of the stream.
                    while (bytesRead != -1) {
                        dataOutputStream.write(buffer, 0, bytesRead);
                        bytesRead = imageStream.read(buffer, 0, bufferSize);
                    }
                    // A CRLF closes the file part. Then come the title, view uid and position text
                    // parts, and the final boundary with trailing dashes that ends the body.
                    dataOutputStream.writeBytes(lineEnd);
                    String boundaryLine = twoHyphens + boundary + lineEnd;
                    RequestsGlobal.putParams(dataOutputStream, lineEnd, boundaryLine, TAG_TITLE, title);
                    RequestsGlobal.putParams(dataOutputStream, lineEnd, boundaryLine, TAG_VIEW_UID, viewUid);
                    RequestsGlobal.putParams(dataOutputStream, lineEnd, boundaryLine, TAG_POSITION, String.valueOf(position));
                    dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // Reading the input stream sends the request and waits for the reply, which is
                    // gathered one char at a time.
                    InputStream responseStream = connection.getInputStream();
                    StringBuffer bufferResponse = new StringBuffer();

                    int read_char;
                    while ((read_char = responseStream.read()) != -1) {
                        bufferResponse.append((char) read_char);
                    }

                    String responseText = bufferResponse.toString();
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, responseText));

                    imageStream.close();

                    dataOutputStream.flush();
                    dataOutputStream.close();

                    if (getActivity() != null){
                        try {
                            Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, responseText));
                            JSONObject obj = new JSONObject(responseText);
                            // check for error
                            if (!obj.isNull(ConstantsTag.TAG_SUCCESS) && obj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                // Only a reply whose success field is true clears this slot's
                                // flag. When every slot is cleared, checkCloseDialog dismisses the
                                // dialog and finishes.
                                this.item.uploadFlag[position] = false;
                                checkCloseDialog();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), String.format(Locale.getDefault(), getString(R.string.message_conversation_attach_error_max_size), 2), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (MalformedURLException e) {
                // Failures are logged and passed to checkCloseDialog, which dismisses only when no
                // upload flag remains set.
                checkCloseDialog();
                e.printStackTrace();
                Log.e(TAG, "error: " + e.getMessage(), e);
            } catch (final Exception e) {
                checkCloseDialog();
                e.printStackTrace();
                Log.e(TAG, "Exception : " + e.getMessage(), e);
            } finally {
                FunctionsGlobal.closeQuietly(imageStream);
                FunctionsGlobal.closeQuietly(dataOutputStream);
                if (connection != null) {
                    connection.disconnect();
                }
                this.item.uploadFlag[position] = false;
            }
            // Every path that gets this far calls checkCloseDialog once more, after any call
            // inside the try.
            checkCloseDialog();
            return -1;
        }
    }

    /**
     * Runs every check instead of stopping at the first failure, so all invalid fields show their
     * errors together. The price, weight and place checks apply only when the product is
     * purchasable. Image slot 0 is always required.
     */
    private Boolean validateList(){
        String form_error_empty = getString(R.string.form_error_empty);
        String form_error_min_length = getString(R.string.form_error_min_length);

        boolean isFormValid = true;

        String form_name = getString(R.string.my_list_form_product_name);
        Integer min_name_length = getResources().getInteger(R.integer.my_list_form_name_min_length);

        // Empty and too-short names get different messages. For example, if the minimum resource
        // is 3, a two-character name gets the min-length message, which includes the minimum.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(form_error_empty, form_name));
            isFormValid = false;
        } else if (viewHolder.nameText.length() < min_name_length){
            viewHolder.nameLayout.setError(String.format(form_error_min_length, form_name, min_name_length));
            isFormValid = false;
        }

        String form_description = getString(R.string.my_list_form_product_description);
        Integer min_description_length = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(form_error_empty, form_description));
            isFormValid = false;
        } else if (viewHolder.descriptionText.length() < min_description_length){
            viewHolder.descriptionLayout.setError(String.format(form_error_min_length, form_description, min_description_length));
            isFormValid = false;
        }

        if (viewHolder.purchasableCheck.isChecked()){
            String form_price = getString(R.string.my_list_form_product_price);

            // Only emptiness is checked for price. Its numeric value is parsed later in saveList.
            if (viewHolder.priceText.length() == 0) {
                viewHolder.priceLayout.setError(String.format(form_error_empty, form_price));
                isFormValid = false;
            }

            String form_weight = getString(R.string.my_list_form_product_weight);
            if (viewHolder.weightText.length() == 0) {
                viewHolder.weightLayout.setError(String.format(form_error_empty, form_weight));
                Toast.makeText(getContext(), String.format(form_error_empty, form_weight), Toast.LENGTH_SHORT).show();
                isFormValid = false;
            }

            //cities
            String form_province = getString(R.string.my_list_form_product_province);
            // A place counts as chosen only when its id is not -1 and its name is non-null. After
            // an address check that returned no city name, the city fails here even if its id was
            // set.
            if (item.province == -1 || item.province_name == null) {
                viewHolder.provinceLayout.setError(String.format(form_error_empty, form_province));
                isFormValid = false;
            }

            String form_city = getString(R.string.my_list_form_product_city);
            if (item.city == -1 || item.city_name == null) {
                viewHolder.cityLayout.setError(String.format(form_error_empty, form_city));
                isFormValid = false;
            }

            String form_district = getString(R.string.my_list_form_product_district);
            if (item.district == -1 || item.district_name == null) {
                viewHolder.districtLayout.setError(String.format(form_error_empty, form_district));
                Toast.makeText(getContext(), String.format(form_error_empty, form_district), Toast.LENGTH_SHORT).show();
                isFormValid = false;
            }
        }

        // Image
        if (item.imagesUri[0] == null) {
            String form_image = getString(R.string.my_list_form_image);
            viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            viewHolder.imageErrorText.setText(String.format(form_error_empty, form_image));
            isFormValid = false;
        }

        return isFormValid;
    }

    @Override
    public void onStop() {
        // Cancels only the latest Volley request. Image uploads use their own HttpURLConnection
        // threads and keep running.
        if (strReq != null){
            if (!strReq.hasHadResponseDelivered() && optionsMenu != null && optionsMenu.findItem(R.id.check) != null) {
                optionsMenu.findItem(R.id.check).setEnabled(true);
            }
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * When the dialog is showing, it is dismissed and the save finished only once every upload
     * flag is false and the fragment is attached. When it is not showing, it dismisses and
     * finishes at once.
     */
    private void checkCloseDialog() {
        if (getActivity() == null) return;
        if (pDialog.isShowing()) {
            boolean canClose = true;
            for (int i = 0; i < Item.N_IMAGES; i++) {
                if (item.uploadFlag[i]) {
                    canClose = false;
                    break;
                }
            }
            if (canClose) {
                if (getActivity() != null) {
                    pDialog.dismiss();
                    finishSave();
                }
            }
        } else {
            pDialog.dismiss();
            finishSave();
        }
    }

    /**
     * For a variant product with a known unique_id, the result intent carries the variant flag,
     * the list id and the component view uid and name, so the caller can continue to variant
     * setup. Otherwise the result is a plain RESULT_OK. The activity finishes either way.
     */
    private void finishSave(){
        if (item != null && item.use_variant && item.unique_id != null){
            Intent intent = new Intent();

            intent.putExtra(ConstantsExtras.EXTRA_USE_VARIANT_FLAG, 1);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.unique_id);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, item.component_view_uid);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_NAME, item.component_name);

            getActivity().setResult(Activity.RESULT_OK, intent);
        } else
            getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Calls from several uploads do not stack or restart the dialog, because it is shown only when
     * it is not already showing.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFusedLocationClient != null && locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        // Clears the first-view guard, so a new view of this instance would run the origin load
        // and address prompt again.
        isFirst = true;
    }

    /**
     * Records the slot that the next crop result fills. It must be called before the crop activity
     * returns.
     */
    @Override
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Holds the form's views, looked up once per inflated layout. All fields are final, so the
     * holder always belongs to a single view, and onCreateView makes a new one for each view.
     */
    public static class ViewHolder{
        public final ScrollView scrollView;
        // image
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        // detail form
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText descriptionText;
        public final TextInputLayout descriptionLayout;
        // purchasable
        public final CustomFontSwitch purchasableCheck;
        // quantity
        public final AppCompatEditText quantityText;
        public final TextInputLayout quantityLayout;
        // price
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;
        // weight
        public final AppCompatEditText weightText;
        public final TextInputLayout weightLayout;
        // province
        public final Button provinceButton;
        public final AppCompatEditText provinceText;
        public final TextInputLayout provinceLayout;
        // city
        public final Button cityButton;
        public final AppCompatEditText cityText;
        public final TextInputLayout cityLayout;
        // district
        public final Button districtButton;
        public final AppCompatEditText districtText;
        public final TextInputLayout districtLayout;
        // variant
        public final CustomFontSwitch useVariantCheck;
        public final Button useVariantButton;
        public final RecyclerView useVariantList;

        //label
        public final LinearLayout categoryLayout;
        public final EditText categoryText;
        // button
        public final AppCompatEditText textBuyText;
        public final AppCompatEditText priceBeforeDiscountText;
        public final AppCompatEditText textQuantityText;

        public final View lineCategory;

        /**
         * Resolves every view from fragment_my_list_product_admin by id. Each cast must match the
         * widget type declared in that layout.
         */
        public ViewHolder(View view){
            // scroll view
            scrollView = view.findViewById(R.id.scroll_view);
            // image
            imagePager = view.findViewById(R.id.image_pager);
            imageErrorText = view.findViewById(R.id.image_error);
            // detail form
            nameText = view.findViewById(R.id.list_name);
            nameLayout = view.findViewById(R.id.list_name_layout);
            descriptionText = view.findViewById(R.id.list_description);
            descriptionLayout = view.findViewById(R.id.list_description_layout);
            // purchasable
            purchasableCheck = view.findViewById(R.id.list_purchasable);
            // quantity
            quantityText = view.findViewById(R.id.list_quantity);
            quantityLayout = view.findViewById(R.id.list_quantity_layout);
            // price
            priceText = view.findViewById(R.id.list_price);
            priceLayout = view.findViewById(R.id.list_price_layout);
            // weight
            weightText = view.findViewById(R.id.list_weight);
            weightLayout = view.findViewById(R.id.list_weight_layout);
            // province
            provinceButton = view.findViewById(R.id.list_province_button);
            provinceText = view.findViewById(R.id.list_province);
            provinceLayout = view.findViewById(R.id.list_province_layout);
            // city
            cityButton = view.findViewById(R.id.list_city_button);
            cityText = view.findViewById(R.id.list_city);
            cityLayout = view.findViewById(R.id.list_city_layout);
            // district
            districtButton = view.findViewById(R.id.list_district_button);
            districtText = view.findViewById(R.id.list_district);
            districtLayout = view.findViewById(R.id.list_district_layout);
            // variant
            useVariantCheck = view.findViewById(R.id.list_use_variant);
            useVariantButton = view.findViewById(R.id.list_use_variant_button);
            useVariantList = view.findViewById(R.id.list_use_variant_list);
            //label
            categoryLayout = view.findViewById(R.id.category_layout);
            categoryText = view.findViewById(R.id.list_category);
            //button
            textBuyText = view.findViewById(R.id.list_text_buy);
            priceBeforeDiscountText = view.findViewById(R.id.list_price_before_discount);
            textQuantityText = view.findViewById(R.id.list_text_quantity);

            lineCategory = view.findViewById(R.id.line_category);
        }
    }


}
