/*
 * Shows an item's image slots in a narrow-page pager and lets the user replace or delete them.
 * Each slot reads the item's parallel images array of server file names and imagesUri array of
 * locally picked pictures. Tapping a picture hands the slot index to the list fragment and starts
 * a cropper. The delete button either empties the slot in memory or, after a confirmation, asks
 * the server to delete it through a Volley POST. Each page's view holder is stored as its tag so
 * destroyItem can cancel that page's Glide load.
 */
package com.renberel.kiospasjambi.adapter.mylist;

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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.act.mylist.MyListActivity;
import com.renberel.kiospasjambi.fragment.mylist.MyListFragment;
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

    private static final String TAG = "MyListImageAdapter";

    /**
     * Form field names sent with the delete request.
     */
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_POSITION = "position";

    /**
     * Used both as the log prefix and as the queue tag of the delete request.
     */
    private static final String TAG_MY_LIST_IMAGE_DELETE = "my_list_image_delete";

    private final LayoutInflater inflater;

    private final Context context;

    /**
     * Changed in place: both delete paths null out its array slots, so the caller sees the change
     * without any callback.
     */
    private final Item item;

    /**
     * Receives the slot index when a picture is tapped, and is passed to the cropper as the
     * receiver of its result.
     */
    private final MyListFragment myListFragment;

    private final PrefManager prefManager;

    /**
     * Reassigned by each online delete, so the value given to the constructor is kept only until
     * the first one.
     */
    private StringRequest strReq;

    public MyListImageAdapter(Context context, Item item, MyListFragment myListFragment, StringRequest strReq, PrefManager prefManager) {
        this.context = context;
        this.item = item;

        this.myListFragment = myListFragment;

        inflater = LayoutInflater.from(context);

        this.strReq = strReq;
        this.prefManager = prefManager;
    }

    /**
     * Set as the page view's tag so the views can be found again when the page is destroyed.
     */
    public static class ViewHolder {

        public final ImageView image;

        public final ImageButton fabDelete;

        public ViewHolder(View view) {

            image = view.findViewById(R.id.image);

            fabDelete = view.findViewById(R.id.delete);
        }
    }

    @Override
    public int getCount() {
        // images decides the slot count. imagesUri is read at the same positions, so it must be at
        // least as long.
        return item.images.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view.equals(o);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 38% of the pager width, so about two and a half slots are visible at
        // once.
        return 0.38f;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View viewItem =inflater.inflate(R.layout.list_my_list_image,container,false);

        ViewHolder viewHolder = new ViewHolder(viewItem);

        viewItem.setTag(viewHolder);

        // A slot can hold a local Uri, a server file name, both, or neither. The Uri wins, so a
        // freshly picked image shows even while an old name is still set.
        String image = item.images[position];

        Uri imageUri = item.imagesUri[position];

        if (imageUri != null) {
            viewHolder.image.setImageURI(imageUri);

            viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        } else if (image != null) {
            // Server images get 15-pixel rounded corners. A slot with neither value keeps the
            // layout's default picture.
            String imageUrl = ConstantsUrl.URL_ITEM_IMAGE + image;

            Glide.with(context)
                    .load(imageUrl)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(15)))
                    .into(viewHolder.image);

            viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // Hidden by default, so the button appears only for a filled slot that is not the main
        // image.
        viewHolder.fabDelete.setVisibility(View.GONE);

        if (imageUri == null && image == null) {
            viewHolder.fabDelete.setVisibility(View.GONE);
        } else {
            if (position != Item.MAIN_IMAGE) {
                viewHolder.fabDelete.setVisibility(View.VISIBLE);

                viewHolder.fabDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing happens when the context is not a MyListActivity. In state 0 the
                        // slot is emptied only in memory. In any other state the deletion goes to
                        // the server after the user confirms.
                        if (context instanceof MyListActivity) {
                            if (((MyListActivity) context).getState() == 0) {
                                item.images[position] = null;
                                item.imagesUri[position] = null;

                                viewHolder.fabDelete.setVisibility(View.GONE);
                                viewHolder.fabDelete.setEnabled(true);

                                // Puts the slot back to the add-picture placeholder, centred
                                // rather than stretched.
                                viewHolder.image.setImageResource(R.drawable.ic_add_pic);
                                viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            } else {
                                AlertDialog dialog = new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.my_list_delete_image_confirmation_title))
                                        .setMessage(context.getString(R.string.my_list_delete_image_confirmation_message))
                                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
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
        }

        if (position == Item.MAIN_IMAGE) {
            // The main image gets a border and never gets a delete button, so it can be replaced
            // but not removed.
            viewHolder.image.setBackgroundResource(R.drawable.my_list_main_image_border);
        }

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The aspect ratio is read from integer resources on every tap.
                int aspectX = context.getResources().getInteger(R.integer.my_list_image_aspect_x);
                int aspectY = context.getResources().getInteger(R.integer.my_list_image_aspect_y);

                // The slot index is stored on the fragment before start(), which names that
                // fragment as the receiver of the crop result.
                myListFragment.setImageIndex(position);

                CropImage.activity()
                        .setAspectRatio(aspectX, aspectY)
                        .start(context, myListFragment);
            }
        });

        container.addView(viewItem, 0);
        return viewItem;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Cancels any pending Glide load for the page before removing it, so a late result is not
        // drawn into a detached view.
        Glide.with(context).clear(((ViewHolder) ((View) object).getTag()).image);
        container.removeView((View) object);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // Older overload of the same callback. It clears the Glide load too, then defers to the
        // base class.
        Glide.with(context).clear(((ViewHolder) ((View) object).getTag()).image);
        super.destroyItem(container, position, object);
    }

    private void deleteImage(ImageButton fabDelete, int position, ImageView imageView) {
        // The context is cast to Activity, so this adapter must be built with one. When offline, a
        // toast is shown. A logged-out user is sent to the login screen, and no request is made.
        if (FunctionsGlobal.isOnline((Activity) context)) {
            if (prefManager.isLoggedIn()) {
                deleteImageOnline(fabDelete, position, imageView);
            } else {
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void deleteImageOnline(ImageButton fabDelete, int position, ImageView imageView) {
        // Disabled while the request is in flight so another tap cannot send a duplicate; every
        // outcome below enables it again.
        fabDelete.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_PARTNER_IMAGE_DELETE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,
                                String.format("[%s][%s] %s", TAG_MY_LIST_IMAGE_DELETE, ConstantsTag.TAG_LOG_RESPONSE, response)
                        );

                        try {
                            JSONObject json = new JSONObject(response);

                            // A missing error key throws JSONException and lands in the catch
                            // below, leaving the slot unchanged.
                            boolean error = json.getBoolean(ConstantsTag.TAG_ERROR);

                            // Only a false error flag clears the slot, in memory and on screen,
                            // the same way the local delete does.
                            if (!error) {
                                item.images[position] = null;
                                item.imagesUri[position] = null;

                                fabDelete.setVisibility(View.GONE);
                                fabDelete.setEnabled(true);

                                imageView.setImageResource(R.drawable.ic_add_pic);
                                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            } else {
                                // The server's message is logged and shown, and the image stays in
                                // place.
                                String errorMsg = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                                Log.e(TAG,
                                        String.format("[%s][%s] %s", TAG_MY_LIST_IMAGE_DELETE, ConstantsTag.TAG_LOG_ERROR, errorMsg)
                                );

                                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT)
                                        .show();

                                fabDelete.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT)
                                    .show();

                            fabDelete.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // Network and HTTP failures are only logged, with no message to the user;
                        // the button is re-enabled so the user can try again.
                        Log.e(TAG,
                                String.format("[%s][%s] %s", TAG_MY_LIST_IMAGE_DELETE, ConstantsTag.TAG_LOG_ERROR, e.getMessage())
                        );

                        fabDelete.setEnabled(true);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url.
                Map<String, String> params = new HashMap<>();

                // Identifies the user, language, item and app. position is sent as the array index
                // of the slot being deleted.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);

                params.put(TAG_POSITION, String.valueOf(position));

                params.put(ConstantsTag.TAG_APPUID, context.getString(R.string.app_view_uid));

                return params;
            }
        };

        // Queued on the app-wide request queue under the delete tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_MY_LIST_IMAGE_DELETE);
    }
}
