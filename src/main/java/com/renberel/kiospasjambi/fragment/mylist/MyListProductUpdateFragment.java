/*
 * Edits an existing product entry through a form built from the host activity's Item. The form is
 * filled from that Item, and the user can pick images, a location, labels and variants. On the
 * check action the form is validated, the entered values are written back into the Item, and they
 * are posted to the update endpoint. When the server returns the saved list, each image slot
 * holding a new crop URI is uploaded in its own request, and the progress dialog and the per-slot
 * uploadFlag array decide when the activity finishes with RESULT_OK. The delete action posts a
 * removal request after confirmation, and returning from a variant screen reloads the variant list
 * from the server.
 */
package com.renberel.kiospasjambi.fragment.mylist;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.NestedScrollView;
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
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListActivity;
import com.renberel.kiospasjambi.act.mylistproductvariant.MyListProductVariantCreateActivity;
import com.renberel.kiospasjambi.adapter.app.CategoryLabelAdapter;
import com.renberel.kiospasjambi.adapter.mylist.MyListImageAdapter;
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
import com.renberel.kiospasjambi.model.ListProductVariant;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for updating one product; the host must be MyListActivity for item to be set. imageIndex
 * is set through the overridden setImageIndex and read when a crop result arrives, so it has to be
 * set before the crop screen opens.
 */
public class MyListProductUpdateFragment extends MyListFragment {
    private static final String TAG = MyListProductUpdateFragment.class.getSimpleName();

    /**
     * Bundle key for an int array holding the scroll view's x and y offsets, written in
     * onSaveInstanceState and read in onViewStateRestored.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";
    /**
     * Each request tag below is used twice: as the prefix in log lines and as the tag under which
     * the request is added to the shared Volley queue.
     */
    private static final String TAG_VIEW_MY_LIST = "view_my_list";
    private static final String TAG_UPDATE_MY_LIST_PRODUCT = "update_my_list_product";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private static final String TAG_DELETE_LIST = "delete_list";

    /**
     * Keys shared by the JSON responses and the POST parameter maps built in the getParams
     * overrides.
     */
    private static final String TAG_LIST = "list";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_WEIGHT = "weight";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_LABEL = "label";
    private static final String TAG_TEXT_QUANTITY = "text_quantity";
    private static final String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";
    private static final String TAG_CHANGE_COMPONENT_VIEW_UID = "change_component_view_uid";
    private static final String TAG_CHANGE_PARENT_VIEW_UID = "change_parent_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_USE_VARIANT = "use_variant";
    private static final String TAG_LIST_PRODUCT_VARIANT = "list_product_variant";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_POSITION = "position";

    /**
     * Product being edited, taken from the host MyListActivity in init. loadListData and loadList
     * read from it, and updateList writes the entered values back into it before sending, because
     * updateListOnline builds its parameters from this object and not from the widgets.
     */
    private Item item;
    private PrefManager prefManager;
    /**
     * Label choices built in loadListData from the comma-separated default labels, each flagged
     * selected when it appears in the item's own labels; assigned only when use_label_flag is 1,
     * and read again when the update parameters are built.
     */
    private ArrayList<Category> categories;
    /**
     * Holds only the most recently created request; every network method overwrites it, so onStop
     * can cancel just the last one queued.
     */
    private StringRequest strReq;
    private ViewHolder viewHolder;
    /**
     * Non-cancellable progress dialog shown while images upload; whether it is showing tells
     * checkCloseDialog if any upload was started.
     */
    private ProgressDialog pDialog;
    /**
     * True until the first onCreateView after onCreate, so the form is filled from the Item only
     * once per fragment instance; onDestroy sets it back so a new lifecycle reloads the data.
     */
    private boolean isFirst = true;
    private MyListImageAdapter myListImageAdapter;
    /**
     * Slot in item.imagesUri that the next successful crop result is written to; the upload loop
     * walks slots 0 to 4.
     */
    private int imageIndex;

    public static MyListProductUpdateFragment newInstance() {
        return new MyListProductUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clearing the flag here makes the next onCreateView load the Item into the form, even for
        // an instance that was destroyed earlier.
        super.onCreate(savedInstanceState);

        isFirst = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The holder is stored as the root's tag and also kept in viewHolder; it must exist before
        // init, which attaches listeners to its widgets.
        View root = inflater.inflate(R.layout.fragment_my_list_product, container, false);
        root.setTag(viewHolder = new ViewHolder(root));

        // init has to run first: it fetches item and prefManager, which loadListData, loadList and
        // setUseQuantityLayout all dereference.
        init();

        if (isFirst) {
            isFirst = false;
            // loadListData fills the text fields and builds the image adapter; loadList then adds
            // the location names and rebinds that adapter.
            loadListData();
            loadList();
            setUseQuantityLayout();
        }

        // Jump to create use variant page
        if (getActivity().getIntent().getIntExtra(ConstantsExtras.EXTRA_USE_VARIANT_FLAG, 0) == 1 && item != null && item.type == 0) {
            // When the screen was opened with EXTRA_USE_VARIANT_FLAG set to 1 and the item has
            // type 0, the fragment opens variant creation straight away with the same extras the
            // variant button sends; the result returns through onActivityResult, which reloads the
            // variant list.
            Toast.makeText(getContext(), getString(R.string.need_variant_product), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getContext(), MyListProductVariantCreateActivity.class);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);
            intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_USE_QUANTITY, item.app_use_quantity);
            startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE);
        }

        return root;
    }

    public MyListProductUpdateFragment() {
        // Enables the check and delete actions in the toolbar; without it onCreateOptionsMenu
        // would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Picks the black icon menu when the layout color icon preference is on and the default
        // menu otherwise; onOptionsItemSelected acts on the R.id.check and R.id.delete ids from
        // these menus.
        if (prefManager.getLayoutColorIcon())
            inflater.inflate(R.menu.check_delete_black, menu);
        else
            inflater.inflate(R.menu.check_delete, menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A crop result stores the new URI in the slot chosen by imageIndex and sets the adapter
        // again so the pager redraws that page. Only a filled slot 0 hides the image error text.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                item.imagesUri[imageIndex] = result.getUriContent();
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                if (imageIndex == 0)
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                // A crop failure is only logged; the slot keeps its previous URI.
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        } else if (requestCode == ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE || requestCode == ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE) {
            if (resultCode == Activity.RESULT_OK)
                viewList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parameter named item is the MenuItem and shadows the item field; it is passed on so
        // the handlers can disable the action while a request runs and enable it again on failure.
        switch (item.getItemId()) {
            case R.id.check:
                FunctionsGlobal.HideSoftKeyboard(getActivity());
                updateList(item);
                break;
            case R.id.delete:
                FunctionsGlobal.HideSoftKeyboard(getActivity());
                deleteList(item);
                break;
        }

        // The superclass result is returned whichever branch ran.
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // item is assigned only when the host is MyListActivity; the lines below read it without a
        // null check.
        if (getActivity() instanceof MyListActivity)
            item = ((MyListActivity) getActivity()).getItem();

        prefManager = new PrefManager(getActivity());

        // The location block shows when the country preference is empty or equals "ID".
        // validateList uses the same test to require province, city and district, so the two
        // conditions must change together.
        if (prefManager.getCountry().isEmpty() || prefManager.getCountry().equals("ID"))
            viewHolder.locationLayout.setVisibility(View.VISIBLE);
        else
            viewHolder.locationLayout.setVisibility(View.GONE);

        // The price hint is a format string filled with the item's currency.
        viewHolder.priceLayout.setHint(String.format(Locale.getDefault(), getString(R.string.my_list_form_product_price_hint), item.currency));

        viewHolder.provinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProvince();
            }
        });
        viewHolder.cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCity();
            }
        });
        viewHolder.districtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDistrict();
            }
        });

        pDialog = new ProgressDialog(getActivity());
        // Not cancellable, so the user cannot dismiss it while uploads are pending; it is only
        // closed by checkCloseDialog.
        pDialog.setCancelable(false);

        // Each watcher below clears the error on its own layout after any edit, so an error set by
        // validateList disappears as soon as the user types in that field.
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
        // Toggling purchasable enables or disables the dependent fields. setChecked in
        // loadListData also fires this listener when it changes the value. The direct call after
        // it syncs the widgets with the switch's state at this point.
        viewHolder.purchasableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPurchasableStatus();
            }
        });
        setPurchasableStatus();
        // A click listener rather than a checked-change listener, so setChecked in loadListData
        // does not trigger it; that is why loadListData calls setUseVariant itself.
        viewHolder.useVariantCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUseVariant();
            }
        });
        viewHolder.useVariantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens variant creation for this product, passing its view_uid and
                // app_use_quantity; onActivityResult reloads the variants when it returns
                // RESULT_OK.
                Intent intent = new Intent(getContext(), MyListProductVariantCreateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_USE_QUANTITY, item.app_use_quantity);
                startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE);
            }
        });
        // Applies the app's custom colors to the variant button and the three location picker
        // buttons.
        CustomColor.changeBackgroundColor(getContext(), viewHolder.useVariantButton);
        CustomColor.changeTextColor(getContext(), viewHolder.provinceButton);
        CustomColor.changeTextColor(getContext(), viewHolder.cityButton);
        CustomColor.changeTextColor(getContext(), viewHolder.districtButton);

        // Shows any variants already on the Item; a null list leaves the ListView without an
        // adapter until viewListOnline fills it.
        setVariantsAdapter();
    }

    private void setUseVariant() {
        // With variants on, the add button and the variant list appear and the quantity field is
        // disabled; with them off, quantity is enabled again. Purchasable is not checked here, so
        // turning variants off re-enables quantity even when purchasable is off.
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

    private void setPurchasableStatus() {
        // Quantity is enabled only when purchasable is on and variants are off: purchasable on
        // with variants on still gives a disabled quantity, and purchasable off disables it either
        // way.
        boolean isPurchasable = viewHolder.purchasableCheck.isChecked();

        if (viewHolder.useVariantCheck.isChecked())
            viewHolder.quantityLayout.setEnabled(false);
        else
            viewHolder.quantityLayout.setEnabled(isPurchasable);

        viewHolder.weightText.setEnabled(isPurchasable);
        // Only the picker buttons are toggled, not the province, city and district text fields;
        // the location can only be changed through the pickers.
        viewHolder.provinceButton.setEnabled(isPurchasable);
        viewHolder.cityButton.setEnabled(isPurchasable);
        viewHolder.districtButton.setEnabled(isPurchasable);
        // Errors on weight and location are cleared on every toggle, so fields that were just
        // disabled do not keep a red error.
        viewHolder.weightLayout.setErrorEnabled(false);
        viewHolder.provinceLayout.setErrorEnabled(false);
        viewHolder.cityLayout.setErrorEnabled(false);
        viewHolder.districtLayout.setErrorEnabled(false);
        viewHolder.useVariantCheck.setEnabled(isPurchasable);
        viewHolder.useVariantList.setEnabled(isPurchasable);
        viewHolder.useVariantButton.setEnabled(isPurchasable);
    }

    @Override
    public void onResume() {
        // Refreshes the location names and the image pager each time the fragment resumes, so
        // changes made to the Item while another screen was on top are shown.
        super.onResume();
        loadList();
    }

    private void loadListData() {
        viewHolder.nameText.setText(item.title);
        viewHolder.descriptionText.setText(item.content);
        // Numbers are shown with String.valueOf, so a quantity, price, weight or pre-discount
        // price of 0 shows as "0" rather than an empty field.
        viewHolder.quantityText.setText(String.valueOf(item.quantity));
        viewHolder.priceText.setText(String.valueOf(item.price));
        viewHolder.weightText.setText(String.valueOf(item.weight));
        viewHolder.purchasableCheck.setChecked(item.purchasable);
        viewHolder.useVariantCheck.setChecked(item.use_variant);
        viewHolder.textQuantityText.setText(item.text_quantity);
        viewHolder.priceBeforeDiscountText.setText(String.valueOf(item.price_before_discount));

        // The image adapter gets this fragment, the current strReq value and prefManager;
        // onActivityResult and loadList later set this same adapter again to redraw the pager.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        setUseQuantityLayout();
        setUseVariant();

        // Label views start hidden and are shown only when at least one label was built.
        viewHolder.labelListLayout.setVisibility(View.GONE);
        viewHolder.labelList.setVisibility(View.GONE);
        if (item.use_label_flag == 1) {
            categories = new ArrayList<>();

            // Default labels are trimmed and lowercased before matching, but the item's own labels
            // are only split on commas. With label_default "Red, Blue" and label "blue", this
            // builds red (not selected) and blue (selected); a label stored as "Blue" would not
            // match.
            if (item.label_default != null && item.label_default.length() > 0) {
                List<String> labelItem;
                if (item.label != null && item.label.length() > 0) {
                    labelItem = Arrays.asList(item.label.split(","));
                } else
                    labelItem = new ArrayList<>();
                for (String label : item.label_default.split(",")) {
                    categories.add(new Category(label.trim().toLowerCase(), labelItem.contains(label.trim().toLowerCase())));
                }
            }

            if (categories.size() > 0) {
                viewHolder.labelListLayout.setVisibility(View.VISIBLE);
                viewHolder.labelList.setVisibility(View.VISIBLE);

                CategoryLabelAdapter adapter = new CategoryLabelAdapter(getContext(), categories);
                viewHolder.labelList.setAdapter(adapter);
                // A flexbox layout in row direction, aligned to the start, wraps the label chips
                // onto as many lines as they need.
                FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
                layoutManager.setFlexDirection(FlexDirection.ROW);
                layoutManager.setJustifyContent(JustifyContent.FLEX_START);
                viewHolder.labelList.setLayoutManager(layoutManager);
            }
        }
    }

    public void loadList() {
        // The value -1 marks a level with no selection, and the text is cleared in that case;
        // openCity, openDistrict and validateList use the same sentinel.
        if (item.province != -1)
            viewHolder.provinceText.setText(item.province_name);
        else
            viewHolder.provinceText.setText(null);

        if (item.city != -1)
            viewHolder.cityText.setText(item.city_name);
        else
            viewHolder.cityText.setText(null);

        if (item.district != -1)
            viewHolder.districtText.setText(item.district_name);
        else
            viewHolder.districtText.setText(null);

        // Setting the same adapter again makes the pager rebuild its pages from item.imagesUri.
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    private void viewList() {
        // The variant reload only runs when there is a connection; offline the user sees a toast
        // and the old list stays.
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewListOnline();
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewListOnline() {
        // Posts the token, language, component uid, view uid and app uid. On success with a
        // non-null "list", its list_product_variant array replaces item.listProductVariants and
        // the variant adapter is rebuilt. A null "list" changes nothing, and JSON errors are only
        // printed.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_VIEW,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(ConstantsTag.TAG_ERROR);

                            if (!error) {
                                if (!jsonResponse.isNull(TAG_LIST)) {
                                    JSONArray listProductVariantArray = jsonResponse.getJSONObject(TAG_LIST).getJSONArray(TAG_LIST_PRODUCT_VARIANT);
                                    item.listProductVariants = ListProductVariant.fromJsonMyListUpdate(listProductVariantArray);
                                    setVariantsAdapter();
                                }
                            } else {
                                String errorMessage = jsonResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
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
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST);
    }

    private void setVariantsAdapter() {
        // Does nothing when the Item has no variant list; otherwise a new adapter is built each
        // time, because the Item's list object may have been replaced.
        if (item.listProductVariants != null) {
            MyListProductVariantAdapter adapter = new MyListProductVariantAdapter(getActivity(), R.layout.list_my_list_product_variant, item.listProductVariants, item, this);
            viewHolder.useVariantList.setAdapter(adapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the scroll offsets as a two-element array, x then y, under SCROLL_POSITION.
        outState.putIntArray(SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (scrollPosition != null) {
                // The scroll is posted so that it runs after the view has been laid out, not in
                // the middle of the restore pass.
                viewHolder.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                    }
                });
            }
        }
    }

    private void openProvince() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        // The province picker is added over R.id.container and put on the back stack under its
        // class name, so pressing back returns to this form.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        MyListProvinceFragment myListFragment = new MyListProvinceFragment();
        fragmentTransaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
        fragmentTransaction.add(R.id.container, myListFragment);
        fragmentTransaction.addToBackStack(myListFragment.getClass().getName());
        fragmentTransaction.commit();
    }

    private void openCity() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        // A city can only be picked after a province, because item.province must not be -1;
        // otherwise a toast asks for the province first.
        if (item.province != -1) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            MyListCityFragment myListFragment = new MyListCityFragment();
            fragmentTransaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
            fragmentTransaction.add(R.id.container, myListFragment);
            fragmentTransaction.addToBackStack(myListFragment.getClass().getName());
            fragmentTransaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.my_list_form_not_select_province, Toast.LENGTH_SHORT).show();
        }
    }

    private void openDistrict() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        // In the same way, a district needs item.city to be set.
        if (item.city != -1) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            MyListDistrictFragment myListFragment = new MyListDistrictFragment();
            fragmentTransaction.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
            fragmentTransaction.add(R.id.container, myListFragment);
            fragmentTransaction.addToBackStack(myListFragment.getClass().getName());
            fragmentTransaction.commit();
        } else {
            Toast.makeText(getContext(), R.string.my_list_form_not_select_city, Toast.LENGTH_SHORT).show();
        }
    }

    private void setUseQuantityLayout() {
        // The quantity field shows only when app_use_quantity is 1; every other value hides it.
        if (item.app_use_quantity == 1)
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        else
            viewHolder.quantityLayout.setVisibility(View.GONE);
    }

    private void updateList(MenuItem item) {
        // The check action is disabled first to block a second submit, and every early exit below
        // enables it again.
        item.setEnabled(false);

        if (validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    String title = viewHolder.nameText.getText().toString();
                    String content = viewHolder.descriptionText.getText().toString();
                    boolean isPurchasable = viewHolder.purchasableCheck.isChecked();
                    String priceStr = viewHolder.priceText.getText().toString();
                    String weightStr = viewHolder.weightText.getText().toString();
                    String quantityStr = viewHolder.quantityText.getText().toString();
                    // Empty numeric fields become 0, and price is parsed as a long while weight
                    // and quantity are ints. For example, a price of "25000" with an empty weight
                    // gives price 25000 and weight 0.
                    long price = priceStr.length() > 0 ? Long.parseLong(priceStr) : 0;
                    int weight = weightStr.length() > 0 ? Integer.parseInt(weightStr) : 0;
                    int quantity = quantityStr.length() > 0 ? Integer.parseInt(quantityStr) : 0;
                    // The values are written into the Item before the request is queued, because
                    // getParams reads them from the Item and not from the widgets.
                    this.item.title = title;
                    this.item.content = content;
                    this.item.purchasable = isPurchasable;
                    this.item.price = price;
                    this.item.weight = weight;
                    this.item.quantity = quantity;
                    this.item.use_variant = viewHolder.useVariantCheck.isChecked();
                    prefManager.setOrigin(this.item);

                    updateListOnline(item);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else
            item.setEnabled(true);
    }

    /**
     * On success with a returned "list", each image slot holding a URI starts its own upload,
     * using the uid and title from the response. A success without "list" finishes the activity at
     * once. A server error or JSON error shows or prints the error and enables the action again.
     */
    private void updateListOnline(MenuItem item) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_UPDATE_PRODUCT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(ConstantsTag.TAG_ERROR);

                            if (!error) {
                                if (!jsonResponse.isNull(TAG_LIST)) {
                                    JSONObject list = jsonResponse.getJSONObject(TAG_LIST);
                                    String view_uid = list.getString(TAG_VIEW_UID);
                                    String title = list.getString(TAG_TITLE);

                                    // All flags are set before any upload can report back, because
                                    // Volley delivers responses on the main thread after this
                                    // callback returns. With URIs in slots 0 and 3, the flags
                                    // become [true, false, false, true, false] and two uploads
                                    // start.
                                    MyListProductUpdateFragment.this.item.uploadFlag = new boolean[5];
                                    for (int i = 0; i < 5; i++) {
                                        if (MyListProductUpdateFragment.this.item.imagesUri[i] != null) {
                                            MyListProductUpdateFragment.this.item.uploadFlag[i] = true;
                                            saveListImageOnline(item, view_uid, title, i);
                                        } else
                                            MyListProductUpdateFragment.this.item.uploadFlag[i] = false;
                                    }
                                    // When no slot had a URI, no upload showed the dialog, so
                                    // checkCloseDialog finishes right away; otherwise it waits for
                                    // the flags to clear.
                                    checkCloseDialog();
                                } else {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                String errorMessage = jsonResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Runs when the request is sent. Booleans go as "1" or "0", the change flags are
                // sent only when true, and parent_view_uid is sent only when change_parent is set
                // and it is not null.
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, MyListProductUpdateFragment.this.item.component_view_uid);
                params.put(TAG_VIEW_UID, MyListProductUpdateFragment.this.item.view_uid);
                params.put(TAG_TITLE, MyListProductUpdateFragment.this.item.title);
                params.put(TAG_CONTENT, MyListProductUpdateFragment.this.item.content);
                params.put(TAG_PURCHASABLE, MyListProductUpdateFragment.this.item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(MyListProductUpdateFragment.this.item.price));
                params.put(TAG_WEIGHT, String.valueOf(MyListProductUpdateFragment.this.item.weight));
                params.put(TAG_PROVINCE, String.valueOf(MyListProductUpdateFragment.this.item.province));
                params.put(TAG_CITY, String.valueOf(MyListProductUpdateFragment.this.item.city));
                params.put(TAG_DISTRICT, String.valueOf(MyListProductUpdateFragment.this.item.district));
                params.put(TAG_QUANTITY, String.valueOf(MyListProductUpdateFragment.this.item.quantity));
                if (MyListProductUpdateFragment.this.item.change_menu)
                    params.put(TAG_CHANGE_COMPONENT_VIEW_UID, "1");
                if (MyListProductUpdateFragment.this.item.change_parent) {
                    params.put(TAG_CHANGE_PARENT_VIEW_UID, "1");
                    if (MyListProductUpdateFragment.this.item.parent_view_uid != null)
                        params.put(TAG_PARENT_VIEW_UID, MyListProductUpdateFragment.this.item.parent_view_uid);
                }
                params.put(TAG_USE_VARIANT, MyListProductUpdateFragment.this.item.use_variant ? "1" : "0");
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                // Joins the selected label names with commas and then drops the leading comma:
                // selected red and blue gives ",red,blue" and then "red,blue". With no label
                // selected, an empty string is sent.
                if (MyListProductUpdateFragment.this.item.use_label_flag == 1 && categories.size() > 0) {
                    String label = "";
                    for (Category category : categories)
                        if (category.selected)
                            label += "," + category.name;
                    if (label.length() > 0)
                        label = label.substring(1);
                    params.put(TAG_LABEL, label);
                }
                // The text quantity and the pre-discount price come straight from the widgets,
                // unlike the other fields, which come from the Item.
                if (viewHolder.textQuantityText.getText() != null)
                    params.put(TAG_TEXT_QUANTITY, viewHolder.textQuantityText.getText().toString());
                if (viewHolder.priceBeforeDiscountText.getText() != null)
                    params.put(TAG_PRICE_BEFORE_DISCOUNT, viewHolder.priceBeforeDiscountText.getText().toString());

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PRODUCT);
    }

    private void deleteList(MenuItem item) {
        // Connection and login are checked before the confirmation dialog appears; the action is
        // only disabled once the user confirms.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_delete_confirmation_title))
                        .setMessage(getString(R.string.my_list_delete_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteListOnline(item);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();
                // The show listener comes from FunctionsGlobal and is applied to this dialog
                // before it is displayed.
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteListOnline(MenuItem item) {
        // Stays disabled until the request fails; a successful delete finishes the activity with
        // RESULT_OK so the caller can refresh.
        item.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_DELETE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(ConstantsTag.TAG_ERROR);

                            if (!error) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMessage = jsonResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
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
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, MyListProductUpdateFragment.this.item.component_view_uid);
                params.put(TAG_VIEW_UID, MyListProductUpdateFragment.this.item.view_uid);
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_LIST);
    }

    /**
     * Uploads the image in one slot for the product identified by view_uid. Every outcome
     * (success, server error, JSON error or network error) clears that slot's flag and calls
     * checkCloseDialog, so the activity finishes once all slots have reported, even if some
     * uploads failed; failures are only logged.
     */
    private void saveListImageOnline(MenuItem item, final String view_uid, final String title, final int position) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        // showDialog only shows the dialog if it is not already showing, so several uploads share
        // the one dialog.
        showDialog();

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_UPLOAD_IMAGE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean(ConstantsTag.TAG_ERROR);

                            if (error) {
                                String errorMessage = jsonResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                item.setEnabled(true);
                            }
                            // The flag is cleared even on a server error, so one failed slot
                            // cannot keep the dialog open forever.
                            MyListProductUpdateFragment.this.item.uploadFlag[position] = false;
                            checkCloseDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setEnabled(true);
                            MyListProductUpdateFragment.this.item.uploadFlag[position] = false;
                            checkCloseDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
                MyListProductUpdateFragment.this.item.uploadFlag[position] = false;
                checkCloseDialog();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Bitmap bitmap = null;
                // The extension is the text after the last dot in the URI path, so a path ending
                // in "crop.jpg" gives "jpg". It is sent as image_type and also passed to
                // getStringImage.
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(MyListProductUpdateFragment.this.item.imagesUri[position].getPath())).toString());
                try {
                    // Below Android P the bitmap is read through MediaStore; from P on,
                    // ImageDecoder decodes it from a content resolver source.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), MyListProductUpdateFragment.this.item.imagesUri[position]);
                    else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), MyListProductUpdateFragment.this.item.imagesUri[position]);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }
                    // The decoded bitmap is scaled with the max width and height taken from
                    // integer resources before it is encoded.
                    bitmap = FunctionsGlobal.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (final IOException e) {
                    e.printStackTrace();
                }

                String image = FunctionsGlobal.getStringImage(bitmap, extension);

                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, title);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, extension);
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
    }

    private Boolean validateList() {
        // Every field is checked without stopping at the first failure, so all errors show at
        // once, and the result is false if any check failed.
        Boolean returnValue = true;
        String errorEmpty = getString(R.string.form_error_empty);
        String errorMinLength = getString(R.string.form_error_min_length);
        String fieldLabel;

        fieldLabel = getString(R.string.my_list_form_product_name);
        int nameMinLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // An empty name gets the empty error; a non-empty name shorter than the minimum length
        // resource gets the min-length error, with the field label and the limit put into it.
        if (viewHolder.nameText.length() == 0) {
            returnValue = false;
            viewHolder.nameLayout.setError(String.format(errorEmpty, fieldLabel));
        } else if (viewHolder.nameText.length() < nameMinLength) {
            returnValue = false;
            viewHolder.nameLayout.setError(String.format(errorMinLength, fieldLabel, nameMinLength));
        }

        fieldLabel = getString(R.string.my_list_form_product_description);
        int descriptionMinLength = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            returnValue = false;
            viewHolder.descriptionLayout.setError(String.format(errorEmpty, fieldLabel));
        }else if (viewHolder.descriptionText.length() < descriptionMinLength) {
            returnValue = false;
            viewHolder.descriptionLayout.setError(String.format(errorMinLength, fieldLabel, descriptionMinLength));
        }

        // Price, weight and location are required only for purchasable products, matching the
        // fields that setPurchasableStatus disables.
        if (viewHolder.purchasableCheck.isChecked()) {
            fieldLabel = getString(R.string.my_list_form_product_price);
            if (viewHolder.priceText.length() == 0) {
                returnValue = false;
                viewHolder.priceLayout.setError(String.format(errorEmpty, fieldLabel));
            }
            fieldLabel = getString(R.string.my_list_form_product_weight);
            if (viewHolder.weightText.length() == 0) {
                returnValue = false;
                viewHolder.weightLayout.setError(String.format(errorEmpty, fieldLabel));
            }

            if (prefManager.getCountry().isEmpty() || prefManager.getCountry().equals("ID")) {
                fieldLabel = getString(R.string.my_list_form_product_province);
                // A location level counts as missing when its id is -1 or its display name is
                // null, because either one leaves nothing to send or show.
                if (item.province == -1 || item.province_name == null) {
                    returnValue = false;
                    viewHolder.provinceLayout.setError(String.format(errorEmpty, fieldLabel));
                }
                fieldLabel = getString(R.string.my_list_form_product_city);
                if (item.city == -1 || item.city_name == null) {
                    returnValue = false;
                    viewHolder.cityLayout.setError(String.format(errorEmpty, fieldLabel));
                }
                fieldLabel = getString(R.string.my_list_form_product_district);
                if (item.district == -1 || item.district_name == null) {
                    returnValue = false;
                    viewHolder.districtLayout.setError(String.format(errorEmpty, fieldLabel));
                }
            }
        }

        return returnValue;
    }

    @Override
    public void onStop() {
        // Cancels only the request stored last in strReq; earlier requests that are still queued
        // are not cancelled here.
        if (strReq != null && !pDialog.isShowing())
            strReq.cancel();
        super.onStop();
    }

    private void checkCloseDialog() {
        // If the dialog is showing, uploads were started, and the activity finishes only when no
        // uploadFlag entry is true. If it is not showing, no upload started, so the activity
        // finishes at once. Both paths set RESULT_OK.
        if (pDialog.isShowing()) {
            boolean stillUpload = false;
            for (int i = 0; i < 5; i++) {
                if (item.uploadFlag[i]) {
                    stillUpload = true;
                    break;
                }
            }
            if (!stillUpload) {
                pDialog.dismiss();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        } else {
            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showDialog() {
        // The check stops each new upload from calling show again on a dialog that is already
        // visible.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting here, and again in onCreate, ensures a new lifecycle loads the Item into the
        // form again.
        isFirst = true;
    }

    @Override
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Looks up every form widget once when the view is inflated; the casts must match the widget
     * types in fragment_my_list_product.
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
        public final  ListView useVariantList;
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
