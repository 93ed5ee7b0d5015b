/*
 * Lets the user write a complaint note for a selected order, attach up to five cropped images, and
 * send them to the server. The order id comes from the host activity's intent. The image slots
 * live in imagesUri: the pager adapter shares that array, and crop results fill it at imageIndex.
 * Submitting first posts the note, and only a successful answer supplies view_uid, which each
 * image upload then sends with its slot position. uploadFlag tracks the uploads still pending, and
 * checkCloseDialog opens the submitted-complaint screen and finishes the activity once none is
 * left.
 */
package com.renberel.kiospasjambi.fragment.ordersell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.ordersell.OrderSellSubmittedComplainActivity;
import com.renberel.kiospasjambi.adapter.ordersell.GiveComplainImageAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSellGiveComplainFragment extends Fragment {
    private static final String TAG = OrderSellGiveComplainFragment.class.getSimpleName();
    private static final String TAG_GIVE_COMPLAIN = "order_sell_give_complain";
    private static final String TAG_SAVE_IMAGE = "save_image";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_NOTE = "note";
    private static final String TAG_POSITION = "position";
    private static final String IMAGE_INDEX = "image_index";
    private static final String IMAGES_URI = "images_uri";
    /**
     * Number of image slots. It sizes both imagesUri and uploadFlag and bounds every loop over
     * them, so slot positions run from 0 to 4.
     */
    private static final int N_IMAGE_COMPLAIN = 5;

    /**
     * Holds the latest request only, because each image upload overwrites it; image requests are
     * therefore also kept in imageRequests so that all of them can be cancelled.
     */
    private StringRequest strReq;
    private ProgressDialog pDialog;
    private PrefManager prefManager;

    private View rootView;
    private ViewHolder viewHolder;

    private GiveComplainImageAdapter giveComplainImageAdapter;

    private String unique_id;
    private String view_uid;

    /**
     * One entry per slot, null while the slot has no image. init hands this same array to the
     * adapter, so a write here shows once the adapter is set on the pager again.
     */
    private Uri[] imagesUri;
    /**
     * True while that slot's upload still awaits an answer. The array is created only after the
     * note is accepted, so it is null before then.
     */
    private boolean[] uploadFlag;
    private final List<StringRequest> imageRequests = new ArrayList<>();
    private ImageView[] star;

    // slot that receives the next cropped image
    private int imageIndex;

    /**
     * The ViewHolder must exist before init runs, because init reads its views. The order id is
     * taken from the host activity's intent rather than from fragment arguments.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_give_complain, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        init();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // imageIndex is saved because the crop result can arrive after the fragment is recreated,
        // and it must still land in the slot chosen before cropping.
        outState.putInt(IMAGE_INDEX, imageIndex);
        outState.putParcelableArray(IMAGES_URI, imagesUri);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            imageIndex = savedInstanceState.getInt(IMAGE_INDEX);
            // This runs after onCreateView, so init has already made a fresh array that the
            // adapter holds and that is passed here. When the helper reports a restore, setting
            // the adapter again rebuilds the pager pages from that array.
            if (FunctionsGlobal.restoreUris(savedInstanceState, IMAGES_URI, imagesUri)) {
                viewHolder.imagePager.setAdapter(giveComplainImageAdapter);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // Stores the cropped image's content uri in the slot chosen through setImageIndex,
            // then sets the same adapter again to force the pager to redraw. For example, with
            // imageIndex 2 the third page shows the new image. Any other result code, such as a
            // cancelled crop, leaves the slot unchanged.
            if (resultCode == Activity.RESULT_OK) {
                imagesUri[imageIndex] = result.getUriContent();
                viewHolder.imagePager.setAdapter(giveComplainImageAdapter);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_sell_give_complain_title));

        pDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the user cannot dismiss it while uploads run. Whether it is showing
        // is also how checkCloseDialog tells if any upload was started.
        pDialog.setCancelable(false);

        imagesUri = new Uri[N_IMAGE_COMPLAIN];

        giveComplainImageAdapter = new GiveComplainImageAdapter(getContext(), imagesUri, this);
        viewHolder.imagePager.setAdapter(giveComplainImageAdapter);

        viewHolder.giveComplainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        CustomColor.changeBackgroundColor(getContext(), viewHolder.giveComplainButton);
    }

    private void submit() {
        // The button is disabled before any check so that repeated taps cannot post twice; every
        // failing branch below turns it back on.
        viewHolder.giveComplainButton.setEnabled(false);
        if (viewHolder.noteText.getText().length() > 0) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    submitOnline(viewHolder.noteText.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.giveComplainButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.giveComplainButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.order_sell_give_complain_no_complain, Toast.LENGTH_SHORT).show();
            viewHolder.giveComplainButton.setEnabled(true);
        }
    }

    private void submitOnline(final String noteComplain) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_SELL_PARTNER_GIVE_COMPLAIN, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_GIVE_COMPLAIN, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // A reply that is not JSON or lacks the error key throws here, and the catch
                    // below only re-enables the button.
                    boolean error = jsonResponse.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        // view_uid from this answer is sent with every image, so image uploads can
                        // only start at this point.
                        view_uid = jsonResponse.getString(TAG_VIEW_UID);
                        uploadFlag = new boolean[N_IMAGE_COMPLAIN];
                        for (int i = 0; i < N_IMAGE_COMPLAIN; i++) {
                            // Each flag is set before its upload is queued, and the loop finishes
                            // setting all of them before checkCloseDialog runs. Example: images in
                            // slots 0 and 3 give flags [true, false, false, true, false], and the
                            // screen waits for both uploads.
                            if (imagesUri[i] != null) {
                                uploadFlag[i] = true;
                                saveImageOnline(i);
                            } else {
                                uploadFlag[i] = false;
                            }
                        }
                        // With no images, no dialog was shown, so this call goes straight to the
                        // submitted screen. With images, the showing dialog and the pending flags
                        // make it wait for the uploads.
                        checkCloseDialog();
                    } else {
                        String errorMsg = jsonResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_GIVE_COMPLAIN, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        viewHolder.giveComplainButton.setEnabled(true);
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.giveComplainButton.setEnabled(true);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_GIVE_COMPLAIN, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.giveComplainButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_NOTE, noteComplain);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_GIVE_COMPLAIN);

    }

    private void saveImageOnline(final int position) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        // showDialog only shows the dialog if it is hidden, so several uploads share one dialog.
        showDialog();

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_SELL_PARTNER_UPLOAD_COMPLAIN_IMAGE, new com.android.volley.Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean error = jsonResponse.getBoolean(ConstantsTag.TAG_ERROR);
                    // A server error is only logged and re-enables the button. The slot is still
                    // marked as answered below, so the screen moves on once every upload has
                    // replied, whatever the outcome.
                    if (error) {
                        String errorMsg = jsonResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        viewHolder.giveComplainButton.setEnabled(true);
                    }
                    uploadFlag[position] = false;
                    checkCloseDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.giveComplainButton.setEnabled(true);
                    uploadFlag[position] = false;
                    checkCloseDialog();
                }
            }

        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.giveComplainButton.setEnabled(true);
                uploadFlag[position] = false;
                checkCloseDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Convert bitmap to String
                Bitmap bitmap;
                // The image is decoded here, when the request reads its parameters, not when it is
                // queued. The extension comes from the uri's path: a path ending in crop.jpg gives
                // jpg, which is also sent as image_type.
                String img_tmp_filename = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(imagesUri[position].getPath())).toString());
                try {
                    // ImageDecoder is used on Android 9 (API 28) and later, and
                    // MediaStore.getBitmap before that. A read failure leaves bitmap null, and
                    // that null is still passed to getStringImage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), imagesUri[position]);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    } else {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imagesUri[position]);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    bitmap = null;
                }
                String img_filename = FunctionsGlobal.getStringImage(bitmap, img_tmp_filename);

                // Upload params
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, img_filename);
                params.put(TAG_IMAGE_TYPE, img_tmp_filename);
                // Tells the server which slot, 0 to 4, the image came from.
                params.put(TAG_POSITION, String.valueOf(position));

                return params;
            }

        };

        // Kept so that onDestroy can cancel every upload, since strReq only holds the last one
        // queued.
        imageRequests.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_IMAGE);
    }

    @Override
    public void onDestroy() {
        // Cancels both the latest request and each queued upload, then dismisses the dialog so
        // that a shown dialog does not outlive the fragment.
        if (strReq != null) {
            strReq.cancel();
        }
        for (StringRequest imageReq : imageRequests) {
            imageReq.cancel();
        }
        if (pDialog != null) {
            pDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Has to be called with a value from 0 to 4 before a crop starts, so that onActivityResult
     * writes the right slot. A value outside that range would throw when the result is stored.
     */
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    private void checkCloseDialog() {
        // while uploads are showing progress, wait until none is pending
        if (pDialog.isShowing()) {
            boolean done = true;
            for (int i = 0; i < N_IMAGE_COMPLAIN; i++) {
                if (uploadFlag[i]) done = false;
            }
            if (done) {
                pDialog.dismiss();
                startActivity(new Intent(getContext(), OrderSellSubmittedComplainActivity.class));
                // Starting the next screen and then finishing the host activity replaces the
                // complaint form with the submitted screen.
                getActivity().finish();
            }
        } else {
            pDialog.dismiss();
            startActivity(new Intent(getContext(), OrderSellSubmittedComplainActivity.class));
            getActivity().finish();
        }
    }

    private void showDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    /**
     * Does the view lookups once. toolbarText is looked up in the activity rather than in the
     * fragment's root view.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final Button giveComplainButton;
        public final EditText noteText;
        public final ViewPager imagePager;

        public ViewHolder(View rootView, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);

            giveComplainButton = rootView.findViewById(R.id.button_give_complain);
            noteText = rootView.findViewById(R.id.give_complain_note);
            imagePager = rootView.findViewById(R.id.image_pager);
        }
    }
}
