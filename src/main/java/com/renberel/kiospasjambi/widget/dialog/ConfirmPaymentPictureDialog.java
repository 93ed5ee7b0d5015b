/*
 * Shows a bottom-anchored dialog where the user picks and crops a photo, then uploads it as a
 * multipart POST on a background thread. Call init before showing the dialog; it supplies the
 * fragment that launches the cropper and the PrefManager used for request headers. Call
 * setCheckInvoice, setUnique_id and setOrder first as needed. setPhotoUri stores the chosen image
 * and enables the save button. Save calls uploadImageDialog, which shows a progress dialog and
 * runs uploadImageToServer on a new thread. uploadImageToServer builds the request body by hand
 * and, when the JSON reply reports success, either dismisses the dialog or opens the order
 * confirmation screen.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderConfirmPaymentActivity;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;
import com.renberel.kiospasjambi.model.Order;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPaymentPictureDialog extends DialogFragment {

    private static final String TAG = ConfirmPaymentPictureDialog.class.getSimpleName();

    /**
     * The first constant is the last path segment of the invoice upload URL. The other four are
     * multipart field names, sent only when uploading to the message endpoint.
     */
    private static final String TAG_CONFIRM_PAYMENT_IMAGE = "confirm-payment-image";
    private static final String TAG_UPLOAD_IMAGE = "upload_image";
    private static final String TAG_FROM_TYPE = "from_type";
    private static final String TAG_FROM_VIEW_UID = "from_view_uid";
    private static final String TAG_TO_TYPE = "to_type";
    private static final String TAG_TO_VIEW_UID = "to_view_uid";

    private Order order;
    private ProgressDialog pDialog;
    private PrefManager prefManager;
    private ViewHolder viewHolder;
    private Fragment fragment;
    private StringRequest strReq;
    /**
     * Picks the upload URL, whether the four extra form fields are sent, and what happens after a
     * successful reply.
     */
    private boolean checkInvoice = false;
    /**
     * Stays null until setPhotoUri is called, and the save button does nothing while it is null.
     */
    private Uri photoUri;
    /**
     * Used only as the middle path segment of the invoice upload URL.
     */
    private String unique_id;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_confirm_payment_picture, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        // Stays disabled until setPhotoUri enables it, so an upload can't start before an image is
        // chosen.
        viewHolder.saveButton.setEnabled(false);

        // Anchors the window to the bottom with a transparent background, so only the inflated
        // layout's own shape is visible. Tapping outside cancels the dialog.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        _init();

        return view;
    }

    @Override
    public void onResume() {
        // Stretches the window to full width each time the dialog resumes. It also redraws any
        // chosen photo, here with FIT_XY rather than the FIT_CENTER used by setPhotoUri.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (photoUri != null) {
                viewHolder.photoImage.setImageURI(photoUri);
                viewHolder.photoImage.setScaleType(ImageView.ScaleType.FIT_XY);
                viewHolder.photoImage.setBackground(null);
            }
        }

        super.onResume();
    }

    private void _init() {
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        viewHolder.photoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crop activity is started for the fragment given to init, so the crop result
                // goes to that fragment, not to this dialog. init must have run before the image
                // is tapped.
                CropImage.activity().start(fragment.getContext(), ConfirmPaymentPictureDialog.this.fragment);
            }
        });
        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoUri != null) {
                    uploadImageDialog(photoUri);
                }
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.saveButton, 10);
    }

    /**
     * The progress dialog is shown on the calling UI thread. The blocking network upload runs on a
     * separate plain thread.
     */
    private void uploadImageDialog(final Uri selectedFileUri) {
        pDialog.setMessage(getResources().getString(R.string.upload_image));
        showDialog();
        new Thread(new Runnable() {
            public void run() {
                uploadImageToServer(selectedFileUri);
            }
        }).start();
    }

    /**
     * Returns -1 on every path, so the return value carries no outcome. Results are reported
     * through toasts, dismissal or navigation.
     */
    public int uploadImageToServer(Uri uri) {
        // The value from getMimeType is matched against these three strings. A null value or any
        // other string goes to the unsupported-format branch, which shows a toast and stops.
        List<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("png");
        mimeTypes.add("jpg");
        mimeTypes.add("jpeg");

        String path = uri.toString();
        String mimeType = FunctionsGlobal.getMimeType(getContext(), uri);
        if (!mimeTypes.contains(mimeType)) {
            if (getActivity() != null) {
                ConfirmPaymentPictureDialog.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ConfirmPaymentPictureDialog.this.getActivity(), getString(R.string.message_conversation_attach_error_not_supported), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            hideDialog();
            return -1;
        }
        // Uses the last URI path segment as the file name. For example, ".../images/media/42"
        // gives "42", which has no dot, so it becomes "42.jpg" when mimeType is "jpg".
        String[] splitPath = path.split("/");
        String nameFile = splitPath[splitPath.length - 1];
        if (!nameFile.contains(".")) {
            nameFile += "." + mimeType;
        }

        InputStream fileInputStream = null;
        DataOutputStream outputStream = null;
        HttpURLConnection conn = null;
        // Multipart pieces: lines end with CRLF, a part starts with "--*****", and the body ends
        // with "--*****--".
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        // The 2 MB limit is 2 * 1024 * 1024 = 2,097,152 bytes.
        int maxBufferSize = 1024 * 1024 * 2;
        try {
            fileInputStream = getContext().getContentResolver().openInputStream(uri);
            URL url;
            // Invoice mode builds a URL like
            // "<URL_CUSTOMER_INVOICE>/<unique_id>/confirm-payment-image". Message mode uses a
            // fixed URL.
            if (checkInvoice) {
                url = new URL(String.format("%s/%s/%s", ConstantsUrl.URL_CUSTOMER_INVOICE, unique_id, TAG_CONFIRM_PAYMENT_IMAGE));
            } else {
                url = new URL(ConstantsUrl.URL_APP_USER_MESSAGE_IMAGE_SEND);
            }

            conn = (HttpURLConnection) url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");

            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // Sends the file name as an "image" header as well as in the part header below.
            conn.setRequestProperty("image", nameFile);

            conn.setRequestProperty("Accept", "application/json");
            // Both values come from the PrefManager passed to init.
            conn.setRequestProperty("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
            conn.setRequestProperty("Accept-Language", prefManager.getLanguage());

            // Writes the opening boundary, the image part header and the blank line that must come
            // before the file bytes.
            outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" + nameFile + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);

            // Images larger than 2 MB are rejected
            byte[] image = FunctionsGlobal.readUpTo(fileInputStream, maxBufferSize);
            // Only when the read returned at most maxBufferSize bytes is the body finished and
            // sent. Otherwise the size toast is shown and no response is read.
            if (image.length <= maxBufferSize) {
                outputStream.write(image);
                outputStream.writeBytes(lineEnd);
                String postDataBoundary = "--" + boundary + lineEnd;
                // Message mode adds four fields: to_type "1" with the app's view uid, and
                // from_type "2" with the logged-in user.
                if (!checkInvoice) {
                    RequestsGlobal.putParams(outputStream, lineEnd, postDataBoundary, TAG_TO_TYPE, "1");
                    RequestsGlobal.putParams(outputStream, lineEnd, postDataBoundary, TAG_TO_VIEW_UID, getString(R.string.app_view_uid));
                    RequestsGlobal.putParams(outputStream, lineEnd, postDataBoundary, TAG_FROM_TYPE, "2");
                    RequestsGlobal.putParams(outputStream, lineEnd, postDataBoundary, TAG_FROM_VIEW_UID, prefManager.getUserLogin());
                }

                // The closing boundary has to come last, after any form fields.
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                // Getting the input stream sends the request and waits for the reply. The reply is
                // then read one byte at a time until end of stream.
                conn.getInputStream();
                InputStream is = conn.getInputStream();
                int ch;
                StringBuilder b = new StringBuilder();
                while ((ch = is.read()) != -1) {
                    b.append((char) ch);
                }
                String response = b.toString();
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));
                fileInputStream.close();
                outputStream.flush();
                outputStream.close();

                // The reply is only acted on while the fragment is still attached. Nothing happens
                // unless the "success" key is present and true, apart from the progress dialog
                // being hidden below.
                if (getActivity() != null) {
                    try {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_IMAGE, ConstantsTag.TAG_LOG_RESPONSE, response));
                        JSONObject o = new JSONObject(response);
                        if (!o.isNull(ConstantsTag.TAG_SUCCESS)) {
                            if (o.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                // Invoice mode just closes the dialog. Message mode needs setOrder
                                // to have been called, opens OrderConfirmPaymentActivity for that
                                // order, and finishes the host activity.
                                if (checkInvoice) {
                                    dismiss();
                                } else {
                                    Intent starter = new Intent(getContext(), OrderConfirmPaymentActivity.class);
                                    starter.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                                    startActivity(starter);
                                    dismiss();
                                    getActivity().finish();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ConfirmPaymentPictureDialog.this.getActivity(), String.format(Locale.getDefault(), getString(R.string.message_conversation_attach_error_max_size), 2), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (MalformedURLException e) {
            hideDialog();
            e.printStackTrace();
            Log.e(TAG, "error: " + e.getMessage(), e);
        } catch (Exception e) {
            hideDialog();
            e.printStackTrace();
            Log.e(TAG, "Exception : " + e.getMessage(), e);
        } finally {
            FunctionsGlobal.closeQuietly(fileInputStream);
            FunctionsGlobal.closeQuietly(outputStream);
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached after success, after a size rejection, or after a caught exception. hideDialog
        // checks isShowing, so calling it again is harmless.
        hideDialog();

        return -1;
    }

    /**
     * Checking isShowing keeps repeated calls from showing the dialog twice or dismissing one that
     * isn't shown.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Must be called before the dialog is shown. It also clears any earlier photo, so a reused
     * instance starts with save doing nothing.
     */
    public void init(Fragment fragment, PrefManager prefManager, StringRequest strReq) {
        this.fragment = fragment;
        this.prefManager = prefManager;
        this.strReq = strReq;
        this.photoUri = null;
    }

    public void setCheckInvoice(boolean checkInvoice) {
        this.checkInvoice = checkInvoice;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public void setUnique_id(String unique_id) {
        this.unique_id = unique_id;
    }

    /**
     * Needs the view to exist already, because viewHolder is set in onCreateView. Save is enabled
     * even for a null URI, but its click handler then ignores the tap.
     */
    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
        viewHolder.saveButton.setEnabled(true);
        if (photoUri != null) {
            viewHolder.photoImage.setImageURI(photoUri);
            viewHolder.photoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            viewHolder.photoImage.setBackground(null);
        }
    }

    /**
     * Looks up the two views once and is stored as the root view's tag.
     */
    public static class ViewHolder {
        public final ImageView photoImage;
        public final Button saveButton;

        public ViewHolder(View v) {
            photoImage = v.findViewById(R.id.picture);
            saveButton = v.findViewById(R.id.save_button);
        }
    }

}
