/*
 * Shows and edits the signed-in user's profile. It fetches the profile from the server, fills the
 * form, and on the check menu item validates the name, email and username. It then runs a chain of
 * POST requests: profile update, then an email change if the email differs, then a photo upload if
 * a cropped photo was picked. The activity finishes with RESULT_OK when the chain ends. The fields
 * strReq, photoUri, oldEmail and account are shared across these steps. onAttach must set mContext
 * before onCreate builds the PrefManager from it.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.canhub.cropper.CropImage;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.VerifyChangeEmailActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.widget.dialog.CloseAccountDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by an AppCompatActivity whose layout has a toolbar title view, because ViewHolder
 * and the close-account dialog rely on both.
 */
public class AccountProfileFormFragment extends Fragment {

    private static final String TAG = AccountProfileFormFragment.class.getSimpleName();

    /**
     * Key of the user id in the update response; the same key is sent back as a parameter in the
     * photo upload.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_ACCOUNT_NAME = "name";
    private static final String TAG_ACCOUNT_EMAIL = "email";
    private static final String TAG_ACCOUNT_USERNAME = "username";
    private static final String TAG_ACCOUNT_PHONE = "phone";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    /**
     * Parameter name for the fixed version value "1" that only the profile update request sends.
     */
    private static final String TAG_VERSION = "version";
    private static final String TAG_DIALOG_CLOSE_ACCOUNT = "dialog_close_account";
    private static final String TAG_ACCOUNT_IS_VERIFIED = "is_verified";

    private static final String TAG_VIEW_ACCOUNT_PROFILE = "view_account_profile";
    private static final String TAG_UPDATE_ACCOUNT_PROFILE = "update_account_profile";
    private static final String TAG_SAVE_ACCOUNT_PROFILE_ICON = "save_account_profile_photo";

    /**
     * Holds only the most recently queued request, so onStop cancels just that one and not earlier
     * requests in the chain.
     */
    private StringRequest strReq;
    private ProgressDialog pDialog;
    private Context mContext;
    private PrefManager prefManager;
    private Account account;

    /**
     * Content URI of the cropped photo, set only by a successful crop result; a non-null value is
     * what triggers the upload step after saving.
     */
    private Uri photoUri;
    /**
     * Email as loaded from the server, compared with the edited email to decide whether the
     * change-email request is needed; it stays null until the profile loads.
     */
    private String oldEmail;

    /**
     * Guards the profile fetch so it runs on the first view creation after onCreate and not every
     * time the view is rebuilt.
     */
    private Boolean isFirst = true;
    private ViewHolder viewHolder;

    private static final String TAG_CHANGE_EMAIL = "change_email";

    /**
     * Enabling the options menu here makes the fragment receive onCreateOptionsMenu and
     * onOptionsItemSelected for the check item.
     */
    public AccountProfileFormFragment(){
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isFirst = true;
        // Relies on onAttach having already stored mContext, which the fragment lifecycle
        // guarantees happens before onCreate.
        prefManager = new PrefManager(mContext);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_account_profile_form, container, false);
        // The holder is stored both as the view tag and in the field; every later UI method reads
        // the field, so it must be set before init runs.
        view.setTag(viewHolder = new ViewHolder(view, getActivity()));

        init();

        // If the view is rebuilt while the same fragment instance lives on, isFirst is false and
        // no new fetch is made; loadAccount is also not called again.
        if (isFirst) {
            isFirst = false;
            viewAccount();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // A preference picks which of the two check-menu resources is inflated; both are expected
        // to define the R.id.check item handled in onOptionsItemSelected.
        if(prefManager.getLayoutColorIcon()){
            inflater.inflate(R.menu.check_black, menu);
        }else {
            inflater.inflate(R.menu.check, menu);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // crop image request
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {

                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                // On success the URI is stored here but not shown yet; onResume, which runs after
                // the crop screen returns, puts it in the image view.
                if (resultCode == Activity.RESULT_OK) {

                    photoUri = result.getUriContent();
                    // Hides the photo error text once a photo has been chosen.
                    viewHolder.photoErrorText.setVisibility(View.INVISIBLE);

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    // A failed crop only logs the error message and leaves any earlier photoUri in
                    // place.
                    Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
                }

                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.check:
                // Passes the menu item along so the save chain can disable it while requests run
                // and re-enable it on failure.
                saveAccount(item);
                break;
        }

        // The result comes from the superclass even when the check item was handled here.
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        viewHolder.toolbarText.setText(getString(R.string.account_profile_update_toolbar_title));

        // A non-zero close-account value shows the button greyed with no background; zero gives it
        // a custom rounded background with radius 15.
        if(prefManager.getCloseAccount() != 0){
            viewHolder.closeAccountButton.setTextColor(ContextCompat.getColor(mContext, R.color.colorGreyDark));
            viewHolder.closeAccountButton.setBackground(null);
        }else {
            int radius = 15;
            CustomColor.changeBackgroundColorCustomCircle(mContext, viewHolder.closeAccountButton, radius);
        }

        // The dialog opens only while the close-account value is zero, so a greyed button does
        // nothing when tapped.
        viewHolder.closeAccountButton.setOnClickListener(v -> {
            if(getActivity() != null){
                if(prefManager.getCloseAccount() == 0){
                    final CloseAccountDialog ca = new CloseAccountDialog();
                    // The dialog gets this fragment, probably so it can call back into
                    // refreshButton when the close-account state changes.
                    ca.setFragment(this);
                    ca.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "dialog_close_account");
                    ca.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                    // The dialog cannot be dismissed by tapping outside it or by pressing back.
                    ca.setCancelable(false);

                }
            }
        });

        // One progress dialog is reused for every upload; showDialog and hideDialog guard against
        // showing it twice or dismissing it when hidden.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        viewHolder.photoImage.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // The aspect ratio and output size come from integer resources, so the
                        // crop shape can be changed without touching code.
                        int aspectX = getResources()
                                .getInteger(R.integer.account_profile_photo_aspect_x);
                        int aspectY = getResources()
                                .getInteger(R.integer.account_profile_photo_aspect_y);

                        int outputX = getResources()
                                .getInteger(R.integer.account_profile_photo_output_x);
                        int outputY = getResources()
                                .getInteger(R.integer.account_profile_photo_output_y);

                        // Starting the cropper with this fragment sends the result to this
                        // fragment's onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                        CropImage.activity()
                                .setAspectRatio(aspectX, aspectY)
                                .setRequestedSize(outputX, outputY)
                                .start(getContext(), AccountProfileFormFragment.this);
                    }
                });

        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Any edit clears the validation error on that field; the phone field has no watcher
            // because validateAccount never checks it.
            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        viewHolder.emailText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                viewHolder.emailLayout.setErrorEnabled(false);
            }
        });

        viewHolder.usernameText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                viewHolder.usernameLayout.setErrorEnabled(false);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // A freshly cropped local photo wins over the server photo. Only the local image clears
        // the placeholder background, while both use FIT_XY scaling.
        if (photoUri != null) {
            viewHolder.photoImage.setImageURI(photoUri);
            viewHolder.photoImage.setScaleType(ImageView.ScaleType.FIT_XY);
            viewHolder.photoImage.setBackground(null);
        } else if (account != null) {
            if (account.photo != null) {
                // The server stores only a file name, which is appended to the base photo URL.
                String photoUrl = ConstantsUrl.URL_USER_PHOTO + account.photo;
                Glide.with(getContext())
                        .load(photoUrl)
                        .apply(FunctionsGlobal.defaultRequestOptions())
                        .into(viewHolder.photoImage);
                viewHolder.photoImage.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }

    }

    private void viewAccount() {
        // When offline, only a toast is shown and the form stays empty; oldEmail stays null, so a
        // later save will skip the email-change step.
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewAccountOnline();
        } else {
            Toast.makeText(getContext(),
                    R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAccountOnline() {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_PROFILE_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_VIEW_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        // A success response with a null account closes the screen with RESULT_OK
                        // instead of showing an empty form.
                        if (jObj.isNull(TAG_ACCOUNT)) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else {
                            JSONObject jsonObject = jObj.getJSONObject(TAG_ACCOUNT);
                            // The second argument 1 is passed unchanged to the Account
                            // constructor.
                            account = new Account(jsonObject, 1);
                            loadAccount();
                        }

                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_VIEW_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(),
                                errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network failures are only logged, so the user sees an unfilled form with no
                // toast.
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_VIEW_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_ERROR, volleyError.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();
                // Identifies the user by the stored user token, unlike the change-email request,
                // which uses a Bearer header.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_PROFILE);
    }

    private void loadAccount() {
        viewHolder.nameText.setText(account.name);
        viewHolder.emailText.setText(account.email);
        // Recorded at load time so saveAccountOnline can tell whether the user edited the email.
        oldEmail = account.email;
        viewHolder.usernameText.setText(account.username);
        viewHolder.phoneText.setText(account.phone);

        // A change_username count above zero locks the username field, so its loaded value is sent
        // back unchanged on save.
        if (account.change_username > 0) {
            viewHolder.usernameText.setEnabled(false);
        }

        if (account.photo != null) {
            String photoUrl = ConstantsUrl.URL_USER_PHOTO + account.photo;
            Glide.with(getContext())
                    .load(photoUrl)
                    .apply(FunctionsGlobal.defaultRequestOptions())
                    .into(viewHolder.photoImage);
        }
    }

    private void saveAccount(MenuItem item) {
        // Disabling the item blocks a second tap while requests are in flight. Each branch that
        // does not start a request enables it again.
        item.setEnabled(false);
        if (validateAccount()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // The null checks on getText guard the toString calls below. A logged-out user
                // gets the not-logged-in toast instead of a request.
                if (prefManager.isLoggedIn() &&
                        viewHolder.nameText.getText() != null && viewHolder.emailText.getText() != null
                        && viewHolder.usernameText.getText() != null && viewHolder.phoneText.getText() != null) {
                    String name = viewHolder.nameText.getText().toString();
                    String email = viewHolder.emailText.getText().toString();
                    String username = viewHolder.usernameText.getText().toString();
                    String phone = viewHolder.phoneText.getText().toString();

                    saveAccountOnline(item, email, username, name, phone);
                } else {
                    Toast.makeText(getContext(),
                            R.string.not_login_error,
                            Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }


            } else {
                Toast.makeText(getContext(),
                        R.string.no_connection_error,
                        Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    /**
     * First step of the save chain: it posts the form fields, and on success decides whether to go
     * on to the email change, the photo upload, or finish.
     */
    private void saveAccountOnline(MenuItem item, String email, String username, String name, String phone) {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_PROFILE_UPDATE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_UPDATE_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        // A success response without an account object ends the flow at once; the
                        // photo and email steps are skipped.
                        if (jObj.isNull(TAG_ACCOUNT)) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else {
                            JSONObject jsonObject = jObj.getJSONObject(TAG_ACCOUNT);
                            String view_uid = jsonObject.getString(TAG_VIEW_UID);
                            String accountName = jsonObject.getString(TAG_ACCOUNT_NAME);

                            if (oldEmail != null && !oldEmail.equals(email)) {
                                changeEmailOnline(item, email, view_uid, accountName);
                            } else if (photoUri != null) {
                                // The view_uid and name from this response are passed on so the
                                // upload request can name the account.
                                saveAccountIconOnline(item, view_uid, accountName);
                            } else {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }


                        }

                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_UPDATE_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(),
                                errorMsg, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_UPDATE_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_ERROR, volleyError.getMessage()));
                item.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_ACCOUNT_NAME, name);
                params.put(TAG_ACCOUNT_EMAIL, email);
                params.put(TAG_ACCOUNT_USERNAME, username);
                params.put(TAG_ACCOUNT_PHONE, phone);
                // The version value "1" is sent only by this request.
                params.put(TAG_VERSION, "1");
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_PROFILE);
    }

    /**
     * Uses a different response schema from the other requests: a "success" boolean and a message
     * object. It authenticates with a Bearer token in the headers and sends only the email.
     */
    private void changeEmailOnline(MenuItem item, String email, String viewUid, String name) {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_APP_CHANGE_EMAIL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_CHANGE_EMAIL, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (jObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {

                        if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            JSONObject jsonObject = jObj.getJSONObject(ConstantsTag.TAG_MESSAGE);

                            // An is_verified value of 1 opens the verify screen. The chain still
                            // goes on, so the activity may finish or upload right after that
                            // screen starts.
                            if (!jsonObject.isNull(TAG_ACCOUNT_IS_VERIFIED)) {
                                int isVerified = jsonObject.getInt(TAG_ACCOUNT_IS_VERIFIED);
                                if (isVerified == 1) {
                                    startActivity(
                                            new Intent(getActivity(), VerifyChangeEmailActivity.class));
                                }
                            }
                        }

                        if (photoUri != null) {
                            saveAccountIconOnline(item, viewUid, name);
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // On failure the message key holds a plain string. A long toast shows it
                        // and the chain stops here.
                        String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_CHANGE_EMAIL, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        Toast.makeText(getContext(),
                                errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every response, success or not, so the check item is enabled again
                // even while the photo upload it started is still running.
                item.setEnabled(true);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                item.setEnabled(true);
                // The error body, when present, is only logged at info level; no toast is shown.
                NetworkResponse response = volleyError.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                }

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();
                params.put(TAG_ACCOUNT_EMAIL, email);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // Asks for a JSON response and sends the app language as Accept-Language.
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHANGE_EMAIL);
    }

    /**
     * Last step of the chain. It shows the progress dialog and uploads the cropped photo with the
     * account's view_uid and name, finishing the activity with RESULT_OK on success.
     */
    private void saveAccountIconOnline(MenuItem item, String viewUid, String name) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_PROFILE_UPLOAD_PHOTO, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Hidden before parsing, so the dialog is gone on both the success and error
                // paths.
                hideDialog();
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_SAVE_ACCOUNT_PROFILE_ICON, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_SAVE_ACCOUNT_PROFILE_ICON, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                        // A server-side upload error only logs and re-enables the item; the user
                        // gets no toast.
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideDialog();

                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_SAVE_ACCOUNT_PROFILE_ICON, ConstantsTag.TAG_LOG_ERROR, volleyError.getMessage()));
                item.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The extension comes from the URI's path. For example, a path ending in
                // "crop.jpg" gives "jpg", which is sent as image_type and passed to
                // getStringImage.
                String croppedImageUrl = Uri.fromFile(new File(photoUri.getPath())).toString();
                String extension = MimeTypeMap.getFileExtensionFromUrl(croppedImageUrl);

                // Volley calls getParams when it builds the request body, so the bitmap is decoded
                // then and not when the request is queued.
                Bitmap bitmap = null;
                try {
                    // Before Android P the bitmap is read through MediaStore; from P on it is read
                    // through ImageDecoder on the same URI.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        bitmap = MediaStore.Images.Media
                                .getBitmap(getActivity().getContentResolver(), photoUri);
                    } else {
                        ImageDecoder.Source source =
                                ImageDecoder.createSource(getActivity().getContentResolver(), photoUri);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }

                } catch (IOException e) {
                    // If decoding fails, bitmap stays null and is still passed to getStringImage.
                    e.printStackTrace();
                }
                String image = FunctionsGlobal.getStringImage(bitmap, extension);

                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_ACCOUNT_NAME, name);
                params.put(TAG_VIEW_UID, viewUid);
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, extension);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_ACCOUNT_PROFILE_ICON);
    }

    /**
     * All three checks run even after one fails, so every invalid field shows its error at once.
     * Lengths are counted in characters and the phone field is not checked.
     */
    private Boolean validateAccount() {
        Boolean valid = true;
        int tempMinLength;
        String fieldName;
        // The empty-field template takes the field name; the min-length template takes the field
        // name and the minimum length.
        String errorMessage = getString(R.string.form_error_empty);
        String minLengthError = getString(R.string.form_error_min_length);

        // Check Email
        fieldName = getString(R.string.account_profile_form_email);
        tempMinLength = getResources().getInteger(R.integer.account_profile_form_email_min_length);
        if (viewHolder.emailText.length() == 0) {
            viewHolder.emailLayout.setError(String.format(errorMessage, fieldName));
            valid = false;
        } else {
            // For example, with an email minimum of 5, "a@b" (3 characters) gets the min-length
            // error, while an empty field gets the empty error instead.
            if (viewHolder.emailText.length() < tempMinLength) {
                viewHolder.emailLayout.setError(String.format(minLengthError, fieldName, tempMinLength));
                valid = false;
            }
        }

        // Check Nama
        fieldName = getString(R.string.account_profile_form_name);
        tempMinLength = getResources().getInteger(R.integer.account_profile_form_name_min_length);
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(errorMessage, fieldName));
            valid = false;
        } else {
            if (viewHolder.nameText.length() < tempMinLength) {
                viewHolder.nameLayout.setError(String.format(minLengthError, fieldName, tempMinLength));
                valid = false;
            }
        }

        // Check Username
        fieldName = getString(R.string.account_profile_form_username);
        tempMinLength = getResources().getInteger(R.integer.account_profile_form_username_min_length);
        if (viewHolder.usernameText.length() == 0) {
            viewHolder.usernameLayout.setError(String.format(errorMessage, fieldName));
            valid = false;
        } else {
            if (viewHolder.usernameText.length() < tempMinLength) {
                viewHolder.usernameLayout.setError(String.format(minLengthError, fieldName, tempMinLength));
                valid = false;
            }
        }

        return valid;
    }

    @Override
    public void onStop() {
        // Cancels only the latest request. Rebuilding the options menu recreates the check item,
        // so it is no longer left disabled by an interrupted save.
        if (strReq != null) {
            strReq.cancel();
            hideDialog();
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        super.onStop();
    }

    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resets the flag so a new instance of this view fetches the profile again.
        isFirst = true;
    }

    /**
     * Caches the form's views; toolbarText is looked up in the activity because the toolbar is
     * part of the activity layout, not the fragment's view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ImageView photoImage;
        public final TextView photoErrorText;
        public final AppCompatEditText emailText;
        public final TextInputLayout emailLayout;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText usernameText;
        public final TextInputLayout usernameLayout;
        public final AppCompatEditText phoneText;
        public final TextInputLayout phoneLayout;
        public final Button closeAccountButton;

        public ViewHolder(View v, Activity a) {
            toolbarText = a.findViewById(R.id.toolbar_title);
            photoImage = v.findViewById(R.id.account_photo);
            photoErrorText = v.findViewById(R.id.account_photo_error);
            emailText = v.findViewById(R.id.account_email);
            emailLayout = v.findViewById(R.id.account_email_layout);
            nameText = v.findViewById(R.id.account_name);
            nameLayout = v.findViewById(R.id.account_name_layout);
            usernameText = v.findViewById(R.id.account_username);
            usernameLayout = v.findViewById(R.id.account_username_layout);
            phoneText = v.findViewById(R.id.account_phone);
            phoneLayout = v.findViewById(R.id.account_phone_layout);
            closeAccountButton = v.findViewById(R.id.close_account_button);
        }
    }

    /**
     * Reapplies the close-account button styling from init, so the button can be updated after the
     * stored close-account value changes, for example from the dialog.
     */
    public void refreshButton(){
        if(prefManager.getCloseAccount() != 0){
            viewHolder.closeAccountButton.setTextColor(ContextCompat.getColor(mContext, R.color.colorGreyDark));
            viewHolder.closeAccountButton.setBackground(null);
        }else {
            int radius = 15;
            CustomColor.changeBackgroundColorCustomCircle(mContext, viewHolder.closeAccountButton, radius);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored so onCreate can build the PrefManager and init can resolve colors before
        // getContext would be used.
        mContext = context;
    }
}
