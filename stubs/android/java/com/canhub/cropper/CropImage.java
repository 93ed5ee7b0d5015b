// Stand-in for the image cropper library com.canhub.cropper (Android-Image-Cropper), which is not
// served here. A plain stand-in written from this project's callers: CropImage.activity() gives a
// builder (aspect ratio, requested size) that starts CropImageActivity for a result with request
// code 203; getActivityResult reads the cropped image's Uri (or the error) from the result Intent.
package com.canhub.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public final class CropImage {

    /** Request code the crop activity is started with; callers compare against it (and 203). */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    /** Result code the crop activity returns when cropping failed (callers also compare 204). */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_ASPECT_X = "com.canhub.cropper.ASPECT_X";
    static final String EXTRA_ASPECT_Y = "com.canhub.cropper.ASPECT_Y";
    static final String EXTRA_REQUESTED_WIDTH = "com.canhub.cropper.REQUESTED_WIDTH";
    static final String EXTRA_REQUESTED_HEIGHT = "com.canhub.cropper.REQUESTED_HEIGHT";
    static final String EXTRA_RESULT_URI = "com.canhub.cropper.RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "com.canhub.cropper.RESULT_ERROR";

    private CropImage() {
    }

    /** Starts building a crop request; the crop activity lets the user pick the image itself. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** Reads the crop result from the Intent the crop activity returned, or null when there is none. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(EXTRA_RESULT_URI);
        Exception error = (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR);
        if (uri == null && error == null) {
            return null;
        }
        return new ActivityResult(uri, error);
    }

    public static final class ActivityBuilder {
        private int aspectX;
        private int aspectY;
        private int requestedWidth;
        private int requestedHeight;

        ActivityBuilder() {
        }

        /** The crop keeps this width:height ratio (centre crop). */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            return this;
        }

        /** The cropped image is scaled to this size in pixels. */
        public ActivityBuilder setRequestedSize(int width, int height) {
            this.requestedWidth = width;
            this.requestedHeight = height;
            return this;
        }

        /** Starts the crop activity for a result delivered to the fragment's onActivityResult. */
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        private Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_ASPECT_X, aspectX);
            intent.putExtra(EXTRA_ASPECT_Y, aspectY);
            intent.putExtra(EXTRA_REQUESTED_WIDTH, requestedWidth);
            intent.putExtra(EXTRA_REQUESTED_HEIGHT, requestedHeight);
            return intent;
        }
    }

    public static final class ActivityResult {
        private final Uri uriContent;
        private final Exception error;

        ActivityResult(Uri uriContent, Exception error) {
            this.uriContent = uriContent;
            this.error = error;
        }

        /** Uri of the cropped image file (null on error). */
        public Uri getUriContent() {
            return uriContent;
        }

        /** Why cropping failed (null on success). */
        public Exception getError() {
            return error;
        }
    }
}
