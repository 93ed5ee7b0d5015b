/*
 * Shows a horizontal strip of image slots for a review, one page per entry in imagesUri. A null
 * entry leaves the slot as the layout draws it. A tap records the slot index on
 * OrderGiveReviewFragment and then opens the crop screen with aspect ratio and output size taken
 * from integer resources. The crop result goes to that fragment, which can match it to the
 * recorded index. Each page's View is also its key, created in instantiateItem and removed in
 * destroyItem.
 */
package com.renberel.kiospasjambi.adapter.order;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.order.OrderGiveReviewFragment;

public class GiveReviewImageAdapter extends PagerAdapter {

    private final Context context;
    private final OrderGiveReviewFragment giveReviewFragment;
    /**
     * The length sets getCount; null entries are slots still waiting for an image.
     */
    private final Uri[] imagesUri;
    private final LayoutInflater inflater;

    public GiveReviewImageAdapter(Context context, Uri[] imagesUri, OrderGiveReviewFragment giveReviewFragment) {
        this.context = context;
        this.imagesUri = imagesUri;
        this.giveReviewFragment = giveReviewFragment;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return imagesUri.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.list_give_review_image, container, false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        Uri imageUri = imagesUri[position];

        //Image
        if(imageUri != null) {
            // FIT_XY stretches the chosen image to fill the slot regardless of its own
            // proportions.
            holder.image.setImageURI(imageUri);
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        //Add Image
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Config
                int aspectX = context.getResources().getInteger(R.integer.order_give_review_image_aspect_x);
                int aspectY = context.getResources().getInteger(R.integer.order_give_review_image_aspect_y);
                int outputX = context.getResources().getInteger(R.integer.order_give_review_image_output_x);
                int outputY = context.getResources().getInteger(R.integer.order_give_review_image_output_y);

                //Image Index
                giveReviewFragment.setImageIndex(position);

                //Select Image
                CropImage.activity()
                        .setAspectRatio(aspectX,aspectY)
                        .setRequestedSize(outputX,outputY)
                        .start(context, giveReviewFragment);
            }
        });

        // Added at child index 0; the pager arranges pages by their position, not by child order.
        container.addView(view, 0);

        return view;

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check works because the returned key is the inflated view.
        return view.equals(object);
    }

    @Override
    public float getPageWidth(int position) {
        // A width of 0.38 lets roughly two and a half slots share the visible pager width.
        return 0.38f;
    }

    public static class ViewHolder {

        public final ImageView image;

        public ViewHolder(View view){
            image = view.findViewById(R.id.image);
        }

    }

}
