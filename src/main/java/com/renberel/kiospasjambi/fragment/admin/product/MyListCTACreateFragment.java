/*
 * Creates a call-to-action list entry for an admin product list, then uploads its images. The form
 * shows only when the item's premium_flag is set. A spinner picks the button style and decides
 * which extra fields appear. The check menu item runs saveList, which validates the form, copies
 * the fields into the shared Item and posts it with Volley. On success, each filled image slot is
 * sent as a multipart upload on its own thread. A progress dialog stays up until every uploadFlag
 * entry is cleared, and then the hosting activity finishes with RESULT_OK.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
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
import com.renberel.kiospasjambi.adapter.admin.product.MyListImageAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.MainEnum;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.widget.dialog.SelectMyFormDialog;
import com.renberel.kiospasjambi.widget.dialog.SelectMyListDialog;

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

public class MyListCTACreateFragment extends MyListFragment {
    private static final String TAG = MyListCTACreateFragment.class.getSimpleName();

    /**
     * Request tags serve two purposes: the create request is queued under TAG_CREATE_MY_LIST_CTA,
     * and both tags prefix the log lines for the create and image-upload responses.
     */
    private static final String TAG_CREATE_MY_LIST_CTA = "create_my_list_CTA";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private static final String TAG_SELECT_MY_APP_LIST = "select_my_app_list";
    /**
     * Form field names for the create request and the multipart upload; TAG_VIEW_UID and TAG_TITLE
     * are also the keys read from the create response's data object.
     */
    private static final String TAG_TYPE = "type";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_STYLE = "style";
    private static final String TAG_LABEL_SEARCH = "label_search";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_LABEL = "label";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_POSITION = "position";
    private MyListImageAdapter myListImageAdapter;

    /**
     * Set only in onCreate and onDestroy and cleared on the first onCreateView, so loadList runs
     * from onCreateView once per fragment instance while setPremiumOnly runs on every view
     * creation.
     */
    private boolean isFirst = true;
    private PrefManager prefManager;
    /**
     * Image slot that the next crop result fills; setImageIndex writes it and onActivityResult
     * reads it.
     */
    private int imageIndex;
    private SelectMyListDialog selectMyListDialog;
    private SelectMyFormDialog selectMyFormDialog;
    private ProgressDialog pDialog;
    private Item item;
    /**
     * Holds the pending create request so onStop can cancel it; it is still null when init hands
     * it to the image adapter on the first view creation.
     */
    private StringRequest strReq;

    public static MyListCTACreateFragment newInstance() {
        return new MyListCTACreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the first-load flag so a newly created fragment loads its list on the first
        // onCreateView.
        isFirst = true;
    }

    /**
     * Caches the form's views from one inflated layout; onCreateView stores it as the root view's
     * tag and in the viewHolder field.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final TextInputLayout descriptionLayout;
        public final EditText descriptionText;
        public final TextView descriptionErrorText;
        public final TextView premiumOnlyView;
        public final Spinner styleSpinner;
        public final Button selectProductButton;
        public final LinearLayout categoryLayout;
        public final EditText categoryText;
        public final EditText labelText;
        public final TextInputLayout labelLayout;
        public final TextView labelNoteView;

        public ViewHolder(View view) {
            this.scrollView = view.findViewById(R.id.scroll_view);
            this.imagePager = view.findViewById(R.id.image_pager);
            this.imageErrorText = view.findViewById(R.id.image_error);
            this.nameText = view.findViewById(R.id.list_name);
            this.nameLayout = view.findViewById(R.id.list_name_layout);
            this.descriptionLayout = view.findViewById(R.id.list_description_layout);
            this.descriptionText = view.findViewById(R.id.list_description);
            this.descriptionErrorText = view.findViewById(R.id.description_error);
            this.premiumOnlyView = view.findViewById(R.id.premium_only);
            this.styleSpinner = view.findViewById(R.id.style);
            this.selectProductButton = view.findViewById(R.id.select_product_button);
            this.categoryLayout = view.findViewById(R.id.category_layout);
            this.categoryText = view.findViewById(R.id.list_category);
            this.labelText = view.findViewById(R.id.button_label);
            this.labelLayout = view.findViewById(R.id.button_label_layout);
            this.labelNoteView =view.findViewById(R.id.label_note);
        }
    }
    private ViewHolder viewHolder;
    /**
     * Bundle key for the scroll view's {x, y} offset, written in onSaveInstanceState and read in
     * onViewStateRestored.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    public MyListCTACreateFragment() {
        // Needed so the host calls onCreateOptionsMenu and onOptionsItemSelected, which supply the
        // check item that starts saving.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Picks one of two check-menu resources based on the icon-colour preference; both provide
        // the R.id.check item handled in onOptionsItemSelected.
        if (this.prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        }
        else {
            inflater.inflate(R.menu.check, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_list_cta_admin, container, false);
        // The ViewHolder must exist before init, because init wires listeners and adapters onto
        // its views.
        v.setTag(this.viewHolder = new ViewHolder(v));
        init();
        // Both branches call setPremiumOnly, so the premium gate is re-applied every time the view
        // is rebuilt; only loadList depends on isFirst.
        if (this.isFirst) {
            this.isFirst = false;
            loadList();
            setPremiumOnly();
        }
        else {
            setPremiumOnly();
        }
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only crop results are handled here. On success the cropped image fills the slot chosen
        // by setImageIndex; on a crop error only the message is logged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                this.item.imagesUri[this.imageIndex] = result.getUriContent();
                // Setting the same adapter again makes the pager rebuild its pages and show the
                // new image.
                this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);
                // Slot 0 is the one validateList requires, so filling it clears the "image
                // required" error.
                if (imageIndex == 0) {
                    this.viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard first, then hands over the menu item itself so saveList can disable
        // it while a save is in progress.
        if (item.getItemId() == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            saveList(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from every onCreateView. It rebuilds the helpers, the adapter and all listeners
     * against the current ViewHolder, because earlier views hold the old listeners.
     */
    private void init() {
        // The Item is shared with MyListActivity; edits here and the crop results write into that
        // same object. Under any other host the field keeps its previous value.
        if (this.getActivity() instanceof MyListActivity) {
            this.item = ((MyListActivity) getActivity()).getItem();
        }

        this.prefManager = new PrefManager(getActivity());
        this.pDialog = new ProgressDialog(getActivity());
        this.pDialog.setCancelable(false);
        this.myListImageAdapter = new MyListImageAdapter(getContext(), this.item, this,
                this.strReq, this.prefManager);
        this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);

        // Typing in the name field clears the error that validateList set on its layout.
        this.viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        // Typing in the description hides its error text.
        this.viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.descriptionErrorText.setVisibility(View.GONE);
            }
        });

        // Spinner labels come from CTAButtonEnum in declaration order, so a spinner position is
        // also an index into CTAButtonEnum.values(). That position is what the listener below and
        // saveList's style value rely on.
        int size = MainEnum.CTAButtonEnum.values().length;
        String[] buttons = new String[size];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = getString(MainEnum.CTAButtonEnum.values()[i].getTitleId());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, buttons);
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        this.viewHolder.styleSpinner.setAdapter(dataAdapter);
        this.viewHolder.styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For positions 11 and 18 the description is shown but disabled, and its hint
                // comes from the enum's valueId. The select button is shown and opens a dialog
                // that is given descriptionText: position 11 uses SelectMyListDialog and 18 uses
                // SelectMyFormDialog.
                if (position == 11 || position == 18) {
                    viewHolder.descriptionLayout.setVisibility(View.VISIBLE);
                    String hint = getString(MainEnum.CTAButtonEnum.values()[position].getValueId());
                    viewHolder.descriptionLayout.setHint(hint);
                    viewHolder.selectProductButton.setVisibility(View.VISIBLE);
                    // The description cannot be typed here; each dialog is handed descriptionText
                    // when it is created.
                    viewHolder.descriptionText.setEnabled(false);
                    if (position == 11) {
                        selectMyListDialog = new SelectMyListDialog();
                        selectMyListDialog.init(prefManager, viewHolder.descriptionText);
                        viewHolder.selectProductButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Both picker dialogs are shown under the same fragment tag,
                                // TAG_SELECT_MY_APP_LIST.
                                selectMyListDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_MY_APP_LIST);
                            }
                        });
                    }
                    else
                    if (position == 18) {
                        selectMyFormDialog = new SelectMyFormDialog();
                        selectMyFormDialog.init(prefManager, viewHolder.descriptionText);
                        viewHolder.selectProductButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectMyFormDialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_MY_APP_LIST);
                            }
                        });
                    }
                }
                else
                if (position == 8 || position == 9
                    || position == 10 ||
                    position == 12 || position == 13
                        || position == 14 ||
                    position == 16 || position == 17
                        || position == 19 || position == 20
                        || position == 21 || position == 22
                        || position == 23 || position == 24
                        || position == 25 || position == 26
                        || position == 27 || position == 28
                        || position == 29 || position == 30
                        || position == 31 || position == 32
                        || position == 33 || position == 34
                        || position == 35 || position == 36
                        || position == 37 || position == 38) {
                    // Positions 8–10, 12–14, 16–17 and 19–38 hide the description and the select
                    // button. The description's enabled state is left as it was.
                    viewHolder.descriptionLayout.setVisibility(View.GONE);
                    viewHolder.selectProductButton.setVisibility(View.GONE);
                } else {
                    // Every other position, such as 0–7 or 15, shows an editable description with
                    // the enum's hint and hides the select button.
                    viewHolder.descriptionLayout.setVisibility(View.VISIBLE);
                    viewHolder.selectProductButton.setVisibility(View.GONE);
                    viewHolder.descriptionText.setEnabled(true);
                    String hint = getString(MainEnum.CTAButtonEnum.values()[position].getValueId());
                    viewHolder.descriptionLayout.setHint(hint);
                }
                // The button-label field and its note are checked separately from the description.
                // They appear only for positions 12 and 15; for example, 12 hides the description
                // but shows the label.
                if (position == 15 || position == 12) {
                    viewHolder.labelLayout.setVisibility(View.VISIBLE);
                    viewHolder.labelNoteView.setVisibility(View.VISIBLE);
                }
                else {
                    viewHolder.labelLayout.setVisibility(View.GONE);
                    viewHolder.labelNoteView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // skip
            }
        });
        CustomColor.changeTextColor(getContext(), this.viewHolder.selectProductButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-binds the image adapter on every resume, so images cropped while the fragment was in
        // the background appear in the pager.
        loadList();
    }

    /**
     * Re-binds the pager adapter and sets the category block's visibility from use_label_flag and
     * premium_flag.
     */
    private void loadList() {
        this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);

        if (item.use_label_flag == 1 && item.premium_flag) {
            this.viewHolder.categoryLayout.setVisibility(View.GONE);
        }
        else {
            this.viewHolder.categoryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the scroll offset only when a view has been created. onViewStateRestored reads it
        // back under the same key.
        if (this.viewHolder != null) {
            int[] scrollPosition = { this.viewHolder.scrollView.getScrollX(), this.viewHolder.scrollView.getScrollY() };
            outState.putIntArray(SCROLL_POSITION, scrollPosition);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (scrollPosition != null) {
                // The scroll is posted so it runs after the restored view has been laid out. For
                // example, a saved {0, 640} scrolls the form 640 px down.
                this.viewHolder.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                    }
                });
            }
        }
    }

    /**
     * The check item stays disabled while a save is running. Every early exit re-enables it:
     * invalid form, offline, not logged in, or null editor text.
     */
    private void saveList(final MenuItem item) {
        item.setEnabled(false);
        if (validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // Login and non-null editor text are both required before anything is copied into
                // the shared Item.
                if (this.prefManager.isLoggedIn() && viewHolder.nameText.getText() != null && viewHolder.descriptionText.getText() != null && viewHolder.labelText.getText() != null) {
                    String name = viewHolder.nameText.getText().toString();
                    String description = viewHolder.descriptionText.getText().toString();
                    int button = viewHolder.styleSpinner.getSelectedItemPosition();
                    String label = viewHolder.labelText.getText().toString();
                    this.item.title = name;
                    this.item.content = description;
                    // The style sent to the server is the spinner position, which is also the
                    // CTAButtonEnum index.
                    this.item.style = button;
                    this.item.label_search = label;
                    saveListOnline(item);
                }
                else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            }
            else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        }
        else {
            item.setEnabled(true);
        }
    }

    private void saveListOnline(final MenuItem item) {
        // Posts the list entry. success with a data object starts the image uploads using the
        // returned view_uid and title. success without data finishes at once. success false, a
        // JSON error, or a network error re-enables the check item.
        this.strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MY_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_CTA, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or null success key counts as failure, and the error_message text
                    // is shown.
                    if (!jsonObject.isNull(ConstantsTag.TAG_SUCCESS) && jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject data = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                            String view_uid = data.getString(TAG_VIEW_UID);
                            String title = data.getString(TAG_TITLE);
                            // A fresh flag array marks which slots still have an upload pending.
                            // It has to be assigned before any upload starts, because
                            // checkCloseDialog reads it whenever the dialog is showing.
                            MyListCTACreateFragment.this.item.uploadFlag = new boolean[Item.N_IMAGES];
                            for (int i = 0; i < Item.N_IMAGES; i++) {
                                if (MyListCTACreateFragment.this.item.imagesUri[i] != null) {
                                    MyListCTACreateFragment.this.item.uploadFlag[i] = true;
                                    // uploadImageDialog shows the progress dialog synchronously,
                                    // before its thread starts. So when the first filled slot
                                    // begins uploading, the dialog is already visible for the
                                    // checkCloseDialog call after this loop.
                                    saveListImageOnline(item, view_uid, title, i);
                                }
                                else {
                                    MyListCTACreateFragment.this.item.uploadFlag[i] = false;
                                }
                            }
                            // With uploads pending this returns early, since the dialog is showing
                            // and a flag is still true. The upload threads call it again as they
                            // finish.
                            checkCloseDialog();
                        }
                        else {
                            // With no data object, no view_uid exists to attach images to, so the
                            // activity closes as saved.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                    else {
                        // getString throws JSONException when error_message is missing; the catch
                        // below then only re-enables the check item.
                        String message = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_CTA, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The check item is re-enabled before the error body is parsed, so a parse failure
                // cannot leave it stuck disabled.
                item.setEnabled(true);
                NetworkResponse response = error.networkResponse;
                // If the error response has a body with a message key, that text is shown as a
                // long toast; otherwise the failure is silent apart from logging.
                if (response != null && response.data != null) {
                    String jsonError = new String(response.data);
                    Log.i(TAG, jsonError);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonError);
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_CTA, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization",
                        String.format("Bearer %s", MyListCTACreateFragment.this.prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Item listItem = MyListCTACreateFragment.this.item;
                Map<String, String> params = new HashMap<>();
                params.put(TAG_TYPE, String.valueOf(Item.TYPE_CTA));
                params.put(TAG_COMPONENT_VIEW_UID, listItem.component_view_uid);
                params.put(TAG_TITLE, listItem.title);
                params.put(TAG_CONTENT, listItem.content);
                params.put(TAG_STYLE, String.valueOf(listItem.style));
                if (listItem.parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, listItem.parent_view_uid);
                }
                if (listItem.use_label_flag == 1 && viewHolder.categoryText.getText() != null) {
                    params.put(TAG_LABEL, viewHolder.categoryText.getText().toString());
                }
                params.put(TAG_LABEL_SEARCH, listItem.label_search);
                return params;
            }
        };
        // The tag lets the app-wide queue group the create request; onStop cancels it through
        // strReq.
        AppController.getInstance().addToRequestQueue(this.strReq, TAG_CREATE_MY_LIST_CTA);
    }

    /**
     * Skips empty slots and detached fragments. An exception thrown while starting the upload
     * shows a "cannot access" toast and leaves that slot's flag set.
     */
    private void saveListImageOnline(MenuItem item, String view_uid, String title, final int position) {
        final Uri imageUri = this.item.imagesUri[position];
        if (getActivity() != null && imageUri != null) {
            try {
                uploadImageDialog(item, imageUri, title, view_uid, position);
            } catch (final Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_access), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the shared progress dialog on the caller's thread, then does the network upload on a
     * new background thread.
     */
    private void uploadImageDialog(MenuItem item, final Uri selectedFileUri, final String title, final String view_uid, final int position) {
        if (selectedFileUri != null) {
            pDialog.setMessage(getResources().getString(R.string.upload_image));
            showDialog();
            // Each image gets its own thread, so several slots can upload at the same time, and
            // all of them report back through uploadFlag and checkCloseDialog.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadImageToServer(selectedFileUri, title, view_uid, position);
                }
            }).start();
        }
        else {
            Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_upload), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on a background thread and sends one image, plus its title, view_uid and slot position,
     * as multipart form data. UI work is posted with runOnUiThread. Both return statements return
     * -1, and the caller here ignores the value.
     */
    public int uploadImageToServer(Uri selectedFileUri, final String title, final String view_uid, final int position) {
        List<String> supportedTypes = new ArrayList<>();
        supportedTypes.add("png");
        supportedTypes.add("jpg");
        supportedTypes.add("jpeg");

        String selectedFilePath = selectedFileUri.toString();
        String type = FunctionsGlobal.getMimeType(getContext(), selectedFileUri);
        // The type from FunctionsGlobal.getMimeType is compared against the three extension
        // strings png, jpg and jpeg. Anything else shows a toast and returns without uploading.
        if (!supportedTypes.contains(type)) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.message_conversation_attach_error_not_supported), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            checkCloseDialog();
            return -1;
        }

        File selectedFile = new File(selectedFilePath);
        String[] filepath = selectedFilePath.split("/");
        String filename = filepath[filepath.length - 1];

        if (!filename.contains(".")) {
            filename += "." + type;
        }

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // "*****" is the multipart boundary. Every part opens with "--*****\r\n" and the body ends
        // with "--*****--\r\n", matching the Content-Type header below.
        String boundary = "*****";

        try {
            // The bytes are read through the content resolver from the URI, so the File built from
            // the URI string is not used to read them.
            InputStream image = getContext().getContentResolver().openInputStream(selectedFileUri);

            URL url = new URL(ConstantsUrl.URL_MY_LIST_UPLOAD);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // The file name is also sent as an "image" request header, on top of the filename in
            // the part's Content-Disposition.
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("image", filename);

            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization",
                    String.format("Bearer %s", prefManager.getBearerToken()));
            connection.setRequestProperty("Accept-Language", prefManager.getLanguage());

            DataOutputStream request = new DataOutputStream(
                    connection.getOutputStream());

            // Opens the image part: the boundary line, the disposition with the field name "image"
            // and the file name, then a blank line before the raw bytes.
            request.writeBytes(twoHyphens + boundary + lineEnd);
            request.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\""
                    + filename + "\"" + lineEnd);

            request.writeBytes(lineEnd);

            // The size limit is 2 MiB (2 × 1024 × 1024 = 2,097,152 bytes), checked against
            // image.available() before anything is copied.
            int maxBufferSize = 2 * 1024 * 1024;

            int bytesAvailable = image.available();
            // For a stream reporting 1,500,000 bytes, the buffer is 1,500,000 bytes and the loop
            // copies until a read returns 0 or -1. Above 2,097,152 bytes, nothing is sent and a
            // size toast is shown.
            if (bytesAvailable <= maxBufferSize) {
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffers = new byte[bufferSize];

                // read file and write it into form...
                int bytesRead = image.read(buffers, 0, bufferSize);

                while (bytesRead > 0) {
                    request.write(buffers, 0, bytesRead);
                    bufferSize = Math.min(image.available(), maxBufferSize);
                    bytesRead = image.read(buffers, 0, bufferSize);
                }

                request.writeBytes(lineEnd);
                String boundaryLine = twoHyphens + boundary + lineEnd;

                // After the CRLF that ends the image bytes, the three text fields go through
                // RequestsGlobal.putParams with the same boundary line, and the closing boundary
                // follows.
                RequestsGlobal.putParams(request, lineEnd, boundaryLine, TAG_TITLE, title);
                RequestsGlobal.putParams(request, lineEnd, boundaryLine, TAG_VIEW_UID, view_uid);
                RequestsGlobal.putParams(request, lineEnd, boundaryLine, TAG_POSITION, String.valueOf(position));

                // The closing boundary has trailing hyphens, which mark the end of the multipart
                // body.
                request.writeBytes(twoHyphens + boundary +
                        twoHyphens + lineEnd);

                // Response from the server
                InputStream inputStream = connection.getInputStream();
                StringBuffer sb = new StringBuffer();

                int currentByte;

                // The response body is built one byte per char until end of stream, then logged
                // and parsed as JSON.
                while ((currentByte = inputStream.read()) != -1) {
                    sb.append((char) currentByte);
                }

                String response = sb.toString();
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));
                image.close();
                request.flush();
                request.close();

                if (getActivity() != null) {
                    try {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));
                        JSONObject jsonObject = new JSONObject(response);
                        if (!jsonObject.isNull(ConstantsTag.TAG_SUCCESS) && jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                            // Only a response with success true clears this slot's flag. On any
                            // other outcome the flag stays set, so checkCloseDialog keeps the
                            // dialog up while it is showing.
                            this.item.uploadFlag[position] = false;
                            checkCloseDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // This branch covers streams that report more than the 2 MiB limit; the toast
                // fills the limit, 2, into the localized message.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), String.format(Locale.getDefault(), getString(R.string.message_conversation_attach_error_max_size), 2), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (MalformedURLException e) {
            // Connection or parse exceptions also call checkCloseDialog, but this slot's flag is
            // still true at that point.
            checkCloseDialog();
            e.printStackTrace();
            Log.e(TAG, "error: " + e.getMessage(), e);
        } catch (Exception e) {
            checkCloseDialog();
            e.printStackTrace();
            Log.e(TAG, "Exception : " + e.getMessage(), e);
        }

        // Every path that does not return early ends here, so a successful upload calls
        // checkCloseDialog twice; the first call may already have finished the activity.
        checkCloseDialog();
        return -1;
    }

    /**
     * Runs every check instead of stopping at the first failure, so all errors appear together.
     * The name must be non-empty and at least my_list_form_name_min_length characters; for
     * example, with a minimum of 3, "ab" gets the min-length error. Image slot 0 must be filled.
     */
    private Boolean validateList() {
        boolean isValid = true;

        String required = getString(R.string.form_error_empty);
        String invalid = getString(R.string.form_error_min_length);
        String name = getString(R.string.my_list_form_cta_name);
        int minName = getResources().getInteger(R.integer.my_list_form_name_min_length);

        if (this.viewHolder.nameText.length() == 0) {
            this.viewHolder.nameLayout.setError(String.format(required, name));
            isValid = false;
        }
        else if (this.viewHolder.nameText.length() < minName) {
            this.viewHolder.nameLayout.setError(String.format(invalid, name, minName));
            isValid = false;
        }

        // Only the first image slot is required; the other slots are optional and are uploaded
        // only if filled.
        if (this.item.imagesUri[0] == null) {
            name = getString(R.string.my_list_form_image);
            this.viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            this.viewHolder.imageErrorText.setText(String.format(required, name));
            isValid = false;
        }

        return isValid;
    }

    /**
     * The whole form scroll view is hidden behind the premium-only notice unless the shared Item
     * has premium_flag set.
     */
    private void setPremiumOnly() {
        if (item.premium_flag) {
            this.viewHolder.scrollView.setVisibility(View.VISIBLE);
            this.viewHolder.premiumOnlyView.setVisibility(View.GONE);
        }
        else {
            this.viewHolder.scrollView.setVisibility(View.GONE);
            this.viewHolder.premiumOnlyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // Cancels a create request still in flight. The options menu is then invalidated so
        // onCreateOptionsMenu runs again.
        if (this.strReq != null) {
            this.strReq.cancel();
            this.getActivity().invalidateOptionsMenu();
        }
        super.onStop();
    }

    /**
     * Closes the screen as saved once every uploadFlag is false while the progress dialog is
     * showing. When the dialog is not showing, it dismisses and finishes at once without reading
     * the flags.
     */
    private void checkCloseDialog() {
        // The dialog is showing only after uploadImageDialog runs, which happens after onResponse
        // assigns uploadFlag, so the array is non-null in this branch.
        if (this.pDialog.isShowing()) {
            for (int i = 0; i < Item.N_IMAGES; i++) {
                if (this.item.uploadFlag[i]) {
                    return;
                }
            }

            this.pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
        else {
            this.pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showDialog() {
        // Guards against a second show when several slots start uploading one after another.
        if (!this.pDialog.isShowing()) {
            this.pDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the flag so a fragment instance that is created again runs loadList on its first
        // view.
        isFirst = true;
    }

    @Override
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }
}
