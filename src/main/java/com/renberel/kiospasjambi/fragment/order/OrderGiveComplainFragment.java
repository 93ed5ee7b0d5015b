/*
 * Screen where a user files a complaint about an order, with a written note and up to five cropped
 * photos. The submit button posts the note first; the server's reply gives a view id that each
 * photo upload then carries. Each photo slot holds a content Uri that the image pager adapter and
 * the crop result fill in. A per-slot flag array tracks uploads in flight, and once every flag
 * clears the screen opens the submitted-complaint activity and finishes its host.
 */
package com.renberel.kiospasjambi.fragment.order;

import static com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_SELECTED_ORDER_ID;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_CROP_IMAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_HL;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_RESPONSE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_TOKEN;
import static com.renberel.kiospasjambi.helper.utility.ConstantsUrl.URL_ORDER_GIVE_COMPLAIN;
import static com.renberel.kiospasjambi.helper.utility.ConstantsUrl.URL_ORDER_UPLOAD_COMPLAIN_IMAGE;
import static com.renberel.kiospasjambi.helper.utility.FunctionsGlobal.getStringImage;
import static com.renberel.kiospasjambi.helper.utility.FunctionsGlobal.isOnline;
import static com.renberel.kiospasjambi.helper.utility.FunctionsGlobal.restoreUris;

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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderSubmittedComplainActivity;
import com.renberel.kiospasjambi.adapter.order.GiveComplainImageAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderGiveComplainFragment extends Fragment {

    /**
     * Bundle keys used to keep the selected slot and the chosen image Uris across recreation.
     */
    private static final String
            TAG = OrderGiveComplainFragment.class.getSimpleName(),
            IMAGE_INDEX = "image_index",
            IMAGES_URI = "images_uri";

    /**
     * Number of photo slots; it sizes both imagesUri and uploadFlag, and the upload loop and
     * dialog check walk exactly this many entries.
     */
    private static final int N_IMAGE_COMPLAIN = 5;

    /**
     * Holds the most recently created request; each image upload overwrites it, so imageRequests
     * is what keeps every upload reachable for cancelling.
     */
    private StringRequest strReq;
    private final List<StringRequest> imageRequests = new ArrayList<>();

    private ProgressDialog pDialog;

    private ImageView
            [] star;
    /**
     * Request-queue tags and the POST field names shared by the complaint and image-upload
     * requests.
     */
    private static final String
            TAG_GIVE_COMPLAIN = "order_give_complain",
            TAG_SAVE_IMAGE = "save_image",
            TAG_IMAGE = "image",
            TAG_IMAGE_TYPE = "image_type",
            TAG_UNIQUE_ID = "unique_id",
            TAG_VIEW_UID = "view_uid",
            TAG_NOTE = "note",
            TAG_POSITION = "position";

    /**
     * unique_id is the order id from the host intent; view_uid is returned by the complaint post
     * and must be set before any image request builds its params.
     */
    private String view_uid, unique_id;

    private Uri[] imagesUri;
    /**
     * True while the upload for that slot is still pending; created fresh on each successful
     * complaint post.
     */
    private boolean[] uploadFlag;

    private PrefManager prefManager;

    private View rootView;
    private ViewHolder viewHolder;

    /**
     * Slot that the next crop result is written to, set from outside through setImageIndex.
     */
    private int imageIndex;

    private GiveComplainImageAdapter giveComplainImageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.order_give_complain, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());

        // The holder is also stored as the root view's tag.
        rootView.setTag(viewHolder);

        // The order id comes from the host activity's intent, so the host must supply
        // EXTRA_SELECTED_ORDER_ID.
        unique_id = getActivity().getIntent().getStringExtra(EXTRA_SELECTED_ORDER_ID);

        init();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(IMAGE_INDEX, imageIndex);
        outState.putParcelableArray(IMAGES_URI, imagesUri);
    }

    /**
     * Runs after onCreateView, so imagesUri already exists and is shared with the adapter when
     * saved Uris are restored into it.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null) {
            imageIndex = savedInstanceState.getInt(IMAGE_INDEX);
            if (restoreUris(savedInstanceState, IMAGES_URI, imagesUri)) {
                // Setting the same adapter again makes the pager redraw its pages with the
                // restored images.
                viewHolder.imagePager.setAdapter(giveComplainImageAdapter);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if(resultCode == Activity.RESULT_OK) {
                // Stores the cropped image's Uri in the slot chosen earlier, then resets the
                // adapter so the pager shows it.
                imagesUri[imageIndex] = result.getUriContent();
                viewHolder.imagePager.setAdapter(giveComplainImageAdapter);
            } else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_give_complain_title));

        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        imagesUri = new Uri[N_IMAGE_COMPLAIN];

        // The adapter gets the same array instance, so writes into imagesUri are what it displays.
        giveComplainImageAdapter = new GiveComplainImageAdapter(getContext(), imagesUri, this);

        viewHolder.imagePager.setAdapter(giveComplainImageAdapter);

        viewHolder.giveComplainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        CustomColor.changeBackgroundColor(getContext(), viewHolder.giveComplainButton);
    }

    private void submit() {
        // The button stays disabled while a request is in flight; each failure path below turns it
        // back on.
        viewHolder.giveComplainButton.setEnabled(false);

        // Checks run in order: the note must be non-empty, the device online, and the user logged
        // in; only then is anything sent.
        if (viewHolder.noteText.getText().length() > 0) {
            if (isOnline(getActivity())) {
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
            Toast.makeText(getContext(), R.string.order_give_complain_no_complain, Toast.LENGTH_SHORT).show();
            viewHolder.giveComplainButton.setEnabled(true);
        }
    }

    /**
     * Posts the token, language, order id and note; the reply's error flag decides between
     * starting the uploads and showing the server's message.
     */
    private void submitOnline(final String note) {
        strReq = new StringRequest(Request.Method.POST, URL_ORDER_GIVE_COMPLAIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_GIVE_COMPLAIN, TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(TAG_ERROR);

                    if (!error) {
                        // The view id from this reply ties each image upload to the complaint just
                        // created.
                        view_uid = jObj.getString(TAG_VIEW_UID);

                        uploadFlag = new boolean[N_IMAGE_COMPLAIN];

                        // For example, with photos in slots 0 and 3 the flags become true, false,
                        // false, true, false and two uploads are queued.
                        for (int i = 0; i < N_IMAGE_COMPLAIN; i++) {
                            if (imagesUri[i] != null) {
                                uploadFlag[i] = true;
                                saveImageOnline(i);
                            } else {
                                uploadFlag[i] = false;
                            }
                        }

                        // With no photos the dialog was never shown, so this call moves straight
                        // to the submitted screen; with photos, all flags are still set, so it
                        // waits.
                        checkCloseDialog();
                    } else {
                        String errorMsg = jObj.getString(TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_GIVE_COMPLAIN, TAG_LOG_ERROR, errorMsg));
                        viewHolder.giveComplainButton.setEnabled(true);

                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    viewHolder.giveComplainButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_GIVE_COMPLAIN, TAG_LOG_ERROR, error.getMessage()));

                viewHolder.giveComplainButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // Posting parameters to complain url
                Map<String, String> params = new HashMap<>();
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_NOTE, note);

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_GIVE_COMPLAIN);
    }

    /**
     * Uploads one slot's photo, showing the progress dialog, and keeps the request so onDestroy
     * can cancel it.
     */
    private void saveImageOnline(final int position){
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();

        strReq = new StringRequest(Request.Method.POST, URL_ORDER_UPLOAD_COMPLAIN_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(TAG_ERROR);

                    // A server error is only logged and re-enables the button; the slot still
                    // counts as finished below.
                    if (error) {
                        String errorMsg = jObj
                                .getString(TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, TAG_LOG_ERROR, errorMsg));

                        viewHolder.giveComplainButton.setEnabled(true);
                    }

                    // Clearing the flag and rechecking happens on success, server error, parse
                    // failure and network error alike, so the screen moves on once all uploads
                    // have answered.
                    uploadFlag[position] = false;
                    checkCloseDialog();
                } catch (JSONException e) {
                    e.printStackTrace();

                    viewHolder.giveComplainButton.setEnabled(true);

                    uploadFlag[position] = false;
                    checkCloseDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, TAG_LOG_ERROR, error.getMessage()));

                viewHolder.giveComplainButton.setEnabled(true);

                uploadFlag[position] = false;
                checkCloseDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The value kept as imageName is only the file extension taken from the Uri's
                // path, and it is sent as the image type.
                String imageName = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(imagesUri[position].getPath())).toString());
                // The bitmap is decoded here, when Volley builds the request body, rather than
                // when the upload is queued.
                Bitmap bitmap = null;

                try {
                    // API levels below 28 use MediaStore.getBitmap; 28 and above use ImageDecoder,
                    // which first appeared in that level.
                    if (Build.VERSION.SDK_INT < 28) {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imagesUri[position]);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), imagesUri[position]);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String imageString = getStringImage(bitmap, imageName);

                // Posting parameters to image upload url
                Map<String, String> params = new HashMap<>();
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_IMAGE, imageString);
                params.put(TAG_IMAGE_TYPE, imageName);
                // The slot index goes with each upload so the server can tell the photos apart.
                params.put(TAG_POSITION, String.valueOf(position));

                return params;
            }

        };

        imageRequests.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_IMAGE);
    }

    /**
     * Cancels the last request and every queued image upload, and dismisses the dialog.
     */
    @Override
    public void onDestroy() {
        if (strReq != null)
            strReq.cancel();
        for (StringRequest imageReq : imageRequests)
            imageReq.cancel();
        if (pDialog != null)
            pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Only reachable after submitOnline has set uploadFlag; a shown dialog means uploads were
     * started.
     */
    private void checkCloseDialog(){
        if(pDialog.isShowing()) {
            boolean close = true;

            // Any slot still flagged keeps the dialog open; continuing the example, after slot 0
            // answers the flags are false, false, false, true, false, and after slot 3 answers all
            // are false, so the screen closes.
            for (int i = 0; i < N_IMAGE_COMPLAIN; i++) {
                if (uploadFlag[i]) {
                    close = false;
                }
            }

            if (close) {
                pDialog.dismiss();

                Intent intent = new Intent(getContext(), OrderSubmittedComplainActivity.class);

                startActivity(intent);

                getActivity().finish();
            }
        } else {
            pDialog.dismiss();

            Intent intent = new Intent(getContext(), OrderSubmittedComplainActivity.class);

            startActivity(intent);

            getActivity().finish();
        }
    }

    /**
     * Guards against calling show again when several uploads start one after another.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Called from outside the fragment to mark which slot the next crop result fills.
     */
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Caches the views this screen uses so they are looked up once.
     */
    public static class ViewHolder {
        public final Button giveComplainButton;
        public final EditText noteText;
        public final ViewPager imagePager;
        public final TextView toolbarText;

        public ViewHolder(@NonNull View view, Activity activity) {
            // The toolbar title lives in the host activity's layout, not in the fragment's view,
            // so it is looked up through the activity.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            giveComplainButton = view.findViewById(R.id.button_give_complain);

            noteText = view.findViewById(R.id.give_complain_note);

            imagePager = view.findViewById(R.id.image_pager);
        }
    }

}
