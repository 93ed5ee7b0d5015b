/*
 * Builds the admin form for creating a widget entry in a list, then posts it and its images to the
 * server. init wires the shared Item (taken from MyListActivity), the image pager adapter and the
 * input watchers. The check menu item runs saveList, which validates the form, copies the inputs
 * into the Item and sends them with saveListOnline. On success, each non-null image slot is
 * uploaded on its own background thread through uploadImageDialog and uploadImageToServer. The
 * per-slot upload flags and checkCloseDialog decide when the progress dialog is dismissed and the
 * activity finishes with RESULT_OK.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.annotation.SuppressLint;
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

/**
 * The Item it edits is shared with the hosting MyListActivity and with the image adapter, so image
 * URIs set by the crop flow and the text fields both end up in the same object.
 */
public class MyListWidgetCreateFragment
        extends MyListFragment {
    private static final String TAG = "MyListWidgetCreateFragment";
    private static final String TAG_LABEL = "label";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_STYLE = "style";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_TYPE = "type";
    private static final String TAG_POSITION = "position";

    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private static final String TAG_CREATE_MY_LIST_WIDGET = "create_my_list_widget";
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Reset to true in onCreate and onDestroy so that only the first onCreateView of a fragment
     * instance calls loadList from there; later view recreations only reapply the premium
     * visibility.
     */
    private boolean isFirst = true;
    private ProgressDialog pDialog;
    private Item item;
    private PrefManager prefManager;
    private ViewHolder viewHolder;
    /**
     * Image slot that the next crop result is written into; it holds whatever value was last
     * passed to setImageIndex.
     */
    private int imageIndex;


    /**
     * Kept as a field so onStop can cancel an in-flight create request.
     */
    private StringRequest strReq;
    private MyListImageAdapter myListImageAdapter;

    public static MyListWidgetCreateFragment newInstance() {
        return new MyListWidgetCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_list_widget_admin, container, false);

        // The holder is built before init because init and every later step reach the views only
        // through it.
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // init must run first: loadList and setPremiumOnly read item and myListImageAdapter, which
        // init assigns.
        this.init();
        if (isFirst) {
            isFirst = false;
            this.loadList();
            this.setPremiumOnly();
        } else
            this.setPremiumOnly();
        return view;
    }

    /**
     * Enabling the options menu here makes the fragment's onCreateOptionsMenu and
     * onOptionsItemSelected take part in the host's menu.
     */
    public MyListWidgetCreateFragment() {
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The black check icon is used when the layout-colour preference is true; otherwise the
        // default check menu is inflated.
        if (prefManager.getLayoutColorIcon())
            inflater.inflate(R.menu.check_black, menu);
        else
            inflater.inflate(R.menu.check, menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /** crop images! **/
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The cropper result is read before resultCode is checked so the error branch can also
            // take its exception from it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Stores the cropped content URI in the chosen slot of the shared Item; validation
                // and the upload loop later read these slots.
                item.imagesUri[this.imageIndex] = result.getUriContent();
                // Setting the same adapter again makes the pager rebuild its pages, so the new
                // image appears.
                this.viewHolder.imagePager.setAdapter(myListImageAdapter);
                // Only slot 0 is required by validateList, so only a crop into slot 0 clears the
                // image error message.
                if(this.imageIndex == 0) this.viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The parameter named item shadows the Item field, so here item is the menu item, and it
        // is this MenuItem that saveList disables and re-enables.
        if (item.getItemId() == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(this.getActivity());
            this.saveList(item);
        }
        return super.onOptionsItemSelected(item);
    }

    // Initialize variables and assign views
    private void init() {
        // When the host is not a MyListActivity, item keeps its previous value; the rest of the
        // fragment reads fields of item without a null check.
        if (getActivity() instanceof MyListActivity) {
            this.item = ((MyListActivity) getActivity()).getItem();
        }
        this.prefManager = new PrefManager(getActivity());

        /** init progress dialog **/
        this.pDialog = new ProgressDialog(getActivity());
        // Non-cancelable, so the user cannot dismiss the dialog by tapping back while uploads are
        // running.
        this.pDialog.setCancelable(false);

        /** set image adapter **/
        this.myListImageAdapter = new MyListImageAdapter(this.getContext(), item, this, this.strReq, this.prefManager);
        // The adapter gets this fragment along with the shared Item, so the pager and the crop
        // flow work on the same imagesUri array.
        this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);

        /** name **/
        this.viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the name clears the error that validateList set on its
                // TextInputLayout.
                MyListWidgetCreateFragment.this.viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        /** description **/
        this.viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The description error is a separate TextView, so editing hides it instead of
                // clearing a layout error.
                MyListWidgetCreateFragment.this.viewHolder.descriptionErrorText.setVisibility(View.GONE);
            }
        });

        /** tips button **/
        this.viewHolder.tipsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the tips page whose address is held in a string resource, in whatever app
                // handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.my_app_tips_html)));
                startActivity(intent);
            }
        });

        /** change the tint color of button **/
        CustomColor.changeTextColor(this.getContext(), this.viewHolder.tipsButton);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.loadList();
    }

    private void loadList() {
        // Reattaching the adapter refreshes the pager from the current imagesUri; onResume calls
        // this so images changed while paused are shown.
        this.viewHolder.imagePager.setAdapter(this.myListImageAdapter);

        /** manage category layout **/
        if (this.item.use_label_flag == 1 && this.item.premium_flag) {
            // Both branches hide the category layout, so category input is never visible on this
            // screen.
            this.viewHolder.categoryLayout.setVisibility(View.GONE);
        } else {
            this.viewHolder.categoryLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (this.viewHolder != null) {
            // Saves the scroll offsets as a two-element array {x, y}; for example, a form scrolled
            // down by 480 pixels stores {0, 480}.
            outState.putIntArray(SCROLL_POSITION,
                    new int[]{this.viewHolder.scrollView.getScrollX(),
                            this.viewHolder.scrollView.getScrollY()});
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
            // The scroll is posted so it runs after the view has been laid out; scrolling earlier
            // could be clamped against an unmeasured ScrollView.
            if (position != null)
                this.viewHolder.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        MyListWidgetCreateFragment.this.viewHolder.scrollView.scrollTo(position[0], position[1]);
                    }
                });
        }
    }

    // Validate inputs and do the network transaction
    private void saveList(@NonNull final MenuItem menuItem) {
        // The menu item stays disabled while a save is pending to block double submission; every
        // failure branch below re-enables it, while the success path leaves it disabled because
        // the screen finishes.
        menuItem.setEnabled(false);
        if (this.validateList()) {
            if (FunctionsGlobal.isOnline(this.getActivity())) {
                // The getText null checks guard the toString calls below; a logged-out user gets
                // the not-logged-in toast instead of a request.
                if (this.prefManager.isLoggedIn() && this.viewHolder.nameText.getText() != null && this.viewHolder.descriptionText.getText() != null) {
                    String name = this.viewHolder.nameText.getText().toString();
                    String description = this.viewHolder.descriptionText.getText().toString();
                    // The switch is stored as the Item's style value, 1 when checked and 0
                    // otherwise, and is later sent as the style parameter.
                    int disableZoom = this.viewHolder.disableZoomCheck.isChecked() ? 1 : 0;
                    this.item.title = name;
                    this.item.content = description;
                    this.item.style = disableZoom;
                    // Item fields are written before the request because getParams reads them when
                    // Volley builds the body, not when the request is created.
                    this.saveListOnline(menuItem);
                } else {
                    Toast.makeText(this.getContext(), (R.string.not_login_error), Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                }
            } else {
                Toast.makeText(this.getContext(), (R.string.no_connection_error), Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        } else menuItem.setEnabled(true);
    }

    private void saveListOnline(@NonNull final MenuItem menuItem) {
        // POSTs the widget fields to the list endpoint; the response listener, error listener,
        // headers and params below are all bound to this one request.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_MY_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_WIDGET, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A success flag that is missing or null counts as failure and falls through
                    // to reading error_message.
                    if (!jsonObject.isNull(ConstantsTag.TAG_SUCCESS) && jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                            /** save image if available **/
                            JSONObject jsonData = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);

                            // The view uid and title returned by the server, not the local input,
                            // are attached to every image upload for this widget.
                            String viewUid = jsonData.getString(TAG_VIEW_UID);
                            String title = jsonData.getString(TAG_TITLE);

                            // uploadFlag for images!
                            MyListWidgetCreateFragment.this.item.uploadFlag = new boolean[Item.N_IMAGES];

                            // A fresh flag array marks which slots still have an upload pending.
                            // For example, with images in slots 0 and 2 the flags start {true,
                            // false, true, …}, and both uploads start. The progress dialog is
                            // shown before the first thread starts, so the checkCloseDialog call
                            // after the loop returns early until both flags are cleared. With no
                            // images, the dialog is not showing and that call finishes the
                            // activity at once.
                            for (int i = 0; i < Item.N_IMAGES; i++) {
                                if (MyListWidgetCreateFragment.this.item.imagesUri[i] != null) {
                                    MyListWidgetCreateFragment.this.item.uploadFlag[i] = true;
                                    saveListImageOnline(menuItem, viewUid, title, i);
                                } else {
                                    MyListWidgetCreateFragment.this.item.uploadFlag[i] = false;
                                }
                            }

                            /** closes the screen once no image upload is pending **/
                            MyListWidgetCreateFragment.this.checkCloseDialog();
                        } else {
                            // With no data object in a successful response there is nothing to
                            // upload, so the activity finishes right away with RESULT_OK.
                            MyListWidgetCreateFragment.this.getActivity().setResult(Activity.RESULT_OK);
                            MyListWidgetCreateFragment.this.getActivity().finish();
                        }
                    } else {
                        // On a reported failure the server's error_message is logged and shown,
                        // and the user may retry.
                        String errorMessage = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_WIDGET, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(MyListWidgetCreateFragment.this.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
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
                // Re-enabled first so the user can retry whether or not the error body can be
                // parsed.
                menuItem.setEnabled(true);

                NetworkResponse networkResponse = error.networkResponse;
                // Only HTTP errors that carry a body are decoded; timeouts and connection failures
                // have no networkResponse and show nothing.
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    try {
                        JSONObject errorObject = new JSONObject(jsonError);
                        if (!errorObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = errorObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_WIDGET, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                            Toast.makeText(MyListWidgetCreateFragment.this.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // Couldn't properly decode error string
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Each request sends the stored bearer token and the app language so the server
                // authenticates the admin and localises its messages.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", MyListWidgetCreateFragment.this.prefManager.getBearerToken()));
                headers.put("Accept-Language", MyListWidgetCreateFragment.this.prefManager.getLanguage());
                return headers;
            }

            /** here below, is the function saying what params we will need to send to the server **/
            @NonNull
            @Override
            protected Map<String, String> getParams() {
                //Posting parameters to one page using StringRequest
                Map<String, String> params = new HashMap<>();
                // The Volley request sends these pairs as the POST form body, with type fixed to
                // the widget type constant.
                params.put(TAG_TYPE, String.valueOf(Item.TYPE_WIDGET));
                params.put(TAG_COMPONENT_VIEW_UID, MyListWidgetCreateFragment.this.item.component_view_uid);
                params.put(TAG_TITLE, MyListWidgetCreateFragment.this.item.title);
                params.put(TAG_CONTENT, MyListWidgetCreateFragment.this.item.content);
                params.put(TAG_STYLE, String.valueOf(MyListWidgetCreateFragment.this.item.style));

                // parent_view_uid is optional and is left out entirely when the Item has none.
                if (MyListWidgetCreateFragment.this.item.parent_view_uid != null)
                    params.put(TAG_PARENT_VIEW_UID, MyListWidgetCreateFragment.this.item.parent_view_uid);

                // A label is sent only when the Item uses labels; the category text comes from a
                // view that loadList keeps hidden.
                if (MyListWidgetCreateFragment.this.item.use_label_flag == 1 && MyListWidgetCreateFragment.this.viewHolder.categoryText.getText() != null)
                    params.put(TAG_LABEL, MyListWidgetCreateFragment.this.viewHolder.categoryText.getText().toString());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_WIDGET);
    }

    private void saveListImageOnline(@NonNull final MenuItem menuItem, final String viewUid, final String title, final int position) {

        // The URI is read from the shared Item at call time, so the image sent is the slot's
        // current content.
        final Uri selectedFileUri = this.item.imagesUri[position];
        // Without an attached activity or with an empty slot, nothing is uploaded and this slot's
        // flag is not cleared here.
        if (this.getActivity() != null && selectedFileUri != null) {
            try {
                this.uploadImageDialog(menuItem, selectedFileUri, title, viewUid, position);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this.getContext(), this.getString(R.string.message_conversation_attach_error_cannot_access), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void uploadImageDialog(@Nullable MenuItem menuItem,
                                   final Uri selectedFileUri,
                                   final String title,
                                   final String view_uid,
                                   final int position)
    {
        // A null URI only produces a toast; the dialog is not shown for it.
        if (selectedFileUri != null) {

            // Shown on the UI thread before the worker starts, so checkCloseDialog sees it as
            // showing and waits for the flags.
            this.pDialog.setMessage(this.getResources().getString(R.string.upload_image));
            this.showDialog();

            // The upload uses blocking HttpURLConnection I/O, which Android does not allow on the
            // main thread, so each image gets its own thread.
            new Thread(new Runnable() {
                @SuppressLint("Range")
                @Override
                public void run() {
                    MyListWidgetCreateFragment.this.uploadImageToServer(selectedFileUri, title, view_uid, position);
                }
            }).start();
        } else {
            Toast.makeText(this.getContext(), this.getString(R.string.message_conversation_attach_error_cannot_upload), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads one list image as multipart form data together with its title, view uid and position.
     **/
    public int uploadImageToServer(Uri selectedFileUri, String title, String view_uid, int position) {

        /** valid mime types! **/
        ArrayList<String> validMimeTypes = new ArrayList<>();
        // The value from getMimeType is compared with these bare extensions, so any other result,
        // for example "gif", is rejected before any connection is opened.
        validMimeTypes.add("png");
        validMimeTypes.add("jpg");
        validMimeTypes.add("jpeg");

        String sourceFileUri = selectedFileUri.toString();
        String mimeType = FunctionsGlobal.getMimeType(this.getContext(), selectedFileUri);
        // On rejection the toast is posted to the UI thread because this method runs on the upload
        // worker thread.
        if (!validMimeTypes.contains(mimeType)) {
            if (this.getActivity() != null)
                this.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MyListWidgetCreateFragment.this.getActivity(), MyListWidgetCreateFragment.this.getString(R.string.message_conversation_attach_error_not_supported), Toast.LENGTH_SHORT).show();
                    }
                });
            this.checkCloseDialog();
            return -1;
        }

        String fileName;
        int serverResponseCode;
        File sourceFile = new File(sourceFileUri);
        // The file name is the last path segment of the URI string. For example,
        // ".../images/media/42" gives "42", and because it has no dot, the mime result is appended
        // to give "42.jpg".
        String[] indexOfFileName = sourceFileUri.split("/");
        fileName = indexOfFileName[indexOfFileName.length - 1];
        if (!fileName.contains(".")) {
            fileName += "." + mimeType;
        }

        String lineEnd = "\r\n";

        String twoHyphens = "--";

        // Fixed boundary; each part starts with "--*****" and CRLF, and the body ends with
        // "--*****--".
        String boundary = "*****";

        try {
            InputStream inputStream = this.getContext().getContentResolver().openInputStream(selectedFileUri);

            URL url = new URL(ConstantsUrl.URL_MY_LIST_UPLOAD);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary in this header must match the delimiter written into the body below, or
            // the server cannot split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.setRequestProperty("image", fileName);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", String.format("Bearer %s", this.prefManager.getBearerToken()));
            conn.setRequestProperty("Accept-Language", this.prefManager.getLanguage());

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // The first part is the file under the form field "image", followed by an empty line
            // before the raw bytes.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\""
                    + fileName + "\"" + lineEnd);
            dos.writeBytes(lineEnd);

            // create a buffer of maximum size
            int bytesAvailable = inputStream.available();
            // The size check uses the bytes the stream reports as available, with a limit of 2 ×
            // 1024 × 1024 = 2,097,152. A larger result skips the upload and shows the max-size
            // toast with 2 as the size in its format string.
            if (bytesAvailable <= 2 * 1024 * 1024) {
                int maxBufferSize = 2 * 1024 * 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                // read file and write it into form...
                int bytesRead = inputStream.read(buffer, 0, bufferSize);
                // Reads the stream in chunks of at most the limit, each chunk sized from the bytes
                // still reported as available, until a read returns 0 or -1.
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize);
                    bufferSize = Math.min(inputStream.available(), maxBufferSize);
                    bytesRead = inputStream.read(buffer, 0, bufferSize);
                }

                // send multipart form data necessary after file data...
                dos.writeBytes(lineEnd);

                // After the CRLF that ends the file part, the title, view uid and slot position
                // follow as text fields, each passed the opening delimiter.
                RequestsGlobal.putParams(dos, lineEnd, twoHyphens + boundary + lineEnd, TAG_TITLE, title);
                RequestsGlobal.putParams(dos, lineEnd, twoHyphens + boundary + lineEnd, TAG_VIEW_UID, view_uid);
                RequestsGlobal.putParams(dos, lineEnd, twoHyphens + boundary + lineEnd, TAG_POSITION, String.valueOf(position));
                // The closing delimiter ends the multipart body; the server reads no parts after
                // it.
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                // Read the response from the server
                InputStream responseStream = conn.getInputStream();
                int data;
                StringBuilder response = new StringBuilder();
                // Reads the response one byte at a time and turns each byte into a char, so only
                // single-byte text comes through unchanged.
                while ((data = responseStream.read()) != -1) {
                    response.append((char) data);
                }

                String jsonResponse = response.toString();
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, jsonResponse));

                // close the streams //
                inputStream.close();
                dos.flush();
                dos.close();

                if (this.getActivity() != null)
                    try {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, jsonResponse));
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        if (!jsonObject.isNull(ConstantsTag.TAG_SUCCESS) && jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                            // Clearing this slot's flag on success lets checkCloseDialog finish
                            // the screen once no other slot is still pending.
                            this.item.uploadFlag[position] = false;
                            this.checkCloseDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            } else {
                // This oversize branch runs on the worker thread, so its toast is posted to the UI
                // thread.
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyListWidgetCreateFragment.this.getActivity(), String.format(Locale.getDefault(), MyListWidgetCreateFragment.this.getString(R.string.message_conversation_attach_error_max_size), 2), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (MalformedURLException e) {
            // On a failed upload the dialog check still runs, but this slot's flag stays set.
            this.checkCloseDialog();
            e.printStackTrace();
            Log.e(TAG, "error: " + e.getMessage(), e);
        } catch (Exception e) {
            this.checkCloseDialog();
            e.printStackTrace();
            Log.e(TAG, "Exception : " + e.getMessage(), e);
        }
        // Runs after every branch, including success and oversize, and the method returns -1 on
        // every path.
        this.checkCloseDialog();
        serverResponseCode = -1;
        return serverResponseCode;
    }

    private Boolean validateList() {
        // These are format strings: the empty-field one takes the field label, and the min-length
        // one takes the label and the minimum.
        String formErrorEmpty = this.getString(R.string.form_error_empty);
        String formErrorMinLength = this.getString(R.string.form_error_min_length);

        /** now validate all **/
        boolean valid = true;

        /** name **/
        String listName = this.getString(R.string.my_list_form_widget_name);
        // Every field is checked before returning, so all errors appear at once rather than one
        // per attempt.
        int listNameMinLength = this.getResources().getInteger(R.integer.my_list_form_name_min_length);
        // For example, with a configured minimum of 5, a name of 3 characters gets the min-length
        // error and a blank name gets the empty error.
        if (this.viewHolder.nameText.length() == 0) {
            this.viewHolder.nameLayout.setError(String.format(formErrorEmpty, listName));
            valid = false;
        } else if (this.viewHolder.nameText.length() < listNameMinLength) {
            this.viewHolder.nameLayout.setError(String.format(formErrorMinLength, listName, listNameMinLength));
            valid = false;
        }

        /** description **/
        String listDescription = this.getString(R.string.my_list_form_widget_description);
        int listDescriptionMinLength = this.getResources().getInteger(R.integer.my_list_form_widget_description_min_length);
        // The description uses the same empty and min-length rules, but shows its message through
        // its own TextView.
        if (this.viewHolder.descriptionText.length() == 0) {
            this.viewHolder.descriptionErrorText.setText(String.format(formErrorEmpty, listDescription));
            this.viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);
            valid = false;
        } else if (this.viewHolder.descriptionText.length() < listDescriptionMinLength) {
            this.viewHolder.descriptionErrorText.setText(String.format(formErrorMinLength, listDescription, listDescriptionMinLength));
            this.viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);
            valid = false;
        }

        /** images **/
        if (this.item.imagesUri[0] == null) {
            // Only the first image slot is required; the other slots may stay empty.
            String imageName = this.getString(R.string.my_list_form_image);
            this.viewHolder.imageErrorText.setVisibility(View.VISIBLE);
            this.viewHolder.imageErrorText.setText(String.format(formErrorEmpty, imageName));
            valid = false;
        }

        return valid;
    }

    private void setPremiumOnly() {
        // Non-premium users see only the premium-only notice; the whole form inside the ScrollView
        // is hidden.
        if (this.item.premium_flag) {
            this.viewHolder.scrollView.setVisibility(View.VISIBLE);
            this.viewHolder.premiumOnlyView.setVisibility(View.GONE);
        } else {
            this.viewHolder.scrollView.setVisibility(View.GONE);
            this.viewHolder.premiumOnlyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        // clearing the data from web networks
        if (this.strReq != null)
            this.strReq.cancel();
        // Cancelling the request in onStop keeps its listeners from firing after the fragment has
        // stopped, and invalidating the menu makes the host rebuild it.
        this.getActivity().invalidateOptionsMenu();
        super.onStop();
    }

    private void checkCloseDialog() {

        // Precondition: item.uploadFlag has been filled in saveListOnline's response handler,
        // since it is read here without a null check.
        if (this.pDialog.isShowing()) {
            for (int i = 0; i < Item.N_IMAGES; i++) {
                // Any slot still flagged means an upload is pending, so the dialog stays up and
                // the screen stays open.
                if(this.item.uploadFlag[i]) {
                    return;
                }
            }

            // All flags clear: the dialog is dismissed and the activity returns RESULT_OK to its
            // caller.
            this.pDialog.dismiss();
            this.getActivity().setResult(Activity.RESULT_OK);
            this.getActivity().finish();
        } else {
            // If the dialog is not showing, the activity finishes without checking the flags.
            this.pDialog.dismiss();
            this.getActivity().setResult(Activity.RESULT_OK);
            this.getActivity().finish();
        }
    }


    private void showDialog() {
        // Several uploads call this, so the check keeps the dialog from being shown twice.
        if (!this.pDialog.isShowing())
            this.pDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting here makes a fragment instance that is later created again load its list on
        // its next first view.
        isFirst = true;
    }


    @Override
    public void setImageIndex(int imageIndex) {
        // This override of MyListFragment records the pager slot that the next crop result in
        // onActivityResult should fill.
        this.imageIndex = imageIndex;
    }

    /**
     * Each view is looked up once when the layout is inflated; the holder is also stored as the
     * root view's tag.
     */
    public static class ViewHolder {
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final ViewPager imagePager;

        public final TextView imageErrorText;
        public final EditText descriptionText;
        public final TextView descriptionErrorText;
        public final TextView premiumOnlyView;
        public final CustomFontSwitch disableZoomCheck;
        public final Button tipsButton;

        public final ScrollView scrollView;
        public final LinearLayout categoryLayout;
        public final EditText categoryText;

        /**
         * Every id must exist in fragment_my_list_widget_admin; a missing id leaves its field
         * null, and the fragment then fails on first use.
         */
        public ViewHolder(@NonNull View v) {
            this.scrollView = v.findViewById(R.id.scroll_view);
            this.imagePager = v.findViewById(R.id.image_pager);

            this.imageErrorText = v.findViewById(R.id.image_error);
            this.nameText = v.findViewById(R.id.list_name);
            this.nameLayout = v.findViewById(R.id.list_name_layout);
            this.descriptionText = v.findViewById(R.id.list_description);
            this.descriptionErrorText = v.findViewById(R.id.description_error);
            this.premiumOnlyView = v.findViewById(R.id.premium_only);
            this.disableZoomCheck = v.findViewById(R.id.disable_zoom);
            this.tipsButton = v.findViewById(R.id.component_tips);
            this.categoryLayout = v.findViewById(R.id.category_layout);
            this.categoryText = v.findViewById(R.id.list_category);
        }
    }
}
