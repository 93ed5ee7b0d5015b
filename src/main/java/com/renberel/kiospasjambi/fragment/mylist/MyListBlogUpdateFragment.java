/*
 * Edits an existing blog-type list entry, using the Item held by the hosting MyListActivity: its
 * title and content fill two text fields, and its images fill a pager. After validation, saving
 * posts the edited text to the server. If the server answers with a list object, each picked image
 * is then uploaded in its own request. Uploads are tracked in item.uploadFlag, and
 * checkCloseDialog finishes the activity with RESULT_OK once no flag is left set. Cropped images
 * come back through onActivityResult into the slot last given by setImageIndex. Delete asks for
 * confirmation, posts a delete request and finishes on success.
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
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListActivity;
import com.renberel.kiospasjambi.adapter.mylist.MyListImageAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of MyListFragment whose setImageIndex hook is overridden at the bottom; every request
 * it sends carries the user token, language and app uid.
 */
public class MyListBlogUpdateFragment extends MyListFragment {

    private static final String TAG = "MyListBlogUpdateFragment";

    // Tag list
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";

    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";

    /**
     * Sent with value "1" only when the matching change flag on the Item is set.
     */
    private static final String TAG_CHANGE_COMPONENT_VIEW_UID = "change_component_view_uid";
    private static final String TAG_CHANGE_PARENT_VIEW_UID = "change_parent_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";

    // Tag list image
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_POSITION = "position";

    // Tag
    private static final String TAG_LIST = "list";
    private static final String TAG_DELETE_LIST = "delete_list";
    private static final String TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";
    private static final String TAG_UPDATE_MY_LIST_BLOG = "update_my_list_blog";

    /**
     * Bundle key for an int array holding the scroll view's x and y offsets.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Set to true by onCreate and onDestroy, so onCreateView fills the fields from the Item only
     * once per fragment instance.
     */
    private boolean isFirst = true;

    private ViewHolder viewHolder;

    private PrefManager prefManager;
    /**
     * Reassigned by every request this fragment sends, so onStop cancels whichever request was
     * sent last.
     */
    private StringRequest strReq;
    private ProgressDialog pDialog;

    /**
     * Shared with MyListActivity; edits are written straight into it, and the request params are
     * read back from it.
     */
    private Item item;

    private MyListImageAdapter myListImageAdapter;

    /**
     * Slot (0 to 4) that the next successful crop result is written into.
     */
    private int imageIndex;

    /**
     * Caches the form's views for one inflated layout; a new holder is built on every
     * onCreateView.
     */
    public static class ViewHolder {

        public final ScrollView scrollView;

        public final ViewPager imagePager;
        public final TextView imageErrorText;

        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final EditText descriptionText;
        public final TextView descriptionErrorText;

        public ViewHolder(View view) {

            this.scrollView = view.findViewById(R.id.scroll_view);

            this.imagePager = view.findViewById(R.id.image_pager);
            this.imageErrorText = view.findViewById(R.id.image_error);

            this.nameText = view.findViewById(R.id.list_name);
            this.nameLayout = view.findViewById(R.id.list_name_layout);
            this.descriptionText = view.findViewById(R.id.list_description);
            this.descriptionErrorText = view.findViewById(R.id.description_error);

        }

    }

    public MyListBlogUpdateFragment() {

        // Without this the check and delete actions from onCreateOptionsMenu would not be added.
        setHasOptionsMenu(true);

    }

    public static MyListBlogUpdateFragment newInstance() {

        // Takes no arguments; the data comes from the host activity in init.
        return new MyListBlogUpdateFragment();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A new instance always loads its fields from the Item on the first view creation.
        isFirst = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_list_blog, container, false);

        viewHolder = new ViewHolder(view);

        view.setTag(viewHolder);

        // Must run before loadListData, because it sets item and prefManager, which that method
        // and the adapter use.
        init();

        if(isFirst) {

            isFirst = false;

            // Fills the fields and builds the adapter once; later view creations reuse the same
            // adapter through loadList.
            loadListData();
            loadList();

        }

        return view;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The preference selects a menu resource with dark icons; both resources must define the
        // check and delete ids handled in onOptionsItemSelected.
        if(prefManager.getLayoutColorIcon()) {

            inflater.inflate(R.menu.check_delete_black, menu);

        } else {

            inflater.inflate(R.menu.check_delete, menu);

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Only results from the cropper are handled; any other request code is left to the
        // superclass.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(intent);

            if(resultCode == Activity.RESULT_OK) {

                // Stores the cropped image in the slot chosen by setImageIndex; the upload loop
                // later treats any non-null slot as an image to send.
                item.imagesUri[imageIndex] = result.getUriContent();

                // Setting the same adapter again makes the pager rebuild its pages, so the new
                // image shows.
                viewHolder.imagePager.setAdapter(myListImageAdapter);

                // Only a pick for the first slot hides the image error text.
                if(imageIndex == 0) {

                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);

                }

            } else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

                // A failed crop only logs; the slot keeps its previous uri.
                Exception error = result.getError();

                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());

            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The parameter named item is the MenuItem; it hides the Item field, so the code below
        // reaches the Item as this.item.
        int id = item.getItemId();

        if(id == R.id.check) {

            FunctionsGlobal.HideSoftKeyboard(getActivity());

            // The MenuItem is passed along so it can be disabled while the request runs and
            // enabled again on failure.
            updateList(item); // update function

        } else if(id == R.id.delete) {

            FunctionsGlobal.HideSoftKeyboard(getActivity());

            deleteList(item); // delete function

        }

        return super.onOptionsItemSelected(item);

    }

    private void init() {

        if(getActivity() instanceof MyListActivity) {

            // item is set only when the host is MyListActivity; the rest of the fragment uses it
            // without null checks, so that host is required.
            item = ((MyListActivity) getActivity()).getItem();

        }

        prefManager = new PrefManager(getActivity());
        pDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the upload dialog stays up until checkCloseDialog dismisses it.
        pDialog.setCancelable(false);

        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Typing in the name field clears the error set by validateList.
                viewHolder.nameLayout.setErrorEnabled(false);

            }
        });

        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The description error is a separate TextView, so it is hidden directly rather
                // than through a TextInputLayout.
                viewHolder.descriptionErrorText.setVisibility(View.GONE);

            }
        });

    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume, so the pager rebuilds its pages each time the fragment comes back.
        loadList();

    }

    private void loadListData() {

        viewHolder.nameText.setText(item.title);

        viewHolder.descriptionText.setText(item.content);

        // This fragment is passed to the adapter so the adapter can reach it. strReq is passed by
        // its value at this moment, which is null unless a request was already sent.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);

    }

    private void loadList() {

        viewHolder.imagePager.setAdapter(myListImageAdapter);

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saves the current scroll offsets so they can be reapplied after the view is recreated.
        outState.putIntArray(SCROLL_POSITION, new int[]{ viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {

            final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);

            if (position != null) {

                // Posting defers the scroll until queued layout has run, so the restored content
                // has its size when scrollTo is applied.
                viewHolder.scrollView.post(new Runnable() {

                    public void run() {

                        viewHolder.scrollView.scrollTo(position[0], position[1]);

                    }

                });

            }

        }

    }

    private void updateList(final MenuItem item) {

        // Disabled at once to block a second submit; every branch that does not send the request
        // enables it again.
        item.setEnabled(false);

        // validateList shows its own field errors, so the invalid branch only re-enables the
        // action.
        if(validateList()) {

            // Check for internet connection
            if (FunctionsGlobal.isOnline(getActivity())) {

                // Check user login (Make sure the user is already logged in)
                if(prefManager.isLoggedIn()) {

                    // Save to list
                    String name = viewHolder.nameText.getText().toString();
                    String description = viewHolder.descriptionText.getText().toString();

                    // Written into the shared Item before sending, because getParams reads title
                    // and content from this.item.
                    this.item.title = name;
                    this.item.content = description;

                    // Save to list on server
                    updateListOnline(item);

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
     * Posts the text update. A success with a list object starts the image uploads, and a success
     * with a null list finishes at once.
     */
    private void updateListOnline(final MenuItem item) {

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_UPDATE_BLOG, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_BLOG, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {

                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if(!error) {

                        // Check for list object
                        if(!jObj.isNull(TAG_LIST)) {

                            JSONObject list = jObj.getJSONObject(TAG_LIST);

                            String view_uid = list.getString(TAG_VIEW_UID);
                            String name = list.getString(TAG_TITLE);

                            // A fresh array of five flags, matching the five image slots. A slot
                            // is true while its upload is pending.
                            MyListBlogUpdateFragment.this.item.uploadFlag = new boolean[5];

                            // Each flag is set before its upload is queued. Volley delivers
                            // responses on the main thread, so no upload response can clear a flag
                            // before this loop and the call below finish.
                            for(int i = 0; i < 5; i++) {

                                if(MyListBlogUpdateFragment.this.item.imagesUri[i] != null) {

                                    MyListBlogUpdateFragment.this.item.uploadFlag[i] = true;

                                    // The view_uid and title sent with each image come from the
                                    // server's list object, not from the Item.
                                    saveListImageOnline(item, view_uid, name, i);

                                } else {

                                    MyListBlogUpdateFragment.this.item.uploadFlag[i] = false;

                                }

                            }

                            // With no images the dialog was never shown, so this finishes at once.
                            // With images in slots 0 and 2 the flags are [T,F,T,F,F] and this
                            // returns. The activity finishes only after both upload responses have
                            // cleared their flags.
                            checkCloseDialog();

                        } else {

                            // A null list object means there is nothing to attach images to, so
                            // the activity finishes with RESULT_OK right away.
                            getActivity().setResult(Activity.RESULT_OK);

                            getActivity().finish();

                        }

                    } else { // Error message

                        // A server-reported failure is shown as a toast and re-enables the save
                        // action.
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_BLOG, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        item.setEnabled(true);

                    }

                } catch(JSONException e) {

                    // A malformed response only re-enables the action, with no message to the
                    // user.
                    e.printStackTrace();

                    item.setEnabled(true);

                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_BLOG, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                // On a network failure the error is logged and the action is enabled again.
                item.setEnabled(true);

            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_COMPONENT_VIEW_UID, MyListBlogUpdateFragment.this.item.component_view_uid);

                params.put(TAG_VIEW_UID, MyListBlogUpdateFragment.this.item.view_uid);

                params.put(TAG_TITLE, MyListBlogUpdateFragment.this.item.title);
                params.put(TAG_CONTENT, MyListBlogUpdateFragment.this.item.content);

                // The change flags are sent only when set, and the parent uid only when it is also
                // non-null.
                if(MyListBlogUpdateFragment.this.item.change_menu) {

                    params.put(TAG_CHANGE_COMPONENT_VIEW_UID, "1");

                }

                if(MyListBlogUpdateFragment.this.item.change_parent) {

                    params.put(TAG_CHANGE_PARENT_VIEW_UID, "1");

                    if(MyListBlogUpdateFragment.this.item.parent_view_uid != null) {

                        params.put(TAG_PARENT_VIEW_UID, MyListBlogUpdateFragment.this.item.parent_view_uid);

                    }

                }

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;

            }

        };

        // Queued under the update tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_BLOG);

    }

    /**
     * Checks the connection and login, then asks for confirmation. The action is disabled only
     * after the user confirms, in deleteListOnline.
     */
    private void deleteList(final MenuItem item) {

        // Check for internet connection
        if (FunctionsGlobal.isOnline(getActivity())) {

            // Check user login (Make sure the user is already logged in)
            if(prefManager.isLoggedIn()) {

                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_delete_confirmation_title))
                        .setMessage(getString(R.string.my_list_delete_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                deleteListOnline(item);

                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();

                // A shared helper supplies the dialog's on-show behaviour.
                alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));

                alertDialog.show();

            } else {

                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

            }

        } else {

            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * On success it finishes with RESULT_OK, the same way a completed update does. Every failure
     * path enables the action again.
     */
    private void deleteListOnline(final MenuItem item) {

        item.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_DELETE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {

                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if(!error) {

                        getActivity().setResult(Activity.RESULT_OK);

                        getActivity().finish();

                    } else { // Error message

                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        item.setEnabled(true);

                    }

                } catch(JSONException e) {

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

                // The entry is identified only by its component and view uids; no text or images
                // are sent.
                params.put(TAG_COMPONENT_VIEW_UID, MyListBlogUpdateFragment.this.item.component_view_uid);

                params.put(TAG_VIEW_UID, MyListBlogUpdateFragment.this.item.view_uid);

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;

            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_LIST);

    }

    /**
     * Uploads one image slot. It is called once per non-null slot from the update response, and
     * every path through its callbacks clears that slot's flag and calls checkCloseDialog.
     */
    private void saveListImageOnline(final MenuItem item, final String view_uid, final String name, final int position) {

        // Show upload progress dialog
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        // showDialog shows the dialog only if it is hidden, so several uploads share one dialog.
        showDialog();

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_UPLOAD_IMAGE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {

                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    // Check for error
                    if(error) { // Error message

                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        item.setEnabled(true);

                    }

                    // Clearing this flag is what lets checkCloseDialog finish once the last upload
                    // has answered.
                    MyListBlogUpdateFragment.this.item.uploadFlag[position] = false;

                    checkCloseDialog();

                } catch (JSONException e) {

                    e.printStackTrace();

                    item.setEnabled(true);

                    // The flag is cleared on a parse failure too, so a bad response cannot keep
                    // the dialog open.
                    MyListBlogUpdateFragment.this.item.uploadFlag[position] = false;

                    checkCloseDialog();

                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

                item.setEnabled(true);

                // A network failure also counts as answered for this slot.
                MyListBlogUpdateFragment.this.item.uploadFlag[position] = false;

                checkCloseDialog();

            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                // The extension comes from the uri's path; a path ending in "crop.jpg" gives
                // "jpg", which is sent as image_type and passed to the encoder.
                String imageType = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(MyListBlogUpdateFragment.this.item.imagesUri[position].getPath())).toString());

                Bitmap bitmap = null;
                try {

                    // Below API 28 it decodes through MediaStore; from API 28 on it uses
                    // ImageDecoder on a source built from the content resolver.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), MyListBlogUpdateFragment.this.item.imagesUri[position]);

                    } else {

                        bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getActivity().getContentResolver(), MyListBlogUpdateFragment.this.item.imagesUri[position]));

                    }

                    // Scaled to the maximum width and height defined in integer resources before
                    // encoding.
                    bitmap = FunctionsGlobal.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));

                } catch (IOException e) {

                    // If decoding throws, bitmap stays null and is still passed to getStringImage.
                    e.printStackTrace();

                }

                String image = FunctionsGlobal.getStringImage(bitmap, imageType);

                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_TITLE, name);

                params.put(TAG_VIEW_UID, view_uid);

                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, imageType);
                // The slot index is sent as text, from "0" to "4".
                params.put(TAG_POSITION, String.valueOf(position));

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;

            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);

    }

    /**
     * Both fields are always checked, so both errors can show at once. The result is true only
     * when both pass.
     */
    private Boolean validateList() {

        // Validation
        String validation_error = getString(R.string.form_error_empty);
        String validation_min_error = getString(R.string.form_error_min_length);

        // Name
        String name_request = getString(R.string.my_list_form_blog_name);
        // Minimum length comes from a resource. If it were 5, a three-character name would get the
        // min-length error, and an empty name would get the empty error.
        int name_validation = getResources().getInteger(R.integer.my_list_form_name_min_length);

        boolean nameValid = false;

        if(viewHolder.nameText.length() == 0) {

            // The empty-field message is formatted with the field label.
            viewHolder.nameLayout.setError(String.format(validation_error, name_request));

        } else if (viewHolder.nameText.length() < name_validation) {

            // The min-length message takes the label and the required length.
            viewHolder.nameLayout.setError(String.format(validation_min_error, name_request, name_validation));

        } else {

            nameValid = true;

        }

        // Description
        String description_request = getString(R.string.my_list_form_blog_description);
        int description_validation = getResources().getInteger(R.integer.my_list_form_blog_description_min_length);

        boolean descriptionValid = false;

        if(viewHolder.descriptionText.length() == 0) {

            viewHolder.descriptionErrorText.setText(String.format(validation_error, description_request));

            viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);

        } else if(viewHolder.descriptionText.length() < description_validation) {

            // The description uses its own min-length resource and shows its error in the separate
            // TextView.
            viewHolder.descriptionErrorText.setText(String.format(validation_min_error,
                    description_request, description_validation));

            viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);

        } else {

            descriptionValid = true;

        }

        return nameValid && descriptionValid;

    }

    @Override
    public void onStop() {

        // Cancelling means Volley will not deliver a response for that request, so image uploads
        // shown by the dialog are left running to clear their flags and close it.
        if(strReq != null && !pDialog.isShowing()) {

            strReq.cancel();

        }

        super.onStop();

    }

    /**
     * Finishes the activity with RESULT_OK in both branches. The pending-flag check applies only
     * while the upload dialog is showing, which happens only once an image upload has started.
     */
    private void checkCloseDialog() {

        if(pDialog.isShowing()) {

            // Keep the dialog open while any image upload is still pending
            for (int i = 0; i < 5; i++) {

                // uploadFlag is assigned in the update response before any call that reaches here.
                if(item.uploadFlag[i]) {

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
        // Guarded so that several uploads starting in a row do not show the dialog again.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Reset so a recreated instance loads its fields from the Item again.
        isFirst = true;

    }

    /**
     * Hook from MyListFragment; the value is read in onActivityResult when the cropped image
     * returns.
     */
    @Override
    public void setImageIndex(int index) {

        this.imageIndex = index;

    }

}
