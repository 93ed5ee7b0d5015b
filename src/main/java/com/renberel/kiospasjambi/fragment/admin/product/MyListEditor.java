/*
 * What the admin list editors share (blog, link, PPOB, CTA, place, service and courier forms):
 * the checks before a save; the save request to URL_MY_LIST (POST for a new listing, PUT for an
 * edit) with the fields every listing has, that once the listing is saved uploads each picked
 * image to URL_MY_LIST_UPLOAD and closes the form when all are in (behind a progress dialog); the
 * cropper's answer; and the edit forms' options menu. A form makes one in init(), right after it
 * sets its item and prefs.
 */
package com.renberel.kiospasjambi.fragment.admin.product;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.adapter.admin.product.MyListImageAdapter;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.io.DataOutputStream;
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
 * Methods run on the main thread except uploadImageToServer, which runs on one thread per image;
 * that thread and the main thread share item.uploadFlag and pDialog under this object's lock.
 */
final class MyListEditor {
    /** The form's fields, read when Volley sends the request. */
    interface Params {
        Map<String, String> get();
    }

    /**
     * Keys used in the save form, in the save response (view_uid and title) and in the multipart
     * image upload (title, view_uid and position).
     */
    private static final String TAG_TYPE = "type";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_LABEL = "label";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_POSITION = "position";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";

    private final Fragment fragment;
    private final Item item;
    /**
     * The dialog is shared by every image upload of one save and cannot be cancelled by the user.
     * While it shows, checkCloseDialog waits for all slots to clear.
     */
    private final ProgressDialog pDialog;
    private final PrefManager prefManager;
    private final String tag;

    /**
     * The dialog is built from fragment.getActivity() here, so the editor must be made while the
     * fragment is attached to its activity.
     */
    MyListEditor(Fragment fragment, Item item, PrefManager prefManager, String tag) {
        this.fragment = fragment;
        this.item = item;
        this.pDialog = new ProgressDialog(fragment.getActivity());
        this.pDialog.setCancelable(false);
        this.prefManager = prefManager;
        this.tag = tag;
    }

    /**
     * The checks before a save, with the menu item off meanwhile: false, with the item on again and
     * the reason shown, when the form is not valid, the phone is offline or the admin is not signed
     * in (or, as filled says, a field has no text).
     */
    boolean readyToSave(MenuItem menuItem, boolean valid, boolean filled) {
        // The item stays disabled on success; only a refusal or error in saveRequest's listeners
        // enables it again. A second tap therefore cannot send a second save while one is in
        // flight.
        menuItem.setEnabled(false);
        // An invalid form shows no toast here; the caller is expected to have marked its own
        // fields.
        if (!valid) {
            menuItem.setEnabled(true);
            return false;
        }
        if (!FunctionsGlobal.isOnline(fragment.getActivity())) {
            Toast.makeText(fragment.getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            menuItem.setEnabled(true);
            return false;
        }
        // A signed-out admin and an unfilled form share the same not-logged-in message.
        if (!prefManager.isLoggedIn() || !filled) {
            Toast.makeText(fragment.getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            menuItem.setEnabled(true);
            return false;
        }
        return true;
    }

    /**
     * Sends the form (method and url: POST URL_MY_LIST or PUT URL_MY_LIST/view_uid). On success the
     * picked images go up under the saved listing and the form closes; a refusal is shown and the
     * menu item enabled again (a network error's message only when toastError).
     */
    StringRequest saveRequest(int method, String url, final MenuItem menuItem, final String requestTag,
                              final boolean toastError, final Params params) {
        // The request is only built here, and the caller queues it. Headers and params are read
        // when Volley sends it, not now.
        return new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(tag, String.format("[%s][%s] %s", requestTag, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing success key counts as failure, the same as success false, and the
                    // error_message branch is taken.
                    if (!jsonObject.isNull(ConstantsTag.TAG_SUCCESS) && jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        // The saved listing's view_uid and title come from the response, not from
                        // the item. For a new listing this is the first time its view_uid exists,
                        // and the image upload needs it.
                        if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject data = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                            uploadImages(data.getString(TAG_VIEW_UID), data.getString(TAG_TITLE));
                        } else {
                            // A success without data skips the image step and closes the form at
                            // once with RESULT_OK.
                            finish();
                        }
                    } else {
                        // A failure without an error_message key throws JSONException here, so the
                        // catch below still enables the menu item again.
                        String errorMessage = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(tag, String.format("[%s][%s] %s", requestTag, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(fragment.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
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
                // The item is enabled first, so it comes back on whatever the error body holds,
                // including none at all.
                menuItem.setEnabled(true);
                NetworkResponse networkResponse = error.networkResponse;
                // A timeout or no-connection error has no networkResponse, so nothing is logged or
                // shown, and only the menu item comes back.
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(tag, jsonError);
                    // The body is always logged, but the toast needs toastError and a non-null
                    // message key.
                    if (!toastError) {
                        return;
                    }
                    try {
                        JSONObject errorObject = new JSONObject(jsonError);
                        if (!errorObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = errorObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(tag, String.format("[%s][%s] %s", requestTag, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                            Toast.makeText(fragment.getContext(), errorMessage, Toast.LENGTH_LONG).show();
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
                // The same bearer token, language and Accept headers are set by hand on each image
                // upload in uploadImageToServer.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Delegating to params means the form's fields are read at send time. Edits made
                // between building and sending the request are therefore included.
                return params.get();
            }
        };
    }

    /**
     * What every listing sends: its type, menu, title and content (and on an edit its unique_id),
     * its parent and the label typed in categoryText; a form adds its own fields.
     */
    Map<String, String> listParams(int type, boolean edit, EditText categoryText) {
        // For example, an edit of a type-3 listing with no parent and use_label_flag 0 sends type
        // "3", component_view_uid, unique_id, title and content, and nothing else from here.
        Map<String, String> params = new HashMap<>();
        params.put(TAG_TYPE, String.valueOf(type));
        params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
        if (edit) {
            params.put(TAG_UNIQUE_ID, item.unique_id);
        }
        params.put(TAG_TITLE, item.title);
        params.put(TAG_CONTENT, item.content);
        // Absent parent_view_uid is left out rather than sent empty.
        if (item.parent_view_uid != null) {
            params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);
        }
        // The label is sent only when the item uses labels. For the label alone, categoryText can
        // then be null when the flag is not 1.
        if (item.use_label_flag == 1 && categoryText.getText() != null) {
            params.put(TAG_LABEL, categoryText.getText().toString());
        }
        return params;
    }

    /** The cropper's answer for the image at imageIndex. */
    void setCroppedImage(int resultCode, Intent data, int imageIndex, ViewPager imagePager,
                         MyListImageAdapter myListImageAdapter, View imageErrorText) {
        // The result is read before the result code is checked, because both branches use it.
        CropImage.ActivityResult result = CropImage.getActivityResult(data);
        if (resultCode == Activity.RESULT_OK) {
            item.imagesUri[imageIndex] = result.getUriContent();
            // Setting the adapter again makes the pager redraw with the new URI in its slot.
            imagePager.setAdapter(myListImageAdapter);
            // Only a picture in slot 0 hides imageErrorText; pictures in other slots leave it as
            // it is.
            if (imageIndex == 0) {
                imageErrorText.setVisibility(View.INVISIBLE);
            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Exception error = result.getError();
            Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
        }
    }

    /** An edit form's menu: hide or show, as the listing's status is. */
    void inflateUpdateMenu(Menu menu, MenuInflater inflater) {
        // Status 1 gets the check_more menus and any other status gets the check_more_show ones.
        // getLayoutColorIcon picks the black icon variant of either.
        if (item.status == 1) {
            if (prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.check_more_black, menu);
            } else {
                inflater.inflate(R.menu.check_more, menu);
            }
        } else {
            if (prefManager.getLayoutColorIcon()) {
                inflater.inflate(R.menu.check_more_show_black, menu);
            } else {
                inflater.inflate(R.menu.check_more_show, menu);
            }
        }
    }

    /** An edit form's menu entry: MyListUpdateActivity serves the others; true when it is "check" (save). */
    boolean updateMenuItemSelected(MenuItem menuItem) {
        // Only the save entry returns true; the caller runs its save on true. Every other entry
        // ends with false, whether or not it was handled.
        if (menuItem.getItemId() == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(fragment.getActivity());
            return true;
        } else if (menuItem.getItemId() == R.id.action_more) {
            FunctionsGlobal.HideSoftKeyboard(fragment.getActivity());
        } else if (menuItem.getItemId() == R.id.hidden) {
            // These casts expect the host activity to be MyListUpdateActivity, so the update menu
            // belongs only to forms shown there.
            FunctionsGlobal.HideSoftKeyboard(fragment.getActivity());
            ((MyListUpdateActivity) fragment.getActivity()).getVisibility();
        } else if (menuItem.getItemId() == R.id.pull_up) {
            FunctionsGlobal.HideSoftKeyboard(fragment.getActivity());
            ((MyListUpdateActivity) fragment.getActivity()).getPullUp();
        } else if (menuItem.getItemId() == R.id.link_product) {
            FunctionsGlobal.HideSoftKeyboard(fragment.getActivity());
            ((MyListUpdateActivity) fragment.getActivity()).getLinkView();
        } else if (menuItem.getItemId() == R.id.duplicate_product) {
            FunctionsGlobal.HideSoftKeyboard(fragment.getActivity());
            ((MyListUpdateActivity) fragment.getActivity()).duplicateProduct();
        }
        return false;
    }

    private synchronized void uploadImages(String viewUid, String title) {
        // A fresh array is made for each save, so flags from an earlier save never carry over.
        item.uploadFlag = new boolean[Item.N_IMAGES];
        for (int i = 0; i < Item.N_IMAGES; i++) {
            // Each flag is set before its thread starts. The threads' synchronized clears wait for
            // this method's lock, so none can clear a flag until the loop and the check below are
            // done.
            if (item.imagesUri[i] != null) {
                item.uploadFlag[i] = true;
                saveListImageOnline(viewUid, title, i);
            } else {
                item.uploadFlag[i] = false;
            }
        }
        // With images at slots 0 and 2, the flags are true, false, true and so on, and the dialog
        // is showing, so this returns. The first finished upload clears slot 0 and still sees slot
        // 2. The second clears slot 2, then the dialog is dismissed and the form closes. With no
        // image picked, the dialog never shows and the form closes here at once.
        checkCloseDialog();
    }

    private void saveListImageOnline(String viewUid, String title, int position) {
        Uri selectedFileUri = item.imagesUri[position];
        // A detached fragment or empty slot starts no upload for this position.
        if (fragment.getActivity() != null && selectedFileUri != null) {
            try {
                uploadImageDialog(selectedFileUri, title, viewUid, position);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(fragment.getContext(), fragment.getString(R.string.message_conversation_attach_error_cannot_access), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void uploadImageDialog(final Uri selectedFileUri, final String title, final String viewUid, final int position) {
        if (selectedFileUri != null) {
            // Each image shows the same message. showDialog only shows the dialog the first time,
            // so later images do not show it again.
            pDialog.setMessage(fragment.getResources().getString(R.string.upload_image));
            showDialog();
            // One thread per image. All images of a save upload in parallel, each on its own
            // HttpURLConnection.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadImageToServer(selectedFileUri, title, viewUid, position);
                }
            }).start();
        } else {
            Toast.makeText(fragment.getContext(), fragment.getString(R.string.message_conversation_attach_error_cannot_upload), Toast.LENGTH_SHORT).show();
        }
    }

    /** Runs on the upload thread: one image (png/jpg/jpeg, up to 2 MB) as multipart with title, view_uid and position. */
    private void uploadImageToServer(Uri selectedFileUri, String title, String viewUid, int position) {
        // getMimeType's result is compared with bare extensions, so these strings are the only
        // accepted answers.
        List<String> supportedTypes = new ArrayList<>();
        supportedTypes.add("png");
        supportedTypes.add("jpg");
        supportedTypes.add("jpeg");

        String selectedFilePath = selectedFileUri.toString();
        String mimeType = FunctionsGlobal.getMimeType(fragment.getContext(), selectedFileUri);
        if (!supportedTypes.contains(mimeType)) {
            if (fragment.getActivity() != null) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(fragment.getActivity(), fragment.getString(R.string.message_conversation_attach_error_not_supported), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // A refused type still clears its slot, so the other uploads can close the form
            // without it.
            synchronized (this) {
                item.uploadFlag[position] = false;
            }
            checkCloseDialog();
            return;
        }

        String[] parts = selectedFilePath.split("/");
        String fileName = parts[parts.length - 1];
        if (!fileName.contains(".")) {
            fileName += "." + mimeType;
        }

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        // 2 * 1024 * 1024 = 2,097,152 bytes is the size limit. The same 2 appears in the size
        // toast below.
        int maxBufferSize = 2 * 1024 * 1024;
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        DataOutputStream dos = null;
        InputStream responseStream = null;
        try {
            inputStream = fragment.getContext().getContentResolver().openInputStream(selectedFileUri);

            URL url = new URL(ConstantsUrl.URL_MY_LIST_UPLOAD);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("image", fileName);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
            connection.setRequestProperty("Accept-Language", prefManager.getLanguage());

            dos = new DataOutputStream(connection.getOutputStream());
            // The body order is: boundary, the image part's headers, a blank line, the raw bytes,
            // the title, view_uid and position fields, and the closing boundary "--*****--".
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" + fileName + "\"" + lineEnd);
            dos.writeBytes(lineEnd);

            byte[] image = FunctionsGlobal.readUpTo(inputStream, maxBufferSize);
            // Bytes within the limit are sent. Otherwise nothing more is written, and the user
            // sees the 2 MB message.
            if (image.length <= maxBufferSize) {
                dos.write(image);
                dos.writeBytes(lineEnd);

                String boundaryLine = twoHyphens + boundary + lineEnd;
                RequestsGlobal.putParams(dos, lineEnd, boundaryLine, TAG_TITLE, title);
                RequestsGlobal.putParams(dos, lineEnd, boundaryLine, TAG_VIEW_UID, viewUid);
                RequestsGlobal.putParams(dos, lineEnd, boundaryLine, TAG_POSITION, String.valueOf(position));
                // The closing boundary has two trailing hyphens, which ends the multipart body.
                // All parts must be written before it.
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                // Asking for the response stream sends the request, so every part has to be
                // written before this line.
                responseStream = connection.getInputStream();
                StringBuilder response = new StringBuilder();
                int ch;
                while ((ch = responseStream.read()) != -1) {
                    // Each byte becomes one char, so the response text is read byte by byte.
                    response.append((char) ch);
                }

                String jsonResponse = response.toString();
                Log.d(tag, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, jsonResponse));
                inputStream.close();
                dos.flush();
                dos.close();

                if (fragment.getActivity() != null) {
                    try {
                        Log.d(tag, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, jsonResponse));
                        JSONObject jsonObject = new JSONObject(jsonResponse);
                        // A success answer clears this slot at once. Any other answer leaves it to
                        // the finally block below.
                        if (!jsonObject.isNull(ConstantsTag.TAG_SUCCESS) && jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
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
                // The toast is posted to the main thread because this code runs on the upload
                // thread.
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(fragment.getActivity(), String.format(Locale.getDefault(), fragment.getString(R.string.message_conversation_attach_error_max_size), 2), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (MalformedURLException e) {
            // The failure path checks the dialog once here, and again after the finally has
            // cleared this slot.
            checkCloseDialog();
            e.printStackTrace();
            Log.e(tag, "error: " + e.getMessage(), e);
        } catch (Exception e) {
            checkCloseDialog();
            e.printStackTrace();
            Log.e(tag, "Exception : " + e.getMessage(), e);
        } finally {
            // The slot is cleared whatever happened above: success, refusal, oversize or
            // exception. The check after the finally then sees it cleared.
            synchronized (this) {
                item.uploadFlag[position] = false;
            }
            // Every stream and the connection are released here whether the upload got as far as
            // opening them or not.
            FunctionsGlobal.closeQuietly(inputStream);
            FunctionsGlobal.closeQuietly(dos);
            FunctionsGlobal.closeQuietly(responseStream);
            if (connection != null) {
                connection.disconnect();
            }
        }
        checkCloseDialog();
    }

    /** Closes the form once no image is still going up (at once when the dialog is not showing). */
    private synchronized void checkCloseDialog() {
        // While the dialog shows, any slot still true keeps the form open. When the dialog is not
        // showing, the form is closed without looking at the flags.
        if (pDialog.isShowing()) {
            for (int i = 0; i < Item.N_IMAGES; i++) {
                if (item.uploadFlag[i]) {
                    return;
                }
            }
        }
        pDialog.dismiss();
        finish();
    }

    private void finish() {
        // The fragment may have been detached by the time a response or upload ends; then nothing
        // is closed.
        if (fragment.getActivity() == null) return;
        // RESULT_OK tells the activity that opened the form that the listing was saved.
        fragment.getActivity().setResult(Activity.RESULT_OK);
        fragment.getActivity().finish();
    }

    private void showDialog() {
        // The check keeps later uploads of the same save from showing the dialog a second time.
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }
}
