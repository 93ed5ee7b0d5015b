/*
 * Shows complaint photo slots in a ViewPager, one page per entry of the Uri array, each page a
 * fraction of the pager's width so several fit on screen. Tapping a page records its index in the
 * complaint fragment, then opens the CropImage crop screen started from that fragment, so the crop
 * result is delivered there. The array's length fixes the page count, and a null entry leaves the
 * page showing whatever its layout defines.
 */
package com.renberel.kiospasjambi.adapter.ordersell;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.ordersell.OrderSellGiveComplainFragment;

public class GiveComplainImageAdapter extends PagerAdapter {

    private Context context;
    private Uri[] imagesUri;
    private OrderSellGiveComplainFragment giveComplainFragment;
    private LayoutInflater inflater;

    public GiveComplainImageAdapter(Context context, Uri[] imagesUri, OrderSellGiveComplainFragment giveComplainFragment) {
        this.context = context;
        this.imagesUri = imagesUri;
        this.giveComplainFragment = giveComplainFragment;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        // An array of length 3 gives three pages whether or not its entries are null.
        return this.imagesUri.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so a page matches only its own
        // view.
        return view.equals(object);
    }

    static public class ViewHolder {
        public final ImageView image;

        public ViewHolder(View view) {
            this.image = view.findViewById(R.id.image);
        }
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 0.38 of the pager width, so about two and a half pages (1 / 0.38 ≈ 2.6)
        // are visible at once.
        return 0.38f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View view = inflater.inflate(R.layout.list_order_sell_give_complain_image, container, false);

        GiveComplainImageAdapter.ViewHolder holder = new GiveComplainImageAdapter.ViewHolder(view);
        view.setTag(holder);

        // Show the selected image, if any
        Uri uri = this.imagesUri[position];
        if (uri != null) {
            // FIT_XY stretches the chosen image to fill the view regardless of its aspect ratio;
            // the scale type changes only once an image exists.
            holder.image.setImageURI(uri);
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // position is final, so each page's listener keeps its own slot index for setImageIndex.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrieve crop parameters from resources
                int indicatorWidth = context.getResources().getInteger(R.integer.order_sell_give_complain_image_aspect_x);
                // The aspect values shape the crop frame, and the output values set the size
                // requested for the cropped result.
                int indicatorHeight = context.getResources().getInteger(R.integer.order_sell_give_complain_image_aspect_y);
                int outputWidth = context.getResources().getInteger(R.integer.order_sell_give_complain_image_output_x);
                int outputHeight = context.getResources().getInteger(R.integer.order_sell_give_complain_image_output_y);

                // Set the position of the image before starting the crop activity
                giveComplainFragment.setImageIndex(position);

                // Launch the crop activity using the CropImage library
                CropImage.activity()
                        .setAspectRatio(indicatorWidth, indicatorHeight)
                        .setRequestedSize(outputWidth, outputHeight)
                        .start(context, giveComplainFragment);
            }
        });

        // The page must be added to the container before it is returned; destroyItem later removes
        // this same view.
        container.addView(view, 0);
        return view;
    }

}
