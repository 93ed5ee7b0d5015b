/*
 * Runs the edit screen for one existing list item: it fills a form from the shared Item, lets the
 * user change text fields, prices, labels and up to five image slots, then posts the changes or a
 * delete request to the server. A save first copies the form into the Item and posts the record.
 * When the server answers with the saved list, each filled image slot is uploaded by its own
 * request, and the screen closes with RESULT_OK once every upload has answered. Item.uploadFlag
 * and the progress dialog are the shared state that tells the upload callbacks when to close. Text
 * watchers clear field errors, and the scroll position survives state saving.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListActivity;
import com.renberel.kiospasjambi.adapter.app.CategoryLabelAdapter;
import com.renberel.kiospasjambi.adapter.mylist.MyListImageAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Category;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.customfont.CustomFontSwitch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosted by MyListActivity, whose Item it reads and edits directly, so changes made here
 * are visible to the activity and to the image adapter that holds the same Item.
 */
public class MyListPPOBUpdateFragment extends MyListFragment {
    //logging
    private static final String TAG = MyListPPOBUpdateFragment.class.getSimpleName();
    //web services
    private static final String TAG_UPDATE_PARTNER_PPOB = "update_my_list_ppob";
    /**
     * Each request tag is used both as the Volley queue tag and as the first bracket in log lines
     * for that request.
     */
    private static final String TAG_DELETE_LIST = "delete_list";
    private static final String TAG_SAVE_PARTNER_IMAGE = "save_my_list_image";
    //logging: web services
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    /**
     * Keys of the POST form fields sent to the server; they must match the names the server reads.
     */
    private static final String TAG_CHANGE_COMPONENT_VIEW_UID = "change_component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_CHANGE_PARENT_VIEW_UID = "change_parent_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    private static final String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";
    private static final String TAG_TEXT_ORDER = "text_order";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_POSITION = "position";
    private static final String TAG_LIST = "list";
    private static final String TAG_LABEL = "label";
    //data
    private static final String SCROLL_POSITION = "SCROLL_POSITION";
    /**
     * Makes the form load from the Item only on the first view creation of this fragment instance;
     * reset to true in onCreate and onDestroy.
     */
    private boolean isFirst = true;
    /**
     * Image slot, 0 to 4, that the next crop result is written into; set through setImageIndex.
     */
    private int imageIndex;
    private Item item;
    /**
     * Label chips built from item.label_default; only assigned when use_label_flag is 1, which is
     * also the only case in which getParams reads it.
     */
    private ArrayList<Category> categories;
    /**
     * Holds only the most recently created request, so onStop can cancel at most that one.
     */
    private StringRequest strReq;
    /**
     * Non-cancelable progress dialog shown during image uploads; whether it is showing decides how
     * checkCloseDialog behaves.
     */
    private ProgressDialog pDialog;
    //utility
    private PrefManager prefManager;
    //view
    private ViewHolder viewHolder;
    //adapter
    private MyListImageAdapter myListImageAdapter;

    /**
     * Enabling the options menu here makes onCreateOptionsMenu and onOptionsItemSelected run for
     * the save and delete actions.
     */
    public MyListPPOBUpdateFragment() {
        setHasOptionsMenu(true);
    }

    public static MyListPPOBUpdateFragment newInstance() {
        return new MyListPPOBUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new fragment instance must reload the form, so the flag starts true again.
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_list_ppob, container, false);

        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        init();

        // On later view recreations of the same instance the fields are not refilled from the
        // Item; loadList only reattaches the existing image adapter.
        if (isFirst) {
            isFirst = false;

            loadListData();
            loadList();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Picks one of two menu resources, both carrying the check and delete items, according to
        // the icon color preference.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_delete_black, menu);
        } else {
            inflater.inflate(R.menu.check_delete, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only crop results are handled; the cropped image URI goes into the slot chosen by
        // imageIndex.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Storing the URI in the shared Item is what later makes updateListOnline upload
                // this slot.
                item.imagesUri[imageIndex] = result.getUriContent();

                // Setting the same adapter again makes the pager rebuild its pages so the new
                // image shows.
                viewHolder.imagePager.setAdapter(myListImageAdapter);

                // Slot 0 is the one tied to the image error text, so filling it hides that
                // message.
                if (imageIndex == 0) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();

                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The parameter named item is the MenuItem and shadows the Item field; it is passed on so
        // the action can be disabled while a request runs and enabled again on failure.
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

        return super.onOptionsItemSelected(item);
    }

    private void init() {
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }
        prefManager = new PrefManager(getActivity());

        // this.item is read at once, so init relies on the host being MyListActivity and returning
        // a non-null Item; the hint is the price label formatted with the item's currency.
        viewHolder.priceLayout.setHint(String.format(Locale.getDefault(), getString(R.string.my_list_form_ppob_price_hint), this.item.currency));
        //animation loading variable
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // Each watcher clears its field's error as soon as the text changes, so messages set by
        // validateList disappear while the user edits.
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
        viewHolder.priceBeforeDiscountText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.priceBeforeDiscountLayout.setErrorEnabled(false);
            }
        });
        viewHolder.textOrderText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.textOrderLayout.setErrorEnabled(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reattaching the image adapter on every resume shows images chosen while the fragment was
        // paused, such as a finished crop.
        loadList();
    }

    private void loadListData() {
        viewHolder.nameText.setText(item.title);
        viewHolder.descriptionText.setText(item.content);
        viewHolder.priceText.setText(String.valueOf(item.price));
        viewHolder.purchasableCheck.setChecked(item.purchasable);
        viewHolder.priceBeforeDiscountText.setText(String.valueOf(item.price_before_discount));
        viewHolder.textOrderText.setText(item.text_order);

        // The adapter gets this fragment so it can call back into it, for example to set
        // imageIndex; it is created once and reused by loadList and onActivityResult.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        viewHolder.labelListLayout.setVisibility(View.GONE);
        viewHolder.labelList.setVisibility(View.GONE);
        // The label section stays hidden unless labels are enabled and at least one default label
        // exists.
        if (item.use_label_flag == 1) {
            categories = new ArrayList<>();
            if (item.label_default != null && item.label_default.length() > 0) {
                List<String> labels;
                // Saved labels are split on commas without trimming or lowercasing, so a saved
                // value counts as selected only if it already matches the trimmed lowercase
                // default exactly.
                if (item.label != null && item.label.length() > 0) {
                    labels = Arrays.asList(item.label.split(","));
                } else {
                    labels = new ArrayList<>();
                }
                // Example: label_default "Food, Drink" and label "food" give the chips ("food",
                // selected) and ("drink", not selected).
                for (String label_default : item.label_default.split(",")) {
                    categories.add(new Category(label_default.trim().toLowerCase(), labels.contains(label_default.trim().toLowerCase())));
                }
            }
            // Flexbox rows let the chips wrap from the left edge like words in a line.
            if (categories.size() > 0) {
                viewHolder.labelListLayout.setVisibility(View.VISIBLE);
                viewHolder.labelList.setVisibility(View.VISIBLE);

                CategoryLabelAdapter adapter = new CategoryLabelAdapter(getContext(), categories);
                viewHolder.labelList.setAdapter(adapter);

                FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
                layoutManager.setFlexDirection(FlexDirection.ROW);
                layoutManager.setJustifyContent(JustifyContent.FLEX_START);
                viewHolder.labelList.setLayoutManager(layoutManager);
            }
        }
    }

    private void loadList() {
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putIntArray(SCROLL_POSITION,
                new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            // The scroll is posted so it runs after the restored view has been laid out; scrolling
            // before layout would have no content height to move within.
            if (position != null)
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
        }
    }

    /**
     * Gates the save in order: form validation, network, login, then non-null field texts; every
     * branch that does not send a request enables the menu item again.
     */
    @SuppressWarnings("ConstantConditions")
    private void updateList(@NonNull MenuItem item) {
        // Disabling the check action prevents a second tap from sending a duplicate update while
        // this one is pending.
        item.setEnabled(false);

        if (validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // If any of these texts is null, the not-logged-in message is shown.
                    if (viewHolder.nameText.getText() != null && viewHolder.descriptionText.getText() != null
                            && viewHolder.priceBeforeDiscountText.getText() != null && viewHolder.textOrderText.getText() != null) {
                        String title = viewHolder.nameText.getText().toString();
                        String content = viewHolder.descriptionText.getText().toString();
                        int price_before_discount;
                        try {
                            // An empty field means no discount price and becomes 0; text that is
                            // not a valid int puts the parser's message on the field and aborts
                            // the save.
                            price_before_discount = viewHolder.priceBeforeDiscountText.getText().length() > 0
                                    ? Integer.parseInt(viewHolder.priceBeforeDiscountText.getText().toString())
                                    : 0;
                        } catch (NumberFormatException e) {
                            viewHolder.priceBeforeDiscountLayout.setError(e.getMessage());
                            item.setEnabled(true);
                            return;
                        }
                        String text_order = viewHolder.textOrderText.getText().toString();
                        boolean purchasable = viewHolder.purchasableCheck.isChecked();
                        // An empty price field gives 0; validateList demands a price only when the
                        // item is purchasable.
                        long price = 0;
                        String priceText = viewHolder.priceText.getText().toString();
                        if (priceText.length() > 0) {
                            price = Long.parseLong(priceText);
                        }

                        // The form values are written into the shared Item before sending, because
                        // getParams reads them from the Item, not from the views.
                        this.item.title = title;
                        this.item.content = content;
                        this.item.purchasable = purchasable;
                        this.item.price = price;
                        this.item.price_before_discount = price_before_discount;
                        this.item.text_order = text_order;

                        prefManager.setOrigin(this.item);

                        updateListOnline(item);
                    } else {
                        Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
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
     * Posts the edited record; on success it either closes the screen or starts one upload per
     * filled image slot, using the view_uid and title the server returns.
     */
    private void updateListOnline(final MenuItem item) {
        strReq = new StringRequest(Method.POST, ConstantsUrl.URL_PARTNER_UPDATE_PPOB, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_PARTNER_PPOB, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // A missing list object in a successful reply means nothing to upload
                        // against, so the screen closes right away.
                        if (!jObj.isNull(TAG_LIST)) {
                            JSONObject listObj = jObj.getJSONObject(TAG_LIST);
                            String viewUid = listObj.getString(TAG_VIEW_UID);
                            String title = listObj.getString(TAG_TITLE);

                            // Each filled slot is flagged true before its upload is queued;
                            // checkCloseDialog waits until every flag has been cleared by that
                            // upload's callback.
                            MyListPPOBUpdateFragment.this.item.uploadFlag = new boolean[5];
                            for (int i = 0; i < 5; i++) {
                                if (MyListPPOBUpdateFragment.this.item.imagesUri[i] != null) {
                                    MyListPPOBUpdateFragment.this.item.uploadFlag[i] = true;

                                    saveListImageOnline(item, viewUid, title, i);
                                } else {
                                    MyListPPOBUpdateFragment.this.item.uploadFlag[i] = false;
                                }
                            }

                            // Covers the case with no images: no upload showed the dialog, so
                            // checkCloseDialog closes the screen at once.
                            checkCloseDialog();
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_PARTNER_PPOB, ConstantsTag.TAG_LOG_ERROR, msg));

                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only logs and enables the action again; unlike a server error
                // it shows no toast.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_PARTNER_PPOB, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                item.setEnabled(true);
            }
        }) {
            // Volley calls getParams when it builds the request body, so the values come from the
            // Item as it is at send time.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, MyListPPOBUpdateFragment.this.item.component_view_uid);
                params.put(TAG_VIEW_UID, MyListPPOBUpdateFragment.this.item.view_uid);
                params.put(TAG_TITLE, MyListPPOBUpdateFragment.this.item.title);
                params.put(TAG_CONTENT, MyListPPOBUpdateFragment.this.item.content);
                params.put(TAG_PURCHASABLE, MyListPPOBUpdateFragment.this.item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(MyListPPOBUpdateFragment.this.item.price));
                // A discount price of 0 or less is left out of the request entirely.
                if (MyListPPOBUpdateFragment.this.item.price_before_discount > 0) {
                    params.put(TAG_PRICE_BEFORE_DISCOUNT, String.valueOf(MyListPPOBUpdateFragment.this.item.price_before_discount));
                }
                params.put(TAG_TEXT_ORDER, MyListPPOBUpdateFragment.this.item.text_order);
                // The change markers are sent only when set; their absence is how the server sees
                // no change of menu or parent.
                if (MyListPPOBUpdateFragment.this.item.change_menu) {
                    params.put(TAG_CHANGE_COMPONENT_VIEW_UID, "1");
                }
                if (MyListPPOBUpdateFragment.this.item.change_parent) {
                    params.put(TAG_CHANGE_PARENT_VIEW_UID, "1");
                    if (MyListPPOBUpdateFragment.this.item.parent_view_uid != null) {
                        params.put(TAG_PARENT_VIEW_UID, MyListPPOBUpdateFragment.this.item.parent_view_uid);
                    }
                }
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                // Joins the selected chip names with commas: selected a and c out of a, b, c
                // builds ",a,c", and dropping the first character sends "a,c". With none selected
                // an empty label is sent, clearing the labels.
                if (MyListPPOBUpdateFragment.this.item.use_label_flag == 1 && categories.size() > 0) {
                    String label = "";
                    for (Category category : categories) {
                        if (category.selected) {
                            label += "," + category.name;
                        }
                    }

                    params.put(TAG_LABEL, label.length() > 0 ? label.substring(1) : label);
                }

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_PARTNER_PPOB);
    }

    /**
     * Asks for confirmation first; the action stays enabled until the user confirms, and only the
     * network and login checks run before the dialog.
     */
    @SuppressWarnings("ConstantConditions")
    private void deleteList(@NonNull final MenuItem item) {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                // Only the positive button sends the delete; cancel just closes the dialog.
                AlertDialog dialog = new Builder(getActivity())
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
        // Disabled only once the delete is confirmed, so a cancelled dialog leaves the action
        // usable.
        item.setEnabled(false);

        strReq = new StringRequest(Method.POST, ConstantsUrl.URL_PARTNER_DELETE, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // The list is gone, so the screen closes and tells the caller with
                        // RESULT_OK.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_ERROR, msg));

                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to post url
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, MyListPPOBUpdateFragment.this.item.component_view_uid);
                params.put(TAG_VIEW_UID, MyListPPOBUpdateFragment.this.item.view_uid);
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_LIST);
    }

    /**
     * Uploads the image in one slot for the record identified by viewUid; several calls can be
     * pending at once, one per filled slot.
     */
    private void saveListImageOnline(final MenuItem item, final String viewUid, final String title, final int index) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        // The dialog is shared by all uploads; showDialog leaves it alone if an earlier upload
        // already showed it.
        showDialog();

        // Each call replaces strReq, so after several uploads the field refers only to the last
        // one.
        strReq = new StringRequest(Method.POST, ConstantsUrl.URL_PARTNER_UPLOAD_IMAGE, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_PARTNER_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (error) {
                        String msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_PARTNER_IMAGE, ConstantsTag.TAG_LOG_ERROR, msg));

                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                    // The slot is cleared whether the server accepted the image or not, so one
                    // failed upload cannot keep the screen open; the error branch and both failure
                    // paths below do the same.
                    MyListPPOBUpdateFragment.this.item.uploadFlag[index] = false;
                    checkCloseDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                    MyListPPOBUpdateFragment.this.item.uploadFlag[index] = false;
                    checkCloseDialog();
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_PARTNER_IMAGE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
                MyListPPOBUpdateFragment.this.item.uploadFlag[index] = false;
                checkCloseDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The image type is the extension taken from the URI path, for example "jpg" for a
                // path ending in ".jpg"; it is sent both to getStringImage and as its own field.
                Uri uri = Uri.fromFile(new File(MyListPPOBUpdateFragment.this.item.imagesUri[index].getPath()));
                String type = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                Bitmap bitmap = null;
                try {
                    // MediaStore.getBitmap is used below API 28 and ImageDecoder from API 28 on,
                    // where it is available.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        //noinspection deprecation
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), MyListPPOBUpdateFragment.this.item.imagesUri[index]);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), MyListPPOBUpdateFragment.this.item.imagesUri[index]);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }
                    // The bitmap is scaled down to the max width and height from integer resources
                    // before encoding, which keeps the POST body bounded.
                    bitmap = FunctionsGlobal.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String image = FunctionsGlobal.getStringImage(bitmap, type);

                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, title);
                params.put(TAG_VIEW_UID, viewUid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, type);
                // The slot index tells the server which of the five positions this image fills.
                params.put(TAG_POSITION, String.valueOf(index));
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_PARTNER_IMAGE);
    }

    /**
     * Checks every field before returning, rather than stopping at the first failure, so the user
     * sees all errors at once; returns false if any check fails.
     */
    private Boolean validateList() {
        boolean result = true;
        String formError = getString(R.string.form_error_empty);
        String formErrorMinLength = getString(R.string.form_error_min_length);
        String title;
        String value;
        int minLength;

        // Name and description are checked the same way: empty gives the empty-field message with
        // the field's title, and shorter than the min-length resource gives the min-length message
        // with the title and limit.
        title = getString(R.string.my_list_form_digital_name);
        //noinspection ConstantConditions
        if (viewHolder.nameText.length() == 0) {
            value = String.format(formError, title);

            viewHolder.nameLayout.setError(value);

            result = false;
        } else {
            minLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
            if (viewHolder.nameText.length() < minLength) {
                value = String.format(formErrorMinLength, title, minLength);

                viewHolder.nameLayout.setError(value);

                result = false;
            }
        }

        title = getString(R.string.my_list_form_ppob_description);
        //noinspection ConstantConditions
        if (viewHolder.descriptionText.length() == 0) {
            value = String.format(formError, title);

            viewHolder.descriptionLayout.setError(value);

            result = false;
        } else {
            minLength = getResources().getInteger(R.integer.my_list_form_ppob_description_min_length);
            if (viewHolder.descriptionText.length() < minLength) {
                value = String.format(formErrorMinLength, title, minLength);

                viewHolder.descriptionLayout.setError(value);

                result = false;
            }
        }

        // A price is required only for a purchasable item; a non-purchasable item may be saved
        // with an empty price, which updateList turns into 0.
        if (viewHolder.purchasableCheck.isChecked()) {
            title = getString(R.string.my_list_form_ppob_price);
            //noinspection ConstantConditions
            if (viewHolder.priceText.length() == 0) {
                value = String.format(formError, title);

                viewHolder.priceLayout.setError(value);

                result = false;
            }
        }

        return result;
    }

    @Override
    public void onStop() {
        // The last request is cancelled only when the upload dialog is not showing, so uploads in
        // progress keep running when the screen stops.
        if (strReq != null && !pDialog.isShowing()) {
            strReq.cancel();
        }

        super.onStop();
    }

    private void checkCloseDialog() {
        // Example: images in slots 0 and 2 give flags [true, false, true, false, false]; after
        // slot 2 answers, slot 0 still holds the method at the return; after slot 0 answers every
        // flag is false, so the dialog closes and the screen finishes.
        if (pDialog.isShowing()) {
            for (int i = 0; i < 5; i++) {
                if (item.uploadFlag[i]) {
                    return;
                }
            }
            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            // With the dialog not showing, no upload is counted and the screen finishes at once
            // with RESULT_OK.
            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Guards against showing the dialog a second time when several uploads start back to back.
     */
    private void showDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resets the flag so that if this instance is created again its form is filled from the
        // Item anew.
        isFirst = true;
    }

    /**
     * Called with the image slot the next crop result belongs to; onActivityResult writes the
     * cropped URI into that slot.
     */
    @Override
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Caches the form's views, looked up once per inflated layout and kept as the root view's tag.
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
        public final AppCompatEditText priceText;
        public final TextInputLayout priceLayout;
        public final RecyclerView labelList;
        public final LinearLayout labelListLayout;
        public final AppCompatEditText priceBeforeDiscountText;
        public final TextInputLayout priceBeforeDiscountLayout;
        public final AppCompatEditText textOrderText;
        public final TextInputLayout textOrderLayout;

        /**
         * Every id must exist in the inflated layout; the fragment uses these fields without null
         * checks.
         */
        public ViewHolder(final View rootView) {
            scrollView = rootView.findViewById(R.id.scroll_view);
            imagePager = rootView.findViewById(R.id.image_pager);
            imageErrorText = rootView.findViewById(R.id.image_error);
            nameText = rootView.findViewById(R.id.list_name);
            nameLayout = rootView.findViewById(R.id.list_name_layout);
            descriptionText = rootView.findViewById(R.id.list_description);
            descriptionLayout = rootView.findViewById(R.id.list_description_layout);
            purchasableCheck = rootView.findViewById(R.id.list_purchasable);
            priceText = rootView.findViewById(R.id.list_price);
            priceLayout = rootView.findViewById(R.id.list_price_layout);
            labelList = rootView.findViewById(R.id.label_list);
            labelListLayout = rootView.findViewById(R.id.label_list_layout);
            priceBeforeDiscountText = rootView.findViewById(R.id.list_price_before_discount);
            priceBeforeDiscountLayout = rootView.findViewById(R.id.list_price_before_discount_layout);
            textOrderText = rootView.findViewById(R.id.list_text_order);
            textOrderLayout = rootView.findViewById(R.id.list_text_order_layout);
        }
    }
}
