package com.renberel.kiospasjambi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView yang tidak menggulir sendiri: tingginya diukur sepanjang semua barisnya, sehingga
 * bisa diletakkan di dalam ScrollView
 */
public class NonScrollLV extends ListView {

    public NonScrollLV(Context context) {
        super(context);
    }

    public NonScrollLV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollLV(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the largest size an AT_MOST spec can carry, so every row is measured
        int heightMeasureSpecCustom = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpecCustom);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = getMeasuredHeight();
        }
    }
}
