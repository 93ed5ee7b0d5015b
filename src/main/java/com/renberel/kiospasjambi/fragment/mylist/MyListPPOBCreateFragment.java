/*
 * Shows a form for creating a PPOB list entry: up to five cropped images in a pager, name,
 * description, a purchasable switch, prices, an order text and optional label chips. On the first
 * view creation it posts to the partner-info endpoint, and the reply sets the currency in the
 * price hint and whether label chips appear. The check menu item runs validateList and copies the
 * form into the shared Item from MyListActivity. It then posts the create request, and for each
 * filled image slot sends a separate upload request. item.uploadFlag tracks the uploads that have
 * not answered yet, and checkCloseDialog finishes the activity with RESULT_OK once none are left.
 * The fields item, strReq, pDialog, use_label_flag and categories are shared between these steps.
 */
package com.renberel.kiospasjambi.fragment.mylist;

import static android.app.Activity.RESULT_OK;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_APPUID;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_CROP_IMAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_HL;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_RESPONSE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_TOKEN;
import static com.renberel.kiospasjambi.helper.utility.ConstantsUrl.URL_PARTNER_CREATE_PPOB;
import static com.renberel.kiospasjambi.helper.utility.ConstantsUrl.URL_PARTNER_INFO;
import static com.renberel.kiospasjambi.helper.utility.ConstantsUrl.URL_PARTNER_UPLOAD_IMAGE;

import android.app.ProgressDialog;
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
import androidx.appcompat.widget.AppCompatEditText;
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
import com.renberel.kiospasjambi.adapter.app.CategoryLabelAdapter;
import com.renberel.kiospasjambi.adapter.mylist.MyListImageAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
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

public class MyListPPOBCreateFragment extends MyListFragment {
    private final static String TAG = MyListPPOBCreateFragment.class.getSimpleName();

    /**
     * Tags for the three requests; each is used in log lines and as the request queue tag for its
     * request.
     */
    private final static String TAG_CREATE_MY_LIST_PPOB = "create_my_list_ppob";
    private final static String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private final static String TAG_VIEW_MY_LIST_INFO = "view_my_list_info";

    /**
     * POST parameter and JSON keys; the same key can serve as a request parameter and as a
     * response field.
     */
    private final static String TAG_VIEW_UID = "view_uid";
    private final static String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private final static String TAG_PARENT_VIEW_UID = "parent_view_uid";

    private final static String TAG_TITLE = "title";
    private final static String TAG_CONTENT = "content";
    private final static String TAG_PURCHASABLE = "purchasable";
    private final static String TAG_PRICE = "price";
    private final static String TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount";
    private final static String TAG_TEXT_ORDER = "text_order";
    private final static String TAG_LABEL = "label";
    private final static String TAG_LABEL_DEFAULT = "label_default";
    private final static String TAG_IMAGE = "image";
    private final static String TAG_IMAGE_TYPE = "image_type";
    private final static String TAG_POSITION = "position";

    /**
     * Keys read from the "list" object of the partner-info response.
     */
    private final static String TAG_USE_LABEL_FLAG = "use_label_flag";
    private final static String TAG_LIST = "list";
    private final static String TAG_CURRENCY = "currency";

    /**
     * Bundle key for a two-element [scrollX, scrollY] array written in onSaveInstanceState.
     */
    private final static String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Gates the one-time load in onCreateView. onCreate and onDestroy reset it, so a new view on a
     * surviving instance does not fetch partner info again.
     */
    private boolean isFirst = true;
    /**
     * Set from the info response; only the value 1 shows label chips and adds the label parameter
     * to the create request.
     */
    private int use_label_flag = 0;
    private PrefManager prefManager;
    /**
     * Holds the most recently built request. Each of viewListOnline, saveListOnline and
     * saveListImageOnline overwrites it, and onStop acts on whatever it holds then.
     */
    private StringRequest strReq;
    /**
     * Non-cancelable dialog shown while images upload. Whether it is showing decides how
     * checkCloseDialog and onStop behave.
     */
    private ProgressDialog pDialog;
    /**
     * Item shared with the host activity and the image adapter. Form values are written into it
     * before the create request, and the request's getParams reads them from it.
     */
    private Item item;
    private MyListImageAdapter myListImageAdapter;
    private ViewHolder viewHolder;

    /**
     * Stays null until an info response arrives with use_label_flag 1. The selected flag of each
     * entry is read when the label parameter is built.
     */
    private ArrayList<Category> categories;
    /**
     * Slot in item.imagesUri that the next crop result fills.
     */
    private int imageIndex;

    public static MyListPPOBCreateFragment newInstance() {
        return new MyListPPOBCreateFragment();
    }

    /**
     * Resets isFirst so a newly created fragment instance loads partner info in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_list_ppob, container, false);

        // The holder must exist before init, because init wires listeners and the adapter through
        // it. The holder is also stored as the root view's tag.
        viewHolder = new ViewHolder(v);
        v.setTag(viewHolder);
        init();

        // Runs only once per instance, after init has set prefManager and item, because loading
        // and the info request read both.
        if (isFirst) {
            isFirst = false;
            prefManager.getOrigin(item);
            loadList();
            viewList();
        }

        return v;
    }

    /**
     * Enables the options menu so onCreateOptionsMenu and onOptionsItemSelected are called for
     * this fragment.
     */
    public MyListPPOBCreateFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Picks one of two check-menu resources by the icon-colour preference.
        // onOptionsItemSelected acts only on R.id.check.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        } else {
            inflater.inflate(R.menu.check, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success, stores the cropped content Uri in slot imageIndex and sets the adapter again
        // so the pager redraws. Only slot 0 clears the image error, because validateList requires
        // only slot 0.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                item.imagesUri[imageIndex] = result.getUriContent();
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                if (imageIndex == 0) viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Hides the keyboard, then saveList, which disables this menu item until the attempt ends.
        if (itemId == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            saveList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // Takes the Item only from a MyListActivity host; with any other host the field keeps its
        // previous value.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        // The preference manager is created here, so every use of prefManager must come after
        // init.
        prefManager = new PrefManager(getActivity());

        //Init Progress Dialog
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // The adapter gets strReq as it stands at this moment; later assignments to the field are
        // not seen through that argument.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, MyListPPOBCreateFragment.this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

        // This and the next four watchers clear the error on their TextInputLayout as soon as the
        // text changes. The error shown by validateList therefore disappears when the user starts
        // correcting the field.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        viewHolder.priceText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        viewHolder.priceBeforeDiscountText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                viewHolder.priceBeforeDiscountLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        viewHolder.textOrderText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                viewHolder.textOrderLayout.setErrorEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        // Defaults to purchasable, which makes the price required in validateList unless the user
        // turns the switch off.
        viewHolder.purchasableCheck.setChecked(true);
    }

    @Override
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the adapter again on every resume so the pager shows any image Uris changed while
        // the fragment was paused.
        loadList();
    }

    private void loadList() {
        // Setting the same adapter again makes the ViewPager rebuild its pages from
        // item.imagesUri.
        viewHolder.imagePager.setAdapter(myListImageAdapter);
    }

    private void viewList() {
        // When offline, only a toast is shown. Because isFirst is already false, the info fetch is
        // not retried for this instance.
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewListOnline();
        } else {
            Toast.makeText(getContext(),
                    R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void viewListOnline() {
        strReq = new StringRequest(Request.Method.POST,
                URL_PARTNER_INFO,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,
                                String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj =new JSONObject(response);
                            // The form is configured only when error is false and "list" is
                            // present and not JSON null; otherwise nothing changes.
                            boolean error = jObj.getBoolean(TAG_ERROR);
                            if (!error) {
                                if (!jObj.isNull(TAG_LIST)) {
                                    JSONObject list = jObj.getJSONObject(TAG_LIST);
                                    use_label_flag = list.getInt(TAG_USE_LABEL_FLAG);
                                    String label_default = list.getString(TAG_LABEL_DEFAULT);
                                    // currency stays null when the key is missing or JSON null,
                                    // and is passed into the hint format as it is.
                                    String currency = null;
                                    if (!list.isNull(TAG_CURRENCY)) {
                                        currency = list.getString(TAG_CURRENCY);
                                    }

                                    viewHolder.priceLayout.setHint(String.format(Locale.getDefault(), getString(R.string.my_list_form_ppob_price_hint), currency));

                                    // Labels are hidden first and shown only when the flag is 1
                                    // and at least one label was parsed. A repeated response
                                    // therefore never leaves stale chips visible.
                                    viewHolder.labelListLayout.setVisibility(View.GONE);
                                    viewHolder.labelList.setVisibility(View.GONE);
                                    if (use_label_flag == 1) {
                                        categories = new ArrayList<>();
                                        // Example: "Alpha, Beta ,gamma" becomes alpha, beta and
                                        // gamma, all unselected. An empty string gives no labels.
                                        // "a,,b" keeps an empty middle entry, because split drops
                                        // only trailing empty strings.
                                        if (label_default.length() > 0) {
                                            String[]  items = label_default.split(",");
                                            for (String item : items) {
                                                categories.add(new Category(item.trim().toLowerCase(), false));
                                            }
                                        }

                                        if (categories.size() > 0) {
                                            viewHolder.labelListLayout.setVisibility(View.VISIBLE);
                                            viewHolder.labelList.setVisibility(View.VISIBLE);

                                            CategoryLabelAdapter categoryLabelAdapter = new CategoryLabelAdapter(getContext(), categories);
                                            viewHolder.labelList.setAdapter(categoryLabelAdapter);
                                            // Flexbox in row direction from the start edge, so
                                            // label chips flow left to right in rows.
                                            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
                                            layoutManager.setFlexDirection(FlexDirection.ROW);
                                            layoutManager.setJustifyContent(JustifyContent.FLEX_START);
                                            viewHolder.labelList.setLayoutManager(layoutManager);
                                        }
                                    }
                                }
                            } else {
                                // Error message
                                String errorMsg = jObj.getString(TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(),
                                        errorMsg, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // A malformed response is only printed; the form keeps its default
                            // hint and hidden labels.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure on the info request is only logged; the user sees no message.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_INFO, TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();
                // The info request identifies the component through item.component_view_uid, so
                // item must be set by init before this runs.
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST_INFO);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the scroll offsets so onViewStateRestored can return to the same spot.
        outState.putIntArray(SCROLL_POSITION,
                new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            // The scroll is posted to the view's queue so it runs after layout, when the content
            // height is known and scrollTo can reach the saved offset.
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            if(position != null)
                viewHolder.scrollView.post(new Runnable()
                {   public void run() {
                    viewHolder.scrollView.scrollTo(position[0], position[1]); }
                });
        }
    }

    private void saveList(@NonNull MenuItem menuItem) {
        // The menu item is disabled to block repeated submits. Every early exit below enables it
        // again. On the request path it stays disabled until a failure handler re-enables it or
        // the activity finishes.
        menuItem.setEnabled(false);

        if (validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // The null checks guard the toString calls below. A failed login check and a null
                // text share the same not-logged-in toast.
                if (!prefManager.isLoggedIn() || viewHolder.nameText.getText() == null || viewHolder.descriptionText.getText() == null
                        || viewHolder.priceBeforeDiscountText.getText() == null || viewHolder.textOrderText.getText() == null) {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                    return;
                }

                String title = viewHolder.nameText.getText().toString();
                String content = viewHolder.descriptionText.getText().toString();
                // An empty field means 0, and saveListOnline omits the parameter for 0. Text that
                // does not parse as an int, such as "12a", puts the exception message on the
                // field, re-enables the item and aborts.
                int price_before_discount = 0;
                if (viewHolder.priceBeforeDiscountText.getText().length() > 0) {
                    try {
                        price_before_discount = Integer.parseInt(viewHolder.priceBeforeDiscountText.getText().toString());
                    } catch (NumberFormatException e) {
                        viewHolder.priceBeforeDiscountLayout.setError(e.getMessage());
                        menuItem.setEnabled(true);
                        return;
                    }
                }
                String text_order = viewHolder.textOrderText.getText().toString();
                boolean purchasable = viewHolder.purchasableCheck.isChecked();

                // An empty price becomes 0. This can only pass validation when purchasable is off,
                // since the price is required only when the switch is on.
                long price = 0;
                String priceString = viewHolder.priceText.getText().toString();
                if (priceString.length() > 0) {
                    price = Long.parseLong(priceString);
                }

                // The values are copied into item before setOrigin and the request, because the
                // request's getParams reads them from item when it runs.
                item.title = title;
                item.content = content;
                item.purchasable = purchasable;
                item.price = price;
                item.price_before_discount = price_before_discount;
                item.text_order = text_order;

                prefManager.setOrigin(item);

                saveListOnline(menuItem);
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        } else {
            menuItem.setEnabled(true);
        }
    }

    private void saveListOnline(@NonNull MenuItem menuItem) {
        // Posts the create request. Images are uploaded only after this request succeeds, because
        // each upload needs the view_uid and title it returns.
        strReq = new StringRequest(Request.Method.POST,
                URL_PARTNER_CREATE_PPOB,
                response -> {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PPOB, TAG_LOG_RESPONSE, response));
                    try {
                        JSONObject jObj =new JSONObject(response);
                        boolean error = jObj.getBoolean(TAG_ERROR);
                        if (!error) {
                            // With a "list" object the images are uploaded; with no list the
                            // activity finishes with RESULT_OK at once.
                            if (!jObj.isNull(TAG_LIST)) {
                                JSONObject list = jObj.getJSONObject(TAG_LIST);
                                String view_uid = list.getString(TAG_VIEW_UID);
                                String name = list.getString(TAG_TITLE);

                                // A new flag array marks each filled slot as pending before its
                                // upload starts. Example: images in slots 0 and 2 give flags
                                // [true, false, true, false, false] and two upload requests.
                                item.uploadFlag = new boolean[5];
                                for (int i = 0; i < 5; i++) {
                                    if (item.imagesUri[i] != null) {
                                        item.uploadFlag[i] = true;
                                        saveListImageOnline(menuItem, view_uid, name, i);
                                    } else {
                                        item.uploadFlag[i] = false;
                                    }
                                }
                                // Closes at once if nothing is pending; otherwise the call from
                                // the last upload handler to answer does the closing.
                                checkCloseDialog();
                            } else {
                                getActivity().setResult(RESULT_OK);
                                getActivity().finish();
                            }
                        } else {
                            // Error message
                            String errorMsg = jObj.getString(TAG_ERROR_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PPOB, TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(),
                                    errorMsg, Toast.LENGTH_SHORT).show();
                            // Server, parse and network failures of the create request each
                            // re-enable the menu item so the user can retry.
                            menuItem.setEnabled(true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        menuItem.setEnabled(true);
                    }
                }, error -> {
            Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PPOB, TAG_LOG_ERROR, error.getMessage()));
            menuItem.setEnabled(true);
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Post params
                Map<String, String> params = new HashMap<>();

                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                // Sends the switch as "1" or "0". A zero price_before_discount and a null
                // parent_view_uid are left out of the request entirely.
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));
                if (item.price_before_discount > 0) {
                    params.put(TAG_PRICE_BEFORE_DISCOUNT, String.valueOf(item.price_before_discount));
                }
                params.put(TAG_TEXT_ORDER, item.text_order);
                if (item.parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }
                params.put(TAG_APPUID, getString(R.string.app_view_uid));

                // Joins the selected label names with commas. Example: alpha selected, beta not,
                // gamma selected builds ",alpha,gamma", and the leading comma is cut off to give
                // "alpha,gamma". When none are selected an empty label is still sent.
                if (use_label_flag == 1 && categories.size() > 0) {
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
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PPOB);
    }

    /**
     * Uploads the image in one slot, encoded as a string, under the entry created by
     * saveListOnline. Several of these requests can be in flight at once.
     */
    private void saveListImageOnline(MenuItem menuItem,
                                     String view_uid, String name, final int position) {
        // showDialog shows the dialog only if it is not already showing, so the second and later
        // uploads reuse the same dialog.
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();
        strReq = new StringRequest(Request.Method.POST,
                URL_PARTNER_UPLOAD_IMAGE,
                response -> {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, TAG_LOG_RESPONSE, response));
                    try {
                        JSONObject jObj =new JSONObject(response);
                        boolean error = jObj.getBoolean(TAG_ERROR);
                        // A server error is shown and the menu item re-enabled, but the slot's
                        // flag is still cleared. The activity therefore finishes once every upload
                        // has answered, whether or not each one succeeded.
                        if (error) {
                            // Error message
                            String errorMsg = jObj.getString(TAG_ERROR_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            menuItem.setEnabled(true);
                        }

                        item.uploadFlag[position] = false;
                        checkCloseDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        menuItem.setEnabled(true);
                        item.uploadFlag[position] = false;
                        checkCloseDialog();
                    }
                }, error -> {
            Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, TAG_LOG_ERROR, error.getMessage()));
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            menuItem.setEnabled(true);
            item.uploadFlag[position] = false;
            checkCloseDialog();
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The extension is taken from the text after the last dot in the Uri path, for
                // example "jpg" for a path ending in ".jpg". It is sent as image_type and passed
                // to the encoder.
                String extension = null;

                Uri uri = Uri.fromFile(new File(item.imagesUri[position].getPath()));
                extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

                //convert uri to bitmap
                Bitmap bitmap = null;

                try {
                    // Below API 28 the bitmap is read through MediaStore; from API 28 on,
                    // ImageDecoder is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), item.imagesUri[position]);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }

                    // Scales the bitmap down to the max width and height stored as integer
                    // resources before it is encoded.
                    bitmap = FunctionsGlobal.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String image = FunctionsGlobal.getStringImage(bitmap, extension);
                // Post params
                Map<String, String> params = new HashMap<>();

                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_TITLE, name);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, extension);
                // Tells the server which slot, 0 to 4, this image fills.
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
    }

    /**
     * Checks every rule instead of stopping at the first failure, so all invalid fields show their
     * errors at the same time.
     */
    private Boolean validateList() {
        Boolean valid = true;

        String form_error_empty = getString(R.string.form_error_empty);
        String form_error_min_length = getString(R.string.form_error_min_length);

        String name = getString(R.string.my_list_form_digital_name);
        int nameMinLength = getResources().getInteger(R.integer.my_list_form_name_min_length);

        // An empty name gets the empty-field message and a short one gets the minimum-length
        // message. Example: with a minimum of 3, "ab" gets the length error.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(form_error_empty, name));
            valid = false;
        } else if (viewHolder.nameText.length() < nameMinLength) {
            viewHolder.nameLayout.setError(String.format(form_error_min_length, name, nameMinLength));
            valid = false;
        }

        String description = getString(R.string.my_list_form_ppob_description);
        int descriptionMinLength = getResources().getInteger(R.integer.my_list_form_ppob_description_min_length);
        // Description uses the same empty-or-too-short rule, with its own minimum length resource.
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(form_error_empty, description));
            valid = false;
        } else if (viewHolder.descriptionText.length() < descriptionMinLength) {
            viewHolder.descriptionLayout.setError(String.format(form_error_min_length, description, descriptionMinLength));
            valid = false;
        }

        // Price is required only while the purchasable switch is on.
        if (viewHolder.purchasableCheck.isChecked()) {
            String price = getString(R.string.my_list_form_ppob_price);
            if (viewHolder.priceText.length() == 0) {
                viewHolder.priceLayout.setError(String.format(form_error_empty, price));
                valid = false;
            }
        }

        // Only the first image slot is required; the other four are optional.
        if (item.imagesUri[0] == null) {
            String image = getString(R.string.my_list_form_image);
            viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            viewHolder.imageErrorText.setText(String.format(form_error_empty, image));
            valid = false;
        }

        return valid;
    }

    @Override
    public void onStop() {
        // Acts only when no upload dialog is showing, so uploads in progress are left to finish.
        // If the held request has not delivered a response yet, the menu is rebuilt, which
        // restores the check item disabled by saveList. Then the held request is cancelled.
        if(strReq!=null && !pDialog.isShowing()) {
            if (!strReq.hasHadResponseDelivered()) getActivity().invalidateOptionsMenu();
            strReq.cancel();
        }
        super.onStop();
    }

    private void checkCloseDialog() {
        // Returns if the fragment has no activity, since dismissing, setting a result and
        // finishing all need one.
        if (getActivity() == null) return;
        // While the dialog is showing, any pending flag makes it wait. Example: flags [false,
        // false, true, false, false] return here, and the call after slot 2 answers finishes. When
        // the dialog was never shown, for example because no upload started, the method finishes
        // right away.
        if (pDialog.isShowing()) {
            for (int i = 0; i < 5; i++) {
                if (item.uploadFlag[i]) {
                    return;
                }
            }

            pDialog.dismiss();
            getActivity().setResult(RESULT_OK);
            getActivity().finish();
        } else {
            pDialog.dismiss();
            getActivity().setResult(RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Calling show on a dialog that is already showing is skipped, which lets several uploads call
     * this in turn.
     */
    private void showDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resets isFirst when the fragment is destroyed.
        isFirst = true;
    }

    /**
     * Looks up each form view once, so the rest of the fragment works through these fields instead
     * of repeated findViewById calls.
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

        public ViewHolder(View v) {
            scrollView = v.findViewById(R.id.scroll_view);
            imagePager = v.findViewById(R.id.image_pager);
            imageErrorText = v.findViewById(R.id.image_error);
            nameText = v.findViewById(R.id.list_name);
            nameLayout = v.findViewById(R.id.list_name_layout);
            descriptionText = v.findViewById(R.id.list_description);
            descriptionLayout = v.findViewById(R.id.list_description_layout);
            purchasableCheck = v.findViewById(R.id.list_purchasable);
            priceText = v.findViewById(R.id.list_price);
            priceLayout = v.findViewById(R.id.list_price_layout);
            labelList = v.findViewById(R.id.label_list);
            labelListLayout = v.findViewById(R.id.label_list_layout);
            priceBeforeDiscountText = v.findViewById(R.id.list_price_before_discount);
            priceBeforeDiscountLayout = v.findViewById(R.id.list_price_before_discount_layout);
            textOrderText = v.findViewById(R.id.list_text_order);
            textOrderLayout = v.findViewById(R.id.list_text_order_layout);
        }
    }
}
