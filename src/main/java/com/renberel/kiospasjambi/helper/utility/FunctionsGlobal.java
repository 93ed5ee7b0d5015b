/*
 * Static helpers shared by the app's screens. They cover connectivity, location and permission
 * checks, input validation, image encoding and resizing, QR rendering, height animations, and
 * Glide request options. They also include CTAOnClick, which turns a CTAButton's type and value
 * into an intent, a dialog or a network call. The class keeps no state of its own, but CTAOnClick
 * overwrites the static RequestsGlobal._account on every call before its top-up and withdraw
 * branches read it. getHTMLActionBasic turns menu keys into integer codes, including the 30 to 37
 * range that CTAOnClick tests last. Many helpers cast their Context to Activity, so callers must
 * pass an Activity.
 */
package com.renberel.kiospasjambi.helper.utility;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.account.AccountActivity;
import com.renberel.kiospasjambi.act.account.AccountShoppingActivity;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.app.SearchActivity;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.act.auth.VerifyEmailActivity;
import com.renberel.kiospasjambi.act.auth.VerifyPhoneActivity;
import com.renberel.kiospasjambi.act.cart.CartHeaderActivity;
import com.renberel.kiospasjambi.act.form.FormViewActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.act.main.NearMeActivity;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.DownloadFileFromBitmap;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.CTAButton;
import com.renberel.kiospasjambi.widget.dialog.BalanceTopupDialog;
import com.renberel.kiospasjambi.widget.dialog.BalanceWithdrawDialog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionsGlobal {
    /**
     * Log tag for this class, used by getVolleyError and the verify-email request logs.
     */
    private static final String TAG = FunctionsGlobal.class.getSimpleName();
    /**
     * Volley queue tag for the verify-email request. It also labels that request's log lines.
     */
    private static final String TAG_ACCOUNT_VERIFY_EMAIL = "account_verify_email";
    /**
     * Optional integer key in the verify-email response. A value of 1 opens VerifyEmailActivity.
     */
    private static final String TAG_VERIFIED_EMAIL_TYPE = "verified_email_type";
    /**
     * Fragment manager tags for the balance dialogs that CTAOnClick shows.
     */
    private static final String TAG_BALANCE_TOPUP = "balance_topup";
    private static final String TAG_BALANCE_WITHDRAW = "balance_withdraw";

    /**
     * Reports whether an active network is connected. A null activity skips the check and reports
     * online.
     */
    public static boolean isOnline(Activity activity) {
        if(activity != null) {
            ConnectivityManager cm = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo is null when no network is active, so the null check must come
            // before isConnected.
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        }

        return true;
    }

    /**
     * Same check as the Activity overload, but the context must be non-null.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Compresses the bitmap at quality 100 and returns it Base64-encoded. PNG is used only when
     * type equals Constants.IMAGE_TYPE_PNG; any other value gives JPEG. type must be non-null.
     */
    public static String getStringImage(Bitmap bmp, String type) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if(type.equals(Constants.IMAGE_TYPE_PNG)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        } else {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        }

        byte[] imageBytes = baos.toByteArray();
        // Base64.DEFAULT breaks the output into lines, so the string contains newlines.
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * Fills the layout with exactly five star images, the first rating of them filled. For
     * example, rating 3 gives three filled and two transparent stars. A rating of 0 or less shows
     * none filled, and 5 or more shows all five.
     */
    public static void setRating(Activity act, LinearLayout myLinearLayout, int rating) {
        // Clears any earlier stars so repeated calls don't stack up more than five.
        myLinearLayout.removeAllViews();

        // One LayoutParams instance is shared by all five stars; each gets the same size and end
        // margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                act.getResources().getDimensionPixelSize(R.dimen.item_view_rating_star_width),
                act.getResources().getDimensionPixelSize(R.dimen.item_view_rating_star_height)
        );
        layoutParams.setMargins(0, 0, act.getResources().getDimensionPixelSize(R.dimen.item_view_rating_star_margin_end), 0);

        for(int i = 1; i <= 5 ; i++) {
            ImageView imageView = new ImageView(act);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(layoutParams);

            if(i <= rating) {
                imageView.setImageResource(R.drawable.star);
            } else {
                imageView.setImageResource(R.drawable.star_transparent);
            }

            myLinearLayout.addView(imageView);
        }
    }

    /**
     * Attaches clickableSpan over the first occurrence of removeStr in spanTxt. removeStr must
     * occur in the text: indexOf gives -1 when it is absent, and setSpan then receives a negative
     * start.
     */
    public static void applySpan(SpannableString spanTxt, String removeStr, ClickableSpan clickableSpan) {
        int beginIndex = spanTxt.toString().indexOf((removeStr));
        spanTxt.setSpan(clickableSpan,beginIndex,(removeStr ).length() + beginIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * A null target is invalid; otherwise the whole string must match Android's web URL pattern.
     */
    public static boolean isValidUrl(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.WEB_URL.matcher(target).matches();
        }
    }

    /**
     * Requires a leading '+', then the whole string must match Android's phone pattern. For
     * example, "+123456789" can pass, while "123456789" fails at the first check.
     */
    public static boolean isValidPhone(CharSequence phone) {
        if(phone == null || phone.length() == 0 || phone.charAt(0) != '+') {
            // Check for null or if the phone is empty, or if the
            // phone is not started with '+' character.
            return false;
        }

        return Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * A null target is invalid; otherwise the whole string must match Android's e-mail pattern.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Hides the keyboard using the focused view's window token. With nothing focused, it does
     * nothing.
     */
    public static void HideSoftKeyboard(Activity activity) {
        View v = activity.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the field, then asks for the keyboard 100 ms later from the view's message queue, so
     * the focus change is handled before showSoftInput runs.
     */
    public static void ShowSoftKeyboard(final Activity activity, final EditText v) {
        v.requestFocus();
        v.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    /**
     * True only when Integer.parseInt accepts s. "-5" passes, while " 5", "1.0", null and
     * "2147483648" (above int range) all return false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return false;
        } catch(NullPointerException e) {
            return false;
        }

        return true;
    }

    /**
     * Glide options with a loading placeholder and a not-found error image. A new instance is
     * built per call, so callers may change it freely.
     */
    public static RequestOptions defaultRequestOptions() {
        return new RequestOptions()
                .placeholder(R.drawable.loading)
                .error(R.drawable.not_found);
    }

    /**
     * Same as defaultRequestOptions plus center crop.
     */
    public static RequestOptions centerCropRequestOptions() {
        return new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.loading)
                .error(R.drawable.not_found);
    }

    /**
     * Returns true when the GPS or network provider is on. Otherwise it shows a dialog that offers
     * the location settings screen, and returns false without waiting for the user.
     */
    public static boolean checkLocationEnabled(final Context context) {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Each provider is checked in its own try, so a failure on one still lets the other be
        // read; a failed check counts as disabled.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // The dialog needs a context that can show windows, which in practice is an Activity.
        if(!gps_enabled && !network_enabled) {
            // GPS is disabled
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.need_gps_enabled))
                    .setPositiveButton(context.getString(R.string.need_gps_enabled_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(context.getString(R.string.need_gps_enabled_no), null)
                    .show();
            return false;
        }

        return true;
    }

    /** Puts the picked picture uris saved under key back into uris; true when some were saved. */
    public static boolean restoreUris(Bundle savedInstanceState, String key, Uri[] uris) {
        // savedInstanceState must be non-null. Each stored element is cast to Uri, so the array
        // must hold only Uris.
        Parcelable[] saved = savedInstanceState.getParcelableArray(key);
        // Copies the first min(saved.length, uris.length) entries. Slots past that keep their
        // current values, and extra saved entries are dropped.
        for (int i = 0; saved != null && i < saved.length && i < uris.length; i++) {
            uris[i] = (Uri) saved[i];
        }
        // True when the key held an array, even an empty one.
        return saved != null;
    }

    /** Reads an image to upload, at most one byte past limit, so that a larger one can be refused. */
    public static byte[] readUpTo(InputStream in, int limit) throws IOException {
        // One extra slot lets the caller detect an oversized stream. limit must be below
        // Integer.MAX_VALUE, or limit + 1 overflows to a negative size.
        byte[] buffer = new byte[limit + 1];
        int length = 0;
        int read;
        // read may return fewer bytes than asked, so the loop keeps filling from the current
        // offset. It stops when the buffer is full or the stream ends. For example, with limit 5,
        // a 10-byte stream yields 6 bytes and a 3-byte stream yields 3.
        while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) != -1) {
            length += read;
        }
        // Trims the buffer to the bytes actually read, so a result longer than limit means the
        // source was too large.
        return Arrays.copyOf(buffer, length);
    }

    /** Closes a stream of an image upload, logging a failure to close it. */
    public static void closeQuietly(Closeable closeable) {
        // Null is accepted so callers can close in a finally block whether or not the stream was
        // opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the bitmap to DownloadFileFromBitmap under a file name of the current time in
     * milliseconds, an underscore, then complete_extention, for example "<millis>_photo.jpg".
     */
    public static void saveImage(Context context, Bitmap finalBitmap, String complete_extention){
        DownloadFileFromBitmap downloadFileFromBitmap = new DownloadFileFromBitmap(context);
        downloadFileFromBitmap.startDownload(finalBitmap, System.currentTimeMillis() + "_" + complete_extention);
    }

    /*
        NOTE: Please add permission in AndroidManifest if call this function
            <manifest>
                    <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" />
                    <uses-permission android:name="android.permission.READ_EXTERNAL_STORAGE" />
            </manifest>
     */
    public static boolean isStoragePermissionGranted(Context context) {
        // Below Android 6 permissions are granted at install, so the check always returns true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Up to Android 9, writing needs WRITE_EXTERNAL_STORAGE as well as the image-read
            // permission. From Android 10 on, only the image-read permission is checked.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && context.checkSelfPermission(getImagePermission()) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    // Requests the permissions with request code 1 and returns false at once. The
                    // answer arrives later in the Activity's onRequestPermissionsResult, so
                    // context must be an Activity.
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, getImagePermission()}, 1);
                    return false;
                }
            } else {
                if (context.checkSelfPermission(getImagePermission()) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{getImagePermission()}, 1);
                    return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Converts a 0-100 percentage to a 0-255 alpha with integer division. For example, 50 gives
     * 12750 / 100 = 127, and 100 gives 255.
     */
    public static int scaleToAlphaInt(int scale) {
        return (255 * scale) / 100;
    }

    /**
     * Biases autocomplete to a box 0.15 degrees either side of the point in both latitude and
     * longitude. For example, (10.0, 20.0) gives corners (9.85, 19.85) and (10.15, 20.15).
     */
    public static void setLocationBias(AutocompleteSupportFragment autocompleteSupportFragment, LatLng curCoordinate) {
        autocompleteSupportFragment.setLocationBias(
                RectangularBounds.newInstance(
                        new LatLng(curCoordinate.latitude - 0.15, curCoordinate.longitude - 0.15),
                        new LatLng(curCoordinate.latitude + 0.15, curCoordinate.longitude + 0.15)
                )
        );
    }

    public static void buildAutocompleteRequest(LatLng curCoordinate, String query, AutocompleteSessionToken token) {
        RectangularBounds bounds = RectangularBounds.newInstance(
                new LatLng(curCoordinate.latitude - 0.15, curCoordinate.longitude - 0.15),
                new LatLng(curCoordinate.latitude + 0.15, curCoordinate.longitude + 0.15));

        // Use the builder to create a FindAutocompletePredictionsRequest.
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setQuery(query)
                .setSessionToken(token)
                .build();
    }

    /**
     * Returns a drawable that shows colorPressed when the view is selected and colorDefault
     * otherwise.
     */
    public static StateListDrawable makeSelector(int colorPressed, int colorDefault) {
        StateListDrawable res = new StateListDrawable();
        // Order matters: the first matching state set wins, and the empty set matches every state,
        // so it must be added last.
        res.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(colorPressed));
        res.addState(new int[]{}, new ColorDrawable(colorDefault));
        return res;
    }

    /**
     * Reverse-geocodes with the device locale and returns the first address line of the first
     * result. It returns null when there is no result or the lookup throws IOException.
     */
    public static String getAddress(Activity act, double lat, double lng) {
        Geocoder geocoder = new Geocoder(act, Locale.getDefault());
        String result = null;

        try {
            // getFromLocation runs on the calling thread and may do network work, so calling this
            // from the UI thread can block it.
            List<Address> addressList = geocoder.getFromLocation(lat, lng, 1);

            if(addressList.size() > 0) {
                Address address = addressList.get(0);
                result = address.getAddressLine(0);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Broadcasts a media-scan request for the file at currentPhotoPath, so the gallery can index
     * the photo.
     */
    public static void galleryAddPic(Context context, String currentPhotoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Shrinks the bitmap to fit inside maxWidth by maxHeight, keeping its aspect ratio. It never
     * enlarges.
     */
    public static Bitmap getBitmapByMax(Bitmap bm, int maxWidth, int maxHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        double xScale = (double) maxWidth / (double) width;
        double yScale = (double) maxHeight / (double) height;
        // The smaller ratio is the limiting side. For example, 4000x3000 into 1000x1000 gives
        // xScale 0.25 and yScale 0.333, so scale 0.25 and a 1000x750 result.
        double scale = xScale < yScale ? xScale : yScale;

        // At scale 1.0 or more the image already fits, and the same Bitmap object is returned
        // without a copy.
        if(scale < 1.0) {
            double newWidth = scale * (double) width;
            double newHeight = scale * (double) height;

            return Bitmap.createScaledBitmap(bm, (int) newWidth, (int) newHeight, true);
        }

        return bm;
    }

    /**
     * Scales the bitmap to fit inside newWidth by newHeight, keeping its aspect ratio. Unlike
     * getBitmapByMax it also enlarges. Non-positive targets return the input unchanged.
     */
    public static Bitmap resizeBitmap(Bitmap bm, int newWidth, int newHeight) {
        if (newHeight > 0 && newWidth > 0) {
            int width = bm.getWidth();
            int height = bm.getHeight();

            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) newWidth / (float) newHeight;

            int finalWidth = newWidth;
            int finalHeight = newHeight;
            // A box wider than the image pins the height. For example, 200x400 (ratio 0.5) into
            // 300x300 (ratio 1) gives width 300 * 0.5 = 150 and height 300.
            if(ratioMax > ratioBitmap) {
                finalWidth = (int) ((float)newHeight * ratioBitmap);
            } else {
                // Otherwise the width is pinned. For example, 400x200 (ratio 2) into 300x300 gives
                // width 300 and height 300 / 2 = 150.
                finalHeight = (int) ((float)newWidth / ratioBitmap);
            }

            bm = Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, true);
            return bm;
        } else {
            return bm;
        }
    }

    /**
     * Inserts the bitmap into the shared image store under a random numeric title. It returns the
     * new item's Uri, or null when insertion yields no path.
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, String.valueOf(Math.random()), null);
        return path != null ? Uri.parse(path) : null;
    }

    /**
     * Reads the device unique ID property of a MediaDrm scheme chosen by the fixed UUID, and
     * returns it as lowercase hex.
     */
    public static String getUniqueID() {
        final UUID uuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        String id = "--------";
        MediaDrm mediaDrm = null;

        // Any failure, such as an unsupported scheme or a missing property, is swallowed and
        // leaves the placeholder "--------" as the result.
        try {
            mediaDrm = new MediaDrm(uuid);
            id = byteArrayToHex(
                    mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            );
        } catch (Exception e) {
            // there was a problem
        } finally {
            // The MediaDrm is released in finally so the native session is freed even when reading
            // the property fails.
            if (mediaDrm != null) {
                mediaDrm.release();
            }
        }

        return id;
    }

    /**
     * Writes each byte as two lowercase hex digits. Formatter treats a negative Byte as unsigned,
     * so the bytes {0x0A, -1} become "0aff".
     */
    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);

        for(byte b: a){
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * Renders text as a QR code bitmap, black modules on white. It returns null when the writer
     * rejects its arguments with IllegalArgumentException; WriterException is passed to the
     * caller.
     */
    public static Bitmap textToImage(String text, int width, int height)
            throws WriterException, NullPointerException {
        BitMatrix bitMatrix;

        try {
            // The format expression reads the QR_CODE constant through another enum constant, so
            // it resolves to BarcodeFormat.QR_CODE.
            bitMatrix = new MultiFormatWriter().encode(
                    text, BarcodeFormat.DATA_MATRIX.QR_CODE, width, height,
                    null
            );

        } catch(IllegalArgumentException Illegalargumentexception) {
            return null;
        }

        // The matrix's own size is used for the bitmap rather than the requested width and height.
        int bh = bitMatrix.getHeight();
        int bw = bitMatrix.getWidth();
        int[] pixels = new int[bh * bw];

        for(int y = 0; y < bh; y++) {
            int offset = y * bw;

            for(int x = 0; x < bw; x++) {
                // Pixels are stored row by row, so (x, y) sits at y * bw + x, the layout setPixels
                // expects with stride bw.
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // ARGB_4444 uses two bytes per pixel, which is enough for pure black and white.
        Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, bw, 0, 0, bw, bh);
        return bitmap;
    }

    /**
     * Animates the view's height from its measured height down to zero, then hides it. The layout
     * height stays at the last animated value, so expand must remeasure before showing it again.
     */
    public static void collapse(final View view) {
        // The view must already be measured; a measured height of 0 gives a zero-length animation.
        final int initialHeight = view.getMeasuredHeight();

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame sets GONE instead of height 0, so the view also stops taking
                // layout space.
                if(interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // Shrinks linearly. For example, with an initial height of 300 px, the height
                    // is 150 px at interpolatedTime 0.5.
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp per 1ms
        anim.setDuration((int)(initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(anim);
    }

    /**
     * Animates a hidden view from height 1 up to its natural height. At the end it switches to
     * WRAP_CONTENT so later content changes can resize it.
     */
    public static void expand(final View view) {
        // Measures at the parent's exact width with unbounded height to find the target height.
        // The parent must be a laid-out View, or its width is 0.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(((View)view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );

        // For example, 300 px at density 2.0 gives a 150 ms animation, following the 1 ms per dp
        // rule set below.
        final int targetHeight = view.getMeasuredHeight();

        // Start the animation from a non-zero height
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hands the height back to WRAP_CONTENT instead of pinning it to
                // the measured pixels.
                view.getLayoutParams().height = interpolatedTime == 1 ?
                        ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp per 1ms
        anim.setDuration((int)(targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(anim);
    }

    /**
     * Recolors the dialog's positive and negative buttons with CustomColor. It runs on show
     * because AlertDialog creates its buttons only when shown.
     */
    public static DialogInterface.OnShowListener getDefaultOnShowListener(final Context context, final androidx.appcompat.app.AlertDialog dialog) {
        return new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                CustomColor.changeBackgroundColor(context, dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
                CustomColor.changeBackgroundColor(context, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        };
    }

    /**
     * Compares class names against the running-service list from ActivityManager. On newer Android
     * versions that list covers only the caller's own services.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the secure LOCATION_MODE setting; any mode other than off counts as enabled. If the
     * setting is missing, it logs and returns false.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE)
                    != Settings.Secure.LOCATION_MODE_OFF;
        } catch(Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns a file extension such as "jpg", not a MIME type. The extension is derived from the
     * Uri's scheme.
     */
    public static String getMimeType(Context context, Uri uri) {
        String extension;

        // Check uri format to avoid null
        if(uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            // If scheme is a File
            // This will replace white spaces with %20 and also other special characters. This will avoid returning null values on file name with spaces and special characters.
            extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File (uri.getPath())).toString());
        }

        // May be null when no extension can be derived.
        return extension;
    }

    /**
     * Applies the preference color to the status bar only when the premium layout flag is set.
     * Otherwise the window is left untouched.
     */
    public static void setStatusColorBar(Context context, Activity activity, PrefManager prefManager) {
        if(prefManager.getLayoutPremiumFlag()) {
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(CustomColor.getColorByPref(context));

            // Light status bar mode, with dark icons, exists only from Android 6.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && prefManager.getLayoutColorIcon()) {
                // Set color icon to dark
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * Shows the server's error message for a failed Volley request, when the response carries a
     * JSON body with a non-null message field. Other failures are only logged.
     */
    public static void getVolleyError(Context context, VolleyError error, String TAG_STRING_REQUEST) {
        if(error.networkResponse != null && error.networkResponse.data != null) {
            // Decodes the body with the platform default charset.
            String responseBody = new String(error.networkResponse.data);
            Log.i(TAG, responseBody);

            try { // Check if there is an error message from response
                // A non-JSON body throws here and only its stack trace is printed; no toast is
                // shown.
                JSONObject errorObj = new JSONObject(responseBody);

                if(!errorObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                    String message = errorObj.getString(ConstantsTag.TAG_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_STRING_REQUEST, ConstantsTag.TAG_LOG_ERROR, message));
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            } catch(JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns whether the user is logged in. When not, it starts LoginActivity for REQUEST_LOGIN
     * as a side effect, so context must be an Activity.
     */
    private static boolean isLogin(Context context, PrefManager prefManager) {
        if(!prefManager.isLoggedIn()) {
            // Redirect to Login if user not login
            Intent iLogin = new Intent(context, LoginActivity.class);
            ((Activity)context).startActivityForResult(iLogin, ConstantRequests.REQUEST_LOGIN);
            return false;
        }

        return true;
    }

    /**
     * Runs the action a CTAButton describes, chosen by cta.type in a single else-if chain. It
     * opens external apps, in-app screens or dialogs, or starts account loading through
     * RequestsGlobal. strReq is passed on to the dialogs and RequestsGlobal calls that need it.
     */
    public static boolean CTAOnClick(final Context context, CTAButton cta, final PrefManager prefManager, StringRequest strReq, Account account) {
        // Overwrites the shared account on every call, even with null, which decides below whether
        // top-up and withdraw can open their dialogs or must load the profile first.
        RequestsGlobal._account = account; // Set for cache account profile

        // cta.value is appended to the send URL as the phone number. A missing app is handled by
        // the catch, but even a successful launch falls through to return false.
        if(cta.type == CTAButton.TYPE_WA) { // WhatsApp
            try {
                String url = "https://api.whatsapp.com/send?phone=" + cta.value;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                context.startActivity(i);
            } catch(Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Kamu belum memiliki WhatsApp", Toast.LENGTH_LONG).show();
            }
        } else if(cta.type == CTAButton.TYPE_LINE) { // LINE
            // Opens the LINE profile link built from cta.value. If no app handles the link, the
            // catch shows a toast.
            String url = "line://ti/p/~" + cta.value;

            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } catch(Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Kamu belum memiliki aplikasi LINE", Toast.LENGTH_LONG).show();
            }
        } else if(cta.type == CTAButton.TYPE_PHONE) { // Phone
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + cta.value));
            context.startActivity(intent);
            return true;
        } else if(cta.type == CTAButton.TYPE_EMAIL) { // E-mail
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // Both parts are Uri-encoded, so spaces and special characters in the address or
            // subject survive in the mailto URI.
            intent.setData(Uri.parse("mailto:" + Uri.encode(cta.value) + "?subject=" + Uri.encode(cta.description)));

            try {
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.my_component_cta_email_chooser)));
                return true;
            } catch(ActivityNotFoundException ex) {
                Toast.makeText(context, "Belum ada aplikasi untuk kirim E-mail.", Toast.LENGTH_SHORT).show();
            }
        } else if(cta.type == CTAButton.TYPE_FACEBOOK) { // Facebook
            // cta.value is the page path appended to the site URL.
            String url = "https://www.facebook.com/" + cta.value;
            Uri uriUrl = Uri.parse(url);

            Intent intentfacebook;

            try {
                // getApplicationInfo throws NameNotFoundException when the app isn't installed.
                // The catch then falls back to the web URL. An installed but disabled app also
                // keeps the web URL.
                if(context.getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled) {
                    // if you have installed facebook app then through this way
                    uriUrl = Uri.parse("fb://facewebmodal/f?href=" + url);
                }

                intentfacebook = new Intent(Intent.ACTION_VIEW, uriUrl);
            } catch(PackageManager.NameNotFoundException e) {
                intentfacebook = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            context.startActivity(intentfacebook);
            return true;
        } else if(cta.type == CTAButton.TYPE_TWITTER) { // Twitter
            String screenName = cta.value;

            Intent intent;
            try {
                // Only used to probe for the app: getPackageInfo throws when it's absent, which
                // switches to the web profile below.
                context.getPackageManager().getPackageInfo("com.twitter.android", 0);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name="+screenName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e) {
                // NEW_TASK is added only to the app intent; the browser intent is started as is.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/"+screenName));
            }

            context.startActivity(intent);
            return true;
        } else if(cta.type == CTAButton.TYPE_INSTAGRAM) { // Instagram
            String screenName = cta.value;
            // setPackage pins the intent to the app. Without it installed, startActivity throws,
            // and the catch retries in the browser.
            Uri uri = Uri.parse("http://instagram.com/_u/" + screenName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.instagram.android");

            try {
                context.startActivity(intent);
            } catch (Exception e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://instagram.com/" + screenName)));
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_LINK) { // URL
            String url = cta.value;

            // Invalid URLs get the same toast as URLs no app can open.
            if (isValidUrl(url)) {
                try {
                    Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(in);
                    return true;
                } catch (Exception e) {
                    Toast.makeText(context, context.getString(R.string.wrong_url_format), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, context.getString(R.string.wrong_url_format), Toast.LENGTH_SHORT).show();
            }
        } else if(cta.type == CTAButton.TYPE_TOPUP) { // Balance top up
            // Top-up needs login and an account. Without a cached account, the profile load is
            // started with cta instead of the dialog.
            if(prefManager.isLoggedIn()) {
                if(RequestsGlobal._account != null) {
                    BalanceTopupDialog balanceTopupDialog = new BalanceTopupDialog();
                    balanceTopupDialog.setAccount(RequestsGlobal._account);
                    balanceTopupDialog.setStrReq(strReq);
                    balanceTopupDialog.setPrefManager(prefManager);
                    balanceTopupDialog.setContext(context);
                    // The dialog is shown only for an AppCompatActivity context; otherwise it is
                    // configured but never displayed.
                    if(context instanceof AppCompatActivity) {
                        balanceTopupDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), TAG_BALANCE_TOPUP);
                    }
                    // setStyle is called after show; it still takes effect because DialogFragment
                    // builds its dialog later, when the transaction runs.
                    balanceTopupDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                } else {
                    RequestsGlobal.loadAccountProfile(context, prefManager, strReq, cta);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.need_login_view), Toast.LENGTH_SHORT).show();
            }
        } else if(cta.type == CTAButton.TYPE_WITHDRAW) { // Balance withdraw
            // Same flow as top-up, with the withdraw dialog.
            if(prefManager.isLoggedIn()) {
                if(RequestsGlobal._account != null) {
                    BalanceWithdrawDialog balanceWithdrawDialog = new BalanceWithdrawDialog();
                    balanceWithdrawDialog.setAccount(RequestsGlobal._account);
                    balanceWithdrawDialog.setStrReq(strReq);
                    balanceWithdrawDialog.setPrefManager(prefManager);
                    balanceWithdrawDialog.setContext(context);
                    if(context instanceof AppCompatActivity) {
                        balanceWithdrawDialog.show(((AppCompatActivity)context).getSupportFragmentManager(), TAG_BALANCE_WITHDRAW);
                    }
                    balanceWithdrawDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                } else {
                    RequestsGlobal.loadAccountProfile(context, prefManager, strReq, cta);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.need_login_view), Toast.LENGTH_SHORT).show();
            }
        } else if(cta.type == CTAButton.TYPE_MESSAGE) { // Chat
            // Starts a conversation with this app using fixed from and to type codes, and the
            // app_view_uid string as the target ID.
            if(prefManager.isLoggedIn()) {
                // Open a conversation with this app
                Intent iChat = new Intent(context, MessageConversationActivity.class);
                iChat.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                iChat.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                iChat.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, context.getString(R.string.app_view_uid));
                context.startActivity(iChat);
                return true;
            } else {
                Toast.makeText(context, context.getString(R.string.need_login_view), Toast.LENGTH_SHORT).show();
            }
        } else if(cta.type == CTAButton.TYPE_PRODUCT) {
            // Viewing item detail
            Intent intentHash = new Intent(context, ItemViewActivity.class);
            // Takes the ID after the last '~', so "item~ABC123" becomes "ABC123". A value without
            // '~' is used whole. cta.value must be non-null here.
            intentHash.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, cta.value.substring(cta.value.lastIndexOf("~") + 1));
            context.startActivity(intentHash);
            return true;
        } else if(cta.type == CTAButton.TYPE_NEAR_ME) { // Search nearby
            Intent iSearch = new Intent(context, NearMeActivity.class);

            // The label is optional and passed on only when present.
            if(cta.label != null) {
                iSearch.putExtra(ConstantsExtras.EXTRA_SEARCH_LABEL, cta.label);
            }

            context.startActivity(iSearch);
            return true;
        } else if(cta.type == CTAButton.TYPE_CART) {
            // Viewing cart header (seller)
            if(prefManager.isLoggedIn()) {
                // Logged-out users get a toast and the login screen; the branch returns true in
                // both cases.
                Intent in = new Intent(context, CartHeaderActivity.class);
                context.startActivity(in);
            } else {
                Toast.makeText(context, context.getString(R.string.need_login_view), Toast.LENGTH_SHORT).show();

                // Redirect to Login if user not login
                Intent iLogin = new Intent(context, LoginActivity.class);
                ((Activity)context).startActivityForResult(iLogin, ConstantRequests.REQUEST_LOGIN);
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_ACCOUNT) { // Account profile
            // Opens the account or login screen with a plain startActivity, not for result, so the
            // caller gets no REQUEST_LOGIN callback.
            if(prefManager.isLoggedIn()) {
                Intent intent = new Intent(context, AccountActivity.class);
                ((Activity)context).startActivity(intent);
            } else {
                Intent intent = new Intent(context, LoginActivity.class);
                ((Activity)context).startActivity(intent);
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_SEARCH) { // Search
            // Extracts the search query from cta.value when present, and passes the label when
            // present.
            Intent iSearch = new Intent(context, SearchActivity.class);

            if(cta.value != null) {
                String query;

                // Keeps the text after the last '='. "q=red+shoes" becomes "red shoes", "a=b=c"
                // becomes "c", and "shoes" stays "shoes". '+' is turned into a space only when an
                // '=' was found.
                String[] querySplit = cta.value.split("=");
                if(querySplit.length > 1) { // For query with format q={QUERY}
                    query = querySplit[querySplit.length - 1].replace("+", " ");
                } else { // Other format
                    query = querySplit[querySplit.length - 1];
                }

                iSearch.putExtra(ConstantsExtras.EXTRA_SEARCH_QUERY, query);
            }

            if(cta.label != null) {
                iSearch.putExtra(ConstantsExtras.EXTRA_SEARCH_LABEL, cta.label);
            }

            context.startActivity(iSearch);
            return true;
        } else if(cta.type == CTAButton.TYPE_REGISTER_DRIVER) {
            // Logged in: the profile load is started and the branch falls through to false. Logged
            // out: the login screen opens and the branch returns true.
            if(prefManager.isLoggedIn()) {
                RequestsGlobal.loadAccountProfile(context, prefManager, strReq, cta);
            } else {
                // Redirect to Login if user not login
                Intent iLogin = new Intent(context, LoginActivity.class);
                ((Activity)context).startActivityForResult(iLogin, ConstantRequests.REQUEST_LOGIN);
                return true;
            }
        } else if(cta.type == CTAButton.TYPE_REGISTER_PARTNER) {
            if(prefManager.isLoggedIn()) {
                RequestsGlobal.loadAccountProfile(context, prefManager, strReq, cta);
            } else {
                // Redirect to Login if user not login
                Intent iLogin = new Intent(context, LoginActivity.class);
                ((Activity)context).startActivityForResult(iLogin, ConstantRequests.REQUEST_LOGIN);
                return true;
            }
        } else if(cta.type == CTAButton.TYPE_FORM) { // Form
            Intent intent = new Intent(context, FormViewActivity.class);

            // A null value shows the form error toast instead of opening the form.
            if(cta.value != null) {
                // Get Form UID
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, cta.value.substring(cta.value.lastIndexOf("~") + 1));
                context.startActivity(intent);
                return true;
            } else {
                Toast.makeText(context, R.string.my_component_cta_form_error, Toast.LENGTH_SHORT).show();
            }
        } else if(cta.type == CTAButton.TYPE_OPEN_MENU) { // Component
            // Other contexts ignore this type. The component ID is taken after the last '~', as
            // for products.
            if(context instanceof AppViewActivity) {
                ((AppViewActivity)context).selectComponent(cta.value.substring(cta.value.lastIndexOf("~") + 1));
            }
        } else if(cta.type == CTAButton.TYPE_SHOPPING) { // Account shopping
            // Opens shopping history, or the login screen for result when logged out. The result
            // is true either way.
            if(prefManager.isLoggedIn()) {
                Intent intent = new Intent(context, AccountShoppingActivity.class);
                ((Activity)context).startActivity(intent);
            } else {
                // Redirect to Login if user not login
                Intent iLogin = new Intent(context, LoginActivity.class);
                ((Activity)context).startActivityForResult(iLogin, ConstantRequests.REQUEST_LOGIN);
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_LOGOUT) { // Logout
            // isLogin opens the login screen itself when needed. Otherwise a confirmation dialog
            // is shown before logging out.
            if(isLogin(context, prefManager)) {
                androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.account_profile_logout_confirmation_title))
                        .setMessage(context.getString(R.string.account_profile_logout_confirmation_message))
                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Online logout goes through the server request; offline logout
                                // uses the local-only path.
                                if(isOnline(context)) {
                                    RequestsGlobal.logoutUserOnline(context, prefManager, strReq);
                                } else {
                                    RequestsGlobal.logoutUser(context, prefManager);
                                }
                            }
                        })
                        .setNegativeButton(context.getString(R.string.cancel), null)
                        .create();
                // The listener must be set before show so it runs when the buttons are created.
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, dialog));
                dialog.show();
            }
        } else if(cta.type == CTAButton.TYPE_DISCUSSION) { // Discussion
            // Each branch of this kind needs login and opens CustomFragmentActivity. The activity
            // receives cta.type itself as the fragment selector. The branch returns true even when
            // it was redirected to login.
            if(isLogin(context, prefManager)) {
                // Redirect to account custom fragment view
                Intent intent = new Intent(context, CustomFragmentActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, cta.type);
                context.startActivity(intent);
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_BALANCE) { // Balance
            if(isLogin(context, prefManager)) {
                // Redirect to account custom fragment view
                Intent intent = new Intent(context, CustomFragmentActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, cta.type);
                context.startActivity(intent);
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_REFERRAL) { // Referral
            if(isLogin(context, prefManager)) {
                // Redirect to account custom fragment view
                Intent intent = new Intent(context, CustomFragmentActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, cta.type);
                context.startActivity(intent);
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_REFERRAL_LIST) { // Referral list
            if(isLogin(context, prefManager)) {
                // Redirect to account custom fragment view
                Intent intent = new Intent(context, CustomFragmentActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, cta.type);
                context.startActivity(intent);
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_ADDRESS) { // Address
            if(isLogin(context, prefManager)) {
                // Redirect to account custom fragment view
                Intent intent = new Intent(context, CustomFragmentActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, cta.type);
                context.startActivity(intent);
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_PASSWORD) { // Password
            if(isLogin(context, prefManager)) {
                // Redirect to account custom fragment view
                Intent intent = new Intent(context, CustomFragmentActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, cta.type);
                context.startActivity(intent);
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_PROFILE) { // Profile
            if(isLogin(context, prefManager)) {
                // Redirect to account custom fragment view
                Intent intent = new Intent(context, CustomFragmentActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, cta.type);
                context.startActivity(intent);
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_BACK) { // Back
            ((Activity)context).onBackPressed();
        } else if(cta.type == CTAButton.TYPE_MESSAGE_LIST) { // Message list
            if(isLogin(context, prefManager)) {
                // Redirect to account custom fragment view
                Intent intent = new Intent(context, CustomFragmentActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, cta.type);
                context.startActivity(intent);
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_CUSTOMER_POINTS) { // Customer points
            if(isLogin(context, prefManager)) {
                // Redirect to account custom fragment view
                Intent intent = new Intent(context, CustomFragmentActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, cta.type);
                context.startActivity(intent);
            }
            return true;
        } else if(cta.type == CTAButton.TYPE_EXIT) { // Exit
            ((Activity)context).finishAffinity();
        } else if(cta.type == CTAButton.TYPE_VERIFIED_EMAIL) { // Verified e-mail
            // Asks for confirmation before requesting a verification e-mail. Confirming calls
            // verifyEmail, which checks connectivity and login.
            androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.account_profile_verified_email_send_title))
                .setMessage(context.getString(R.string.account_profile_verified_email_send_message))
                .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        verifyEmail(context, prefManager, strReq);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), null)
                .create();
            dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, dialog));
            dialog.show();
        } else if(cta.type == CTAButton.TYPE_VERIFIED_PHONE) { // Verified phone
            // Opened for REQUEST_ACCOUNT_VERIFY_PHONE so the calling Activity gets the outcome in
            // onActivityResult.
            Intent intent = new Intent(context, VerifyPhoneActivity.class);
            ((Activity)context).startActivityForResult(intent, ConstantRequests.REQUEST_ACCOUNT_VERIFY_PHONE);
        } else if(cta.type == CTAButton.TYPE_PARTNER_SETTING) { // Partner setting
            if(isLogin(context, prefManager)) {
                // Redirect to account custom fragment view
                Intent intent = new Intent(context, CustomFragmentActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_FRAGMENT, cta.type);
                context.startActivity(intent);
            }
            return true;
        } else if(cta.type >= 30 && cta.type <= 37) { // Driver and partner actions
            if(isLogin(context, prefManager)) {
                RequestsGlobal.loadAccountProfile(context, prefManager, strReq, cta);
            }
        }

        // Reached by every path without its own return, including WhatsApp, failed launches, the
        // dialog branches, back, exit and the driver and partner range. So false does not by
        // itself mean nothing happened.
        return false;
    }

    /**
     * Guards the request: offline comes first, then logged out, and each case shows its own toast
     * instead of sending.
     */
    private static void verifyEmail(final Context context, final PrefManager prefManager, final StringRequest strReq) {
        if(isOnline(context)) {
            if(prefManager.isLoggedIn()) {
                verifyEmailOnline(context, prefManager, strReq);
            } else {
                Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * POSTs the user token and language to the verify-email endpoint. Volley delivers the
     * callbacks on the main thread, so the toasts and the activity start in them run there.
     */
    private static void verifyEmailOnline(final Context context, PrefManager prefManager, StringRequest strReq) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VERIFY_EMAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ACCOUNT_VERIFY_EMAIL, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when the error key is missing. That
                    // exception is caught below, and only a stack trace is printed.
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if(!error) { // Got success from response
                        String message = jObj.getString(ConstantsTag.TAG_MESSAGE);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        // The type key is optional; only a present value of 1 opens the code entry
                        // screen, for REQUEST_ACCOUNT_VERIFY_EMAIL.
                        if(!jObj.isNull(TAG_VERIFIED_EMAIL_TYPE) && jObj.getInt(TAG_VERIFIED_EMAIL_TYPE) == 1) {
                            // Open Verify Email if available
                            Intent intent = new Intent(context, VerifyEmailActivity.class);
                            ((Activity)context).startActivityForResult(intent, ConstantRequests.REQUEST_ACCOUNT_VERIFY_EMAIL);
                        }
                    } else { // Got error from response
                        // Failures carry their text under the error-message key, not the message
                        // key used on success.
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ACCOUNT_VERIFY_EMAIL, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged; the user sees no toast for them.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ACCOUNT_VERIFY_EMAIL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to verify email url
                Map<String, String> params = new HashMap<>();
                // getParams runs when Volley builds the request body, so it reads the token and
                // language current at send time.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, TAG_ACCOUNT_VERIFY_EMAIL);
    }

    /**
     * From Android 8 the named channel is checked; below that, the app-wide notification switch is
     * checked and channelId is ignored.
     */
    public static boolean isNotificationChannelEnabled(Context context, @Nullable String channelId){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and up, a null or empty channelId always returns false.
            if (!TextUtils.isEmpty(channelId)){
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = manager.getNotificationChannel(channelId);

                // A channel that exists counts as enabled unless the user set its importance to
                // none.
                if (channel != null) {
                    return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }

                // A channel that does not exist yet counts as enabled.
                return true;
            }
            return false;
        } else { // Less than Oreo (8.0) not support channel
            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            return manager.areNotificationsEnabled();
        }
    }

    public static boolean isMockLocationOn(Location location, Context context) {
        return location.isFromMockProvider();
    }

    /**
     * Maps a menu key to an integer action code for CTAOnClick. Unknown keys give -1, and a null
     * key throws because switch on a null String fails.
     */
    public static int getHTMLActionBasic(String key) {
        // Mapping menu key to integer CTA
        int ACTION_CTA_DISCUSSION = 20;
        int ACTION_CTA_BALANCE = 21;
        int ACTION_CTA_MESSAGE = 22;
        int ACTION_CTA_PROFILE = 23;
        int ACTION_CTA_ADDRESS = 24;
        int ACTION_CTA_PASSWORD= 25;
        int ACTION_CTA_REFERRAL = 26;
        int ACTION_CTA_REFERRAL_LIST = 27;
        int ACTION_CTA_BACK = 28;
        int ACTION_CTA_LOGOUT = 29;
        int ACTION_CTA_CUSTOMER_POINTS = 38;
        int ACTION_CTA_EXIT = 39;
        int ACTION_CTA_VERIFIED_EMAIL = 40;
        int ACTION_CTA_VERIFIED_PHONE = 41;
        int ACTION_CTA_PARTNER_SETTING = 42;

        int cta_id;
        switch(key) {
            case "back":
                cta_id = ACTION_CTA_BACK;
                break;
            case "profile":
                cta_id = ACTION_CTA_PROFILE;
                break;
            case "referral":
                cta_id = ACTION_CTA_REFERRAL;
                break;
            case "referral_list":
                cta_id = ACTION_CTA_REFERRAL_LIST;
                break;
            case "balance":
                cta_id = ACTION_CTA_BALANCE;
                break;
            case "customer_points":
                cta_id = ACTION_CTA_CUSTOMER_POINTS;
                break;
            case "address":
                cta_id = ACTION_CTA_ADDRESS;
                break;
            case "password":
                cta_id = ACTION_CTA_PASSWORD;
                break;
            case "discussion":
                cta_id = ACTION_CTA_DISCUSSION;
                break;
            case "message_list":
                cta_id = ACTION_CTA_MESSAGE;
                break;
            case "logout":
                cta_id = ACTION_CTA_LOGOUT;
                break;
            case "exit":
                cta_id = ACTION_CTA_EXIT;
                break;
            case "verified_email":
                cta_id = ACTION_CTA_VERIFIED_EMAIL;
                break;
            case "verified_phone":
                cta_id = ACTION_CTA_VERIFIED_PHONE;
                break;
            // The driver and partner keys map to 30 through 37, the range CTAOnClick handles in
            // its last branch.
            case "driver_maps":
                cta_id = 30;
                break;
            case "driver_waiting":
                cta_id = 31;
                break;
            case "driver_done":
                cta_id = 32;
                break;
            case "driver_cancel":
                cta_id = 33;
                break;
            case "partner_sales":
                cta_id = 34;
                break;
            // "partner_discount" maps to 36 and "partner_product" to 35, not in the order the
            // cases are listed.
            case "partner_discount":
                cta_id = 36;
                break;
            case "partner_product":
                cta_id = 35;
                break;
            case "partner_cancel":
                cta_id = 37;
                break;
            case "partner_setting":
                cta_id = ACTION_CTA_PARTNER_SETTING;
                break;
            default:
                cta_id = -1; // Error
                break;
        }

        return cta_id;
    }

    /**
     * Same placeholder and error images as defaultRequestOptions, plus rounded corners with a
     * radius of rounded pixels.
     */
    public static RequestOptions defaultRequestOptionsCustomRounded(int rounded) {
        return new RequestOptions()
                .placeholder(R.drawable.loading)
                .error(R.drawable.not_found)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(rounded)));
    }

    /**
     * From Android 13, image reads need READ_MEDIA_IMAGES. Earlier versions use
     * READ_EXTERNAL_STORAGE. isStoragePermissionGranted checks and requests whichever this
     * returns.
     */
    public static String getImagePermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            return Manifest.permission.READ_EXTERNAL_STORAGE;
        }
    }
}
