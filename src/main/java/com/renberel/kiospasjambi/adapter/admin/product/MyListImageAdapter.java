/*
 * Backs a horizontal pager of product image slots for one item being edited, one page per entry of
 * the item's parallel images and imagesUri arrays. Each slot shows a locally picked Uri if there
 * is one, otherwise the server image loaded through Glide. Tapping a slot launches the image
 * cropper for that index, and the delete button clears the slot. When the host activity reports
 * state 0, deletion only clears the slot in the model; otherwise it asks for confirmation and
 * sends a Volley DELETE request, clearing the slot only after the server reports success.
 */
package com.renberel.kiospasjambi.adapter.admin.product;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListActivity;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.fragment.admin.product.MyListFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListImageAdapter extends PagerAdapter {

    private static final String TAG = MyListImageAdapter.class.getSimpleName();
    /**
     * Serves both as the label in this adapter's log lines and as the tag the deletion request is
     * queued under.
     */
    private static final String TAG_MY_LIST_IMAGE_DELETE = "my_list_image_delete";
    /**
     * Query parameter naming the slot to delete; for slot 2 the request URL ends in "?position=2".
     */
    private static final String TAG_POSITION = "position";

    private final Context context;
    private final Item item;
    private final LayoutInflater inflater;
    private final MyListFragment myListFragment;
    /**
     * Replaced by each new deletion request, so it holds only the most recent one.
     */
    private StringRequest strReq;
    private final PrefManager prefManager;

    public MyListImageAdapter(Context context, Item item, MyListFragment myListFragment, StringRequest strReq, PrefManager prefManager) {
        this.context = context;
        this.item = item;
        this.myListFragment = myListFragment;
        this.inflater = LayoutInflater.from(context);
        this.strReq = strReq;
        this.prefManager = prefManager;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Glide.with(context).clear(((ViewHolder) ((View) object).getTag()).image);
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // With a null item or a null images array the pager gets zero pages, so instantiateItem is
        // never reached with no item.
        if (item != null && item.images != null) {
            return item.images.length;
        }

        return 0;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.list_my_list_image, container, false);
        final ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        // images and imagesUri are read at the same index, so imagesUri must be at least as long
        // as images.
        String image = item.images[position];
        Uri imageUri = item.imagesUri[position];
        // A Uri picked on the device takes priority over the server filename, so a new pick shows
        // before it is uploaded.
        if (imageUri != null) {
            viewHolder.image.setImageURI(imageUri);
            viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        } else if (image != null) {
            // The stored value is a filename that is appended to the server image base URL.
            String imageURL = ConstantsUrl.URL_ITEM_IMAGE + image;
            Glide.with(context).load(imageURL).apply(RequestOptions.bitmapTransform(new RoundedCorners(15))).into(viewHolder.image);
            viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);

        }

        // Hidden by default; a slot that is empty, or is the main image at index 0, never gets a
        // delete button.
        viewHolder.fabDelete.setVisibility(View.GONE);
        // the main image (position 0) cannot be deleted
        if ((imageUri != null || image != null) && position != Item.MAIN_IMAGE) {
            viewHolder.fabDelete.setVisibility(View.VISIBLE);
            viewHolder.fabDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hosts other than MyListActivity get a visible button that does nothing.
                    if (context instanceof MyListActivity) {
                        // In state 0 the slot is only cleared in the model and the view, with no
                        // confirmation and no server call.
                        if (((MyListActivity) context).getState() == 0) {
                            // remove the image from the item model only
                            item.images[position] = null;
                            item.imagesUri[position] = null;
                            viewHolder.fabDelete.setVisibility(View.GONE);
                            viewHolder.fabDelete.setEnabled(true);
                            viewHolder.image.setImageResource(R.drawable.ic_add_picture);
                            viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        } else {
                            // ask confirmation before deleting the image on the server
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.my_list_delete_image_confirmation_title))
                                    .setMessage(context.getString(R.string.my_list_delete_image_confirmation_message))
                                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Deletion is only attempted once the user confirms;
                                            // choosing no just dismisses the dialog.
                                            deleteImage(viewHolder.fabDelete, position, viewHolder.image);
                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.no), null)
                                    .create();
                            dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(context, dialog));
                            dialog.show();
                        }
                    }
                }
            });
        }
        // first image item is the main image
        // so, we add custom border to distinguish it from the rest
        if (position == Item.MAIN_IMAGE) {
            viewHolder.image.setBackgroundResource(R.drawable.my_list_main_image_border);
        }
        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // image cropper library
                int imageAspectRatioX = context.getResources().getInteger(R.integer.my_list_image_aspect_x);
                int imageAspectRatioY = context.getResources().getInteger(R.integer.my_list_image_aspect_y);
                // The slot index is stored on the fragment before the cropper starts, because the
                // cropper hands its result to that fragment rather than to this adapter.
                myListFragment.setImageIndex(position);
                CropImage.activity().setAspectRatio(
                        imageAspectRatioX,
                        imageAspectRatioY
                ).start(context, myListFragment);
            }
        });
        // The page view is the object returned to the pager, and isViewFromObject and destroyItem
        // rely on that.
        container.addView(view, 0);
        return view;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Holds because instantiateItem returns the inflated view itself as the page key.
        return view.equals(object);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 38% of the pager width, so about two and a half slots are visible at
        // once.
        return 0.38f;
    }

    /**
     * Holds the slot's image and delete button; it is also set as the page view's tag.
     */
    public static class ViewHolder {
        public final ImageView image;
        public final ImageButton fabDelete;

        public ViewHolder(View view) {
            image = view.findViewById(R.id.image);
            fabDelete = view.findViewById(R.id.delete);
        }
    }

    /**
     * The context must be an Activity for the connectivity check. When offline only a toast is
     * shown, and when logged out the login screen opens and nothing is deleted.
     */
    private void deleteImage(ImageButton fabDelete, int position, ImageView imageView) {
        if (FunctionsGlobal.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                deleteImageOnline(fabDelete, position, imageView);
            } else {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteImageOnline(final ImageButton fabDelete, int position, final ImageView imageView) {
        // Disabled while the request is in flight so repeated taps can't queue duplicate deletes.
        // Every response and error path below turns it back on.
        fabDelete.setEnabled(false);
        // URL is the delete endpoint plus the item's view_uid, then the slot as a query parameter,
        // e.g. position 3 gives "…<view_uid>?position=3".
        strReq = new StringRequest(Request.Method.DELETE,
                String.format("%s?%s=%s", ConstantsUrl.URL_MY_LIST_IMAGE_DELETE + item.view_uid, TAG_POSITION, String.valueOf(position)), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_MY_LIST_IMAGE_DELETE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
                    // The model and view are cleared only after the server confirms, so a failed
                    // delete leaves the image in place.
                    if (success) {
                        item.images[position] = null;
                        item.imagesUri[position] = null;
                        fabDelete.setVisibility(View.GONE);
                        fabDelete.setEnabled(true);
                        imageView.setImageResource(R.drawable.ic_add_pic);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    } else {
                        // When success is false the body must carry the error message key. If it
                        // doesn't, getString throws and the catch below re-enables the button.
                        String error_message = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_MY_LIST_IMAGE_DELETE, ConstantsTag.TAG_LOG_ERROR, error_message));
                        Toast.makeText(context, error_message, Toast.LENGTH_SHORT).show();
                        fabDelete.setEnabled(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    fabDelete.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a server body carrying a non-null message shows a toast; timeouts or bodies
                // without one fail silently apart from re-enabling the button.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_MY_LIST_IMAGE_DELETE, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                fabDelete.setEnabled(true);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Sends the stored bearer token and the user's language with the request.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_MY_LIST_IMAGE_DELETE);
    }

    /**
     * Overload taking a plain View container: it asks Glide to clear any load bound to the object,
     * then delegates to the base implementation.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        // clears image from memory
        Glide.with(context).clear(((ViewHolder) ((View) object).getTag()).image);
        super.destroyItem(container, position, object);
    }
}
