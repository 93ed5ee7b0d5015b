/*
 * Lets an admin edit an existing product entry and save it to the server, along with up to five
 * picked images. The product `Item` comes from the host `MyListActivity` and is the shared state
 * for everything here. `loadListData` and `loadList` copy it into the form. `updateList` checks
 * the form, writes the edited values back into the item and sends a PUT through Volley. After the
 * server accepts it, each slot whose `imagesUri` is set is posted as a multipart form on its own
 * thread. `checkCloseDialog` finishes the activity with `RESULT_OK` once no slot in `uploadFlag`
 * is still pending. Variant rows are shown through `MyListProductVariantAdapter` and re-fetched
 * with a GET after the variant screens return.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentTransaction;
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
import com.renberel.kiospasjambi.act.admin.product.MyListProductVariantCreateActivity;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.adapter.admin.product.MyListImageAdapter;
import com.renberel.kiospasjambi.adapter.admin.product.MyListProductVariantAdapter;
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
import com.renberel.kiospasjambi.model.ListProductVariant;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form fragment for a product whose `type` is 0; it reads and changes the item owned by the host
 * activity rather than a copy of its own.
 */
public class MyListProductUpdateFragment extends MyListFragment {
    private static final String TAG = MyListProductUpdateFragment.class.getSimpleName();
    private static final String SCROLL_POSITION = "SCROLL_POSITION";
    private static final String TAG_VIEW_MY_LIST = "view_my_list";
    private static final String TAG_UPDATE_MY_LIST_PRODUCT = "update_my_list_product";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private static final String TAG_TYPE = "type";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_LABEL = "label";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_WEIGHT = "weight";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_USE_VARIANT = "use_variant";

    private static final String TAG_LIST_PRODUCT_VARIANT = "list_product_variant";
    private static final String TAG_TEXT_BUY = "text_buy";
    private static final String TAG_TEXT_QUANTITY = "text_quantity";
    private static final String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_POSITION = "position";
    private static final String TAG_VIEW_UID = "view_uid";

    /**
     * Created anew in `onCreateView`, so view references are only valid between view creation and
     * destruction.
     */
    private ViewHolder viewHolder;
    /**
     * Holds the latest Volley request of either kind, so `onStop` can cancel it; a newer request
     * replaces the reference to the older one.
     */
    private StringRequest strReq;
    private Item item;
    /**
     * Shared progress dialog; whether it is showing decides how `checkCloseDialog` reacts, so it
     * must be shown before any upload thread starts.
     */
    private ProgressDialog pDialog;
    private PrefManager prefManager;
    /**
     * True until the first view is built for this fragment instance; reset in `onCreate` and
     * `onDestroy` so a new instance fills the form from the item again.
     */
    private boolean isFirst = true;
    private MyListImageAdapter myListImageAdapter;
    /**
     * Slot 0 to 4 that the next crop result writes into; set by the image adapter through
     * `setImageIndex` before the crop screen opens.
     */
    private int imageIndex;

    /**
     * The menu has to be requested here, or `onCreateOptionsMenu` is never called and the save
     * action is missing.
     */
    public MyListProductUpdateFragment() {
        this.setHasOptionsMenu(true);
    }

    public MyListFormFragment myListFormFragment;

    public static MyListProductUpdateFragment newInstance(){
        return new MyListProductUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forces the first `onCreateView` of this instance to fill the form from the item.
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_product_admin, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        init();

        // The form is filled from the item only on the first view creation, so a later view
        // creation in the same instance does not overwrite it with the stored values again.
        if (isFirst) {
            isFirst = false;
            loadListData();
            loadList();
            setUseQuantityLayout();
        }

        // When the host was started with the variant flag set to 1, the variant creation screen
        // opens at once; its result comes back through `onActivityResult`, which then reloads the
        // variant list.
        if (getActivity().getIntent().getIntExtra(ConstantsExtras.EXTRA_USE_VARIANT_FLAG, 0) == 1) {

            // type 0 is a product
            if (item != null && item.type == Item.TYPE_PRODUCT) {
                Toast.makeText(getContext(), getString(R.string.need_variant_product), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getContext(), MyListProductVariantCreateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_USE_QUANTITY, item.app_use_quantity);
                startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE);
            }
        }

        return view;
    }

    /**
     * Picks between two menu sets by `item.status`: 1 gets `check_more`, any other value gets
     * `check_more_show`. `getLayoutColorIcon` chooses the black icon variant of either set.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (item.status == 1) {
            if (prefManager.getLayoutColorIcon())
                inflater.inflate(R.menu.check_more_black, menu);
            else
                inflater.inflate(R.menu.check_more, menu);
        } else {
            if (prefManager.getLayoutColorIcon())
                inflater.inflate(R.menu.check_more_show_black, menu);
            else
                inflater.inflate(R.menu.check_more_show, menu);

        }
    }

    /**
     * Handles returns from the crop screen and from the variant create and update screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // image crop request
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
                // The crop result is read before `resultCode` is checked; a cancelled crop with
                // neither status just falls through and changes nothing.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK && result != null) {
                    // Stores the cropped image URI in the chosen slot. Setting the same adapter
                    // again makes the pager rebind and show the new image.
                    item.imagesUri[imageIndex] = result.getUriContent();
                    viewHolder.imagePager.setAdapter(myListImageAdapter);
                    // The image error text belongs to the first image only, so it is hidden only
                    // when slot 0 gets an image.
                    if (imageIndex == 0) {
                        viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    // crop error result
                    Exception error = result.getError();
                    Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
                }
            } break;
            // Both variant screens end the same way: when they report `RESULT_OK`, the variant
            // list is fetched again from the server.
            case ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE:
            case ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE: {
                if (resultCode == Activity.RESULT_OK)
                    viewList();
            } break;
        }
    }

    /**
     * Inside this method `item` is the `MenuItem` parameter, which hides the product field of the
     * same name. So `updateList` receives the menu entry it can disable while saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Every branch hides the keyboard first. The hide, pull-up, link and duplicate actions are
        // passed to `MyListUpdateActivity`, so the host must be that type whenever these entries
        // are shown.
        if (id == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            updateList(item);
        } else if (id == R.id.action_more) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
        } else if (id == R.id.hidden) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            ((MyListUpdateActivity) getActivity()).getVisibility();
        } else if (id == R.id.pull_up) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            ((MyListUpdateActivity) getActivity()).getPullUp();
        } else if (id == R.id.link_product) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            ((MyListUpdateActivity) getActivity()).getLinkView();
        } else if (id == R.id.duplicate_product) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            ((MyListUpdateActivity) getActivity()).duplicateProduct();
        }
        // Returns the base result even after handling the item, so the host activity still sees
        // the selection.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the listeners and the initial enabled states; it runs on every `onCreateView` because
     * each creation produces new view objects.
     */
    private void init() {
        // The item is taken from the host only when it is a `MyListActivity`; every later method
        // reads `item` without a null check apart from `loadListData`.
        if (getActivity() instanceof MyListActivity) {
            this.item = ((MyListActivity) getActivity()).getItem();
        }
        prefManager = new PrefManager(getActivity());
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
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // Each text watcher clears its field's error as soon as the user edits the field, so
        // errors from `validateList` disappear on the next keystroke.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });
        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });
        viewHolder.provinceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.provinceLayout.setErrorEnabled(false);
            }
        });
        viewHolder.cityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.cityLayout.setErrorEnabled(false);
            }
        });
        viewHolder.districtText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.districtLayout.setErrorEnabled(false);
            }
        });
        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });
        viewHolder.weightText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.weightLayout.setErrorEnabled(false);
            }
        });
        // Any change of the purchasable switch, including one from `setChecked` in `loadListData`,
        // re-applies which fields are editable.
        viewHolder.purchasableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setPurchasableStatus();
            }
        });
        // Applies the enabled states once for the switch's current value, before any item data has
        // been loaded.
        setPurchasableStatus();

        // A click listener, unlike a checked-change listener, does not fire on `setChecked`. That
        // is why `loadListData` calls `setUseVariant` itself after restoring the switch.
        viewHolder.useVariantCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setUseVariant();
            }
        });
        // Opens variant creation for this item; the request code routes the result to the variant
        // reload branch of `onActivityResult`.
        viewHolder.useVariantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), MyListProductVariantCreateActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, item.view_uid);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_USE_QUANTITY, item.app_use_quantity);
                startActivityForResult(intent, ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE);
            }
        });
        // Shows any variants already on the item; later fetches replace the adapter through the
        // same method.
        setVariantsAdapter();
        LinearLayoutManager layoutVariantManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        viewHolder.useVariantList.setLayoutManager(layoutVariantManager);


        CustomColor.changeTextColor(getContext(), viewHolder.useVariantButton);
        CustomColor.changeTextColor(getContext(), viewHolder.provinceText);
        CustomColor.changeTextColor(getContext(), viewHolder.provinceButton);
        CustomColor.changeTextColor(getContext(), viewHolder.cityText);
        CustomColor.changeTextColor(getContext(), viewHolder.cityButton);
        CustomColor.changeTextColor(getContext(), viewHolder.districtText);
        CustomColor.changeTextColor(getContext(), viewHolder.districtButton);
    }

    /**
     * Shows the variant button and list when the switch is on and locks the quantity field, since
     * quantities are then kept per variant; turning it off hides them and unlocks quantity.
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
     * Quantity is editable only when the product is purchasable and variants are off. For example,
     * purchasable on with variants off enables it, but variants on disables it whatever
     * purchasable is. Weight, location and variant controls simply follow the purchasable switch,
     * and their errors are cleared so nothing stale shows for a field just disabled.
     */
    private void setPurchasableStatus() {
        if (viewHolder.useVariantCheck.isChecked())
            viewHolder.quantityLayout.setEnabled(false);
        else
            viewHolder.quantityLayout.setEnabled(viewHolder.purchasableCheck.isChecked());
        viewHolder.weightText.setEnabled(viewHolder.purchasableCheck.isChecked());
        viewHolder.provinceButton.setEnabled(viewHolder.purchasableCheck.isChecked());
        viewHolder.cityButton.setEnabled(viewHolder.purchasableCheck.isChecked());
        viewHolder.districtButton.setEnabled(viewHolder.purchasableCheck.isChecked());
        viewHolder.weightLayout.setErrorEnabled(false);
        viewHolder.provinceLayout.setErrorEnabled(false);
        viewHolder.cityLayout.setErrorEnabled(false);
        viewHolder.districtLayout.setErrorEnabled(false);
        viewHolder.useVariantCheck.setEnabled(viewHolder.purchasableCheck.isChecked());
        viewHolder.useVariantList.setEnabled(viewHolder.purchasableCheck.isChecked());
        viewHolder.useVariantButton.setEnabled(viewHolder.purchasableCheck.isChecked());
    }

    /**
     * Re-reads the location names and the label visibility from the item every time the fragment
     * resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadList();
    }

    /**
     * Copies every stored value of the item into the form; numbers are shown as plain decimal
     * strings, for example a price of 25000 becomes "25000".
     */
    private void loadListData(){
        if (item != null){
            viewHolder.nameText.setText(item.title);
            viewHolder.descriptionText.setText(item.content);
            viewHolder.quantityText.setText(String.valueOf(item.quantity));
            viewHolder.priceText.setText(String.valueOf(item.price));
            viewHolder.weightText.setText(String.valueOf(item.weight));
            // Restoring this switch fires its checked-change listener, which re-runs
            // `setPurchasableStatus` with the loaded value.
            viewHolder.purchasableCheck.setChecked(item.purchasable);
            viewHolder.useVariantCheck.setChecked(item.use_variant);
            // The image adapter gets the item, so it reads and fills the same `imagesUri` slots
            // that the crop result and the upload use.
            myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
            viewHolder.imagePager.setAdapter(myListImageAdapter);
            setUseQuantityLayout();
            setUseVariant();
            viewHolder.categoryText.setText(item.label);
            viewHolder.textBuyText.setText(item.text_buy);
            viewHolder.textQuantityText.setText(item.text_quantity);
            viewHolder.priceBeforeDiscountText.setText(String.valueOf(item.price_before_discount));
        }
    }

    /**
     * A value of -1 means no province, city or district is chosen; the field is then cleared
     * rather than left with an old name.
     */
    public void loadList(){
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
        // Rebinds the image pager so images changed while the fragment was away are shown.
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // The category field appears only when the item has `use_label_flag` 1 and is premium;
        // `getParams` sends the label under `use_label_flag` alone.
        if (item.use_label_flag == 1 && item.premium_flag) {
            viewHolder.categoryLayout.setVisibility(View.VISIBLE);
            viewHolder.lineCategory.setVisibility(View.VISIBLE);
        } else {
            viewHolder.categoryLayout.setVisibility(View.GONE);
            viewHolder.lineCategory.setVisibility(View.GONE);
        }
    }

    /**
     * Without a connection the variant list is not refreshed and only a toast is shown.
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
     * Fetches the entry by `unique_id` and takes only its variant array from the reply; other form
     * fields are not refreshed by this call.
     */
    private void viewListOnline() {
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", ConstantsUrl.URL_MY_LIST, item.unique_id), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);

                    boolean success = json.getBoolean(ConstantsTag.TAG_SUCCESS);

                    if (success) {
                        // A success reply with null data leaves the current variant list in place.
                        // A reply without the variant array throws `JSONException`, which is only
                        // logged.
                        if (!json.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject data = json.getJSONObject(ConstantsTag.TAG_DATA);
                            JSONArray listProductVariants = data.getJSONArray(TAG_LIST_PRODUCT_VARIANT);

                            // Replaces the item's variant list and builds a new adapter so the
                            // list on screen matches the server.
                            item.listProductVariants = ListProductVariant.fromJsonMyListUpdate(listProductVariants);
                            setVariantsAdapter();

                        }
                    } else {
                        String errorMessage = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, error -> {
            // A failure body is parsed as JSON; only its `message` field is shown. Failures with
            // no response body are ignored silently.
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null) {
                String json = new String(response.data);
                Log.i(TAG, json);

                JSONObject errorJS;
                try {
                    errorJS = new JSONObject(json);
                    if (!errorJS.isNull(ConstantsTag.TAG_MESSAGE)) {
                        String error_message = errorJS.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST, ConstantsTag.TAG_LOG_ERROR, error_message));

                        Toast.makeText(getContext(), error_message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {

            // Every request sends the stored bearer token and language; headers are built when
            // Volley sends, so the current login is used.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST);
    }

    /**
     * Does nothing while the item has no variant list, so any list already on screen stays until a
     * fetch supplies one.
     */
    private void setVariantsAdapter() {
        if (item.listProductVariants != null) {
            MyListProductVariantAdapter myListProductVariantAdapter = new MyListProductVariantAdapter(getActivity(), item.listProductVariants, item, this);

            viewHolder.useVariantList.setAdapter(myListProductVariantAdapter);
        }
    }

    /**
     * Only the scroll offsets are saved; the form fields keep their own view state.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (viewHolder != null)
            outState.putIntArray(SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (scrollPosition != null) {
                // Scrolling is posted so it runs after layout, when the scroll view knows its
                // content height; an immediate `scrollTo` could be clamped to zero.
                viewHolder.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                    }
                });
            }
        }
    }

    /**
     * Pushes the province picker over this form in the same container with a back stack entry, so
     * Back returns here with this fragment's views intact.
     */
    private void openProvince() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        MyListProvinceFragment cityFragment = new MyListProvinceFragment();
        // The four animations cover enter, exit and their reverse when the back stack is popped.
        ft.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
        ft.add(R.id.container, cityFragment);
        ft.addToBackStack(cityFragment.getClass().getName());
        ft.commit();
    }

    private void openCity() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        // A city can only be chosen after a province, so the picker opens only when
        // `item.province` is not -1; otherwise a toast asks for the province.
        if (item.province != -1) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            MyListCityFragment cityFragment = new MyListCityFragment();
            ft.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
            ft.add(R.id.container, cityFragment);
            ft.addToBackStack(cityFragment.getClass().getName());
            ft.commit();
        } else
            Toast.makeText(getContext(), R.string.my_list_form_not_select_province, Toast.LENGTH_SHORT).show();
    }

    private void openDistrict() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        // Likewise, districts need a city chosen first.
        if (item.city != -1) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            MyListDistrictFragment districtFragment = new MyListDistrictFragment();
            ft.setCustomAnimations(R.anim.my_list_animation_enter, R.anim.my_list_animation_leave, R.anim.my_list_animation_leave_back, R.anim.my_list_animation_enter_back);
            ft.add(R.id.container, districtFragment);
            ft.addToBackStack(districtFragment.getClass().getName());
            ft.commit();
        } else
            Toast.makeText(getContext(), R.string.my_list_form_not_select_city, Toast.LENGTH_SHORT).show();
    }

    /**
     * Quantity is shown only when the item's app uses quantities (`app_use_quantity` equal to 1);
     * otherwise the field is gone and quantity is sent as whatever was parsed.
     */
    private void setUseQuantityLayout() {
        if (item.app_use_quantity == 1) {
            viewHolder.quantityLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.quantityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Disables the save entry for the whole attempt, to block double submission. Every early exit
     * enables it again; on a sent request the response handlers decide.
     */
    private void updateList(MenuItem menuItem) {
        menuItem.setEnabled(false);
        if (validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // The login check and the null checks share one branch, so a missing text also
                // shows the not-logged-in message.
                if (prefManager.isLoggedIn() && viewHolder.nameText.getText() != null && viewHolder.descriptionText.getText() != null && viewHolder.priceText.getText() != null && viewHolder.weightText.getText() != null && viewHolder.quantityText.getText() != null) {
                    String name = viewHolder.nameText.getText().toString();
                    String description = viewHolder.descriptionText.getText().toString();
                    boolean purchasable = viewHolder.purchasableCheck.isChecked();
                    String priceString = viewHolder.priceText.getText().toString();
                    String weightString = viewHolder.weightText.getText().toString();
                    String quantityString = viewHolder.quantityText.getText().toString();

                    // Empty fields count as 0: "" gives price 0, while "15000" gives 15000. Price
                    // is parsed as a `long` and weight and quantity as an `int`, so a value
                    // outside those ranges throws `NumberFormatException`.
                    long price = 0;
                    if (priceString.length() > 0)
                        price = Long.parseLong(priceString);
                    int weight = 0;
                    if (weightString.length() > 0)
                        weight = Integer.parseInt(weightString);
                    int quantity = 0;
                    if (quantityString.length() > 0)
                        quantity = Integer.parseInt(quantityString);

                    // The edits are written into the shared item before the request, because
                    // `getParams` builds the form body from the item fields and not from the
                    // views.
                    item.title = name;
                    item.content = description;
                    item.purchasable = purchasable;
                    item.price = price;
                    item.weight = weight;
                    item.quantity = quantity;
                    item.use_variant = viewHolder.useVariantCheck.isChecked();
                    prefManager.setOrigin(item);
                    updateListOnline(menuItem);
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
     * Updates the entry addressed by `view_uid`. When the reply carries data, each filled image
     * slot is then uploaded using the `view_uid` and `title` from the reply.
     */
    private void updateListOnline(MenuItem menuItem) {
        strReq = new StringRequest(Request.Method.PUT, String.format("%s/%s", ConstantsUrl.URL_MY_LIST, item.view_uid), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);

                    // A missing or false `success` is treated as failure, and its `error_message`
                    // is shown.
                    if (!json.isNull(ConstantsTag.TAG_SUCCESS) && json.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!json.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject data = json.getJSONObject(ConstantsTag.TAG_DATA);

                            String view_uid = data.getString(TAG_VIEW_UID);
                            String title = data.getString(TAG_TITLE);

                            // Marks which of the five slots still have an upload pending. For
                            // example, images in slots 0 and 2 give flags true, false, true,
                            // false, false, and two upload threads start.
                            item.uploadFlag = new boolean[Item.N_IMAGES];
                            for (int p=0; p<Item.N_IMAGES; p++) {
                                if (item.imagesUri[p] != null) {
                                    item.uploadFlag[p] = true;
                                } else {
                                    item.uploadFlag[p] = false;
                                }
                            }
                            for (int p=0; p<Item.N_IMAGES; p++) {
                                if (item.uploadFlag[p])
                                    saveListImageOnline(menuItem, view_uid, title, p);
                            }
                            // With no images the dialog was never shown, so this finishes the
                            // activity at once. With uploads running the dialog is showing, and
                            // this call waits for the flags.
                            checkCloseDialog();
                        } else {
                            // A success reply without data skips the image uploads and closes
                            // straight away.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String errorMessage = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                }
            }
        }, error -> {
            // Any network failure re-enables the save entry so the user can try again.
            menuItem.setEnabled(true);
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null) {
                String json = new String(response.data);
                Log.i(TAG, json);

                JSONObject errorJS;
                try {
                    errorJS = new JSONObject(json);
                    if (!errorJS.isNull(ConstantsTag.TAG_MESSAGE)) {
                        String error_message = errorJS.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PRODUCT, ConstantsTag.TAG_LOG_ERROR, error_message));

                        Toast.makeText(getContext(), error_message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
            // The form body always sends `type` "0" for a product and booleans as "1" or "0".
            // Location ids go as numbers, so an unset one is sent as "-1".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // type 0 is a product
                params.put(TAG_TYPE, String.valueOf(Item.TYPE_PRODUCT));
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_UNIQUE_ID, item.unique_id);
                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));
                params.put(TAG_WEIGHT, String.valueOf(item.weight));
                params.put(TAG_PROVINCE, String.valueOf(item.province));
                params.put(TAG_CITY, String.valueOf(item.city));
                params.put(TAG_DISTRICT, String.valueOf(item.district));
                params.put(TAG_QUANTITY, String.valueOf(item.quantity));
                // Optional values are sent only when present: the parent id when set, the label
                // only when `use_label_flag` is 1, and the extra texts only when their fields
                // return text.
                if (item.parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }
                if (item.use_label_flag == 1 && viewHolder.categoryText.getText() != null)
                    params.put(TAG_LABEL, viewHolder.categoryText.getText().toString());
                params.put(TAG_USE_VARIANT, item.use_variant ? "1" : "0");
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
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PRODUCT);
    }

    /**
     * Starts the upload for one slot; any exception while starting it becomes an access error
     * toast, and the slot's flag is left as it was.
     */
    private void saveListImageOnline(MenuItem menuItem, String viewUid, String title, int position) {
        Uri selectedFileUri = item.imagesUri[position];
        if (getActivity() != null) {
            if (selectedFileUri != null) {
                try {
                    uploadImageDialog(menuItem, selectedFileUri, title, viewUid, position);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_access), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shows the shared progress dialog before the thread starts, so `checkCloseDialog` sees it
     * showing and waits for all flags.
     */
    private void uploadImageDialog(MenuItem menuItem, final Uri selectedFileUri, String title, String viewUid, int position) {
        if (selectedFileUri != null) {
            pDialog.setMessage(getResources().getString(R.string.upload_image));
            showDialog();
            // `HttpURLConnection` blocks, and Android does not allow network calls on the main
            // thread, so each image goes on its own worker thread.
            new Thread(new Runnable() {
                public void run() {

                    uploadImageToServer(selectedFileUri, title, viewUid, position);
                }
            }).start();
        } else {
            Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_upload), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts one image as `multipart/form-data` together with `title`, `view_uid` and `position`
     * form fields. It always returns -1, so callers learn the outcome only from the slot flag and
     * the dialog.
     */
    public int uploadImageToServer(Uri uriFile, String title, String viewUid, int position) {
        List<String> imageExtensions = new ArrayList<>();
        imageExtensions.add("png");
        imageExtensions.add("jpg");
        imageExtensions.add("jpeg");

        String uriFileString = uriFile.toString();
        String mimeType = FunctionsGlobal.getMimeType(getContext(), uriFile);

        // The file is accepted only when `FunctionsGlobal.getMimeType` returns one of the strings
        // "png", "jpg" or "jpeg"; anything else shows an unsupported toast and stops.
        if (!imageExtensions.contains(mimeType)) {
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.message_conversation_attach_error_not_supported), Toast.LENGTH_SHORT).show();
                    }
                });
            clearUploadFlag(position);
            return -1;
        } else {
            File sourceImageFile = new File(uriFileString);
            // The file name is the last path segment of the URI string, with the type added when
            // it has no dot. For example, a last segment "4821" with type "jpg" becomes
            // "4821.jpg".
            String[] temp = uriFileString.split("/");
            String fileName = temp[temp.length - 1];
            if (!fileName.contains(".")) {
                fileName += "." + mimeType;
            }

            InputStream inputStream = null;
            HttpURLConnection conn = null;
            DataOutputStream outputStream = null;
            try {
                // The image bytes are read through the content resolver, so content URIs from the
                // cropper work without a file path.
                inputStream = getContext().getContentResolver().openInputStream(uriFile);

                URL url = new URL(ConstantsUrl.URL_MY_LIST_UPLOAD);
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");

                // The boundary token "*****" set in `Content-Type` must match the separators
                // written into the body below, or the server cannot split the parts.
                String delimiter = "*****";
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + delimiter);
                conn.setRequestProperty("image", fileName);

                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                conn.setRequestProperty("Accept-Language", prefManager.getLanguage());

                // Body layout: "--*****", the image part's headers, a blank line, the raw bytes
                // and CRLF, then the text fields, then the closing "--*****--".
                outputStream = new DataOutputStream(conn.getOutputStream());
                String crlf = "\r\n";
                String twoHyphens = "--";
                outputStream.writeBytes(twoHyphens + delimiter + crlf);
                outputStream.writeBytes("Content-Disposition: form-data; name=" + "\"" + "image" + "\"" + ";" + "filename=" + "\"" + fileName + "\"" + crlf);
                outputStream.writeBytes(crlf);

                int bytesAvailable;
                // 2 MB upload limit
                int maxBufferSize = 2097152;
                bytesAvailable = inputStream.available();

                // 2097152 is 2 × 1024 × 1024 bytes, the 2 MB limit shown as "2" in the toast. It
                // is compared with `available()`, so a stream reporting 3,000,000 bytes sends
                // nothing past the part header and shows the size toast.
                if (bytesAvailable <= maxBufferSize) {
                    byte[] buffer = new byte[maxBufferSize];

                    int bytesRead = inputStream.read(buffer, 0, buffer.length);

                    // Reads and writes chunks of up to the buffer size until `read` returns 0 or -1.
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        bytesRead = inputStream.read(buffer, 0, buffer.length);
                    }
                    outputStream.writeBytes(crlf);

                    String boundaryLine = twoHyphens + delimiter + crlf;
                    // Each text field is written by `RequestsGlobal.putParams` using the line end
                    // and the boundary line built here.
                    RequestsGlobal.putParams(outputStream, crlf, boundaryLine, TAG_TITLE, title);
                    RequestsGlobal.putParams(outputStream, crlf, boundaryLine, TAG_VIEW_UID, viewUid);
                    RequestsGlobal.putParams(outputStream, crlf, boundaryLine, TAG_POSITION, String.valueOf(position));

                    outputStream.writeBytes(twoHyphens + delimiter + twoHyphens + crlf);

                    // Reading the response is what completes the request; the reply is collected
                    // byte by byte into a string before it is parsed.
                    InputStream is = conn.getInputStream();

                    int ch;
                    StringBuffer b = new StringBuffer();
                    while ((ch = is.read()) != -1) {
                        b.append((char) ch);
                    }
                    String sResponse = b.toString();

                    Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, sResponse));

                    inputStream.close();
                    outputStream.flush();
                    outputStream.close();

                    if (getActivity() != null) {
                        try {
                            Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, sResponse));
                            JSONObject json = new JSONObject(sResponse);

                            // Only a success reply clears this slot's flag. After the last pending
                            // slot clears, `checkCloseDialog` dismisses the dialog and finishes
                            // the activity.
                            if (!json.isNull(ConstantsTag.TAG_SUCCESS) && json.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                clearUploadFlag(position);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The size toast must run on the UI thread, since this code is on the upload
                    // thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), String.format(Locale.getDefault(), getString(R.string.message_conversation_attach_error_max_size), 2), Toast.LENGTH_SHORT).show();
                        }
                    });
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
                FunctionsGlobal.closeQuietly(inputStream);
                FunctionsGlobal.closeQuietly(outputStream);
                if (conn != null)
                    conn.disconnect();
            }
        }

        // Every path ends here, so the close check also runs after failed and oversized uploads.
        clearUploadFlag(position);
        return -1;
    }


    /**
     * Checks every rule without stopping at the first failure, so all errors show at once. Name
     * and description need both text and a minimum length from integer resources; with a minimum
     * of 5, a 3-character name gets the length error. Price, weight and location are required only
     * for purchasable products.
     */
    private Boolean validateList() {
        Boolean valid = true;
        String error_empty = getString(R.string.form_error_empty);
        String error_min_length = getString(R.string.form_error_min_length);

        String name = getString(R.string.my_list_form_product_name);
        int name_min_length = getResources().getInteger(R.integer.my_list_form_name_min_length);
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(error_empty, name));
            valid = false;
        } else if (viewHolder.nameText.length() < name_min_length) {
            viewHolder.nameLayout.setError(String.format(error_min_length, name, name_min_length));
            valid = false;
        }

        String description = getString(R.string.my_list_form_product_description);
        int description_min_length = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(error_empty, description));
            valid = false;
        } else if (viewHolder.descriptionText.length() < description_min_length) {
            viewHolder.descriptionLayout.setError(String.format(error_min_length, description, description_min_length));
            valid = false;
        }

        if (viewHolder.purchasableCheck.isChecked()) {
            String price = getString(R.string.my_list_form_product_price);
            if (viewHolder.priceText.length() == 0) {
                viewHolder.priceLayout.setError(String.format(error_empty, price));
                valid = false;
            }

            String weight = getString(R.string.my_list_form_product_weight);
            if (viewHolder.weightText.length() == 0) {
                viewHolder.weightLayout.setError(String.format(error_empty, weight));
                valid = false;
            }

            String province = getString(R.string.my_list_form_product_province);
            // A location counts as chosen only when its id is not -1 and its name is also set.
            if (item.province == -1 || item.province_name == null) {
                viewHolder.provinceLayout.setError(String.format(error_empty, province));
                valid = false;
            }
            String city = getString(R.string.my_list_form_product_city);
            if (item.city == -1 || item.city_name == null) {
                viewHolder.cityLayout.setError(String.format(error_empty, city));
                valid = false;
            }
            String district = getString(R.string.my_list_form_product_district);
            if (item.district == -1 || item.district_name == null) {
                viewHolder.districtLayout.setError(String.format(error_empty, district));
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Cancelling in `onStop` keeps a late reply from touching views or the activity after the user
     * has left.
     */
    @Override
    public void onStop() {
        // Cancel the pending request
        if (strReq != null) {
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }
        super.onStop();
    }

    /**
     * While the dialog is showing, it finishes only when all five `uploadFlag` entries are false;
     * with flags false, false, true, false, false it waits for slot 2. When the dialog is not
     * showing, nothing is being uploaded, so it closes at once with `RESULT_OK`.
     */
    private synchronized void checkCloseDialog() {
        if (getActivity() == null) return;
        if (pDialog.isShowing()) {
            boolean isUploadFinished = true;
            for (int p=0; p<Item.N_IMAGES; p++)
                if (item.uploadFlag[p])
                    isUploadFinished = false;
            if (isUploadFinished) {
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

    private synchronized void clearUploadFlag(int position) {
        item.uploadFlag[position] = false;
        checkCloseDialog();
    }

    /**
     * Guards against showing the dialog twice when several slots start uploads.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes the next instance built on this object fill the form from the item again.
        isFirst = true;
    }

    /**
     * Called by the image adapter before it starts a crop, so the result lands in the slot the
     * user tapped.
     */
    @Override
    public void setImageIndex(int index) {
        imageIndex = index;
    }

    /**
     * Looks up every form view once per inflated layout, so handlers reach them through fields
     * rather than repeated `findViewById` calls.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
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
        public final RecyclerView useVariantList;
        public final LinearLayout categoryLayout;
        public final EditText categoryText;
        public final AppCompatEditText textBuyText;
        public final AppCompatEditText priceBeforeDiscountText;
        public final AppCompatEditText textQuantityText;
        public final View lineCategory;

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

            categoryLayout = view.findViewById(R.id.category_layout);
            categoryText = view.findViewById(R.id.list_category);
            textBuyText = view.findViewById(R.id.list_text_buy);
            priceBeforeDiscountText = view.findViewById(R.id.list_price_before_discount);
            textQuantityText = view.findViewById(R.id.list_text_quantity);
            lineCategory = view.findViewById(R.id.line_category);
        }
    }
}
