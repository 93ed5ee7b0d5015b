/*
 * Makes an ImageView whose height always equals the size carried by its width spec. onMeasure
 * rebuilds the height spec as EXACTLY that size before ImageView measures. The constructors only
 * pass through to ImageView and keep the Context in a field.
 */
package com.renberel.kiospasjambi.widget.resizedimage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView yang tingginya disamakan dengan lebarnya
 */
public class FeedProductsImageView extends ImageView {

    private Context context;

    public FeedProductsImageView(Context context) {
        super(context);
        this.context = context;
    }

    public FeedProductsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FeedProductsImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed on unchanged. Example: a width spec of AT_MOST 300 px becomes a
        // height spec of EXACTLY 300 px, so the height is 300 while ImageView still settles its
        // own width.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY));
    }
}
