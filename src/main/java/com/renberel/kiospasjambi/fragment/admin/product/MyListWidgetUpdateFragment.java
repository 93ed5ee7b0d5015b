/*
 * Shows an edit form for one widget-type list item taken from the host activity, with a title, a
 * description, a zoom switch, a label field and an image pager, and saves it back to the server.
 * Saving runs in two stages: a Volley PUT sends the text fields, and when the reply carries data
 * each chosen image is then posted as multipart data on its own background thread. The shared item
 * object carries form values into the request and per-slot upload flags that checkCloseDialog
 * reads to decide when the progress dialog closes and the activity finishes with RESULT_OK.
 * Cropped images come back through onActivityResult into the slot picked by setImageIndex.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.adapter.admin.product.MyListImageAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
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
 * setImageIndex is an override of MyListFragment, so code holding this fragment as a
 * MyListFragment can choose which image slot the next crop result fills.
 */
public class MyListWidgetUpdateFragment extends MyListFragment {
    private final static String TAG = MyListWidgetUpdateFragment.class.getSimpleName();

    private static final String TAG_TYPE = "type";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_LABEL = "label";
    private static final String TAG_STYLE = "style";
    private static final String TAG_POSITION = "position";
    private static final String TAG_VIEW_UID = "view_uid";

    private static final String TAG_UPDATE_MY_LIST_WIDGET = "update_my_list_widget";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";

    /**
     * Bundle key for the scroll view's {x, y} offsets saved in onSaveInstanceState.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Image slot, from 0 to Item.N_IMAGES - 1, that the next successful crop result is written
     * into.
     */
    private int imageIndex;

    /**
     * True until the first view is built after onCreate; it is reset in onCreate and onDestroy so
     * only that first view creation reloads the form from item.
     */
    private boolean isFirst = true;
    private ProgressDialog pDialog;
    private Item item;
    private ViewHolder viewHolder;
    private MyListImageAdapter myListImageAdapter;
    private PrefManager prefManager;
    /**
     * Pending PUT request, kept so onStop can cancel it; it is only assigned in updateListOnline.
     */
    private StringRequest strReq;

    public static MyListWidgetUpdateFragment newInstance() {
        return new MyListWidgetUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_widget_admin, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        init();
        // Only the first view creation fills the fields and builds the image adapter; later ones
        // only refresh the premium gate, and onResume runs loadList and setPremiumOnly again
        // anyway.
        if (isFirst) {
            isFirst = false;
            loadListData();
            loadList();
        }
        else {
            setPremiumOnly();
        }
        return view;
    }

    /**
     * Options must be enabled here for onCreateOptionsMenu and onOptionsItemSelected to be called.
     */
    public MyListWidgetUpdateFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Status 1 picks the check_more menus and any other status the check_more_show variants;
        // the icon-color preference then picks the black-icon resource of that pair.
        if (item.status == 1) {
            if (prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.check_more_black, menu);
            }
            else {
                inflater.inflate(R.menu.check_more, menu);
            }
        }
        else {
            if (prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.check_more_show_black, menu);
            }
            else {
                inflater.inflate(R.menu.check_more_show, menu);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Stores the cropped content Uri in the slot last set by setImageIndex; setting
                // the same adapter again makes the pager rebuild its pages so the new image shows.
                item.imagesUri[imageIndex] = result.getUriContent();
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                // Only filling slot 0 hides the image error text; other slots leave it as it is.
                if (imageIndex == 0) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // On crop failure the error is only logged and the slot keeps its previous Uri.
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parameter shadows the item field, so here item is the tapped MenuItem; every branch
        // hides the soft keyboard first, and only the check item starts validation and saving.
        if (item.getItemId() == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            updateList(item);
        }
        else if (item.getItemId() == R.id.action_more) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
        }
        else if (item.getItemId() == R.id.hidden) {
            // This and the following branches cast the host to MyListUpdateActivity, so any other
            // host throws ClassCastException for these items.
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            ((MyListUpdateActivity) getActivity()).getVisibility();
        }
        else if (item.getItemId() == R.id.pull_up) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            ((MyListUpdateActivity) getActivity()).getPullUp();
        }
        else if (item.getItemId() == R.id.link_product) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            ((MyListUpdateActivity) getActivity()).getLinkView();
        }
        else if (item.getItemId() == R.id.duplicate_product) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            ((MyListUpdateActivity) getActivity()).duplicateProduct();
        }
        // Always passes to super, so the returned value is whatever the base class gives for these
        // ids.
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // item is only taken from a MyListActivity host; with any other host it stays null and
        // loadListData and loadList skip their work.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }

        prefManager = new PrefManager(getActivity());
        // One non-cancelable dialog is reused for every image upload; checkCloseDialog decides
        // when it goes away.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);
        // Typing in the name clears the TextInputLayout error set by validateList.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });
        // The description error is a separate TextView, so editing hides that view rather than
        // clearing a layout error.
        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.descriptionErrorText.setVisibility(View.GONE);
            }
        });
        viewHolder.tipsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the tips address from a string resource with ACTION_VIEW, which hands it
                // to whatever app handles that Uri.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.my_app_tips_html))));
            }
        });
        CustomColor.changeTextColor(getContext(), viewHolder.tipsButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the crop screen, so the pager adapter is
        // set again and the premium gate is rechecked.
        loadList();
        setPremiumOnly();
    }

    private void loadListData() {
        if (item != null) {
            viewHolder.nameText.setText(item.title);
            viewHolder.descriptionText.setText(item.content);
            // Any style of 1 or more shows the switch on; updateList writes back only 0 or 1.
            viewHolder.disableZoomCheck.setChecked(item.style >= 1);
            // The adapter receives the same item and this fragment, and is kept in a field so
            // loadList and onActivityResult can set it on the pager again.
            myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
            viewHolder.imagePager.setAdapter(myListImageAdapter);
            viewHolder.categoryText.setText(item.label);
        }
    }

    private void loadList() {
        if (item != null) {
            viewHolder.imagePager.setAdapter(myListImageAdapter);
            if (item.use_label_flag == 1 && item.premium_flag) {
                viewHolder.categoryLayout.setVisibility(View.GONE);
            }
            else {
                viewHolder.categoryLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Offsets are saved only once a view exists.
        if (viewHolder != null) {
            outState.putIntArray(
                    SCROLL_POSITION,
                    new int[] { viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY() }
            );
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (scrollPosition != null) {
                // Scrolling is posted to the view's queue so it runs after layout; before layout
                // the scroll view has no content size and scrollTo would clamp to 0.
                viewHolder.scrollView.post(new Runnable() {
                    public void run() {
                        viewHolder.scrollView.scrollTo(scrollPosition[0], scrollPosition[1]);
                    }
                });
            }
        }
    }

    private void updateList(final MenuItem menuItem) {
        // Disabling the check item blocks a second submit while one is in flight; every failing
        // path below turns it back on, and on success the activity finishes instead.
        menuItem.setEnabled(false);
        if (validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn() && viewHolder.nameText.getText() != null) {
                    String titleString = viewHolder.nameText.getText().toString();
                    String descriptionString = viewHolder.descriptionText.getText().toString();
                    // Example: switch on gives style 1, switch off gives 0.
                    int style = (viewHolder.disableZoomCheck.isChecked() ? 1 : 0);

                    // Form values go into item before the request because getParams reads item
                    // fields, not the views, when Volley builds the body.
                    item.title = titleString;
                    item.content = descriptionString;
                    item.style = style;

                    updateListOnline(menuItem);
                }
                else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                }
            }
            else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        }
        else {
            menuItem.setEnabled(true);
        }
    }

    private void updateListOnline(final MenuItem menuItem) {
        // PUT to the list URL with the item's view_uid as the last path segment, e.g. base/abc for
        // a view_uid of abc.
        strReq = new StringRequest(Request.Method.PUT, String.format("%s/%s", ConstantsUrl.URL_MY_LIST, item.view_uid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_WIDGET, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // success must be present and true; otherwise the body's error_message is
                    // logged and shown.
                    if (!jsonObject.isNull(ConstantsTag.TAG_SUCCESS) && jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject data = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                            // The returned view_uid and title, not the local ones, are sent with
                            // each image upload.
                            String viewUid = data.getString(TAG_VIEW_UID);
                            String title = data.getString(TAG_TITLE);

                            // A fresh flag per image slot marks uploads still pending;
                            // uploadImageToServer clears a slot's flag when its upload ends,
                            // whatever the outcome.
                            item.uploadFlag = new boolean[Item.N_IMAGES];
                            for (int i = 0; i < Item.N_IMAGES; i++) item.uploadFlag[i] = item.imagesUri[i] != null;
                            for (int i = 0; i < Item.N_IMAGES; i++) {
                                if (item.imagesUri[i] != null) {
                                    item.uploadFlag[i] = true;
                                    saveListImageOnline(menuItem, viewUid, title, i);
                                }
                                else {
                                    item.uploadFlag[i] = false;
                                }
                            }
                            // Each started upload shows the dialog synchronously before its thread
                            // runs, so if no slot had an image the dialog is not showing and this
                            // call finishes at once; otherwise it returns while any flag is true
                            // and the last upload to end finishes the activity.
                            checkCloseDialog();
                        }
                        else {
                            // A success reply without data leaves nothing to upload against, so
                            // the activity finishes straight away.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                    else {
                        String errorMessage = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_WIDGET, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        menuItem.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    menuItem.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any transport or HTTP error re-enables the check item first; a toast appears
                // only when the error body is JSON with a non-null message.
                menuItem.setEnabled(true);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    // Decodes the body with the platform default charset.
                    String networkError = new String(networkResponse.data);
                    Log.i(TAG, networkError);
                    try {
                        JSONObject jsonObject = new JSONObject(networkError);
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_WIDGET, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // The same bearer token and language headers are sent on the multipart upload in
                // uploadImageToServer.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these params as the PUT body.
                Map<String, String> params = new HashMap<>();
                params.put(TAG_TYPE, String.valueOf(Item.TYPE_WIDGET));
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_UNIQUE_ID, item.unique_id);
                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                params.put(TAG_STYLE, String.valueOf(item.style));
                // parent_view_uid is sent only when set, and label only when use_label_flag is 1,
                // read from the label field rather than from item.label.
                if (item.parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }
                if (item.use_label_flag == 1 && viewHolder.categoryText.getText() != null) {
                    params.put(TAG_LABEL, viewHolder.categoryText.getText().toString());
                }
                return params;
            }
        };
        // Added to the shared queue under this tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_WIDGET);
    }

    private void saveListImageOnline(MenuItem menuItem, String viewUid, String title, int index) {
        // Slots without a Uri are skipped here as well as by the caller.
        Uri uri = item.imagesUri[index];
        if (getActivity() != null && uri != null) {
            try {
                uploadImageDialog(menuItem, uri, title, viewUid, index);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception thrown while starting the upload is reported as a cannot-access
                // toast.
                Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_access), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void uploadImageDialog(MenuItem menuItem, final Uri selectedFileUri, final String title, final String viewUid, final int index) {
        if (selectedFileUri != null) {
            // The message is set before each show; showDialog skips show when already visible, so
            // several slots share one dialog.
            pDialog.setMessage(getResources().getString(R.string.upload_image));
            showDialog();
            // Network I/O runs on a new thread per slot, so uploads for different slots may run at
            // the same time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadImageToServer(selectedFileUri, title, viewUid, index);
                }
            }).start();
        }
        else {
            Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_upload), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts one image as multipart/form-data with the title, view_uid and slot position as extra
     * fields, then clears that slot's upload flag and lets checkCloseDialog decide whether to
     * finish; returns 0 when the server reports success and -1 on every other outcome.
     */
    public int uploadImageToServer(Uri selectedFileUri, String title, String viewUid, int index) {
        String fileName, mimeType, sourceFileUri, baseUrl;
        List<String> validKey = new ArrayList<>();
        InputStream imageStream = null;
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        byte[] buffer;
        int bytesRead, bytesAvailable, bufferSize, maxBufferSize, responseCode;
        String boundary = "*****";
        String twoHyphens = "--";
        String lineEnd = "\r\n";

        // 2 * 1024 * 1024 = 2097152 bytes, used both as the read buffer size and as the upload
        // size limit.
        maxBufferSize = 2 * 1024 * 1024;
        validKey.add("png");
        validKey.add("jpg");
        validKey.add("jpeg");
        responseCode = 0;

        sourceFileUri = selectedFileUri.toString();
        // The value must be exactly png, jpg or jpeg; anything else is rejected before any network
        // work.
        mimeType = FunctionsGlobal.getMimeType(getContext(), selectedFileUri);

        if (!validKey.contains(mimeType)) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.message_conversation_attach_error_not_supported), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // A rejected slot still clears its flag so the dialog can close once the other slots
            // end.
            item.uploadFlag[index] = false;
            checkCloseDialog();
            return -1;
        }
        else {
            File sourceFile = new File(sourceFileUri);
            // The file name is the last segment of the Uri string; e.g. a Uri ending in /images/42
            // with type jpg gives 42.jpg, while one ending in photo.png keeps that name.
            String[] parts = sourceFileUri.split("/");
            fileName = parts[parts.length - 1];
            if (!fileName.contains(".")) {
                fileName += "." + mimeType;
            }
            try {
                // Bytes are read through the content resolver, so content Uris can be read.
                imageStream = getContext().getContentResolver().openInputStream(selectedFileUri);

                baseUrl = ConstantsUrl.URL_MY_LIST_UPLOAD;
                URL url = new URL(baseUrl);
                connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                // This boundary string must match the one written in each part delimiter below.
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                connection.setRequestProperty("image", fileName);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                connection.setRequestProperty("Accept-Language", prefManager.getLanguage());

                dos = new DataOutputStream(connection.getOutputStream());
                // The file part is a boundary line, the Content-Disposition header for field image
                // with the file name, a blank line, then the raw bytes.
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\""+ fileName +"\"" + lineEnd);
                dos.writeBytes(lineEnd);

                // The size check uses the count that available() reports for the stream; above 2
                // MB nothing is sent and a toast names the limit.
                bytesAvailable = imageStream.available();
                if (bytesAvailable <= maxBufferSize) {
                    bufferSize = maxBufferSize;
                    buffer = new byte[bufferSize];

                    bytesRead = imageStream.read(buffer, 0, bufferSize);
                    // Reads until read returns 0 or -1, writing each chunk as it comes, so input
                    // longer than one buffer is still copied.
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bytesRead);
                        bytesRead = imageStream.read(buffer, 0, bufferSize);
                    }
                    // CRLF ends the file part before the text fields start.
                    dos.writeBytes(lineEnd);

                    String boundaryLine = twoHyphens + boundary + lineEnd;

                    // Each extra field uses the same boundary line; position is the slot index as
                    // a decimal string, e.g. "2" for the third slot.
                    RequestsGlobal.putParams(dos, lineEnd, boundaryLine, TAG_TITLE, title);
                    RequestsGlobal.putParams(dos, lineEnd, boundaryLine, TAG_VIEW_UID, viewUid);
                    RequestsGlobal.putParams(dos, lineEnd, boundaryLine, TAG_POSITION, String.valueOf(index));

                    // The closing delimiter is the boundary with two hyphens on both sides.
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // Reading the input stream sends the request and waits for the reply; each
                    // byte is appended as one char, so the text reads correctly only for
                    // single-byte characters.
                    InputStream isr = connection.getInputStream();
                    StringBuffer strBuff = new StringBuffer();
                    int byteread = 0;
                    while ((byteread = isr.read()) != -1) {
                        strBuff.append((char) byteread);
                    }

                    String result = strBuff.toString();

                    Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, result));
                    imageStream.close();
                    dos.flush();
                    dos.close();

                    // The reply is only parsed while the fragment is attached.
                    if (getActivity() != null) {
                        try {
                            Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, result));
                            JSONObject jsonObject = new JSONObject(result);
                            if (!jsonObject.isNull(ConstantsTag.TAG_SUCCESS) && jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                // Success clears this slot's flag and returns 0 without reaching
                                // the -1 path below.
                                item.uploadFlag[index] = false;
                                checkCloseDialog();
                                return responseCode;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // The image is larger than the upload limit (2 MB)
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The number 2 fills the size placeholder in the message, matching
                                // maxBufferSize in megabytes.
                                Toast.makeText(activity, String.format(Locale.getDefault(), activity.getString(R.string.message_conversation_attach_error_max_size), 2), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } catch (MalformedURLException e) {
                // Failures recheck the dialog here and then fall through to mark the slot done
                // with -1.
                checkCloseDialog();
                e.printStackTrace();
                Log.e(TAG, "error: " + e.getMessage(), e);
            } catch (Exception e) {
                checkCloseDialog();
                e.printStackTrace();
                Log.e(TAG, "Exception : " + e.getMessage(), e);
            } finally {
                // Streams and connection are released on every path, including the early return on
                // success.
                FunctionsGlobal.closeQuietly(imageStream);
                FunctionsGlobal.closeQuietly(dos);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Reached on a non-JSON reply, success false, a detached fragment, size over the limit
            // or an exception.
            responseCode = -1;
            item.uploadFlag[index] = false;
        }
        checkCloseDialog();
        return responseCode;
    }

    private void setPremiumOnly() {
        // Non-premium items get a notice in place of the whole form, which is hidden with its
        // scroll view.
        if (item.premium_flag) {
            viewHolder.scrollView.setVisibility(View.VISIBLE);
            viewHolder.premiumOnlyView.setVisibility(View.GONE);
        }
        else {
            viewHolder.scrollView.setVisibility(View.GONE);
            viewHolder.premiumOnlyView.setVisibility(View.VISIBLE);
        }
    }

    private Boolean validateList() {
        Boolean isValid = false;

        String emptyError = getString(R.string.form_error_empty);
        String minLengthError = getString(R.string.form_error_min_length);

        String fieldName = getString(R.string.my_list_form_widget_name);
        int minFieldLength = getResources().getInteger(R.integer.my_list_form_name_min_length);

        // An empty name gives the empty error and one shorter than the configured minimum gives
        // the length error; only a passing name sets isValid to true.
        if (viewHolder.nameText.length() == 0) {
            String errorText = String.format(emptyError, fieldName);
            viewHolder.nameLayout.setError(errorText);
        }
        else if (viewHolder.nameText.length() < minFieldLength) {
            // The length message is formatted with the field name and the minimum, the empty
            // message with the field name only.
            String errorText = String.format(minLengthError, fieldName, minFieldLength);
            viewHolder.nameLayout.setError(errorText);
        }
        else {
            isValid = true;
        }

        fieldName = getString(R.string.my_list_form_widget_description);
        minFieldLength = getResources().getInteger(R.integer.my_list_form_widget_description_min_length);

        // Description errors force false; both fields are checked in one pass so both messages can
        // show at once.
        if (viewHolder.descriptionText.length() == 0) {
            String errorText = String.format(emptyError, fieldName);
            viewHolder.descriptionErrorText.setText(errorText);
            viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);
            isValid = false;
        }
        else if (viewHolder.descriptionText.length() < minFieldLength) {
            String errorText = String.format(minLengthError, fieldName, minFieldLength);
            viewHolder.descriptionErrorText.setText(errorText);
            viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void onStop() {
        // Cancels a pending PUT so its callbacks do not run after the fragment stops; rebuilding
        // the options menu replaces the check item that updateList disabled.
        if (strReq != null) {
            strReq.cancel();
            getActivity().invalidateOptionsMenu();
        }
        super.onStop();
    }

    private void checkCloseDialog() {
        // Uploads end on background threads that may finish after the fragment detaches; then
        // nothing is done.
        if (getActivity() == null) return;
        // A showing dialog means uploads were started: it stays up while any slot's flag is true.
        // Example: images in slots 0 and 2; slot 0 ends first and returns on slot 2's flag, then
        // slot 2 ends, finds all false, dismisses and finishes.
        if (pDialog.isShowing()) {
            for (int i = 0; i < Item.N_IMAGES; i++) {
                if (item.uploadFlag[i]) {
                    return;
                }
            }
            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
        else {
            // Without a showing dialog no upload is waiting, so the activity finishes with
            // RESULT_OK at once.
            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showDialog() {
        // Guards against show being called twice when several slots start uploading.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets so a later view creation for this instance loads the form from item again.
        isFirst = true;
    }

    @Override
    public void setImageIndex(int imageIndex) {
        // Sets the slot that onActivityResult writes the next crop result into.
        this.imageIndex = imageIndex;
    }

    /**
     * Holds every view the fragment reads, looked up once from the inflated layout and stored as
     * the root view's tag.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final EditText descriptionText;
        public final TextView descriptionErrorText;
        public final TextView premiumOnlyView;
        public final CustomFontSwitch disableZoomCheck;
        public final Button tipsButton;
        public final LinearLayout categoryLayout;
        public final EditText categoryText;

        public ViewHolder(View view) {
            scrollView = view.findViewById(R.id.scroll_view);
            imagePager = view.findViewById(R.id.image_pager);
            imageErrorText = view.findViewById(R.id.image_error);
            nameText = view.findViewById(R.id.list_name);
            nameLayout = view.findViewById(R.id.list_name_layout);
            descriptionText = view.findViewById(R.id.list_description);
            descriptionErrorText = view.findViewById(R.id.description_error);
            premiumOnlyView = view.findViewById(R.id.premium_only);
            disableZoomCheck = view.findViewById(R.id.disable_zoom);
            tipsButton = view.findViewById(R.id.component_tips);
            categoryLayout = view.findViewById(R.id.category_layout);
            categoryText = view.findViewById(R.id.list_category);
        }
    }
}
