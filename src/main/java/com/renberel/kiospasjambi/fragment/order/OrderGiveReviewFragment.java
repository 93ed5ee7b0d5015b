/*
 * Lets the user rate a finished order with stars, a note and up to five cropped photos, and
 * optionally tip the driver first. The order is fetched by the id in the host activity's intent;
 * the submit listener is attached only once that order has loaded. On submit, the tip request,
 * when one applies, runs first and then calls submit(), which posts the review. On success each
 * filled photo slot is uploaded as a separate request, tracked in uploadFlag. checkCloseDialog
 * finishes the activity with RESULT_OK once no upload is still pending. strReq and imageRequests
 * hold the in-flight requests that onDestroy cancels.
 */
package com.renberel.kiospasjambi.fragment.order;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.canhub.cropper.CropImage;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.adapter.order.GiveReviewImageAdapter;
import com.renberel.kiospasjambi.adapter.order.GiveTipAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Order;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the host activity's intent to carry the selected order id, and the activity layout to
 * contain the toolbar title view that ViewHolder looks up.
 */
public class OrderGiveReviewFragment extends Fragment {
    private static final String TAG = "OrderGiveReviewFragment";
    /**
     * Bundle keys for onSaveInstanceState and onViewStateRestored, which keep the rating, the
     * active photo slot and the chosen photo URIs across recreation.
     */
    private static final String IMAGE_INDEX = "image_index";
    private static final String IMAGES_URI = "images_uri";
    private static final String SELECTED_RATING = "selected_rating";

    /**
     * POST parameter names sent to the review, image-upload and tip endpoints.
     */
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_SAVE_IMAGE = "save_image";
    private static final String TAG_NOTE = "note";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_POSITION = "position";
    /**
     * Each of these labels the log lines of one request type and is also the tag that request is
     * queued under in AppController.
     */
    private static final String TAG_GIVE_REVIEW = "order_give_review";
    private static final String TAG_VIEW_DETAIL = "view_detail";
    private static final String TAG_GIVE_TIP = "give_tip";
    private static final String TAG_ORDER = "order";
    //rating
    private static final String TAG_RATING = "rating";
    /**
     * Number of photo slots; it sizes imagesUri and uploadFlag, and the upload loop in
     * submitOnline walks exactly this many entries.
     */
    private static final int N_IMAGE_REVIEW = 5;
    //declare views
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private ProgressDialog pDialog;
    //declare variables
    private String unique_id;
    /**
     * Set to false after the first view creation so a recreated view on the same instance does not
     * fetch the order again; onDestroy sets it back to true.
     */
    private Boolean isFirst = true;
    /**
     * Holds only the most recently created request, because every request method reassigns it;
     * image uploads are also kept in imageRequests so onDestroy can cancel all of them.
     */
    private StringRequest strReq;
    private final ArrayList<StringRequest> imageRequests = new ArrayList<>();
    private ImageView[] star;
    private Order order;
    /**
     * -1 means no star chosen; otherwise it runs from 1 to Constants.STAR_LENGTH, because
     * setRating stores the zero-based star position plus one.
     */
    private int selectedRating = -1;
    /**
     * One entry per photo slot, null when the slot is empty; the same array is handed to
     * GiveReviewImageAdapter, so writes here show up once the pager's adapter is set again.
     */
    private Uri[] imagesUri;
    /**
     * True for a slot while its upload has not answered yet; rebuilt by each successful review
     * response and read by checkCloseDialog.
     */
    private boolean[] uploadFlag;
    /**
     * Slot that the next crop result is written into; it is set through setImageIndex and restored
     * from saved state.
     */
    private int imageIndex;
    private GiveReviewImageAdapter giveReviewImageAdapter;
    /**
     * Parallel lists where label i names the amount valueTip holds at index i; loadOrder appends
     * one extra label, so labelTip then has one more entry than valueTip.
     */
    private final ArrayList<String> labelTip = new ArrayList<>(Arrays.asList("1rb", "2rb", "5rb", "10rb", "20rb", "50rb"));
    private final ArrayList<Integer> valueTip = new ArrayList<>(Arrays.asList(1000, 2000, 5000, 10000, 20000, 50000));
    /**
     * Empty string means no tip chosen; it is written through setAmountTip and cleared after a
     * successful tip so a retried submit skips the tip.
     */
    private String amountTip = "";
    private static final String TAG_AMOUNT = "amount";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_give_review, container, false);
        // The activity is passed because the toolbar title lives in the activity layout, not in
        // this fragment's view.
        viewHolder = new ViewHolder(view, getActivity());

        view.setTag(viewHolder);

        //set variables
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        //init
        init();

        // init() runs on every view creation so a fresh ViewHolder gets its adapter and listeners,
        // while the order request is sent only on the first.
        if (isFirst) {
            isFirst = false;
            //load order
            viewOrder();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the stars from the stored rating. With no rating, -1 - 1 gives position -2, so
        // setRating stores -2 + 1 = -1 again and fills no star; with rating 3 it passes 2 and
        // fills stars 0 to 2.
        setRating(selectedRating - 1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(SELECTED_RATING, selectedRating);
        outState.putInt(IMAGE_INDEX, imageIndex);
        // Uri is Parcelable, so the whole slot array, including its null entries, can be stored as
        // a parcelable array.
        outState.putParcelableArray(IMAGES_URI, imagesUri);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // This runs after onCreateView, so init() has already replaced imagesUri with a new empty
        // array; the restored values are brought back into it here.
        if (savedInstanceState != null) {
            selectedRating = savedInstanceState.getInt(SELECTED_RATING);
            imageIndex = savedInstanceState.getInt(IMAGE_INDEX);
            if (FunctionsGlobal.restoreUris(savedInstanceState, IMAGES_URI, imagesUri)) {
                // Setting the same adapter again makes the ViewPager rebuild its pages from the
                // shared imagesUri array.
                viewHolder.imagePager.setAdapter(giveReviewImageAdapter);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only crop results are handled. A cancelled crop falls through both branches and changes
        // nothing; a crop error is only logged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode
                    == Activity.RESULT_OK) {
                //set img
                imagesUri[imageIndex] = result.getUriContent();
                // The ViewPager keeps its already-built pages, so the adapter is reattached to
                // show the new image in the slot.
                viewHolder.imagePager.setAdapter(giveReviewImageAdapter);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();

                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    /**
     * Creates the objects that later steps rely on: PrefManager for the token and language, the
     * progress dialog used during uploads, the star views and the photo pager adapter.
     */
    private void init() {
        //init
        prefManager = new PrefManager(getContext());

        //toolbar
        viewHolder.toolbarText.setText(getString(R.string.order_give_review_title));

        //progress dialog
        pDialog = new ProgressDialog(getActivity());
        // The upload dialog cannot be dismissed by the user; only checkCloseDialog or onDestroy
        // closes it.
        pDialog.setCancelable(false);

        //rating
        setCustomRating();

        //paging
        imagesUri = new Uri[N_IMAGE_REVIEW];
        // The adapter receives the same imagesUri array and this fragment, so it shares the slot
        // state that the crop result and saved-state code write into.
        giveReviewImageAdapter = new GiveReviewImageAdapter(getContext(), imagesUri, this);
        viewHolder.imagePager.setAdapter(giveReviewImageAdapter);

        //listener
        viewHolder.orderNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // order is null until the detail request returns, so a click before then does
                // nothing.
                if(getActivity() != null && order != null) {
                    //open order detail
                    Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                    getActivity().startActivity(intent);
                }
            }
        });

        //set color
        CustomColor.changeTextColor(getContext(), viewHolder.orderNoButton);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.giveReviewButton, 15);
    }

    /**
     * Rebuilds the row of Constants.STAR_LENGTH star views from scratch. removeAllViews first
     * keeps a second call from doubling the stars, and a single LayoutParams object with an end
     * margin is shared by every star.
     */
    public void setCustomRating() {
        //removeAll
        viewHolder.ratingLayout.removeAllViews();
        //layout params
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.order_give_review_rating_star_width),
                getResources().getDimensionPixelSize(R.dimen.order_give_review_rating_star_height)
        );
        lp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.order_give_review_rating_star_margin_end), 0);
        star = new ImageView[Constants.STAR_LENGTH];
        //loop
        for (int i = 0; i < Constants.STAR_LENGTH; i++) {
            //init
            star[i] = new ImageView(getActivity());
            //set scale type center
            star[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            //layout params
            star[i].setLayoutParams(lp);
            //image
            star[i].setImageResource(R.drawable.star_transparent);
            //add
            viewHolder.ratingLayout.addView(star[i]);

            // The loop variable cannot be captured by the click listener, so a final copy carries
            // each star's zero-based position.
            final int position = i;
            //listener
            star[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setRating(position);
                }
            });
        }
    }

    /**
     * Fills every star up to and including position and clears the rest. For example, position 2
     * stores selectedRating 3 and draws stars 0, 1 and 2 filled.
     */
    private void setRating(int position) {
        selectedRating = position + 1;

        //loop
        for (int i = 0; i < Constants.STAR_LENGTH; i++) {
            if (i <= position) {
                star[i].setImageResource(R.drawable.star);
            } else {
                star[i].setImageResource(R.drawable.star_transparent);
            }
        }
    }

    /**
     * The detail request is sent only when the device is online and the user is logged in;
     * otherwise a toast is shown and the submit button never gets a listener.
     */
    private void viewOrder() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                //load view order detail
                viewOrderOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the token, language and order id. When the response has no error and a non-null order,
     * it builds the Order and calls loadOrder; a null order, a JSON failure or a network error
     * leaves the screen without a submit listener.
     */
    private void viewOrderOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_VIEW_DETAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        if (!jObj.isNull(TAG_ORDER)) {
                            //get order
                            JSONObject orderObj = jObj.getJSONObject(TAG_ORDER);
                            //create order
                            order = new Order(orderObj, 4);
                            //load order
                            loadOrder();
                        }
                    } else {
                        //get error message
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        // The server's error message is both logged and shown to the user.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            //add param
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                //add params
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                //order
                params.put(TAG_UNIQUE_ID, unique_id);

                return params;
            }
        };
        //add to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DETAIL);
    }

    /**
     * Wires the submit button and switches the layout between the tip-enabled form and the plain
     * review form, based on driver_tip_flag. It runs only after order has been set.
     */
    private void loadOrder() {
        //listener
        viewHolder.giveReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tip path applies only when tips are enabled for this order and an amount has
                // been chosen; otherwise the review is submitted directly.
                if(order.driver_tip_flag == 1 && amountTip != null && amountTip.length() > 0) {
                    //check rating
                    if (selectedRating != -1) {
                        //disable send button
                        viewHolder.giveReviewButton.setEnabled(false);
                        //give tip
                        giveTip();
                    } else {
                        // The rating is checked before the tip request so that a tip is not sent
                        // when submit() would then refuse the review for lacking a rating.
                        Toast.makeText(getContext(), R.string.order_give_review_rating_warning, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    //submit
                    submit();
                }
            }
        });
        //order no
        viewHolder.orderNoButton.setText(order.order_no);
        //tip label and driver note hint
        if(order.text_driver != null) {
            // The driver text from the order is formatted into both the tip label and the
            // driver-note hint; without it, generic strings are used.
            viewHolder.labelTip.setText(String.format(Locale.getDefault(), getString(R.string.order_give_review_label_tip_format), order.text_driver));
            //change hint
            viewHolder.driverNoteLayout.setHint(String.format(Locale.getDefault(), getString(R.string.order_give_review_note_hint_format), order.text_driver));
        } else {
            viewHolder.labelTip.setText(getString(R.string.order_give_review_label_tip_default));
            //change hint
            viewHolder.driverNoteLayout.setHint(getString(R.string.order_give_review_note_hint_default));
        }
        //check if give tip enable
        if(order.driver_tip_flag == 1) {
            //visible
            viewHolder.photoDriver.setVisibility(View.VISIBLE);
            // In tip mode the driver photo, tip list and driver-note field are shown, and the
            // order-number button and review header are hidden.
            viewHolder.labelDriverRating.setVisibility(View.VISIBLE);
            viewHolder.labelTip.setVisibility(View.VISIBLE);
            viewHolder.listTip.setVisibility(View.VISIBLE);
            viewHolder.driverNoteLayout.setVisibility(View.VISIBLE);
            viewHolder.labelGiveReviewNote.setVisibility(View.VISIBLE);
            //hide
            viewHolder.orderNoButton.setVisibility(View.GONE);
            viewHolder.orderGiveReviewHeader.setVisibility(View.GONE);
            //change hint
            viewHolder.noteText.setHint(getString(R.string.order_give_review_note_tip_hint));
            // The photo is loaded only when the driver has one; it is loaded as a bitmap so it can
            // be wrapped in a circular drawable.
            if(order.driver.photo != null) {
                //load img
                String imgUrl = ConstantsUrl.URL_USER_PHOTO + order.driver.photo;
                Glide.with(getContext()).asBitmap().load(imgUrl).apply(FunctionsGlobal.centerCropRequestOptions()).into(new BitmapImageViewTarget(viewHolder.photoDriver) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // The Glide load can finish after the fragment has detached, when
                        // getContext() is null, so the drawable is set only while attached.
                        if(getContext() != null) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            viewHolder.photoDriver.setImageDrawable(circularBitmapDrawable);
                        }
                    }
                });
            }
            //label
            labelTip.add("Isi Nominal");
            //set adapter
            GiveTipAdapter adapter = new GiveTipAdapter(getContext(), labelTip, valueTip, amountTip, this);
            viewHolder.listTip.setAdapter(adapter);

            // Lays the tip options out in rows starting from the left edge.
            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
            layoutManager.setFlexDirection(FlexDirection.ROW);
            layoutManager.setJustifyContent(JustifyContent.FLEX_START);
            viewHolder.listTip.setLayoutManager(layoutManager);
        }
        else {
            //visible
            viewHolder.orderNoButton.setVisibility(View.VISIBLE);
            // Without tips the order-number button and header are shown, and every tip and driver
            // view is hidden.
            viewHolder.orderGiveReviewHeader.setVisibility(View.VISIBLE);
            //hide
            viewHolder.photoDriver.setVisibility(View.GONE);
            viewHolder.labelDriverRating.setVisibility(View.GONE);
            viewHolder.labelTip.setVisibility(View.GONE);
            viewHolder.listTip.setVisibility(View.GONE);
            viewHolder.driverNoteLayout.setVisibility(View.GONE);
            viewHolder.labelGiveReviewNote.setVisibility(View.GONE);
            //change hint
            viewHolder.noteText.setHint(getString(R.string.order_give_review_note_hint));
        }
    }

    /**
     * Disables the button before checking anything; each failing branch enables it again, and on
     * the online path it stays disabled until submitOnline's response. selectedRating > 0 rejects
     * the -1 that means no star was chosen.
     */
    private void submit() {
        //disable send button
        viewHolder.giveReviewButton.setEnabled(false);
        //check rating
        if (selectedRating > 0) {
            //check network connection
            if (FunctionsGlobal.isOnline(getActivity())) {
                //check login
                if (prefManager.isLoggedIn()) {
                    //submit online
                    submitOnline(viewHolder.noteText.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    //enable send button
                    viewHolder.giveReviewButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                //enable send button
                viewHolder.giveReviewButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.order_give_review_no_rating, Toast.LENGTH_SHORT).show();
            //enable send button
            viewHolder.giveReviewButton.setEnabled(true);
        }
    }

    /**
     * Posts the note, rating, order id, token and language. When the review succeeds, it starts
     * one upload per filled photo slot; when it fails, it re-enables the button.
     */
    private void submitOnline(final String note) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_GIVE_REVIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_GIVE_REVIEW, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        //loop through all image
                        uploadFlag = new boolean[N_IMAGE_REVIEW];
                        for (int i = 0; i < N_IMAGE_REVIEW; i++) {
                            if(imagesUri[i] != null) {
                                //pass uploadFlag
                                uploadFlag[i] = true;
                                //upload photo
                                saveImageOnline(i);
                            } else {
                                uploadFlag[i] = false;
                            }
                        }
                        //check close dialog
                        checkCloseDialog();
                    } else {
                        //get error message
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_GIVE_REVIEW, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        //enable send button
                        viewHolder.giveReviewButton.setEnabled(true);

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed response re-enables the button so the user can try again.
                    e.printStackTrace();
                    //enable send button
                    viewHolder.giveReviewButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_GIVE_REVIEW, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                //enable send button
                viewHolder.giveReviewButton.setEnabled(true);
            }
        }) {
            //add param
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                //add params
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                //order
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_NOTE, note);
                //rating
                params.put(TAG_RATING, String.valueOf(selectedRating));

                return params;
            }
        };
        //add to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_GIVE_REVIEW);
    }

    /**
     * Uploads one photo slot. The dialog is shown per call, but showDialog avoids showing it
     * twice. Every outcome, whether success, server error, bad JSON or network error, clears the
     * slot's flag and calls checkCloseDialog, so the activity finishes once all uploads have
     * answered.
     */
    private void saveImageOnline(final int position) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_UPLOAD_REVIEW_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    // A server error still counts as finished for this slot; only the button is
                    // re-enabled.
                    if (error) {
                        //get error message
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        //enable send button
                        viewHolder.giveReviewButton.setEnabled(true);
                    }

                    //change uploadFlag
                    uploadFlag[position] = false;
                    //check close dialog
                    checkCloseDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    //enable send button
                    viewHolder.giveReviewButton.setEnabled(true);
                    //change uploadFlag
                    uploadFlag[position] = false;
                    //check close dialog
                    checkCloseDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_IMAGE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                //enable send button
                viewHolder.giveReviewButton.setEnabled(true);

                //change uploadFlag
                uploadFlag[position] = false;
                //check close dialog
                checkCloseDialog();
            }
        }) {
            //add param
            protected Map<String, String> getParams() {
                //get extension
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(imagesUri[position].getPath())).toString());
                //get bitmap
                Bitmap bitmap = null;
                // Decoding happens inside getParams, so it runs when Volley builds the request
                // body, not when the request is queued. Below Android P the MediaStore bitmap call
                // is used; from P on, ImageDecoder is used. On IOException the bitmap stays null
                // and is passed on unchanged.
                try {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imagesUri[position]);
                    } else {
                        ImageDecoder.Source source = ImageDecoder.createSource(getActivity().getContentResolver(), imagesUri[position]);
                        bitmap = ImageDecoder.decodeBitmap(source);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String image = FunctionsGlobal.getStringImage(bitmap, extension);
                //params
                Map<String, String> params = new HashMap<>();
                //add params
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                //order
                params.put(TAG_UNIQUE_ID, unique_id);
                //image
                params.put(TAG_IMAGE, image);
                params.put(TAG_IMAGE_TYPE, extension);
                //position
                params.put(TAG_POSITION, String.valueOf(position));

                return params;
            }
        };
        //add to request queue
        imageRequests.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_IMAGE);
    }

    /**
     * Runs the same connection and login checks as submit(). The caller has already disabled the
     * button, so each failing branch only re-enables it.
     */
    private void giveTip() {
        //check network connection
        if (FunctionsGlobal.isOnline(getActivity())) {
            //check login
            if (prefManager.isLoggedIn()) {
                //submit online
                giveTipOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                //enable send button
                viewHolder.giveReviewButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            //enable send button
            viewHolder.giveReviewButton.setEnabled(true);
        }
    }

    /**
     * Sends the tip amount and the driver note, authenticated both by the bearer header and by the
     * token parameter. On success it goes on to submit the review.
     */
    private void giveTipOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_GIVE_TIP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_GIVE_TIP, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);

                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if(!error) {
                        //tip already given
                        amountTip = "";
                        submit();
                    } else {
                        //get error message
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_GIVE_TIP, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        //enable send button
                        viewHolder.giveReviewButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //enable send button
                    viewHolder.giveReviewButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_GIVE_TIP, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                //enable send button
                viewHolder.giveReviewButton.setEnabled(true);
            }
        }) {
            //header
            public Map<String, String> getHeaders() {
                //pass header
                Map<String, String> header = new HashMap<>();
                header.put("Accept", "application/json");
                // This request uses the bearer token from PrefManager, separate from the user
                // token sent in the form parameters.
                header.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                header.put("Accept-Language", prefManager.getLanguage());
                //return value
                return header;
            }

            //add param
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                //add params
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                //order
                params.put(TAG_UNIQUE_ID, unique_id);
                //note
                params.put(TAG_NOTE, viewHolder.driverNote.getText().toString());
                //amount
                params.put(TAG_AMOUNT, amountTip);

                return params;
            }
        };
        //add to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_GIVE_TIP);
    }

    /**
     * Cancels the latest request and every image upload so their callbacks do not touch the views
     * after destruction, and dismisses the dialog so its window is not left attached.
     */
    @Override
    public void onDestroy() {
        //check if not null
        if (strReq != null) {
            strReq.cancel();
        }
        for (StringRequest imageReq : imageRequests)
            imageReq.cancel();
        if (pDialog != null)
            pDialog.dismiss();

        super.onDestroy();

        isFirst = true;
    }

    /**
     * Finishes the activity with RESULT_OK. While the upload dialog is showing, it returns early
     * as long as any slot flag is still true; when the dialog is not showing, no upload was
     * started, so it finishes straight away. It reads uploadFlag, so it must only run after
     * submitOnline has built that array.
     */
    private void checkCloseDialog() {
        //check if dialog showing
        if (pDialog.isShowing()) {
            //wait until every image upload has finished
            for (boolean flag : uploadFlag) {
                if (flag) {
                    return;
                }
            }
            pDialog.dismiss();
            //set result
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            pDialog.dismiss();
            //set result
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * Each photo upload calls this, so the check keeps an already visible dialog from being shown
     * again.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Returns the tip amount chosen so far, or the empty string when none is set or after a tip
     * has been sent.
     */
    public String getAmountTip() {
        return amountTip;
    }

    public void setAmountTip(String amountTip) {
        this.amountTip = amountTip;
    }

    /**
     * Chooses the photo slot that the next crop result in onActivityResult is stored in.
     */
    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Holds the views used by this fragment; a new instance is built on each onCreateView, so
     * references always point at the current view hierarchy.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final Button orderNoButton;
        public final Button giveReviewButton;
        public final EditText noteText;
        public final LinearLayout ratingLayout;
        public final ViewPager imagePager;
        public final ImageView photoDriver;
        public final RecyclerView listTip;
        public final TextView labelTip;
        public final TextInputLayout driverNoteLayout;
        public final EditText driverNote;
        public final TextView labelDriverRating;
        public final TextView orderGiveReviewHeader;
        public final TextView labelGiveReviewNote;

        /**
         * The toolbar title is looked up in the activity, and every other view in the fragment's
         * own inflated layout.
         */
        public ViewHolder(View view, Activity activity) {
            //toolbar
            toolbarText = activity.findViewById(R.id.toolbar_title);
            orderNoButton = view.findViewById(R.id.order_no);
            giveReviewButton = view.findViewById(R.id.button_give_review);
            noteText = view.findViewById(R.id.give_review_note);
            ratingLayout = view.findViewById(R.id.rating_layout);
            imagePager = view.findViewById(R.id.image_pager);
            photoDriver = view.findViewById(R.id.photo_driver);
            listTip = view.findViewById(R.id.list_tip);
            labelTip = view.findViewById(R.id.label_tip);
            driverNoteLayout = view.findViewById(R.id.driver_note_layout);
            driverNote = view.findViewById(R.id.driver_note);
            labelDriverRating = view.findViewById(R.id.label_driver_rating);
            orderGiveReviewHeader = view.findViewById(R.id.order_give_review_header);
            labelGiveReviewNote = view.findViewById(R.id.label_give_review_note);
        }
    }
}
