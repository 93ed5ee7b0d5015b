/*
 * Admin form that creates one PPOB-type list entry. It copies text fields, a purchasable switch
 * and cropped images (held in a pager) into a shared Item, validates them, and POSTs the fields
 * with Volley. When the server returns the new entry's view uid and title, each chosen image is
 * uploaded on its own thread as a hand-built multipart request, and Item.uploadFlag marks the
 * uploads still pending. A non-cancelable progress dialog stays up until checkCloseDialog finds no
 * flag set; then the host activity finishes with RESULT_OK. The Item comes from the hosting
 * MyListActivity and is also handed to the image adapter, so both work on the same image URIs.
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
import com.renberel.kiospasjambi.adapter.admin.product.MyListImageAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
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
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** used for create list fragment */
public class MyListPPOBCreateFragment extends MyListFragment {
    private static final String TAG = MyListPPOBCreateFragment.class.getSimpleName();

    /**
     * Form and response keys shared by the Volley POST parameters, the multipart image fields and
     * the parsing of the create response.
     */
    private static final String TAG_LABEL = "label",
            TAG_TEXT_NOTE = "text_note",
            TAG_TEXT_BUY = "text_buy",
            TAG_PRICE_BEFORE_DISCOUNT = "price_before_discount",
            TAG_TEXT_ORDER = "text_order",
            TAG_TYPE = "type",
            TAG_COMPONENT_VIEW_UID = "component_view_uid",
            TAG_PARENT_VIEW_UID = "parent_view_uid",
            TAG_VIEW_UID = "view_uid",
            TAG_TITLE = "title",
            TAG_CONTENT = "content",
            TAG_PURCHASABLE = "purchasable",
            TAG_POSITION = "position",
            TAG_PRICE = "price";
    /**
     * Used both as the log prefix and as the request-queue tag for the create request.
     */
    private static final String TAG_CREATE_MY_LIST_PPOB = "create_my_list_ppob";
    /**
     * Bundle key for the scroll view's x/y offset, saved in onSaveInstanceState and reapplied in
     * onViewStateRestored.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Kept as a field so onStop can cancel the create request if it is still in flight.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Guards the one-time restore through prefManager.getOrigin and the first loadList; it is
     * reset in onCreate and onDestroy so a new fragment instance starts fresh.
     */
    private boolean isFirst = true;
    /**
     * Pager slot that receives the next cropped image; it is set through setImageIndex before the
     * crop activity returns.
     */
    private int imageIndex;
    /**
     * Blocks the screen while images upload; it is made non-cancelable in init so the user cannot
     * leave while uploads are pending.
     */
    private ProgressDialog pDialog;
    private ViewHolder viewHolder;
    /**
     * Taken from the hosting MyListActivity, so edits made here and in the adapter change the
     * activity's own Item.
     */
    private Item item;
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";

    private MyListImageAdapter myListImageAdapter;

    public static MyListPPOBCreateFragment newInstance() {
        return new MyListPPOBCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewHolder is built before init because init wires listeners and the adapter onto
        // its views.
        View view = inflater.inflate(R.layout.fragment_my_list_ppob_admin, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        init();
        // Runs only on the first view creation of this instance. prefManager must already exist,
        // which init guarantees.
        if (isFirst) {
            isFirst = false;
            prefManager.getOrigin(item);
            loadList();
        }
        return view;
    }

    public MyListPPOBCreateFragment() {
        // Required empty public constructor
        super();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Picks the dark or light check icon menu based on the stored colour preference; the check
        // item triggers saveList.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        } else {
            inflater.inflate(R.menu.check, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the crop activity's result. The cropped URI goes into the slot chosen
        // earlier through setImageIndex.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // get the returned data
                item.imagesUri[imageIndex] = result.getUriContent();
                // Setting the adapter again makes the pager rebuild its pages so the new image
                // shows.
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                // Slot 0 is the only image validateList requires, so filling it clears the image
                // error.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard first so it doesn't cover any field errors that validation sets.
        if (item.getItemId() == R.id.check){
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            saveList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // If the host is not a MyListActivity, item keeps its previous value.
        if (getActivity() instanceof MyListActivity) {
            item = ((MyListActivity) getActivity()).getItem();
        }
        prefManager = new PrefManager(getActivity());
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // The adapter shares the same Item and prefManager and gets this fragment, so it can
        // report which image slot is being edited.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);
        // Each watcher below clears its field's error as soon as the user edits that field,
        // removing the message set by validateList.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });
        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });
        viewHolder.textNoteText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.textNoteLayout.setErrorEnabled(false);
            }
        });
        viewHolder.priceText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.priceLayout.setErrorEnabled(false);
            }
        });
        // New entries start as purchasable, which makes the price field required by validateList.
        viewHolder.purchasableCheck.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadList();
    }

    /**
     * Called from onCreateView and again on every onResume, so the pager and the category section
     * reflect any change to item while the fragment was away.
     */
    private void loadList() {
        viewHolder.imagePager.setAdapter(myListImageAdapter);
        // The category section shows only when item.use_label_flag is 1 and premium_flag is true.
        // Example: use_label_flag 1 with premium_flag false hides it.
        if (item.use_label_flag == 1 && item.premium_flag) {
            viewHolder.categoryLayout.setVisibility(View.VISIBLE);
            viewHolder.lineCategory.setVisibility(View.VISIBLE);
        } else {
            viewHolder.categoryLayout.setVisibility(View.GONE);
            viewHolder.lineCategory.setVisibility(View.GONE);
        }
    }

    /**
     * whenever the system need memory it will kill the fragment onSaveInstanceState will be called
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // viewHolder is null if the view was never created, so the scroll state is saved only when
        // a view exists.
        if (viewHolder != null) {
            outState.putIntArray(SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] scrollPosition = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (scrollPosition != null) {
                // The scroll is posted so it runs after the restored layout has been measured; an
                // immediate scrollTo could be clipped to a not-yet-laid-out height.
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
     * Disables the check item to prevent a second submit. Every path that does not start the
     * network request enables it again.
     */
    private void saveList(final MenuItem menuItem) {
        menuItem.setEnabled(false);
        if (validateList()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn() && viewHolder.nameText.getText() != null && viewHolder.descriptionText.getText() != null && viewHolder.priceText.getText() != null) {
                    String title = viewHolder.nameText.getText().toString();
                    String content = viewHolder.descriptionText.getText().toString();
                    boolean purchasable = viewHolder.purchasableCheck.isChecked();
                    String price_str = viewHolder.priceText.getText().toString();
                    // An empty price field leaves price at 0. Example: a non-purchasable entry
                    // with a blank price sends "0"; "15000" sends 15000.
                    long price = 0;
                    if (price_str.length() > 0) {
                        price = Long.parseLong(viewHolder.priceText.getText().toString());
                    }
                    item.title = title;
                    item.content = content;
                    item.purchasable = purchasable;
                    item.price = price;

                    // The filled item is stored through prefManager before the upload starts.
                    prefManager.setOrigin(item);
                    saveListOnline(menuItem);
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
     * Sends the entry fields. On success with a data object it moves on to image uploads; on
     * success without data it finishes the activity at once.
     */
    private void saveListOnline(final MenuItem menuItem) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MY_LIST, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PPOB, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    String message;
                    JSONObject obj = new JSONObject(response);
                    if (!obj.isNull(ConstantsTag.TAG_SUCCESS) && obj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!obj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject dataObj = obj.getJSONObject(ConstantsTag.TAG_DATA);
                            String viewUid = dataObj.getString(TAG_VIEW_UID),
                                    title = dataObj.getString(TAG_TITLE);
                            // Every flag is set before any upload thread starts, so an upload that
                            // finishes early still sees later images as pending and
                            // checkCloseDialog does not close too soon.
                            item.uploadFlag = new boolean[Item.N_IMAGES];
                            for (int i = 0; i < Item.N_IMAGES; i++) item.uploadFlag[i] = item.imagesUri[i] != null;
                            for (int i = 0; i < Item.N_IMAGES; i++) {
                                if (item.imagesUri[i] != null) {
                                    item.uploadFlag[i] = true;
                                    // uploadImageDialog shows the progress dialog synchronously
                                    // before starting each thread, so the checkCloseDialog call
                                    // below returns early while any flag is set.
                                    saveListImageOnline(menuItem, viewUid, title, i);
                                } else {
                                    item.uploadFlag[i] = false;
                                }
                            }
                            checkCloseDialog();
                        } else {
                            // With no data object there is nothing to attach images to, so the
                            // activity finishes right away with RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // error title or something wrong
                        message = obj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PPOB, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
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
                // Enabled again first, so the user can retry even when the error body can't be
                // parsed.
                menuItem.setEnabled(true);
                NetworkResponse networkResponse = error.networkResponse;
                // Volley fills networkResponse only when the server replied. Timeouts and
                // connection failures skip straight past the message toast.
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    String message;
                    try {
                        JSONObject obj = new JSONObject(jsonError);
                        if (!obj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            message = obj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_PPOB, ConstantsTag.TAG_LOG_ERROR, message));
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
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                // The bearer token and language are read when the request is sent, not when it was
                // built.
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_TYPE, String.valueOf(Item.TYPE_PPOB));
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_TITLE, item.title);
                params.put(TAG_CONTENT, item.content);
                // The server gets the purchasable flag as "1" or "0".
                params.put(TAG_PURCHASABLE, item.purchasable ? "1" : "0");
                params.put(TAG_PRICE, String.valueOf(item.price));

                if (item.parent_view_uid != null) {
                    params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
                }
                // The label is sent whenever use_label_flag is 1, based only on that flag and the
                // field's text, independent of the premium_flag check in loadList.
                if (item.use_label_flag == 1 && viewHolder.categoryText.getText() != null) {
                    params.put(TAG_LABEL, viewHolder.categoryText.getText().toString());
                }
                // The optional text fields are sent whenever their text is non-null, including
                // empty strings.
                if (viewHolder.textNoteText.getText() != null) {
                    params.put(TAG_TEXT_NOTE, viewHolder.textNoteText.getText().toString());
                }
                if (viewHolder.textBuyText.getText() != null) {
                    params.put(TAG_TEXT_BUY, viewHolder.textBuyText.getText().toString());
                }
                if (viewHolder.priceBeforeDiscountText.getText() != null) {
                    params.put(TAG_PRICE_BEFORE_DISCOUNT, viewHolder.priceBeforeDiscountText.getText().toString());
                }
                if (viewHolder.textOrderText.getText() != null) {
                    params.put(TAG_TEXT_ORDER, viewHolder.textOrderText.getText().toString());
                }
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_PPOB);
    }

    /**
     * Looks up the URI for the given slot and starts its upload. If getActivity() returns null or
     * the slot is empty, nothing starts.
     */
    private void saveListImageOnline(final MenuItem menuItem, final String viewUid, final String title, final int position) {
        Uri filePath = item.imagesUri[position];
        if (getActivity() != null && filePath != null) {
            try {
                uploadImageDialog(menuItem, filePath, title, viewUid, position);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), getString(R.string.message_conversation_attach_error_cannot_access), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void uploadImageDialog(final MenuItem menuItem, final Uri selectedFileUri, final String title, final String viewUid, final int position) {
        if (selectedFileUri != null) {
            pDialog.setMessage(getResources().getString(R.string.upload_image));
            showDialog();
            // The upload runs on a plain thread because uploadImageToServer does blocking network
            // I/O.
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
     * Uploads one image with HttpURLConnection as multipart form data. Every path reaching the end
     * clears this slot's flag and calls checkCloseDialog, and the method returns -1 on all paths.
     */
    public int uploadImageToServer(Uri selectedFileUri, String title, String viewUid, int position) {
        ArrayList<String> supportedTypeList = new ArrayList<>();
        supportedTypeList.add("png");
        supportedTypeList.add("jpg");
        supportedTypeList.add("jpeg");
        // 2 MB
        final int maxSize = 2;

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        String selectedFilePath = selectedFileUri.toString();
        String mimeType = FunctionsGlobal.getMimeType(getContext(), selectedFileUri);
        // The result of FunctionsGlobal.getMimeType is compared with the three strings above. Any
        // other value stops the upload, shows a toast on the UI thread and clears this slot's
        // flag.
        if (!supportedTypeList.contains(mimeType)) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getString(R.string.message_conversation_attach_error_not_supported), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Locks on the fragment, the same monitor checkCloseDialog holds, so clearing a flag
            // never interleaves with its scan of the flags.
            synchronized (this) {
                item.uploadFlag[position] = false;
            }
            checkCloseDialog();
            return -1;
        }

        File selectedFile = new File(selectedFilePath);
        // The file name is the last path segment of the URI string. Example: ".../media/1234"
        // gives "1234", which becomes "1234.png" if the detected type is "png".
        String[] parts = selectedFilePath.split("/");
        String fileName = parts[parts.length - 1];
        if (!fileName.contains(".")) {
            // no extension in the uri, use the detected type
            fileName = fileName + "." + mimeType;
        }
        // Size limit in bytes: 2 * 1024 * 1024 = 2,097,152.
        int maxBufferSize = 1024 * 1024 * maxSize;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        InputStream fileInputStream = null;
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        InputStream is = null;
        try {
            fileInputStream = getContext().getContentResolver().openInputStream(selectedFileUri);
            URL url = new URL(ConstantsUrl.URL_MY_LIST_UPLOAD);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true); // Allow Inputs
            connection.setDoOutput(true); // Allow Outputs
            connection.setUseCaches(false); // Don't use a Cached Copy
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("image", fileName);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
            connection.setRequestProperty("Accept-Language", prefManager.getLanguage());

            outputStream = new DataOutputStream(connection.getOutputStream());
            // The body opens with "--*****", then the part header for the image, then a blank line
            // before the raw bytes.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" + fileName + "\"" + lineEnd);

            outputStream.writeBytes(lineEnd);
            bytesAvailable = fileInputStream.available();
            // The size check uses the stream's available() count. Example: 3,000,000 bytes is over
            // 2,097,152, so the else branch shows the max-size toast and nothing is sent.
            if (bytesAvailable <= maxBufferSize) {
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                // Copies until read returns 0 or -1. Each pass reads at most the currently
                // available bytes, capped by the limit.
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                // send multipart form data necessary after file data
                outputStream.writeBytes(lineEnd);

                String boundaryLine = twoHyphens + boundary + lineEnd;
                // The title, view uid and slot position follow the file as extra form fields,
                // using the same boundary line.
                RequestsGlobal.putParams(outputStream, lineEnd, boundaryLine, TAG_TITLE, title);
                RequestsGlobal.putParams(outputStream, lineEnd, boundaryLine, TAG_VIEW_UID, viewUid);
                RequestsGlobal.putParams(outputStream, lineEnd, boundaryLine, TAG_POSITION, String.valueOf(position));
                // The closing boundary "--*****--" ends the multipart body.
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                is = connection.getInputStream();
                int ch;
                StringBuffer b = new StringBuffer();
                while ((ch = is.read()) != -1) {
                    b.append((char) ch);
                }

                // Response from the server
                String response = b.toString();
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));

                fileInputStream.close();
                outputStream.flush();
                outputStream.close();

                if (getActivity() != null) {
                    try {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));
                        JSONObject obj = new JSONObject(response);
                        // On success the flag is cleared here and checkCloseDialog runs. The code
                        // after the finally block then clears the flag and calls it again.
                        if (!obj.isNull(ConstantsTag.TAG_SUCCESS) && obj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                            synchronized (this) {
                                item.uploadFlag[position] = false;
                            }
                            checkCloseDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // An oversized file shows the toast on the UI thread. Execution then continues
                // past the finally block, where this slot counts as done.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), String.format(Locale.getDefault(), getString(R.string.message_conversation_attach_error_max_size), maxSize), Toast.LENGTH_SHORT).show();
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
            // Closes the streams and connection on every path, including the error paths above.
            FunctionsGlobal.closeQuietly(fileInputStream);
            FunctionsGlobal.closeQuietly(outputStream);
            FunctionsGlobal.closeQuietly(is);
            if (connection != null) {
                connection.disconnect();
            }
        }
        synchronized (this) {
            item.uploadFlag[position] = false;
        }
        checkCloseDialog();
        return -1;
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors appear together.
     */
    private Boolean validateList() {
        String error = getString(R.string.form_error_empty);
        String errorMin = getString(R.string.form_error_min_length);
        boolean valid = true;
        // name
        String title = getString(R.string.my_list_form_digital_name);
        int minNameLength = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // An empty name gets the "empty" message; a shorter one gets the "min length" message with
        // the limit from resources. Example: a minimum of 3 and "ab" fails with the min-length
        // message.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(error, title));
            valid = false;
        } else if (viewHolder.nameText.length() < minNameLength) {
            viewHolder.nameLayout.setError(String.format(errorMin, title, minNameLength));
            valid = false;
        }
        // description
        title = getString(R.string.my_list_form_ppob_description);
        int minDescriptionLength = getResources().getInteger(R.integer.my_list_form_ppob_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(error, title));
            valid = false;
        } else if (viewHolder.descriptionText.length() < minDescriptionLength) {
            viewHolder.descriptionLayout.setError(String.format(errorMin, title, minDescriptionLength));
            valid = false;
        }
        // price
        if (viewHolder.purchasableCheck.isChecked()) {
            title = getString(R.string.my_list_form_ppob_price);
            if (viewHolder.priceText.length() == 0) {
                viewHolder.priceLayout.setError(String.format(error, title));
                valid = false;
            }
        }
        // image
        if (item.imagesUri[0] == null) {
            title = getString(R.string.my_list_form_image);
            viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            viewHolder.imageErrorText.setText(String.format(error, title));
            valid = false;
        }
        return valid;
    }

    @Override
    public void onStop() {
        // If the request has not delivered a response, the menu is rebuilt from its resource so
        // the check item disabled by saveList returns as a fresh item. The request is then
        // cancelled either way.
        if (strReq != null) {
            if (!strReq.hasHadResponseDelivered()) {
                getActivity().invalidateOptionsMenu();
            }
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Synchronized on the fragment because upload threads and the Volley callback both call it. It
     * returns without action once the fragment has no activity.
     */
    private synchronized void checkCloseDialog() {
        if (getActivity() == null) return;
        // While the dialog is showing, any pending flag keeps it open. When none remain it closes
        // and the activity finishes with RESULT_OK.
        if (pDialog.isShowing()) {
            for (int i = 0; i < Item.N_IMAGES; i++) {
                if (item.uploadFlag[i]) {
                    return;
                }
            }
            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            pDialog.dismiss();
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    private void showDialog() {
        // Shows the dialog only once, even though each image upload calls this.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    @Override
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Holds every form view looked up once from the inflated layout. It is stored as the root
     * view's tag and used by all methods above.
     */
    public static class ViewHolder {
        public final AppCompatEditText nameText, descriptionText, priceText, textNoteText, textBuyText, priceBeforeDiscountText, textOrderText;
        public final TextView imageErrorText;
        public final TextInputLayout nameLayout, descriptionLayout, textNoteLayout, priceLayout;
        public final CustomFontSwitch purchasableCheck;
        public final ViewPager imagePager;
        public final EditText categoryText;
        public final LinearLayout categoryLayout;
        public final View lineCategory;
        public final ScrollView scrollView;

        public ViewHolder(View view) {
            scrollView = view.findViewById(R.id.scroll_view);
            imagePager = view.findViewById(R.id.image_pager);
            imageErrorText = view.findViewById(R.id.image_error);
            nameText = view.findViewById(R.id.list_name);
            nameLayout = view.findViewById(R.id.list_name_layout);
            descriptionText = view.findViewById(R.id.list_description);
            descriptionLayout = view.findViewById(R.id.list_description_layout);
            purchasableCheck = view.findViewById(R.id.list_purchasable);
            priceText = view.findViewById(R.id.list_price);
            priceLayout = view.findViewById(R.id.list_price_layout);
            categoryLayout = view.findViewById(R.id.category_layout);
            categoryText = view.findViewById(R.id.list_category);
            textBuyText = view.findViewById(R.id.list_text_buy);
            priceBeforeDiscountText = view.findViewById(R.id.list_price_before_discount);
            lineCategory = view.findViewById(R.id.line_category);
            textNoteLayout = view.findViewById(R.id.list_text_note_layout);
            textNoteText = view.findViewById(R.id.list_text_note);
            textOrderText = view.findViewById(R.id.list_text_order);
        }
    }
}
